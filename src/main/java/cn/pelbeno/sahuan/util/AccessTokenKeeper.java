/*
 * Declares one private string constant and has no other members.
 */
package cn.pelbeno.sahuan.util;

public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "android_sina_tencent";   
}
