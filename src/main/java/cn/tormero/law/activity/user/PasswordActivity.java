/*
 * Changes the logged-in user's password. The save button opens a loading dialog and starts a
 * thread that runs savePassword, which checks the old, new and confirmation fields, posts MD5
 * hashes of the old and new passwords with the user ID, and reports SUCCESS or FAIL with a reason
 * to the main-thread handler. The handler dismisses the dialog in both cases, so the click
 * listener sets dialog before starting the thread. Success shows a toast and closes the screen;
 * failure shows the reason and keeps the form open.
 */
package cn.tormero.law.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.library.Function;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.user.User;

import java.util.HashMap;

public class PasswordActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private Button save_btn;
    private EditText password1_text;
    private EditText password2_text;
    private EditText password3_text;

    /**
     * Loading dialog set by each save click and dismissed by the handler for either outcome.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password);
        initView();
    }

    private void initView(){
        back_btn = (ImageButton)findViewById(R.id.back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });

        save_btn = (Button)findViewById(R.id.save);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                dialog = Widget.showDialogLoading(PasswordActivity.this);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run(){
                        savePassword();
                    }
                });
                thread.start();
            }
        });

        password1_text = (EditText)findViewById(R.id.password1);
        password2_text = (EditText)findViewById(R.id.password2);
        password3_text = (EditText)findViewById(R.id.password3);
    }

    /**
     * Runs on the worker thread. Input is checked here, after the loading dialog is already
     * showing, so input errors also go through the handler, which dismisses the dialog.
     */
    private void savePassword(){
        Message msg = new Message();

        String password1 = password1_text.getText().toString().trim();
        String password2 = password2_text.getText().toString().trim();
        String password3 = password3_text.getText().toString().trim();

        // Checks run in order: an empty old password first, then an empty new password or a
        // confirmation that differs. For example, "abc"/"abc" passes, while "abc"/"abd" gets the
        // same message as an empty field. All three values are trimmed, so leading and trailing
        // spaces are ignored.
        if(password1.isEmpty()) {
            msg.what = Constants.FAIL;
            msg.obj = "未输入旧密码";
        }
        else if(password2.isEmpty() || !password2.equals(password3)){
            msg.what = Constants.FAIL;
            msg.obj = "新密码输入错误";
        }
        else{
            LoginInfo loginInfo = User.getLoginInfo(PasswordActivity.this);

            HashMap<String, String> values = new HashMap<>();
            values.put("userid", "" + loginInfo.userID);
            // Both passwords are sent as MD5 hashes, the same form LoginActivity sends for the
            // login password.
            values.put("oldpwd", Function.MD5(password1));
            values.put("newpwd", Function.MD5(password2));

            String result = Helper.httpPost("http://api.service.example/api/user/index.ashx", "password", values);
            APIResultInfo resultInfo = Helper.getResultInfo(result);

            // Only the status decides the outcome; any failure shows the same fixed text.
            if (Helper.isSuccess(resultInfo.status)) {
                msg.what = Constants.SUCCESS;
            } else {
                msg.what = Constants.FAIL;
                msg.obj = "密码修改失败";
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * Bound to the main looper because it is created during construction on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case Constants.SUCCESS:
                    dialog.dismiss();
                    Toast.makeText(PasswordActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case Constants.FAIL:
                    dialog.dismiss();
                    // On FAIL, msg.obj is always one of the three String reasons set in
                    // savePassword, so the cast holds.
                    Widget.showToast(PasswordActivity.this, handler, (String)msg.obj);
                    break;
            }
        }
    };
}
