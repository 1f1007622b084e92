/*
 * Defines the contract a network backend fulfils: it issues GET, POST and upload requests
 * described by an HttpParam, delivers their results to an HttpResponse, and can copy a URL's
 * content into a file. Separately, a HttpClientListener may be registered to receive low-level
 * events such as headers, data chunks, completion and errors. Each event passes the client back,
 * so one listener can serve several clients.
 */
package cn.pelbeno.sahuan.request;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 网络访问框架定义
 */
public interface HttpClient {

	/**
	 * Streaming event callbacks; onData hands over a slice of a buffer marked by offset and
	 * length, so receivers must read only within those bounds.
	 */
	interface HttpClientListener {

		/**
		 * HTTP返回错误
		 * 
		 * @param client
		 * @param throwable
		 *            异常
		 */
		void onError(HttpClient client, Throwable throwable);

		/**
		 * 连接请求已完成时调用
		 * 
		 * @param client
		 */
		void onComplete(HttpClient client);

		/**
		 * 收到HTTP的返回头
		 * 
		 * @param client
		 * @param headers
		 */
		void onHeaders(HttpClient client, Map<String, List<String>> headers);

		/**
		 * 收到数据
		 * 
		 * @param client
		 * @param data
		 * @param offset
		 * @param length
		 */
		void onData(HttpClient client, byte[] data, int offset, int length);
	}

	/**
	 * 设置对HTTP事件的监听
	 * 
	 * @param listener
	 */
	void setListener(HttpClientListener listener);

	/**
	 * HTTP Get操作
	 * 
	 * @param paraHttpParam
	 *            HTTP参数
	 * @param paraHttpResponse
	 *            HTTP相应处理
	 * */
	void get(HttpParam paraHttpParam, HttpResponse paraHttpResponse);

	/**
	 * HTTP Post请求
	 * 
	 * @param paraHttpParam
	 *            HTTP参数
	 * @param paraHttpResponse
	 *            HTTP相应处理
	 * */
	void post(HttpParam paraHttpParam, HttpResponse paraHttpResponse);

	/**
	 * Same as post, with an extra flag marking the body as a file post; how the flag shapes the
	 * request is decided by the implementing class.
	 */
	void post(HttpParam httpParam, HttpResponse paraHttpResponse, boolean isPostFile);

	/**
	 * HTTP上传文件处理
	 * 
	 * @param paraHttpParam
	 *            HTTP参数
	 * @param paraHttpResponse
	 *            HTTP相应处理
	 * */
	void uploadFile(HttpParam paraHttpParam, HttpResponse paraHttpResponse);

	/**
	 * 取得Listener
	 */
	HttpClientListener getListener();
	
	/**
	 * 将srcUrl的内容保存到targetFile
	 */
	void save(String srcUrl, File targetFile) throws IOException;
}
