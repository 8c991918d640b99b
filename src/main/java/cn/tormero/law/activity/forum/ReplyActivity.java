/*
 * Collects a reply to the TopicInfo passed in the "topic" extra and posts it on a worker thread,
 * and the handler receives the outcome on the main thread. On success the screen finishes with
 * RESULT_OK and status "success", so the topic detail screen can reload its replies. On failure it
 * shows a toast and re-enables saving. The save button stays disabled while a request is pending,
 * so further taps cannot send it again.
 */
package cn.tormero.law.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.forum.TopicInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Config;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.user.User;

import java.util.HashMap;

/**
 * 回复帖子界面
 */

public class ReplyActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private EditText content_et;
    private Button save_btn;

    private TopicInfo topicInfo;

    /**
     * Runs on the main thread, so it may change views and finish the activity; the worker thread
     * only sends it a SUCCESS or FAIL code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    //返回回复成功，帖子详细界面重新加载回复
                    Intent intent = new Intent();
                    intent.putExtra("status", "success");
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case Constants.FAIL:
                    Widget.showToast(ReplyActivity.this, handler, "回复失败");
                    save_btn.setEnabled(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_reply);

        //获取传递过来的数据
        topicInfo = (TopicInfo) getIntent().getSerializableExtra("topic");

        back_btn = findViewById(R.id.back);
        content_et = findViewById(R.id.content);
        save_btn = findViewById(R.id.save);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveReply();
            }
        });
    }

    //保存回复
    private void saveReply() {
        // A saved login is required, since its userID is sent as the reply's author.
        LoginInfo loginInfo = User.getLoginInfo(this);

        final HashMap<String, String> values = new HashMap<>();
        // topicInfo comes from the "topic" extra, so this screen must be opened with that extra
        // set.
        values.put("topicid", "" + topicInfo.topicID);
        values.put("userid", "" + loginInfo.userID);
        // Concatenating with "" turns the Editable into a String; text that is blank after
        // trimming is refused below before any request is made.
        values.put("content", "" + content_et.getText());

        if (values.get("content").trim().isEmpty()) {
            Toast.makeText(this, "未输入回复内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Re-enabled only by the FAIL branch; on SUCCESS the activity finishes instead.
        save_btn.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network I/O stays off the main thread. An empty, unparsable or incomplete answer
                // yields status "error", which isSuccess rejects, so it is reported as FAIL.
                String result = Helper.httpPost(Config.API_URL_FORUM_TOPIC, "reply", values);
                APIResultInfo resultInfo = Helper.getResultInfo(result);
                handler.sendEmptyMessage(Helper.isSuccess(resultInfo.status) ? Constants.SUCCESS : Constants.FAIL);
            }
        }).start();
    }
}
