/*
 * Small static helpers shared by the screens. They decode server text, copy to the clipboard with
 * a confirmation toast, read an EditText by id and hash text to a hex MD5 string, and they hold no
 * state.
 */
package cn.tormero.law.library;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Function {

    // 服务器文本中的换行为 \n 两个字符，空格为 &nbsp;
    public static String JsonDeCode(String text) {
        // For example, the server text a, backslash, n, b, &nbsp;, c becomes "a", a line break,
        // then "b c".
        return text.replace("\\n", "\n").replace("&nbsp;", " ");
    }

    public static void CopyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    public static String GetEditTextValueById(Activity activity, int id) {
        EditText editText = (EditText) activity.findViewById(id);
        return editText.getText().toString();
    }

    public static String MD5(String text) {
        try {
            // The text is hashed as UTF-8 bytes, so non-ASCII input hashes the same on every
            // device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // "& 0xff" turns each signed byte into 0–255, so %02x always gives two lowercase
                // hex digits; byte -1 becomes "ff", and the result is 32 characters long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Callers get an empty string here instead of an exception.
            return "";
        }
    }
}
