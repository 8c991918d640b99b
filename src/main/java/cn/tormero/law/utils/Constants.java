/*
 * App-wide constants; LAW_CLASS_POSITION alone is not final, so it acts as shared state that code
 * can change at run time.
 */
package cn.tormero.law.utils;

public class Constants {

    public static int LAW_CLASS_POSITION = 0;

    public static final String LOGIN_REMEMBER = "U_L";

    public static final String LOGIN_REMEMBER_DEFAULT = "0A1B2C3D4X5Y6Z7.8-9";

    public static final int REQUEST_CODE = 100;

    public static final int SUCCESS = 1;

    public static final int FAIL = 2;

}
