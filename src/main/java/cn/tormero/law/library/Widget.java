/*
 * Static UI helpers: a small, non-cancelable loading dialog that plays an animated GIF, and a long
 * toast posted through a handler.
 */
package cn.tormero.law.library;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.tormero.law.GifView;
import cn.tormero.law.R;

public class Widget extends AppCompatActivity {
    public static AlertDialog showDialogLoading(Context context){
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // show() runs before the window is sized and given its layout. The caller must dismiss the
        // returned dialog, because back cannot cancel it.
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Window sizes are in pixels, so 140 is not scaled for screen density.
        params.width = 140;
        params.height = 140;
        window.setAttributes(params);
        window.setContentView(R.layout.other_loading);

        GifView gifView = (GifView) window.findViewById(R.id.loading_view);
        gifView.setMovieResource(R.drawable.loading);

        return dialog;
    }

    public static void showToast(final Context context, Handler handler, final String text){
        // Posting lets any thread call this; the toast is made on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
