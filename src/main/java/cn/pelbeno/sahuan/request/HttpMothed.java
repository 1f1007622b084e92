package cn.pelbeno.sahuan.request;

/**
 * HTTP method
 * 
 */
public enum HttpMothed {

	/**
	 * HTTP method: GET
	 */
	GET,

	/**
	 * HTTP method: POST
	 */
	POST,
	
	/**
	 * HTTP method: DOWNLOAD
	 */
	DOWNLOAD,
	
	/**
	 * HTTP method: UPLOAD
	 */
	UPLOAD
}
