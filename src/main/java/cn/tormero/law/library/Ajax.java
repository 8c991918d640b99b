/*
 * Sends one HTTP request and returns the whole response body, read as UTF-8, with 10-second
 * connect and read timeouts. GET parameters go onto the URL, and POST parameters go into a
 * form-encoded UTF-8 body. Any IOException returns an empty string.
 */
package cn.tormero.law.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Ajax {

    public static String HttpRequest(String method, String url, String params) {
        StringBuilder result = new StringBuilder();
        try {
            // params 已由 Helper 按 UTF-8 编码
            if (method.equals("GET") && !params.isEmpty()) {
                // Joined with "&", so a GET url must already carry a query string, as in
                // "…/notice.ashx?cmd=get".
                url += "&" + params;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.close();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // readLine drops line breaks, so a multi-line body comes back as one joined line.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            conn.disconnect();
        } catch (IOException e) {
            return "";
        }
        return result.toString();
    }
}
