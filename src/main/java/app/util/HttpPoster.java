/*
 * Sends one blocking HTTP POST with a UTF-8 body and returns the response body as a string. The
 * status code is not returned: the body of an error answer is read from the error stream and
 * handed back the same way, so callers cannot tell success from failure by the result alone. I/O
 * failures propagate as IOException after the finally block has closed the readers and
 * disconnected.
 */
package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpPoster {

    public static String post(String urlPath, String contentType, String param, int connectTimeOut, int readTimeOut, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = null;
        URL url = null;
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        String resultdata = "";
        try {
            url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // Headers are set after Content-Type, so a Content-Type entry in the map
                    // replaces the contentType argument.
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            conn.setConnectTimeout(connectTimeOut);
            conn.setReadTimeout(readTimeOut);
            conn.connect();
            OutputStream outputStream = conn.getOutputStream();
            // A null param throws here, after the connection is already open.
            byte[] data = param.getBytes("UTF-8");
            outputStream.write(data);
            outputStream.flush();

            // Codes below 400, such as 200 or 302, read the normal stream; 400 and up read the
            // error stream.
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                // 处理正常返回
                inputStream = conn.getInputStream();
            } else {
                // 返回错误流内容
                inputStream = conn.getErrorStream();
            }
            // An error answer without a body has no error stream, and the result stays empty.
            if (inputStream == null) {
                return resultdata;
            }
            isr = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, so a body of "a\nb" comes back as "ab".
                sb.append(line);
            }
            resultdata = sb.toString();

        } finally {
            if (reader != null)
                reader.close();
            if (isr != null)
                isr.close();
            if (inputStream != null)
                inputStream.close();
            if (conn != null)
                conn.disconnect();
        }
        return resultdata;
    }

}
