/*
 * Signed-in user's id, names and token; UserActivity builds a blank one to log out.
 */
package cn.tormero.law.model.user;

import android.app.Application;

public class LoginInfo extends Application {
    public int userID;
    public String loginName;
    public String realName;
    public String token;
}
