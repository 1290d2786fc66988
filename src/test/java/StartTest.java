/*
 * Starts the app once for a new user, with ServerName on localhost port 9, where these tests
 * expect no server to answer, so every fetch fails. The tests run in name order on one app and
 * share its record stores. For example, h_ and i_ expect a restart to keep a choice, and k_
 * damages the UserInfo record at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start of a new user, the home screen, the options and the message pages
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception
    {
        // Phone.start drops the jad's own lines whose text up to the colon matches these, and
        // appends these in their place.
        Phone.start("ServerName: http://localhost:9", "LanguageCode: 3");
    }

    @Test
    public void a_newUserSeesSplashThenWelcomeThenHome()
    {
        Strings s = Phone.midlet.strings;
        assertEquals("Home", Phone.midlet.homeCommand.getLabel());
        // Phone.splash holds each distinct browser title seen while Phone.start polled every 5 ms.
        // indexOf gives -1 for a title never seen, so a missing splashReady fails the check.
        assertEquals(s.splashStart, Phone.splash.elementAt(0));
        assertTrue(Phone.splash.indexOf(s.splashReady) > Phone.splash.indexOf(s.splashPanels));
        assertTrue(Phone.splash.indexOf(s.splashPanels) > Phone.splash.indexOf(s.splashLoading));
        assertEquals(21, Phone.c.screenType());
        assertEquals(s.welcomeTitle, Phone.c.currentRequest().title);
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(1, Phone.c.screenType());
        // By the time home is reached, all four stores must report loaded.
        assertTrue(Phone.c.userInfoLoaded && Phone.c.searchLoaded && Phone.c.whatsHotLoaded && Phone.c.bookmarksLoaded);
    }

    @Test
    public void b_homeDigitsOpenTheirScreens()
    {
        // Digits 3, 4 and 5 on the home screen open screens 3, 9 and 12. Digit 1 opens the search
        // form, whose Home command goes back to the canvas on screen 1.
        int screens[] = { 3, 9, 12 };
        int digits[] = { '3', '4', '5' };
        for (int i = 0; i < digits.length; i++)
        {
            Phone.home();
            Phone.key(digits[i]);
            assertEquals(screens[i], Phone.c.screenType());
        }
        Phone.home();
        Phone.key('1');
        assertTrue(Phone.shown() instanceof InputForm);
        Phone.command(Phone.midlet.homeCommand, (InputForm)Phone.shown());
        assertEquals(1, Phone.c.screenType());
        assertSame(Phone.canvas, Phone.shown());
    }

    @Test
    public void c_homeRowCursorMovesWithinTheRowsAndFires()
    {
        Phone.home();
        // Seven DOWN presses are more than the rows take, so the cursor is expected to stop at
        // state 5. One UP then FIRE opens screen 9, as digit '4' does in b_.
        for (int i = 0; i < 7; i++)
            Phone.action(Canvas.DOWN);
        assertEquals(5, Phone.c.currentRequest().state);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertEquals(9, Phone.c.screenType());
    }

    @Test
    public void d_tapOnAHomeLabelOpensItsRow()
    {
        Phone.home();
        CanvasItem label = null;
        for (int i = 0; i < Phone.canvas.elements.size(); i++)
        {
            CanvasItem item = (CanvasItem)Phone.canvas.elements.elementAt(i);
            // The label with tapAction 1 and tapValue '5' stands for digit 5. A tap one pixel
            // inside its corner must open screen 12, as key '5' does in b_.
            if (item.tapAction == 1 && item.tapValue == '5')
                label = item;
        }
        Phone.tap(label.x + 1, label.y + 1);
        assertEquals(12, Phone.c.screenType());
    }

    @Test
    public void e_unreachableServerShowsTheErrorAndSelectGoesBack()
    {
        Phone.home();
        // Key '2' starts a fetch from the unreachable server.
        Phone.key('2');
        Phone.loaded(21);
        assertEquals(Phone.midlet.strings.errorGeneric, Phone.c.currentRequest().title);
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(1, Phone.c.screenType());
    }

    @Test
    public void f_optionsRowsOpenTheirScreens()
    {
        // '1' + i gives the key codes of '1' to '6', so options row i + 1 must open screens[i].
        int screens[] = { 48, 27, 51, 63, 24, 57 };
        for (int i = 0; i < screens.length; i++)
        {
            Phone.home();
            Phone.key('5');
            Phone.key('1' + i);
            assertEquals(screens[i], Phone.c.screenType());
        }
    }

    @Test
    public void g_longPagesScrollWithinTheirContent()
    {
        Phone.home();
        Phone.key('5');
        Phone.key('2');
        // The largest scroll offset is contentHeight minus height. Phone.input waits for
        // scrollDelta to reach 0, so each press has settled before the next. Fifty presses are
        // expected to clamp at that bottom and at 0.
        int bottom = Phone.canvas.contentHeight - Phone.canvas.height;
        assertTrue(bottom > 0);
        Phone.action(Canvas.DOWN);
        assertTrue(Phone.canvas.scrollY > 0);
        for (int i = 0; i < 50; i++)
            Phone.action(Canvas.DOWN);
        assertEquals(bottom, Phone.canvas.scrollY);
        for (int i = 0; i < 50; i++)
            Phone.action(Canvas.UP);
        assertEquals(0, Phone.canvas.scrollY);
    }

    @Test
    public void h_fontSizeIsSavedAndChangesTheFonts() throws Exception
    {
        // Options 5 then 4 then 1 open the font choice. Key '3' picks size 2, which must enlarge
        // the layout and survive a restart. Picking '1' at the end sets size 0 for the later
        // tests.
        Phone.home();
        Phone.key('5');
        Phone.key('4');
        Phone.key('1');
        int before = Phone.canvas.contentHeight;
        Phone.key('3');
        assertEquals(2, Phone.c.fontSize());
        assertTrue(Phone.canvas.contentHeight > before);
        Phone.restart();
        assertEquals(2, Phone.c.fontSize());
        Phone.home();
        Phone.key('5');
        Phone.key('4');
        Phone.key('1');
        assertEquals(0, Phone.c.fontSize());
    }

    @Test
    public void i_chooserAtStartWhileNoLanguageThenTheChoiceSwitchesAndIsKept()
    {
        // The restart is expected to bring up the chooser, screen 57, the same screen as options
        // row 6 in f_. Key '2' picks language 1, and the labels and the glyph widths change with
        // it. A second restart keeps the choice and goes straight to screen 1. The last three keys
        // set English again.
        Phone.restart();
        assertEquals(57, Phone.c.screenType());
        Phone.key('2');
        assertEquals(1, Phone.c.screenType());
        assertEquals(1, Phone.midlet.strings.language);
        assertEquals("Accueil", Phone.midlet.homeCommand.getLabel());
        assertEquals(81, Phone.canvas.glyphWidths[25]);
        Phone.restart();
        assertEquals(1, Phone.midlet.strings.language);
        assertEquals(81, Phone.canvas.glyphWidths[25]);
        assertEquals(1, Phone.c.screenType());
        Phone.key('5');
        Phone.key('6');
        Phone.key('1');
        assertEquals("Home", Phone.midlet.homeCommand.getLabel());
    }

    @Test
    public void j_resizeLaysTheScreenOutAgain()
    {
        Phone.home();
        Phone.key('5');
        Phone.key('2');
        int before = Phone.canvas.contentHeight;
        // sizeChanged runs on the event thread through Phone.input. The test expects a wider 320 ×
        // 400 screen to need less content height, then sets 176 × 176 so k_ runs at that size.
        Phone.input(() -> Phone.canvas.sizeChanged(320, 400));
        assertEquals(400, Phone.canvas.height);
        assertTrue(Phone.canvas.contentHeight < before);
        Phone.input(() -> Phone.canvas.sizeChanged(176, 176));
    }

    @Test
    public void k_storeThatCannotBeReadShowsTheSessionPageUntilReloadSucceeds() throws Exception
    {
        // A single zero byte replaces record 1, so the stored user info can't be read and the
        // restart must show screen 65. Reload keeps screen 65 while the record is bad. Once the
        // store is deleted, reload reaches the chooser, screen 57.
        RecordStore store = RecordStore.openRecordStore("UserInfo", false);
        store.setRecord(1, new byte[1], 0, 1);
        store.closeRecordStore();
        Phone.restart();
        assertEquals(65, Phone.c.screenType());
        Phone.command(Phone.midlet.reloadCommand);
        assertEquals(65, Phone.c.screenType());
        RecordStore.deleteRecordStore("UserInfo");
        Phone.command(Phone.midlet.reloadCommand);
        assertEquals(57, Phone.c.screenType());
    }
}
