/*
 * Serializable holder for one forum topic, so it can go into a Bundle; participant ids are kept as
 * one string.
 */
package cn.tormero.law.model.forum;

import java.io.Serializable;

public class TopicInfo implements Serializable{
    public int topicID;
    public int forumID;
    public int userID;
    public String userName;
    public String title;
    public String content;
    public String postTime;
    public String partakeIDs;
}
