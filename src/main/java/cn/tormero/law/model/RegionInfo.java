/*
 * Region number and name, filled from JSON by Region.getRegionInfo.
 */
package cn.tormero.law.model;

public class RegionInfo {
    public String regionNo;
    public String name;
}
