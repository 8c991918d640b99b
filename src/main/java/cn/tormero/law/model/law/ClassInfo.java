/*
 * Plain holder for one law class: its number and name.
 */
package cn.tormero.law.model.law;

public class ClassInfo {
    public String classNo;
    public String name;
}
