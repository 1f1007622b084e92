/*
 * Stand-in for the app's backend server: one call to an endpoint. Holds the form fields (query,
 * url-encoded body or multipart text parts), the uploaded files, the headers, and finds the
 * caller's session; the handler sets the answer's message here.
 */
package sahuan.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;

public class Call {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** One uploaded file: its form field (the app's UploadFile type), file name and bytes. */
	public static class Part {
		public final String field;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String field, String fileName, String contentType, byte[] data) {
			this.field = field;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** The endpoint, relative to the app's BASE_URL, e.g. "common/init". */
	public final String path;
	public final State state;
	public final Headers headers;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final List<Part> files = new ArrayList<Part>();
	/** The answer's "message" (shown by the app as a toast after many actions). */
	public String message = "";

	private State.User mUser;
	private boolean mUserRead;

	Call(State state, String path, Headers headers, String rawQuery, byte[] body) {
		this.state = state;
		this.path = path;
		this.headers = headers;
		parseForm(rawQuery);
		String type = headers.getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (m.find()) {
				parseMultipart(body, m.group(1));
			}
		} else if (body.length > 0) {
			parseForm(new String(body, UTF8));
		}
	}

	// ---- Reading the call ---------------------------------------------------------------------

	/** The field as sent, "" when absent. */
	public String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** A field that the app URL-encodes itself before the form encoding, decoded once more. */
	public String decoded(String name) {
		return urlDecode(param(name));
	}

	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A comma-separated field's items, trimmed, without the empty ones. */
	public List<String> list(String name) {
		List<String> items = new ArrayList<String>();
		for (String item : param(name).split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/** The field, which must not be empty. */
	public String require(String name) throws ApiError {
		String v = param(name).trim();
		if (v.isEmpty()) {
			throw new ApiError(ApiError.BAD_PARAM, "缺少参数：" + name);
		}
		return v;
	}

	/** The 1-based page asked for. */
	public int page() {
		return Math.max(1, intParam("page", 1));
	}

	/**
	 * The logged-in caller: the session from the form fields sessionUid + sessionCode, or from the
	 * header "X-Session: uid:code"; null when neither names a current session.
	 */
	public State.User user() {
		if (!mUserRead) {
			mUserRead = true;
			mUser = state.userBySession(param("sessionUid"), param("sessionCode"));
			String header = headers.getFirst("X-Session");
			if (mUser == null && header != null && header.indexOf(':') > 0) {
				int i = header.indexOf(':');
				mUser = state.userBySession(header.substring(0, i), header.substring(i + 1));
			}
		}
		return mUser;
	}

	public State.User requireUser() throws ApiError {
		if (user() == null) {
			throw new ApiError(ApiError.NOT_LOGGED_IN, "请先登录");
		}
		return mUser;
	}

	/** The city the app names in its User-Agent ("city/<url-encoded name>"), or "". */
	public String city() {
		String ua = headers.getFirst("User-Agent");
		Matcher m = Pattern.compile("(?:^|\\s)city/(\\S+)").matcher(ua == null ? "" : ua);
		return m.find() ? urlDecode(m.group(1)) : "";
	}

	/** The first file sent under the field, or null. */
	public Part file(String field) {
		for (Part p : files) {
			if (p.field.equals(field)) {
				return p;
			}
		}
		return null;
	}

	/** Keeps an uploaded file and gives its URL. */
	public String saveFile(Part p) {
		return state.saveFile(p.data, p.contentType, p.fileName);
	}

	// ---- Parsing ------------------------------------------------------------------------------

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private void parseForm(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			String key = urlDecode(i < 0 ? pair : pair.substring(0, i));
			if (!key.isEmpty()) {
				params.put(key, i < 0 ? "" : urlDecode(pair.substring(i + 1)));
			}
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(LATIN1);
		byte[] headEnd = "\r\n\r\n".getBytes(LATIN1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int headStop = indexOf(body, headEnd, start);
			if (headStop < 0) {
				break;
			}
			int dataStart = headStop + headEnd.length;
			int next = indexOf(body, delim, dataStart);
			if (next < 0) {
				break;
			}
			byte[] data = new byte[Math.max(0, next - 2 - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String head = new String(body, start, headStop - start, UTF8);
			String name = headerValue(head, "(?:^|;)\\s*name=\"([^\"]*)\"");
			String fileName = headerValue(head, "filename=\"([^\"]*)\"");
			String type = headerValue(head, "(?im)^content-type:\\s*([^;\\s]+)");
			if (name != null) {
				if (fileName == null) {
					params.put(name, new String(data, UTF8));
				} else {
					files.add(new Part(name, fileName, type, data));
				}
			}
			pos = next;
		}
	}

	private static String headerValue(String head, String regex) {
		Matcher m = Pattern.compile(regex).matcher(head.replace("\r\n", "\n"));
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
