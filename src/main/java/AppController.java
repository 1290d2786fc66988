/*
 * Runs the navigation of a MIDP encyclopedia browser. Pages are PageRequest objects kept on a
 * history stack, and the top entry is the one the canvas draws. Record stores hold user data
 * between runs, and a FetchThread fetches search results, hot lists and articles, which are parsed
 * from their binary answers into page data before the page is shown. The canvas, form and browser
 * screen send commands and key actions here. The setters and bind methods must run before
 * startSession, loadStores and loadSettings, because loadSettings and applyLanguage use the canvas
 * and the browser.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// The navigator: keeps the page history, the record stores and the fetches, and acts on keys and commands
public final class AppController
    implements CommandListener {

    public AppController(wikimobileMidlet midlet)
    {
        this.midlet = midlet;
    }

/*
    Start
*/

    public final void setBrowser(BrowserScreen browser)
    {
        this.browser = browser;
    }

    public final void setDisplay(Display display)
    {
        this.display = display;
    }

    public final void setCanvas(WikiCanvas canvas)
    {
        this.canvas = canvas;
        // viewport refers to the same object as canvas, so code that reads either field sees one
        // screen.
        viewport = canvas;
        canvas.setCommandListener(this);
    }

    public final void setForm(InputForm form)
    {
        this.form = form;
    }

    public final void bindCommands(wikimobileMidlet midlet)
    {
        browser.setCommandListener(this);
        // Only the exact text "true" turns this on; a missing property makes getAppProperty return
        // null, and equals then gives false.
        useCommandKeys = "true".equals(midlet.getAppProperty("DisableArrowKeySelection"));
    }

    public final void bindMenus(wikimobileMidlet midlet)
    {
        // The soft-key setting also decides whether commands are shown, so both flags start with
        // the same value.
        useSoftKeyItems = "true".equals(midlet.getAppProperty("WindowsMobile"));
        showCommands = useSoftKeyItems;
    }

    public final void bindHistory(wikimobileMidlet midlet)
    {
        history.removeAllElements();
    }

    public final void bindSearch(wikimobileMidlet midlet)
    {
        for (int i = 0; i < recentSearches.length; i++)
            recentSearches[i] = "";
    }

    public final void bindHome(wikimobileMidlet midlet)
    {
        showTechScreen = true;
    }

    public final void bindReload(wikimobileMidlet midlet)
    {
        startCode = 1;
    }

    public final void bindForward(wikimobileMidlet midlet)
    {
        bookmarks.removeAllElements();
        bookmarkIds.removeAllElements();
    }

    public final void bindHelp(wikimobileMidlet midlet)
    {
        hasHelp = false;
    }

    public final void bindBookmarks(wikimobileMidlet midlet)
    {
        bookmarksLoaded = false;
    }

    public final void bindSelect(wikimobileMidlet midlet)
    {
        selectionActive = false;
    }

    public final void bindBack(wikimobileMidlet midlet)
    {
        autoLogin = true;
    }

    public final void bindForm(wikimobileMidlet midlet)
    {
        inputActive = false;
    }

    public final void bindFetch(wikimobileMidlet midlet)
    {
        server = midlet.getAppProperty("ServerName");
    }

    public final void bindOptions(wikimobileMidlet midlet)
    {
        // Each descriptor number falls back to 0 when the property is missing or not a whole
        // number.
        fontAdjust = intProperty("FontHeightAdjustment", 0);
        carrierCode = intProperty("Carrier", 0);
        deviceId = intProperty("CarrierDeviceId", 0);
    }

    public final void bindTimers(wikimobileMidlet midlet)
    {
        // -99 marks a descriptor with no Expiration property, and loadSettings then skips the
        // trial check.
        dayNumber = intProperty("Expiration", -99);
        trialDays = dayNumber;
    }

    public final void bindStatus(wikimobileMidlet midlet)
    {
        pageState = 0;
    }

    public final void bindLanguage(wikimobileMidlet midlet)
    {
        language = "";
    }

    /**
     * Returns the trimmed descriptor property as an int. The default is returned when parsing
     * fails, including a missing property, because trim on the null result throws and the catch
     * handles it.
     */
    private int intProperty(String name, int value)
    {
        try
        {
            return Integer.parseInt(midlet.getAppProperty(name).trim());
        }
        catch (Exception e)
        {
            return value;
        }
    }

    public final boolean hasStoredUser()
    {
        // The code allows for a null list, which is what listRecordStores returns when the suite
        // has no stores.
        String names[] = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals("UserInfo"))
                return true;
        return false;
    }

    // Signs in locally from UserInfo, which a first start creates
    public final void startSession()
    {
        try
        {
            // Opening with create set to true means a missing store is made here, and an empty
            // store means a first start.
            RecordStore store = RecordStore.openRecordStore("UserInfo", true);
            try
            {
                if (store.getNumRecords() == 0)
                {
                    // The remainder of a long divided by 1000000000 lies strictly between minus
                    // and plus one billion, so after abs the serial is at most nine digits, from 0
                    // to 999999999.
                    serialNumber = String.valueOf(Math.abs(new Random().nextLong() % 1000000000L));
                    firstRun = new Date().getTime();
                    showWelcome = true;
                    byte data[] = userRecord();
                    store.addRecord(data, 0, data.length);
                } else
                {
                    // Record 1 is the single record written by writeStore, and the fields must be
                    // read in the order userRecord writes them: serial, first-run time, language,
                    // font choice.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    serialNumber = in.readUTF();
                    firstRun = in.readLong();
                    language = in.readUTF();
                    fontChoice = in.readInt();
                }
            }
            finally
            {
                store.closeRecordStore();
            }
            // These flags are set only when the store opened and parsed without an exception; any
            // failure leaves the session signed out and expired.
            userInfoLoaded = true;
            signedIn = true;
            sessionExpired = false;
        }
        catch (Exception e)
        {
            userInfoLoaded = false;
            signedIn = false;
            sessionExpired = true;
        }
    }

    public final boolean isSessionValid()
    {
        return signedIn;
    }

    /**
     * Serialises the user record in a fixed field order that startSession reads back, so the two
     * methods must change together.
     */
    private byte[] userRecord() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(serialNumber);
        out.writeLong(firstRun);
        out.writeUTF(language);
        out.writeInt(fontChoice);
        return bytes.toByteArray();
    }

    // Reads the recent searches, what's hot and the bookmarks
    public final void loadStores()
    {
        try
        {
            DataInputStream in = readStore("SearchInfo");
            // An empty SearchInfo store gives a null stream and the loop does not run, so the
            // entries keep the empty strings set by bindSearch.
            for (int i = 0; in != null && i < recentSearches.length; i++)
                recentSearches[i] = in.readUTF();
            searchLoaded = true;
        }
        catch (Exception e) { }
        try
        {
            DataInputStream in = readStore("WhatsHotInfo");
            if (in != null)
                readHot(in);
            whatsHotLoaded = true;
        }
        catch (Exception e) { }
        try
        {
            RecordStore store = RecordStore.openRecordStore("Bookmarks", true);
            // Record ids run from 1 up to the next id, but deleted bookmarks leave gaps. getRecord
            // throws on a gap, and the inner catch skips that id.
            for (int id = 1; id < store.getNextRecordID(); id++)
            {
                try
                {
                    // The bookmark is added only after readUTF succeeds, and its id is added right
                    // after, so bookmarks and bookmarkIds stay parallel, index for index.
                    bookmarks.addElement(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF());
                    bookmarkIds.addElement(new Integer(id));
                }
                catch (Exception deleted) { }
            }
            store.closeRecordStore();
            bookmarksLoaded = true;
        }
        catch (Exception e) { }
    }

    // The first record of a store, null when it has none
    private DataInputStream readStore(String name) throws Exception
    {
        // The stream reads a byte array fetched before the finally block closes the store. A store
        // with no records returns null, not an empty stream.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            if (store.getNumRecords() == 0)
                return null;
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    private void writeStore(String name, byte data[])
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Each store here holds one record: the first write adds it as record 1, and later
            // writes overwrite record 1.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // Failures are only logged under the store's name, and the caller is not told.
            logError(e, name);
        }
    }

    /**
     * Rewrites the UserInfo record with the current serial, first-run time, language and font
     * choice.
     */
    private void saveUser()
    {
        try
        {
            writeStore("UserInfo", userRecord());
        }
        catch (IOException e) { }
    }

    // Applies the stored language and font size, and works out the trial's end
    public final void loadSettings()
    {
        // Without a loaded user record the trial is counted from now.
        if (!userInfoLoaded)
            firstRun = new Date().getTime();
        if (dayNumber != -99)
        {
            // A day is 86400000 ms, and the multiplication is done in long. For example, 30 days
            // gives an expiry 2592000000 ms after the first run.
            expiryTime = firstRun + dayNumber * 86400000L;
            if (new Date().getTime() > expiryTime)
                daysShown = 2;
        }
        // The language is kept as a decimal string of the language code, as written by
        // selectLanguage. An empty string means none has been chosen.
        if (!language.equals(""))
            applyLanguage(Integer.parseInt(language));
        canvas.loadFonts();
    }

    public final String getLanguage()
    {
        return language;
    }

    // No language is chosen yet: the start shows the chooser
    public final void resetLanguage()
    {
        // -99 in both fields is the marker this code uses for a language not yet chosen.
        midlet.strings.language = -99;
        midlet.strings.homeCode = -99;
    }

    private void applyLanguage(int code)
    {
        // Commands of the current language are taken off the canvas and browser first, then the
        // midlet creates its commands again and the browser's back command is pointed at the new
        // one. The input form is rebuilt so that it uses the new language.
        canvas.removeCommands();
        browser.removeCommand(browser.backCommand);
        midlet.strings.setLanguage(code);
        midlet.createCommands();
        browser.backCommand = midlet.backCommand;
        form = new InputForm("", this, midlet);
        canvas.loadGlyphs();
    }

    public final int fontSize()
    {
        return fontChoice;
    }

    public final void logError(Exception e, String where)
    {
        System.err.println(where + ": " + e);
    }

