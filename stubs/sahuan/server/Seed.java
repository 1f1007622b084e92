/*
 * Stand-in for the app's backend server: the data it holds when it starts (a few cities, activity
 * types, captains and users, activities with periods, lives, evaluations, albums, coupon codes,
 * messages, home cards and a boot banner), with times around the moment of start. Pictures are
 * plain one-colour PNGs made here and kept with the uploaded files.
 * Every seeded account has the password 123456 (mobiles 13800000001 to 13800000005).
 */
package sahuan.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import cn.pelbeno.sahuan.util.TazuPublicFunction;

import sahuan.server.State.Activity;
import sahuan.server.State.Album;
import sahuan.server.State.Comment;
import sahuan.server.State.CouponKind;
import sahuan.server.State.Link;
import sahuan.server.State.Live;
import sahuan.server.State.LiveItem;
import sahuan.server.State.Message;
import sahuan.server.State.Sku;
import sahuan.server.State.User;

class Seed {

	private static final long DAY = 86400;

	static void fill(State s) {
		long now = State.now();
		String[][] cities = { { "110100", "北京", "北京", "B", "1" }, { "310100", "上海", "上海", "S", "1" },
				{ "330100", "浙江", "杭州", "H", "1" }, { "510100", "四川", "成都", "C", "1" },
				{ "350200", "福建", "厦门", "X", "0" }, { "532900", "云南", "大理", "D", "0" },
				{ "540100", "西藏", "拉萨", "L", "0" } };
		for (String[] c : cities) {
			State.City city = new State.City();
			city.code = c[0];
			city.province = c[1];
			city.name = c[2];
			city.letter = c[3];
			city.hot = c[4].equals("1");
			s.cities.add(city);
		}
		s.defaultCity = "杭州";
		s.activityClasses.addAll(Arrays.asList("徒步", "骑行", "摄影", "露营"));

		User feng = user(s, "13800000001", "山野阿峰", "1", "杭州", 1982, "十年户外领队，带你走遍浙西山水", 0x2e7d32);
		captain(feng, "徒步 露营 摄影", "金牌领队", "户外领队", "国家登山协会认证", "<p>带队十年，走过浙西每一条古道。</p>");
		User lu = user(s, "13800000002", "小鹿", "2", "成都", 1991, "川西摄影向导，只拍最美的光", 0xad1457);
		captain(lu, "摄影 自驾", "摄影向导", "摄影师", "", "<p>川西、稻城、四姑娘山，四季都在路上。</p>");
		User zhou = user(s, "13800000003", "老周", "1", "北京", 1975, "京郊骑行二十年", 0x1565c0);
		captain(zhou, "骑行", "骑行领队", "骑行教练", "", "<p>每周末带队骑行京郊。</p>");
		User lin = user(s, "13800000004", "旅行者小林", "2", "上海", 1995, "想去很多地方", 0x6a1b9a);
		User jie = user(s, "13800000005", "背包客阿杰", "1", "杭州", 1993, "一个人也要出发", 0xef6c00);

		String iconInsurance = png(s, 24, 24, 0x00897b);
		String iconSmall = png(s, 24, 24, 0x5d4037);
		Activity hike = activity(s, feng, "西湖群山一日徒步", "徒步", "杭州", "128", "1天", "九溪十八涧到龙井，一日穿越",
				0x43a047, true, true, 5, 6);
		hike.icons.add(icon("含保险", iconInsurance));
		hike.icons.add(icon("小团", iconSmall));
		Sku hikeNow = sku(s, hike, now - DAY, 3);
		Activity camp = activity(s, feng, "浙西大峡谷两日露营", "露营", "杭州", "399", "2天1夜", "溪边扎营，看满天星斗",
				0x00838f, true, true, 5);
		camp.icons.add(icon("含保险", iconInsurance));
		Activity photo = activity(s, lu, "川西稻城摄影团", "摄影", "成都", "1999", "6天5夜", "追着秋色拍稻城亚丁",
				0xf9a825, false, false, 0, 4);
		Sku photoPast = sku(s, photo, now - 25 * DAY, 6);
		Activity ride = activity(s, zhou, "京郊十三陵骑行", "骑行", "北京", "88", "1天", "环水库骑行六十公里",
				0x1e88e5, false, true, 2, 5, 6);
		activity(s, lu, "成都古镇扫街", "摄影", "成都", "0", "1天", "黄龙溪街头摄影，免费同行", 0x8d6e63, false, true, 6);
		Activity lake = activity(s, feng, "千岛湖环湖骑行", "骑行", "杭州", "199", "2天1夜", "湖边骑行，报名已截止",
				0x3949ab, false, true, 5);
		lake.stopApply = true;

		hike.joined.addAll(Arrays.asList(lin.uid, jie.uid));
		photo.joined.add(lin.uid);
		camp.favs.add(lin.uid);
		ride.favs.add(lin.uid);
		hike.favs.add(jie.uid);

		Live hikeLive = live(s, hike, hikeNow, 0xff7043);
		hikeLive.members.put(jie.uid, Live.JOINED);
		hikeLive.members.put(lin.uid, Live.APPLIED);
		LiveItem first = item(s, hikeLive, feng, hikeNow.start + 3600, "九溪集合，出发！", png(s, 64, 48, 0x66bb6a));
		first.likes.addAll(Arrays.asList(jie.uid, lin.uid));
		first.comments.add(comment(s, lin, "看着好美，下次一定报名", hikeNow.start + 5400));
		item(s, hikeLive, jie, hikeNow.start + 3 * 3600, "到龙井村了，喝杯茶歇歇脚", png(s, 64, 48, 0x9ccc65));
		item(s, hikeLive, feng, now - 1800, "第二天，继续向云栖竹径前进");
		hikeLive.hits = 36;
		Live photoLive = live(s, photo, photoPast, 0xffa000);
		item(s, photoLive, lu, photoPast.start + 2 * 3600, "稻城的第一缕阳光", png(s, 64, 48, 0xffca28));
		item(s, photoLive, lu, photoPast.start + DAY + 3600, "牛奶海，海拔四千六", png(s, 64, 48, 0x4fc3f7));
		photoLive.hits = 120;

		evaluation(s, lin, hike, 5, 5, "风景很美，领队很专业", now - 20 * DAY, "专业", "风景好");
		evaluation(s, jie, hike, 4, 4, "强度适中，新手也能走", now - 13 * DAY, "准时");
		evaluation(s, lin, photo, 5, 4, "每一张都是壁纸", photoPast.end + DAY, "出片", "耐心");

		album(s, feng, "浙西山水", 0x81c784, 0x4db6ac, 0xaed581, 0x7986cb);
		album(s, feng, "露营时光", 0x4dd0e1, 0x90a4ae, 0xffb74d);
		album(s, lu, "稻城秋色", 0xffd54f, 0xff8a65, 0xa1887f);

		s.welcomeCoupon = "NEWUSER";
		kind(s, "NEWUSER", "新人礼券", "报名任意活动立减20元", "20", 30);
		kind(s, "SAHUAN50", "撒欢特惠券", "报名任意活动立减50元", "50", 15);
		s.addCoupon(lin, s.couponKinds.get("NEWUSER"));
		s.addCoupon(lin, s.couponKinds.get("SAHUAN50")).deadline = now - DAY;
		s.orderCouponOpen = true;

		State.Contact contact = new State.Contact();
		contact.id = s.newId();
		contact.name = "林小妹";
		contact.mobile = "13900000001";
		contact.idCard = "330102199001011234";
		lin.contacts.add(contact);

		message(s, lin, "欢迎来到撒欢，先去看看周末的活动吧", now - 3 * DAY, null,
				State.link(TazuPublicFunction.SWITCH_TRAVEL, hike.id));
		Link cover = State.link(TazuPublicFunction.SWITCH_TRAVEL, ride.id);
		cover.image = ride.image;
		message(s, lin, "您收藏的「" + ride.name + "」即将出发，快去报名吧", now - DAY, cover, null);

		card(s, TazuPublicFunction.SWITCH_TRAVEL, hike.id, hike.image, "周末去爬山", hike.shortDesc, "杭州");
		card(s, TazuPublicFunction.SWITCH_SPACE, feng.uid, feng.spaceBg, feng.nickname, feng.desc, "杭州");
		card(s, TazuPublicFunction.SWITCH_LIVE_DETAIL, hikeLive.id, hikeLive.cover, hike.name, "正在直播", "杭州");
		card(s, TazuPublicFunction.SWITCH_TRAVEL, photo.id, photo.image, "去看稻城的秋天", photo.shortDesc, "成都");
		card(s, TazuPublicFunction.SWITCH_SPACE, lu.uid, lu.spaceBg, lu.nickname, lu.desc, "成都");
		card(s, TazuPublicFunction.SWITCH_TRAVEL, ride.id, ride.image, "周末骑起来", ride.shortDesc, "北京");
		card(s, TazuPublicFunction.SWITCH_SPACE, zhou.uid, zhou.spaceBg, zhou.nickname, zhou.desc, "北京");
		card(s, TazuPublicFunction.SWITCH_LINK, CommonApi.searchPage("露营"), png(s, 100, 60, 0x26a69a), "露营季",
				"帐篷、篝火和星空", "");

		s.bootPage = State.link(TazuPublicFunction.SWITCH_TRAVEL, hike.id);
		s.bootPage.id = s.newId();
		s.bootPage.image = png(s, 72, 128, 0xc62828);
		s.hotKeywords.addAll(Arrays.asList("徒步", "稻城", "骑行", "露营"));
		s.searchRecomms.add(State.link(TazuPublicFunction.SWITCH_TRAVEL, photo.id));
		s.searchRecomms.add(State.link(TazuPublicFunction.SWITCH_SPACE, feng.uid));
		PublishApi.seed(s);
	}

