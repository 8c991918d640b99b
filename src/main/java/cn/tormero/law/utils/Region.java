/*
 * Turns a JSON array of region objects into RegionInfo objects. getList hands each element, as a
 * string, to getRegionInfo, which parses it and reads the "region_no" and "name" keys.
 */
package cn.tormero.law.utils;

import cn.tormero.law.model.RegionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {
    /**
     * The result must be non-null. If an element cannot be read, the list built so far is
     * returned.
     */
    public static List<RegionInfo> getList(JSONArray result) {
        List<RegionInfo> regions = null;
        try {
            regions = new ArrayList<>();
            for (int i = 0; i < result.length(); i++){
                regions.add(Region.getRegionInfo(result.getString(i)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return regions;
    }

    /**
     * Returns null when the text is not a JSON object. If a key is missing, it returns a
     * RegionInfo whose later fields stay null, so getList can hold such entries.
     */
    public static RegionInfo getRegionInfo(String jsonCode){
        RegionInfo regionInfo = null;
        try {
            JSONObject json = new JSONObject(jsonCode);
            regionInfo = new RegionInfo();
            regionInfo.regionNo = json.getString("region_no");
            regionInfo.name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return regionInfo;
    }
}