/*
    Pages
*/

    public final PageRequest currentRequest()
    {
        // The top of the history is the page on screen. An empty history gives null, and
        // screenType reports 0 for it.
        return history.isEmpty() ? null : (PageRequest)history.lastElement();
    }

    public final int screenType()
    {
        PageRequest request = currentRequest();
        return request == null ? 0 : request.type;
    }

    public final void pushPage(PageRequest request)
    {
        history.addElement(request);
    }

    // Shows a page at once; the search page is the input form
    public final void showPage(PageRequest request)
    {
        // The search form is shown without being added to the history. Back from the form
        // therefore returns to whatever page was already on top.
        if (request.type == 21 && request.code == -98)
        {
            form.deleteAll();
            form.setTitle(request.message);
            form.textField = new TextField(request.title, "", 64, TextField.ANY);
            form.append(form.textField);
            inputActive = true;
            display.setCurrent(form);
            return;
        }
        inputActive = false;
        // Every other page is appended to the history, so callers that re-show an existing entry
        // remove it first to avoid listing it twice.
        history.addElement(request);
        // List pages take their entries here. Code 1 copies the bookmarks as they are now; any
        // other code uses the results of the last search fetch.
        if (request.type == 9 || request.type == 64)
        {
            if (request.code == 1)
            {
                listEntries = new String[bookmarks.size()];
                bookmarks.copyInto(listEntries);
            } else
            {
                listEntries = results;
            }
        }
        // A new page always starts scrolled to the top before its elements are built.
        canvas.scrollY = 0;
        canvas.rebuildElements();
        display.setCurrent(canvas);
    }

    // Shows a page, fetching its data first when it needs some
    public final void openPage(PageRequest request)
    {
        // A search with code 1 is the bookmark list and needs no fetch. Hot lists are fetched only
        // while categories[0] is null, and articles only when they have no page data yet. Articles
        // are requested in the language carried by request.code, while searches and hot lists use
        // the interface language.
        if (request.type == 9 && request.code != 1)
            fetch("/search?lang=" + lang() + "&q=" + encode(request.key), request);
        else if (request.type == 33 && categories[0] == null)
            fetch("/hot?lang=" + lang(), request);
        else if (request.type == 42 && request.page == null)
            fetch("/article?lang=" + request.code + "&title=" + encode(request.key), request);
        else
            showPage(request);
    }

    public final void showNotice(int code, String text)
    {
        // The notice is pushed without being shown, so it appears the next time the canvas draws
        // the top of the history.
        PageRequest page = new PageRequest(this, 21);
        page.setContent(null, text, code, false, true);
        pushPage(page);
    }

    private void openHome()
    {
        // Home clears the history, so back from home reaches the single-entry case and closes the
        // application.
        history.removeAllElements();
        showPage(new PageRequest(this, 1));
    }

    // Leaves the current page for the one below it; the last page closes the application
    private void back()
    {
        // With fewer than two entries there is no page below the current one.
        if (history.size() < 2)
        {
            midlet.notifyDestroyed();
            return;
        }
        // The page below is removed as well because showPage appends it again. For example,
        // history [home, results, article] becomes [home] and then [home, results].
        history.removeElementAt(history.size() - 1);
        PageRequest below = (PageRequest)history.lastElement();
        history.removeElementAt(history.size() - 1);
        showPage(below);
    }

    private PageRequest searchPage()
    {
        PageRequest page = new PageRequest(this, 21);
        page.setContent(midlet.strings.searchTitle, midlet.strings.searchQuery, -98, true, false);
        return page;
    }

    private void showError(String text)
    {
        PageRequest page = new PageRequest(this, 21);
        page.setContent(null, text, -1, false, true);
        showPage(page);
    }

    private void search(String query)
    {
        if (query.trim().length() == 0)
            return;
        // Moves the query to the front of the recent list. If it is already kept, only the entries
        // above its place shift down by one; otherwise the oldest entry drops out. For example,
        // [a,b,c,d,e] with "c" gives [c,a,b,d,e], and with "x" gives [x,a,b,c,d].
        int last = recentSearches.length - 1;
        for (int i = 0; i < recentSearches.length; i++)
            if (recentSearches[i].equals(query))
                last = i;
        for (int i = last; i > 0; i--)
            recentSearches[i] = recentSearches[i - 1];
        recentSearches[0] = query;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < recentSearches.length; i++)
                out.writeUTF(recentSearches[i]);
            // The five entries are stored in the same order that loadStores reads back.
            writeStore("SearchInfo", bytes.toByteArray());
        }
        catch (IOException e) { }
        PageRequest page = new PageRequest(this, 9);
        page.key = query;
        openPage(page);
    }

    private void openArticle(String title, int code)
    {
        PageRequest page = new PageRequest(this, 42);
        page.key = title;
        page.code = code;
        openPage(page);
    }

    private void openBookmarks()
    {
        PageRequest page = new PageRequest(this, 9);
        page.code = 1;
        page.section = new Section(null, 4);
        showPage(page);
    }

    /**
     * A negative language code, such as the -99 set by resetLanguage, is sent as 0.
     */
    private int lang()
    {
        return midlet.strings.language < 0 ? 0 : midlet.strings.language;
    }

    // Percent-encodes the UTF-8 bytes of a query value
    private static String encode(String text)
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            // Only ASCII letters and digits pass unchanged; every other byte, including spaces and
            // punctuation, becomes a percent sign and two upper-case hex digits. For example, "a
            // b" becomes "a%20b".
            byte bytes[] = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0 to 255, so b >> 4 and b & 15 are
                // each a valid index into the hex digits.
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9'))
                    buffer.append((char)b);
                else
                    buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        catch (IOException e) { }
        return buffer.toString();
    }

