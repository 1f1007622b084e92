/*
 * Implements the app's HttpClient interface on Apache HttpClient. get appends the params as a
 * UTF-8 query string, and post sends them as a url-encoded form or, for uploads, as multipart
 * inside a progress-reporting entity; all of these go through execute. execute builds a new client
 * for each call, copies the param's headers onto the request and reads the whole body. It then
 * notifies the optional listener and hands body, status and error text to
 * HttpResponse.handleResponse on the calling thread. save streams a GET into a file, and every
 * client uses a TLS socket factory that checks host names for https.
 */
package cn.pelbeno.sahuan.request;

import cn.pelbeno.sahuan.model.UploadFile;
import cn.yohoutils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HttpClient on Apache HttpClient. Each call runs on the caller's thread and hands its result to
 * HttpResponse.handleResponse. The JVM's proxy settings (https.proxyHost/https.proxyPort) apply.
 */
public class HttpApacheClientExecutor implements HttpClient {
	private static final String TAG = "HttpApacheClientExecutor";

	// No connect timeout of its own: HttpClient reports one with a ConnectTimeoutException
	// constructor that the Android runtime's older class lacks. The system's connect timeout holds.
	private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
			.setSocketTimeout(30 * 1000).build();

	/**
	 * Set through setListener and read by execute on each call; with no listener, execute skips
	 * the header map and all callbacks.
	 */
	private HttpClientListener mListener;

	public HttpApacheClientExecutor() {
	}

	@Override
	public void setListener(HttpClientListener listener) {
		mListener = listener;
	}

	@Override
	public HttpClientListener getListener() {
		return mListener;
	}

	@Override
	public void get(HttpParam httpParam, HttpResponse httpResponse) {
		String url = httpParam.getUrl();
		// Appends with & when the url already has a query, e.g. "list?a=1" with params {b: "x y"}
		// becomes "list?a=1&b=x+y".
		if (!httpParam.getParams().isEmpty()) {
			url += (url.indexOf('?') < 0 ? "?" : "&")
					+ URLEncodedUtils.format(toPairs(httpParam.getParams()), Consts.UTF_8);
		}
		execute(httpParam, new HttpGet(url), httpResponse);
	}

	@Override
	public void post(HttpParam httpParam, HttpResponse httpResponse) {
		post(httpParam, httpResponse, false);
	}

	/** A form POST, or with isPostFile the multipart upload. */
	@Override
	public void post(HttpParam httpParam, HttpResponse httpResponse, boolean isPostFile) {
		if (isPostFile) {
			uploadFile(httpParam, httpResponse);
			return;
		}
		HttpPost post = new HttpPost(httpParam.getUrl());
		// The params go out url-encoded in UTF-8, in the map's iteration order.
		post.setEntity(new UrlEncodedFormEntity(toPairs(httpParam.getParams()), Consts.UTF_8));
		execute(httpParam, post, httpResponse);
	}

