/*
 * Holds every interface text of one language in public fields that are filled from a key=value
 * resource table. The constructor takes the language from the LanguageCode application property
 * and passes it to setLanguage. setLanguage reads that language's table through readTable, falls
 * back to code 0 when there is none, and copies each key into the field of the same name.
 * loadImage uses the same language code to pick an image folder, and the shared folder when that
 * fails. CODES links a code to both the table name and the image folder.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// The texts of the current language, read from the plain table /lang/<code>.txt ("key=value" lines)
public final class Strings {

    public Strings(wikimobileMidlet midlet)
    {
        // Stays 0 when the property is absent, since trim then throws on null, or when parseInt
        // rejects the text; the empty catch keeps that default.
        int code = 0;
        try
        {
            // Spaces around the value are ignored, e.g. " 1 " gives 1.
            code = Integer.parseInt(midlet.getAppProperty("LanguageCode").trim());
        }
        catch (Exception e) { }
        setLanguage(code);
    }

    // Loads the table of a language; a code without a table falls back to English
    public final void setLanguage(int code)
    {
        // readTable gives null for an out-of-range code or a missing resource, e.g. code 5 ends up
        // loading table 0.
        Hashtable table = readTable(code);
        if (table == null)
        {
            code = 0;
            table = readTable(0);
        }
        // Records the code that was actually loaded, so after a fallback loadImage looks in the
        // fallback's folder.
        language = code;
        // Every completed load sets homeCode to 1, whichever language was loaded.
        homeCode = 1;
        // Each field is overwritten on every call, so a key missing from the new table leaves its
        // field null rather than keeping the earlier language's text.
        aboutLine1 = (String)table.get("aboutLine1");
        aboutLine10 = (String)table.get("aboutLine10");
        aboutLine11 = (String)table.get("aboutLine11");
        aboutLine12 = (String)table.get("aboutLine12");
        aboutLine13 = (String)table.get("aboutLine13");
        aboutLine14 = (String)table.get("aboutLine14");
        aboutLine15 = (String)table.get("aboutLine15");
        aboutLine16 = (String)table.get("aboutLine16");
        aboutLine17 = (String)table.get("aboutLine17");
        aboutLine18 = (String)table.get("aboutLine18");
        aboutLine19 = (String)table.get("aboutLine19");
        aboutLine2 = (String)table.get("aboutLine2");
        aboutLine20 = (String)table.get("aboutLine20");
        aboutLine21 = (String)table.get("aboutLine21");
        aboutLine22 = (String)table.get("aboutLine22");
        aboutLine23 = (String)table.get("aboutLine23");
        aboutLine24 = (String)table.get("aboutLine24");
        aboutLine3 = (String)table.get("aboutLine3");
        aboutLine4 = (String)table.get("aboutLine4");
        aboutLine5 = (String)table.get("aboutLine5");
        aboutLine6 = (String)table.get("aboutLine6");
        aboutLine7 = (String)table.get("aboutLine7");
        aboutLine8 = (String)table.get("aboutLine8");
        aboutLine9 = (String)table.get("aboutLine9");
        aboutTitle = (String)table.get("aboutTitle");
        altWelcomeTitle = (String)table.get("altWelcomeTitle");
        backLabel = (String)table.get("backLabel");
        relatedLabel = (String)table.get("relatedLabel");
        bookmarkTitle = (String)table.get("bookmarkTitle");
        bookmarksLabel = (String)table.get("bookmarksLabel");
        closeLabel = (String)table.get("closeLabel");
        daysLeftLabel = (String)table.get("daysLeftLabel");
        debugTitle = (String)table.get("debugTitle");
        downloading = (String)table.get("downloading");
        errorGeneric = (String)table.get("errorGeneric");
        errorNetwork = (String)table.get("errorNetwork");
        errorOffline = (String)table.get("errorOffline");
        errorPrefix = (String)table.get("errorPrefix");
        errorSecurity = (String)table.get("errorSecurity");
        expiredMessage = (String)table.get("expiredMessage");
        expiringMessage = (String)table.get("expiringMessage");
        expiryLead = (String)table.get("expiryLead");
        expiryMessage = (String)table.get("expiryMessage");
        expiryMiddle = (String)table.get("expiryMiddle");
        expiryPrefix = (String)table.get("expiryPrefix");
        expiryTail = (String)table.get("expiryTail");
        expiryTitle = (String)table.get("expiryTitle");
        sectionsLabel = (String)table.get("sectionsLabel");
        firstOption = (String)table.get("firstOption");
        fontSizeDefault = (String)table.get("fontSizeDefault");
        fontSizeLabel = (String)table.get("fontSizeLabel");
        fontSizeLarge = (String)table.get("fontSizeLarge");
        fontSizeSmall = (String)table.get("fontSizeSmall");
        forwardLabel = (String)table.get("forwardLabel");
        helpLabel = (String)table.get("helpLabel");
        homeLabel = (String)table.get("homeLabel");
        infoText = (String)table.get("infoText");
        languageHeading = (String)table.get("languageHeading");
        listTitle = (String)table.get("listTitle");
        loadingTitle = (String)table.get("loadingTitle");
        menuLabel = (String)table.get("menuLabel");
        menuTitle = (String)table.get("menuTitle");
        messageText = (String)table.get("messageText");
        messageTitle = (String)table.get("messageTitle");
        navigationLabel = (String)table.get("navigationLabel");
        notice = (String)table.get("notice");
        optionFive = (String)table.get("optionFive");
        optionFour = (String)table.get("optionFour");
        optionSix = (String)table.get("optionSix");
        optionThree = (String)table.get("optionThree");
        optionTwo = (String)table.get("optionTwo");
        optionsTitle = (String)table.get("optionsTitle");
        pageLabel = (String)table.get("pageLabel");
        pagesLabel = (String)table.get("pagesLabel");
        reloadLabel = (String)table.get("reloadLabel");
        searchLabel = (String)table.get("searchLabel");
        searchQuery = (String)table.get("searchQuery");
        searchTitle = (String)table.get("searchTitle");
        selectLabel = (String)table.get("selectLabel");
        splashLoading = (String)table.get("splashLoading");
        splashPanels = (String)table.get("splashPanels");
        splashReady = (String)table.get("splashReady");
        splashStart = (String)table.get("splashStart");
        trialLabel = (String)table.get("trialLabel");
        trialMessage = (String)table.get("trialMessage");
        unitMany = (String)table.get("unitMany");
        unitOne = (String)table.get("unitOne");
        welcomeMessage = (String)table.get("welcomeMessage");
        welcomeTitle = (String)table.get("welcomeTitle");
    }

    private static Hashtable readTable(int code)
    {
        // CODES has two entries, so only codes 0 and 1 reach the resource lookup.
        if (code < 0 || code >= CODES.length)
            return null;
        // e.g. code 1 reads "/lang/fr.txt"; getResourceAsStream gives null when there is no such
        // resource.
        InputStream in = Strings.class.getResourceAsStream("/lang/" + CODES[code] + ".txt");
        if (in == null)
            return null;
        Hashtable table = new Hashtable();
        try
        {
            // Decoded as UTF-8 and read one character at a time into the line buffer.
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                c = reader.read();
                // End of stream also closes the current line, so a last line with no trailing
                // newline is still stored before the loop ends.
                if (c == '\n' || c == -1)
                {
                    String text = line.toString();
                    // The first '=' splits the line, so values may contain '=', e.g. "a=b=c" gives
                    // key "a" and value "b=c"; blank lines, lines without '=' and lines starting
                    // with '=' are skipped, and a repeated key keeps its last value.
                    int split = text.indexOf('=');
                    if (split > 0)
                        table.put(text.substring(0, split), replace(text.substring(split + 1), "\\n", "\n"));
                    line.setLength(0);
                } else if (c != '\r')
                {
                    line.append((char)c);
                }
            } while (c != -1);
            reader.close();
        }
        catch (Exception e) { }
        return table;
    }

    /**
     * Searches again from the start after each swap, e.g. a value holding two escapes takes two
     * passes.
     */
    private static String replace(String text, String from, String to)
    {
        int index;
        while ((index = text.indexOf(from)) != -1)
            text = text.substring(0, index) + to + text.substring(index + from.length());
        return text;
    }

    // The language's own image first, else the shared one; null when neither loads
    public final Image loadImage(String name)
    {
        // e.g. language 1 and "x.png" try "/fr/x.png" first; a missing resource makes createImage
        // throw, and the catch falls through to "/allimages/x.png".
        if (language >= 0)
        {
            try
            {
                return Image.createImage("/" + CODES[language] + "/" + name);
            }
            catch (Exception e) { }
        }
        try
        {
            return Image.createImage("/allimages/" + name);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The index of each entry is its language code; readTable and loadImage both index this array.
     */
    private static final String CODES[] = { "en", "fr" };

    // The language codes offered: 0 English, 1 French
    public int languages[] = { 0, 1 };

    // The current language code, -99 while none has been chosen
    public int language;

    // -99 while no language has been chosen, which makes the start show the chooser
    public int homeCode;

    public String aboutLine1;

    public String aboutLine10;

    public String aboutLine11;

    public String aboutLine12;

    public String aboutLine13;

    public String aboutLine14;

    public String aboutLine15;

    public String aboutLine16;

    public String aboutLine17;

    public String aboutLine18;

    public String aboutLine19;

    public String aboutLine2;

    public String aboutLine20;

    public String aboutLine21;

    public String aboutLine22;

    public String aboutLine23;

    public String aboutLine24;

    public String aboutLine3;

    public String aboutLine4;

    public String aboutLine5;

    public String aboutLine6;

    public String aboutLine7;

    public String aboutLine8;

    public String aboutLine9;

    public String aboutTitle;

    public String altWelcomeTitle;

    public String backLabel;

    public String relatedLabel;

    public String bookmarkTitle;

    public String bookmarksLabel;

    public String closeLabel;

    public String daysLeftLabel;

    public String debugTitle;

    public String downloading;

    public String errorGeneric;

    public String errorNetwork;

    public String errorOffline;

    public String errorPrefix;

    public String errorSecurity;

    public String expiredMessage;

    public String expiringMessage;

    public String expiryLead;

    public String expiryMessage;

    public String expiryMiddle;

    public String expiryPrefix;

    public String expiryTail;

    public String expiryTitle;

    public String sectionsLabel;

    public String firstOption;

    public String fontSizeDefault;

    public String fontSizeLabel;

    public String fontSizeLarge;

    public String fontSizeSmall;

    public String forwardLabel;

    public String helpLabel;

    public String homeLabel;

    public String infoText;

    public String languageHeading;

    public String listTitle;

    public String loadingTitle;

    public String menuLabel;

    public String menuTitle;

    public String messageText;

    public String messageTitle;

    public String navigationLabel;

    public String notice;

    public String optionFive;

    public String optionFour;

    public String optionSix;

    public String optionThree;

    public String optionTwo;

    public String optionsTitle;

    public String pageLabel;

    public String pagesLabel;

    public String reloadLabel;

    public String searchLabel;

    public String searchQuery;

    public String searchTitle;

    public String selectLabel;

    public String splashLoading;

    public String splashPanels;

    public String splashReady;

    public String splashStart;

    public String trialLabel;

    public String trialMessage;

    public String unitMany;

    public String unitOne;

    public String welcomeMessage;

    public String welcomeTitle;
}
