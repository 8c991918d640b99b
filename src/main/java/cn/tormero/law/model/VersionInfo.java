/*
 * Version code and name, filled from JSON by Version.GetVersionInfo.
 */
package cn.tormero.law.model;

public class VersionInfo {
    public int code;
    public String version;
}
