/*
 * A canvas item that paints a filled rectangle with an optional border strip on any of its four
 * sides. The constructor passes the position and visibility to CanvasItem and appends the item to
 * the given Vector. paint fills the rectangle first and then draws each enabled border inside it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RectItem extends CanvasItem {

    public RectItem(WikiCanvas canvas, int x, int y, int width, int height, int fillColor, boolean top, boolean right, boolean bottom, boolean left, int borderWidth, int borderColor, boolean visible, Vector vector)
    {
        super(canvas, x, y, visible);
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        // The item adds itself to the list, so callers must not add it again; a null vector
        // throws.
        vector.addElement(this);
    }

    public final void paint(Graphics g, int x, int y)
    {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        // Borders lie inside the rectangle, e.g. 40 by 20 with borderWidth 2 puts the bottom strip
        // at y + 18; where two sides meet, the corner is painted twice.
        if (top)
            g.fillRect(x, y, width, borderWidth);
        if (bottom)
            g.fillRect(x, y + height - borderWidth, width, borderWidth);
        if (left)
            g.fillRect(x, y, borderWidth, height);
        if (right)
            g.fillRect(x + width - borderWidth, y, borderWidth, height);
    }

    private int fillColor;

    private boolean top;

    private boolean right;

    private boolean bottom;

    private boolean left;

    private int borderWidth;

    private int borderColor;
}
