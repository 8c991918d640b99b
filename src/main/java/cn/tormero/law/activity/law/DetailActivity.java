/*
 * Shows one legal article handed over by the search list. onCreate wires the back button, reads
 * the ContentInfo from the "content" intent extra, and then fills the detail layout's text views
 * from its fields. Tapping back just finishes the activity.
 */
package cn.tormero.law.activity.law;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.tormero.law.R;
import cn.tormero.law.model.law.ContentInfo;

/**
 * 法律条文详细
 *
 */

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    private ContentInfo contentInfo;
    private ImageButton back_btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_detail);
        initView();
        // initData must run before showContent, because showContent dereferences contentInfo.
        initData();
        showContent();
    }

    private void initView(){
        back_btn = (ImageButton) findViewById(R.id.back);
        back_btn.setOnClickListener(this);
    }

    private void initData(){
        contentInfo = (ContentInfo) getIntent().getSerializableExtra("content");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }
    private void showContent(){
        showText(R.id.law_class, contentInfo.className);
        showText(R.id.keyword, contentInfo.keyword);
        showText(R.id.from, contentInfo.from);
        // The full source name is wrapped in square brackets, the same style the search list uses
        // for its source column.
        showText(R.id.from_fullname, "[" + contentInfo.fromFullName + "]");
        showText(R.id.content, contentInfo.content);
        // The memo view is filled only when the memo is non-empty; otherwise it keeps whatever
        // text the layout gives it.
        if (!contentInfo.memo.equals(""))
            showText(R.id.memo, contentInfo.memo);
    }

    private void showText(int id, String content){
        TextView view = (TextView) findViewById(id);
        view.setText(content);
    }
}
