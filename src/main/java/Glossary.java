// The sections list of an article
public final class Glossary {

    // The term of the section the token lies in, null before the first
    final String lookup(Token token)
    {
        // A line of -1 (before the first section) or one past the list gives null.
        if (token.line < 0 || token.line >= count)
            return null;
        return entries[token.line].term;
    }

    int count;

    Definition entries[];
}
