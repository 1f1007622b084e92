/*
 * Stand-in for the app's backend server: the common/ endpoints (start-up data, home cards, find
 * page and its photo wall, push client binding, feedback, QR/link and token look-ups) and the
 * small web pages that share links and find-page links open.
 */
package sahuan.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.pelbeno.sahuan.request.IRequestConst;
import cn.pelbeno.sahuan.util.TazuPublicFunction;

import sahuan.server.State.Activity;
import sahuan.server.State.Link;
import sahuan.server.State.Live;
import sahuan.server.State.User;

/**
 * Requests are routed by c.path, so any registered path not matched above falls to the token
 * look-up. Every answer is built from the State carried by the Call, and setClient and feedback
 * write to that State. The photo wall's order depends only on the seed, so a client keeps paging
 * through one order by sending back the seed and page it was given. The page and esc helpers also
 * serve the HTML pages, and page passes any path it does not know to PublishApi.page.
 */
public class CommonApi implements SahuanServer.Handler {

	private static final int WALL_SIZE = 4;
	/** The link types a /share/<type>/<value> address stands for. */
	private static final List<String> SHARE_TYPES = Arrays.asList(TazuPublicFunction.SWITCH_SPACE,
			TazuPublicFunction.SWITCH_TRAVEL, TazuPublicFunction.SWITCH_LIVE_DETAIL, TazuPublicFunction.SWITCH_ORDER,
			TazuPublicFunction.SWITCH_MESSAGE, TazuPublicFunction.SWITCH_PUBLISH_LIVE, TazuPublicFunction.SWITCH_DONATION,
			TazuPublicFunction.SWITCH_CHELICOPTER, TazuPublicFunction.SWITCH_LIVE_LIST, TazuPublicFunction.SWITCH_PAY);