	private static User user(State s, String mobile, String nickname, String sex, String city, int birthYear,
			String desc, int colour) {
		User u = new User();
		u.uid = s.newId();
		u.mobile = mobile;
		u.nickname = nickname;
		u.sex = sex;
		u.city = city;
		u.desc = desc;
		Calendar birth = Calendar.getInstance();
		birth.set(birthYear, Calendar.MARCH, 8, 0, 0, 0);
		u.birth = birth.getTimeInMillis() / 1000;
		u.joinTime = State.now() - 200 * DAY;
		u.avatar = png(s, 48, 48, colour);
		u.spaceBg = png(s, 90, 60, colour & 0x7f7f7f);
		s.setPassword(u, "123456");
		s.users.put(u.uid, u);
		return u;
	}

	private static void captain(User u, String mark, String type, String job, String remarks, String content) {
		u.captain = true;
		u.mark = mark;
		u.type = type;
		u.job = job;
		u.remarks = remarks;
		u.content = content;
	}

	/** An activity with two periods starting in one and two weeks; days are 0 (一) to 6 (日). */
	private static Activity activity(State s, User publisher, String name, String type, String city, String price,
			String duration, String shortDesc, int colour, boolean needContact, boolean priceFixed, int... days) {
		Activity a = new Activity();
		a.id = s.newId();
		a.publisherUid = publisher.uid;
		a.name = name;
		a.type = type;
		a.city = city;
		a.price = price;
		a.duration = duration;
		a.shortDesc = shortDesc;
		a.content = "<h3>" + name + "</h3><p>" + shortDesc + "</p><p>行程：" + duration + "，集合地点：" + city + "。</p>";
		a.phone = publisher.mobile;
		a.needContact = needContact;
		a.priceFixed = priceFixed;
		for (int d : days) {
			a.weekdays[d] = true;
		}
		a.image = png(s, 64, 48, colour);
		a.pictures.add(a.image);
		a.pictures.add(png(s, 64, 48, colour ^ 0x303030));
		int length = Character.getNumericValue(duration.charAt(0));
		sku(s, a, State.now() + 7 * DAY, length);
		sku(s, a, State.now() + 14 * DAY, length);
		s.activities.put(a.id, a);
		return a;
	}

