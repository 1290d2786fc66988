/*
 * Canvas item that draws one string in a fixed font and colour, then adds itself to the given
 * vector. Width and height are measured from the font once at construction. They stay valid
 * because text and font are never changed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends CanvasItem {

    public TextItem(WikiCanvas canvas, int x, int y, String text, Font font, int color, boolean visible, Vector vector)
    {
        super(canvas, x, y, visible);
        image = null;
        this.text = text;
        this.font = font;
        this.color = color;
        height = font.getHeight();
        width = font.stringWidth(text);
        vector.addElement(this);
    }

    public final void paint(Graphics g, int x, int y)
    {
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private String text;

    private Font font;

    private int color;

    private Image image;
}
