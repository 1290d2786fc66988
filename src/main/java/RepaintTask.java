/**
 * A Runnable that starts the canvas animation and then requests a repaint, in that order.
 */
final class RepaintTask implements Runnable {

    RepaintTask(WikiCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        canvas.startAnimation();
        canvas.repaint();
    }

    private WikiCanvas canvas;
}
