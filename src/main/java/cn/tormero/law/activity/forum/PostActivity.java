/*
 * Form for posting a new topic to the board passed in as "forum". Tapping the participant field
 * opens SelectPartakeActivity. The comma-joined ids and names it returns arrive in
 * onActivityResult; the names are shown and the ids are kept for the request. The save button
 * checks the title and then the content, and posts to the topic endpoint using the user from
 * User.getLoginInfo. On success, a dialog's OK button returns RESULT_OK to the caller and closes
 * the form.
 */
package cn.tormero.law.activity.forum;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.forum.ForumInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.user.User;

import java.util.HashMap;

/**
 * 发布帖子界面
 */

public class PostActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private TextView forumname_tv,title_tv,content_tv;
    private EditText partake_text;
    private Button save_btn;
    //获取传递过来的数据
    private ForumInfo forumInfo;
    /**
     * The comma-joined ids and names returned by SelectPartakeActivity; both stay null until a
     * selection comes back.
     */
    private String ids,names;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_post);

        //获取传递过来的数据
        forumInfo=(ForumInfo) getIntent().getSerializableExtra("forum");

        initView();
    }

    //界面初始化
    private void initView(){
        back_btn=findViewById(R.id.back);
        forumname_tv=findViewById(R.id.forumname);
        title_tv=findViewById(R.id.title);
        partake_text=findViewById(R.id.partake);
        content_tv=findViewById(R.id.content);
        save_btn=findViewById(R.id.save);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // This field opens the picker on click rather than taking typed text; its text is later
        // replaced with the returned names.
        partake_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(PostActivity.this,SelectPartakeActivity.class);
                startActivityForResult(intent,Constants.REQUEST_CODE);
            }
        });
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveContent();
            }
        });

        forumname_tv.setText(forumInfo.name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==Constants.REQUEST_CODE){
            // Only RESULT_OK carries the ids and names extras; backing out of the picker keeps the
            // earlier selection.
            if(resultCode==RESULT_OK){
                ids=data.getStringExtra("ids");
                names=data.getStringExtra("names");

                partake_text.setText(names);
            }
        }
    }

    //保存发帖信息
    private void saveContent(){
        LoginInfo loginInfo= User.getLoginInfo(this);

        //创建保存数据
        HashMap<String,String> values=new HashMap<>();
        // Prefixing "" turns the numbers and the CharSequence from getText into strings; an empty
        // field gives "".
        values.put("forumid",""+forumInfo.forumID);
        values.put("userid",""+loginInfo.userID);
        values.put("title",""+title_tv.getText());
        values.put("content",""+content_tv.getText());
        values.put("partakeids",ids);

		//验证数据
        String msg="";
        // The title is checked before the content, so when both are blank only the title message
        // shows. Text made only of spaces counts as blank because of trim.
        if(values.get("title").trim().isEmpty()){
            msg="未填写标题";
        }else if(values.get("content").trim().isEmpty()){
            msg="未输入交流内容";
        }
        if(msg.length()>0){
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
        }else{
            // The request is sent only when no validation message was set.
            String result=Helper.httpPost("http://backend.example/api/forum/topic.ashx","post",values);
            //解析数据
            APIResultInfo resultInfo=Helper.getResultInfo(result);
            // Only a success status opens the dialog; otherwise the form stays as it is.
            if(Helper.isSuccess(resultInfo.status)){
                //提示帖子发布成功！并返回信息
                AlertDialog.Builder dialog=new AlertDialog.Builder(this);
                dialog.setTitle("提示").setMessage("帖子发布成功！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent=new Intent();
                        intent.putExtra("status","success");
                        // RESULT_OK makes ListActivity reload page 1 in its onActivityResult; the
                        // "status" extra is not read there.
                        setResult(RESULT_OK,intent);

                        dialogInterface.dismiss();
                        finish();
                    }
                }).create();
                dialog.show();
            }
        }
    }
}
