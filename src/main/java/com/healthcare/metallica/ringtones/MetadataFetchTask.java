package com.healthcare.metallica.ringtones;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the listener figures of a stream from its server's status page, url/7.html. */
public class MetadataFetchTask extends InfoTask<String, ListenerInfo> {
    /** Told the figures on the main thread, null when they could not be read. */
    public interface Callback {
        void onMetadataFetched(ListenerInfo listenerInfo);
    }

    /** Told the figures of a stream, or the failure of the stream at url. */
    public interface ResultListener {
        void onResult(ListenerInfo listenerInfo);

        void onFailure(String url, int returnCode);
    }

    /**
     * DOTALL lets the body span lines. The greedy .* runs to the last "</body>".
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Applies to connecting and, separately, to each read.
     */
    private static final int TIMEOUT_MILLISECS = 10000;

    private final ResultListener listener;
    private String url;
    /** The status page's HTTP answer code, -1 while none came. */
    private int returnCode = -1;

    /** The callback is told the figures, or null for a failure. */
    public MetadataFetchTask(final Callback callback) {
        this(new ResultListener() {
            @Override
            public void onResult(ListenerInfo listenerInfo) {
                callback.onMetadataFetched(listenerInfo);
            }

            @Override
            public void onFailure(String url, int returnCode) {
                callback.onMetadataFetched(null);
            }
        });
    }

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerInfo doInBackground(String... urls) {
        // Kept for onFailure.
        url = urls[0];
        String base = url.endsWith("/") ? url : url + "/";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Stream servers send the page to browsers only; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                returnCode = connection.getResponseCode();
                if (returnCode != HttpURLConnection.HTTP_OK) {
                    // The non-200 code reaches onFailure.
                    return null;
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failure before any answer leaves returnCode at -1 for onFailure.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerInfo listenerInfo) {
        // A page that does not parse also fails, with returnCode 200.
        if (listenerInfo != null) {
            listener.onResult(listenerInfo);
        } else {
            listener.onFailure(url, returnCode);
        }
    }

    /**
     * The figures of a page whose body is "current,status,peak,max,unique,bitrate,song title"; null
     * when it is not such a page. The song title may hold commas.
     */
    static ListenerInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 keeps commas of the title in the last field: "5,1,9,100,7,128,A, B" gives
        // the title "A, B".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than six commas means this is not a status page.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ListenerInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            // "\\A" makes the whole stream one token. An empty body has no token, hence "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }
}
