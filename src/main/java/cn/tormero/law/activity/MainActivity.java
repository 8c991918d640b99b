/*
 * Runs the home screen of the law app: two background threads fetch the law total and a notice,
 * and post results to one main-thread Handler, which is the only place views are updated. After
 * the total arrives, showTotal starts a third thread that keeps posting TOTAL_SHOW messages, so
 * the number on screen counts up to the total. Clicks on buttons and layouts go to the shared
 * onClick, which opens other screens. The bottom navigation leaves for the forum or user screen
 * and finishes this one, and Back asks for confirmation before finishing.
 */
package cn.tormero.law.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.activity.forum.ForumActivity;
import cn.tormero.law.activity.law.SearchActivity;
import cn.tormero.law.activity.law.SelectClassActivity;
import cn.tormero.law.activity.user.UserActivity;
import cn.tormero.law.library.Function;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Utils;
import cn.tormero.law.utils.law.Content;

import java.util.Random;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message codes for the Handler below: TOTAL_INIT carries the total in arg1, TOTAL_SHOW
     * advances the counter by one step, and NOTICE_GET carries the notice text in obj.
     */
    private final int TOTAL_INIT = 101, TOTAL_SHOW = 102, NOTICE_GET = 103;
    private ImageButton class_button, search_button;
    private EditText keyword_et;
    private TextView total_tv, copy_tv, notice_tv;
    private LinearLayout about_layout, reward_layout;
    private ImageView copy_iv;
    /**
     * total is the target from the server, count is the value on screen, and step is the latest
     * increment. The animation thread reads count and total, but only the Handler changes them;
     * total stays 0 until a fetch succeeds.
     */
    private int total = 0, count = 0, step = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The total is stored before showTotal starts the counting thread, because that
                // thread's loop condition reads it.
                case TOTAL_INIT:
                    total = msg.arg1;
                    showTotal();
                    break;
                case TOTAL_SHOW:
                    // Step is 1 for totals up to 1999, otherwise random in [0, total/1000). For
                    // example, a total of 5432 gives total/1000 = 5, so each message adds 0 to 4.
                    // Larger totals finish in about the same number of messages, and a step of 0
                    // just leaves the number unchanged for one tick.
                    step = 1;
                    if (total > 1000) {
                        Random rnd = new Random();
                        if (total / 1000 > 1)
                            step = rnd.nextInt(total / 1000);
                    }
                    count += step;
                    // The counting thread may queue more messages than it needs before count
                    // reaches total, so clamping stops the extra ones from overshooting.
                    if (count > total) count = total;

                    String scount = count + "";
                    String stotal = total + "";
                    // Left-pads with zeros to the total's digit count so the width stays fixed:
                    // count 42 with total 5432 shows "0042".
                    if(scount.length()<stotal.length()){
                        for(int i=scount.length();i<stotal.length();i++)scount="0"+scount;
                    }

                    total_tv.setText(scount);
                    break;
                case NOTICE_GET:
                    // The notice string is passed through Function.JsonDeCode before it is
                    // displayed.
                    notice_tv.setText(Function.JsonDeCode(msg.obj+""));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();
        // Started right after initView, because the Handler writes to notice_tv, which must
        // already be looked up.
        showNotice();

        class_button.setOnClickListener(this);
        search_button.setOnClickListener(this);
        about_layout.setOnClickListener(this);
        reward_layout.setOnClickListener(this);
        copy_tv.setOnClickListener(this);

        /*底部导航栏点击事件监听*/
        BottomNavigationView navView=(BottomNavigationView)findViewById(R.id.footer_nav);
        // Setting the default before attaching the listener means this selection does not fire
        // onNavigationItemSelected.
        navView.setSelectedItemId(R.id.footnav_law);//设置默认选中法律
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.footnav_law:
                        break;
                    case R.id.footnav_forum:
                        Intent intent_f=new Intent(MainActivity.this,ForumActivity.class);
                        startActivity(intent_f);
                        finish();
                        break;
                    case R.id.footnav_user:
                        Intent intent_u=new Intent(MainActivity.this,UserActivity.class);
                        startActivity(intent_u);
                        finish();
                        break;
                }
                // Returning false tells BottomNavigationView not to mark the tapped item as
                // selected, so the law item stays highlighted. The forum and user cases have
                // already finished this activity.
                return false;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because the HTTP call blocks. The total is parsed here
                // with Content.getTotal and only the int is passed on in arg1; if the call does
                // not succeed, nothing is sent and the counter never starts.
                String result = Helper.httpGet("http://service.example/api/law/content.ashx", "total", null);
                APIResultInfo resultInfo = Helper.getResultInfo(result);
                if (Helper.isSuccess(resultInfo.status)) {
                    Message msg = new Message();
                    msg.what = TOTAL_INIT;
                    msg.arg1 = Content.getTotal(resultInfo.result);
                    handler.sendMessage(msg);
                }
            }
        }).start();

        copy_iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Saves the bundled download QR code image; returning true consumes the long
                // press.
                Utils.SaveDownloadQRCodeImage(MainActivity.this, R.raw.download_qrcode);
                return true;
            }
        });

    }

    private void initView() {
        class_button = (ImageButton) findViewById(R.id.class_btn);
        search_button = (ImageButton) findViewById(R.id.search_btn);
        keyword_et = (EditText) findViewById(R.id.keyword_et);
        total_tv = (TextView) findViewById(R.id.total_tv);
        copy_tv = (TextView) findViewById(R.id.copy_tv);
        about_layout = (LinearLayout) findViewById(R.id.about);
        reward_layout = (LinearLayout) findViewById(R.id.reward);
        copy_iv = (ImageView) findViewById(R.id.copy_iv);
        notice_tv = (TextView) findViewById(R.id.notice_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.class_btn:
                Intent intent_class = new Intent(this, SelectClassActivity.class);
                //标示为主界面点击跳转
                intent_class.putExtra("type", "main");
                startActivity(intent_class);
                break;
            case R.id.search_btn:
                String keyword = keyword_et.getText() + "";

                // A blank or whitespace-only keyword shows a toast and stays on this screen;
                // otherwise the keyword is passed untrimmed.
                if (keyword.trim().isEmpty()) {
                    Toast.makeText(this, "未输入搜索关键词", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent_search = new Intent(this, SearchActivity.class);
                intent_search.putExtra("keyword", keyword);
                startActivity(intent_search);
                break;
            case R.id.copy_tv:
                // Copies the app's download address to the clipboard.
                Function.CopyTextToClipboard(this, "http://service.example/download/law.apk");
                break;
            case R.id.about:
                Intent intent_about = new Intent(this, AboutActivity.class);
                startActivity(intent_about);
                break;
            case R.id.reward:
                Intent intent_reward = new Intent(this, RewardActivity.class);
                startActivity(intent_reward);
                break;
        }
    }

    /**
     * Busy-loops on a background thread, posting one TOTAL_SHOW and sleeping 1 ms per pass until
     * the Handler has raised count to total. If total is 0 when it starts, the loop exits at once.
     */
    private void showTotal() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (count < total) {
                    Message msg = new Message();
                    msg.what = TOTAL_SHOW;
                    handler.sendMessage(msg);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void showNotice(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result=Helper.httpGet("http://service.example/api/notice.ashx","get",null);
                APIResultInfo resultInfo=Helper.getResultInfo(result);
                if(Helper.isSuccess(resultInfo.status)){
                    Message msg=new Message();
                    msg.what=NOTICE_GET;
                    try {
                        // The notice is the "content" field of the first element of the result
                        // array; if it is missing or not parseable, nothing is posted and the old
                        // text stays.
                        msg.obj=resultInfo.result.getJSONObject(0).getString("content");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /*重写onBackPressed方法，监听后退按钮事件*/
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back alone never leaves; only the positive button
        // finishes, and the negative button just dismisses the dialog. Calling show on the builder
        // builds and shows a dialog.
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        dialog.setTitle("提示")
                .setMessage("确认退出系统？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
    }
}
