/**
 * One sections-list entry; Glossary.lookup returns its term as a section's heading.
 */
public final class Definition {

    String term;

    String definition;
}
