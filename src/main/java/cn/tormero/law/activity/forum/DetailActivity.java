/*
 * Shows one forum topic with its replies: the topic text sits in a header view added to a
 * ListView, and replies fill the rows below it. The intent must carry serializable "forum" and
 * "topic" extras, and the logged-in user comes from User.getLoginInfo. Network calls run on new
 * threads and report through one Handler, which refreshes the reply list, confirms the topic was
 * ended, or returns the deleted topic's id and closes. The topic's author and the forum's
 * moderators also get end and delete actions. Replying opens ReplyActivity for a result, and on
 * success the replies are fetched again.
 */
package cn.tormero.law.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.forum.ForumInfo;
import cn.tormero.law.model.forum.ReplyInfo;
import cn.tormero.law.model.forum.TopicInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.forum.Reply;
import cn.tormero.law.utils.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private TextView bartitle_tv, finish_tv, reply_tv, delete_tv;
    private View header;
    private ListView list_lv;

    private List<ReplyInfo> replys;
    private ForumInfo forumInfo;
    private TopicInfo topicInfo;
    private LoginInfo loginInfo;

    private SimpleAdapter adapter;
    private ArrayList<HashMap<String, Object>> data;
    /**
     * False until showReply first builds the adapter. After that, the same data list is cleared
     * and refilled in place, because the adapter holds that list; a new list would leave the
     * adapter showing old rows.
     */
    private boolean INIT_DATA = false;
    /**
     * Handler codes for the two actions limited to moderators and the author; list loads use
     * Constants.SUCCESS.
     */
    private final int DELETE_TOPIC_SUCCESS = 301,STATUS_TOPIC_SUCCESS=302;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    showReply();
                    break;
                case DELETE_TOPIC_SUCCESS:
                    Toast.makeText(DetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    //返回已删除的主题ID
                    Intent intent = new Intent();
                    // The deleted topic's id is handed back as a string under result code 1 before
                    // this screen closes.
                    intent.putExtra("topicid", topicInfo.topicID + "");
                    DetailActivity.this.setResult(1, intent);
                    DetailActivity.this.finish();
                    break;
                case STATUS_TOPIC_SUCCESS:
                    Toast.makeText(DetailActivity.this,"帖子完结设置成功",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_detail);
        loginInfo = User.getLoginInfo(this);
        // Both extras are used without a null check in onCreate and initView, so the caller must
        // supply them.
        forumInfo = (ForumInfo) getIntent().getSerializableExtra("forum");
        topicInfo = (TopicInfo) getIntent().getSerializableExtra("topic");
        // The header must be inflated before initView, which looks up the end, reply and delete
        // views inside it rather than in the activity layout.
        header = LayoutInflater.from(this).inflate(R.layout.item_forum_detail_header, null);
        initView();
        // The header is added here, before showReply sets any adapter; older Android versions
        // reject addHeaderView after setAdapter.
        list_lv.addHeaderView(header);
        bartitle_tv.setText(forumInfo.name);
        showTopic(topicInfo);
        getReply(topicInfo.topicID);
    }


    private void initView() {
        back_btn = (ImageButton) findViewById(R.id.back);
        bartitle_tv = (TextView) findViewById(R.id.bar_title);
        list_lv = (ListView) findViewById(R.id.list);

        finish_tv = (TextView) header.findViewById(R.id.finish);
        reply_tv = (TextView) header.findViewById(R.id.reply);
        delete_tv = (TextView) header.findViewById(R.id.delete);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reply_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailActivity.this, ReplyActivity.class);
                intent.putExtra("topic", topicInfo);
                startActivityForResult(intent, Constants.REQUEST_CODE);
            }
        });

        /*显示结束帖子和删除帖子的按钮，是版主和楼主才显示*/
        boolean find = false;
        // moderatorIDs is a comma-separated string matched exactly against the user id as text:
        // "3,17" matches user 17, but "3, 17" yields " 17" and does not match.
        String[] ids = forumInfo.moderatorIDs.split(",");
        for (String id : ids) {
            if (id.equals(loginInfo.userID + "")) {
                find = true;
            }
        }

        // The author or any listed moderator gets working end and delete actions; anyone else has
        // both views hidden, and no listeners are attached to them.
        if (loginInfo.userID == topicInfo.userID || find) {
            finish_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String,String> values=new HashMap<>();
                            values.put("topicid",""+topicInfo.topicID);
                            // Sends status "2" with the "status" action; only a successful
                            // response posts the confirmation toast, and failures show nothing.
                            values.put("status","2");
                            String result=Helper.httpGet("http://service.example/api/forum/topic.ashx","status",values);
                            APIResultInfo resultInfo=Helper.getResultInfo(result);
                            if(Helper.isSuccess(resultInfo.status)){
                                Message msg=new Message();
                                msg.what=STATUS_TOPIC_SUCCESS;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            });
            delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> values = new HashMap<>();
                            values.put("type", "topic");
                            values.put("id", topicInfo.topicID + "");
                            String result = Helper.httpGet("http://service.example/api/forum/topic.ashx", "delete", values);
                            APIResultInfo resultInfo = Helper.getResultInfo(result);
                            // On success the Handler sets the result and finishes this screen; on
                            // failure the screen stays open with no message.
                            if (Helper.isSuccess(resultInfo.status)) {
                                Message msg = new Message();
                                msg.what = DELETE_TOPIC_SUCCESS;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            });
        } else {
            finish_tv.setVisibility(View.GONE);
            delete_tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE && resultCode == RESULT_OK) {
            // ReplyActivity must return RESULT_OK with a "status" extra; only the value "success"
            // triggers a reload of the replies.
            if (data.getStringExtra("status").equals("success")) {
                getReply(topicInfo.topicID);
            }
        }
    }


    private void showTopic(TopicInfo topicInfo) {
        showTextViewContent(R.id.title, topicInfo.title);
        showTextViewContent(R.id.username, topicInfo.userName);
        showTextViewContent(R.id.posttime, topicInfo.postTime);
        showTextViewContent(R.id.content, topicInfo.content);
    }

    private void showTextViewContent(int id, String text) {
        TextView view = (TextView) header.findViewById(id);
        view.setText(text);
    }

    private void getReply(final int topicId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> values = new HashMap<>();
                values.put("topicid", topicId + "");
                // Only the first page of at most 50 replies is requested, so replies past 50 are
                // not shown.
                values.put("pagesize", "50");
                values.put("page", "1");
                String result = Helper.httpGet("http://service.example/api/forum/topic.ashx", "replylist", values);
                APIResultInfo resultInfo = Helper.getResultInfo(result);
                if (Helper.isSuccess(resultInfo.status)) {
                    Message msg = new Message();
                    try {
                        // Scans the result array for an object with a "reply" key whose value is a
                        // JSON array stored as a string; if several match, the last one replaces
                        // replys.
                        for (int i = 0; i < resultInfo.result.length(); i++) {
                            JSONObject json = resultInfo.result.getJSONObject(i);
                            if (json.has("reply")) {
                                replys = Reply.getList(new JSONArray(json.getString("reply")));
                            }
                        }
                        msg.what = Constants.SUCCESS;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void showReply() {
        HashMap<String, Object> map = new HashMap<>();

        // The first call creates the list and adapter; later calls reuse both, so a reload after
        // replying updates the rows without rebuilding the ListView.
        if (INIT_DATA) data.clear();
        else data = new ArrayList<>();

        for (ReplyInfo replyInfo : replys) {
            map = new HashMap<>();
            map.put("username", replyInfo.userName);
            map.put("posttime", replyInfo.postTime);
            map.put("content", replyInfo.content);
            data.add(map);
        }

        if (INIT_DATA) {
            adapter.notifyDataSetChanged();
        } else {
            // from and the view id array pair up by position: username goes to R.id.username,
            // content to R.id.content, and posttime to R.id.posttime.
            String[] from = {"username", "content", "posttime"};
            adapter = new SimpleAdapter(
                    this,
                    data, R.layout.item_forum_reply, from, new int[]{R.id.username, R.id.content, R.id.posttime});
            list_lv.setAdapter(adapter);
            INIT_DATA = true;
        }
    }

    /*事先调用，设置ListView的高度，适用于ListView放在ScrollView中*/
    private void setHeight() {

        int totalHeight = 0;
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            View view = adapter.getView(i, null, list_lv);
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list_lv.getLayoutParams();

        //设置整个listview的高度
        params.height = totalHeight + (list_lv.getDividerHeight() * (count - 1));

        //设置margin
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
        list_lv.setLayoutParams(params);
    }
}
