/*
 * Sends command requests through Ajax.HttpRequest and parses the JSON reply into an APIResultInfo.
 * httpGet and httpPost build the same URL, apiUrl plus an unencoded cmd query, and pass the
 * encoded parameters separately. The returned text then goes to getResultInfo, and isSuccess
 * checks the resulting status.
 */
package cn.tormero.law.utils.API;

import cn.tormero.law.library.Ajax;
import cn.tormero.law.model.APIResultInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
	
	public static String httpGet(String apiUrl, String cmd, HashMap<String,String> values)
	{
		String urlParams = getUrlParams(values);

		String url = apiUrl + "?cmd=" + cmd;
		
		String result = Ajax.HttpRequest("GET", url, urlParams);
		return result;
	}
	
	public static String httpPost(String apiUrl, String cmd, HashMap<String,String> values)
	{
		String urlParams = getUrlParams(values);
		
		String url = apiUrl + "?cmd=" + cmd;
		
		String result = Ajax.HttpRequest("POST", url, urlParams);
		return result;
	}
	
	/**
	 * Joins entries as key=value separated by '&', URL-encoding only the values as UTF-8; keys go
	 * in raw, and the order follows HashMap iteration rather than insertion. A null value becomes
	 * the text "null", and {"q":"a b"} yields "q=a+b".
	 */
	private static String getUrlParams(HashMap<String,String> values)
	{
		String urlParams = "";
		if(values != null && values.size() > 0)
		{
			Iterator<String> paramIterator = values.keySet().iterator();

			while (paramIterator.hasNext())
			{
				if (urlParams != "")
				{
					urlParams += "&";
				}

				String key = paramIterator.next();
				try {
					urlParams += key + "=" + URLEncoder.encode(values.get(key) + "", "UTF-8");
				} catch (UnsupportedEncodingException e) {}
			}
		}
		return urlParams;
	}

	public static String getSign()
	{
		return "";
	}

	public static boolean isSuccess(String status)
	{
		if(status.equals("success"))
			return true;
		
		return false;
	}
	
	public static APIResultInfo getResultInfo(String result)
	{
		APIResultInfo resultInfo = new APIResultInfo ();
		try 
		{
			JSONObject jsonObj = new JSONObject(result);
			resultInfo.status = jsonObj.getString("status");
			resultInfo.msg = jsonObj.getString("msg");
			resultInfo.code = jsonObj.getString("code");
			if(jsonObj.has("result"))
				resultInfo.result = jsonObj.getJSONArray("result");
			else
				resultInfo.result = null;
		} 
		catch (JSONException e)
		{
			// Malformed text or a missing status, msg or code lands here and overwrites anything
			// already read, so callers get status "error" rather than a partial result.
			resultInfo.status = "error";
			resultInfo.msg = "";
			resultInfo.code = "";
			resultInfo.result = null;
		}
		
		return resultInfo;
	}
}
