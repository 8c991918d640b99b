/*
 * Lets a logged-in user submit a guestbook message. The submit button opens a loading dialog, then
 * a background thread posts the user ID and the text field's content and sends SUCCESS or FAIL to
 * the handler, which runs on the main thread. The handler closes the dialog stored in the dialog
 * field, so the click listener sets that field before the thread starts. On success the activity
 * shows a toast and closes; on failure it stays open so the user can retry. Tapping the list label
 * opens GuestbookListActivity.
 */
package cn.tormero.law.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.tormero.law.R;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.user.User;

import java.util.HashMap;

public class GuestbookActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private TextView list_tv;
    private Button submit_btn;
    private EditText content_et;

    /**
     * Loading dialog opened by the submit click and closed by the handler for either result; each
     * click replaces it with a new one.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guestbook);
        initView();
    }

    private void initView(){
        back_btn = (ImageButton)findViewById(R.id.back);
        list_tv = (TextView)findViewById(R.id.list);
        submit_btn = (Button)findViewById(R.id.submit);
        content_et = (EditText)findViewById(R.id.content);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });

        list_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(GuestbookActivity.this, GuestbookListActivity.class);
                startActivity(intent);
            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dialog = Widget.showDialogLoading(GuestbookActivity.this);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run(){
                        // Login info is read on the worker thread, and its userID is sent as a
                        // string.
                        LoginInfo loginInfo = User.getLoginInfo(GuestbookActivity.this);

                        HashMap<String, String> values = new HashMap<>();
                        values.put("userid", "" + loginInfo.userID);
                        // Concatenating with "" turns the Editable into a String; an empty field
                        // is sent as an empty string, because nothing checks it before posting.
                        values.put("content", "" + content_et.getText());

                        String result = Helper.httpPost("http://api.service.example/api/guestbook.ashx", "post", values);
                        APIResultInfo resultInfo = Helper.getResultInfo(result);

                        Message msg = new Message();
                        // Only the status decides the outcome; the result payload is not read for
                        // a post.
                        if (Helper.isSuccess(resultInfo.status)) {
                            msg.what = Constants.SUCCESS;
                        } else {
                            msg.what = Constants.FAIL;
                        }
                        // The UI work (dismissing, the toast, finish) is handed to the handler so
                        // that views are touched only on the main thread, not on this worker
                        // thread.
                        handler.sendMessage(msg);
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Built during construction on the main thread, so the no-argument constructor binds it to the
     * main looper and handleMessage runs there. Any other what value falls through the switch and
     * does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case Constants.SUCCESS:
                    dialog.dismiss();
                    Widget.showToast(GuestbookActivity.this, handler, "提交成功，感谢支持！");
                    // The form closes only on success; on failure the typed text stays for a
                    // retry.
                    finish();
                    break;
                case Constants.FAIL:
                    dialog.dismiss();
                    Widget.showToast(GuestbookActivity.this, handler, "提交失败，请重试！");
                    break;
            }
        }
    };
}
