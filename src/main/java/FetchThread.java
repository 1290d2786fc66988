/*
 * Runs one HTTP GET on its own thread and reports the outcome to the AppController by request id.
 * run arms a 55-second TimeoutTask, calls fetch, then closes the connection and stream and drops
 * the buffer. fetch updates the BrowserScreen at each stage, reads the whole body into memory, and
 * calls finishRequest on success or after showing an error. The cancelled flag is checked between
 * stages; once it is set, fetch returns without further screen updates or a finishRequest call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class FetchThread extends Thread {

    public FetchThread(AppController app, BrowserScreen screen, String url, int requestId)
    {
        connection = null;
        input = null;
        data = null;
        this.app = app;
        this.screen = screen;
        this.url = url;
        this.requestId = requestId;
        cancelled = false;
    }

    public final synchronized void run()
    {
        Timer timer = new Timer();
        TimerTask timeoutTask = new TimeoutTask(this);
        // The task is built with this thread and cancelled at the end of run, so it can only fire
        // while fetch is still running after 55000 ms (55 s).
        timer.schedule(timeoutTask, 55000L);
        fetch();
        try
        {
            // Cleanup runs whether fetch finished, returned early on cancel, or failed; close
            // errors are ignored.
            if (connection != null)
                connection.close();
            if (input != null)
                input.close();
        }
        catch (Exception e) { }
        connection = null;
        input = null;
        data = null;
        timeoutTask.cancel();
    }

    private void fetch()
    {
    DataInputStream in = null;
    int size = 0;

    // The screen is reset to a loading state before any network work, so the old page image is
    // gone while waiting.
    if (!cancelled) {
        screen.pageImage = null;
        screen.title = app.midlet.strings.loadingTitle;
        screen.footer = null;
        screen.note = null;
        screen.leftLabel = app.leftLabel;
        screen.centerLabel = app.centerLabel;
        screen.rightLabel = app.rightLabel;
        screen.extraLabel = app.extraLabel;
        screen.ready = true;
        if (screen.backCommand != null) {
            screen.addCommand(screen.backCommand);
        }
        if (screen.isShown()) {
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    if (cancelled) return;

    try {
        try {
            // If opening fails and networkType is 14, the open is retried once with connection
            // parameters appended to the URL. Otherwise the original IOException goes to the
            // handler below.
            connection = (HttpConnection) Connector.open(url);
        } catch (IOException ex) {
            try {
                if (connection != null) connection.close();
            } catch (Exception ignore) {}
            if (app.networkType == 14) {
                connection = (HttpConnection) Connector.open(url + ";deviceside=false;ConnectionType=mds-public");
            } else {
                throw ex;
            }
        }

        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Proxy-Connection", "Keep-Alive");

        if (cancelled) return;

        screen.setStatus(app.midlet.strings.loadingTitle + "...",
            null, null, app.leftLabel, app.centerLabel, app.rightLabel, true, true);

        int code = connection.getResponseCode();

        if (code == HttpConnection.HTTP_OK) {
            if (cancelled) return;

            // getLength gives -1 when the server sends no length. A custom header is then tried,
            // also defaulting to -1, so length <= 0 means unknown.
            length = (int) connection.getLength();
            if (length <= 0) {
                length = connection.getHeaderFieldInt("bonfire-content-length", -1);
            }

            if (!cancelled) {
                if (length > 0) {
                    // For these three page kinds the byte count is left out of the status text.
                    if (app.pageKind == 1304 || app.pageKind == 766 || app.pageKind == 1305) {
                        screen.setStatus(app.midlet.strings.downloading, null, null,
                            app.leftLabel, app.centerLabel, app.rightLabel, true, true);
                    } else {
                        screen.setStatus(app.midlet.strings.downloading + " " + length + " bytes",
                            null, null, app.leftLabel, app.centerLabel, app.rightLabel, true, true);
                    }
                } else {
                    screen.setStatus(app.midlet.strings.downloading, null, null,
                        app.leftLabel, app.centerLabel, app.rightLabel, true, true);
                }
            }

            if (length <= 0) {
                // length unknown; read until EOF into a fixed buffer
                final int maxSize = 100000;
                byte[] buf = new byte[maxSize];
                in = connection.openDataInputStream();
                int b = in.read();
                while (b != -1) {
                    // The check runs before each store, so at most 100000 bytes are kept. The
                    // 100001st byte throws, and the IOException handler reports it as an error.
                    if (size >= maxSize) {
                        throw new IOException("Response larger than " + maxSize + " bytes");
                    }
                    buf[size++] = (byte) b;
                    b = in.read();
                    if (cancelled) return;
                }
                // The bytes are copied into an exact-size array; for example, 3 bytes read gives
                // data and length both 3.
                data = new byte[size];
                for (size = 0; size < data.length; size++) {
                    data[size] = buf[size];
                }
                length = size;
                input = new DataInputStream(new ByteArrayInputStream(data));
                in.close();
            } else {
                // readFully blocks until exactly length bytes arrive. If the stream ends first it
                // throws EOFException, which is an IOException.
                data = new byte[length];
                in = connection.openDataInputStream();
                in.readFully(data);

                if (cancelled) return;

                input = new DataInputStream(new ByteArrayInputStream(data));
                if (in != null) in.close();
            }
        }

        // A non-200 response skips the body but still reaches here, so finishRequest runs with
        // input null and length left at its default of 0.
        connection.close();

        if (!cancelled) {
            screen.setStatus("", length + " bytes",
                null, app.leftLabel, app.centerLabel, app.rightLabel, true, false);
        }

        if (cancelled) return;

        app.finishRequest(requestId);

    } catch (IOException ioe) {
        // Each handler closes whatever was opened and clears input. Unless cancelled, it shows a
        // message and still calls finishRequest, so the request id is reported either way.
        try {
            if (in != null) in.close();
            if (connection != null) connection.close();
            if (input != null) input.close();
        } catch (IOException ignore) {}
        input = null;

        if (!cancelled) {
            String err;
            // pageState 57 picks the offline text, networkType 14 the network text, and anything
            // else the generic text.
            if (app.pageState == 57) {
                err = app.midlet.strings.errorOffline;
            } else if (app.networkType == 14) {
                err = app.midlet.strings.errorNetwork;
            } else {
                err = app.midlet.strings.errorGeneric;
            }
            screen.setStatus(err, null, null, null, null, null, false, false);
            app.finishRequest(requestId);
        }
    } catch (SecurityException se) {
        try {
            if (in != null) in.close();
            if (connection != null) connection.close();
            if (input != null) input.close();
        } catch (IOException ignore) {}
        input = null;

        if (!cancelled) {
            screen.setStatus(app.midlet.strings.errorSecurity, null, null, null, null, null, false, false);
            app.finishRequest(requestId);
        }
    } catch (Exception e) {
        try {
            if (in != null) in.close();
            if (connection != null) connection.close();
            if (input != null) input.close();
        } catch (IOException ignore) {}
        input = null;

        if (!cancelled) {
            screen.setStatus(app.midlet.strings.errorPrefix + " " + e, null, null, null, null, null, false, false);
            app.finishRequest(requestId);
        }
    }
}

    AppController app;

    private BrowserScreen screen;

    private String url;

    HttpConnection connection;

    DataInputStream input;

    private int length;

    private byte data[];

    boolean cancelled;

    private int requestId;
}
