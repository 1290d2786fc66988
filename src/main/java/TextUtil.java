import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {

    // Whether the point lies inside the item's rectangle
    static boolean contains(CanvasItem item, int x, int y)
    {
        // Right and bottom edges are excluded: x 10 with width 5 covers 10 to 14.
        return x >= item.x && x < item.x + item.width && y >= item.y && y < item.y + item.height;
    }

    // Splits text at each delimiter; consecutive delimiters give empty parts
    static String[] split(String text, String delimiter)
    {
        // The delimiter must not be empty, or indexOf keeps finding the same start and the loop
        // never ends.
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(delimiter, start)) != -1)
        {
            parts.addElement(text.substring(start, index));
            start = index + delimiter.length();
        }
        // The tail is always added, so "a|b|" gives {"a", "b", ""} and "" gives {""}.
        parts.addElement(text.substring(start));
        String result[] = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // The longest prefix of the text that fits the width
    static String truncate(String text, Font font, int width)
    {
        int length = text.length();
        // Gives "" when not even the first character fits.
        while (length > 0 && font.substringWidth(text, 0, length) > width)
            length--;
        return text.substring(0, length);
    }

    // The text when it fits the width, else the part that fits followed by a cut mark
    static String fitText(String text, Font font, int width, boolean compact)
    {
        if (font.stringWidth(text) <= width)
            return text;
        String mark = compact ? "." : "...";
        // The mark's width is taken off first so text and mark together fit. If the mark alone is
        // too wide, only the mark is returned.
        return truncate(text, font, width - font.stringWidth(mark)) + mark;
    }

    // "code|title" or "code|title|section" -> {title} or {title, section}
    static String[] splitEntry(String entry)
    {
        String parts[] = split(entry, "|");
        // An entry without "|" gives an empty array.
        String result[] = new String[parts.length - 1];
        System.arraycopy(parts, 1, result, 0, result.length);
        return result;
    }

    // The language code in front of an entry
    static int languageOf(String entry)
    {
        try
        {
            // "12|Paris" gives 12; an entry without '|' makes substring throw, and a code that is
            // not a number fails too, both giving -1.
            return Integer.parseInt(entry.substring(0, entry.indexOf('|')));
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
