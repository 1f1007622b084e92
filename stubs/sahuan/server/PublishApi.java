/*
 * Stand-in for the app's backend server: publishing. activity/publish makes an activity with one
 * period and its live (the app sends nothing that tells an activity from a live, so both are
 * made); web/donation/* hands out the crowdfunding types and keeps crowdfunding requests;
 * web/chelicopter/* keeps one "chelicopter" post a user; and the small web pages of the
 * published requests and posts, and of the page that links to the publishing screens.
 */
package sahuan.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import cn.pelbeno.sahuan.request.IRequestConst;
import cn.pelbeno.sahuan.util.TazuPublicFunction;

import sahuan.server.State.Activity;
import sahuan.server.State.Live;
import sahuan.server.State.Post;
import sahuan.server.State.Sku;
import sahuan.server.State.User;

/**
 * The web/donation/gettype and web/chelicopter/validcreate paths answer without a login, and every
 * other path needs a user. The activity/publish path goes to publish, which stores a new Activity,
 * its single Sku and a Live whose captain is the publisher. The other two paths build a Post,
 * whose kind is chosen by path prefix, and store it in s.posts. The seed method adds the donation
 * types that gettype returns and that donation publishing checks against. The page method renders
 * those posts and the publishing links for CommonApi.page.
 */
public class PublishApi implements SahuanServer.Handler {

	static final String DONATION = "donation";
	static final String CHELICOPTER = "chelicopter";

	public void register(SahuanServer server) {
		for (String path : new String[] { "activity/publish", "web/donation/gettype", "web/donation/publish",
				"web/chelicopter/validcreate", "web/chelicopter/docreate" }) {
			server.handle(path, this);
		}
	}

	/** Seed.fill's last part: the crowdfunding types, and a home card for every city that opens the publishing page. */
	static void seed(State s) {
		s.donationTypes.add(Json.obj("type", "1", "typeName", "求助", "image", Seed.png(s, 160, 80, 0xef6c00),
				"name", "你的名字", "nameEg", "例如：小明", "destination", "", "destinationEg", "",
				"reason", "想做什么", "reasonEg", "例如：给山区孩子买冬衣", "desc", "说说经过", "descEg", "写清楚前因后果",
				"price", "需要多少钱", "priceEg", "例如：2000"));
		s.donationTypes.add(Json.obj("type", "2", "typeName", "旅行", "image", Seed.png(s, 160, 80, 0x1565c0),
				"name", "你的名字", "nameEg", "例如：小明", "destination", "想去哪里", "destinationEg", "例如：拉萨",
				"reason", "为什么去", "reasonEg", "例如：毕业旅行", "desc", "旅行计划", "descEg", "路线、天数、同伴",
				"price", "路费", "priceEg", "例如：3000"));
		State.Link card = State.link(TazuPublicFunction.SWITCH_LINK, IRequestConst.BASE_HOST + "/page/publish/all");
		card.id = s.newId();
		card.image = Seed.png(s, 100, 60, 0x6a1b9a);
		card.title = "我要发布";
		card.desc = "发起直播、爱心众筹、车里云图";
		s.homeCards.add(card);
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		if (c.path.equals("web/donation/gettype")) {
			return Json.arr(s.donationTypes);
		} else if (c.path.equals("web/chelicopter/validcreate")) {
			Post mine = copter(s, c.user());
			return Json.obj("url", mine == null ? "" : pageUrl(mine));
		}
		User u = c.requireUser();
		if (c.path.equals("activity/publish")) {
			return publish(c, s, u);
		}
		Post p = new Post();
		p.kind = c.path.startsWith("web/donation/") ? DONATION : CHELICOPTER;
		if (p.kind.equals(DONATION)) {
			p.type = c.require("type");
			JSONObject type = null;
			for (JSONObject t : s.donationTypes) {
				type = t.optString("type").equals(p.type) ? t : type;
			}
			if (type == null) {
				throw new ApiError(ApiError.BAD_PARAM, "没有这个类型");
			}
			p.name = c.require("name");
			p.reason = c.require("reason");
			p.desc = c.require("desc");
			p.destination = c.param("destination").trim();
			p.price = c.param("price").trim();
		} else {
			if (copter(s, u) != null) {
				throw new ApiError(ApiError.BAD_PARAM, "你已经发布过了");
			}
			p.name = c.require("name");
			p.reason = c.require("topic");
			p.desc = c.require("content");
		}
		p.images.addAll(c.list("images"));
		p.id = s.newId();
		p.uid = u.uid;
		p.time = State.now();
		s.posts.put(p.id, p);
		c.message = "发布成功";
		String title = p.kind.equals(DONATION) ? p.name + "：" + p.reason : p.name + "想和" + p.reason + "一起去";
		return Json.obj("title", title, "share_img", p.images.isEmpty() ? u.avatar : p.images.get(0),
				"share_url", pageUrl(p), "share_title", title, "share_desc", p.desc);
	}

