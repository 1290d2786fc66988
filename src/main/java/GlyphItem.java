/*
 * Canvas item that shows one picture. It is either a glyph that the canvas draws from its own
 * tables by index, or an image decoded from raw bytes. Both constructors take the size from the
 * chosen source and add the item to the given vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphItem extends CanvasItem {

    public GlyphItem(WikiCanvas canvas, int x, int y, byte index, boolean visible, Vector vector)
    {
        super(canvas, x, y, visible);
        image = null;
        resourceIndex = index;
        width = canvas.glyphWidths[resourceIndex];
        height = canvas.glyphHeights[resourceIndex];
        // A glyph whose icon group has no loaded image starts hidden, whatever visible was passed.
        if (canvas.icons[canvas.glyphGroup[index]] == null)
            this.visible = false;
        vector.addElement(this);
    }

    public GlyphItem(WikiCanvas canvas, int x, int y, byte data[], int length, boolean visible, Vector vector)
    {
        super(canvas, x, y, true);
        image = Image.createImage(data, 0, length);
        resourceIndex = -1;
        width = image.getWidth();
        height = image.getHeight();
        vector.addElement(this);
    }

    public final void paint(Graphics g, int x, int y)
    {
        // A resourceIndex of -1 marks a decoded image; any other value is a canvas glyph index.
        if (resourceIndex != -1)
        {
            canvas.drawGlyph(g, resourceIndex, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (image != null)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private byte resourceIndex;

    private Image image;
}
