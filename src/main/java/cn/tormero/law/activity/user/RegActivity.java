/*
 * Registers a new account. Province and city spinners are filled from the region API on worker
 * threads, and the Register button validates the form and posts it on another worker thread while
 * a loading dialog is shown. Workers report to one main-thread handler by message code. Region
 * loads write the provinces or cities field before posting, and the handler only rebuilds the
 * matching spinner from that field. A successful registration stores the returned user id and
 * token as login info and opens MainActivity.
 */
package cn.tormero.law.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.util.Patterns;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import cn.tormero.law.R;
import cn.tormero.law.activity.MainActivity;
import cn.tormero.law.library.Function;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.RegionInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.model.user.UserInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.Region;
import cn.tormero.law.utils.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton back_btn;
    private Button reg_btn;
    private Spinner provinceSpinner;
    private Spinner citySpinner;

    /**
     * Codes for region loads; registration results use Constants.SUCCESS and Constants.FAIL
     * instead, so these values must differ from those, or the handler's switch labels would clash.
     */
    private final int PROVINCE_SUCCESS = 101;
    private final int CITY_SUCCESS = 102;

    /**
     * Start empty so the lists are never null; initRegion replaces them with fetched lists whose
     * first entry is a blank placeholder.
     */
    private List<RegionInfo> provinces = new ArrayList<>();
    private List<RegionInfo> cities = new ArrayList<>();

    /**
     * Created when registration starts; the handler dismisses it on every message.
     */
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reg);

        back_btn = (ImageButton) this.findViewById(R.id.back);
        back_btn.setOnClickListener(this);
        reg_btn = (Button) this.findViewById(R.id.reg_btn);
        reg_btn.setOnClickListener(this);

        provinceSpinner = (Spinner) this.findViewById(R.id.province);
        citySpinner = (Spinner) this.findViewById(R.id.city);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The position indexes provinces because the spinner's adapter was built
                        // from that list in the same order.
                        String regionNo = provinces.get(position).regionNo;
                        // The blank placeholder province yields a one-entry blank city list
                        // without a network call, so no city is chosen and userReg rejects the
                        // form.
                        if (regionNo.isEmpty()) {
                            RegionInfo regionInfo = new RegionInfo();
                            regionInfo.regionNo = "";
                            regionInfo.name = "";
                            cities = new ArrayList<>();
                            cities.add(regionInfo);
                            Message msg = new Message();
                            msg.what = CITY_SUCCESS;
                            msg.obj = cities;
                            handler.sendMessage(msg);
                        } else {
                            initRegion(provinces.get(position).regionNo);
                        }
                    }
                }).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty parent number requests the top-level provinces.
                initRegion("");
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.reg_btn:
                // Shown before the worker starts; the handler dismisses it when userReg posts its
                // result.
                dialog = Widget.showDialogLoading(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        userReg();
                    }
                }).start();
                break;
        }
    }

    /**
     * Runs on a worker thread. Checks the account name, password, optional telephone and email,
     * and chosen city in that order, stopping at the first failure. Only a fully valid form is
     * posted, and one SUCCESS or FAIL message with toast text is always sent.
     */
    private void userReg() {
        UserInfo userInfo = new UserInfo();
        // The login name is lowercased and the password trimmed before validation, so "  abc  "
        // becomes "abc", counts 3 characters and fails the 4-30 rule.
        userInfo.loginName = Function.GetEditTextValueById(this, R.id.loginname).toLowerCase();
        userInfo.password = Function.GetEditTextValueById(this, R.id.password).trim();
        userInfo.realName = Function.GetEditTextValueById(this, R.id.realname);
        userInfo.tel = Function.GetEditTextValueById(this, R.id.tel);
        userInfo.email = Function.GetEditTextValueById(this, R.id.email);
        userInfo.company = Function.GetEditTextValueById(this, R.id.company);
        userInfo.regionNo = "";

        String sex = "1";
        RadioButton radio = (RadioButton) this.findViewById(R.id.sex2);
        if (radio.isChecked()) {
            sex = "2";
        }

        // Maps the shown city name back to its regionNo; the blank placeholder leaves regionNo
        // empty, which the last check rejects.
        String cityName = citySpinner.getSelectedItem() + "";
        for (RegionInfo regionInfo : cities) {
            if (regionInfo.name.equals(cityName)) {
                userInfo.regionNo = regionInfo.regionNo;
                break;
            }
        }

        Message message = new Message();
        message.what = Constants.SUCCESS;
        message.obj = "";
        if (!User.isLoginName(userInfo.loginName)) {
            message.what = Constants.FAIL;
            message.obj = "帐号格式不正确";
        } else if (userInfo.password.isEmpty() || userInfo.password.length() < 4 || userInfo.password.length() > 30) {
            message.what = Constants.FAIL;
            message.obj = "密码为4-30个字符组成";
        } else if (!userInfo.tel.isEmpty() && !Pattern.compile("^[1]([0-9]{2})[0-9]{8}$")
                .matcher(userInfo.tel).matches()) {
            message.what = Constants.FAIL;
            message.obj = "电话格式不正确";
        } else if (!userInfo.email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(userInfo.email).matches()) {
            message.what = Constants.FAIL;
            message.obj = "邮箱格式不正确";
        } else if (userInfo.regionNo.isEmpty()) {
            message.what = Constants.FAIL;
            message.obj = "未选择所在城市";
        }

        if (message.what == Constants.SUCCESS) {
            HashMap<String, String> values = new HashMap<>();
            values.put("loginname", userInfo.loginName);
            // Only the Function.MD5 result of the password is sent, not the typed text.
            values.put("password", Function.MD5(userInfo.password));
            values.put("realname", userInfo.realName);
            values.put("sex", sex);
            values.put("regionno", userInfo.regionNo);
            values.put("tel", userInfo.tel);
            values.put("email", userInfo.email);
            values.put("company", userInfo.company);

            String result = Helper.httpPost("http://app.example/api/user/index.ashx", "reg", values);
            APIResultInfo resultInfo = Helper.getResultInfo(result);
            if (Helper.isSuccess(resultInfo.status)) {
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.loginName = userInfo.loginName;
                loginInfo.realName = userInfo.realName;
                try {
                    // The first result element is a JSON string holding user_id and token, and
                    // saving them logs the new user in. A parse error turns the result into FAIL
                    // even though the server reported success.
                    JSONObject json = new JSONObject(resultInfo.result.getString(0));
                    loginInfo.userID = json.getInt("user_id");
                    loginInfo.token = json.getString("token");
                    User.saveLoginInfo(this, loginInfo);
                } catch (JSONException e) {
                    message.what = Constants.FAIL;
                    message.obj = "自动登录异常";
                }
            } else {
                message.what = Constants.FAIL;
                // Codes -1 and -2 get a dedicated message; any other failure gets a generic one.
                if (resultInfo.code.equals("-1") || resultInfo.code.equals("-2")) {
                    message.obj = "邀请码不正确";
                } else {
                    message.obj = "注册失败";
                }
            }
        }
        handler.sendMessage(message);
    }

    /**
     * Loads the level-1 children of parentNo and prepends a blank entry with empty number and
     * name, so each spinner starts with nothing chosen. The list is stored in provinces or cities
     * here on the worker thread, and the message carries only the code. A failure posts FAIL with
     * a region-load toast.
     */
    private void initRegion(String parentNo) {
        Message message = new Message();

        HashMap<String, String> values = new HashMap<>();
        values.put("parentno", parentNo);
        values.put("level", "1");
        String result = Helper.httpGet("http://app.example/api/region.ashx", "list", values);
        APIResultInfo resultInfo = Helper.getResultInfo(result);
        if (Helper.isSuccess(resultInfo.status)) {
            List<RegionInfo> regions = Region.getList(resultInfo.result);
            RegionInfo regionInfo = new RegionInfo();
            regionInfo.regionNo = "";
            regionInfo.name = "";
            regions.add(0, regionInfo);
            if (parentNo == "") {
                message.what = PROVINCE_SUCCESS;
                provinces = regions;
            } else {
                message.what = CITY_SUCCESS;
                cities = regions;
            }
        } else {
            message.what = Constants.FAIL;
            message.obj = "地域加载错误";
        }
        handler.sendMessage(message);
    }

    /**
     * An empty list leaves the current adapter in place; after a successful initRegion the list
     * holds at least the blank entry.
     */
    private void initProvince() {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < provinces.size(); i++) {
            data.add(provinces.get(i).name);
        }
        if (data.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_dropdown_item, data);
            provinceSpinner.setAdapter(adapter);
        }
    }

    private void initCity() {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            data.add(cities.get(i).name);
        }
        if (data.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_dropdown_item, data);
            citySpinner.setAdapter(adapter);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, region loads included; dialog is null until registration
            // first starts.
            if (dialog != null) {
                dialog.dismiss();
            }
            switch (msg.what) {
                // Registration succeeded and the login info is saved, so the main screen opens and
                // this one closes.
                case Constants.SUCCESS:
                    Widget.showToast(RegActivity.this, handler, "注册成功");
                    Intent intent = new Intent(RegActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case Constants.FAIL:
                    Widget.showToast(RegActivity.this, handler, msg.obj + "");
                    break;
                case PROVINCE_SUCCESS:
                    initProvince();
                    break;
                case CITY_SUCCESS:
                    initCity();
                    break;
            }
        }
    };

}
