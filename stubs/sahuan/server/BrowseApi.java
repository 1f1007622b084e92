/*
 * Stand-in for the app's backend server: browsing endpoints: search over users (nickname), lives
 * (activity name) and activities (name, type, description); the captain list by city; albums and
 * their photos.
 */
package sahuan.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import sahuan.server.State.Activity;
import sahuan.server.State.Album;
import sahuan.server.State.Live;
import sahuan.server.State.User;

public class BrowseApi implements SahuanServer.Handler {

	private static final int PAGE = 10;
	private static final int PHOTO_PAGE = 20;

	public void register(SahuanServer server) {
		for (String path : new String[] { "search/index", "captain/list", "photo/albums",
				"photo/photos" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		final State s = c.state;
		User viewer = c.user();
		if (c.path.equals("search/index")) {
			return search(c, s, viewer);
		} else if (c.path.equals("captain/list")) {
			// history=1: the captains of activities the caller has joined.
			Set<String> area = State.cityNames(c.param("area"));
			Set<String> history = new HashSet<String>();
			if (c.param("history").equals("1")) {
				for (Activity a : s.activities.values()) {
					if (a.joined.contains(c.requireUser().uid)) {
						history.add(a.publisherUid);
					}
				}
			}
			List<User> list = new ArrayList<User>();
			for (User u : s.users.values()) {
				if (u.captain && (area.isEmpty() || area.contains(u.city.replaceFirst("市$", "")))
						&& (!c.param("history").equals("1") || history.contains(u.uid))) {
					list.add(u);
				}
			}
			Collections.sort(list, new Comparator<User>() {
				@Override
				public int compare(User a, User b) {
					return Double.compare(s.score(b), s.score(a));
				}
			});
			JSONArray page = new JSONArray();
			for (User u : Json.slice(list, c.page(), PAGE)) {
				page.put(s.userJson(u, viewer));
			}
			return Json.page(page, list.size(), PAGE);
		} else if (c.path.equals("photo/albums")) {
			List<Album> list = s.albumsOf(c.require("uid"));
			JSONArray page = new JSONArray();
			for (Album a : Json.slice(list, c.page(), PAGE)) {
				page.put(a.json());
			}
			return Json.page(page, list.size(), PAGE);
		} else {
			Album album = null;
			for (Album a : s.albums) {
				album = a.id.equals(c.require("album_id")) ? a : album;
			}
			if (album == null) {
				throw new ApiError(ApiError.NOT_FOUND, "相册不存在");
			}
			JSONArray page = new JSONArray();
			for (String url : Json.slice(album.photos, c.page(), PHOTO_PAGE)) {
				page.put(Json.obj("url", url));
			}
			return Json.page(page, album.photos.size(), PHOTO_PAGE);
		}
	}

	/** facet "*" answers all three sections, "user", "live" or "activity" only that one. */
	private static JSONObject search(Call c, State s, User viewer) {
		String facet = c.param("facet").isEmpty() ? "*" : c.param("facet");
		String kw = c.param("kw").trim();
		JSONObject data = new JSONObject();
		if (facet.equals("*") || facet.equals("user")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (User u : s.users.values()) {
				if (u.nickname.contains(kw)) {
					found.add(s.userJson(u, viewer));
				}
			}
			Json.put(data, "user", section(found, c.page()));
		}
		if (facet.equals("*") || facet.equals("live")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (Live l : s.liveList()) {
				Activity a = s.activities.get(l.activityId);
				if (a != null && a.name.contains(kw)) {
					found.add(s.liveJson(l, viewer));
				}
			}
			Json.put(data, "live", section(found, c.page()));
		}
		if (facet.equals("*") || facet.equals("activity")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (Activity a : s.activityList()) {
				if (a.name.contains(kw) || a.type.contains(kw) || a.shortDesc.contains(kw)) {
					found.add(s.travelJson(a, viewer));
				}
			}
			Json.put(data, "activity", section(found, c.page()));
		}
		return data;
	}

	/** A search section: the paging answer with "total" as text (model/SearchResultInfo). */
	private static JSONObject section(List<JSONObject> found, int page) {
		JSONObject jo = Json.page(Json.arr(Json.slice(found, page, PAGE)), found.size(), PAGE);
		return Json.put(jo, "total", String.valueOf(found.size()));
	}
}
