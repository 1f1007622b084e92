/*
 * Stand-in for the app's backend server: the live travel diaries (live/*) and the uploads
 * (common/uploadImage, live/uploadMedia): the list of lives (all or a user's), a live's posts page by page (older
 * pages before an id, new posts after one), posting, likes, comments, deleting a post, the cover,
 * members and applications, and the invite (a QR image of the invite link, switched on or off by
 * the captain).
 */
package sahuan.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.pelbeno.sahuan.util.TazuPublicFunction;

import sahuan.server.State.Activity;
import sahuan.server.State.Comment;
import sahuan.server.State.Live;
import sahuan.server.State.LiveItem;
import sahuan.server.State.User;

/**
 * Requests are routed by c.path over lives and posts held in the shared State, and the last
 * branch, reached by live/setInvite, sets a live's invite switch. The find method locates a live
 * by live_info_id, or else by activity_id with sku, and item locates a post by scanning every
 * live. Posting and inviting need canPublish (the captain or a JOINED member). Cover, audit,
 * setInvite and the applicant list need requireCaptain. An application moves from APPLIED to
 * JOINED through live/audit, or is removed when refused. The detail method pages by post id rather
 * than by page number. Each invite link's QR image is made once and kept in mQrImages for the
 * handler's lifetime.
 */
public class LiveApi implements SahuanServer.Handler {

	private static final int PAGE = 10;
	private static final int ITEM_PAGE = 10;
	/** Comments shown with a post in the live's page (the newest). */
	private static final int ITEM_COMMENTS = 3;

	/** The QR image made for each invite link. */
	private final Map<String, String> mQrImages = new HashMap<String, String>();