/*
    Fetching
*/

    private void fetch(String path, PageRequest request)
    {
        // Each fetch gets a new id, and the page waiting for it is remembered. A later fetch
        // replaces both, so answers from earlier threads fail the id check in finishRequest.
        pending = request;
        fetch = new FetchThread(this, browser, server + path, ++requestId);
        display.setCurrent(browser);
        fetch.start();
    }

    // Reads the answer of a finished fetch into its page and shows it
    public final void finishRequest(int id)
    {
        // Answers from an older or cancelled fetch are dropped, which leaves the page on screen
        // unchanged.
        if (id != requestId || fetch.cancelled)
            return;
        DataInputStream in = fetch.input;
        if (in == null)
        {
            // A null input means the fetch got no data. The error text is the browser screen's
            // title when it has one, and otherwise the generic message.
            showError(browser.title != null && browser.title.length() > 0 ? browser.title : midlet.strings.errorGeneric);
            return;
        }
        PageRequest request = pending;
        try
        {
            if (request.type == 9)
            {
                // Search answer: an entry count, then that many UTF strings.
                results = new String[in.readInt()];
                for (int i = 0; i < results.length; i++)
                    results[i] = in.readUTF();
                request.section = new Section(null, 4);
            } else if (request.type == 33)
            {
                readHot(in);
                // The hot answer is cached in the same layout readHot reads, six categories then
                // 36 items, so loadStores can reload it without a fetch.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < 6; i++)
                    out.writeUTF(categories[i]);
                for (int i = 0; i < 36; i++)
                    out.writeUTF(items[i]);
                writeStore("WhatsHotInfo", bytes.toByteArray());
            } else
            {
                // The article's first section covers the page body, and the page is shown from
                // there.
                request.page = readPage(in);
                request.section = new Section(request.page, 0);
                request.section.paragraph = request.page.body;
            }
        }
        catch (IOException e)
        {
            showError(midlet.strings.errorGeneric);
            return;
        }
        showPage(request);
    }

    // Stops the fetch and returns to the page where it began, showing the error if there is one
    final void cancelFetch(String error)
    {
        if (fetch != null)
        {
            // The cancelled flag makes finishRequest ignore anything the thread still delivers,
            // and closing the connection ends its I/O. Errors from closing are ignored.
            fetch.cancelled = true;
            try
            {
                if (fetch.connection != null)
                    fetch.connection.close();
            }
            catch (Exception e) { }
        }
        if (error != null)
        {
            showError(error);
            return;
        }
        // The page waiting for the fetch was never pushed, so the canvas shows the page that was
        // on top when the fetch began.
        inputActive = false;
        display.setCurrent(canvas);
        canvas.rebuildElements();
    }

    private void readHot(DataInputStream in) throws IOException
    {
        // Six category names, then 36 item titles, six per category in category order.
        for (int i = 0; i < 6; i++)
            categories[i] = in.readUTF();
        for (int i = 0; i < 36; i++)
            items[i] = in.readUTF();
    }

    private static PageData readPage(DataInputStream in) throws IOException
    {
        PageData page = new PageData();
        // Article layout: title, navigation type byte, body paragraph, glossary count and
        // term/definition pairs, related-links paragraph, picture page count, then for each
        // picture page a glyph length, the glyph bytes and a paragraph.
        page.title = in.readUTF();
        page.navType = in.readByte();
        page.body = readParagraph(in);
        int count = in.readInt();
        // A glossary is created only for a positive count, so pages without terms keep a null
        // glossary, and selectArticleMenu tests that.
        if (count > 0)
        {
            page.glossary = new Glossary();
            page.glossary.count = count;
            page.glossary.entries = new Definition[count];
            for (int i = 0; i < count; i++)
            {
                Definition definition = new Definition();
                definition.term = in.readUTF();
                definition.definition = in.readUTF();
                page.glossary.entries[i] = definition;
            }
        }
        // A related-links paragraph with no tokens is left out, so contents stays null and the
        // related row does nothing.
        Paragraph related = readParagraph(in);
        if (related.count > 0)
            page.contents = related;
        page.count = in.readInt();
        page.pages = new Section[page.count];
        for (int i = 0; i < page.count; i++)
        {
            // Picture pages are numbered from 1. pageAction relies on this: for a page with index
            // i, its previous page is pages[i - 2] and its next page is pages[i].
            Section section = new Section(page, 3);
            section.index = i + 1;
            section.icon = new Navigation();
            // A zero length leaves the page without glyph bytes; otherwise flags holds the glyph's
            // byte length.
            int length = in.readInt();
            if (length > 0)
            {
                section.icon.glyph = new byte[length];
                in.readFully(section.icon.glyph);
                section.icon.flags = length;
            }
            section.paragraph = readParagraph(in);
            page.pages[i] = section;
        }
        return page;
    }

    private static Paragraph readParagraph(DataInputStream in) throws IOException
    {
        Paragraph paragraph = new Paragraph();
        // Token layout: type byte, flags int, line int, text and link as UTF, and for type 1 a
        // further flags bytes of glyph data.
        paragraph.count = in.readInt();
        paragraph.tokens = new Token[paragraph.count];
        for (int i = 0; i < paragraph.count; i++)
        {
            Token token = new Token();
            token.type = in.readByte();
            token.flags = in.readInt();
            token.line = in.readInt();
            token.text = in.readUTF();
            token.link = in.readUTF();
            // An empty link is stored as null, and moveMark and markedLink treat only non-null
            // links as links.
            if (token.link.length() == 0)
                token.link = null;
            if (token.type == 1)
            {
                token.glyph = new byte[token.flags];
                in.readFully(token.glyph);
            }
            paragraph.tokens[i] = token;
        }
        return paragraph;
    }

