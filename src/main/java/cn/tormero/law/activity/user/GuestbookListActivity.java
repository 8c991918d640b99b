/*
 * Shows the logged-in user's guestbook entries. onCreate reads the login info, binds the views,
 * then starts a thread that fetches the first page and parses it with Guestbook.getList. The
 * parsed list travels in a SUCCESS message to the main-thread handler, which turns each entry into
 * a row map and binds the rows to the list view through a SimpleAdapter. initView runs before the
 * thread starts, so list_lv is already set when the handler fills it. A failed request sends no
 * message, so the list stays empty.
 */
package cn.tormero.law.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.tormero.law.R;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.GuestbookInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.user.Guestbook;
import cn.tormero.law.utils.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GuestbookListActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private ListView list_lv;

    /**
     * Read once in onCreate, before the fetch thread starts, because that thread uses its userID.
     */
    private LoginInfo loginInfo;
    /**
     * Row maps for the adapter; null until the first SUCCESS message, then rebuilt from scratch on
     * each one.
     */
    private List<HashMap<String,Object>> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guestbook_list);

        loginInfo = User.getLoginInfo(GuestbookListActivity.this);
        initView();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run(){
                HashMap<String, String> values = new HashMap<>();
                values.put("userid", "" + loginInfo.userID);
                // Only page 1 is requested; nothing here fetches further pages.
                values.put("page", "1");

                String result = Helper.httpGet("http://api.service.example/api/guestbook.ashx", "list", values);
                APIResultInfo resultInfo = Helper.getResultInfo(result);

                // On a failed status no message is sent, so the user sees no error, only an empty
                // list.
                if (Helper.isSuccess(resultInfo.status)) {
                    Message msg = new Message();
                    // Parsing happens off the main thread, so the handler receives a finished
                    // List<GuestbookInfo> in msg.obj.
                    List<GuestbookInfo> guestbookList = Guestbook.getList(resultInfo.result);
                    msg.obj = guestbookList;
                    msg.what = Constants.SUCCESS;
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    private void initView(){
        back_btn = (ImageButton)findViewById(R.id.back);
        list_lv = (ListView)findViewById(R.id.list);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case Constants.SUCCESS:
                    data = new ArrayList<HashMap<String, Object>>();

                    @SuppressWarnings("unchecked")
                    List<GuestbookInfo> guestbooks = (List<GuestbookInfo>)msg.obj;

                    // Each map uses the same three keys as the from array below; the entry's memo
                    // is shown in the reply column.
                    for(GuestbookInfo gb: guestbooks) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("posttime", gb.postTime);
                        map.put("content", gb.content);
                        map.put("reply", gb.memo);
                        data.add(map);
                    }

                    // from and the id array pair up by position: posttime goes to R.id.posttime,
                    // content to R.id.content and reply to R.id.reply in item_guestbook_list.
                    // Reordering one array without the other swaps the columns.
                    String[] from ={
                            "posttime",
                            "content",
                            "reply"
                    };
                    SimpleAdapter adapter = new SimpleAdapter(GuestbookListActivity.this,
                            data,
                            R.layout.item_guestbook_list,
                            from,
                            new int[]{R.id.posttime, R.id.content, R.id.reply}
                    );

                    // A new adapter replaces any previous one.
                    list_lv.setAdapter(adapter);
                    break;
            }
        }
    };
}
