/*
 * Builds the multipart body by hand on an HttpURLConnection: first each text part, then each file
 * part streamed in 4 KB chunks, then the closing boundary. After that the whole reply is read into
 * a string. The connection is always disconnected in finally, whether the reply was read or an
 * IOException escaped.
 */
package com.bratara.MTSafe.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * One synchronous multipart/form-data POST; call it off the main thread.
 */
public class UploadUtil {
    private static final String LINE_END = "\r\n";

    /**
     * Text parts from params and file parts from files (keyed by form-field name). Returns the
     * response body; a failed connection or a non-2xx reply throws IOException.
     */
    public static String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        // A random UUID is used as the boundary because the boundary must not appear inside any
        // part.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Milliseconds: 15 s to connect and 30 s of waiting on each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each part opens with "--" plus the boundary; the blank line after the
                    // headers separates them from the value, which ends with CRLF.
                    out.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                            + entry.getValue() + LINE_END).getBytes("UTF-8"));
                }
            }
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    out.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().getName() + "\"" + LINE_END
                            + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
                    // The file is streamed rather than loaded whole, so a large file needs only
                    // the 4 KB buffer. A missing file throws FileNotFoundException out of post.
                    InputStream in = new FileInputStream(entry.getValue());
                    try {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                    // This CRLF ends the file bytes before the next delimiter line.
                    out.write(LINE_END.getBytes("UTF-8"));
                }
            }
            // The final delimiter adds "--" after the boundary to mark the last part.
            out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // getInputStream is where an error status from the server shows up as an IOException.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the reply declares.
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