/*
    Commands
*/

    public final void commandAction(Command command, Displayable displayable)
    {
        // While a fetch is running only back is acted on; it cancels the fetch without an error.
        if (displayable == browser)
        {
            if (command == midlet.backCommand)
                cancelFetch(null);
            return;
        }
        if (displayable == form)
        {
            if (command == midlet.selectCommand)
                search(form.textField.getString());
            else if (command == midlet.homeCommand)
                openHome();
            return;
        }
        PageRequest request = currentRequest();
        // Commands from the canvas act on the page at the top of the history. Select means exit on
        // page 60 and delete on page 64; otherwise select, like back, returns to the page below.
        if (command == midlet.homeCommand)
            openHome();
        else if (command == midlet.bookmarksCommand)
            openBookmarks();
        else if (command == midlet.searchCommand)
            showPage(searchPage());
        else if (command == midlet.helpCommand)
            showPage(new PageRequest(this, 27));
        else if (command == midlet.reloadCommand)
            reload();
        else if (command == midlet.forwardCommand)
            forward(request);
        else if (command == midlet.selectCommand && request.type == 60)
            midlet.notifyDestroyed();
        else if (command == midlet.selectCommand && request.type == 64)
            deleteBookmark(request.section.focusIndex);
        else if (command == midlet.selectCommand || command == midlet.backCommand)
            back();
    }

    // Tries the session again from page 65
    private void reload()
    {
        // Leaves the current screen as it is when the session still cannot be started.
        startSession();
        if (!isSessionValid())
            return;
        loadSettings();
        history.removeAllElements();
        // daysShown is 2 only when loadSettings found the trial past its expiry, and page 60 is
        // then shown in place of the start page.
        if (daysShown == 2)
            showPage(new PageRequest(this, 60));
        else
            showPage(new PageRequest(this, startCode));
    }

    // On search results keeps the focused entry as a bookmark; on the bookmarks asks to delete it
    private void forward(PageRequest request)
    {
        // Only list pages with at least one entry take part.
        if (request.type != 9 || entryCount() == 0)
            return;
        // On the bookmark list this opens the delete page 64. It shares the list's section, so the
        // focused entry is the one deleteBookmark removes.
        if (request.code == 1)
        {
            PageRequest page = new PageRequest(this, 64);
            page.code = 1;
            page.section = request.section;
            showPage(page);
            return;
        }
        // The focused result is bookmarked unless the same text is already kept.
        String entry = listEntries[request.section.focusIndex];
        if (bookmarks.contains(entry))
            return;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(entry);
            RecordStore store = RecordStore.openRecordStore("Bookmarks", true);
            // The new record's id is stored alongside the text so that deleteBookmark can remove
            // that record later.
            bookmarkIds.addElement(new Integer(store.addRecord(bytes.toByteArray(), 0, bytes.size())));
            store.closeRecordStore();
            bookmarks.addElement(entry);
        }
        catch (Exception e)
        {
            logError(e, "Bookmarks");
        }
    }

    private void deleteBookmark(int index)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("Bookmarks", true);
            store.deleteRecord(((Integer)bookmarkIds.elementAt(index)).intValue());
            store.closeRecordStore();
            bookmarks.removeElementAt(index);
            bookmarkIds.removeElementAt(index);
        }
        catch (Exception e)
        {
            logError(e, "Bookmarks");
        }
        // Drops the delete page and the bookmark list below it, then opens the list again so its
        // entries are copied from the updated bookmarks.
        history.removeElementAt(history.size() - 1);
        history.removeElementAt(history.size() - 1);
        openBookmarks();
    }

