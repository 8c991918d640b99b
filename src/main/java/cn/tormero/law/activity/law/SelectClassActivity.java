/*
 * Lets the user pick a law class from a list fetched from the class API. A worker thread loads the
 * classes and signals the handler, which builds rows on the main thread: first an "all" row with
 * an empty class number, then each six-character top-level class followed by its indented
 * subclasses. Tapping a row stores its position in Constants.LAW_CLASS_POSITION, which marks and
 * scrolls to it on the next visit. The tap then either opens SearchActivity or returns the class
 * number to the caller.
 */
package cn.tormero.law.activity.law;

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

import cn.tormero.law.R;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.law.ClassInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 法规分类选择
 */

public class SelectClassActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageButton back_button;
    private ListView list_lv;
    private List<ClassInfo> classes;
    List<HashMap<String, String>> list;
    private String type = "";
    private SimpleAdapter simpleAdapter;
    private final static int CLASS_NO_LENGTH = 6;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_selectclass);
        // A type of "main" means the screen opens a search itself; any other value, or none,
        // returns the choice as a result.
        type = getIntent().getStringExtra("type");
        initView();
        initData();

    }

    private void initView(){
        back_button = (ImageButton) findViewById(R.id.back);
        back_button.setOnClickListener(this);

        list_lv = (ListView) findViewById(R.id.list);
        list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored so the next build of the list can tick and scroll to this row. It is a
                // list position, so it matches the same class only while the fetched class order
                // stays the same.
                Constants.LAW_CLASS_POSITION = position;
                String classNo = list.get(position).get("class_no");
                Intent intent = new Intent(SelectClassActivity.this, SearchActivity.class);
                intent.putExtra("class_no",classNo);
                // Either way this screen finishes; with "main", a new SearchActivity reads the
                // class_no extra in its onCreate.
                if(type != null && type.equals("main")){
                    startActivity(intent);
                }else {
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    private void initData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                HashMap<String, String> values = new HashMap<>();
                values.put("level", "0");
                String result = Helper.httpGet("http://api.example/api/law/class.ashx", "list", values);
                APIResultInfo resultInfo = Helper.getResultInfo(result);
                if(Helper.isSuccess(resultInfo.status)) {
                    // classes is assigned on the worker thread and read by showClassList only
                    // after the handler receives Constants.SUCCESS.
                    classes = cn.tormero.law.utils.law.Class.getList(resultInfo.result);
                    msg.what = Constants.SUCCESS;
                }else {
                    msg.what = Constants.FAIL;
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Constants.SUCCESS:
                    showClassList();
                    break;
                case Constants.FAIL:
                    Widget.showToast(SelectClassActivity.this, handler, "分类加载失败");
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
        }
    }

    private void showClassList(){
        // An empty or missing class list leaves the ListView without an adapter.
        if( classes == null || classes.size() == 0) return;

        list = new ArrayList<HashMap<String, String>>();

        //添加“所有”
        HashMap<String, String> map = new HashMap<String, String>();
        // Position 0 is the 所有 row with an empty class number. It gets no selected value and is
        // never ticked, because the check needs a position above 0.
        map.put("class_no", "");
        map.put("name", "所有" );
        list.add(map);
        // index counts class rows from 0, so index + 1 is the row's list position after the 所有
        // row.
        int index = -1;
        //顶级分类及其下级分类
        for(int i = 0; i < classes.size(); i++){
            ClassInfo parentClass = classes.get(i);
            // Only six-character numbers are top-level, and longer ones appear solely under a
            // matching parent. A number of any other length without such a parent never appears.
            if(parentClass.classNo.length() == CLASS_NO_LENGTH) {
                index++;
                map = new HashMap<String, String>();
                map.put("class_no", parentClass.classNo);
                map.put("name", parentClass.name);
                if(Constants.LAW_CLASS_POSITION > 0 && Constants.LAW_CLASS_POSITION == index + 1){//选中
                    map.put("selected", "√");
                }else{
                    map.put("selected", "");
                }
                list.add(map);

                for(int j = 0; j < classes.size(); j++){
                    ClassInfo childClass = classes.get(j);
                    // A child is any longer number that starts with the parent's number; for
                    // example, parent ABCDEF takes ABCDEF01 and any deeper descendant, all at one
                    // indent level and in fetched order.
                    if(childClass.classNo.length() > parentClass.classNo.length() && childClass.classNo.substring(0, parentClass.classNo.length()).equals(parentClass.classNo)){
                        index++;
                        map = new HashMap<String, String>();
                        map.put("class_no", childClass.classNo);
                        // Two full-width spaces indent subclasses under their parent.
                        map.put("name", "　　" + childClass.name);
                        if(Constants.LAW_CLASS_POSITION > 0 && Constants.LAW_CLASS_POSITION == index + 1){//选中
                            map.put("selected", "√");
                        }else{
                            map.put("selected", "");
                        }
                        list.add(map);
                    }
                }
            }
        }
        String[] from = new String[] { "name", "selected"};
        simpleAdapter = new SimpleAdapter(this, list , R.layout.item_law_selectclass, from, new int[] { R.id.class_name, R.id.selected });
        list_lv.setAdapter(simpleAdapter);
        //选中的特定位置
        list_lv.post(new Runnable() {
            @Override
            public void run() {
                if (Constants.LAW_CLASS_POSITION > 0 && Constants.LAW_CLASS_POSITION < list_lv.getCount()) {
                    // For example, a stored position 3 scrolls to row 8; the target is clamped to
                    // the row count for rows near the end.
                    int position = Constants.LAW_CLASS_POSITION + 5;//显示下一行，方便继续往下看
                    if (position > list_lv.getCount()) position = list_lv.getCount();
                    list_lv.smoothScrollToPosition(position);
                }
            }
        });
    }
}
