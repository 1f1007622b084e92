/*
 * Stand-in for the app's backend server: the activity/ endpoints that read and mark activities
 * (the list by type and weekdays, a user's published / joined / favourite ones, details,
 * favourite toggle) and the evaluation lists of an activity and of a captain.
 */
package sahuan.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import sahuan.server.State.Activity;
import sahuan.server.State.Comment;
import sahuan.server.State.User;

public class ActivityApi implements SahuanServer.Handler {

	private static final int PAGE = 10;
	private static final String WEEKDAYS = "一二三四五六日";

	public void register(SahuanServer server) {
		for (String path : new String[] { "activity/list", "activity/publishedList", "activity/joinList",
				"activity/favlist", "activity/fav", "activity/detail", "evaluation/activity", "evaluation/captain" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		if (c.path.equals("activity/list")) {
			return activities(c, filter(s, c.param("theme")));
		} else if (c.path.endsWith("List") || c.path.equals("activity/favlist")) {
			String uid = c.param("uid").isEmpty() ? c.requireUser().uid : c.param("uid");
			List<Activity> list = new ArrayList<Activity>();
			for (Activity a : s.activityList()) {
				boolean mine = c.path.equals("activity/publishedList") ? a.publisherUid.equals(uid)
						: c.path.equals("activity/joinList") ? a.joined.contains(uid) : a.favs.contains(uid);
				if (mine) {
					list.add(a);
				}
			}
			return activities(c, list);
		} else if (c.path.startsWith("evaluation/")) {
			List<Comment> list = c.path.equals("evaluation/captain") ? s.evaluationsOf(c.require("uid"), null)
					: s.evaluationsOf(null, activity(s, c).id);
			JSONArray page = new JSONArray();
			for (Comment comment : Json.slice(list, c.page(), PAGE)) {
				page.put(s.commentJson(comment, c.user()));
			}
			return Json.page(page, list.size(), PAGE);
		} else if (c.path.equals("activity/fav")) {
			User u = c.requireUser();
			Activity a = activity(s, c);
			boolean fav = !a.favs.remove(u.uid);
			if (fav) {
				a.favs.add(u.uid);
			}
			c.message = fav ? "收藏成功" : "已取消收藏";
			return Json.obj("fav_status", fav ? "1" : "0");
		} else {
			return s.travelJson(activity(s, c), c.user());
		}
	}

	/**
	 * theme = "<type>,<day>_<day>...", "<day>_<day>..." or "<type>" (or ""), days being 星期一 ...
	 * 星期日: the activities of the type that run on any of the days.
	 */
	private static List<Activity> filter(State s, String theme) {
		String type = "";
		boolean[] days = new boolean[7];
		boolean anyDay = false;
		for (String part : theme.split(",")) {
			if (part.trim().startsWith("星期")) {
				for (String day : part.split("_")) {
					int i = WEEKDAYS.indexOf(day.trim().replace("星期", "").replace("天", "日"));
					if (i >= 0 && day.trim().length() == 3) {
						days[i] = true;
						anyDay = true;
					}
				}
			} else {
				type = part.trim();
			}
		}
		List<Activity> list = new ArrayList<Activity>();
		for (Activity a : s.activityList()) {
			boolean onDay = !anyDay;
			for (int i = 0; i < 7; i++) {
				onDay |= days[i] && a.weekdays[i];
			}
			if (onDay && (type.isEmpty() || a.type.equals(type))) {
				list.add(a);
			}
		}
		return list;
	}

	private static Object activities(Call c, List<Activity> list) {
		JSONArray page = new JSONArray();
		for (Activity a : Json.slice(list, c.page(), PAGE)) {
			page.put(c.state.travelJson(a, c.user()));
		}
		return Json.page(page, list.size(), PAGE);
	}

	static Activity activity(State s, Call c) throws ApiError {
		Activity a = s.activities.get(c.require("activity_id"));
		if (a == null) {
			throw new ApiError(ApiError.NOT_FOUND, "活动不存在");
		}
		return a;
	}
}
