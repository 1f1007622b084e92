/*
 * Lists the transport choices a manager can record for its requests.
 */
package cn.pelbeno.sahuan.request;

public enum HttpChannel {
	APACHE_CLIENT,			// 2.2 以下使用
	HTTP_URL_CONNECTION,	// 2.2 以上使用
	VOLLEY,
}
