/*
 * Handles user data: parsing UserInfo from JSON, keeping the current LoginInfo on the
 * AppApplication instance, checking login names, and storing remembered credentials in private
 * SharedPreferences under Constants.LOGIN_REMEMBER. setRememberLoginInfo writes the three keys
 * that getRememberLoginInfo reads back.
 */
package cn.tormero.law.utils.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.model.user.UserInfo;
import cn.tormero.law.utils.AppApplication;
import cn.tormero.law.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public static UserInfo getUserInfo(JSONObject json)
	{
		UserInfo userInfo = null;
		try 
		{
			userInfo = new UserInfo();
			userInfo.userID = json.getInt("user_id");
			userInfo.loginName = json.getString("login_name");
			userInfo.realName = json.getString("real_name");
			// sex and lock are read through get().toString(), so both 1 and "1" parse to 1. A
			// non-numeric value, or one outside -128..127, throws NumberFormatException, which the
			// JSONException catch does not cover.
			userInfo.sex = Byte.parseByte( json.get("sex").toString() );
			userInfo.regionNo = json.getString("region_no");
			userInfo.tel = json.getString("tel");
			userInfo.email = json.getString("email");
			userInfo.company = json.getString("company");
			userInfo.lock = Byte.parseByte( json.get("lock").toString() );
			userInfo.token = json.getString("token");
		} 
		catch (JSONException e) {}
		return userInfo;
	}
	
	public static List<UserInfo> getList(JSONArray json)
	{
		List<UserInfo> users = new ArrayList<UserInfo>();
		for(int i=0; i<json.length(); i++)
		{
			// Elements that are not JSON objects are dropped silently, and partly parsed users are
			// still added.
			try 
			{
				UserInfo userInfo = getUserInfo(json.getJSONObject(i));
				users.add(userInfo);
			} 
			catch (JSONException e) {}
		}
		return users;
	}
	
	public static void saveLoginInfo(Context context , LoginInfo loginInfo)
	{
		// The application class must be AppApplication, or this cast throws ClassCastException;
		// getLoginInfo reads back from the same instance.
		AppApplication app = (AppApplication)context.getApplicationContext();
		app.setLoginInfo(loginInfo);
	}
	
	public static LoginInfo getLoginInfo(Context context)
	{
		AppApplication app = (AppApplication)context.getApplicationContext();
		LoginInfo loginInfo = app.getLoginInfo();
		
		return loginInfo;
	}
	
	public static boolean isLoginName(String loginName)
	{
		// Accepts only 2 to 30 ASCII letters or digits: "ab1" passes, while "a" and "a_b" fail.
		Pattern pat = Pattern.compile("^[0-9a-zA-Z]{2,30}$");
		return pat.matcher(loginName).matches();
	}
	
	public static void setRememberLoginInfo(Context context , String remember , String loginName , String password)
	{
		// The commit below writes synchronously, and its boolean result is not checked.
		SharedPreferences sp = context.getSharedPreferences(Constants.LOGIN_REMEMBER , Activity.MODE_PRIVATE);
		Editor editor = sp.edit();// 获取编辑器
		
		editor.remove("remember");
		editor.putString("remember", remember);
		editor.remove("name");
		editor.putString("name", loginName);
		editor.remove("password");
		editor.putString("password", password);
		
		// 提交修改
		editor.commit();
	}
	
	public static HashMap<String,String> getRememberLoginInfo(Context context)
	{
		HashMap<String,String> data = new HashMap<String,String>();
		SharedPreferences sp = context.getSharedPreferences(Constants.LOGIN_REMEMBER , Activity.MODE_PRIVATE);
		// A key that was never saved comes back as an empty string, so the map always holds all
		// three keys.
		data.put("remember", sp.getString("remember", ""));
		data.put("name", sp.getString("name",""));
		data.put("password",sp.getString("password",""));
		
		return data;
	}
}
