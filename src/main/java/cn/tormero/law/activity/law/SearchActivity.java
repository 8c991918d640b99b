/*
 * Searches legal articles by keyword or class number and pages through the results in a ListView.
 * showContentList resets state for page 1, numbers the search and starts a worker thread.
 * searchContent then fetches one page of up to 500 entries and posts it to the handler, which drops
 * a page of an older search and otherwise appends it to contents and builds or extends the adapter
 * rows on the main thread. contents and list grow in step, so a row position indexes the matching
 * ContentInfo. Stopping a scroll at the end loads the next
 * page, and a first page also starts a second thread that ticks a displayed counter up to the
 * server's total.
 */
package cn.tormero.law.activity.law;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.activity.forum.ForumActivity;
import cn.tormero.law.activity.user.GuestbookActivity;
import cn.tormero.law.activity.user.UserActivity;
import cn.tormero.law.library.Function;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.law.ContentInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.law.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索条文
 */

public class SearchActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageButton class_btn, search_btn;//选择分类 及 搜索
    private EditText keyword_et;//关键字
    private Button guestbook_btn;//留言 button
    private ListView list_view;//内容列表
    private ScrollView nocontent_sv;//没内容表示
    private SimpleAdapter simpleAdapter;
    private TextView total_tv;
    /**
     * Scratch row: each handler pass replaces it with a fresh map before adding it to list.
     */
    private HashMap<String, Object> map;
    private List<HashMap<String, Object>> list = null;
    /**
     * Parsed articles in display order. An item click uses the row position to pick the entry to
     * open, so this list must stay aligned with list.
     */
    private List<ContentInfo> contents = new ArrayList<>();
    private int listVisibleLastIndex = 0;// ListView的最后index
    private boolean listIsEnd = false;// ListView是否加载完
    /**
     * Set when a scroll requests the next page and cleared by the handler once that page is shown
     * or has failed, so a second idle scroll cannot request the same page twice.
     */
    private boolean listIsLoading = false;// ListView是否正在载入
    private String keyword = "";
    private String classNo = "";
    /**
     * Handler message codes for the counter, kept apart from Constants.SUCCESS (page loaded) and
     * Constants.FAIL (load error).
     */
    private final int TOTAL_INIT = 101;
    private final int TOTAL_SHOW = 102;
    private volatile int total = 0;//总条数
    private volatile int count = 0;//当前显示的计数，逐步叠加到total
    private int step = 0;//步长
    private int page = 1;//页码
    /**
     * Also the end-of-data threshold: a page shorter than this marks the list as finished.
     */
    private int size = 500;//页大小
    /**
     * Number of the current search, raised by each first page; a reply that carries an older number
     * is dropped.
     */
    private volatile int search = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
        class_btn.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        guestbook_btn.setOnClickListener(this);

        //首次进来直接显示搜索条文
        keyword = getIntent().getStringExtra("keyword");
        classNo = getIntent().getStringExtra("class_no");
        // Missing extras become empty strings, so they can be sent as query values and compared
        // without null checks.
        if(keyword == null) keyword = "";
        if(classNo == null) classNo = "";
        page = 1;
        showContentList(classNo, keyword, page);
        //滚动事件
        list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once the last page has arrived, scrolling triggers no further loads.
                if(!listIsEnd) {
                    simpleAdapter.getCount();
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Fires when scrolling stops with the last row visible; with 500 rows
                        // loaded, that is position 499 of count 500.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            if (!listIsLoading) {
                                listIsLoading = true;
                                page++;
                                showContentList(classNo, keyword, page);
                            }
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!listIsEnd)
                    listVisibleLastIndex = firstVisibleItem + visibleItemCount;
            }
        });
    }

    private void initView(){
        class_btn = (ImageButton) findViewById(R.id.class_btn);
        search_btn = (ImageButton) findViewById(R.id.search_btn);
        keyword_et = (EditText) findViewById(R.id.keyword_et);
        list_view = (ListView) findViewById(R.id.list);
        total_tv = (TextView) findViewById(R.id.total_tv);
        nocontent_sv = (ScrollView) findViewById(R.id.nocontent);
        guestbook_btn = (Button) findViewById(R.id.guestbook);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentInfo contentInfo = contents.get(position);
                Intent intent = new Intent(SearchActivity.this, DetailActivity.class);
                intent.putExtra("content", contentInfo);
                startActivity(intent);
            }
        });

        //底部导航
        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.footer_nav);
        // The law tab is this screen, so it is marked selected; the listener below acts only on
        // the other two tabs.
        navView.setSelectedItemId(R.id.footnav_law);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.footnav_forum:
                        Intent forum = new Intent(SearchActivity.this, ForumActivity.class);
                        startActivity(forum);
                        finish();
                        break;
                    case R.id.footnav_user:
                        Intent intent = new Intent(SearchActivity.this, UserActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
                // Returning false leaves the tapped item unselected; the forum and user branches
                // finish this activity anyway.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.class_btn:
                Intent intent = new Intent(this, SelectClassActivity.class);
                // The request code is matched in onActivityResult to receive the chosen class
                // number.
                startActivityForResult(intent, Constants.REQUEST_CODE);
                break;
            case R.id.search_btn:
                keyword = keyword_et.getText().toString().trim();
                if(keyword.equals("")){
                    Toast.makeText(this,"未输入搜索关键词",Toast.LENGTH_SHORT).show();
                }else {
                    // A keyword search clears the class filter, so the two criteria never combine.
                    classNo = "";
                    page = 1;
                    showContentList("", keyword, page);
                }
                break;
            case R.id.guestbook:
                Intent intent2 = new Intent(this, GuestbookActivity.class);
                startActivity(intent2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed selection reloads. Choosing a class clears the keyword, mirroring the
        // keyword search; the 所有 row returns an empty class number.
        if(requestCode == Constants.REQUEST_CODE && resultCode == RESULT_OK) {
            classNo = data.getStringExtra("class_no");
            keyword = "";
            page = 1;
            showContentList(classNo, "", page);
        }
    }
    //显示文件条目
    private void showContentList(final String classNo, final String keyword, final int page){
        // Page 1 starts a new search: listIsEnd is reopened and the old rows are dropped, so later
        // pages append to a fresh list.
        if(page <= 1){//第一页数据加载前。不加载第二页数据
            search++;
            listIsEnd = false;
            //先清空原有信息
            if (list != null && contents.size() > 0) {
                contents.clear();
                list.clear();
                simpleAdapter.notifyDataSetChanged();
            }
        }

        // The HTTP request runs off the main thread, and its results reach the UI only through
        // handler.
        final int no = search;
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchContent(classNo, keyword, page, no);
            }
        }).start();
    }
    //查询列表
    private void searchContent(final String classNo, final String keyword, final int page, final int no){
        HashMap<String, String> values = new HashMap<>();
        // All query values are sent as strings, for example page "2" with pagesize "500".
        values.put("page", page + "");
        values.put("pagesize", size + "");
        values.put("classno", classNo);
        values.put("keyword", keyword);

        String result = Helper.httpGet("http://api.example/api/law/content.ashx", "list", values);
        APIResultInfo resultInfo = Helper.getResultInfo(result);
        Message msg = new Message();
        msg.arg1 = no;
        // On success, the result array is scanned in order. A "total" entry gives the counter
        // target in arg2, and the first "law" entry supplies the page and ends the scan, so any
        // entries after it are ignored.
        if(Helper.isSuccess(resultInfo.status)) {
            msg.what = Constants.SUCCESS;
            String code = "";
            for (int i = 0; i < resultInfo.result.length(); i++) {
                try {
                    JSONObject json = new JSONObject(resultInfo.result.getString(i));
                    if (json.has("law")) {
                        code = json.getString("law");
                        List<ContentInfo> cs = Content.getList(new JSONArray(code));
                        msg.obj = cs;
                        break;
                    } else if (json.has("total")) { //更新total计算结果
                        msg.arg2 = json.getInt("total");
                    }
                } catch (JSONException e) {

                }
            }
            // Without a page the reply counts as a load error.
            if (msg.obj == null) {
                msg.what = Constants.FAIL;
                msg.obj = "数据加载错误";
            }
        }else {
            // On failure, the handler gets only an error text and contents is left unchanged.
            msg.what = Constants.FAIL;
            msg.obj = "数据加载错误";//error message
        }
        handler.sendMessage(msg);
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS://已有数据
                    if (msg.arg1 != search) break;//旧搜索的结果
                    List<ContentInfo> cs = (List<ContentInfo>) msg.obj;
                    contents.addAll(cs);
                    //少于页大小证明后面没数据了
                    if (cs.size() < size) {
                        listIsEnd = true;
                    }
                    // A new total restarts the displayed counter from zero.
                    count = 0;
                    total = msg.arg2;
                    // flag is false only on the first load, when the adapter has to be created;
                    // after that the existing adapter is just notified.
                    boolean flag = true;
                    if (list == null) {
                        flag = false;
                        list = new ArrayList<HashMap<String, Object>>();
                    }
                    for (ContentInfo contentInfo : cs) {
                        map = new HashMap<String, Object>();
                        // Keywords are appended after the class name with ASCII commas turned into
                        // full-width ones; for example, class X with keywords a,b gives X，a，b.
                        if(contentInfo.keyword.isEmpty()) {
                            map.put("class_name", contentInfo.className);
                        }else{
                            map.put("class_name", contentInfo.className + "，" + contentInfo.keyword.replace(",","，"));
                        }
                        map.put("from", "[" + Function.JsonDeCode(contentInfo.from) + "]");
                        map.put("content", Function.JsonDeCode(contentInfo.content));
                        list.add(map);
                    }
                    // An empty result hides the list and shows the no-content view instead; list
                    // is never null here, because it was created above.
                    if (list == null || list.size() == 0) {
                        list_view.setVisibility(View.GONE);
                        nocontent_sv.setVisibility(View.VISIBLE);
                    } else {
                        list_view.setVisibility(View.VISIBLE);
                        nocontent_sv.setVisibility(View.GONE);
                    }

                    if (flag) {
                        simpleAdapter.notifyDataSetChanged();
                    }else {
                        String[] from = new String[]{"class_name", "from", "content"};
                        simpleAdapter = new SimpleAdapter(SearchActivity.this, list, R.layout.item_law_content, from, new int[]{R.id.class_name, R.id.from, R.id.content});
                        list_view.setAdapter(simpleAdapter);
                    }
                    // page here is the field. On a first page the list jumps back to the top, so a
                    // new search does not keep the old scroll position.
                    if(page <= 1 && contents.size() > 0) list_view.setSelection(0);
                    listIsLoading = false;//加载结束后可以再去加载数据
                    //第一页显示搜索数量
                    if(page == 1) showTotal();
                    break;
                case Constants.FAIL://加载出错
                    if (msg.arg1 != search) break;
                    // The failed page can be requested again by the next idle scroll.
                    if (page > 1) page--;
                    listIsLoading = false;
                    Widget.showToast(SearchActivity.this, handler, (String) msg.obj);
                    break;
                case TOTAL_INIT:
                    total = msg.arg1;//total初始化
                    showTotal();
                    break;
                case TOTAL_SHOW:
                    step = 1;
                    // The counter advances by 1 per tick for totals up to 1999. From 2000 up, the
                    // step is random in 0 to total/1000 - 1; for example, total 5600 gives steps
                    // of 0 to 4, so large totals finish in fewer ticks.
                    if(total > 1000){
                        Random rnd = new Random();
                        if(total / 1000 > 1)
                            step = rnd.nextInt(total / 1000);
                    }
                    count += step;
                    // Clamping keeps the last step from overshooting, which also ends the
                    // showTotal loop.
                    if(count > total) count = total;
                    String scount = count + "";
                    String stotal = total + "";
                    // Pads with leading zeros to the total's width; for example, total 12345 and
                    // count 7 show 00007.
                    if(scount.length() < stotal.length()){
                        for(int i = scount.length(); i < stotal.length(); i++){
                            scount = "0" + scount;
                        }
                    }
                    total_tv.setText( scount);
                    break;
            }
        }
    };

    //显示计数
    private void showTotal(){
        // The counter's start is shown first, so a total of 0 reads 0. The thread only posts ticks;
        // the handler changes count on the main thread, and the loop stops once count reaches
        // total or a newer search starts its own counter. The 1 ms sleep spaces the ticks.
        total_tv.setText(count + "");
        final int no = search;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(count < total && no == search){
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
}
