/*
 * Stand-in for the app's backend server: everything it holds, in memory (users and sessions, SMS
 * codes, cities, activity types, activities, lives, evaluations, coupons, messages, albums, home
 * cards, uploaded files), and the JSON the app reads for each kind of record. Seed fills it at
 * start. All calls run under this object's lock.
 */
package sahuan.server;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.pelbeno.sahuan.request.IRequestConst;
import cn.pelbeno.sahuan.util.TazuPublicFunction;

public class State {

	// ---- Records ------------------------------------------------------------------------------

	public static class User {
		public String uid;
		public String mobile = "";
		public String email = "";
		public String salt = "";
		public String passwordHash = "";// empty: no password (made by SMS login)
		public String sessionCode = "";// the current session, replaced at each login
		public String nickname = "";
		public String avatar = "";
		public String spaceBg = "";
		public String sex = "";// 1 male, 2 female
		public long birth;// seconds
		public String city = "";
		public String desc = "";
		public long joinTime;
		public boolean captain;
		public String mark = "";// captain profile: tag line, title, job, remarks, HTML intro
		public String type = "";
		public String job = "";
		public String remarks = "";
		public String content = "";
		public final List<Contact> contacts = new ArrayList<Contact>();
		public final List<Coupon> coupons = new ArrayList<Coupon>();
		public final List<Message> messages = new ArrayList<Message>();
	}

	public static class City {
		public String code, province, name, letter;
		public boolean hot;
	}

	/** One period of an activity. */
	public static class Sku {
		public String id;
		public String price = "0";
		public String desc = "";
		public long start, end;// seconds
		public int capacity;
	}

	public static class Activity {
		public String id;
		public String publisherUid;
		public String name = "";
		public String type = "";// one of activityClasses
		public String city = "";
		public String image = "";
		public final List<String> pictures = new ArrayList<String>();
		public String price = "0";
		public String shortDesc = "";
		public String content = "";// HTML
		public String phone = "";
		public String duration = "";
		public boolean needContact, priceFixed, stopApply;
		public final boolean[] weekdays = new boolean[7];// 一 ... 日
		public final List<Sku> skus = new ArrayList<Sku>();
		public final List<Link> icons = new ArrayList<Link>();// title = name, image = icon
		public final Set<String> favs = new LinkedHashSet<String>();// uids
		public final Set<String> joined = new LinkedHashSet<String>();// uids with a paid place
	}

	/** A live travel diary of one (activity, period). */
	public static class Live {
		public static final String APPLIED = "0";
		public static final String JOINED = "1";

		public String id;
		public String activityId, skuId;
		public String captainUid;
		public String cover = "";
		public long baseTime;
		public int hits;
		public boolean inviteOpen = true;
		public final Map<String, String> members = new LinkedHashMap<String, String>();// uid -> APPLIED|JOINED
		public final List<LiveItem> items = new ArrayList<LiveItem>();// oldest first
	}

	public static class LiveItem {
		public String id, uid;
		public long time;
		public String text = "", video = "", audio = "", location = "";
		public final List<String> images = new ArrayList<String>();
		public final Set<String> likes = new LinkedHashSet<String>();
		public final List<Comment> comments = new ArrayList<Comment>();// oldest first
	}

	/** An evaluation (scores 0-5, tags, activity, captain) or a comment on a live item. */
	public static class Comment {
		public String id, uid;
		public String text = "";
		public final List<String> tags = new ArrayList<String>();
		public long time;
		public int captainStars, activityStars;
		public String activityId, captainUid, orderId;
	}

	public static class Contact {
		public String id, name, mobile, idCard;

		public JSONObject json() {
			return Json.obj("id", id, "name", name, "mobile", mobile, "id_card", idCard);
		}
	}

	/** What a coupon code gives. */
	public static class CouponKind {
		public String code, name, desc, amount;
		public int days;// valid for this many days from when it is added
	}

	public static class Coupon {
		public String id, code, name, desc, amount;
		public long deadline;// seconds
		public String usedBy;// order id, or null

		public boolean expired() {
			return deadline < now();
		}

