package com.selbetix.android.repository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP calls to the portal.
 */
public class Net {
    // The last url loaded as host.
    public static String host;

    /**
     * GETs the url, or POSTs the JSON body when there is one. The portal's answer goes into answer.
     * Returns the HTTP status, or 0 when the portal can't be reached.
     */
    public static int request(String url, String jsonBody, StringBuilder answer) {
        // Declared outside the try so finally can disconnect it even when opening, writing or
        // reading fails.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A null body means GET; an empty string still POSTs.
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null;
            // answer is then left unchanged.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                in.close();
                // Appended only after the whole body is read, so a read that fails midway leaves
                // answer untouched.
                answer.append(body.toString("UTF-8"));
            }
            return code;
        } catch (IOException e) {
            // Timeouts after 15 seconds, bad urls and unreachable hosts all end here as 0, which
            // no HTTP status uses.
            return 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
