/*
 * Bookmark tests that run in name order against one server started once and depend on each other:
 * a adds the entries that b and c then read and change. Phone.restart between steps checks that
 * the changes outlast a restart. Entries are compared as "code|title" strings in list order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Bookmarks: added from results, listed, opened and deleted, kept in their store
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkTest {

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.startWithServer();
    }

    @Test
    public void a_forwardOnResultsAddsTheFocusedEntryOnceAndKeepsItAcrossARestart()
    {
        Phone.search("Paris");
        Phone.command(Phone.midlet.forwardCommand);
        Phone.command(Phone.midlet.forwardCommand);
        Phone.action(Canvas.DOWN);
        Phone.command(Phone.midlet.forwardCommand);
        Phone.restart();
        // From the start screen, key 4 must give screen 9 and list the stored entries.
        Phone.key('4');
        assertEquals(9, Phone.c.screenType());
        assertArrayEquals(new String[] { "0|Paris", "0|Eiffel Tower" }, Phone.c.listEntries);
    }

    @Test
    public void b_theBookmarksCommandListsThemAndFireOpensTheArticle()
    {
        Phone.home();
        Phone.command(Phone.midlet.bookmarksCommand);
        assertEquals(2, Phone.c.entryCount());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.loaded(42);
        assertEquals("Eiffel Tower", Phone.c.currentRequest().page.title);
    }

    @Test
    public void c_deleteAsksFirstAndSelectDeletesFromListAndStore()
    {
        Phone.home();
        Phone.key('4');
        Phone.command(Phone.midlet.forwardCommand);
        // Forward on the list must ask first with screen 64; back returns to 9 without deleting
        // anything.
        assertEquals(64, Phone.c.screenType());
        Phone.command(Phone.midlet.backCommand);
        assertEquals(9, Phone.c.screenType());
        assertEquals(2, Phone.c.entryCount());
        Phone.command(Phone.midlet.forwardCommand);
        // Select confirms, and the focused first entry, Paris, must be deleted.
        Phone.command(Phone.midlet.selectCommand);
        assertEquals(9, Phone.c.screenType());
        assertArrayEquals(new String[] { "0|Eiffel Tower" }, Phone.c.listEntries);
        // After a restart the deletion must still hold, so it reached the store and not only the
        // list.
        Phone.restart();
        Phone.key('4');
        assertArrayEquals(new String[] { "0|Eiffel Tower" }, Phone.c.listEntries);
    }

    @Test
    public void d_techScreenReadsOkForEachStoreThatOpened() throws Exception
    {
        Phone.home();
        Phone.key('5');
        Phone.key('1');
        String texts = Phone.texts();
        // Keys 5 and 1 open a screen where each of the four named stores must read ": OK".
        assertTrue(texts.contains("UserInfo: OK") && texts.contains("WhatsHot: OK") && texts.contains("Search: OK") && texts.contains("Bookmarks: OK"));
    }
}
