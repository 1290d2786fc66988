/*
 * JUnit tests that drive the application through the Phone helper against a server started once
 * for the class. NAME_ASCENDING runs the tests in the order of their letter prefixes. Each test
 * reaches its article through open, which searches, fires on the first result and checks that the
 * loaded page has that title. The helpers section and marked read the section and token of the
 * current request, so the assertions inspect the model rather than the pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Reading an article: sections, links, the popup, the sections list, related links, picture pages
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArticleTest {

    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once for the whole class, so every test shares one server and application.
        Phone.startWithServer();
    }

    // Opens the first result of a search for the title
    static Section open(String title)
    {
        // The searched title must come first in the results, or the title assertion below fails.
        Phone.search(title);
        Phone.action(Canvas.FIRE);
        Phone.loaded(42);
        assertEquals(title, Phone.c.currentRequest().page.title);
        return Phone.c.currentRequest().section;
    }

    static Section section()
    {
        return Phone.c.currentRequest().section;
    }

    static Token marked()
    {
        // Needs a section with a mark; with markIndex -99 the array access throws.
        return section().paragraph.tokens[section().markIndex];
    }

    // Moves right until a section shows no link
    static void toSectionWithoutLink()
    {
        // Stops at the first section with no mark or at the last section; the assertion fails if
        // even the last one still has a mark.
        while (section().markIndex != -99 && section().nextSection != null)
            Phone.action(Canvas.RIGHT);
        assertEquals(-99, section().markIndex);
    }

    @Test
    public void a_sectionsTurnWithTheSlideAndTheHeaderShowsTheSectionNumber() throws Exception
    {
        Section first = open("Paris");
        assertNotNull(first.nextSection);
        Phone.action(Canvas.RIGHT);
        assertSame(first.nextSection, section());
        // After a key turn, scrollDirection is expected to be back at 0.
        assertEquals(0, Phone.canvas.scrollDirection);
        // The header is expected to show the title, then the term of the section that holds the
        // page's first token, then a space.
        String term = Phone.c.currentRequest().page.glossary.lookup(section().paragraph.tokens[section().tokenIndex]);
        assertNotNull(term);
        assertTrue(Phone.texts().startsWith("Paris " + term + " "));
        Phone.action(Canvas.LEFT);
        assertSame(first, section());
        // A drag from x 160 to x 20 must turn to the next section, just as RIGHT does.
        Phone.input(() -> {
            Phone.canvas.pointerPressed(160, 100);
            Phone.canvas.pointerDragged(90, 100);
            Phone.canvas.pointerReleased(20, 100);
        });
        assertSame(first.nextSection, section());
    }

    @Test
    public void b_marksMoveOverLinksAndFireOpensTheLinkedArticle()
    {
        open("Paris");
        assertEquals("France", marked().link);
        Phone.action(Canvas.DOWN);
        assertEquals("Seine", marked().link);
        Phone.action(Canvas.UP);
        // The second UP must leave the mark on France.
        Phone.action(Canvas.UP);
        assertEquals("France", marked().link);
        Phone.action(Canvas.FIRE);
        Phone.loaded(42);
        assertEquals("France", Phone.c.currentRequest().page.title);
        Phone.home();
        // After home the screen type is expected to be 1.
        assertEquals(1, Phone.c.screenType());
    }

    @Test
    public void c_tapOnALinkedWordOpensIt()
    {
        open("Paris");
        int seine = -1;
        // Finds the first token linked to Seine; if none exists, seine stays -1 and no item
        // matches below.
        for (int i = 0; i < section().paragraph.count; i++)
            if (seine == -1 && "Seine".equals(section().paragraph.tokens[i].link))
                seine = i;
        for (int i = 0; i < Phone.canvas.elements.size(); i++)
        {
            CanvasItem item = (CanvasItem)Phone.canvas.elements.elementAt(i);
            // Text items with tapAction 2 carry the token index in tapValue; the tap lands 1 pixel
            // inside the item.
            if (item instanceof TextItem && item.tapAction == 2 && item.tapValue == seine)
            {
                Phone.tap(item.x + 1, item.y + 1);
                break;
            }
        }
        Phone.loaded(42);
        assertEquals("Seine", Phone.c.currentRequest().page.title);
    }

    @Test
    public void d_popupRowsOpenTheirPartsAndGreyedRowsDoNothing()
    {
        open("France");
        toSectionWithoutLink();
        Phone.action(Canvas.FIRE);
        // FIRE on a section with no link gives screen 45; on France keys 3 and 4 must leave it
        // there, and 5 must lead to 42.
        assertEquals(45, Phone.c.screenType());
        Phone.key('3');
        Phone.key('4');
        assertEquals(45, Phone.c.screenType());
        Phone.key('5');
        assertEquals(42, Phone.c.screenType());
        int screens[] = { 36, 39, 15 };
        for (int i = 0; i < screens.length; i++)
        {
            open("Paris");
            // '1' + i is the int key code 49, 50 or 51, and Paris must map these to screens 36, 39
            // and 15.
            Phone.key('1' + i);
            assertEquals(screens[i], Phone.c.screenType());
        }
        open("Paris");
        Phone.key('4');
        assertTrue(Phone.shown() instanceof InputForm);
    }

    @Test
    public void e_sectionsListIndentsPagesAndOpensTheArticleAtTheSection() throws Exception
    {
        open("Paris");
        Phone.key('1');
        CanvasItem top = null, sub = null;
        for (int i = 0; i < Phone.canvas.elements.size(); i++)
        {
            CanvasItem item = (CanvasItem)Phone.canvas.elements.elementAt(i);
            // The first visible text row with tapAction 0 is taken as the top-level entry and the
            // second as its sub-entry, which must sit 3 pixels further right.
            if (item instanceof TextItem && item.tapAction == 0 && item.visible && top == null)
                top = item;
            else if (item instanceof TextItem && item.tapAction == 0 && item.visible && sub == null)
                sub = item;
        }
        assertEquals(top.x + 3, sub.x);
        // A height of 80 forces the list onto several pages; the next page must start at the index
        // where the first one ended.
        Phone.input(() -> Phone.canvas.sizeChanged(176, 80));
        Section first = section();
        Phone.action(Canvas.RIGHT);
        assertEquals(first.count, section().firstIndex);
        Phone.input(() -> Phone.canvas.sizeChanged(176, 176));
        Phone.action(Canvas.FIRE);
        assertEquals(42, Phone.c.screenType());
        // The opened article must show the section whose index equals first.count.
        assertEquals(first.count, section().paragraph.tokens[section().tokenIndex].line);
    }

    @Test
    public void f_relatedLinksOpenTheirArticle()
    {
        open("Paris");
        Phone.key('2');
        assertEquals(39, Phone.c.screenType());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.loaded(42);
        assertEquals("Seine", Phone.c.currentRequest().page.title);
    }

    @Test
    public void g_picturePagesTurnAndAMarkBelowTheScreenScrollsIntoView() throws Exception
    {
        open("Paris");
        Phone.key('3');
        // Pages count from 1; RIGHT on the last page, page 2, must leave it there.
        assertTrue(Phone.texts().startsWith(Phone.midlet.strings.pageLabel + " 1 / 2 "));
        Phone.action(Canvas.RIGHT);
        assertEquals(2, section().index);
        Phone.action(Canvas.RIGHT);
        assertEquals(2, section().index);
        Phone.action(Canvas.LEFT);
        assertEquals(1, section().index);
        Phone.input(() -> Phone.canvas.sizeChanged(176, 100));
        // Shrinking the height must scroll so that the mark stays in view.
        assertTrue(Phone.canvas.scrollY > 0);
        // At a width of 20, every visible text item must lie within the screen.
        Phone.input(() -> Phone.canvas.sizeChanged(20, 176));
        for (int i = 0; i < Phone.canvas.elements.size(); i++)
        {
            CanvasItem item = (CanvasItem)Phone.canvas.elements.elementAt(i);
            if (item instanceof TextItem && item.visible)
                assertTrue(item.x >= 0 && item.x + item.width <= 20);
        }
        Phone.input(() -> Phone.canvas.sizeChanged(176, 176));
        // FIRE on the marked picture link is expected to open Seine.
        Phone.action(Canvas.FIRE);
        Phone.loaded(42);
        assertEquals("Seine", Phone.c.currentRequest().page.title);
    }
}
