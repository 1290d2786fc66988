import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

// A server that never answers: Back on the loading screen and the timeout both return the user
public class HangTest {

    @Test
    public void backCancelsAndTheTimeoutShowsTheNetworkError() throws Exception
    {
        ServerSocket silent = new ServerSocket(0);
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
        Phone.key('2');
        Phone.waitFor(() -> Phone.shown() == Phone.midlet.browser);
        assertTrue(Phone.midlet.browser.title.startsWith(Phone.midlet.strings.loadingTitle));
        Phone.command(Phone.midlet.backCommand, Phone.midlet.browser);
        assertSame(Phone.canvas, Phone.shown());
        assertEquals(1, Phone.c.screenType());
        Phone.key('2');
        Thread.sleep(300);
        new TimeoutTask(Phone.c.fetch).run();
        assertEquals(Phone.midlet.strings.errorNetwork, Phone.c.currentRequest().title);
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(1, Phone.c.screenType());
    }
}
