/*
 * Stand-in for the app's backend server: orders and payment (order/*), coupons applied to a
 * price or an order (userinfo/usecoupons), reviews of an order (evaluation/getTag,
 * evaluation/publish), and the captain part (captain/booking: a paid booking of a captain;
 * captain/service: a custom-trip request, left to the captain as a message whose link opens
 * the request). Prices come from the activity's periods, a group discount and the coupon; an
 * unpaid order expires PAY_SECONDS after it is placed. No payment service reaches this server:
 * paid(state, orderId) stands for the notice the payment service sends when money has moved.
 */
package sahuan.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.pelbeno.sahuan.util.TazuPublicFunction;
import sahuan.server.State.Activity;
import sahuan.server.State.Comment;
import sahuan.server.State.Contact;
import sahuan.server.State.Coupon;
import sahuan.server.State.Sku;
import sahuan.server.State.User;

public class OrderApi implements SahuanServer.Handler {

	public static final String UNPAID = "1", PAID = "2", CANCELLED = "3", REFUNDED = "4";
	private static final String[] STATUS_NAMES = { "", "待付款", "报名成功", "报名取消", "已退款" };
	/** How long an unpaid order waits for its payment. */
	public static final long PAY_SECONDS = 30 * 60;
	/** The group discount: from this many people, each pays this much less. */
	private static final int GROUP_SIZE = 3;
	private static final BigDecimal GROUP_CUT = new BigDecimal(10);
	private static final String GROUP_NAME = "多人同行立减";
	private static final String[] TAGS = { "专业", "准时", "风景好", "出片", "耐心", "性价比高", "路线有趣", "服务周到" };
	private static final int PAGE = 10;
	private static final int MAX_PEOPLE = 10;

	/** An order for a period of an activity, or (activityId null) a booking of a captain. */
	public static class Order {
		public String id, uid;
		public String activityId, skuId, captainUid;
		public int num;
		public String contactName = "", contactPhone = "", remark = "";
		public final List<Contact> persons = new ArrayList<Contact>();
		public BigDecimal original = BigDecimal.ZERO, discount = BigDecimal.ZERO, couponCut = BigDecimal.ZERO;
		public Coupon coupon;
		public String status = UNPAID;
		public long created, paidTime, expires;
		public String prepayId;
		public boolean evaluated;

		public BigDecimal price() {
			return original.subtract(discount).subtract(couponCut);
		}
	}

