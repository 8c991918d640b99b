/*
 * Converts reply JSON into ReplyInfo objects, one at a time or for a whole array, with the content
 * passed through Function.JsonDeCode.
 */
package cn.tormero.law.utils.forum;

import cn.tormero.law.library.Function;
import cn.tormero.law.model.forum.ReplyInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
	public static List<ReplyInfo> getList(JSONArray array)
	{
		List<ReplyInfo> replys = new ArrayList<ReplyInfo>();
		for (int i = 0; i < array.length(); i++) 
		{
			// Elements that are not JSON objects are logged and skipped; the others are added even
			// if only partly filled.
			try 
			{
				ReplyInfo replyInfo = getReplyInfo(array.getJSONObject(i));
				replys.add(replyInfo);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return replys;
	}
	
	public static ReplyInfo getReplyInfo(JSONObject json)
	{
		ReplyInfo replyInfo = new ReplyInfo();
		// A missing or mistyped key stops reading at that point, so later fields keep their
		// defaults while the object is still returned.
		try 
		{
			replyInfo.replyID = json.getInt("reply_id");
			replyInfo.topicID = json.getInt("topic_id");
			replyInfo.userID = json.getInt("user_id");
			replyInfo.userName = json.getString("user_name");
			replyInfo.postTime = json.getString("post_time");
			replyInfo.content = Function.JsonDeCode(json.getString("content"));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return replyInfo;
	}
}
