import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

    TimeoutTask(FetchThread fetch)
    {
        this.fetch = fetch;
    }

    // The fetch has hung: cancel it and go back to where the request began
    public final void run()
    {
        // A fetch already cancelled is left alone.
        if (!fetch.cancelled)
            fetch.app.cancelFetch(fetch.app.midlet.strings.errorNetwork);
    }

    private FetchThread fetch;
}
