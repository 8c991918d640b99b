package cn.tormero.law;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import cn.tormero.law.activity.MainActivity;
import cn.tormero.law.activity.user.*;
import cn.tormero.law.library.Function;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.stubs.LawServer;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.user.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    private static final String API = "http://app.example/api/user/index.ashx";

    @Test
    public void logInKeepsLoginAndRemembersAccount() {
        LoginActivity a = Screens.start(LoginActivity.class);
        ((CheckBox) a.findViewById(R.id.remeber)).setChecked(true);
        submitLogin(a, "zhangsan", "123456");
        assertOpened(a, MainActivity.class);
        LoginInfo info = User.getLoginInfo(a);
        assertEquals(1, info.userID);
        assertEquals("zhangsan", info.loginName);
        assertEquals("张三", info.realName);
        assertNotEquals("123456", User.getRememberLoginInfo(a).get("password"));

        Screens.loginAs(0, "", "");
        a = Screens.start(LoginActivity.class);
        assertEquals("zhangsan", Screens.text(a, R.id.loginname));
        assertEquals("0A1B2C3D4X5Y6Z7.8-9", Screens.text(a, R.id.password));
        Screens.click(a, R.id.login_btn);
        assertOpened(a, MainActivity.class);
        assertEquals(1, User.getLoginInfo(a).userID);
    }

    @Test
    public void logInRefusals() {
        String[][] cases = {{"zhangsan", "654321", "帐号或密码不正确"}, {"wangwu", "888888", "帐号不可用"}, {"", "", "未输入帐号或密码"}};
        for (String[] c : cases) {
            LoginActivity a = Screens.start(LoginActivity.class);
            submitLogin(a, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void newVersionIsOfferedAndDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(Environment.getExternalStorageDirectory(), "download/law.apk");
        apk.delete();
        LawServer.versionCode = 2;
        try {
            LoginActivity a = Screens.start(LoginActivity.class);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            String shown = Screens.texts(d.getWindow().getDecorView()).toString();
            assertTrue(shown, shown.contains("软件更新") && shown.contains("发现新版本"));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.settle();
            String[] storage = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);
            assertFalse(apk.exists());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            a.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            Screens.settle();
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/law.apk")), Files.readAllBytes(apk.toPath()));
        } finally {
            LawServer.versionCode = 1;
        }
    }

    @Test
    public void registerLoadsRegionsChecksInputAndLogsIn() {
        RegActivity a;
        String name = fresh();
        synchronized (LawServer.class) { // the regions have not loaded yet
            a = Screens.start(RegActivity.class);
            Screens.type(a, R.id.password, "abcd");
            for (String[] c : new String[][]{{"a b", "帐号格式不正确"}, {name, "未选择所在城市"}}) {
                Screens.type(a, R.id.loginname, c[0]);
                Screens.click(a, R.id.reg_btn);
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            }
        }
        Screens.settle();
        Spinner province = a.findViewById(R.id.province), city = a.findViewById(R.id.city);
        assertTrue(items(province).contains("江苏省"));
        Screens.click(a, R.id.reg_btn);
        assertEquals("未选择所在城市", ShadowToast.getTextOfLatestToast());
        Screens.type(a, R.id.email, "li.si@example.info");
        province.setSelection(items(province).indexOf("江苏省"));
        Screens.settle();
        assertTrue(items(city).containsAll(List.of("南京市", "苏州市")));
        city.setSelection(items(city).indexOf("苏州市"));
        Screens.settle();
        Screens.click(a, R.id.reg_btn);
        assertOpened(a, MainActivity.class);
        LoginInfo info = User.getLoginInfo(a);
        assertEquals(name, info.loginName);
        assertTrue(info.userID > 3);
    }

    @Test
    public void userCentreGreetsAndLogsOut() {
        Screens.loginAs(1, "zhangsan", "");
        assertEquals("您好，zhangsan！", Screens.text(Screens.start(UserActivity.class), R.id.username));
        Screens.loginAs(1, "zhangsan", "张三");
        UserActivity a = Screens.start(UserActivity.class);
        assertEquals("您好，张三！", Screens.text(a, R.id.username));
        ListView menu = a.findViewById(R.id.list);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(Screens.row(menu, i).get("text"));
        assertEquals(List.of("个人信息", "留言反馈", "友情赞助", "修改密码", "关于我们", "注销登录"), entries);
        Screens.tap(menu, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertOpened(a, LoginActivity.class);
        assertEquals(0, User.getLoginInfo(a).userID);
    }

    @Test
    public void profileLoadsAndSaves() throws Exception {
        String name = fresh();
        int id = register(name, "测试", "13900000000", "330200");
        Screens.loginAs(id, name, "测试");
        ProfileActivity a = Screens.start(ProfileActivity.class);
        Screens.settle();
        assertEquals("测试", Screens.text(a, R.id.realname));
        assertEquals("13900000000", Screens.text(a, R.id.tel));
        assertEquals("宁波市", ((Spinner) a.findViewById(R.id.city)).getSelectedItem());
        Screens.type(a, R.id.tel, "1390000");
        Screens.click(a, R.id.save);
        assertEquals("电话格式不正确", ShadowToast.getTextOfLatestToast());
        Screens.type(a, R.id.realname, "改名");
        Screens.type(a, R.id.tel, "13911112222");
        Screens.type(a, R.id.email, "zhang.san@example.info");
        Screens.click(a, R.id.save);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("改名", User.getLoginInfo(a).realName);
        HashMap<String, String> v = new HashMap<>();
        v.put("userid", "" + id);
        JSONObject u = Helper.getResultInfo(Helper.httpGet(API, "get", v)).result.getJSONObject(0);
        assertEquals("改名", u.getString("real_name"));
        assertEquals("13911112222", u.getString("tel"));
        assertEquals("330200", u.getString("region_no"));
        assertEquals("zhang.san@example.info", u.getString("email"));

        String other = fresh();
        Screens.loginAs(register(other, "无地区", "", ""), other, "无地区");
        synchronized (LawServer.class) { // still loading
            a = Screens.start(ProfileActivity.class);
            assertFalse(a.findViewById(R.id.save).isEnabled());
        }
        Screens.settle();
        assertEquals("无地区", Screens.text(a, R.id.realname));
        assertTrue(a.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void passwordChange() throws Exception {
        String name = fresh();
        Screens.loginAs(register(name, "", "", "320100"), name, "");
        PasswordActivity a = Screens.start(PasswordActivity.class);
        Screens.type(a, R.id.password2, "efgh");
        Screens.type(a, R.id.password3, "efgh");
        Screens.type(a, R.id.password1, "wrong");
        Screens.click(a, R.id.save);
        assertEquals("密码修改失败", ShadowToast.getTextOfLatestToast());
        Screens.type(a, R.id.password1, "abcd");
        Screens.click(a, R.id.save);
        assertTrue(a.isFinishing());

        LoginActivity old = Screens.start(LoginActivity.class);
        submitLogin(old, name, "abcd");
        assertEquals("帐号或密码不正确", ShadowToast.getTextOfLatestToast());
        LoginActivity now = Screens.start(LoginActivity.class);
        submitLogin(now, name, "efgh");
        assertOpened(now, MainActivity.class);
    }

    @Test
    public void guestbookMessageIsPostedAndListed() throws Exception {
        String name = fresh(), text = "问题&建议 " + name;
        Screens.loginAs(register(name, "", "", "320100"), name, "");
        GuestbookActivity g = Screens.start(GuestbookActivity.class);
        Screens.type(g, R.id.content, text);
        Screens.click(g, R.id.submit);
        assertEquals("提交成功，感谢支持！", ShadowToast.getTextOfLatestToast());
        g = Screens.start(GuestbookActivity.class);
        Screens.click(g, R.id.list);
        ListView list = Screens.<GuestbookListActivity>next(g).findViewById(R.id.list);
        assertEquals(text, Screens.row(list, 0).get("content"));
    }

    @Test
    public void loginNameRule() {
        for (String ok : new String[]{"ab", "Tom2024", "a".repeat(30)}) assertTrue(ok, User.isLoginName(ok));
        for (String bad : new String[]{"", "a", "a".repeat(31), "a b", "ab_c", "张三"}) assertFalse(bad, User.isLoginName(bad));
    }

    private static void submitLogin(LoginActivity a, String name, String password) {
        Screens.type(a, R.id.loginname, name);
        Screens.type(a, R.id.password, password);
        Screens.click(a, R.id.login_btn);
    }

    private static void assertOpened(Activity from, Class<?> type) {
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<Object> items(Spinner s) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) out.add(s.getItemAtPosition(i));
        return out;
    }

    private static String fresh() {
        return "t" + System.nanoTime() % 100000000;
    }

    private static int register(String name, String realName, String tel, String regionNo) throws Exception {
        Screens.serve();
        HashMap<String, String> v = new HashMap<>();
        v.put("loginname", name);
        v.put("password", Function.MD5("abcd"));
        v.put("realname", realName);
        v.put("sex", "1");
        v.put("regionno", regionNo);
        v.put("tel", tel);
        v.put("email", "");
        v.put("company", "");
        return new JSONObject(Helper.getResultInfo(Helper.httpPost(API, "reg", v)).result.getString(0)).getInt("user_id");
    }
}