	/**
	 * multipart/form-data: the form fields, then each file under its type as field name. Progress
	 * (0-100) goes to HttpResponse.handleProgressResponse while the body is sent.
	 */
	@Override
	public void uploadFile(HttpParam httpParam, HttpResponse httpResponse) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Consts.UTF_8);
		// Text parts declare UTF-8 explicitly, so non-ASCII values such as Chinese reach the
		// server intact.
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> e : httpParam.getParams().entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue(), text);
		}
		for (UploadFile f : httpParam.getFiles()) {
			// The file is opened only while the body is written, so a missing path fails inside
			// execute as an IOException rather than here.
			builder.addBinaryBody(f.getType(), new File(f.getFilePath()));
		}
		HttpPost post = new HttpPost(httpParam.getUrl());
		// Wrapping in ProgressEntity only adds progress callbacks; the bytes sent are unchanged.
		post.setEntity(new ProgressEntity(builder.build(), httpResponse));
		execute(httpParam, post, httpResponse);
	}

	/** Stores what srcUrl answers in targetFile; a non-2xx answer is an IOException. */
	@Override
	public void save(String srcUrl, File targetFile) throws IOException {
		// save has its own client and closes stream, response and client in reverse order, even
		// when the status check throws.
		CloseableHttpClient client = newClient();
		try {
			CloseableHttpResponse resp = client.execute(new HttpGet(srcUrl));
			try {
				int code = resp.getStatusLine().getStatusCode();
				// e.g. 304 or 404 throws before the file is opened, so targetFile is left as it
				// was.
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " for " + srcUrl);
				}
				OutputStream out = new FileOutputStream(targetFile);
				try {
					// A 2xx without an entity, such as 204, still creates targetFile or truncates
					// it to zero bytes.
					if (resp.getEntity() != null) {
						resp.getEntity().writeTo(out);
					}
				} finally {
					out.close();
				}
			} finally {
				resp.close();
			}
		} finally {
			client.close();
		}
	}

	/**
	 * https through TlsSocketFactory: the old org.apache.http.conn.ssl classes in the Android
	 * runtime take the place of HttpClient's own, so its TLS socket factory can't load.
	 */
	private static CloseableHttpClient newClient() {
		// Each client gets a fresh registry and a single-connection manager, so connections are
		// never shared between calls and each request opens its own socket.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new TlsSocketFactory()).build();
		return HttpClientBuilder.create().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(REQUEST_CONFIG).build();
	}

	private static List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return pairs;
	}

	/**
	 * Sends the request with the param's headers and gives the body, the HTTP status and, for a
	 * failed exchange, its reason to the HttpResponse (status 0 when no answer came).
	 */
	private void execute(HttpParam httpParam, HttpRequestBase request, HttpResponse httpResponse) {
		// setHeader replaces rather than adds, so each header name appears once with the param's
		// value.
		for (Map.Entry<String, String> h : httpParam.getHeaders().entrySet()) {
			request.setHeader(h.getKey(), h.getValue());
		}
		// body stays null when nothing could be read, so handleResponse sees null rather than an
		// empty string for a failed exchange.
		String body = null;
		int code = 0;
		String errMsg = null;
		CloseableHttpClient client = newClient();
		try {
			CloseableHttpResponse resp = client.execute(request);
			try {
				code = resp.getStatusLine().getStatusCode();
				// The reason phrase is passed on for every status; callers should decide by the
				// code.
				errMsg = resp.getStatusLine().getReasonPhrase();
				HttpEntity entity = resp.getEntity();
				// The whole body is read into memory; a missing entity gives an empty array, so
				// the listener calls below still work.
				byte[] data = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
				// getLenient returns null for a missing or unparsable Content-Type and a type may
				// carry no charset, so UTF-8 is the fallback; e.g. "text/html; charset=GBK"
				// decodes as GBK.
				ContentType type = ContentType.getLenient(entity);
				Charset charset = type != null ? type.getCharset() : null;
				body = new String(data, charset != null ? charset : Consts.UTF_8);
				if (mListener != null) {
					// Repeated header names such as Set-Cookie are grouped into one list in
					// arrival order.
					Map<String, List<String>> headers = new HashMap<String, List<String>>();
					for (Header h : resp.getAllHeaders()) {
						if (!headers.containsKey(h.getName())) {
							headers.put(h.getName(), new ArrayList<String>());
						}
						headers.get(h.getName()).add(h.getValue());
					}
					// The listener sees headers, then the whole body in one onData call, then
					// onComplete, all before handleResponse runs.
					mListener.onHeaders(this, headers);
					mListener.onData(this, data, 0, data.length);
					mListener.onComplete(this);
				}
			} finally {
				resp.close();
			}
		} catch (IOException e) {
			Logger.d(TAG, "request " + httpParam.getUrl() + " failed: " + e);
			// The exception text replaces the reason phrase; if the failure came after the status
			// line, e.g. a read error in the middle of the body, code still holds that HTTP
			// status.
			errMsg = e.getMessage();
			if (mListener != null) {
				mListener.onError(this, e);
			}
		} finally {
			try {
				// Closing the client also shuts down its connection manager, so no connection is
				// left open between calls.
				client.close();
			} catch (IOException e) {
			}
		}
		try {
			// Runs after the client is closed, for a successful exchange and an IOException alike.
			httpResponse.handleResponse(httpParam, body, code, errMsg);
		} catch (JSONException e) {
			Logger.d(TAG, "handle response error");
		}
	}

	/** TLS on the default SSLSocketFactory, with the standard host-name check (endpoint identification). */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// The socket starts unconnected; connectSocket connects it and then layers TLS on top.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			// Plain TCP connect first, with the given timeout and local address, in the same way
			// as for http.
			Socket plain = PlainConnectionSocketFactory.getSocketFactory().connectSocket(connectTimeout, sock, host,
					remoteAddress, localAddress, context);
			// The host name, not the resolved address, goes to TLS, so the certificate is checked
			// against the name the url used.
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose true: closing the TLS socket also closes the plain one underneath.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			// Without this parameter SSLSocket checks only the certificate chain, not that the
			// certificate belongs to target.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			// Handshaking here makes certificate or name errors surface as an IOException from
			// connectSocket rather than on the first write.
			ssl.startHandshake();
			return ssl;
		}
	}

	/** Counts the bytes of the body as they are written and reports the percentage sent. */
	private static class ProgressEntity extends HttpEntityWrapper {
		/**
		 * Receives the progress; the same HttpResponse later gets handleResponse from execute.
		 */
		private final HttpResponse mResponse;

		ProgressEntity(HttpEntity entity, HttpResponse response) {
			super(entity);
			mResponse = response;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// A length of zero or less means unknown, and sent() then counts bytes without
			// reporting any progress.
			final long total = getContentLength();
			super.writeTo(new FilterOutputStream(out) {
				private long mSent = 0;
				private int mLast = -1;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Writes go straight to the wrapped stream, because FilterOutputStream's own
					// array write would pass every byte through write(int) one at a time.
					out.write(b, off, len);
					sent(len);
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					sent(1);
				}

				private void sent(int n) {
					mSent += n;
					if (total <= 0) {
						return;
					}
					// Integer percent of bytes written, e.g. 25,000 of 100,000 gives 25; it
					// reaches 100 only once every byte has been written.
					int progress = (int) (mSent * 100 / total);
					// Reports only when the percent changes, so even a large file triggers at most
					// 101 callbacks, from 0 through 100.
					if (progress != mLast) {
						mLast = progress;
						try {
							mResponse.handleProgressResponse(progress);
						} catch (Exception e) {
							Logger.d(TAG, "progress callback error");
						}
					}
				}
			});
		}
	}
}
