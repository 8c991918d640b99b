/*
 * Copies a raw resource into the public Pictures directory as a PNG named after the resource. It
 * streams the bytes in 1 KB chunks and reports the saved path or the failure in a toast.
 */
package cn.tormero.law.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    // 将 raw 中的二维码图片保存到相册目录
    public static void SaveDownloadQRCodeImage(Context context, int rawId) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name comes from the resource entry, so raw/reward_qrcode is saved as
        // reward_qrcode.png; an existing file of that name is overwritten.
        File file = new File(dir, context.getResources().getResourceEntryName(rawId) + ".png");
        try {
            dir.mkdirs();
            InputStream is = context.getResources().openRawResource(rawId);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int numread;
            // read returns -1 at end of stream, which ends the loop.
            while ((numread = is.read(buf)) > 0) {
                fos.write(buf, 0, numread);
            }
            fos.close();
            is.close();
            Toast.makeText(context, "二维码已保存到 " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(context, "二维码保存失败", Toast.LENGTH_SHORT).show();
        }
    }
}
