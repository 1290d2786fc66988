/*
 * Runs against the local content server, started once for the class by Phone.startWithServer, with
 * English chosen. NAME_ASCENDING runs a_ to g_ in order on one shared app. Each test begins with
 * Phone.home, and later tests rely on state that earlier ones leave. For example, d_ reads the
 * recent searches that b_ and c_ made, and g_ switches the language and back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Fetching from the content server stand-in, search, recent searches and what's hot
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

    /**
     * Phone keeps the midlet and controller in static fields, so the app is started once here, not
     * per test.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startWithServer();
    }

    @Test
    public void a_fetchShowsTheBytesAndA404ShowsTheErrorWhereTheUserWas()
    {
        Phone.home();
        // No article is titled "Nowhere", so this fetch is expected to fail and show the generic
        // error on screen 21.
        PageRequest page = new PageRequest(Phone.c, 42);
        page.key = "Nowhere";
        // Run through Phone.input, so openPage executes on the emulator's event thread as a key
        // would, and the test waits for it.
        Phone.input(() -> Phone.c.openPage(page));
        Phone.loaded(21);
        assertEquals(Phone.midlet.strings.errorGeneric, Phone.c.currentRequest().title);
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(1, Phone.c.screenType());
        Phone.key('2');
        Phone.loaded(33);
        // The regex needs a positive count with no leading zero, such as "1234 bytes"; "0 bytes"
        // fails.
        assertTrue(Phone.midlet.browser.footer.matches("[1-9][0-9]* bytes"));
    }

    @Test
    public void b_resultsTagOtherLanguagesAndSectionsAndFireOpensTheArticle() throws Exception
    {
        // The server lists matches in the asked language first and then in the other, tagging each
        // body match with the heading above it. That gives the "(History)" and "(Histoire)"
        // section tags and the "(fr)" language tag.
        Phone.search("Parisii");
        assertEquals(2, Phone.c.entryCount());
        String texts = Phone.texts();
        assertTrue(texts, texts.contains("(History)") && texts.contains("(Histoire)") && texts.contains("(fr)"));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.loaded(42);
        assertEquals("Paris", Phone.c.currentRequest().page.title);
        // Code 1 is the server's second language, fr, so DOWN moved the focus to the French entry.
        assertEquals(1, Phone.c.currentRequest().code);
    }

    @Test
    public void c_resultsPageWithArrowsAndWithTheFocus()
    {
        // "e" is expected to match more entries than one section holds, so the results span pages.
        // For instance, with five per section, RIGHT shows a section whose firstIndex is 5.
        Phone.search("e");
        Section first = Phone.c.currentRequest().section;
        assertTrue(Phone.c.entryCount() > first.count);
        Phone.action(Canvas.RIGHT);
        Section second = Phone.c.currentRequest().section;
        assertEquals(first.count, second.firstIndex);
        Phone.action(Canvas.LEFT);
        assertSame(first, Phone.c.currentRequest().section);
        // The focus starts on entry 0, so count DOWN presses land on entry count, the first of the
        // next section. UP then returns to count - 1 in the first.
        for (int i = 0; i < first.count; i++)
            Phone.action(Canvas.DOWN);
        assertSame(second, Phone.c.currentRequest().section);
        assertEquals(first.count, second.focusIndex);
        Phone.action(Canvas.UP);
        assertEquals(first.count - 1, first.focusIndex);
    }

    @Test
    public void d_emptyQueryDoesNothing()
    {
        String recent = Phone.c.recentSearches[0];
        Phone.home();
        Phone.key('1');
        InputForm form = (InputForm)Phone.shown();
        // A query of only spaces must leave the form shown and add nothing to the recent searches.
        form.textField.setString("  ");
        Phone.command(Phone.midlet.selectCommand, form);
        assertSame(form, Phone.shown());
        assertEquals(recent, Phone.c.recentSearches[0]);
    }

    @Test
    public void e_recentSearchesAreKeptNewestFirstAcrossARestartAndRunAgain()
    {
        // Trace: after q1 to q6, the five slots hold q6 q5 q4 q3 q2, and q1 has dropped off.
        // Searching q4 again moves it to the front without a duplicate: q4 q6 q5 q3 q2.
        for (int i = 1; i <= 6; i++)
            Phone.search("q" + i);
        Phone.search("q4");
        assertArrayEquals(new String[] { "q4", "q6", "q5", "q3", "q2" }, Phone.c.recentSearches);
        Phone.restart();
        assertEquals("q4", Phone.c.recentSearches[0]);
        // On screen 3, key '3' reruns "q6", the second newest, and key '1' opens the search form.
        Phone.key('3');
        assertEquals(3, Phone.c.screenType());
        Phone.key('3');
        Phone.loaded(9);
        assertEquals("q6", Phone.c.currentRequest().key);
        Phone.home();
        Phone.key('3');
        Phone.key('1');
        assertTrue(Phone.shown() instanceof InputForm);
    }

    @Test
    public void f_whatsHotIsFetchedOnceAndKeptAndItsItemsOpenArticles()
    {
        Phone.home();
        Phone.key('2');
        Phone.loaded(33);
        assertEquals("Space", Phone.c.categories[0]);
        // After the restart, key '2' must show screen 33 with no fetch thread, so the categories
        // come from the stored copy.
        Phone.restart();
        Phone.key('2');
        assertEquals(33, Phone.c.screenType());
        assertNull(Phone.c.fetch);
        Phone.key('1');
        assertEquals(1, Phone.c.currentRequest().category);
        Phone.key('3');
        Phone.loaded(42);
        assertEquals("Moon", Phone.c.currentRequest().page.title);
    }

    @Test
    public void g_afterALanguageChangeWhatsHotIsFetchedInThatLanguageEvenAcrossARestart()
    {
        // Options 5 then 6 then 2 switch the language, and key '2' then fetches what's hot again
        // ("Pays"). Later, 5, 6, 1 switch back, and after the restart the list is fetched in
        // English ("Space").
        Phone.home();
        Phone.key('5');
        Phone.key('6');
        Phone.key('2');
        Phone.key('2');
        Phone.loaded(33);
        assertEquals("Pays", Phone.c.categories[0]);
        Phone.key('2');
        Phone.key('1');
        Phone.loaded(42);
        assertEquals("Lune", Phone.c.currentRequest().page.title);
        Phone.home();
        Phone.key('5');
        Phone.key('6');
        Phone.key('1');
        Phone.restart();
        Phone.key('2');
        Phone.loaded(33);
        assertEquals("Space", Phone.c.categories[0]);
    }
}
