/*
 * Shows and edits the signed-in user's profile. The user record and the province list are fetched
 * on worker threads, and a watcher thread waits until both, plus a city list, have arrived before
 * the form is filled. Every worker reports back only by posting a Message to the shared handler,
 * which runs on the main thread, stores the result in a field and raises the matching volatile
 * flag that the watcher polls. Once the form is shown, picking a province reloads the city
 * spinner. Save validates the fields off the main thread, posts the update, and re-enables the
 * button when the outcome arrives.
 */
package cn.tormero.law.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import cn.tormero.law.R;
import cn.tormero.law.library.Function;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.RegionInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.model.user.UserInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Region;
import cn.tormero.law.utils.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

public class ProfileActivity extends AppCompatActivity {
    private ImageButton back_btn;
    private Button save_btn;

    private LoginInfo loginInfo;
    private UserInfo userInfo;

    private Spinner province_sp;
    private Spinner city_sp;

    private EditText realname_ev;
    private EditText tel_ev;
    private EditText email_ev;
    private RadioButton sex1_rb;
    private RadioButton sex2_rb;
    private EditText company_ev;

    /**
     * Message codes read by handler; each background task finishes by posting one of these.
     */
    private final int INIT_FINISH = 100;
    private final int INIT_USER_SUCCESS = 101;
    private final int INIT_FAIL = 102;
    private final int INIT_PROVINCE_SUCCESS = 103;
    private final int INIT_CITY_SUCCESS = 104;
    private final int SAVE_SUCCESS = 105;
    private final int SAVE_FAIL = 106;

    /**
     * Set only by the handler on the main thread and polled by the watcher thread, hence volatile;
     * all three must be true before the form is shown.
     */
    private volatile boolean INIT_PROVINCE = false;
    private volatile boolean INIT_CITY = false;
    private volatile boolean INIT_USER = false;
    /**
     * 0 until the watcher has started the city load, then 1, so the load starts once even though
     * the loop repeats every 500 ms; only the watcher thread reads or writes it.
     */
    private int INIT_CITY_FLAG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        initView();
        initData();

        // Wait until user, provinces and cities are loaded, then show the form; stop if the screen closes first
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Checked first so the loop ends when the activity is closing, including after
                    // INIT_FAIL calls finish().
                    if (isFinishing()) return;
                    if (INIT_USER && INIT_PROVINCE && INIT_CITY) break;

