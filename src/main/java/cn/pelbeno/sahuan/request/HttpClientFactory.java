/*
 * Static-only factory; each instance() call returns a new HttpApacheClientExecutor as the
 * HttpClient.
 */
package cn.pelbeno.sahuan.request;

/**
 * 网络操作框架工厂方法
 * 
 */
public class HttpClientFactory {
	private HttpClientFactory() {
	}

	/**
	 * 取得网络操作框架
	 */
	public static HttpClient instance() {

		return new HttpApacheClientExecutor();

	}
}
