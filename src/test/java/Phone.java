import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator inside the test's JVM (one start per test class)
final class Phone {

    /**
     * These fields are shared by all tests in a class; restart replaces the controller and canvas,
     * so c and canvas are read again each time.
     */
    static wikimobileMidlet midlet;

    static AppController c;

    static WikiCanvas canvas;

    // The texts the splash showed, in order
    static Vector splash = new Vector();

    // Starts with wikimobile.jad, the given "Name: value" lines taking the place of its own
    static void start(String... lines) throws Exception
    {
        StringBuffer jad = new StringBuffer();
        // A given line replaces any jad line with the same "Name:" prefix. A jad line with no ':'
        // gives an empty prefix, so it is dropped whenever any line is given.
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("wikimobile.jad").toPath()), "UTF-8").split("\n"))
        {
            boolean replaced = false;
            for (String given : lines)
                replaced |= given.startsWith(line.substring(0, line.indexOf(':') + 1));
            if (!replaced)
                jad.append(line).append('\n');
        }
        for (String given : lines)
            jad.append(given).append('\n');
        File file = File.createTempFile("wikimobile", ".jad");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(jad.toString());
        writer.close();
        // Record stores are held in memory (--rms memory), and a restart within the run keeps
        // them.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", file.getPath(), "wikimobileMidlet" });
        midlet = (wikimobileMidlet)MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms and records each new splash title until the home or first screen is up,
        // for at most 10 s. A title shown for less than a poll can be missed.
        while (System.currentTimeMillis() < end && (midlet.controller == null || midlet.controller.screenType() == 0))
        {
            String title = midlet.browser == null ? null : midlet.browser.title;
            if (title != null && !splash.contains(title))
                splash.addElement(title);
            Thread.sleep(5);
        }
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.canvas);
        c = midlet.controller;
        canvas = midlet.canvas;
    }

    // Starts the content server stand-in the way the README does, on a free port, and returns the port
    static int server() throws Exception
    {
        // Takes a free port and then closes it so the server process can bind it. Another process
        // could take the port in between.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Kills the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the server prints its first line, so it is listening before the app starts.
        new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream())).readLine();
        return port;
    }

    // Starts against the content server stand-in, past the welcome page, with English chosen
    static void startWithServer() throws Exception
    {
        start("ServerName: http://localhost:" + server());
        command(midlet.selectCommand);
        key('5');
        key('6');
        key('1');
    }

    // Runs a search from the home screen's search form and waits for the results
    static void search(String query)
    {
        home();
        key('1');
        InputForm form = (InputForm)shown();
        form.textField.setString(query);
        command(midlet.selectCommand, form);
        loaded(9);
    }

    // A restart: the MIDlet starts again over the same record stores
    static void restart()
    {
        // Runs initialize again rather than starting a new JVM, so the record stores survive as
        // they would on the phone.
        midlet.initialize();
        c = midlet.controller;
        canvas = midlet.canvas;
    }

    // Runs an input on the emulator's event thread, as a key or a tap arrives there, and waits for it
    static void input(Runnable input)
    {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Keys and commands must run on the event thread; the latch fails the test if nothing runs
        // within 10 s.
        Display.getDisplay(midlet).callSerially(() -> {
            try
            {
                input.run();
            }
            finally
            {
                done.countDown();
            }
        });
        try
        {
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS))
                throw new AssertionError("the input was not handled");
        }
        catch (InterruptedException e) { }
        // Also waits for any scroll animation to finish, so assertions see the settled screen.
        waitFor(() -> canvas.scrollDelta == 0);
    }

    // Waits until a fetch has finished and its page is shown
    static void loaded(int screen)
    {
        // The screen type alone is not enough: a fetch may still be running. The wait also needs
        // the fetch to be gone or finished.
        waitFor(() -> c.screenType() == screen && (c.fetch == null || !c.fetch.isAlive()));
    }

    static void key(int keyCode)
    {
        input(() -> canvas.keyPressed(keyCode));
    }

    static void action(int gameAction)
    {
        key(canvas.getKeyCode(gameAction));
    }

    static void command(Command command)
    {
        command(command, canvas);
    }

    // Fires a command the screen shows, through the listener the screen has
    static void command(Command command, Displayable displayable)
    {
        try
        {
            // getCommandListener and getCommands are not public on Displayable, hence the
            // reflection.
            java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            // Fails when the screen does not show the command, so tests cannot fire one that the
            // user could not.
            if (!commands(displayable).contains(command))
                throw new AssertionError(command.getLabel() + " is not shown");
            CommandListener target = (CommandListener)listener.invoke(displayable);
            input(() -> target.commandAction(command, displayable));
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    // The commands the screen shows
    static Vector commands(Displayable displayable) throws ReflectiveOperationException
    {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector)commands.invoke(displayable);
    }

    // Back to the home screen from wherever a test left the phone
    static void home()
    {
        // Calls the controller directly, with no check that Home is shown on the current screen.
        input(() -> c.commandAction(midlet.homeCommand, canvas));
    }

    static void tap(int x, int y)
    {
        input(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
    }

    static Object shown()
    {
        try
        {
            // Gives a screen change 100 ms to take effect before the current screen is read.
            Thread.sleep(100);
        }
        catch (InterruptedException e) { }
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Each wait gives up after 10 s and polls every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e) { }
        }
    }

    // The texts drawn on the canvas
    static String texts() throws Exception
    {
        // text is read by reflection. Items are joined with spaces, so contains() checks can match
        // across two items.
        Field text = TextItem.class.getDeclaredField("text");
        text.setAccessible(true);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < canvas.elements.size(); i++)
            if (canvas.elements.elementAt(i) instanceof TextItem)
                all.append(text.get(canvas.elements.elementAt(i))).append(' ');
        return all.toString();
    }
}
