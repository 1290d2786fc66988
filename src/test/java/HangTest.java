/*
 * Points ServerName at a local socket that accepts connections but never replies, goes past the
 * welcome page, and starts a search for "Paris". Back on the loading browser must return to the
 * canvas and its screen 1. A second fetch from the home screen is then left to hang until the
 * app's timeout shows the network error, and select leaves it.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

// A server that never answers: Back on the loading screen and the app's own timeout both return the user
public class HangTest {

    @Test
    public void backCancelsAndTheTimeoutShowsTheNetworkError() throws Exception
    {
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        ServerSocket silent = new ServerSocket(0);
        // Accepting in a loop lets every connection succeed while no byte is ever written back; an
        // exception from accept ends the loop quietly.
        new Thread(() -> {
            try
            {
                while (true)
                    silent.accept();
            }
            catch (Exception e) { }
        }).start();
        Phone.start("ServerName: http://localhost:" + silent.getLocalPort());
        Phone.command(Phone.midlet.selectCommand);
        Phone.key('5');
        Phone.key('6');
        Phone.key('2');
        Phone.key('1');
        InputForm form = (InputForm)Phone.shown();
        form.textField.setString("Paris");
        Phone.command(Phone.midlet.selectCommand, form);
        Phone.waitFor(() -> Phone.shown() == Phone.midlet.browser);
        assertTrue(Phone.midlet.browser.title.startsWith(Phone.midlet.strings.loadingTitle));
        // Phone.command throws unless the command is shown, so this single command has to be Back.
        assertEquals(1, Phone.commands(Phone.midlet.browser).size());
        Phone.command(Phone.midlet.backCommand, Phone.midlet.browser);
        assertSame(Phone.canvas, Phone.shown());
        assertEquals(1, Phone.c.screenType());
        Phone.key('5');
        assertEquals(12, Phone.c.screenType());
        Phone.home();
        Phone.key('2');
        // Phone.loaded gives up after 10 seconds, so this 55-second sleep first gives the app's
        // own timeout time to fire. Together they allow 65 seconds.
        Thread.sleep(55000);
        Phone.loaded(21);
        assertEquals(Phone.midlet.strings.errorNetwork, Phone.c.currentRequest().title);
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(1, Phone.c.screenType());
    }
}
