/*
 * Builds model objects from JSON text shaped like server answers and checks which getter exposes
 * which key, what comes back for missing keys or null input, and how equality is decided. The
 * first test also writes a User to a file through StorageUtil and reads it back, so the session
 * must survive that round trip. Every object is built fresh and files go to a per-test folder, so
 * the two tests share no state and can run in any order.
 */
package cn.pelbeno.sahuan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.yohoutils.StorageUtil;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models read what the server sends (keys as shared/gaps/api.md gives them). */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so the
     * files written below never carry over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Login answer → the stored session: parsed, kept across a file round trip, "me" found by id. */
    @Test
    public void loggedInUserParsesPersistsAndMatchesById() throws Exception {
        // Value types are mixed on purpose: "sex" is a string, "birth" and "join_time" are
        // numbers, "isCaptain" is an integer flag and "score" is a decimal. The asserts below also
        // pin key-to-getter mappings, such as "city" to getLocation and "space_bg" to getBgImgUrl.
        User me = new User(new JSONObject("{\"uid\":\"42\",\"session_code\":\"s3cr3t\",\"nickname\":\"Ann\","
                + "\"avatar\":\"http://f/a.jpg\",\"sex\":\"1\",\"birth\":631152000,\"city\":\"杭州\",\"isCaptain\":1,"
                + "\"score\":4.5,\"mark\":\" hiker \",\"space_bg\":\"http://f/bg.jpg\",\"join_time\":1500000000,"
                + "\"live_count\":3,\"album_count\":2}"));
        assertEquals("s3cr3t", me.getSessionCode());
        assertEquals("杭州", me.getLocation());
        // The long literal makes assertEquals compare two longs, so the numeric "birth" value must
        // come back unchanged as a long.
        assertEquals(631152000L, me.getBirthDay());
        assertTrue(me.isCaptain());
        // A zero delta demands exact equality; 4.5 is exactly representable as a float, so this
        // assertion cannot fail through rounding.
        assertEquals(4.5f, me.getScore(), 0f);
        assertEquals("http://f/bg.jpg", me.getBgImgUrl());
        assertEquals(3, me.getLiveCount());

        // The "sub" directory is never created here, so the test expects SerializeToFile to cope
        // with a missing parent directory.
        String path = new File(tmp.getRoot(), "sub/0930.bin").getPath();
        StorageUtil.SerializeToFile(me, path);
        User back = (User) StorageUtil.FileToObject(path);
        assertEquals("s3cr3t", back.getSessionCode());
        // The reloaded copy must still carry the session code and compare equal to the original.
        assertEquals(me, back);

        // This user has the same uid but a different nickname and no session code, yet it is
        // expected to be equal. Equality therefore rests on uid alone.
        User other = new User(new JSONObject("{\"uid\":\"42\",\"nickname\":\"renamed\"}"));
        assertEquals(me, other);
        // Only the uid differs here (43 against 42), and that alone makes the users unequal.
        assertFalse(me.equals(new User(new JSONObject("{\"uid\":\"43\"}"))));
        assertFalse(new User(new JSONObject("{\"isCaptain\":0}")).isCaptain());
        // a card without a user object still shows its tag line
        assertEquals("", new User(null).getMark().trim());
        // Reading a path that was never written is expected to return null rather than throw.
        assertNull(StorageUtil.FileToObject(new File(tmp.getRoot(), "none.bin").getPath()));
    }

    /** Activity detail, order, price, coupon, contact and pay answers give the fields the screens read. */
    @Test
    public void orderFlowAnswersParse() throws Exception {
        // The "sku_list" array becomes a list of SkuInfo objects in order, so index 0 is its only
        // entry, "k1".
        TravelInfo travel = new TravelInfo(new JSONObject("{\"id\":\"t1\",\"sku_list\":[{\"sku_id\":\"k1\","
                + "\"price\":\"99.5\",\"desc\":\"A\",\"start_time\":\"5.1\",\"end_time\":\"5.3\"}]}"));
        SkuInfo sku = travel.getSkuList().get(0);
        assertEquals("k1", sku.getSkuID());
        // The price stays the string "99.5"; it is not converted to a number.
        assertEquals("99.5", sku.getPrice());
        // Start and end times are kept as raw strings, so joining them gives exactly "5.1-5.3".
        assertEquals("5.1-5.3", sku.getStartTime() + "-" + sku.getEndTime());

        // An order nests one "sku_info" object and a "coupon_info" array; they are read back
        // through getSkuInfo and getDiscountList.
        OrderInfo order = new OrderInfo(new JSONObject("{\"order_id\":\"o1\",\"sku_info\":{\"sku_id\":\"k2\"},"
                + "\"coupon_info\":[{\"name\":\"early\",\"discount\":\"10\"}]}"));
        assertEquals("k2", order.getSkuInfo().getSkuID());
        assertEquals("early", order.getDiscountList().get(0).getName());
        assertEquals("10", order.getDiscountList().get(0).getDiscount());
        // Even with no "sku_info" key, getSkuInfo returns an object whose id is null, so callers
        // can read the id without a null check on the SkuInfo.
        assertNull(new OrderInfo(new JSONObject("{}")).getSkuInfo().getSkuID());

        CouponInfo coupon = new CouponInfo(new JSONObject("{\"id\":\"c1\",\"amount\":\"20\",\"name\":\"n\","
                + "\"deadline\":\"2016-01-01\",\"expired\":1}"));
        assertTrue(coupon.isExpired());
        assertEquals("20", coupon.getAmount());
        // Two coupons with the same id are equal even when every other field differs.
        assertEquals(coupon, new CouponInfo(new JSONObject("{\"id\":\"c1\"}")));
        assertFalse(new CouponInfo(new JSONObject("{\"id\":\"c2\",\"expired\":0}")).isExpired());
        // Null JSON must not throw; the fields are simply left null.
        assertNull(new CouponInfo(null).getId());

        ContactInfo contact = new ContactInfo(new JSONObject("{\"id\":\"p1\",\"name\":\"Li\",\"mobile\":\"138\","
                + "\"id_card\":\"330102\"}"));
        assertEquals("330102", contact.getCard());
        // A contact built empty and given only the id equals the parsed one, so an edited copy
        // matches the stored entry by id.
        ContactInfo edited = new ContactInfo();
        edited.setId("p1");
        assertEquals(contact, edited);

        PayDataInfo pay = new PayDataInfo(new JSONObject("{\"partnerid\":\"pa\",\"prepayid\":\"pr\","
                + "\"noncestr\":\"no\",\"timestamp\":\"123\",\"package\":\"Sign=WXPay\",\"sign\":\"sg\"}"));
        assertEquals("pa pr no 123 Sign=WXPay sg", pay.getPartnerId() + " " + pay.getPrepayId() + " "
                + pay.getNonceStr() + " " + pay.getTimeStamp() + " " + pay.getPackageName() + " " + pay.getSign());
    }
}