/*
    Keys
*/

    // The number of rows a menu screen shows
    private int rows(int screen)
    {
        switch (screen)
        {
            case 1:
            case 45: return 5;
            case 57: return midlet.strings.languages.length;
            case 63: return hideLargeFont ? 2 : 3;
            // The options menu has four fixed rows plus the tech row while showTechScreen is set,
            // plus a language row when more than one language exists.
            case 12: return 4 + (showTechScreen ? 1 : 0) + (midlet.strings.languages.length > 1 ? 1 : 0);
            default: return 6;
        }
    }

    // Moves the row cursor of a menu screen
    public final void moveCursorKey(int action)
    {
        PageRequest request = currentRequest();
        // The first key only places the cursor on row 1, and later keys move it within 1 to the
        // screen's row count.
        if (request.state < 1)
            request.state = 1;
        else if (action == Canvas.UP && request.state > 1)
            request.state--;
        else if (action == Canvas.DOWN && request.state < rows(request.type))
            request.state++;
        canvas.rebuildElements();
    }

    // Scrolls a long page by half a screen, within its content
    public final void moveCursor(int action)
    {
        // The scroll is kept between 0 and contentHeight minus height. For example, with height
        // 200, content 500 and scrollY 250, DOWN gives 350, which is clipped to 300. Content
        // shorter than the screen gives a negative bottom, and the later check makes it 0.
        int bottom = canvas.contentHeight - canvas.height;
        int scroll = canvas.scrollY + (action == Canvas.UP ? -canvas.height / 2 : canvas.height / 2);
        canvas.scrollY = scroll > bottom ? bottom : scroll;
        if (canvas.scrollY < 0)
            canvas.scrollY = 0;
        canvas.repaint();
    }

    // Home rows: search, what's hot, recent searches, bookmarks, options
    public final void selectHome(int row)
    {
        switch (row)
        {
            case 1:
                showPage(searchPage());
                break;
            case 2:
                PageRequest page = new PageRequest(this, 33);
                // Level 1 marks the category list; the item list for a chosen category is built
                // without it.
                page.level = 1;
                openPage(page);
                break;
            case 3:
                showPage(new PageRequest(this, 3));
                break;
            case 4:
                openBookmarks();
                break;
            case 5:
                showPage(new PageRequest(this, 12));
                break;
        }
    }

    // Recent searches: the search form, then the kept queries
    public final void selectRecentSearch(int row)
    {
        if (row == 1)
            showPage(searchPage());
        else if (row >= 2 && row <= 6)
            search(recentSearches[row - 2]);
    }

    // What's hot: a category, then one of its items
    public final void selectWhatsHot(int row)
    {
        PageRequest request = currentRequest();
        // Both levels have six rows.
        if (row < 1 || row > 6)
            return;
        if (request.level == 1)
        {
            PageRequest page = new PageRequest(this, 33);
            page.category = row;
            showPage(page);
        } else
        {
            // Items are stored six per category. For example, category 2 row 3 reads items[(2-1)*6
            // + 3-1] = items[8]. Empty titles open nothing.
            String title = items[(request.category - 1) * 6 + row - 1];
            if (title.length() > 0)
                openArticle(title, lang());
        }
    }

    // Options: tech screen (while showTechScreen), help, info, font size, about, language
    public final void selectOption(int row)
    {
        int screens[] = { 48, 27, 51, 63, 24, 57 };
        // Without the tech row, each row number maps one place further along the screen table, so
        // row 1 opens 27. With the tech row, row 1 opens 48. Rows past rows(12) are ignored, so
        // the language screen 57 is reachable only when that row is counted.
        if (row >= 1 && row <= rows(12))
            showPage(new PageRequest(this, screens[showTechScreen ? row - 1 : row]));
    }

    // Font size: default, small, large
    public final void selectFontSize(int row)
    {
        if (row < 1 || row > rows(63))
            return;
        // Rows 1 to 3 become font choices 0 to 2, or only 0 and 1 when the large font is hidden.
        // The choice is saved at once and the fonts are reloaded.
        fontChoice = row - 1;
        saveUser();
        canvas.loadFonts();
        canvas.rebuildElements();
    }

    public final void selectLanguage(int row)
    {
        if (row < 1 || row > rows(57))
            return;
        applyLanguage(midlet.strings.languages[row - 1]);
        // Clearing the first category and deleting the cached store makes the next What's hot
        // visit fetch again in the new language.
        categories[0] = null;
        try
        {
            RecordStore.deleteRecordStore("WhatsHotInfo");
        }
        catch (Exception e) { }
        // Saved as a decimal string so that loadSettings can parse it back on the next start.
        language = String.valueOf(midlet.strings.language);
        saveUser();
        openHome();
    }

    // Article popup rows: sections list, related links, picture pages, search, close
    public final void selectArticleMenu(int row)
    {
        PageRequest request = currentRequest();
        PageData page = request.page;
        PageRequest next = null;
        // Each row acts only when the article has that content, so rows for missing content do
        // nothing. The close row acts only on the popup page 45.
        if (row == 1 && page.glossary != null)
        {
            next = new PageRequest(this, 36);
            next.section = new Section(page, 1);
        } else if (row == 2 && page.contents != null)
        {
            next = new PageRequest(this, 39);
            next.section = new Section(page, 2);
            next.section.paragraph = page.contents;
        } else if (row == 3 && page.count > 0)
        {
            next = new PageRequest(this, 15);
            next.section = page.pages[0];
        } else if (row == 4 && page.navType == 1)
        {
            showPage(searchPage());
        } else if (row == 5 && request.type == 45)
        {
            // Back from the popup returns to the article below it in the history.
            back();
        }
        if (next != null)
        {
            next.page = page;
            next.code = request.code;
            showPage(next);
        }
    }

    // Article and related links: links, sections and the popup
    public final void navigate(int action)
    {
        PageRequest request = currentRequest();
        Section section = request.section;
        // RIGHT follows the section chain forward and LEFT goes to the parent. scrollDirection
        // tells the canvas which way the section changed.
        if (action == Canvas.RIGHT && section.nextSection != null)
        {
            request.section = section.nextSection;
            canvas.scrollDirection = 1;
        } else if (action == Canvas.LEFT && section.parent != null)
        {
            request.section = section.parent;
            canvas.scrollDirection = -1;
        } else if (action == Canvas.FIRE)
        {
            // FIRE on a marked link opens that article in the same language as the current page.
            // Without a link, FIRE on an article opens its popup menu at the current section.
            String link = markedLink(section);
            if (link != null)
            {
                openArticle(link, request.code);
            } else if (request.type == 42)
            {
                PageRequest popup = new PageRequest(this, 45);
                popup.page = request.page;
                popup.section = section;
                popup.code = request.code;
                showPage(popup);
            }
            return;
        } else
        {
            moveMark(section, action);
        }
        canvas.rebuildElements();
    }

    // Picture pages: page with LEFT and RIGHT, links with UP, DOWN and FIRE
    public final void pageAction(int action)
    {
        PageRequest request = currentRequest();
        Section section = request.section;
        // Bounded by 1 and the page count, so LEFT on the first page and RIGHT on the last page do
        // nothing.
        if (action == Canvas.LEFT && section.index > 1)
            request.section = request.page.pages[section.index - 2];
        else if (action == Canvas.RIGHT && section.index < request.page.count)
            request.section = request.page.pages[section.index];
        else if (action == Canvas.FIRE)
        {
            String link = markedLink(section);
            if (link != null)
                openArticle(link, request.code);
            return;
        } else
            moveMark(section, action);
        // Scrolling resets only when the picture page changed, not when the mark moved.
        if (request.section != section)
            canvas.scrollY = 0;
        canvas.rebuildElements();
    }

    // Sections list: FIRE opens the article at the focused section
    public final void scrollAction(int action)
    {
        PageRequest request = currentRequest();
        if (action != Canvas.FIRE)
        {
            moveFocus(request, action);
            return;
        }
        PageRequest page = new PageRequest(this, 42);
        page.page = request.page;
        page.code = request.code;
        page.section = new Section(request.page, 0);
        page.section.paragraph = request.page.body;
        // The loop runs backward so the lowest token index whose line equals the focused entry is
        // kept. When no token matches, tokenIndex keeps its initial value.
        for (int i = request.page.body.count - 1; i >= 0; i--)
            if (request.page.body.tokens[i].line == request.section.focusIndex)
                page.section.tokenIndex = i;
        page.section.lineOffset = request.section.focusIndex;
        showPage(page);
    }

    // Result list: FIRE opens the focused entry's article
    public final void listAction(int action)
    {
        PageRequest request = currentRequest();
        if (entryCount() == 0)
            return;
        if (action != Canvas.FIRE)
        {
            moveFocus(request, action);
            return;
        }
        String entry = listEntries[request.section.focusIndex];
        openArticle(TextUtil.splitEntry(entry)[0], TextUtil.languageOf(entry));
    }

    // Moves the focus of a list, turning to the next or previous section past its ends
    private void moveFocus(PageRequest request, int action)
    {
        Section section = request.section;
        // The focus stays within the section's entries, firstIndex to firstIndex + count - 1. Past
        // the top it moves to the parent section, and past the bottom to the next section.
        if (action == Canvas.UP && section.focusIndex > section.firstIndex)
            section.focusIndex--;
        else if (action == Canvas.DOWN && section.focusIndex < section.firstIndex + section.count - 1)
            section.focusIndex++;
        else if ((action == Canvas.UP || action == Canvas.LEFT) && section.parent != null)
        {
            request.section = section.parent;
            // UP past the top lands on the entry just before this section, which is the parent's
            // last entry. LEFT keeps the parent's own focus.
            if (action == Canvas.UP)
                request.section.focusIndex = section.firstIndex - 1;
        } else if ((action == Canvas.DOWN || action == Canvas.RIGHT) && section.nextSection != null)
        {
            request.section = section.nextSection;
            // Entering the next section focuses its first entry.
            request.section.focusIndex = request.section.firstIndex;
        }
        canvas.rebuildElements();
    }

    // Moves the mark to the previous or next link shown in the section
    private static void moveMark(Section section, int action)
    {
        // Only UP and DOWN give a step; any other key leaves the mark unchanged.
        int step = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
        int end = section.tokenIndex + section.visibleCount;
        // The search covers only tokens now shown, from tokenIndex up to tokenIndex +
        // visibleCount. If none of them has a link, the mark stays where it was.
        for (int i = section.markIndex + step; step != 0 && i >= section.tokenIndex && i < end; i += step)
        {
            if (section.paragraph.tokens[i].link != null)
            {
                section.markIndex = i;
                return;
            }
        }
    }

    // The link under the mark, null when the mark is on no link shown
    private static String markedLink(Section section)
    {
        int i = section.markIndex;
        // A mark left outside the shown tokens, for example after scrolling, counts as no link.
        if (section.paragraph == null || i < section.tokenIndex || i >= section.tokenIndex + section.visibleCount)
            return null;
        return section.paragraph.tokens[i].link;
    }

    public final int entryCount()
    {
        return listEntries == null ? 0 : listEntries.length;
    }

    // The canvas has a new size: sections are laid out again from the current one
    public final void relayout()
    {
        // After a size change the page is shown from the top. Dropping the next-section link means
        // the chain past the current section has to be built again.
        canvas.scrollY = 0;
        PageRequest request = currentRequest();
        if (request != null && request.section != null)
            request.section.nextSection = null;
    }

    // Nothing waits for a layout to be painted
    public final void afterPaint()
    {
    }

    wikimobileMidlet midlet;

    private BrowserScreen browser;

    Display display;

    private WikiCanvas canvas;

    private InputForm form;

    WikiCanvas viewport;

    /**
     * A stack of PageRequest entries: the last one is on screen and the first is the oldest page
     * since the last return home.
     */
    private Vector history = new Vector();

    FetchThread fetch;

    /**
     * The page that waits for the running fetch. It joins the history only when finishRequest
     * shows it.
     */
    private PageRequest pending;

    /**
     * Goes up with each fetch, and only the answer carrying the latest id is used.
     */
    private int requestId;

    private String server;

    // UserInfo
    String serialNumber;

    private long firstRun;

    /**
     * Empty until a language is chosen; otherwise the language code written in decimal.
     */
    private String language = "";

    private int fontChoice;

    boolean userInfoLoaded;

    boolean whatsHotLoaded;

    boolean searchLoaded;

    boolean bookmarksLoaded;

    // The five recent searches, newest first
    String recentSearches[] = new String[5];

    String categories[] = new String[6];

    String items[] = new String[36];

    /**
     * Entries from the last search answer; showPage uses them as the list for result pages.
     */
    private String results[];

    private Vector bookmarks = new Vector();

    /**
     * Record ids parallel to bookmarks, index for index; forward, deleteBookmark and loadStores
     * keep the two vectors the same length.
     */
    private Vector bookmarkIds = new Vector();

    /**
     * The entries of the list on screen, either the results or a copy of the bookmarks made when
     * the page was shown.
     */
    String listEntries[];

    // Session and trial
    boolean signedIn;

    boolean sessionExpired;

    boolean autoLogin;

    boolean showWelcome;

    boolean registered;

    boolean hasHistory;

    int startCode;

    int pageState;

    /**
     * Trial length in days from the Expiration property, or -99 when there is none.
     */
    int dayNumber;

    int trialDays;

    int daysShown;

    int periodUnit;

    long expiryTime;

    // Device and descriptor settings
    int deviceType;

    int deviceId;

    int fontAdjust;

    int carrierCode;

    int networkType;

    int pageKind;

    boolean debugMode;

    boolean numericKeys;

    boolean useCommandKeys;

    boolean useSoftKeyItems;

    boolean showCommands;

    boolean showTechScreen;

    boolean hideLargeFont;

    boolean hasHelp;

    // Input state
    boolean inputActive;

    boolean selectionActive;

    String leftLabel;

    String centerLabel;

    String rightLabel;

    String extraLabel;
}
