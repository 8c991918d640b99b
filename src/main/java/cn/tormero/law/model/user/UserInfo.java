/*
 * Plain holder for a full user record: login, password, profile fields, sex and lock flags, and
 * token.
 */
package cn.tormero.law.model.user;

public class UserInfo{
    public int userID;
    public String loginName;
    public String password;
    public String realName;
    public String company;
    public String regionNo;
    public String tel;
    public String email;
    public byte sex;
    public byte lock;
    public String token;
}