	public void register(SahuanServer server) {
		for (String path : new String[] { "live/getLiveList", "live/getLiveByUid", "live/detail", "common/uploadImage", "live/uploadMedia",
				"live/publish", "live/cover", "live/fav", "live/getFavList", "live/getComment", "live/comment",
				"live/delInfo", "live/getUserList", "live/apply", "live/audit", "live/invite", "live/setInvite" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		String p = c.path;
		if (p.equals("live/getLiveList") || p.equals("live/getLiveByUid")) {
			// all lives, or a user's; either within the cities asked
			Set<String> area = State.cityNames(c.param("area"));
			List<Live> list = new ArrayList<Live>();
			for (Live l : p.equals("live/getLiveList") ? s.liveList() : s.livesOf(c.require("uid"))) {
				Activity a = s.activities.get(l.activityId);
				if (area.isEmpty() || (a != null && area.contains(a.city.replaceFirst("市$", "")))) {
					list.add(l);
				}
			}
			JSONArray page = new JSONArray();
			for (Live l : Json.slice(list, c.page(), PAGE)) {
				page.put(s.liveJson(l, c.user()));
			}
			return Json.page(page, list.size(), PAGE);
		} else if (p.equals("live/detail")) {
			return detail(c, s, find(c, s));
		} else if (p.equals("common/uploadImage")) {
			c.requireUser();
			JSONObject urls = new JSONObject();
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (Call.Part part : c.files) {
				Integer n = counts.containsKey(part.field) ? counts.get(part.field) : 0;
				counts.put(part.field, n + 1);
				Json.put(urls, part.field + n, c.saveFile(part));
			}
			if (c.files.isEmpty()) {
				throw new ApiError(ApiError.BAD_PARAM, "没有上传文件");
			}
			return urls;
		} else if (p.equals("live/uploadMedia")) {
			c.requireUser();
			Call.Part video = c.file("video");
			Call.Part image = c.file("image");
			if (video == null || image == null) {
				throw new ApiError(ApiError.BAD_PARAM, "缺少视频或封面");
			}
			return Json.obj("video", c.saveFile(video), "image", c.saveFile(image));
		} else if (p.equals("live/publish")) {
			Live l = find(c, s);
			User u = c.requireUser();
			if (!canPublish(l, u)) {
				throw new ApiError(ApiError.FORBIDDEN, "加入直播后才能发布");
			}
			LiveItem item = new LiveItem();
			item.id = s.newId();
			item.uid = u.uid;
			item.time = State.now();
			item.text = c.decoded("text").trim();
			item.video = c.param("video");
			item.audio = c.param("audio");
			item.location = c.param("location");
			item.images.addAll(c.list("images"));
			if (item.text.isEmpty() && item.images.isEmpty() && item.video.isEmpty()) {
				throw new ApiError(ApiError.BAD_PARAM, "内容不能为空");
			}
			l.items.add(item);
			return Json.obj("live_id", item.id, "shareLink", shareLink(l));
		} else if (p.equals("live/cover")) {
			Live l = s.lives.get(c.require("live_info_id"));
			if (l == null) {
				throw new ApiError(ApiError.NOT_FOUND, "直播不存在");
			}
			requireCaptain(c, l);
			l.cover = c.require("image");
			return Json.obj("cover", l.cover);
		} else if (p.equals("live/fav")) {
			LiveItem item = item(s, c.require("live_id"));
			User u = c.requireUser();
			if ("1".equals(c.param("status"))) {
				item.likes.add(u.uid);
			} else {
				item.likes.remove(u.uid);
			}
			return null;
		} else if (p.equals("live/getFavList")) {
			JSONArray list = new JSONArray();
			List<String> likes = new ArrayList<String>(item(s, c.require("live_id")).likes);
			Collections.reverse(likes);
			for (String uid : likes) {
				list.put(s.userJson(s.users.get(uid), c.user()));
			}
			return Json.obj("list", list);
		} else if (p.equals("live/getComment")) {
			LiveItem item = item(s, c.require("live_id"));
			JSONArray list = new JSONArray();
			for (int i = item.comments.size() - 1; i >= 0; i--) {
				list.put(s.commentJson(item.comments.get(i), c.user()));
			}
			return Json.obj("total", String.valueOf(item.comments.size()), "tatalPage", 1, "list", list);
		} else if (p.equals("live/comment")) {
			LiveItem item = item(s, c.require("live_id"));
			User u = c.requireUser();
			Comment comment = new Comment();
			comment.id = s.newId();
			comment.uid = u.uid;
			comment.text = c.decoded("content").trim();
			comment.time = State.now();
			if (comment.text.isEmpty()) {
				throw new ApiError(ApiError.BAD_PARAM, "评论不能为空");
			}
			item.comments.add(comment);
			c.message = "评论成功";
			return Json.obj("id", comment.id);
		} else if (p.equals("live/delInfo")) {
			String id = c.require("live_id");
			User u = c.requireUser();
			for (Live l : s.lives.values()) {
				for (LiveItem item : l.items) {
					if (item.id.equals(id)) {
						if (!item.uid.equals(u.uid) && !l.captainUid.equals(u.uid)) {
							throw new ApiError(ApiError.FORBIDDEN, "只能删除自己发布的内容");
						}
						l.items.remove(item);
						c.message = "删除成功";
						return null;
					}
				}
			}
			throw new ApiError(ApiError.NOT_FOUND, "内容不存在或已删除");
		} else if (p.equals("live/getUserList")) {
			Live l = find(c, s);
			boolean applicants = c.param("type").equals("1");
			if (applicants) {
				requireCaptain(c, l);
			}
			JSONArray list = new JSONArray();
			if (!applicants && s.users.containsKey(l.captainUid)) {
				list.put(s.userJson(s.users.get(l.captainUid), c.user()));
			}
			for (Map.Entry<String, String> m : l.members.entrySet()) {
				if (m.getValue().equals(applicants ? Live.APPLIED : Live.JOINED) && s.users.containsKey(m.getKey())) {
					list.put(s.userJson(s.users.get(m.getKey()), c.user()));
				}
			}
			return Json.obj("list", list);
		} else if (p.equals("live/apply")) {
			Live l = find(c, s);
			User u = c.requireUser();
			if (canPublish(l, u)) {
				throw new ApiError(ApiError.BAD_PARAM, "您已在该直播中");
			} else if (Live.APPLIED.equals(l.members.get(u.uid))) {
				throw new ApiError(ApiError.BAD_PARAM, "您已申请，请等待队长审核");
			}
			l.members.put(u.uid, Live.APPLIED);
			c.message = "申请已提交，请等待队长审核";
			return null;
		} else if (p.equals("live/audit")) {
			Live l = find(c, s);
			requireCaptain(c, l);
			String uid = c.require("uid");
			if (!Live.APPLIED.equals(l.members.get(uid))) {
				throw new ApiError(ApiError.NOT_FOUND, "没有该用户的申请");
			}
			if ("1".equals(c.param("status"))) {
				l.members.put(uid, Live.JOINED);
				c.message = "已同意加入";
			} else {
				l.members.remove(uid);
				c.message = "已拒绝申请";
			}
			return null;
		} else if (p.equals("live/invite")) {
			Live l = find(c, s);
			if (!canPublish(l, c.requireUser())) {
				throw new ApiError(ApiError.FORBIDDEN, "加入直播后才能邀请朋友");
			}
			String url = shareLink(l);
			if (!mQrImages.containsKey(url)) {
				mQrImages.put(url, s.saveFile(qrPng(url), "image/png", "qr.png"));
			}
			return Json.obj("qr", mQrImages.get(url), "url", url, "status", l.inviteOpen ? "1" : "0");
		} else {
			Live l = find(c, s);
			requireCaptain(c, l);
			l.inviteOpen = "1".equals(c.require("status"));
			c.message = l.inviteOpen ? "邀请已开启" : "邀请已关闭";
			return null;
		}
	}

	/** The live named by live_info_id, else by activity_id and sku. */
	private static Live find(Call c, State s) throws ApiError {
		Live l = s.lives.get(c.param("live_info_id"));
		for (Live other : s.lives.values()) {
			if (l == null && other.activityId.equals(c.param("activity_id")) && other.skuId.equals(c.param("sku"))) {
				l = other;
			}
		}
		if (l == null) {
			throw new ApiError(ApiError.NOT_FOUND, "直播不存在");
		}
		return l;
	}

	private static LiveItem item(State s, String id) throws ApiError {
		for (Live l : s.lives.values()) {
			for (LiveItem item : l.items) {
				if (item.id.equals(id)) {
					return item;
				}
			}
		}
		throw new ApiError(ApiError.NOT_FOUND, "内容不存在或已删除");
	}

	static boolean canPublish(Live l, User u) {
		return u != null && (u.uid.equals(l.captainUid) || Live.JOINED.equals(l.members.get(u.uid)));
	}

	private static void requireCaptain(Call c, Live l) throws ApiError {
		if (!c.requireUser().uid.equals(l.captainUid)) {
			throw new ApiError(ApiError.FORBIDDEN, "只有队长可以操作");
		}
	}

	private static String shareLink(Live l) {
		return State.shareUrl(TazuPublicFunction.SWITCH_LIVE_DETAIL, l.id);
	}

	/**
	 * type "old": the page of posts before last_live_id (without it, the newest page; that first
	 * load also counts a visit and carries the live's header); type "new": every post after
	 * last_live_id. Posts go oldest first.
	 */
	private static JSONObject detail(Call c, State s, Live l) {
		User viewer = c.user();
		List<LiveItem> items = l.items;
		int at = items.size();
		String last = c.param("last_live_id");
		for (int i = 0; i < items.size(); i++) {
			at = items.get(i).id.equals(last) ? i : at;
		}
		List<LiveItem> shown;
		if (c.param("type").equals("new")) {
			shown = last.isEmpty() || at == items.size() ? items : items.subList(at + 1, items.size());
		} else {
			shown = items.subList(Math.max(0, at - ITEM_PAGE), at);
		}
		JSONArray list = new JSONArray();
		for (LiveItem item : shown) {
			list.put(itemJson(s, item, viewer));
		}
		JSONObject jo = Json.obj("totalPage", Math.max(1, (items.size() + ITEM_PAGE - 1) / ITEM_PAGE), "list", list);
		if (last.isEmpty()) {
			l.hits++;
			JSONObject live = s.liveJson(l, viewer);
			int applying = 0;
			for (String state : l.members.values()) {
				applying += Live.APPLIED.equals(state) ? 1 : 0;
			}
			Json.put(jo, "activity", Json.obj("live_info_id", l.id, "activity_id", l.activityId, "sku", l.skuId,
					"image", live.optString("image"), "name", live.optString("activity_name")));
			Json.put(jo, "live_info_id", l.id);
			Json.put(jo, "canPublish", live.optInt("canPublish"));
			Json.put(jo, "applyUser", viewer != null && viewer.uid.equals(l.captainUid) ? applying : 0);
			Json.put(jo, "base_time", l.baseTime);
			Json.put(jo, "shareLink", shareLink(l));
			Json.put(jo, "captain", live.optJSONObject("captain"));
		}
		return jo;
	}

	/** model/LiveDetailItemInfo. */
	private static JSONObject itemJson(State s, LiveItem item, User viewer) {
		User author = s.users.get(item.uid);
		JSONArray comments = new JSONArray();
		for (int i = item.comments.size() - 1; i >= 0 && comments.length() < ITEM_COMMENTS; i--) {
			comments.put(s.commentJson(item.comments.get(i), viewer));
		}
		JSONArray favs = new JSONArray();
		List<String> likes = new ArrayList<String>(item.likes);
		Collections.reverse(likes);
		for (String uid : likes) {
			User u = s.users.get(uid);
			if (u != null) {
				favs.put(Json.obj("uid", u.uid, "nickname", u.nickname, "status", "1"));
			}
		}
		String[] loc = item.location.split(",", 3);
		JSONObject location = loc.length < 3 ? null : Json.obj("lng", loc[0], "lat", loc[1], "name", loc[2]);
		return Json.obj("live_id", item.id, "time", String.valueOf(item.time),
				"fav_count", String.valueOf(item.likes.size()), "comment_count", String.valueOf(item.comments.size()),
				"favStatus", viewer != null && item.likes.contains(viewer.uid) ? "1" : "0",
				"user_info", author == null ? null : s.userJson(author, viewer),
				"data", Json.obj("text", item.text, "video", item.video, "audio", item.audio,
						"images", Json.arr(item.images), "location", location),
				"comments", comments, "favlist", favs);
	}

	/** A PNG of the QR code for the text (black on white, 4 modules of margin). */
	private static byte[] qrPng(String text) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					img.setRGB(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (WriterException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
