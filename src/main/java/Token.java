// One piece of an article: a run of text (type 0), a picture (1) or a picture that is not sent (2)
public final class Token {

    byte type;

    int flags;

    // Index of the section the token lies in, -1 before the first
    int line;

    String text;

    // The linked title, null when there is no link
    String link;

    byte glyph[];
}
