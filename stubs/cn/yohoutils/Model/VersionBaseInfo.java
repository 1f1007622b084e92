/*
 * Small replacement for the maker's utility library (cn.yohoutils), which can't be had.
 * Written from the app's callers: the app's version name and code.
 */
package cn.yohoutils.Model;

public class VersionBaseInfo {
	public String mVerName;
	public int mVerCode;
}
