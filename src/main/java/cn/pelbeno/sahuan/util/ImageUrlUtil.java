package cn.pelbeno.sahuan.util;

import cn.yohoutils.StringUtil;

public class ImageUrlUtil {
	public static String getHeadImageUrl(String srcUrl) {
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			if (!StringUtil.isEmpty(srcUrl)) {
				String size = "0200x0200";
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}

		} else {
			url = srcUrl;
		}
		return url;
	}

	/**
	 * iSize 1 picks 0640x0486 and any other value 0200x0200; non-web paths are returned unchanged.
	 */
	public static String getTravelImageUrl(String srcUrl, int iSize) {
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			String size;
			if (!StringUtil.isEmpty(srcUrl)) {
				size = "0200x0200";
				if (iSize == 1) {
					size = "0640x0486";
				}
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}
		} else {
			url = srcUrl;
		}
		return url;
	}

	/**
	 * iSize 1 picks 0640x0640 and any other value 0200x0200; non-web paths become file URLs.
	 */
	public static String getLiveImageUrl(String srcUrl, int iSize) {
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			String size;
			if (!StringUtil.isEmpty(srcUrl)) {
				size = "0200x0200";
				if (iSize == 1) {
					size = "0640x0640";
				}
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}
		} else {
			url = "file:///" + srcUrl;
		}
		return url;
	}

	/* 720 像素高度480 */
	public static String getUserBgImage_720(String srcUrl, int iSize) {
		// iSize 0 returns a web URL without a size, and any other value appends 0720x0480.
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			String size;
			if (iSize != 0 && !StringUtil.isEmpty(srcUrl)) {
				size = "0720x0480";
				if (iSize == 1) {
					size = "0720x0480";
				}
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}
		} else {
			url = "file:///" + srcUrl;
		}
		return url;
	}

	/*
	 * 720 像素 高度400
	 */
	public static String getUserBgImage_600(String srcUrl, int iSize) {
		// Works like getUserBgImage_720 but appends 0720x0400.
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			String size;
			if (iSize != 0 && !StringUtil.isEmpty(srcUrl)) {
				size = "0720x0400";
				if (iSize == 1) {
					size = "0720x0400";
				}
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}
		} else {
			url = "file:///" + srcUrl;
		}
		return url;
	}

	/* 450像素高度240 */
	public static String getUserBgImage_450(String srcUrl) {
		// Always appends 0450x0240 to web URLs, and non-web paths become file URLs.
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			String size;
			if (!StringUtil.isEmpty(srcUrl)) {
				size = "0450x0240";
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}
		} else {
			url = "file:///" + srcUrl;
		}
		return url;
	}

	public static String getTravelPhoto_400(String srcUrl) {
		// Always appends 0640x0640 to web URLs, and non-web paths become file URLs.
		String url;
		if (srcUrl == null) {
			url = null;
		} else if (srcUrl.startsWith("http://") || srcUrl.startsWith("https://")) {
			url = srcUrl;
			if (!StringUtil.isEmpty(srcUrl)) {
				String size = "0640x0640";
				String type = "1";
				url = srcUrl + "-" + size + "." + type;
			}
		} else {
			url = "file:///" + srcUrl;
		}
		return url;
	}
}