                    // Loading the cities needs userInfo.regionNo, so it starts only after the user
                    // record has arrived.
                    if (INIT_USER && INIT_CITY_FLAG == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The first three characters of regionNo give the province, e.g. a
                                // regionNo of "123456" loads the cities under "123".
                                if (userInfo.regionNo.length() >= 3) {
                                    initRegionData(userInfo.regionNo.substring(0, 3));
                                } else {
                                    // No province yet: an empty city list; picking a province loads its cities
                                    handler.obtainMessage(INIT_CITY_SUCCESS, new ArrayList<RegionInfo>()).sendToTarget();
                                }
                            }
                        }).start();
                        INIT_CITY_FLAG = 1;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                // Sent through the handler so showData runs on the main thread, where views may be
                // touched.
                Message msg = new Message();
                msg.what = INIT_FINISH;
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void initView() {
        realname_ev = (EditText) this.findViewById(R.id.realname);
        tel_ev = (EditText) this.findViewById(R.id.tel);
        email_ev = (EditText) this.findViewById(R.id.email);
        sex1_rb = (RadioButton) this.findViewById(R.id.sex1);
        sex2_rb = (RadioButton) this.findViewById(R.id.sex2);
        company_ev = (EditText) this.findViewById(R.id.company);

        back_btn = (ImageButton) this.findViewById(R.id.back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        save_btn = (Button) this.findViewById(R.id.save);
        save_btn.setEnabled(false);// enabled once the form is shown
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the save result arrives; the handler re-enables it on both
                // SAVE_SUCCESS and SAVE_FAIL, so saves cannot overlap.
                save_btn.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveData();
                    }
                }).start();
            }
        });

        city_sp = (Spinner) this.findViewById(R.id.city);
        province_sp = (Spinner) this.findViewById(R.id.province);
        // Each selection fetches that province's cities on a worker thread; they arrive as a later
        // INIT_CITY_SUCCESS and rebuild the city spinner.
        province_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initRegionData(provinces.get(position).regionNo);
                    }
                }).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initData() {
        // Read before the threads start because initUserData needs loginInfo.userID.
        loginInfo = User.getLoginInfo(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty parent number requests the top-level list, which initRegionData reports
                // as INIT_PROVINCE_SUCCESS.
                initRegionData("");
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                initUserData();
            }
        }).start();
    }

    /**
     * Called only from worker threads. Fetches the level-1 children of parentNo and posts them as
     * provinces when parentNo is empty, otherwise as cities; a non-success status posts INIT_FAIL,
     * which closes the screen.
     */
    private void initRegionData(String parentNo) {
        Message msg = new Message();

        HashMap<String, String> values = new HashMap<>();
        values.put("parentno", parentNo);
        values.put("level", "1");
        String result = Helper.httpGet("http://app.example/api/region.ashx", "list", values);
        APIResultInfo resultInfo = Helper.getResultInfo(result);
        if (Helper.isSuccess(resultInfo.status)) {
            if (parentNo.isEmpty()) {
                msg.what = INIT_PROVINCE_SUCCESS;
            } else {
                msg.what = INIT_CITY_SUCCESS;
            }
            msg.obj = Region.getList(resultInfo.result);
        } else {
            msg.what = INIT_FAIL;
        }
        handler.sendMessage(msg);
    }

    /**
     * Posts the first element of the result array as a UserInfo; a non-success status or a JSON
     * error posts INIT_FAIL. The local userInfo reaches the field only through the handler.
     */
    private void initUserData() {
        Message msg = new Message();
        HashMap<String, String> values = new HashMap<>();
        values.put("userid", "" + loginInfo.userID);
        String result = Helper.httpGet("http://app.example/api/user/index.ashx", "get", values);
        APIResultInfo resultInfo = Helper.getResultInfo(result);

        if (Helper.isSuccess(resultInfo.status)) {
            try {
                UserInfo userInfo = User.getUserInfo(resultInfo.result.getJSONObject(0));
                msg.what = INIT_USER_SUCCESS;
                msg.obj = userInfo;
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = INIT_FAIL;
            }
        } else {
            msg.what = INIT_FAIL;
        }
        handler.sendMessage(msg);
    }

    private List<RegionInfo> provinces = null;
    private List<RegionInfo> cities = null;

    /**
     * Runs on the main thread after INIT_FINISH, so provinces, cities and userInfo are all set;
     * the province is matched on 3 characters of regionNo and the city on 6.
     */
    private void showData() {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < provinces.size(); i++) {
            data.add(provinces.get(i).name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_dropdown_item, data);
        province_sp.setAdapter(adapter);
        setCheckedItem(provinces, province_sp, 3);

        // Builds the city spinner from the list the watcher loaded for the user's current
        // province.
        initCity();

        realname_ev.setText(userInfo.realName);
        tel_ev.setText(userInfo.tel);
        email_ev.setText(userInfo.email);
        company_ev.setText(userInfo.company);
        // Any sex value other than 1 checks the second radio button.
        if (userInfo.sex == 1) {
            sex1_rb.setChecked(true);
        } else {
            sex2_rb.setChecked(true);
        }
        save_btn.setEnabled(true);
    }

    private void initCity() {
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            data.add(cities.get(i).name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_dropdown_item, data);
        city_sp.setAdapter(adapter);
        setCheckedItem(cities, city_sp, 6);
    }

    /**
     * Selects the entry whose regionNo equals the first len characters of the user's regionNo. For
     * regionNo "123456", len 3 looks for "123" and len 6 for "123456". A shorter regionNo gives an
     * empty key, and with no match the spinner keeps its default selection.
     */
    private void setCheckedItem(List<RegionInfo> regions, Spinner spinner, int len) {
        String no = "";
        if (userInfo.regionNo.length() >= len) {
            no = userInfo.regionNo.substring(0, len);
        }
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).regionNo.equals(no)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Runs on the worker thread started by Save. Builds a new local UserInfo from the form, so the
     * userInfo field keeps the loaded values. It validates, posts the update, and always ends by
     * sending one SAVE_SUCCESS or SAVE_FAIL message.
     */
    private void saveData() {
        Message msg = new Message();
        msg.what = SAVE_SUCCESS;

        UserInfo userInfo = new UserInfo();
        userInfo.userID = loginInfo.userID;
        userInfo.realName = Function.GetEditTextValueById(this, R.id.realname);
        userInfo.tel = Function.GetEditTextValueById(this, R.id.tel);
        userInfo.email = Function.GetEditTextValueById(this, R.id.email);
        userInfo.company = Function.GetEditTextValueById(this, R.id.company);

        // Sent as "2" only when the second radio button is checked, otherwise "1".
        String sex = "1";
        RadioButton radio = (RadioButton) this.findViewById(R.id.sex2);
        if (radio.isChecked()) {
            sex = "2";
        }
        userInfo.regionNo = "";
        // The region is found by matching the selected city's display name in cities; with no
        // match regionNo stays empty and is sent empty.
        String cityName = city_sp.getSelectedItem() + "";
        for (RegionInfo regionInfo : cities) {
            if (regionInfo.name.equals(cityName)) {
                userInfo.regionNo = regionInfo.regionNo;
                break;
            }
        }

        // Telephone and email are optional, and empty values skip their checks. A telephone must
        // be 11 digits starting with 1, so a 10-digit value fails; only the first failing check
        // sets the message.
        if (!userInfo.tel.isEmpty() && !Pattern.compile("^[1]([0-9]{2})[0-9]{8}$")
                .matcher(userInfo.tel).matches()) {
            msg.what = SAVE_FAIL;
            msg.obj = "电话格式不正确";
        } else if (!userInfo.email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(userInfo.email).matches()) {
            msg.what = SAVE_FAIL;
            msg.obj = "邮箱格式不正确";
        }

        if (msg.what == SAVE_SUCCESS) {
            HashMap<String, String> values = new HashMap<>();
            values.put("userid", "" + userInfo.userID);
            values.put("realname", userInfo.realName);
            values.put("sex", sex);
            values.put("regionno", userInfo.regionNo);
            values.put("tel", userInfo.tel);
            values.put("email", userInfo.email);
            values.put("company", userInfo.company);

            String result = Helper.httpPost("http://app.example/api/user/index.ashx", "update", values);
            APIResultInfo resultInfo = Helper.getResultInfo(result);
            if (Helper.isSuccess(resultInfo.status)) {
                // Only realName is copied into the login info; the handler then stores it with
                // User.saveLoginInfo.
                loginInfo.realName = userInfo.realName;
                msg.obj = loginInfo;
            } else {
                msg.what = SAVE_FAIL;
                msg.obj = "保存失败，请检查后重试";
            }
        }
        handler.sendMessage(msg);
    }

    /**
     * Created on the main thread, so every view update and every write of loaded data to a field
     * happens here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_FINISH:
                    showData();
                    break;
                // A failed load closes the screen, and the watcher then sees isFinishing() and
                // stops.
                case INIT_FAIL:
                    Widget.showToast(ProfileActivity.this, handler, "数据初始化错误");
                    finish();
                    break;
                case INIT_PROVINCE_SUCCESS:
                    provinces = (List<RegionInfo>) msg.obj;
                    INIT_PROVINCE = true;
                    break;
                // The first city list only raises INIT_CITY for the watcher. Later lists come from
                // province selections and redraw the city spinner at once.
                case INIT_CITY_SUCCESS:
                    cities = (List<RegionInfo>) msg.obj;
                    if (INIT_CITY) {
                        initCity();
                    } else {
                        INIT_CITY = true;
                    }
                    break;
                case INIT_USER_SUCCESS:
                    userInfo = (UserInfo) msg.obj;
                    INIT_USER = true;
                    break;
                case SAVE_SUCCESS:
                    Widget.showToast(ProfileActivity.this, handler, "保存成功");
                    loginInfo = (LoginInfo) msg.obj;
                    User.saveLoginInfo(ProfileActivity.this, loginInfo);
                    save_btn.setEnabled(true);
                    break;
                case SAVE_FAIL:
                    Widget.showToast(ProfileActivity.this, handler, (String) msg.obj);
                    save_btn.setEnabled(true);
                    break;
            }
        }
    };
}