	public void register(SahuanServer server) {
		for (String path : new String[] { "order/getPrice", "order/submit", "order/confirmOrder", "order/unifiedorder",
				"order/detail", "order/myOrder", "order/cancelOrder", "order/getShare", "userinfo/usecoupons",
				"evaluation/getTag", "evaluation/publish", "captain/booking", "captain/service" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		User u = c.requireUser();
		if (c.path.equals("order/getPrice")) {
			Activity a = ActivityApi.activity(s, c);
			Sku sku = sku(s, a, c.require("sku_id"));
			Order o = new Order();
			price(o, sku, c.intParam("number", 0));
			return Json.obj("price", money(o.price()), "original_price", money(o.original), "name", GROUP_NAME,
					"discount", money(o.discount));
		} else if (c.path.equals("order/submit")) {
			return submit(c, s, u);
		} else if (c.path.equals("captain/booking")) {
			return booking(c, s, u);
		} else if (c.path.equals("captain/service")) {
			return service(c, s, u);
		} else if (c.path.equals("userinfo/usecoupons")) {
			return useCoupon(c, s, u);
		} else if (c.path.equals("order/myOrder")) {
			List<Order> mine = new ArrayList<Order>();
			for (Order o : s.orders.values()) {
				if (o.uid.equals(u.uid)) {
					mine.add(0, o);
				}
			}
			JSONArray page = new JSONArray();
			for (Order o : Json.slice(mine, c.page(), PAGE)) {
				page.put(json(s, o, u));
			}
			return Json.page(page, mine.size(), PAGE);
		} else if (c.path.equals("evaluation/getTag")) {
			order(c, s, u);
			Set<String> tags = new LinkedHashSet<String>();
			for (String t : TAGS) {
				tags.add(t);
			}
			for (Comment evaluation : s.evaluations) {
				tags.addAll(evaluation.tags);
			}
			return Json.obj("tags", Json.arr(tags));
		}
		Order o = order(c, s, u);
		if (c.path.equals("order/detail")) {
			return json(s, o, u);
		} else if (c.path.equals("order/confirmOrder") || c.path.equals("order/unifiedorder")) {
			if (!UNPAID.equals(o.status)) {
				throw new ApiError(ApiError.BAD_PARAM, "订单" + STATUS_NAMES[Integer.parseInt(o.status)] + "，无需支付");
			}
			if (c.path.equals("order/confirmOrder")) {
				return Json.obj("order_id", o.id, "price", money(o.price()), "activity_name", name(s, o));
			}
			return prepay(s, o);
		} else if (c.path.equals("order/cancelOrder")) {
			if (UNPAID.equals(o.status)) {
				o.status = CANCELLED;
				release(o);
				c.message = "订单已取消";
			} else if (PAID.equals(o.status)) {
				o.status = REFUNDED;
				release(o);
				if (o.activityId != null && !hasPaidOrder(s, u.uid, o.activityId)) {
					s.activities.get(o.activityId).joined.remove(u.uid);
				}
				c.message = "退款成功，款项将原路退回";
			} else if (CANCELLED.equals(o.status)) {
				c.message = "订单已取消";
			} else {
				throw new ApiError(ApiError.BAD_PARAM, "该订单不能取消");
			}
			return json(s, o, u);
		} else if (c.path.equals("order/getShare")) {
			Activity a = o.activityId == null ? null : s.activities.get(o.activityId);
			User captain = s.users.get(o.captainUid);
			if (a != null) {
				return Json.obj("url", State.shareUrl(TazuPublicFunction.SWITCH_TRAVEL, a.id), "image", a.image,
						"title", "我报名了「" + a.name + "」", "desc", a.shortDesc);
			}
			return Json.obj("url", State.shareUrl(TazuPublicFunction.SWITCH_SPACE, captain.uid), "image",
					captain.avatar, "title", "我约了小友" + captain.nickname, "desc", captain.desc);
		} else {
			return publish(c, s, u, o);
		}
	}

	/** The payment service's notice that an unpaid order has been paid. */
	public static void paid(State s, String orderId) {
		Order o = s.orders.get(orderId);
		expire(o);
		if (UNPAID.equals(o.status)) {
			o.status = PAID;
			o.paidTime = State.now();
			if (o.activityId != null) {
				s.activities.get(o.activityId).joined.add(o.uid);
			}
		}
	}

	// ---- Placing orders -----------------------------------------------------------------------

	private static Object submit(Call c, State s, User u) throws ApiError {
		Activity a = ActivityApi.activity(s, c);
		Sku sku = sku(s, a, c.require("sku_id"));
		Order o = new Order();
		for (String id : c.list("contact_ids")) {
			o.persons.add(UserApi.contact(u, id));
		}
		if (a.needContact && o.persons.isEmpty()) {
			throw new ApiError(ApiError.BAD_PARAM, "请选择参加活动的成员");
		}
		int number = o.persons.isEmpty() ? c.intParam("num", 0) : o.persons.size();
		int taken = 0;
		for (Order other : s.orders.values()) {
			expire(other);
			taken += sku.id.equals(other.skuId) && (UNPAID.equals(other.status) || PAID.equals(other.status))
					? other.num : 0;
		}
		if (taken + number > sku.capacity) {
			throw new ApiError(ApiError.BAD_PARAM, "名额不足，本期还剩" + Math.max(0, sku.capacity - taken) + "个名额");
		}
		price(o, sku, number);
		o.activityId = a.id;
		o.captainUid = a.publisherUid;
		o.contactName = c.param("contact_name").trim();
		o.contactPhone = c.param("contact_phone").trim();
		o.remark = c.decoded("remarks").trim();
		place(c, s, u, o);
		return Json.obj("order_id", o.id, "price", money(o.price()));
	}

	private static Object booking(Call c, State s, User u) throws ApiError {
		User captain = s.users.get(c.require("captain_uid"));
		if (captain == null || !captain.captain) {
			throw new ApiError(ApiError.NOT_FOUND, "小友不存在");
		}
		Order o = new Order();
		try {
			o.original = new BigDecimal(c.require("price"));
		} catch (NumberFormatException e) {
			throw new ApiError(ApiError.BAD_PARAM, "金额不正确");
		}
		if (o.original.signum() <= 0) {
			throw new ApiError(ApiError.BAD_PARAM, "金额不正确");
		}
		o.num = 1;
		o.captainUid = captain.uid;
		o.contactPhone = c.require("mobile");
		o.remark = c.param("content").trim();
		place(c, s, u, o);
		return Json.obj("order_id", o.id, "price", money(o.price()), "activity_name", name(s, o));
	}

	/** Keeps the order with its coupon (coupon_id); a free order is paid at once. */
	private static void place(Call c, State s, User u, Order o) throws ApiError {
		o.id = s.newId();
		o.uid = u.uid;
		o.created = State.now();
		o.expires = o.created + PAY_SECONDS;
		if (!c.param("coupon_id").isEmpty()) {
			apply(o, usable(u, c.param("coupon_id"), null, null));
		}
		s.orders.put(o.id, o);
		if (o.price().signum() <= 0) {
			paid(s, o.id);
		}
		c.message = "下单成功";
	}

	/** Sets the order's number of people and its price before any coupon. */
	private static void price(Order o, Sku sku, int number) throws ApiError {
		if (number < 1 || number > MAX_PEOPLE) {
			throw new ApiError(ApiError.BAD_PARAM, "报名人数须为1到" + MAX_PEOPLE + "人");
		}
		o.num = number;
		o.skuId = sku.id;
		o.original = new BigDecimal(sku.price).multiply(new BigDecimal(number));
		o.discount = number >= GROUP_SIZE ? GROUP_CUT.multiply(new BigDecimal(number)).min(o.original) : BigDecimal.ZERO;
	}

	// ---- Coupons ------------------------------------------------------------------------------

	/**
	 * A coupon for a price (price) or an order (order_id): by id, by code, none (id "-1"), or
	 * with neither the order's coupon (none for a price).
	 */
	private static Object useCoupon(Call c, State s, User u) throws ApiError {
		Order o = null;
		BigDecimal base;
		if (!c.param("order_id").isEmpty()) {
			o = order(c, s, u);
			if (!UNPAID.equals(o.status)) {
				throw new ApiError(ApiError.BAD_PARAM, "订单已关闭，不能使用优惠券");
			}
			base = o.original.subtract(o.discount);
		} else {
			try {
				base = new BigDecimal(c.require("price"));
			} catch (NumberFormatException e) {
				throw new ApiError(ApiError.BAD_PARAM, "金额不正确");
			}
		}
		Coupon coupon = null;
		if (c.param("id").equals("-1")) {
			coupon = null;
		} else if (!c.param("id").isEmpty() || !c.param("code").isEmpty()) {
			coupon = usable(u, c.param("id"), c.param("code"), o);
		} else if (o != null) {
			coupon = o.coupon;
		}
		BigDecimal cut = coupon == null ? BigDecimal.ZERO : new BigDecimal(coupon.amount).min(base);
		if (o != null) {
			release(o);
			apply(o, coupon);
		}
		return Json.obj("price", money(base.subtract(cut)), "cut_price", money(cut),
				"coupon", coupon == null ? null : coupon.json());
	}

	/** The user's coupon by id (or code) that is neither expired nor used (but by the order). */
	private static Coupon usable(User u, String id, String code, Order o) throws ApiError {
		for (Coupon coupon : u.coupons) {
			if (coupon.id.equals(id) || (code != null && !code.trim().isEmpty() && coupon.code.equalsIgnoreCase(code.trim()))) {
				if ((coupon.usedBy != null && (o == null || !coupon.usedBy.equals(o.id))) || coupon.expired()) {
					throw new ApiError(ApiError.BAD_PARAM, coupon.expired() ? "优惠券已过期" : "优惠券已使用");
				}
				return coupon;
			}
		}
		throw new ApiError(ApiError.NOT_FOUND, "优惠券不存在");
	}

	private static void apply(Order o, Coupon coupon) {
		o.coupon = coupon;
		o.couponCut = BigDecimal.ZERO;
		if (coupon != null) {
			coupon.usedBy = o.id;
			o.couponCut = new BigDecimal(coupon.amount).min(o.original.subtract(o.discount));
		}
	}

	/** Gives the order's coupon back to its owner. */
	private static void release(Order o) {
		if (o.coupon != null) {
			o.coupon.usedBy = null;
		}
	}

	// ---- Payment, reviews, requests -----------------------------------------------------------

	/** WeChat's prepay answer (model/PayDataInfo), signed over its fields. */
	private static Object prepay(State s, Order o) {
		// The prepay id is made up here from a new id and the order id, and partnerid comes from
		// the user's uid. In WeChat Pay, the prepay id is returned by its unified order call, and
		// partnerid is the merchant's number.
		o.prepayId = "wx" + s.newId() + o.id;
		String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
		String time = String.valueOf(State.now());
		String partner = "1000" + o.uid;
		// The MD5 sign covers only these five fields, with no key. WeChat Pay's app sign also
		// includes appid in the sorted fields and appends "&key=" with the merchant's API key
		// before hashing.
		String sign = State.hash("MD5", "noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
				+ "&prepayid=" + o.prepayId + "&timestamp=" + time).toUpperCase(Locale.ROOT);
		return Json.obj("partnerid", partner, "prepayid", o.prepayId, "noncestr", nonce, "timestamp", time,
				"package", "Sign=WXPay", "sign", sign);
	}

	private static Object publish(Call c, State s, User u, Order o) throws ApiError {
		if (o.evaluated) {
			throw new ApiError(ApiError.BAD_PARAM, "您已评价过该订单");
		}
		if (!canEvaluate(s, o)) {
			throw new ApiError(ApiError.BAD_PARAM, "活动开始后才能评价");
		}
		String text = c.decoded("comment");
		int pipe = text.indexOf('|');
		Comment evaluation = new Comment();
		evaluation.id = s.newId();
		evaluation.uid = u.uid;
		evaluation.time = State.now();
		evaluation.text = (pipe < 0 ? text : text.substring(pipe + 1)).trim();
		for (String tag : (pipe < 0 ? "" : text.substring(0, pipe)).split(",")) {
			if (!tag.trim().isEmpty()) {
				evaluation.tags.add(tag.trim());
			}
		}
		evaluation.captainStars = Math.max(0, Math.min(5, c.intParam("captain_score", 0)));
		evaluation.activityStars = Math.max(0, Math.min(5, c.intParam("activity_score", 0)));
		evaluation.activityId = o.activityId;
		evaluation.captainUid = o.captainUid;
		evaluation.orderId = o.id;
		s.evaluations.add(evaluation);
		o.evaluated = true;
		c.message = "评价成功，感谢您的反馈";
		return null;
	}

	/** A custom-trip request: a message to the captain whose link opens the request. */
	private static Object service(Call c, State s, User u) throws ApiError {
		User captain = s.users.get(c.require("captain_uid"));
		if (captain == null || !captain.captain) {
			throw new ApiError(ApiError.NOT_FOUND, "小友不存在");
		}
		String content = c.decoded("content").trim();
		long start = c.intParam("start_time", 0), end = c.intParam("end_time", 0);
		if (content.isEmpty() || start <= 0 || end < start) {
			throw new ApiError(ApiError.BAD_PARAM, "请填写想玩的内容和时间");
		}
		JSONObject request = Json.obj("uid", u.uid, "nickname", u.nickname, "avatar", u.avatar, "mobile",
				c.require("mobile"), "start_time", State.dateText(start), "end_time", State.dateText(end),
				"content", content);
		State.Message m = new State.Message();
		m.id = s.newId();
		m.time = State.now();
		m.content = u.nickname + "想约你带TA玩：" + content;
		m.button = State.link(TazuPublicFunction.SWITCH_CONSULT, request.toString());
		captain.messages.add(0, m);
		c.message = "需求已发送，" + captain.nickname + "会尽快联系你";
		return null;
	}

	// ---- Looking up and showing orders --------------------------------------------------------

	private static Order order(Call c, State s, User u) throws ApiError {
		Order o = s.orders.get(c.require("order_id"));
		if (o == null || !o.uid.equals(u.uid)) {
			throw new ApiError(ApiError.NOT_FOUND, "订单不存在");
		}
		expire(o);
		return o;
	}

	/** An unpaid order past its time is cancelled and gives its coupon back. */
	private static void expire(Order o) {
		if (UNPAID.equals(o.status) && State.now() >= o.expires) {
			o.status = CANCELLED;
			release(o);
		}
	}

	private static boolean canEvaluate(State s, Order o) {
		Activity a = o.activityId == null ? null : s.activities.get(o.activityId);
		Sku sku = a == null ? null : s.sku(a, o.skuId);
		return PAID.equals(o.status) && !o.evaluated && (sku == null || sku.start <= State.now());
	}

	private static boolean hasPaidOrder(State s, String uid, String activityId) {
		for (Order o : s.orders.values()) {
			if (o.uid.equals(uid) && activityId.equals(o.activityId) && PAID.equals(o.status)) {
				return true;
			}
		}
		return false;
	}

	private static String name(State s, Order o) {
		return o.activityId == null ? "预约小友" + s.users.get(o.captainUid).nickname
				: s.activities.get(o.activityId).name;
	}

	/** model/OrderInfo. */
	private static JSONObject json(State s, Order o, User viewer) {
		Activity a = o.activityId == null ? null : s.activities.get(o.activityId);
		Sku sku = a == null ? null : s.sku(a, o.skuId);
		User captain = s.users.get(o.captainUid);
		JSONArray persons = new JSONArray();
		for (Contact p : o.persons) {
			persons.put(Json.obj("idcode", p.idCard, "name", p.name, "mobile", p.mobile));
		}
		if (o.persons.isEmpty() && !o.contactName.isEmpty()) {
			persons.put(Json.obj("idcode", "", "name", o.contactName, "mobile", o.contactPhone));
		}
		JSONArray discounts = new JSONArray();
		if (o.discount.signum() > 0 || o.coupon != null) {
			discounts.put(Json.obj("name", GROUP_NAME, "discount", money(o.discount)));
		}
		if (o.coupon != null) {
			discounts.put(Json.obj("name", o.coupon.name, "discount", money(o.couponCut)));
		}
		return Json.obj("order_id", o.id, "price", money(o.price()), "original_price", money(o.original),
				"expired_time", o.expires, "pay_success_url", "",
				"activity", Json.obj("cover", a != null ? a.image : captain.avatar, "activity_id", a == null ? "" : a.id,
						"activity_name", name(s, o)),
				"order_status_str", STATUS_NAMES[Integer.parseInt(o.status)], "status", o.status, "num", o.num,
				"date", time(o.created), "canEvaluate", canEvaluate(s, o) ? 1 : 0, "hasEvaluate", o.evaluated ? 1 : 0,
				"captain", captain == null ? null : s.userJson(captain, viewer), "create_time", time(o.created),
				"success_time", o.paidTime == 0 ? "" : time(o.paidTime), "comment", o.remark, "persons", persons,
				"coupon_info", discounts, "sku_info", sku != null ? State.skuJson(sku) : a != null ? null
						: Json.obj("price", money(o.original), "desc", name(s, o), "start_time", time(o.created),
								"end_time", time(o.expires)));
	}

	// ---- Small helpers ------------------------------------------------------------------------

	/** A period that still takes sign-ups. */
	private static Sku sku(State s, Activity a, String id) throws ApiError {
		Sku sku = s.sku(a, id);
		if (sku == null) {
			throw new ApiError(ApiError.NOT_FOUND, "请选择活动期数");
		}
		if (a.stopApply || sku.start <= State.now()) {
			throw new ApiError(ApiError.BAD_PARAM, "该期活动已停止报名");
		}
		return sku;
	}

	static String money(BigDecimal b) {
		b = b.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		return b.signum() == 0 ? "0" : b.toPlainString();
	}

	private static String time(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
	}
}
