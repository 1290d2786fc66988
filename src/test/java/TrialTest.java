import static org.junit.Assert.*;

import org.junit.Test;

// A trial of 31 days or fewer warns before home, and About shows the days left
public class TrialTest {

    @Test
    public void warningThenHomeAndAboutShowsTheDaysLeft() throws Exception
    {
        // "Expiration: 10" replaces the jad line of that name. The warning title and About must
        // both show the same 10 days.
        Phone.start("Expiration: 10");
        assertEquals(21, Phone.c.screenType());
        assertEquals(Phone.midlet.strings.expiryMessage, Phone.c.currentRequest().message);
        assertTrue(Phone.c.currentRequest().title.endsWith(" 10 days."));
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(1, Phone.c.screenType());
        Phone.key('5');
        Phone.key('5');
        assertEquals(24, Phone.c.screenType());
        assertTrue(Phone.texts().contains("Trial: 10 days left"));
    }
}
