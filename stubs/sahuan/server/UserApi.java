/*
 * Stand-in for the app's backend server: the userinfo/ endpoints (the logged-in user's counters,
 * profiles, profile changes and pictures, mobile binding, frequent travellers, coupons) and
 * message/getMessage.
 */
package sahuan.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import sahuan.server.State.Contact;
import sahuan.server.State.Coupon;
import sahuan.server.State.Message;
import sahuan.server.State.User;

public class UserApi implements SahuanServer.Handler {

	private static final int PAGE = 10;

	public void register(SahuanServer server) {
		for (String path : new String[] { "userinfo/initUser", "userinfo/getInfo", "userinfo/update",
				"userinfo/avatar", "userinfo/bg", "userinfo/bindMobile", "userinfo/getContactList",
				"userinfo/setContact", "userinfo/delContact", "userinfo/coupons", "userinfo/addcoupons",
				"message/getMessage" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		if (c.path.equals("userinfo/getInfo")) {
			// By id, or with type "nickname" by nickname (sent under "uid" too).
			User target = s.users.get(c.param("uid"));
			if ("nickname".equals(c.param("type"))) {
				target = null;
				for (User u : s.users.values()) {
					target = u.nickname.equals(c.param("uid")) ? u : target;
				}
			}
			if (target == null) {
				throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
			}
			return s.userJson(target, c.user());
		} else if (c.path.equals("userinfo/avatar") || c.path.equals("userinfo/bg")) {
			boolean avatar = c.path.equals("userinfo/avatar");
			Call.Part p = c.file(avatar ? "avatar" : "image");
			if (p == null && !c.files.isEmpty()) {
				p = c.files.get(0);
			}
			if (p == null) {
				throw new ApiError(ApiError.BAD_PARAM, "请选择图片");
			}
			String url = c.saveFile(p);
			User u = c.user();
			if (u != null && avatar) {
				u.avatar = url;
			} else if (u != null) {
				u.spaceBg = url;
			}
			c.message = "上传成功";
			return Json.obj(avatar ? "avatar" : "space_bg", url);
		}
		User u = c.requireUser();
		if (c.path.equals("userinfo/initUser")) {
			int coupons = 0;
			for (Coupon coupon : u.coupons) {
				coupons += coupon.usedBy == null && !coupon.expired() ? 1 : 0;
			}
			return Json.obj("isCaptain", u.captain ? 1 : 0, "livingCount", s.livesOf(u.uid).size(),
					"couponTotal", coupons, "unReadMessage", State.unread(u));
		} else if (c.path.equals("userinfo/update")) {
			update(c, s, u);
			c.message = "修改成功";
			return null;
		} else if (c.path.equals("userinfo/bindMobile")) {
			String mobile = PassportApi.mobile(c);
			User owner = s.userByMobile(mobile);
			if (owner != null && owner != u) {
				throw new ApiError(ApiError.BAD_PARAM, "该手机号已被其他账号绑定");
			}
			s.useSms(mobile, c.require("verificaCode"), "1");
			u.mobile = mobile;
			c.message = "绑定成功";
			return null;
		} else if (c.path.equals("userinfo/getContactList")) {
			JSONArray list = new JSONArray();
			for (Contact contact : u.contacts) {
				list.put(contact.json());
			}
			return Json.obj("list", list);
		} else if (c.path.equals("userinfo/setContact")) {
			Contact contact = c.param("contact_id").isEmpty() ? new Contact() : contact(u, c.param("contact_id"));
			contact.name = c.require("name");
			contact.mobile = c.require("mobile");
			contact.idCard = c.param("id_card").trim();
			if (contact.id == null) {
				contact.id = s.newId();
				u.contacts.add(contact);
			}
			c.message = "保存成功";
			return contact.json();
		} else if (c.path.equals("userinfo/delContact")) {
			u.contacts.remove(contact(u, c.require("contact_id")));
			c.message = "删除成功";
			return null;
		} else if (c.path.equals("userinfo/coupons")) {
			// Used coupons are left out; for an order only those still usable.
			boolean forOrder = !c.param("order_id").isEmpty();
			List<Coupon> list = new ArrayList<Coupon>();
			for (Coupon coupon : u.coupons) {
				if (coupon.usedBy == null && !(forOrder && coupon.expired())) {
					list.add(coupon);
				}
			}
			JSONArray page = new JSONArray();
			for (Coupon coupon : Json.slice(list, c.page(), PAGE)) {
				page.put(coupon.json());
			}
			return Json.page(page, list.size(), PAGE);
		} else if (c.path.equals("userinfo/addcoupons")) {
			String code = c.require("code").toUpperCase(Locale.ROOT);
			State.CouponKind kind = s.couponKinds.get(code);
			if (kind == null) {
				throw new ApiError(ApiError.BAD_PARAM, "优惠码无效");
			}
			for (Coupon coupon : u.coupons) {
				if (coupon.code.equals(code)) {
					throw new ApiError(ApiError.BAD_PARAM, "您已领取过该优惠券");
				}
			}
			c.message = "领取成功";
			return s.addCoupon(u, kind).json();
		} else {
			// message/getMessage: newest first; the messages shown are read.
			JSONArray page = new JSONArray();
			for (Message m : Json.slice(u.messages, c.page(), PAGE)) {
				page.put(m.json());
				m.read = true;
			}
			return Json.page(page, u.messages.size(), PAGE);
		}
	}

	private static void update(Call c, State s, User u) throws ApiError {
		String nickname = c.param("nickname").trim();
		for (User other : s.users.values()) {
			if (other != u && !nickname.isEmpty() && other.nickname.equals(nickname)) {
				throw new ApiError(ApiError.BAD_PARAM, "该昵称已被使用");
			}
		}
		String sex = c.param("sex");
		if (!sex.isEmpty() && !sex.matches("[12]")) {
			throw new ApiError(ApiError.BAD_PARAM, "参数错误：sex");
		}
		long birth = u.birth;
		if (!c.param("birth").isEmpty()) {
			try {
				birth = new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(c.param("birth")).getTime() / 1000;
			} catch (ParseException e) {
				throw new ApiError(ApiError.BAD_PARAM, "生日格式不正确");
			}
		}
		u.birth = birth;
		u.nickname = nickname.isEmpty() ? u.nickname : nickname;
		u.sex = sex.isEmpty() ? u.sex : sex;
		u.city = c.param("city").isEmpty() ? u.city : c.param("city");
		u.desc = c.param("desc").isEmpty() ? u.desc : c.param("desc");
	}

	static Contact contact(User u, String id) throws ApiError {
		for (Contact contact : u.contacts) {
			if (contact.id.equals(id)) {
				return contact;
			}
		}
		throw new ApiError(ApiError.NOT_FOUND, "联系人不存在");
	}
}
