/*
 * Small replacement for the maker's utility library (cn.yohoutils), which can't be had.
 * Written from the app's callers: creates a file and its parent folders.
 */
package cn.yohoutils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/** Makes the parent folders and the (empty) file; null if that fails. */
	public static File createFile(String path) {
		File f = new File(path);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (IOException e) {
			return null;
		}
		return f;
	}
}
