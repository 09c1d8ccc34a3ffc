/*
 * Fetches a live stream's status page in the background and turns its comma-separated body into a
 * MetadataResult for a StatusPageCallback. doInBackground builds the page URL from the stream uri,
 * reads the page and parses it. On any failure it records a status code in errorStatus and returns
 * null. onPostExecute then reports that code through onError and passes on the shared empty
 * result, so onResult is called once for every run that completes.
 */
package com.telbevik.ellymangatsongs;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, {@code <stream base>/7.html}, whose body is one line
 * {@code current,status,peak,max,unique,bitrate,title}. The title may itself hold commas.
 */
public class HtmlTrackInfoTask extends MetadataTask<String, MetadataResult> {

    /**
     * Gets the status on the main thread. On failure onError comes first with the stream uri, then
     * onResult with {@link MetadataResult#empty()}.
     */
    public interface StatusPageCallback {
        void onResult(MetadataResult result);

        void onError(String uri, int status);
    }

    /** The page was read but is not a status page. */
    static final int STATUS_NOT_STATUS_PAGE = -1;
    /** The page could not be read (connection or HTTP error). */
    static final int STATUS_FAILED = -3;

    private final StatusPageCallback callback;
    /**
     * Set by doInBackground for onPostExecute: the stream uri to report, and which STATUS_ code
     * explains a null result.
     */
    private String uri;
    private int errorStatus;

    public HtmlTrackInfoTask(StatusPageCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // The stream server sends the status page only to browsers, and the stream otherwise.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any HTTP code other than 200 counts as an unreadable page, not as a wrong page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorStatus = STATUS_FAILED;
                return null;
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    html.append(line).append('\n');
                }
            } finally {
                reader.close();
            }

            // "12,1,30,100,9,128,Artist - Song, live" once the tags are stripped.
            String[] fields = Html.fromHtml(html.toString()).toString().trim().split(",", 7);
            // The split limit of 7 leaves every comma after the sixth inside the title; a page
            // with fewer than six commas is not a status page.
            if (fields.length < 7) {
                errorStatus = STATUS_NOT_STATUS_PAGE;
                return null;
            }
            // A non-numeric count throws NumberFormatException, which is caught below as "not a
            // status page".
            return new MetadataResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            errorStatus = STATUS_NOT_STATUS_PAGE;
        } catch (IOException e) {
            // Also covers a malformed stream uri, since MalformedURLException is an IOException.
            errorStatus = STATUS_FAILED;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        // Null means doInBackground failed, and errorStatus holds the reason.
        if (result == null) {
            callback.onError(uri, errorStatus);
            result = MetadataResult.empty();
        }
        callback.onResult(result);
    }
}
