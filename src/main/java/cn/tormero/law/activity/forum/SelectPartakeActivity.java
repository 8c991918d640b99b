/*
 * Lets the user pick participants from a user list. showUser fetches up to 50 users matching a
 * keyword on a worker thread and posts either the parsed List<UserInfo> or an error text to
 * handler. On the main thread, handler stores the list in users and builds a fresh MyAdapter,
 * which keeps one checked flag per user. The save button joins the checked users' ids and login
 * names with commas and returns them with RESULT_OK. PostActivity reads them back as "ids" and
 * "names".
 */
package cn.tormero.law.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.tormero.law.R;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.user.UserInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择参与人界面
 */

public class SelectPartakeActivity extends AppCompatActivity {
    private ImageButton back_btn,search_btn;
    private ListView list_lv;
    private Button save_btn;
    private EditText keyword_et;

    private Context context;
    /**
     * Rebuilt for every loaded list; its checked flags are indexed the same way as users.
     */
    private MyAdapter adapter;
    private List<UserInfo> users;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_select_partake);

        context=getApplicationContext();

        initView();
        initData();
    }

    //界面初始化
    private void initView(){
        back_btn=findViewById(R.id.back);
        search_btn=findViewById(R.id.search);
        list_lv=findViewById(R.id.list);
        save_btn=findViewById(R.id.save);
        keyword_et=findViewById(R.id.keyword);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A search reloads the list with the typed keyword. Because handler builds a new
                // adapter, any boxes checked before the search are cleared.
                showUser(1,keyword_et.getText().toString());
            }
        });
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds comma-separated values, adding a separator before every entry except the
                // first. For example, with rows 0 and 2 checked and userIDs 5 and 9, ids becomes
                // "5,9" and names holds the two login names joined the same way.
                String ids="";
                String names="";
                // Before the first list arrives, adapter is null; the loop is skipped and both
                // strings are returned empty.
                for(int i=0;adapter!=null&&i<adapter.checkeds.size();i++){
                    if(adapter.checkeds.get(i)){
                        if(!ids.equals("")){
                            ids+=",";
                            names+=",";
                        }
                        // Index i also works for users because checkeds holds one flag per user,
                        // in the same order.
                        ids+=users.get(i).userID;
                        names+=users.get(i).loginName;
                    }
                }

                Intent intent=new Intent();
                intent.putExtra("ids",ids);
                intent.putExtra("names",names);
                setResult(RESULT_OK,intent);

                finish();
            }
        });
    }

    //初始化数据
    private void initData(){
        // Loads the unfiltered list with an empty keyword.
        showUser(1,"");
    }

    //加载用户列表
    private void showUser(final int page, final String keyword){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //选择人员时只显示前50个用户
                HashMap<String,String> values=new HashMap<>();
                // At most 50 users per request; the keyword narrows the list.
                values.put("pagesize","50");
                values.put("keyword",keyword);

                String result=Helper.httpGet("http://backend.example/api/user/index.ashx","list",values);
                APIResultInfo resultInfo=Helper.getResultInfo(result);
                Message msg=new Message();

                if(Helper.isSuccess(resultInfo.status)){
                    msg.what=Constants.SUCCESS;

                    // Takes the first element with a "user" key, whose value is a JSON array
                    // stored as a string and parsed by User.getList. An element that fails to
                    // parse is skipped silently and the loop moves on.
                    for(int i=0;i<resultInfo.result.length();i++){
                        try {
                            String code="";
                            JSONObject jsonObject=new JSONObject(resultInfo.result.getString(i));
                            if(jsonObject.has("user")){
                                code=jsonObject.getString("user");

                                msg.obj=User.getList(new JSONArray(code));
                                break;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    //未取到用户列表时按加载错误处理
                    if(msg.obj==null){
                        msg.what=Constants.FAIL;
                        msg.obj="数据加载错误";
                    }
                }else{
                    msg.what=Constants.FAIL;
                    msg.obj="数据加载错误";
                }
                handler.sendMessage(msg);
            }
        }).start();
    }
    /**
     * Created during construction on the main thread, so handleMessage runs there and can set the
     * adapter on list_lv.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Constants.SUCCESS:
                    // users and adapter are replaced together so the adapter's flag list matches
                    // the new list's size and order.
                    users=(List<UserInfo>)msg.obj;
                    adapter=new MyAdapter();
                    list_lv.setAdapter(adapter);
                    break;
                case Constants.FAIL:
                   Widget.showToast(SelectPartakeActivity.this,handler,msg.obj+"");
                    break;
            }
        }
    };
    //保存列表项控件
    class ViewHolder{
        public CheckBox check=null;
        public TextView text=null;
    }
    class MyAdapter extends BaseAdapter {
        /**
         * Keeps one inflated view per position for the adapter's whole life. convertView is
         * ignored, so each row keeps its own checkbox listener bound to its position p.
         */
        HashMap<Integer,View> map=new HashMap<>();
        /**
         * One flag per user, all false at start. The flags are kept here rather than only in the
         * checkboxes, so the save button can read them and getView can reapply them.
         */
        List<Boolean> checkeds=new ArrayList<>();
        public MyAdapter(){
            // Reads users, so users must be set before the adapter is built, as handler does.
            for(int i=0;i<users.size();i++){
                checkeds.add(false);
            }
        }
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int p, View convertView, ViewGroup parent) {
            View v =convertView;
            ViewHolder holder;

            // The first request for a position inflates and caches a view; later requests reuse
            // the cached view and its holder.
            if(map.get(p)==null){
                v = LayoutInflater.from(SelectPartakeActivity.this).inflate(R.layout.item_user_checkbox, null);//对应的XML视图布局
                holder=new ViewHolder();
                holder.check=v.findViewById(R.id.loginname);
                holder.text=v.findViewById(R.id.realname);
                map.put(p,v);
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb=(CheckBox)view;
                        // Each click writes the box's state back at once, so the save button sees
                        // the current choices.
                        checkeds.set(p,cb.isChecked());
                    }
                });
                v.setTag(holder);
            }else{
                v=map.get(p);
                holder=(ViewHolder)v.getTag();
            }
            // Reapplies the stored flag every time the row is shown.
            holder.check.setChecked(checkeds.get(p));

            //显示值
            UserInfo userInfo=(UserInfo)getItem(p);
            // An empty real name shows only the login name; otherwise the real name follows it in
            // parentheses. realName must not be null here.
            if(userInfo.realName.equals("")){
                holder.text.setText(userInfo.loginName);
            }else{
                holder.text.setText(userInfo.loginName+" ("+userInfo.realName+")");
            }
            return v;
        }
    }
}
