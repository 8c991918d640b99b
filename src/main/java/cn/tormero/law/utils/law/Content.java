/*
 * Converts law content JSON into ContentInfo objects and reads a result count from the same array.
 * The text fields pass through Function.JsonDeCode.
 */
package cn.tormero.law.utils.law;

import cn.tormero.law.library.Function;
import cn.tormero.law.model.law.ContentInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content {
	
	public static ContentInfo getContentInfo(JSONObject json)
	{
		ContentInfo contentInfo = new ContentInfo();
		// Errors are ignored silently: a missing key ends reading, and the object is returned
		// partly filled.
		try 
		{
			contentInfo.contentId = json.getInt("content_id");
			contentInfo.classNo = json.getString("class_no");
			contentInfo.className = json.getString("class_name");
			contentInfo.keyword = Function.JsonDeCode(json.getString("keyword"));
			contentInfo.from = Function.JsonDeCode(json.getString("from"));
			contentInfo.fromFullName = Function.JsonDeCode(json.getString("from_fullname"));
			contentInfo.content = Function.JsonDeCode(json.getString("content"));
			contentInfo.memo = Function.JsonDeCode(json.getString("memo"));
		} 
		catch (JSONException e) {}
		return contentInfo;
	}
	
	public static List<ContentInfo> getList(JSONArray json)
	{
		List<ContentInfo> contents = new ArrayList<ContentInfo>();
		for(int i=0; i<json.length(); i++)
		{
			// Elements that are not JSON objects are dropped without logging.
			try 
			{
				ContentInfo contentInfo = getContentInfo(json.getJSONObject(i));
				contents.add(contentInfo);
			} 
			catch (JSONException e) {}
		}
		return contents;
	}

	public static int getTotal(JSONArray json)
	{
		int total = 0;
		// The total is taken from the first element only. An empty array, or one whose first item
		// lacks an integer total, returns 0.
		try 
		{
			total = json.getJSONObject(0).getInt("total");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return total;
	}
	
}
