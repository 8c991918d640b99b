/*
 * Serializable holder for one forum, so it can go into a Bundle; moderator ids and names are each
 * one string.
 */
package cn.tormero.law.model.forum;

import java.io.Serializable;

public class ForumInfo implements Serializable {
    public int forumID;
    public String name;
    public String note;
    public byte active;
    public int index;
    public String moderatorIDs;
    public String moderatorNames;
}
