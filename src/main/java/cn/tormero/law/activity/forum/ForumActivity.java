/*
 * Shows the list of forum boards together with three totals at the top of the screen. Two worker
 * threads each send an HTTP GET: one for the board list and one for the totals. Each posts a
 * Message to handler, which runs on the main thread and either builds the SimpleAdapter rows or
 * fills the three counters. Tapping a row opens ListActivity with that board's ForumInfo. The
 * bottom navigation bar starts one of the other top-level screens and finishes this one.
 */
package cn.tormero.law.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.tormero.law.R;
import cn.tormero.law.activity.MainActivity;
import cn.tormero.law.activity.user.UserActivity;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.forum.ForumInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.forum.Forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块列表
 */

public class ForumActivity extends AppCompatActivity {
    /**
     * The three counters filled by an INIT_TOTAL message; list_lv shows one row per board.
     */
    private TextView total1_tv,total2_tv,total3_tv;
    private ListView list_lv;

    private SimpleAdapter adapter;
    /**
     * Set by the worker thread in initData before it posts INIT_FORUM_SUCCESS, then read on the
     * main thread by showForumList and the row click, so a row position is also an index into this
     * list.
     */
    private List<ForumInfo> forums;

    /**
     * Message codes that tell handler which worker reply has arrived and which branch to run.
     */
    private final int INIT_FORUM_SUCCESS=1;
    private final int INIT_FORUM_FAIL=2;
    private final int INIT_TOTAL=3;

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs
     * there and can update the views, which the worker threads do not touch.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case INIT_FORUM_SUCCESS:
                    showForumList();
                    break;
                case INIT_FORUM_FAIL:
                    Widget.showToast(ForumActivity.this,handler,"版块数据初始化失败");
                    break;
                case INIT_TOTAL:
                    // arg1 and arg2 carry the first two totals as ints, while the third arrives
                    // boxed in obj; concatenating with "" turns each one into text.
                    total1_tv.setText(msg.arg1+"");
                    total2_tv.setText(msg.arg2+"");
                    total3_tv.setText(msg.obj+"");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        // initView must run first so the views and the list listener exist before a worker reply
        // reaches handler; the two requests then run in parallel and may answer in either order.
        initView();
        initData();
        getTotal();

        //下边导航按钮
        BottomNavigationView navView=findViewById(R.id.footer_nav);
        // The board tab is marked as current before the listener below is attached, so this call
        // does not run the switching logic.
        navView.setSelectedItemId(R.id.footnav_forum);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected( @NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.footnav_law:
                        // Switching tabs starts the other screen and finishes this one, so the
                        // top-level screens do not pile up on the back stack.
                        Intent main_intent=new Intent(ForumActivity.this,MainActivity.class);
                        startActivity(main_intent);
                        finish();
                        break;
                    case R.id.footnav_forum:
                        break;
                    case R.id.footnav_user:
                        Intent user_intent=new Intent(ForumActivity.this,UserActivity.class);
                        startActivity(user_intent);
                        finish();
                        break;
                }
                // Returning false tells BottomNavigationView not to show the tapped item as
                // selected; for the other two tabs this screen is finishing anyway.
                return false;
            }
        });
    }

    //界面初始化
    private void initView() {
        total1_tv=findViewById(R.id.total1);
        total2_tv=findViewById(R.id.total2);
        total3_tv=findViewById(R.id.total3);
        list_lv=findViewById(R.id.list);
        list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes forums directly because showForumList adds the rows in the
                // same order.
                ForumInfo forumInfo=forums.get(position);

                //跳转到版块帖子列表界面
                Bundle bundle=new Bundle();
                // The board travels as a Serializable under the key "forum", which ListActivity
                // reads back with the same key.
                bundle.putSerializable("forum",forumInfo);
                Intent intent=new Intent(ForumActivity.this,ListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    //初始化数据，显示列表
    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg=new Message();
                HashMap<String,String> values=new HashMap<>();
                values.put("active","1");

                String result= Helper.httpGet("http://backend.example/api/forum/forum.ashx","list",values);

				//解析数据
                APIResultInfo resultInfo=Helper.getResultInfo(result);
                // The result is parsed only when the status is a success; any other status posts
                // INIT_FORUM_FAIL, which shows a toast.
                if(Helper.isSuccess(resultInfo.status)){
                    forums=Forum.getList(resultInfo.result);
                    //返回数据
                    msg.what=INIT_FORUM_SUCCESS;
                    // showForumList reads the forums field, so obj is only an extra copy of the
                    // same list.
                    msg.obj=forums;
                }else{
                    msg.what=INIT_FORUM_FAIL;
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    //获取统计数据
    private void getTotal(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result=Helper.httpGet("http://backend.example/api/forum/topic.ashx","total",null);

                //解析数据
                APIResultInfo resultInfo=Helper.getResultInfo(result);
                if(Helper.isSuccess(resultInfo.status)){
                    try {
                        Message msg=new Message();

                        // The totals come from the first element of the result array. A missing
                        // element or key throws JSONException, which is only logged, and no
                        // message is posted, so the counters keep their layout text. A non-success
                        // status also posts nothing.
                        JSONObject jsonObject = resultInfo.result.getJSONObject(0);
                        msg.arg1=jsonObject.getInt("total1");
                        msg.arg2=jsonObject.getInt("total2");
                        msg.obj=jsonObject.getInt("total3");

                        msg.what=INIT_TOTAL;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    //显示版块列表
    private void showForumList(){
        // Each board becomes a map keyed by the names in from. SimpleAdapter puts each key's value
        // into the view id at the same index of the int array; for example, "moderatior" fills
        // R.id.moderatior.
        ArrayList<HashMap<String,Object>> data=new ArrayList<>();
        for(ForumInfo forumInfo:forums){
            HashMap<String,Object> map=new HashMap<>();
            map.put("name",forumInfo.name);
            // The moderator names are shown after a fixed label.
            map.put("moderatior","版主："+forumInfo.moderatorNames);
            map.put("note",forumInfo.note);

            data.add(map);
        }

        String[] from={"name","moderatior","note"};
        // A new adapter is built for every success message and replaces the previous one on the
        // list.
        adapter=new SimpleAdapter(this,data,R.layout.item_forum,from,new int[] {R.id.name,R.id.moderatior,R.id.note});
        list_lv.setAdapter(adapter);
    }
}