	private static Sku sku(State s, Activity a, long start, int days) {
		Sku sku = new Sku();
		sku.id = s.newId();
		sku.price = a.price;
		sku.start = start;
		sku.end = start + days * DAY - 1;
		sku.desc = State.dateText(sku.start) + "出发";
		sku.capacity = 20;
		a.skus.add(sku);
		return sku;
	}

	private static Link icon(String name, String image) {
		Link l = new Link();
		l.title = name;
		l.image = image;
		return l;
	}

	private static Live live(State s, Activity a, Sku sku, int colour) {
		Live l = new Live();
		l.id = s.newId();
		l.activityId = a.id;
		l.skuId = sku.id;
		l.captainUid = a.publisherUid;
		l.baseTime = sku.start;
		l.cover = png(s, 80, 50, colour);
		s.lives.put(l.id, l);
		return l;
	}

	private static LiveItem item(State s, Live l, User u, long time, String text, String... images) {
		LiveItem item = new LiveItem();
		item.id = s.newId();
		item.uid = u.uid;
		item.time = time;
		item.text = text;
		item.images.addAll(Arrays.asList(images));
		l.items.add(item);
		return item;
	}

	private static Comment comment(State s, User u, String text, long time) {
		Comment c = new Comment();
		c.id = s.newId();
		c.uid = u.uid;
		c.text = text;
		c.time = time;
		return c;
	}

	private static void evaluation(State s, User u, Activity a, int captainStars, int activityStars, String text,
			long time, String... tags) {
		Comment c = comment(s, u, text, time);
		c.activityId = a.id;
		c.captainUid = a.publisherUid;
		c.captainStars = captainStars;
		c.activityStars = activityStars;
		c.tags.addAll(Arrays.asList(tags));
		s.evaluations.add(c);
	}

	private static void album(State s, User u, String name, int... colours) {
		Album a = new Album();
		a.id = s.newId();
		a.uid = u.uid;
		a.name = name;
		for (int c : colours) {
			a.photos.add(png(s, 64, 64, c));
		}
		s.albums.add(a);
	}

	private static void kind(State s, String code, String name, String desc, String amount, int days) {
		CouponKind k = new CouponKind();
		k.code = code;
		k.name = name;
		k.desc = desc;
		k.amount = amount;
		k.days = days;
		s.couponKinds.put(code, k);
	}

	private static void message(State s, User u, String content, long time, Link cover, Link button) {
		Message m = new Message();
		m.id = s.newId();
		m.content = content;
		m.time = time;
		m.cover = cover;
		m.button = button;
		u.messages.add(0, m);
	}

	private static void card(State s, String type, String val, String image, String title, String desc, String city) {
		Link l = State.link(type, val);
		l.id = s.newId();
		l.image = image;
		l.title = title;
		l.desc = desc;
		l.city = city;
		s.homeCards.add(l);
	}

	/** A one-colour PNG, kept as a file; gives its URL. */
	static String png(State s, int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
			z.close();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(head);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", head.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return s.saveFile(out.toByteArray(), "image/png", "seed.png");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
