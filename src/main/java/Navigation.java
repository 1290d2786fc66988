// A picture: the png bytes and their length
public final class Navigation {

    byte glyph[];

    int flags;
}
