/*
 * Serializable holder for one law text entry, with its class, source, keyword, content and memo,
 * so it can go into a Bundle.
 */
package cn.tormero.law.model.law;

import java.io.Serializable;

public class ContentInfo implements Serializable {
    public int contentId;
    public String className;
    public String classNo;
    public String from;
    public String fromFullName;
    public String keyword;
    public String content;
    public String memo;
}
