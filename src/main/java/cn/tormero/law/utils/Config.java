/*
 * Every API endpoint and the APK download address are built by appending a path to APP_URL, so
 * changing that one base address moves them all.
 */
package cn.tormero.law.utils;

public class Config {
    /**
     * Must end with a slash, because each path below is appended without one.
     */
    public static final String APP_URL = "http://law.example/";

    public static final String API_URL_USER = APP_URL + "api/user/index.ashx";
    public static final String API_URL_NOTICE = APP_URL + "api/notice.ashx";
    public static final String API_URL_REGION = APP_URL + "api/region.ashx";
    public static final String API_URL_VERSION = APP_URL + "api/version.ashx";
    public static final String API_URL_GUESTBOOK = APP_URL + "api/guestbook.ashx";
    public static final String API_URL_LAW_CLASS = APP_URL + "api/law/class.ashx";
    public static final String API_URL_CONTENT = APP_URL + "api/law/content.ashx";
    public static final String API_URL_FORUM = APP_URL + "api/forum/forum.ashx";
    public static final String API_URL_FORUM_TOPIC = APP_URL + "api/forum/topic.ashx";

    public static final String APK_URL_DOWNLOAD = APP_URL + "download/law.apk";

}
