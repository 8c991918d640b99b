/*
 * Handles login, remembered credentials and in-app updates. onCreate fills the form from
 * remembered credentials and starts a version-check thread. The login button starts a thread that
 * runs userLogin. Both threads report to one main-thread handler, whose single switch takes the
 * local VERSION_* and DOWNLOAD* codes together with Constants.SUCCESS and FAIL, so all of these
 * codes must stay distinct. When the server reports a higher version code, the user is asked to
 * update; accepting opens a progress dialog and a thread that downloads the APK to external
 * storage and triggers installApk, which launches the installer only when the package name and
 * signatures match the running app.
 */
package cn.tormero.law.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.tormero.law.R;
import cn.tormero.law.activity.MainActivity;
import cn.tormero.law.library.Function;
import cn.tormero.law.library.Widget;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.VersionInfo;
import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.model.user.UserInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.Constants;
import cn.tormero.law.utils.Version;
import cn.tormero.law.utils.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {
    // 版本检查与下载的消息类型
    private static final int VERSION_SUCCESS = 101;
    private static final int VERSION_FAIL = 102;
    private static final int DOWNLOAD = 201;
    private static final int DOWNLOAD_FINISH = 202;

    private EditText loginname_et;
    private EditText password_et;
    private Button login_btn;
    private Button reg_btn;
    private CheckBox remember_cb;

    /**
     * Filled by the version-check thread; only its code is compared against the app's own.
     */
    private VersionInfo versionInfo = null;
    private ProgressBar progressBar;
    private Dialog downloadDialog;
    /**
     * Set by the download thread to the external storage download folder. installApk rebuilds the
     * APK path from it, so it stays null until a download has run.
     */
    private String savePath;
    private String saveFileName = "law.apk";
    /**
     * Percentage written by the download thread and read by the handler on DOWNLOAD; for example,
     * 512 of 2048 bytes gives 25.
     */
    private int progress;
    /**
     * Set by the download dialog's cancel button on the main thread and polled by the download
     * loop after each write.
     */
    private boolean cancelUpdate = false;

    private AlertDialog dialogLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        loginname_et = (EditText)findViewById(R.id.loginname);
        password_et = (EditText)findViewById(R.id.password);
        login_btn = (Button)findViewById(R.id.login_btn);
        reg_btn = (Button)findViewById(R.id.reg_btn);

        remember_cb = (CheckBox)findViewById(R.id.remeber);

        showOnClickListener clickListener = new showOnClickListener();
        login_btn.setOnClickListener(clickListener);
        reg_btn.setOnClickListener(clickListener);

        // 记住帐号
        HashMap<String, String> values = User.getRememberLoginInfo(this);
        String remember = values.get("remember");
        // When credentials are remembered, the password field holds the placeholder
        // Constants.LOGIN_REMEMBER_DEFAULT rather than a real password; userLogin recognises the
        // placeholder and substitutes the stored hash.
        if(remember.equals("remember")){
            remember_cb.setChecked(true);
            loginname_et.setText(values.get("name"));
            password_et.setText(Constants.LOGIN_REMEMBER_DEFAULT);
        }

        // 检查新版本
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                HashMap<String, String> values = new HashMap<String, String>();
                String result = Helper.httpGet("http://api.service.example/api/version.ashx", "get", values);
                APIResultInfo resultInfo = Helper.getResultInfo(result);
                if (Helper.isSuccess(resultInfo.status)) {
                    msg.what = VERSION_SUCCESS;
                    // arg1 stays 0 (no update) unless the server's code is greater than app_code,
                    // in which case it becomes 1.
                    msg.arg1 = 0;

                    try{
                        Version version = new Version();
                        versionInfo = version.GetVersionInfo(resultInfo.result.getJSONObject(0));
                        if (versionInfo != null) {
                            // The app_code string resource must parse as an integer. For example,
                            // server code 12 against app_code 11 sets arg1 to 1, while equal codes
                            // leave it at 0.
                            int current_version = Integer.parseInt(getResources().getText(R.string.app_code).toString());
                            if (versionInfo.code > current_version) {
                                // 有新版本，则提示更新
                                msg.arg1 = 1;
                            }
                        }
                    }catch(JSONException e){
                        // A JSON error on the first result object turns the VERSION_SUCCESS set
                        // above into VERSION_FAIL.
                        msg.what = VERSION_FAIL;
                    }
                } else {
                    msg.what = VERSION_FAIL;
                }

                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    // 登录
    public void userLogin() {
        // Runs on the login worker thread because it does network I/O. The message starts as FAIL
        // and becomes SUCCESS with a LoginInfo only when the server returns an unlocked user;
        // every other path sends a text reason in obj.
        Message message = new Message();
        message.what = Constants.FAIL;

        String loginName = Function.GetEditTextValueById(this, R.id.loginname).trim();
        String password = Function.GetEditTextValueById(this, R.id.password).trim();
        // 记住的是密码的 MD5，登录时原样发送
        String passwordMD5 = Function.MD5(password);
        // If the typed password equals the placeholder and the remembered flag is set, both the
        // name and the hash come from storage and override what was typed. If nothing is
        // remembered, the MD5 of the placeholder text itself is sent.
        if (password.equals(Constants.LOGIN_REMEMBER_DEFAULT)) {
            HashMap<String, String> values = User.getRememberLoginInfo(this);
            if (values.get("remember").equals("remember")) {
                loginName = values.get("name");
                passwordMD5 = values.get("password");
            }
        }

        HashMap<String, String> values = new HashMap<>();
        values.put("loginname", loginName);
        values.put("password", passwordMD5);

        String result = Helper.httpPost("http://api.service.example/api/user/index.ashx", "login", values);
        APIResultInfo resultInfo = Helper.getResultInfo(result);

        if (Helper.isSuccess(resultInfo.status)) {
            try{
                UserInfo userInfo = User.getUserInfo(resultInfo.result.getJSONObject(0));
                // A null from getUserInfo counts as bad credentials even though the status
                // succeeded.
                if(userInfo == null) {
                    message.obj = "帐号或密码不正确";
                }
                else if(userInfo.lock == 1) {
                    message.obj = "帐号不可用";
                }
                else{
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.userID = userInfo.userID;
                    loginInfo.loginName = userInfo.loginName;
                    loginInfo.realName = userInfo.realName;
                    loginInfo.token = userInfo.token;

                    message.what = Constants.SUCCESS;
                    message.obj = loginInfo;

                    // 记住帐号
                    if (remember_cb.isChecked()) {
                        User.setRememberLoginInfo(this, "remember", loginName, passwordMD5);
                    } else {
                        // Unchecked clears the stored flag, name and hash with empty strings, so
                        // the next launch does not prefill the form.
                        User.setRememberLoginInfo(this, "", "", "");
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
                message.obj = "登录失败";
            }
        } else {
            message.obj = "帐号或密码不正确";
        }
        handler.sendMessage(message);
    }

    private class showOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Activity me = LoginActivity.this;

            switch (v.getId()) {
                case R.id.reg_btn:
                    Intent intent = new Intent(LoginActivity.this, RegActivity.class);
                    startActivity(intent);
                    break;
                case R.id.login_btn:
                    String loginName = Function.GetEditTextValueById(me, R.id.loginname).trim();
                    String password = Function.GetEditTextValueById(me, R.id.password).trim();
                    // Because both values are trimmed, a whitespace-only name or password counts
                    // as empty; that case shows a toast and starts no dialog and no thread.
                    if (loginName.equals("") || password.equals("")) {
                        Toast.makeText(me, "未输入帐号或密码", Toast.LENGTH_SHORT).show();
                    } else {
                        // Set before the thread starts because both the SUCCESS and FAIL handler
                        // cases dismiss it.
                        dialogLoading = Widget.showDialogLoading(me);

                        Runnable loginTask = new Runnable() {
                            @Override
                            public void run() {
                                userLogin();
                            }
                        };
                        new Thread(loginTask).start();
                    }
                    break;
            }
        }
    }

    /**
     * Created during construction on the main thread, so it dispatches on the main looper; the
     * worker threads reach the views only through this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case VERSION_SUCCESS:
                    if (msg.arg1 == 1) {
                        showNewVersionUpdate();
                    }
                    break;
                case VERSION_FAIL:
                    Widget.showToast(LoginActivity.this, handler, "版本检查错误");
                    break;
                case DOWNLOAD:
                    // progressBar is set because showDownloadDialog inflates it before the
                    // download thread starts.
                    progressBar.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    installApk();
                    break;
                case Constants.SUCCESS:
                    dialogLoading.dismiss();

                    // 登录成功，保存用户信息，然后跳转
                    LoginInfo loginInfo = (LoginInfo) msg.obj;
                    // The login info is saved before MainActivity starts, and finish removes the
                    // login screen from the back stack.
                    User.saveLoginInfo(LoginActivity.this, loginInfo);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case Constants.FAIL:
                    dialogLoading.dismiss();
                    // msg.obj is the text reason set by userLogin; concatenating with "" turns it
                    // into a String.
                    Widget.showToast(LoginActivity.this, handler, msg.obj + "");
                    break;
            }
        }
    };

    // 新版本
    private void showNewVersionUpdate() {
        // Two-button prompt: only the positive button goes on to showDownloadDialog, and the
        // negative one just closes the prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("软件更新");
        builder.setMessage("发现新版本，是否更新？");
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    // 下载进度条
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("软件更新");

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the dialog supplies the container through setView.
        View v = inflater.inflate(R.layout.progress_update, null);
        progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The loop stops at its next check. The partial file stays on disk and
                // DOWNLOAD_FINISH is not sent, so no install starts.
                cancelUpdate = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();

        // The download starts only after the dialog is shown, so progressBar and downloadDialog
        // are already set when the thread uses them.
        downloadApk();
    }

    // 下载线程
    private void downloadApk() {
        new downloadApkThread().start();
    }

    // 下载新版本
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            // 检测写权限
            int REQUEST_EXTERNAL_STORAGE = 1;
            String[] PERMISSIONS_STORAGE = {
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            };
            int permission = ActivityCompat.checkSelfPermission(LoginActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 授权后由 onRequestPermissionsResult 重新下载
                ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                return;
            }

            try {
                // If external storage is not mounted, nothing is downloaded and the dialog is
                // simply dismissed.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    savePath = sdpath + "download";

                    URL url = new URL("http://api.service.example/download/law.apk");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();

                    // The content length is the denominator of the progress percentage.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(savePath + "/" + saveFileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];

                    while (true) {
                        int numread = is.read(buf);
                        // Progress is reported before the end-of-stream check, so the last
                        // DOWNLOAD message comes just before DOWNLOAD_FINISH. For example,
                        // 1024-byte reads of a 3000-byte file report 34, 68 and 100, then 100
                        // again when read returns -1.
                        if (numread > 0) count += numread;
                        progress = (int) (((float) count / length) * 100);
                        handler.sendEmptyMessage(DOWNLOAD);

                        if (numread <= 0) {
                            handler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        fos.write(buf, 0, numread);
                        // Cancel is checked only after a buffer has been written.
                        if (cancelUpdate) {
                            break;
                        }
                    }
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after completion, cancel, unmounted storage or a caught I/O error, but not
            // after the early return for the permission request.
            downloadDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the permission directly instead of reading requestCode or grantResults, so any
        // permission result leads here.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            downloadApk();
        } else {
            downloadDialog.dismiss();
        }
    }

    private void installApk() {
        File apkfile = new File(savePath + "/" + saveFileName);
        // Installs only if the file exists and passes the package and signature check; otherwise
        // nothing happens and no message is shown.
        if (apkfile.exists() && isSignedLikeInstalledApp(apkfile)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            // From Android N, file URIs cannot be passed to other apps, so a FileProvider content
            // URI is used, with read access granted to the installer. Its authority string must
            // match the declared provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "cn.tormero.law.fileprovider", apkfile);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkfile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    // 校验安装包的包名与签名是否与当前应用一致
    private boolean isSignedLikeInstalledApp(File apkFile) {
        PackageManager pm = getPackageManager();
        // Reads the archive's signatures without installing it. Null info, no signatures or a
        // different package name all return false.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so the APK
            // must carry the same signatures as the installed app.
            return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the running app's own package info cannot be found, the check fails.
            return false;
        }
    }
}
