/*
 * Base for items drawn on a WikiCanvas. Each item holds a position, a size that subclasses fill
 * in, and a visibility flag. It also records what a tap does: either an action code with a value,
 * or a Command under tap action 3.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class CanvasItem {

    public CanvasItem(WikiCanvas canvas, int x, int y, boolean visible)
    {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.visible = visible;
    }

    public abstract void paint(Graphics g, int x, int y);

    public final void setTap(int tapAction, int tapValue)
    {
        this.tapAction = tapAction;
        this.tapValue = tapValue;
    }

    public final void setCommand(int slot, Command command)
    {
        tapAction = 3;
        this.command = command;
    }

    WikiCanvas canvas;

    int x;

    int y;

    int height;

    int width;

    boolean visible;

    int tapAction;

    int tapValue;

    Command command;
}
