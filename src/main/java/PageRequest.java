/**
 * Describes one page for the AppController to open: a type code plus optional page data, section,
 * message and title. The constructor marks unset fields with sentinels (level and category -99,
 * code -1). It sets state to 1 when signed in, else -98. setContent fills the message fields.
 */
public final class PageRequest {

    public PageRequest(AppController controller, int type)
    {
        this.type = type;
        page = null;
        section = null;
        level = -99;
        category = -99;
        title = null;
        message = null;
        code = -1;
        clearHistory = false;
        showBack = false;
        state = controller.signedIn ? 1 : -98;
    }

    final void setContent(String message, String title, int code, boolean clearHistory, boolean showBack)
    {
        this.title = title;
        this.message = message;
        this.code = code;
        this.clearHistory = clearHistory;
        this.showBack = showBack;
    }

    int type;

    PageData page;

    Section section;

    int level;

    int category;

    String title;

    String message;

    int code;

    boolean clearHistory;

    boolean showBack;

    String key;

    int state;
}
