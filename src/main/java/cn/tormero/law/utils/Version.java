/*
 * Builds a VersionInfo from the "code" and "version" keys of a JSON object.
 */
package cn.tormero.law.utils;

import cn.tormero.law.model.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
    /**
     * JSON errors are swallowed; a missing "code" returns code 0 and version null.
     */
    public VersionInfo GetVersionInfo(JSONObject json){
        VersionInfo versionInfo = null;
        try {
            versionInfo = new VersionInfo();
            versionInfo.code = json.getInt("code");
            versionInfo.version = json.getString("version");
        } catch (JSONException e) {}
        return versionInfo;
    }
}
