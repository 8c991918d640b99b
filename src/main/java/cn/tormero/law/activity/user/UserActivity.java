/*
 * Shows the user tab: a greeting built from the saved login, a fixed six-entry menu, and a bottom
 * navigation bar. onCreate finds the views, builds the menu list and reads the login, in that
 * order, and then wires up the bar. A menu tap looks up the tapped row's label and opens the
 * matching screen. Logging out goes through a confirmation dialog that overwrites the saved login
 * with blanks and returns to the login screen.
 */
package cn.tormero.law.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.tormero.law.R;
import cn.tormero.law.activity.AboutActivity;
import cn.tormero.law.activity.MainActivity;
import cn.tormero.law.activity.RewardActivity;
import cn.tormero.law.activity.forum.ForumActivity;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.utils.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserActivity extends AppCompatActivity {
    private ListView listView;
    private TextView username_tv;
    /**
     * Menu rows in display order, each map holding label, icon and text keys. The click handler
     * reads a row's label by list position, so this must stay the same list that was given to the
     * adapter.
     */
    private List<HashMap<String, Object>> data;
    /**
     * Login read from User when the screen starts; here it is used only for the greeting.
     */
    private LoginInfo loginInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // initMenu needs listView and initData needs username_tv, and both are found in initView,
        // so these three calls must keep this order.
        initView();
        initMenu();
        initData();

        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.footer_nav);
        // The tab is selected before the listener is attached, so marking it does not fire
        // navigation.
        navView.setSelectedItemId(R.id.footnav_user);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.footnav_law:
                        Intent intent = new Intent(UserActivity.this, MainActivity.class);
                        UserActivity.this.startActivity(intent);
                        UserActivity.this.finish();
                        break;
                    case R.id.footnav_forum:
                        intent = new Intent(UserActivity.this, ForumActivity.class);
                        UserActivity.this.startActivity(intent);
                        UserActivity.this.finish();
                        break;
                }
                // Returning false leaves the bar's highlighted item unchanged. The law and forum
                // tabs finish this activity anyway, and tapping the user tab matches no case and
                // does nothing.
                return false;
            }
        });
    }

    private void initView(){
        username_tv = (TextView) findViewById(R.id.username);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label, not the position, picks the target, so rows can be reordered in
                // initMenu without changing this switch. A label with no case falls through and
                // does nothing.
                String label = (String) data.get(position).get("label");
                Intent intent;
                switch (label){
                    case "profile":
                        intent = new Intent(UserActivity.this, ProfileActivity.class);
                        UserActivity.this.startActivity(intent);
                        break;
                    case "guestbook":
                        intent = new Intent(UserActivity.this, GuestbookActivity.class);
                        UserActivity.this.startActivity(intent);
                        break;
                    case "reward":
                        intent = new Intent(UserActivity.this, RewardActivity.class);
                        UserActivity.this.startActivity(intent);
                        break;
                    case "password":
                        intent = new Intent(UserActivity.this, PasswordActivity.class);
                        UserActivity.this.startActivity(intent);
                        break;
                    case "about":
                        intent = new Intent(UserActivity.this, AboutActivity.class);
                        UserActivity.this.startActivity(intent);
                        break;
                    case "exit":
                        exitLogin();
                        break;
                }
            }
        });
    }

    private void initData(){
        loginInfo = User.getLoginInfo(this);
        // Greets by real name and falls back to the login name when the real name is empty. For
        // example, realName "" and loginName "abc" give 您好，abc！.
        username_tv.setText("您好，" + (loginInfo.realName.isEmpty() ? loginInfo.loginName : loginInfo.realName) + "！");
    }

    private void initMenu(){
        data = new ArrayList<>();

        HashMap<String, Object> item;
        String[] from;
        SimpleAdapter adapter;

        item = new HashMap<>();
        item.put("label", "profile");
        item.put("icon", R.drawable.ic_user_profile);
        item.put("text", "个人信息");
        data.add(item);

        item = new HashMap<>();
        item.put("label", "guestbook");
        item.put("icon", R.drawable.ic_guestbook);
        item.put("text", "留言反馈");
        data.add(item);

        item = new HashMap<>();
        item.put("label", "reward");
        item.put("icon", R.drawable.icon_hands);
        item.put("text", "友情赞助");
        data.add(item);

        item = new HashMap<>();
        item.put("label", "password");
        item.put("icon", R.drawable.ic_password);
        item.put("text", "修改密码");
        data.add(item);

        item = new HashMap<>();
        item.put("label", "about");
        item.put("icon", R.drawable.ic_about);
        item.put("text", "关于我们");
        data.add(item);

        item = new HashMap<>();
        item.put("label", "exit");
        item.put("icon", R.drawable.ic_exit);
        item.put("text", "注销登录");
        data.add(item);

        // Only icon and text are bound, to R.id.icon and R.id.text in item_user_menu. The label
        // stays in each map for the click handler.
        from = new String[]{"icon", "text"};
        adapter = new SimpleAdapter(this, data, R.layout.item_user_menu, from, new int[]{R.id.icon, R.id.text});
        listView.setAdapter(adapter);
    }

    /**
     * Asks before logging out; the cancel button does nothing beyond closing the dialog.
     */
    private void exitLogin(){
        new AlertDialog.Builder(this)
            .setTitle("确认")
            .setMessage("确认注销当前登录账号？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Saving a blank login (id 0 and empty strings) and clearing the remembered
                    // credentials replaces the stored session rather than deleting it.
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.userID = 0;
                    loginInfo.loginName = "";
                    loginInfo.realName = "";
                    loginInfo.token = "";
                    User.saveLoginInfo(UserActivity.this, loginInfo);
                    User.setRememberLoginInfo(UserActivity.this, "", "", "");
                    Intent intent = new Intent(UserActivity.this, LoginActivity.class);
                    UserActivity.this.startActivity(intent);
                    // Finishing removes this screen, so back does not return to this user page
                    // after logout.
                    UserActivity.this.finish();
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
        .show();
    }

}
