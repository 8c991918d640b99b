/*
 * Holds one API response: code, status, message and a JSON result array.
 */
package cn.tormero.law.model;

import org.json.JSONArray;

public class APIResultInfo {
    public String code;
    public String status;
    public String msg;
    public JSONArray result;
}
