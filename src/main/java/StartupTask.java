/*
 * A timer task that calls the midlet's initialize on the timer's thread when it fires.
 */
import java.util.TimerTask;

final class StartupTask extends TimerTask {

    StartupTask(wikimobileMidlet midlet)
    {
        this.midlet = midlet;
    }

    public final void run()
    {
        midlet.initialize();
    }

    private wikimobileMidlet midlet;
}
