/*
 * Reads law class entries, each with a class_no and a name, from JSON into ClassInfo objects.
 */
package cn.tormero.law.utils.law;

import cn.tormero.law.model.law.ClassInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Class {
	
	public static ClassInfo getClassInfo(JSONObject json)
	{
		ClassInfo classInfo = null;
		// The object is created before any key is read, so a missing name still returns it with
		// classNo set. Errors here are dropped silently.
		try 
		{
			classInfo = new ClassInfo();
			classInfo.classNo = json.getString("class_no");
			classInfo.name = json.getString("name");
		} 
		catch (JSONException e) {}
		return classInfo;
	}
	
	public static List<ClassInfo> getList(JSONArray array)
	{
		List<ClassInfo> classes = new ArrayList<ClassInfo>();
		for(int i=0; i<array.length(); i++)
		{
			try 
			{
				ClassInfo classInfo = getClassInfo(array.getJSONObject(i));
				classes.add(classInfo);
			} 
			catch (JSONException e) {}
		}
		return classes;
	}
	
}
