/*
 * Turns guestbook messages into GuestbookInfo objects, one at a time or for a whole JSON array.
 * The content and memo pass through Function.JsonDeCode.
 */
package cn.tormero.law.utils.user;

import cn.tormero.law.library.Function;
import cn.tormero.law.model.GuestbookInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guestbook {
	
	public static List<GuestbookInfo> getList(JSONArray array)
	{
		List<GuestbookInfo> guestbooks = new ArrayList<GuestbookInfo>();
		
		for(int i=0; i<array.length(); i++)
		{
			// Elements that are not JSON objects are logged and skipped.
			try 
			{
				GuestbookInfo guestbookInfo = getGuestbookInfo(array.getJSONObject(i));
				guestbooks.add(guestbookInfo);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return guestbooks;
	}
	
	public static GuestbookInfo getGuestbookInfo(JSONObject json)
	{
		GuestbookInfo guestbookInfo = new GuestbookInfo();
		
		// Keys are read in order, so one missing key leaves the following fields unset, while the
		// partly filled entry is still returned.
		try 
		{
			guestbookInfo.guestbookID = json.getInt("guestbook_id");
			guestbookInfo.userID = json.getInt("user_id");
			guestbookInfo.content = Function.JsonDeCode(json.getString("content"));
			guestbookInfo.postTime = json.getString("post_time");
			guestbookInfo.memo = Function.JsonDeCode(json.getString("memo"));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return guestbookInfo;
	}
	
}
