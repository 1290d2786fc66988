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

    public final void setOffset(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setCommand(int slot, Command command)
    {
        offsetX = 3;
        this.command = command;
    }

    WikiCanvas canvas;

    int x;

    int y;

    int height;

    int width;

    boolean visible;

    int offsetX;

    int offsetY;

    Command command;
}
