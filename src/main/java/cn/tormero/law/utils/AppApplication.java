/*
 * Application subclass that keeps one LoginInfo in memory; getLoginInfo returns null until
 * setLoginInfo has been called.
 */
package cn.tormero.law.utils;

import android.app.Application;

import cn.tormero.law.model.user.LoginInfo;

public class AppApplication extends Application {

    private LoginInfo loginInfo = null;

    public void setLoginInfo(LoginInfo info){
        this.loginInfo = info;
    }

    public LoginInfo getLoginInfo(){
        return this.loginInfo;
    }

}
