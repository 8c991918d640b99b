/*
 * Plain holder for one topic reply: ids, author, content, time.
 */
package cn.tormero.law.model.forum;

public class ReplyInfo {
    public int replyID;
    public int topicID;
    public String content;
    public int userID;
    public String userName;
    public String postTime;
}