	public void register(SahuanServer server) {
		for (String path : new String[] { "common/init", "common/index", "common/find", "common/wall",
				"common/setClient", "common/feedback", "common/qr", "common/token" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		if (c.path.equals("common/init")) {
			return init(s);
		} else if (c.path.equals("common/index")) {
			return Json.obj("recomms", s.indexCards(c.city(), c.user()));
		} else if (c.path.equals("common/find")) {
			JSONArray tiles = new JSONArray();
			for (Activity a : Json.slice(s.activityList(), 1, 3)) {
				tiles.put(Json.obj("image", a.image, "name", a.name,
						"url", State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, a.id)));
			}
			JSONArray keywords = new JSONArray();
			for (String k : s.hotKeywords) {
				keywords.put(Json.obj("name", k, "url", searchPage(k)));
			}
			JSONArray category = new JSONArray();
			for (String type : s.activityClasses) {
				String image = "";
				for (Activity a : s.activityList()) {
					image = image.isEmpty() && a.type.equals(type) ? a.image : image;
				}
				category.put(Json.obj("name", type, "url", searchPage(type), "image", image));
			}
			return Json.obj("recomm", tiles, "keywords", keywords, "category", category,
					"show", wall(s, c.user(), new Random().nextInt(100000), 1));
		} else if (c.path.equals("common/wall")) {
			return wall(s, c.user(), c.intParam("seed", 0), c.page());
		} else if (c.path.equals("common/setClient")) {
			s.devices.put(c.require("device_id"), c.param("uid"));
			return null;
		} else if (c.path.equals("common/feedback")) {
			State.Feedback f = new State.Feedback();
			f.content = c.require("content");
			f.uid = c.user() == null ? "" : c.user().uid;
			f.time = State.now();
			s.feedbacks.add(f);
			c.message = "感谢您的反馈";
			return null;
		} else if (c.path.equals("common/qr")) {
			return lookUp(c.decoded("q").trim());
		} else {
			return token(s, c.decoded("q"));
		}
	}

	private static JSONObject init(State s) {
		TreeMap<String, JSONArray> byLetter = new TreeMap<String, JSONArray>();
		JSONArray hot = new JSONArray();
		for (State.City city : s.cities) {
			JSONObject jo = Json.obj("code", city.code, "province", city.province, "name", city.name);
			if (!byLetter.containsKey(city.letter)) {
				byLetter.put(city.letter, new JSONArray());
			}
			byLetter.get(city.letter).put(jo);
			if (city.hot) {
				hot.put(jo);
			}
		}
		JSONObject citys = new JSONObject();
		for (String letter : byLetter.keySet()) {
			Json.put(citys, letter, byLetter.get(letter));
		}
		JSONArray recomm = new JSONArray();
		for (Link l : s.searchRecomms) {
			recomm.put(l.json());
		}
		return Json.obj("citys", citys, "hotCitys", hot, "activityClass", Json.arr(s.activityClasses),
				"coupon", Json.obj("order_coupon", Json.obj("open", s.orderCouponOpen ? 1 : 0)),
				"bootpage", s.bootPage == null ? null : s.bootPage.json(),
				"search", Json.obj("keywords", Json.arr(s.hotKeywords), "recomm", recomm));
	}

	/**
	 * A page of the find page's photo wall: the activities in an order fixed by the seed, and the
	 * fields for the next page (after the last page, the first page of a new order).
	 */
	private static JSONObject wall(State s, User viewer, int seed, int page) {
		List<Activity> all = s.activityList();
		Collections.shuffle(all, new Random(seed));
		int pages = Math.max(1, (all.size() + WALL_SIZE - 1) / WALL_SIZE);
		page = page > pages ? 1 : page;
		JSONArray list = new JSONArray();
		for (Activity a : Json.slice(all, page, WALL_SIZE)) {
			list.put(s.travelJson(a, viewer));
		}
		int nextSeed = page < pages ? seed : seed + 1;
		return Json.obj("parames", Json.obj("seed", String.valueOf(nextSeed), "page", String.valueOf(page % pages + 1)),
				"list", list);
	}

	/**
	 * What a scanned text or a link tapped in a web view opens: our share addresses their target,
	 * any other web address itself in the app's web view, other text nothing the app knows.
	 */
	private static JSONObject lookUp(String q) throws ApiError {
		if (q.isEmpty()) {
			throw new ApiError(ApiError.BAD_PARAM, "无法识别的内容");
		}
		Matcher m = Pattern.compile("^https?://" + Pattern.quote(SahuanServer.HOST) + "/share/([a-z]+)/([^/?]+)")
				.matcher(q);
		if (m.find() && SHARE_TYPES.contains(m.group(1))) {
			return State.link(m.group(1), Call.urlDecode(m.group(2))).json();
		}
		if (q.matches("(?i)^https?://.*")) {
			return State.link(TazuPublicFunction.SWITCH_LINK, q).json();
		}
		return State.link("text", q).json();
	}

	/**
	 * A share token ("口令", e.g. "￥SH10042￥") names an activity, live or user by id; the answer is
	 * what the token dialog shows and the link it opens.
	 */
	private static JSONObject token(State s, String q) throws ApiError {
		Matcher m = Pattern.compile("SH(\\d+)").matcher(q);
		String id = m.find() ? m.group(1) : "";
		Activity a = s.activities.get(id);
		Live l = s.lives.get(id);
		if (l != null) {
			a = s.activities.get(l.activityId);
		}
		User u = s.users.get(id);
		if (a != null) {
			return Json.obj("type", l != null ? TazuPublicFunction.SWITCH_LIVE_DETAIL : TazuPublicFunction.SWITCH_TRAVEL,
					"val", id, "title", a.name, "content", a.shortDesc, "image", l != null ? l.cover : a.image);
		} else if (u != null) {
			return Json.obj("type", TazuPublicFunction.SWITCH_SPACE, "val", id, "title", u.nickname, "content", u.desc,
					"image", u.avatar);
		}
		throw new ApiError(ApiError.NOT_FOUND, "口令无效或已过期");
	}

	// ---- Web pages ----------------------------------------------------------------------------

	/** The page listing the activities that match a word (find-page keywords and categories). */
	public static String searchPage(String word) {
		try {
			return IRequestConst.BASE_HOST + "/page/search/" + URLEncoder.encode(word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The HTML for /share/<type>/<value> and /page/search/<word>, or null. */
	static String page(State s, String path) {
		String[] parts = path.split("/");
		if (parts.length != 4) {
			return null;
		}
		String value = Call.urlDecode(parts[3]);
		StringBuilder html = new StringBuilder();
		if (path.startsWith("/page/search/")) {
			html.append("<h3>").append(esc(value)).append("</h3>");
			for (Activity a : s.activityList()) {
				if (a.name.contains(value) || a.type.contains(value) || a.shortDesc.contains(value)) {
					html.append("<p><a href=\"").append(State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, a.id))
							.append("\">").append(esc(a.name)).append("</a> ￥").append(a.price).append("</p>");
				}
			}
		} else if (path.startsWith("/share/" + TazuPublicFunction.SWITCH_TRAVEL + "/") && s.activities.containsKey(value)) {
			Activity a = s.activities.get(value);
			html.append("<img src=\"").append(a.image).append("\"/><p>").append(esc(a.shortDesc)).append("</p>")
					.append(a.content);
		} else if (path.startsWith("/share/" + TazuPublicFunction.SWITCH_SPACE + "/") && s.users.containsKey(value)) {
			User u = s.users.get(value);
			html.append("<img src=\"").append(u.avatar).append("\"/><h3>").append(esc(u.nickname)).append("</h3><p>")
					.append(esc(u.desc)).append("</p>");
		} else if (path.startsWith("/share/" + TazuPublicFunction.SWITCH_LIVE_DETAIL + "/") && s.lives.containsKey(value)) {
			Live l = s.lives.get(value);
			for (State.LiveItem item : l.items) {
				html.append("<p>").append(State.dateText(item.time)).append(" ").append(esc(item.text)).append("</p>");
			}
		} else if (!PublishApi.page(s, path, value, html)) {
			return null;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/></head><body>" + html + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
