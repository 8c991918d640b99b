/*
 * Lists the topics of one board, which arrives as a ForumInfo under "forum". getList runs on a
 * worker thread: it POSTs the page request, pulls the topic array out of the result into topics,
 * and posts SUCCESS or FAIL to handler. showList then fills the list on the main thread. It builds
 * the adapter once and, on later loads, refills the same backing list. Tapping a topic opens
 * DetailActivity and the post button opens PostActivity, both for a result; a returning result
 * code of RESULT_OK or 1 reloads page 1.
 */
package cn.tormero.law.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.tormero.law.R;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.forum.ForumInfo;
import cn.tormero.law.model.forum.TopicInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.forum.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子列表
 */

public class ListActivity extends AppCompatActivity {
    private TextView forumname_tv;
    private ImageButton back_btn,post_btn;
    private ListView list_lv;

    private ForumInfo forumInfo;
    /**
     * The page number sent with the request; onActivityResult sets it to 1 before a reload.
     */
    private int page;
    /**
     * False until the first showList call creates the adapter; after that, showList reuses the
     * adapter and the data list instead of building new ones.
     */
    private boolean INIT_DATA=false;
    /**
     * The number of topics requested per page.
     */
    private int pagesize=100;
    private SimpleAdapter adapter;
    /**
     * Written by the worker thread before it posts SUCCESS, then read on the main thread by
     * showList and the row click.
     */
    private List<TopicInfo> topics;
    /**
     * The backing list held by adapter; later loads must refill this same instance for
     * notifyDataSetChanged to show the new rows.
     */
    private ArrayList<HashMap<String,Object>> data;

    /**
     * Created on the main thread, so showList runs there and can update list_lv.
     */
    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Constants.SUCCESS:
                    showList();
                    break;
                case Constants.FAIL:
                    Widget.showToast(ListActivity.this,handler,"数据加载错误");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_list);

        //获取传递过来的数据
        forumInfo=(ForumInfo)getIntent().getSerializableExtra("forum");

        initView();
        // initView runs first so list_lv and its listeners exist before the worker's reply
        // arrives.
        getList(forumInfo.forumID,page);
    }

    //界面初始化
    private void initView() {
        back_btn=findViewById(R.id.back);
        post_btn=findViewById(R.id.post);
        forumname_tv=findViewById(R.id.forumname);
        list_lv=findViewById(R.id.list);
        list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                TopicInfo topicInfo=topics.get(position);

                Intent intent=new Intent(ListActivity.this,DetailActivity.class);
                intent.putExtra("topic",topicInfo);
                intent.putExtra("forum",forumInfo);
                // The same request code is used here and for posting, so onActivityResult treats
                // both returns the same way.
                startActivityForResult(intent,Constants.REQUEST_CODE);
            }
        });
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        forumname_tv.setText(forumInfo.name);
        post_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putSerializable("forum",forumInfo);
                Intent intent=new Intent(ListActivity.this,PostActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent,Constants.REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts RESULT_OK, which PostActivity sets after a successful post, and also result code
        // 1; any other code, such as RESULT_CANCELED from the back button, leaves the list
        // unchanged.
        if(requestCode==Constants.REQUEST_CODE){
            //返回成功
            if(resultCode==RESULT_OK || resultCode==1){
                //重新加载数据
                page=1;
                getList(forumInfo.forumID,page);
            }
        }
    }

    //获取帖子列表
    private void getList(final int forumID, final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg=new Message();
                // FAIL is the default, so a success reply with no "topic" element, or one whose
                // parsing throws, still reports a load error.
                msg.what=Constants.FAIL;//未取到帖子列表时按加载错误处理
                HashMap<String,String> values=new HashMap<>();
                values.put("forumid",""+forumID);
                values.put("page",""+page);
                values.put("pagesize",""+pagesize);

                String result= Helper.httpPost("http://backend.example/api/forum/topic.ashx","topiclist",values);

				//解析数据
                APIResultInfo resultInfo=Helper.getResultInfo(result);
                if(Helper.isSuccess(resultInfo.status)){
                    //每段JSON数据格式不同，按键名区分
                    try {
                        // The result elements have different shapes. Only the one with a "topic"
                        // key holds the list, and its value is a JSON array stored as a string, so
                        // it is parsed a second time. If several elements carry the key, the last
                        // one wins.
                        for (int i=0;i<resultInfo.result.length();i++){
                            JSONObject jsonObject = resultInfo.result.getJSONObject(i);
                            if(jsonObject.has("topic")){
                                //解析列表信息
                                topics= Topic.getList(new JSONArray(jsonObject.getString("topic")));
                                msg.what=Constants.SUCCESS;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    msg.what=Constants.FAIL;
                }
                // A message is sent on every path, so handler always hears back from each request.
                handler.sendMessage(msg);
            }
        }).start();
    }

    //显示帖子列表
    private void showList(){
        HashMap<String,Object> map=new HashMap<>();
        // On a reload the list is cleared in place, so the adapter's reference stays valid. For
        // example, the first load creates data and the adapter; a reload clears data, refills it
        // and calls notifyDataSetChanged.
        if(INIT_DATA){
            data.clear();
        }else{
            data=new ArrayList<>();
        }

        for(TopicInfo topicInfo:topics){
            // Each topic gets its own map, because each row keeps a reference to its own map.
            map=new HashMap<>();
            map.put("username",topicInfo.userName);
            map.put("title",topicInfo.title);
            map.put("posttime",topicInfo.postTime);
            map.put("content",topicInfo.content);
            data.add(map);
        }

        //列表根据是否 加载过数据情况进行操作
        if(INIT_DATA){
            adapter.notifyDataSetChanged();
        }else{
            // The from and to arrays pair up by index: "username" goes to R.id.username, and so on
            // through "posttime".
            String[] from={"username","title","content","posttime"};
            adapter=new SimpleAdapter(this,data,R.layout.item_forum_list,from,new int[]{R.id.username,R.id.title,R.id.content,R.id.posttime});
            list_lv.setAdapter(adapter);

            INIT_DATA=true;
        }
    }
}
