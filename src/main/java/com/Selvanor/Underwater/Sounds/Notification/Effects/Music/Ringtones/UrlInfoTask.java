/*
 * Runs in the background with the stream address as its parameter: doInBackground builds the
 * status page address on the same server, fetches it with a browser user agent and ten-second
 * timeouts, joins its lines and hands the text to parse7Html. Any network error, non-200 answer or
 * malformed page gives null, which the listener takes as a failed fetch.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page 7.html from the server of a live stream. Its body holds current
 * listeners, status, peak, max, unique listeners, bitrate and the song title, comma-separated.
 */
class UrlInfoTask extends TrackInfoTask<String>
{
    UrlInfoTask(StreamInfoListener listener)
    {
        super(listener);
    }

    /**
     * Reads a status page. Example: "<html><body>12,1,20,100,15,128,Song, Title</body></html>"
     * gives 12 listeners of 15, online, peak 20, max 100, 128 kbps and the song "Song, Title".
     * Returns null when the page holds no such line.
     */
    static TrackInfo parse7Html(String html)
    {
        // The limit of 7 keeps commas inside the song title in the last field; a page with fewer
        // than seven fields, such as "3,1,5", returns null.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            TrackInfo trackInfo = new TrackInfo();
            // Fields are trimmed, so "12, 1" still parses; any non-integer field makes the whole
            // result null.
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.status = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.totalListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
            trackInfo.title = fields[6].trim();
            return trackInfo;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            // The status page sits at the top of the stream's server.
            URL stream = new URL(params[0]);
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A silent server ends in a SocketTimeoutException, which is an IOException, and so in
            // null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Lines are joined without separators; the tags are stripped only afterwards
                    // in parse7Html.
                    page.append(line);
                }
            }
            return UrlInfoTask.parse7Html(page.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, so the connection is freed even after an error.
                connection.disconnect();
            }
        }
    }
}
