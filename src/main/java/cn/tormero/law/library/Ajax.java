package cn.tormero.law.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Ajax {

    // 网址中可以原样保留的字符（参数值已由 Helper 编码，其中的 % 原样保留），其余字符按 UTF-8 编码为 %XX
    private static final String URL_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~!$&'()*+,;=:@/?%";

    public static String HttpRequest(String method, String url, String params) {
        StringBuilder result = new StringBuilder();
        try {
            String data = encode(params);
            if (method.equals("GET") && !data.isEmpty()) {
                url += "&" + data;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.close();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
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

    private static String encode(String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes("UTF-8")) {
            if (b > 0 && URL_CHARS.indexOf(b) >= 0) {
                sb.append((char) b);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
