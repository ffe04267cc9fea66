/*
 * Sends an HTTP POST with a form-encoded body and hands the status back on the main thread. The
 * caller calls ListInitialize, then addList for each pair, then SendDataToServer. That method
 * snapshots the body, calls OnResumed on the calling thread, posts from a new thread and delivers
 * the status to OnFinished through a main-looper Handler. getMessage then returns the response
 * body, or the exception text when the post failed.
 */
package tk.oblebex.developers;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a form-encoded parameter list to the auth server off the main thread and reports the HTTP
 * status on the main thread. The system property "oblebex.server", when set, replaces the auth
 * server's address in the given URLs.
 */
public class HttpUtils {

    private static final String SERVER = "https://api.auth-service.example";

    /**
     * Null until ListInitialize runs, so addList or SendDataToServer called before it throws
     * NullPointerException.
     */
    private StringBuilder mList = null;
    /**
     * Set by post on the worker thread before OnFinished is posted, so it holds this request's
     * result when the listener runs.
     */
    private String mMessage = "";

    public interface ConnectionServerListener {
        void OnResumed();

        void OnFinished(int eventstatus);
    }

    public void ListInitialize() {
        mList = new StringBuilder();
    }

    public void addList(String name, String value) {
        try {
            // '&' goes only between pairs: addList("a", "1") then addList("b", null) yields
            // "a=1&b=".
            if (mList.length() > 0) {
                mList.append('&');
            }
            mList.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public void SendDataToServer(final String url, final ConnectionServerListener listener) {
        listener.OnResumed();
        // The body is copied now, so addList calls made after this point do not change the request
        // in flight.
        final String body = mList.toString();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // Only the literal SERVER prefix is swapped; with the property unset it is
                // replaced by itself, and URLs to other hosts pass unchanged.
                final int status = post(url.replace(SERVER, System.getProperty("oblebex.server", SERVER)), body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnFinished(status);
                    }
                });
            }
        }.start();
    }

    private int post(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null, hence
            // the null test in the loop.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; in != null && (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            mMessage = buffer.toString("UTF-8");
            conn.disconnect();
            return status;
        } catch (IOException e) {
            // Any IOException, including one after the status arrived, reports 0 instead of an
            // HTTP status.
            mMessage = e.toString();
            return 0;
        }
    }
}
