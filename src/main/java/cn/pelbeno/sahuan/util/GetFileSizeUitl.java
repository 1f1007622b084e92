/*
 * Measures file and folder sizes in bytes and formats a byte count as B, KB, MB or GB text.
 */
package cn.pelbeno.sahuan.util;

import java.io.File;

public class GetFileSizeUitl {
	/**
	 * Returns 0 for a missing file.
	 */
	public static long getFileSizes(File f) throws Exception {
		long size = 0;
		if (f.exists()) {
			size = f.length();
		}
		return size;
	}

	// 取得文件夹大小
	public static long getFileSize(File f) {
		long size = 0;
		// listFiles gives null for a plain file or an unreadable folder, so those count as 0;
		// subfolders are summed recursively.
		File flist[] = f.listFiles();
		if (flist == null) {
			return size;
		}
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	public static String getFileSizeStr(File f) {
		final long size = getFileSize(f);
		return formatFileSize(size);
	}

	public static String formatFileSize(long fileS) {// 转换文件大小
		long kb = 1024L;
		long mb = kb * 1024L;
		long gb = mb * 1024L;
		String fileSizeString;
		// Units step by 1024 with two decimals, so 1536 gives "1.50 KB" and 1023 gives "1023 B".
		// The decimal mark follows the default locale.
		if (fileS >= gb) {
			fileSizeString = String.format("%.2f GB", Float.valueOf((float) fileS / gb));
		} else if (fileS >= mb) {
			fileSizeString = String.format("%.2f MB", Float.valueOf((float) fileS / mb));
		} else if (fileS >= kb) {
			fileSizeString = String.format("%.2f KB", Float.valueOf((float) fileS / kb));
		} else {
			fileSizeString = String.format("%d B", Long.valueOf(fileS));
		}
		return fileSizeString;
	}
}
