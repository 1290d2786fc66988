import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// An ended trial shows page 60 and nothing else
public class ExpiredTest {

    @Test
    public void expiredTrialShowsOnlyTheExpiredPage() throws Exception
    {
        Phone.start("Expiration: 0");
        assertEquals(60, Phone.c.screenType());
        assertTrue(Phone.texts().contains(Phone.midlet.strings.expiredMessage));
        int keys[] = { '1', '2', '5', '9', Phone.canvas.getKeyCode(Canvas.FIRE), Phone.canvas.getKeyCode(Canvas.RIGHT) };
        for (int i = 0; i < keys.length; i++)
            Phone.key(keys[i]);
        assertEquals(60, Phone.c.screenType());
    }
}