		public JSONObject json() {
			return Json.obj("id", id, "code", code, "name", name, "desc", desc, "amount", amount,
					"deadline", dateText(deadline), "expired", expired() ? 1 : 0);
		}
	}

	public static class Message {
		public String id, content;
		public long time;
		public Link cover, button;
		public boolean read;

		public JSONObject json() {
			JSONObject jo = Json.obj("id", id, "content", content, "time", time);
			if (cover != null) {
				Json.put(jo, "cover", Json.obj("image", cover.image, "linkType", cover.type, "value", cover.val));
			}
			if (button != null) {
				Json.put(jo, "btn", Json.obj("linkType", button.type, "value", button.val));
			}
			return jo;
		}
	}

	public static class Album {
		public String id, uid, name;
		public final List<String> photos = new ArrayList<String>();

		public JSONObject json() {
			return Json.obj("id", id, "name", name, "total", photos.size(),
					"photos", Json.arr(Json.slice(photos, 1, 8)));
		}
	}

	/**
	 * A link target (type is one of TazuPublicFunction's SWITCH_ constants, val its value) with
	 * the art and words that show it: banners, home cards, message links.
	 */
	public static class Link {
		public String id, type, val;
		public String image = "", title = "", desc = "";
		public String city = "";// home cards: the city they are shown in, "" for all

		public JSONObject json() {
			return Json.obj("id", id, "type", type, "val", val, "image", image);
		}
	}

	public static class StoredFile {
		public final byte[] data;
		public final String contentType;

		StoredFile(byte[] data, String contentType) {
			this.data = data;
			this.contentType = contentType;
		}
	}

	static class Sms {
		String code;
		long expires;
	}

	public static class Feedback {
		public String uid, content;
		public long time;
	}

	/** A published crowdfunding request (kind "donation", with its type) or "chelicopter" post. */
	public static class Post {
		public String id, kind, uid, type = "", name = "", reason = "", destination = "", desc = "", price = "";
		public final List<String> images = new ArrayList<String>();
		public long time;
	}

	// ---- What the server holds ----------------------------------------------------------------

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final List<City> cities = new ArrayList<City>();
	public String defaultCity = "";
	public final List<String> activityClasses = new ArrayList<String>();
	public final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
	public final Map<String, Live> lives = new LinkedHashMap<String, Live>();
	public final List<Comment> evaluations = new ArrayList<Comment>();
	public final Map<String, OrderApi.Order> orders = new LinkedHashMap<String, OrderApi.Order>();// OrderApi
	public final Map<String, CouponKind> couponKinds = new LinkedHashMap<String, CouponKind>();
	/** The coupon code every new account gets. */
	public String welcomeCoupon = "";
	public final List<Album> albums = new ArrayList<Album>();
	public final List<Link> homeCards = new ArrayList<Link>();
	public Link bootPage;
	public final List<String> hotKeywords = new ArrayList<String>();
	public final List<Link> searchRecomms = new ArrayList<Link>();
	public boolean orderCouponOpen;
	public final Map<String, String> devices = new LinkedHashMap<String, String>();// push id -> uid or ""
	public final List<Feedback> feedbacks = new ArrayList<Feedback>();
	public final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	/** The crowdfunding types (model/CrowdfundingTypeInfo) and what has been published. */
	public final List<JSONObject> donationTypes = new ArrayList<JSONObject>();
	public final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	final Map<String, Sms> smsCodes = new LinkedHashMap<String, Sms>();

	private long mLastId = 10000;
	private final SecureRandom mRandom = new SecureRandom();

