/*
 * Stand-in for the app's backend server (the host in IRequestConst.BASE_HOST), on the JDK's
 * com.sun.net.httpserver with its data in memory (State). start() serves it over TLS on 127.0.0.1
 * at a free port behind a CONNECT tunnel that the JVM's standard proxy setting
 * (https.proxyHost/https.proxyPort) points at (Tls), so the app's requests to its unchanged https
 * host arrive here, routed by path. It serves:
 *   BASE_MODULE + <endpoint>  the API: form or multipart POST (query fields too), answered with
 *                             the envelope {"status":1|0,"code":..,"message":..,"data":..};
 *   /files/<name>[-WxH.1]     uploaded and seeded files (the size suffix gives the same bytes);
 *   /share/.., /page/..       the small web pages that share and find-page links open.
 * Endpoint groups live in their own classes (CommonApi, PassportApi, ...), each registering its
 * paths with handle(path, handler).
 */
package sahuan.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import cn.pelbeno.sahuan.request.IRequestConst;

public class SahuanServer {

	/** One endpoint: gives the answer's data (a JSONObject, a JSONArray or null) or refuses. */
	public interface Handler {
		Object handle(Call call) throws ApiError;
	}

	/** The app's server host, e.g. "www.app-server.example". */
	public static final String HOST = URI.create(IRequestConst.BASE_HOST).getHost();

	private final State mState = new State();
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();
	private Tls mTls;
	private ExecutorService mExecutor;

	public SahuanServer() {
		Seed.fill(mState);
		new CommonApi().register(this);
		new PassportApi().register(this);
		new UserApi().register(this);
		new ActivityApi().register(this);
		new BrowseApi().register(this);
		new LiveApi().register(this);
		new OrderApi().register(this);
		new PublishApi().register(this);
	}

	/** Makes path (relative to the app's BASE_URL, e.g. "common/init") answer with the handler. */
	public void handle(String path, Handler handler) {
		mHandlers.put(path, handler);
	}

	public State state() {
		return mState;
	}

	public int port() {
		return mTls.port();
	}

	/** Listens on 127.0.0.1 at a free port and sends the JVM's https traffic here (Tls). */
	public SahuanServer start() {
		mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "SahuanServer");
				t.setDaemon(true);
				return t;
			}
		});
		mTls = Tls.open(new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		}, mExecutor);
		System.out.println("[SahuanServer] listening on 127.0.0.1:" + port() + " for " + IRequestConst.BASE_HOST);
		return this;
	}

	/** Stops listening and puts the proxy and TLS settings back as they were. */
	public void stop() {
		if (mTls != null) {
			mTls.close();
			mExecutor.shutdownNow();
			mTls = null;
		}
	}

	// ---- Serving ------------------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			}
			String path = uri.getPath();
			if (!host.equalsIgnoreCase(HOST) && !host.equals("127.0.0.1") && !host.equals("localhost")) {
				send(ex, 502, "text/plain; charset=utf-8", ("no route to " + host).getBytes("UTF-8"));
			} else if (path.startsWith(IRequestConst.BASE_MODULE)) {
				api(ex, path.substring(IRequestConst.BASE_MODULE.length()), uri.getRawQuery());
			} else if (path.startsWith("/files/")) {
				State.StoredFile f;
				synchronized (mState) {
					f = mState.file(path.substring("/files/".length()));
				}
				if (f == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, f.contentType, f.data);
				}
			} else {
				String html;
				synchronized (mState) {
					html = CommonApi.page(mState, path);
				}
				if (html == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String method, String rawQuery) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		Handler h = mHandlers.get(method);
		JSONObject answer;
		synchronized (mState) {
			Call call = new Call(mState, method, ex.getRequestHeaders(), rawQuery, body);
			if (h == null) {
				answer = envelope(0, ApiError.NOT_FOUND, "没有这个接口：" + method, null);
			} else {
				try {
					Object data = h.handle(call);
					answer = envelope(1, "0", call.message, data);
				} catch (ApiError e) {
					answer = envelope(0, e.code, e.getMessage(), null);
				}
			}
		}
		System.out.println("[SahuanServer] " + method + " -> " + answer.optString("status") + " "
				+ answer.optString("code") + " " + answer.optString("message"));
		send(ex, h == null ? 404 : 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
	}

	private static JSONObject envelope(int status, String code, String message, Object data) {
		if (data != null && !(data instanceof JSONObject) && !(data instanceof JSONArray)) {
			throw new IllegalArgumentException("data must be a JSON object or array: " + data);
		}
		return Json.obj("status", status, "code", code, "message", message, "data", data);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
