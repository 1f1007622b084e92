/*
 * Calls TazuPublicFunction.getIntentByPushInfo with each SWITCH_ type. It checks the target
 * screen, the extra that screen reads, and that FLAG_ACTIVITY_NEW_TASK is set. A value may be a
 * plain id or JSON object text, and both forms must give the same extras. Unknown, null or empty
 * types give null.
 */
package cn.pelbeno.sahuan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.ui.ConsultActivity;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.MessageListActivity;
import cn.pelbeno.sahuan.ui.OrderDetaiActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The link table: each type with its value opens one screen with what that screen reads. */
@RunWith(RobolectricTestRunner.class)
public class TazuPublicFunctionTest {

    private static Intent route(String type, String value) {
        // The application context is used rather than an activity, so the Intent is built as it
        // would be for a push.
        Context context = RuntimeEnvironment.getApplication();
        return TazuPublicFunction.getIntentByPushInfo(context, type, value);
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. Masking
        // the flag lets other flags be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void eachTypeOpensItsScreenWithItsValue() throws Exception {
        Intent i = route(TazuPublicFunction.SWITCH_SPACE, "u7");
        assertScreen(UserPageActivity.class, i);
        assertEquals("u7", i.getStringExtra("UserID"));

        i = route(TazuPublicFunction.SWITCH_LINK, "http://pages.example/a");
        assertScreen(UrlActivity.class, i);
        assertEquals("http://pages.example/a", i.getStringExtra("url"));

        i = route(TazuPublicFunction.SWITCH_TRAVEL, "42");
        assertScreen(TravelDetailActivity.class, i);
        assertEquals("42", i.getStringExtra("travelID"));

        i = route(TazuPublicFunction.SWITCH_LIVE_DETAIL, "9");
        assertScreen(LiveDetailActivity.class, i);
        // For live detail, the id is wrapped in a serializable LivingInfo instead of being passed
        // as a string.
        assertEquals("9", ((LivingInfo) i.getSerializableExtra("liveInfo")).getLiveID());

        i = route(TazuPublicFunction.SWITCH_ORDER, "O100");
        assertScreen(OrderDetaiActivity.class, i);
        assertEquals("O100", i.getStringExtra("orderCode"));

        // The message list needs no value, so null is accepted here.
        assertScreen(MessageListActivity.class, route(TazuPublicFunction.SWITCH_MESSAGE, null));
    }

    @Test
    public void objectValuesFromYlxLinksAreRead() throws Exception {
        // From JSON, only "uid" is read into UserID; the extra "nickname" key is ignored.
        Intent i = route(TazuPublicFunction.SWITCH_SPACE, "{\"uid\":\"u8\",\"nickname\":\"n\"}");
        assertEquals("u8", i.getStringExtra("UserID"));

        i = route(TazuPublicFunction.SWITCH_TRAVEL, "{\"id\":\"43\"}");
        assertEquals("43", i.getStringExtra("travelID"));

        // The JSON fills three LivingInfo fields: live_info_id gives getLiveID, activity_id gives
        // getTravelID, and sku gives getSku.
        i = route(TazuPublicFunction.SWITCH_LIVE_DETAIL,
                "{\"live_info_id\":\"5\",\"activity_id\":\"43\",\"sku\":\"2\"}");
        LivingInfo live = (LivingInfo) i.getSerializableExtra("liveInfo");
        assertEquals("5", live.getLiveID());
        assertEquals("43", live.getTravelID());
        assertEquals("2", live.getSku());

        // Consult passes its JSON through the static TazuApplication.mHashMap under "json" rather
        // than as an extra. The map is cleared first so a leftover entry cannot satisfy the
        // assertion.
        TazuApplication.mHashMap.clear();
        i = route(TazuPublicFunction.SWITCH_CONSULT, "{\"uid\":\"u9\",\"mobile\":\"13800000000\"}");
        assertScreen(ConsultActivity.class, i);
        assertEquals("13800000000", ((JSONObject) TazuApplication.mHashMap.get("json")).optString("mobile"));
    }

    @Test
    public void unknownTypeOpensNothing() {
        // An unknown type, a null type, and an empty type with a null value must all give null
        // rather than throw.
        assertNull(route("no-such-type", "1"));
        assertNull(route(null, "1"));
        assertNull(route("", null));
    }
}