	/** The user's "chelicopter" post (one a user), or null. */
	private static Post copter(State s, User u) {
		for (Post p : s.posts.values()) {
			if (u != null && p.kind.equals(CHELICOPTER) && p.uid.equals(u.uid)) {
				return p;
			}
		}
		return null;
	}

	/** A new activity with one period from start to end, and its live led by the publisher. */
	private static JSONObject publish(Call c, State s, User u) throws ApiError {
		Activity a = new Activity();
		a.name = c.require("name");
		a.city = c.require("city");
		Sku sku = new Sku();
		sku.start = seconds(c.require("start"));
		sku.end = seconds(c.require("end"));
		if (sku.end < sku.start) {
			throw new ApiError(ApiError.BAD_PARAM, "结束时间需要在开始时间后面");
		}
		a.pictures.addAll(c.list("images"));
		if (a.pictures.isEmpty()) {
			throw new ApiError(ApiError.BAD_PARAM, "请至少上传一张图片");
		}
		String text = c.decoded("content").trim();
		a.id = s.newId();
		a.publisherUid = u.uid;
		a.image = a.pictures.get(0);
		a.price = c.param("price").trim().isEmpty() ? "0" : c.param("price").trim();
		a.shortDesc = text.length() > 30 ? text.substring(0, 30) : text;
		a.content = "<p>" + CommonApi.esc(text) + "</p>";
		if (!c.param("invite").trim().isEmpty()) {
			a.content += "<p>邀请：" + CommonApi.esc(c.param("invite").trim()) + "</p>";
		}
		if (!c.param("tags").trim().isEmpty()) {
			a.content += "<p>标签：" + CommonApi.esc(c.param("tags").trim()) + "</p>";
		}
		sku.id = s.newId();
		sku.price = a.price;
		sku.desc = State.dateText(sku.start) + " 至 " + State.dateText(sku.end);
		a.skus.add(sku);
		Calendar day = Calendar.getInstance();
		for (long t = sku.start; t <= sku.end && t < sku.start + 7 * 86400L; t += 86400L) {
			day.setTimeInMillis(t * 1000);
			a.weekdays[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7] = true;
		}
		s.activities.put(a.id, a);
		Live l = new Live();
		l.id = s.newId();
		l.activityId = a.id;
		l.skuId = sku.id;
		l.captainUid = u.uid;
		l.cover = a.image;
		l.baseTime = sku.start;
		s.lives.put(l.id, l);
		c.message = "发布成功";
		return s.liveJson(l, u);
	}

	private static long seconds(String date) throws ApiError {
		try {
			return new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(date.trim()).getTime() / 1000;
		} catch (ParseException e) {
			throw new ApiError(ApiError.BAD_PARAM, "日期格式不对：" + date);
		}
	}

	static String pageUrl(Post p) {
		return IRequestConst.BASE_HOST + "/page/" + p.kind + "/" + p.id;
	}

	/**
	 * Appends the body of /page/donation/<id>, /page/chelicopter/<id> or /page/publish/all (links
	 * that the app's web view routes to its publishing screens) to html; false for another path.
	 */
	static boolean page(State s, String path, String value, StringBuilder html) {
		Post p = s.posts.get(value);
		if (path.equals("/page/publish/all")) {
			html.append("<h3>我要发布</h3>");
			link(html, TazuPublicFunction.SWITCH_PUBLISH_LIVE, "发起直播");
			link(html, TazuPublicFunction.SWITCH_DONATION, "爱心众筹");
			link(html, TazuPublicFunction.SWITCH_CHELICOPTER, "车里云图");
		} else if (p != null && path.equals("/page/" + p.kind + "/" + p.id)) {
			User u = s.users.get(p.uid);
			html.append("<h3>").append(CommonApi.esc(p.name)).append("</h3><p>").append(CommonApi.esc(p.reason)).append("</p><p>")
					.append(CommonApi.esc(p.desc)).append("</p>");
			if (!p.price.isEmpty()) {
				html.append("<p>￥").append(CommonApi.esc(p.price)).append("</p>");
			}
			for (String image : p.images) {
				html.append("<img src=\"").append(image).append("\"/>");
			}
			html.append("<p>").append(u == null ? "" : CommonApi.esc(u.nickname)).append(" ").append(State.dateText(p.time))
					.append("</p>");
			link(html, p.kind.equals(DONATION) ? TazuPublicFunction.SWITCH_DONATION : TazuPublicFunction.SWITCH_CHELICOPTER,
					"我也要发");
		} else {
			return false;
		}
		return true;
	}

	private static void link(StringBuilder html, String type, String text) {
		html.append("<p><a href=\"").append(State.shareUrl(type, "new")).append("\">").append(text).append("</a></p>");
	}
}
