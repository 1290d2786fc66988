/*
 * MIDlet entry point that builds the app in stages behind a splash screen, then picks the first
 * page. startApp runs once per process, guarded by a static flag, and schedules a StartupTask on
 * the shared timer. initialize shows progress on the BrowserScreen, pausing 125 ms between stages.
 * It wires the AppController to the display, canvas and input form, loads stored settings, then
 * opens a page based on expiry, session and welcome state. The commands it creates are public so
 * other screens can add them.
 */
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class wikimobileMidlet extends MIDlet
    implements CommandListener {

    public wikimobileMidlet()
    {
        // This one timer runs the startup task and is later passed to WikiCanvas.
        timer = new Timer();
    }

    public final void createCommands()
    {
        // Labels come from strings, so this must run after strings is assigned, as initialize
        // does.
        selectCommand = new Command(strings.selectLabel, Command.OK, 1);
        backCommand = new Command(strings.backLabel, Command.CANCEL, 2);
        homeCommand = new Command(strings.homeLabel, Command.BACK, 2);
        reloadCommand = new Command(strings.reloadLabel, Command.OK, 1);
        bookmarksCommand = new Command(strings.bookmarksLabel, Command.EXIT, 1);
        searchCommand = new Command(strings.searchLabel, Command.OK, 3);
        forwardCommand = new Command(strings.forwardLabel, Command.OK, 1);
        helpCommand = new Command(strings.helpLabel, Command.OK, 1);
    }

    public void startApp()
    {
        // started is static, so a later startApp, such as after pauseApp, does not rebuild the
        // app.
        if (started)
            return;
        started = true;
        StartupTask task = new StartupTask(this);
        // The StartupTask is given this MIDlet and runs on the timer thread 10 ms later, so
        // startApp returns without waiting for it.
        timer.schedule(task, 10L);
    }

    public final void initialize()
    {
        Image logo = null;
        display = Display.getDisplay(this);
        browser = new BrowserScreen(null);
        // The screen counts as narrow unless width exceeds 170 and height exceeds 150; for
        // example, 176x144 is narrow because of its height.
        boolean narrowScreen = !(browser.screenWidth > 170 && browser.screenHeight > 150);
        display.setCurrent(browser);
        try
        {
            // wait needs the monitor of this. The timeout bounds the pause at 125 ms, and any
            // interruption is ignored.
            synchronized (this)
            {
                this.wait(125L);
            }
        }
        catch (Exception e) { }
        // The first logo is loaded straight from a resource path. If loading fails it stays null
        // and the splash shows without it.
        try {
            if (narrowScreen)
                logo = Image.createImage("/allimages/fs_12.png");
            else
                logo = Image.createImage("/allimages/fs_0.png");
        } catch (Exception cantLoadLogo) {}
        browser.setProgress(logo, null, null, null, null, null, null, false);
        try
        {
            synchronized (this)
            {
                this.wait(125L);
            }
        }
        catch (Exception e) { }
        // Strings must exist before the commands are created and before the logo can be reloaded
        // through it.
        strings = new Strings(this);
        createCommands();
        browser.backCommand = backCommand;
        if (narrowScreen)
            logo = strings.loadImage("fs_12.png");
        else
            logo = strings.loadImage("fs_0.png");
        browser.setProgress(logo, strings.splashStart, null, null, null, null, null, false);
        try
        {
            synchronized (this)
            {
                this.wait(125L);
            }
        }
        catch (Exception e) { }
        // The controller gets the browser and display and is bound to this MIDlet before the
        // canvas and form exist. Those are handed over later through setCanvas and setForm.
        controller = new AppController(this);
        controller.setBrowser(browser);
        controller.setDisplay(display);
        controller.bindCommands(this);
        controller.bindMenus(this);
        controller.bindHistory(this);
        controller.bindSearch(this);
        controller.bindHome(this);
        controller.bindReload(this);
        controller.bindForward(this);
        controller.bindHelp(this);
        controller.bindBookmarks(this);
        controller.bindSelect(this);
        controller.bindBack(this);
        controller.bindForm(this);
        controller.bindFetch(this);
        controller.bindOptions(this);
        controller.bindTimers(this);
        controller.bindStatus(this);
        controller.bindLanguage(this);
        // With no stored user, four record stores are deleted. Each deletion has its own try, so
        // one failure does not stop the rest.
        if (!controller.hasStoredUser())
        {
            try
            {
                RecordStore.deleteRecordStore("UserInfo");
            }
            catch (Exception e) { }
            try
            {
                RecordStore.deleteRecordStore("SearchInfo");
            }
            catch (Exception e) { }
            try
            {
                RecordStore.deleteRecordStore("WhatsHotInfo");
            }
            catch (Exception e) { }
            try
            {
                RecordStore.deleteRecordStore("Bookmarks");
            }
            catch (Exception e) { }
        }
        browser.setProgress(logo, strings.splashLoading, null, null, null, null, null, false);
        try
        {
            synchronized (this)
            {
                this.wait(125L);
            }
        }
        catch (Exception e) { }
        canvas = new WikiCanvas(controller, this, timer);
        controller.setCanvas(canvas);
        browser.setProgress(logo, strings.splashPanels, null, null, null, null, null, false);
        try
        {
            synchronized (this)
            {
                this.wait(125L);
            }
        }
        catch (Exception e) { }
        inputForm = new InputForm("", controller, this);
        controller.setForm(inputForm);
        browser.setProgress(logo, strings.splashReady, null, null, null, null, null, false);
        try
        {
            synchronized (this)
            {
                this.wait(125L);
            }
        }
        catch (Exception e) { }
        controller.startSession();
        browser.setProgress(null, null, null, null, null, null, null, false);
        // When the canvas has images loaded, a wait image is shown on the browser; if it fails to
        // load, it is left out.
        if (canvas.imagesLoaded)
        {
            Image image = null;
            try
            {
                image = strings.loadImage("fs_wait.png");
            }
            catch (Exception e) { }
            if (image != null)
                browser.showImage(image, 8, 100);
        }
        controller.loadStores();
        controller.loadSettings();
        if (controller.getLanguage().equals(""))
            controller.resetLanguage();
        // A dayNumber of -99 skips the expiry checks. Once the time is past expiryTime, a type 60
        // request is opened and startup ends.
        if (controller.dayNumber != -99)
        {
            Date date;
            long now;
            if ((now = (date = new Date()).getTime()) > controller.expiryTime)
            {
                controller.openPage(new PageRequest(controller, 60));
                return;
            }
        }
        if (controller.dayNumber != -99)
        {
            Date date1;
            long time1 = (date1 = new Date()).getTime();
            long days;
            // whole days left until expiry, counting the current one
            if ((days = (controller.expiryTime - time1) / 86400000L + 1L) <= 31L)
            {
                controller.pushPage(new PageRequest(controller, 1));
                PageRequest page = new PageRequest(controller, 21);
                // A periodUnit of 1 selects the singular unit word.
                String unit = controller.periodUnit != 1 ? strings.unitMany : strings.unitOne;
                String text = new StringBuffer(String.valueOf(strings.expiryPrefix)).append(" ").append(controller.dayNumber).append(strings.expiryMiddle).append(" ").append(unit).append(" ").append(strings.expiryLead).append(" ").append(days).append(strings.expiryTail).toString();
                page.setContent(strings.expiryMessage, text, -1, false, true);
                controller.openPage(page);
                return;
            }
        }
        if (controller.hasHistory)
            controller.showNotice(-1, strings.notice);
        // An invalid, expired session turns off auto login and opens a type 65 request. startCode
        // is 57 when homeCode is -99, and 1 otherwise.
        if (!controller.isSessionValid() && controller.sessionExpired)
        {
            controller.autoLogin = false;
            if (strings.homeCode == -99)
                controller.startCode = 57;
            else
                controller.startCode = 1;
            controller.openPage(new PageRequest(controller, 65));
            return;
        }
        // The welcome case and pageState 4 both push a type 1 request and open a message page;
        // they differ only in title.
        if (controller.showWelcome)
        {
            controller.pushPage(new PageRequest(controller, 1));
            PageRequest page = new PageRequest(controller, 21);
            page.setContent(strings.welcomeMessage, strings.welcomeTitle, -1, false, true);
            controller.openPage(page);
            return;
        }
        if (controller.pageState == 4)
        {
            controller.pushPage(new PageRequest(controller, 1));
            PageRequest page = new PageRequest(controller, 21);
            page.setContent(strings.welcomeMessage, strings.altWelcomeTitle, -1, false, true);
            controller.openPage(page);
            return;
        }
        // Otherwise, a homeCode of -99 pushes type 1 and opens type 57, and any other value opens
        // type 1 directly.
        if (strings.homeCode == -99)
        {
            controller.pushPage(new PageRequest(controller, 1));
            controller.openPage(new PageRequest(controller, 57));
        } else
        {
            controller.openPage(new PageRequest(controller, 1));
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    private Display display;

    WikiCanvas canvas;

    private InputForm inputForm;

    public BrowserScreen browser;

    AppController controller;

    public Strings strings;

    private Timer timer;

    public Command selectCommand;

    public Command backCommand;

    public Command homeCommand;

    public Command reloadCommand;

    public Command bookmarksCommand;

    public Command searchCommand;

    public Command forwardCommand;

    public Command helpCommand;

    private static boolean started = false;

}
