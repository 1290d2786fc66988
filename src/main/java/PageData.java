public final class PageData {

    String title;

    byte navType;

    // The article text
    Paragraph body;

    // The sections list, null when the article has none
    Glossary glossary;

    // The related links, null when there are none
    Paragraph contents;

    // The number of picture pages, and the pages themselves
    int count;

    Section pages[];
}
