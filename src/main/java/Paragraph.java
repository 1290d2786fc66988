/**
 * Tokens of a text; only the first count slots are read.
 */
public final class Paragraph {

    int count;

    Token tokens[];
}
