/*
 * A Canvas that shows an optional image, a looping frame animation while busy, up to three centred
 * text lines and soft-key labels along the bottom edge. Callers push state through setStatus, or
 * through setProgress, which also swaps the image and clears busy. showImage starts a timer that
 * moves to the next frame only while busy and on screen. paint stacks the content downward from a
 * quarter of the height, skipping anything null.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows the splash while the application starts and the status of a fetch
public final class BrowserScreen extends Canvas {

    /**
     * The size fields are read once here; paint calls getWidth and getHeight again on every pass
     * instead.
     */
    public BrowserScreen(Image image)
    {
        pageImage = image;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void setProgress(Image image, String title, String footer, String note, String left, String center, String right, boolean ready)
    {
        pageImage = image;
        // busy is always false from here, so the wait animation stops and is no longer drawn.
        setStatus(title, footer, note, left, center, right, ready, false);
    }

    public final void setStatus(String title, String footer, String note, String left, String center, String right, boolean ready, boolean busy)
    {
        this.title = title;
        this.footer = footer;
        this.note = note;
        leftLabel = left;
        centerLabel = center;
        rightLabel = right;
        this.ready = ready;
        this.busy = busy;
        repaint();
        // serviceRepaints blocks until paint has run, so the new status is on screen before the
        // caller goes on.
        serviceRepaints();
    }

    // Plays the wait animation, a strip of frames, while a fetch is busy
    public final void showImage(Image strip, int frames, int period)
    {
        waitStrip = strip;
        frameCount = frames;
        // The task first runs after period milliseconds and then repeats at that interval; frames
        // must be positive, or the modulo below throws.
        new Timer().schedule(new TimerTask() {
            public void run()
            {
                if (busy && isShown())
                {
                    // Wraps around the strip, e.g. with 8 frames, frame 7 becomes 0.
                    frame = (frame + 1) % frameCount;
                    repaint();
                }
            }
        }, period, period);
    }

    protected final void paint(Graphics g)
    {
        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // e.g. a height of 200 starts the content at y 50.
        int top = getHeight() / 4;
        if (pageImage != null)
        {
            g.drawImage(pageImage, (getWidth() - pageImage.getWidth()) / 2, top, Graphics.TOP | Graphics.LEFT);
            // The next item starts 4 pixels below the image.
            top += pageImage.getHeight() + 4;
        }
        if (busy && waitStrip != null)
        {
            // The strip holds equal frames side by side, e.g. 160 pixels and 8 frames give 20
            // each; frame 3 draws the strip at x - 60, so only the fourth frame shows through the
            // clip.
            int frameWidth = waitStrip.getWidth() / frameCount;
            int x = (getWidth() - frameWidth) / 2;
            g.setClip(x, top, frameWidth, waitStrip.getHeight());
            g.drawImage(waitStrip, x - frame * frameWidth, top, Graphics.TOP | Graphics.LEFT);
            // Restores the full clip so the text drawn next is not cut to the frame box.
            g.setClip(0, 0, getWidth(), getHeight());
            top += waitStrip.getHeight() + 4;
        }
        g.setColor(0);
        g.setFont(font);
        String lines[] = { title, footer, note };
        for (int i = 0; i < lines.length; i++)
        {
            // A null line takes no space, so the lines below move up.
            if (lines[i] != null)
            {
                g.drawString(lines[i], getWidth() / 2, top, Graphics.TOP | Graphics.HCENTER);
                top += font.getHeight() + 2;
            }
        }
        // Soft-key labels sit on a baseline 2 pixels above the bottom edge, inset 2 pixels at the
        // sides.
        int bottom = getHeight() - 2;
        if (leftLabel != null)
            g.drawString(leftLabel, 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
        if (centerLabel != null)
            g.drawString(centerLabel, getWidth() / 2, bottom, Graphics.BOTTOM | Graphics.HCENTER);
        if (rightLabel != null)
            g.drawString(rightLabel, getWidth() - 2, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        if (extraLabel != null)
            g.drawString(extraLabel, getWidth() / 2, bottom - font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    int screenWidth;

    int screenHeight;

    Image pageImage;

    String title;

    String footer;

    String note;

    String leftLabel;

    String centerLabel;

    String rightLabel;

    String extraLabel;

    boolean ready;

    /**
     * Read both by paint and by the timer task, so clearing it stops the animation and hides it.
     */
    boolean busy;

    Command backCommand;

    private Image waitStrip;

    private int frameCount;

    /**
     * Index of the strip frame shown, from 0 to frameCount - 1.
     */
    private int frame;
}