	public String newId() {
		return String.valueOf(++mLastId);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String dateText(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
	}

	// ---- Users, sessions, SMS codes -----------------------------------------------------------

	public User userByMobile(String mobile) {
		for (User u : users.values()) {
			if (!u.mobile.isEmpty() && u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	/** A login account: the mobile, the e-mail or the nickname. */
	public User userByAccount(String account) {
		User u = userByMobile(account);
		for (User other : users.values()) {
			if (u == null && !account.isEmpty() && (account.equalsIgnoreCase(other.email) || account.equals(other.nickname))) {
				u = other;
			}
		}
		return u;
	}

	public User userBySession(String uid, String code) {
		User u = users.get(uid);
		return u != null && !code.isEmpty() && code.equals(u.sessionCode) ? u : null;
	}

	/** A new session code for the user; the one before stops working. */
	public String startSession(User u) {
		u.sessionCode = randomHex(16);
		return u.sessionCode;
	}

	public void setPassword(User u, String password) {
		u.salt = randomHex(8);
		u.passwordHash = hash("SHA-256", u.salt + password);
	}

	public boolean checkPassword(User u, String password) {
		return !u.passwordHash.isEmpty() && u.passwordHash.equals(hash("SHA-256", u.salt + password));
	}

	/** A new account with the given mobile, a default nickname, the welcome coupon and a message. */
	public User newUser(String mobile) {
		User u = new User();
		u.uid = newId();
		u.mobile = mobile;
		u.nickname = "撒欢" + u.uid;
		u.joinTime = now();
		users.put(u.uid, u);
		Message m = new Message();
		m.id = newId();
		m.content = "欢迎加入撒欢！";
		m.time = now();
		CouponKind kind = couponKinds.get(welcomeCoupon);
		if (kind != null) {
			addCoupon(u, kind);
			m.content += kind.name + "已放入您的账户：" + kind.desc + "。";
		}
		u.messages.add(0, m);
		return u;
	}

	public Coupon addCoupon(User u, CouponKind kind) {
		Coupon c = new Coupon();
		c.id = newId();
		c.code = kind.code;
		c.name = kind.name;
		c.desc = kind.desc;
		c.amount = kind.amount;
		c.deadline = now() + kind.days * 86400L;
		u.coupons.add(0, c);
		return c;
	}

	/**
	 * Makes a 6-digit code for (mobile, type), valid for 10 minutes, and "sends" it: it is printed
	 * on the server's console in place of an SMS.
	 */
	public String sendSms(String mobile, String type) {
		Sms sms = new Sms();
		sms.code = String.valueOf(100000 + mRandom.nextInt(900000));
		sms.expires = now() + 600;
		smsCodes.put(mobile + "|" + type, sms);
		System.out.println("[SahuanServer] SMS to " + mobile + " (type " + type + "): 验证码 " + sms.code);
		return sms.code;
	}

	/** The code last sent to the mobile for the type and not used yet, or null (what the SMS said). */
	public String smsCode(String mobile, String type) {
		Sms sms = smsCodes.get(mobile + "|" + type);
		return sms == null ? null : sms.code;
	}

	/** Checks the code sent to the mobile for one of the types, and uses it up. */
	public void useSms(String mobile, String code, String... types) throws ApiError {
		for (String type : types) {
			Sms sms = smsCodes.get(mobile + "|" + type);
			if (sms != null && sms.code.equals(code.trim())) {
				smsCodes.remove(mobile + "|" + type);
				if (sms.expires < now()) {
					throw new ApiError(ApiError.BAD_PARAM, "验证码已过期，请重新获取");
				}
				return;
			}
		}
		throw new ApiError(ApiError.BAD_PARAM, "验证码错误");
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		return hex(b);
	}

	static String hash(String algorithm, String s) {
		try {
			return hex(MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	// ---- Files and links ----------------------------------------------------------------------

	/** Keeps the bytes and gives the URL they are served at (also with any "-WxH.1" suffix). */
	public String saveFile(byte[] data, String contentType, String fileName) {
		String ext = "";
		if (fileName != null && fileName.lastIndexOf('.') > 0) {
			ext = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
		}
		if (contentType == null || contentType.isEmpty() || contentType.equals("application/octet-stream")) {
			contentType = guessType(data, ext);
		}
		String name = newId() + ext;
		files.put(name, new StoredFile(data, contentType));
		return fileUrl(name);
	}

	public static String fileUrl(String name) {
		return IRequestConst.BASE_HOST + "/files/" + name;
	}

	/** The stored file a /files/ name stands for, with any size suffix taken off. */
	public StoredFile file(String name) {
		return files.get(name.replaceFirst("-\\d+x\\d+\\.\\d+$", ""));
	}

	private static String guessType(byte[] data, String ext) {
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "image/png";
		}
		if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (ext.equals(".mp4") || ext.equals(".3gp")) {
			return "video/" + ext.substring(1);
		}
		return "application/octet-stream";
	}

	/** The web address that stands for a link target; common/qr maps it back. */
	public static String shareUrl(String type, String value) {
		return IRequestConst.BASE_HOST + "/share/" + type + "/" + value;
	}

	public static Link link(String type, String val) {
		Link l = new Link();
		l.type = type;
		l.val = val;
		return l;
	}

	// ---- Looking things up --------------------------------------------------------------------

	/** Newest first. */
	public List<Activity> activityList() {
		List<Activity> list = new ArrayList<Activity>(activities.values());
		Collections.reverse(list);
		return list;
	}

	public List<Activity> publishedBy(String uid) {
		List<Activity> list = new ArrayList<Activity>();
		for (Activity a : activityList()) {
			if (a.publisherUid.equals(uid)) {
				list.add(a);
			}
		}
		return list;
	}

	public Sku sku(Activity a, String skuId) {
		for (Sku s : a.skus) {
			if (s.id.equals(skuId)) {
				return s;
			}
		}
		return null;
	}

	/** Lives the user leads or has joined, newest update first. */
	public List<Live> livesOf(String uid) {
		List<Live> list = new ArrayList<Live>();
		for (Live l : liveList()) {
			if (l.captainUid.equals(uid) || Live.JOINED.equals(l.members.get(uid))) {
				list.add(l);
			}
		}
		return list;
	}

	/** All lives, the most recently updated first. */
	public List<Live> liveList() {
		List<Live> list = new ArrayList<Live>(lives.values());
		Collections.sort(list, new Comparator<Live>() {
			@Override
			public int compare(Live a, Live b) {
				return Long.compare(lastUpdate(b), lastUpdate(a));
			}
		});
		return list;
	}

	public long lastUpdate(Live l) {
		return l.items.isEmpty() ? l.baseTime : l.items.get(l.items.size() - 1).time;
	}

	public List<Album> albumsOf(String uid) {
		List<Album> list = new ArrayList<Album>();
		for (Album a : albums) {
			if (a.uid.equals(uid)) {
				list.add(a);
			}
		}
		return list;
	}

	/** Evaluations of a captain (uid) or of an activity (activityId), newest first. */
	public List<Comment> evaluationsOf(String captainUid, String activityId) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : evaluations) {
			if ((captainUid != null && captainUid.equals(c.captainUid))
					|| (activityId != null && activityId.equals(c.activityId))) {
				list.add(0, c);
			}
		}
		return list;
	}

	/** A captain's mean captain score, 0-5, one decimal. */
	public double score(User u) {
		List<Comment> list = evaluationsOf(u.uid, null);
		if (list.isEmpty()) {
			return 0;
		}
		int sum = 0;
		for (Comment c : list) {
			sum += c.captainStars;
		}
		return Math.round(sum * 10.0 / list.size()) / 10.0;
	}

	public static String age(User u) {
		if (u.birth == 0) {
			return "";
		}
		Calendar born = Calendar.getInstance();
		born.setTimeInMillis(u.birth * 1000);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return String.valueOf(Math.max(0, age));
	}

	// ---- JSON as the app reads it (model/*.java) ----------------------------------------------

	/** model/User. Mobile and e-mail only for the user themself and for captains. */
	public JSONObject userJson(User u, User viewer) {
		JSONObject jo = Json.obj("uid", u.uid, "nickname", u.nickname, "avatar", u.avatar, "sex", u.sex,
				"age", age(u), "birth", u.birth, "city", u.city, "desc", u.desc, "space_bg", u.spaceBg,
				"isCaptain", u.captain ? 1 : 0, "score", score(u), "join_time", u.joinTime,
				"visit_count", citiesVisited(u).size(), "live_count", livesOf(u.uid).size(),
				"publish_count", publishedBy(u.uid).size(), "album_count", albumsOf(u.uid).size(),
				"comment_count", evaluationsOf(u.uid, null).size(),
				"share_url", shareUrl(TazuPublicFunction.SWITCH_SPACE, u.uid), "share_img", u.avatar);
		if (u.captain) {
			Json.put(jo, "mark", u.mark);
			Json.put(jo, "type", u.type);
			Json.put(jo, "job", u.job);
			Json.put(jo, "remarks", u.remarks);
			Json.put(jo, "content", u.content);
		}
		if (u.captain || u == viewer) {
			Json.put(jo, "mobile", u.mobile);
			Json.put(jo, "email", u.email);
		}
		return jo;
	}

	/** The cities of the activities the user has joined or published (the app's "TA走过N个城市"). */
	public Set<String> citiesVisited(User u) {
		Set<String> cities = new HashSet<String>();
		for (Activity a : activities.values()) {
			if (a.joined.contains(u.uid) || a.publisherUid.equals(u.uid)) {
				cities.add(a.city);
			}
		}
		return cities;
	}

	/** The user with their session code: the answer to login and register. */
	public JSONObject sessionJson(User u) {
		return Json.put(userJson(u, u), "session_code", u.sessionCode);
	}

	public static JSONObject skuJson(Sku s) {
		return Json.obj("sku_id", s.id, "price", s.price, "desc", s.desc, "start_time", dateText(s.start),
				"end_time", dateText(s.end));
	}

	/** True while the activity takes sign-ups: not stopped, and a period still to start. */
	public static boolean canJoin(Activity a) {
		if (a.stopApply) {
			return false;
		}
		for (Sku s : a.skus) {
			if (s.start > now()) {
				return true;
			}
		}
		return false;
	}

	/** model/TravelInfo. */
	public JSONObject travelJson(Activity a, User viewer) {
		long start = 0, end = 0;
		JSONArray skus = new JSONArray();
		for (Sku s : a.skus) {
			if (s.start > now()) {
				skus.put(skuJson(s));
				start = start == 0 ? s.start : Math.min(start, s.start);
			}
			end = Math.max(end, s.end);
		}
		if (start == 0 && !a.skus.isEmpty()) {
			start = a.skus.get(0).start;
		}
		boolean live = false;
		for (Live l : lives.values()) {
			live |= l.activityId.equals(a.id);
		}
		String days = "";
		JSONArray tags = new JSONArray();
		for (int i = 0; i < 7; i++) {
			String day = "一二三四五六日".substring(i, i + 1);
			tags.put(Json.obj("name", day, "status", a.weekdays[i] ? "1" : "0"));
			days += a.weekdays[i] ? (days.isEmpty() ? "" : "、") + day : "";
		}
		JSONArray icons = new JSONArray();
		for (Link l : a.icons) {
			icons.put(Json.obj("name", l.title, "ico", l.image));
		}
		User publisher = users.get(a.publisherUid);
		return Json.obj("id", a.id, "name", a.name, "image", a.image, "piclist", Json.arr(a.pictures),
				"price", a.price, "start_time", start, "end_time", end, "duration", a.duration,
				"fav_status", viewer != null && a.favs.contains(viewer.uid) ? "1" : "0",
				"is_live", live ? "1" : "0", "short_desc", a.shortDesc,
				"needContact", a.needContact ? "1" : "0", "priceFixed", a.priceFixed ? "1" : "0",
				"can_join", canJoin(a) ? 1 : 0, "live_join_count", String.valueOf(a.joined.size()),
				"user_info", publisher == null ? null : userJson(publisher, viewer), "phone", a.phone,
				"share_url", shareUrl(TazuPublicFunction.SWITCH_TRAVEL, a.id),
				"evaluation_count", evaluationsOf(null, a.id).size(),
				"activity_detail", Json.obj("content", a.content), "sku_list", skus,
				"time_desc", days.isEmpty() ? "" : "每周" + days + "出发", "tags", tags, "ico", icons);
	}

	/** model/LivingInfo. */
	public JSONObject liveJson(Live l, User viewer) {
		Activity a = activities.get(l.activityId);
		Sku sku = a == null ? null : sku(a, l.skuId);
		int favs = 0, comments = 0, joined = 1;
		for (LiveItem item : l.items) {
			favs += item.likes.size();
			comments += item.comments.size();
		}
		for (String state : l.members.values()) {
			joined += Live.JOINED.equals(state) ? 1 : 0;
		}
		boolean canPublish = LiveApi.canPublish(l, viewer);
		User captain = users.get(l.captainUid);
		return Json.obj("live_info_id", l.id, "activity_id", l.activityId, "sku", l.skuId,
				"activity_name", a == null ? "" : a.name,
				"image", l.cover.isEmpty() && a != null ? a.image : l.cover, "base_time", l.baseTime,
				"canPublish", canPublish ? 1 : 0,
				"status", sku != null && sku.start <= now() && now() <= sku.end ? 1 : 0,
				"last_update_time", lastUpdate(l), "captain", captain == null ? null : userJson(captain, viewer),
				"count", Json.obj("fav_count", String.valueOf(favs), "comment_count", String.valueOf(comments),
						"record_count", String.valueOf(l.items.size()), "user_count", String.valueOf(joined),
						"hits_count", String.valueOf(l.hits)));
	}

	/** model/CommentInfo; scores go out on the 0-50 scale the lists divide by 10. */
	public JSONObject commentJson(Comment c, User viewer) {
		User author = users.get(c.uid);
		JSONObject jo = Json.obj("id", c.id, "detail", Json.obj("tags", Json.arr(c.tags), "text", c.text),
				"create_time", c.time, "captain_score", c.captainStars * 10, "activity_score", c.activityStars * 10,
				"userinfo", author == null ? null : userJson(author, viewer));
		Activity a = c.activityId == null ? null : activities.get(c.activityId);
		if (a != null) {
			Json.put(jo, "activity", Json.obj("activity_id", a.id, "name", a.name));
		}
		return jo;
	}

	/**
	 * The home cards (common/index "recomms") for a city as the app names it ("杭州" or "杭州市"):
	 * its own cards and those for every city; the default city's when it has none (or is null).
	 */
	public JSONArray indexCards(String city, User viewer) {
		city = city == null ? "" : city.replaceFirst("市$", "");
		boolean known = false;
		for (Link card : homeCards) {
			known |= !city.isEmpty() && card.city.equals(city);
		}
		if (!known) {
			city = defaultCity;
		}
		JSONArray cards = new JSONArray();
		for (Link card : homeCards) {
			if (!card.city.isEmpty() && !card.city.equals(city)) {
				continue;
			}
			JSONObject data = null;
			if (TazuPublicFunction.SWITCH_SPACE.equals(card.type) && users.containsKey(card.val)) {
				data = userJson(users.get(card.val), viewer);
			} else if (TazuPublicFunction.SWITCH_TRAVEL.equals(card.type) && activities.containsKey(card.val)) {
				data = travelJson(activities.get(card.val), viewer);
			} else if (TazuPublicFunction.SWITCH_LIVE_DETAIL.equals(card.type) && lives.containsKey(card.val)) {
				data = liveJson(lives.get(card.val), viewer);
			} else if (TazuPublicFunction.SWITCH_LINK.equals(card.type)) {
				data = card.json();
			}
			if (data != null) {
				cards.put(Json.obj("type", card.type, "image", card.image, "title", card.title, "desc", card.desc,
						"data", data));
			}
		}
		return cards;
	}

	/** Unread messages of the user. */
	public static int unread(User u) {
		int n = 0;
		for (Message m : u.messages) {
			n += m.read ? 0 : 1;
		}
		return n;
	}

	/** City names as the app may send them ("杭州" or "杭州市"). */
	public static Set<String> cityNames(String joined) {
		Set<String> set = new HashSet<String>();
		for (String s : joined.split("_")) {
			if (!s.trim().isEmpty()) {
				set.add(s.trim().replaceFirst("市$", ""));
			}
		}
		return set;
	}
}
