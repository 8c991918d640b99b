/*
 * Plain holder for one guestbook entry: ids, content, memo, post time.
 */
package cn.tormero.law.model;

public class GuestbookInfo {
    public int guestbookID;
    public int userID;
    public String content;
    public String memo;
    public String postTime;
}
