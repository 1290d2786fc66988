/*
 * Timer step for the canvas's horizontal scroll animation. Each run moves scrollDelta toward zero
 * and stops the animation once it arrives. It then repaints only the area that the visible items
 * swept through. All scroll state is read and written directly on the WikiCanvas.
 */
import java.util.TimerTask;

final class ScrollTask extends TimerTask {

    ScrollTask(WikiCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        int previousDelta = canvas.scrollDelta;
        // Pages of kinds 1358 and 1303 move 120 per tick instead of 30.
        int step = 30;
        if (canvas.navigator.pageKind == 1358 || canvas.navigator.pageKind == 1303)
            step = 120;
        // Direction 1 lowers the delta and -1 raises it. For example, direction 1 from 50 gives
        // 20, then -10, which the check below clamps to 0, ending the animation.
        canvas.scrollDelta -= canvas.scrollDirection != -1 ? step : -step;
        // Direction 0 also stops at once, clearing any leftover delta.
        if ((canvas.scrollDirection == -1 && canvas.scrollDelta >= 0) || (canvas.scrollDirection == 1 && canvas.scrollDelta <= 0) || canvas.scrollDirection == 0)
        {
            canvas.scrollDelta = 0;
            canvas.animationTask.cancel();
            canvas.scrollDirection = 0;
        }
        // bounding box of the visible items covering both the old and the new offset
        int left = canvas.width;
        int top = canvas.height;
        int right = 0;
        int bottom = 0;
        for (int index = 0; index < canvas.elements.size(); index++)
        {
            CanvasItem item = (CanvasItem)canvas.elements.elementAt(index);
            if (item.visible)
            {
                int itemTop = item.y;
                int itemBottom = itemTop + item.height;
                int itemLeft;
                int itemRight;
                // Horizontally each item spans from its place at the smaller offset to its place
                // at the larger one, so both the old and new places repaint. For example, x 10,
                // width 20, old delta 50 and new delta 20 give left 30 and right 80.
                if (previousDelta > canvas.scrollDelta)
                {
                    itemLeft = item.x + canvas.scrollDelta;
                    itemRight = itemLeft + previousDelta - canvas.scrollDelta + item.width;
                } else
                {
                    itemLeft = item.x + previousDelta;
                    itemRight = itemLeft + canvas.scrollDelta - previousDelta + item.width;
                }
                if (itemTop < top)
                    top = itemTop;
                if (itemBottom > bottom)
                    bottom = itemBottom;
                if (itemLeft < left)
                    left = itemLeft;
                if (itemRight > right)
                    right = itemRight;
            }
        }

        // Command items count only while the navigator shows commands.
        if (canvas.navigator.showCommands)
        {
            for (int index = 0; index < canvas.commandElements.size(); index++)
            {
                CanvasItem item = (CanvasItem)canvas.commandElements.elementAt(index);
                if (item.visible)
                {
                    int itemTop = item.y;
                    int itemBottom = itemTop + item.height;
                    int itemLeft;
                    int itemRight;
                    if (previousDelta > canvas.scrollDelta)
                    {
                        itemLeft = item.x + canvas.scrollDelta;
                        itemRight = itemLeft + previousDelta - canvas.scrollDelta + item.width;
                    } else
                    {
                        itemLeft = item.x + previousDelta;
                        itemRight = itemLeft + canvas.scrollDelta - previousDelta + item.width;
                    }
                    if (itemTop < top)
                        top = itemTop;
                    if (itemBottom > bottom)
                        bottom = itemBottom;
                    if (itemLeft < left)
                        left = itemLeft;
                    if (itemRight > right)
                        right = itemRight;
                }
            }

        }
        // Only the box is repainted, and it is serviced at once so the frame is drawn before the
        // next tick.
        canvas.repaint(left, top, right - left, bottom - top);
        canvas.serviceRepaints();
    }

    private WikiCanvas canvas;
}
