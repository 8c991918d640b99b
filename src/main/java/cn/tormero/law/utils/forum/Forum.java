/*
 * Maps forum JSON objects onto ForumInfo models, either one object or a whole array, passing the
 * note through Function.JsonDeCode.
 */
package cn.tormero.law.utils.forum;

import cn.tormero.law.library.Function;
import cn.tormero.law.model.forum.ForumInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum {
	
	public static List<ForumInfo> getList(JSONArray json)
	{
		List<ForumInfo> forums = new ArrayList<ForumInfo>();
		for(int i=0; i<json.length(); i++)
		{
			try {
				// getForumInfo handles its own field errors, so this catch only logs and skips
				// elements that are not JSON objects.
				ForumInfo forumInfo = getForumInfo(json.getJSONObject(i));
				forums.add(forumInfo);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return forums;
	}
	
	public static ForumInfo getForumInfo(JSONObject json)
	{
		ForumInfo forumInfo = new ForumInfo();
		// Fields are read in order; on a missing key the earlier fields stay set, the rest keep
		// their defaults, and the object is still returned. A non-numeric active value throws
		// NumberFormatException, which this catch does not cover.
		try {
			forumInfo.forumID = json.getInt("forum_id");
			forumInfo.name = json.getString("name");
			forumInfo.note = Function.JsonDeCode( json.getString("note") );
			forumInfo.moderatorIDs = json.getString("moderator_ids");
			forumInfo.moderatorNames = json.getString("moderator_names");
			forumInfo.index = json.getInt("index");
			forumInfo.active = Byte.parseByte( json.getString("active") );
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return forumInfo;
	}
	
}
