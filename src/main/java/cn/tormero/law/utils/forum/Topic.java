/*
 * Builds TopicInfo objects from topic JSON, either from one object or from an array of them.
 */
package cn.tormero.law.utils.forum;

import cn.tormero.law.library.Function;
import cn.tormero.law.model.forum.TopicInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic {
	public static List<TopicInfo> getList(JSONArray array)
	{
		List<TopicInfo> topics = new ArrayList<TopicInfo>();
		
		for (int i = 0; i < array.length(); i++) 
		{
			// Only an element that is not a JSON object is skipped here, because getTopicInfo
			// catches its own missing keys.
			try 
			{
				TopicInfo topicInfo = getTopicInfo(array.getJSONObject(i));
				topics.add(topicInfo);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return topics;
	}
	
	public static TopicInfo getTopicInfo(JSONObject json)
	{
		TopicInfo topicInfo = new TopicInfo();
		// On a JSONException the topic is returned with only the fields read up to that point.
		try 
		{
			topicInfo.topicID = json.getInt("topic_id");
			topicInfo.forumID = json.getInt("forum_id");
			topicInfo.userID = json.getInt("user_id");
			topicInfo.userName = json.getString("user_name");
			// Replaces the HTML entity with a plain space, so "a&nbsp;b" becomes "a b". The
			// content, in contrast, goes through Function.JsonDeCode.
			topicInfo.title = json.getString("title").replace("&nbsp;", " ");
			topicInfo.partakeIDs = json.getString("partake_ids");
			topicInfo.content = Function.JsonDeCode(json.getString("content"));
			topicInfo.postTime = json.getString("post_time");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return topicInfo;
	}
}
