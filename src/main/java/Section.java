// A part of a page that fits the screen: type 0 article, 1 sections list, 2 related links,
// 3 picture page, 4 result list
public final class Section {

    public Section(PageData page, int type)
    {
        this.page = page;
        this.type = type;
        // -99 means no mark and no focus; the tests take markIndex -99 as a section with no link.
        markIndex = -99;
        focusIndex = -99;
    }

    PageData page;

    int type;

    Paragraph paragraph;

    int tokenIndex;

    int visibleCount;

    int markIndex;

    int focusIndex;

    int firstIndex;

    int count;

    int index;

    Navigation icon;

    int lineOffset;

    Section parent;

    Section nextSection;
}
