/*
 * Robolectric tests that feed a WheelView synthetic touch sequences and check where it settles and
 * in what order it reports changes, scroll start and end, and clicks. setUp builds a five-row,
 * non-cyclic wheel over twenty items, sized in whole multiples of one measured row, and starts it
 * at item 10. Every listener appends to the shared events list, so one toString shows the full
 * order. The drag helper times its moves to produce a slow drag or a fling, then runs the paused
 * main looper forward so scrolling and settling finish before any assert. The DatePicker tests
 * open the picker's dialog, move its wheels and read the result back through the OK button's
 * callback.
 */
package cn.pelbeno.sahuan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.model.BaseInfo;
import cn.pelbeno.sahuan.widget.wheel.AbstractWheelTextAdapter;
import cn.pelbeno.sahuan.widget.wheel.OnWheelChangedListener;
import cn.pelbeno.sahuan.widget.wheel.OnWheelClickedListener;
import cn.pelbeno.sahuan.widget.wheel.OnWheelScrollListener;
import cn.pelbeno.sahuan.widget.wheel.WheelView;

/** The wheel's current item after drags, flings and taps, and the date picker built on it. */
@RunWith(RobolectricTestRunner.class)
public class WheelAndDatePickerTest {

    private Activity activity;
    private WheelView wheel;
    /**
     * The natural height of one row. Every touch position and drag distance is a multiple of it,
     * so the tests do not depend on the layout's pixel size.
     */
    private int itemHeight;
    /**
     * Filled in the form "old>new", "started", "finished" or "clicked n".
     */
    private final List<String> events = new ArrayList<String>();

    /** Twenty items "0".."19" as RollDialog builds its wheels. */
    private static class NumberAdapter extends AbstractWheelTextAdapter {
        NumberAdapter(Context c) {
            super(c, R.layout.wheel_holo_layout, 0);
            setItemTextResource(R.id.city_name);
        }

        @Override
        public int getItemsCount() {
            return 20;
        }

        @Override
        protected BaseInfo<String> getItemText(int index) {
            // The id and the text are both the index, so item n shows "n".
            return new BaseInfo<String>(String.valueOf(index), String.valueOf(index));
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NumberAdapter adapter = new NumberAdapter(activity);
        // Row 0 is built under a LinearLayout and measured at the wheel's 300 px width with no
        // height limit, which gives its own height.
        View item = adapter.getItem(0, null, new LinearLayout(activity));
        item.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = item.getMeasuredHeight();
        // A zero height would make every drag below zero pixels long, and the tests would prove
        // nothing.
        assertTrue(itemHeight > 4);

        wheel = new WheelView(activity, null);
        // Five visible rows put the current item in the middle row, index 2, which spans 2 to 3
        // row heights from the top.
        wheel.setVisibleItems(5);
        wheel.setViewAdapter(adapter);
        wheel.setCyclic(false);
        wheel.setCurrentItem(10);
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView w, int oldValue, int newValue) {
                events.add(oldValue + ">" + newValue);
            }
        });
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) {
                events.add("started");
            }

            public void onScrollingFinished(WheelView w) {
                events.add("finished");
            }
        });
        wheel.addClickingListener(new OnWheelClickedListener() {
            public void onItemClicked(WheelView w, int itemIndex) {
                events.add("clicked " + itemIndex);
            }
        });
        // The wheel is exactly five rows high, so the row coordinates used by drag and tap hold.
        wheel.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5 * itemHeight, MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 300, 5 * itemHeight);
    }

    private void touch(int action, long downTime, long time, float y) {
        // x 150 is the middle of the 300 px width; the event goes back to the pool once it has
        // been dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, 150, y, 0);
        wheel.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Moves the finger by dy in ten steps, slowly or fast, then lifts it. */
    private void drag(float dy, boolean fast) {
        long t0 = SystemClock.uptimeMillis();
        // The finger starts at the middle of the centre row, the current item.
        float y0 = 2.5f * itemHeight;
        // Ten moves 5 ms apart cover the distance in 50 ms, fast enough for a fling; 100 ms apart
        // they take a full second.
        long step = fast ? 5 : 100;
        touch(MotionEvent.ACTION_DOWN, t0, t0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, t0, t0 + i * step, y0 + dy * i / 10);
        }
        // A slow drag rests for 500 ms before lifting, so the speed at release is about zero and
        // no fling follows. A fast drag lifts 1 ms after the last move.
        touch(MotionEvent.ACTION_UP, t0, t0 + 10 * step + (fast ? 1 : 500), y0 + dy);
        // Five seconds of looper time let any fling and the final snap to a row run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void dragMovesOneItemPerItemHeightAndSettlesOnTheNearest() {
        // Moving 2.25 rows passes two items, each reported once, and the 0.25 left over is less
        // than half a row, so the wheel settles on 12.
        drag(-2.25f * itemHeight, false);   // up: later items come to the middle
        assertEquals(12, wheel.getCurrentItem());
        assertEquals("[started, 10>11, 11>12, finished]", events.toString());

        events.clear();
        // 0.75 of a row is more than half, so the wheel goes back one item, from 12 to 11.
        drag(0.75f * itemHeight, false);    // down by more than half an item
        assertEquals(11, wheel.getCurrentItem());
        assertEquals("[started, 12>11, finished]", events.toString());
    }

    @Test
    public void flingStopsAtTheLastItemOfAWheelThatIsNotCyclic() {
        // A fast three-row drag is expected to fling past item 13, but a non-cyclic wheel stops at
        // its last item, 19.
        drag(-3f * itemHeight, true);
        assertEquals(19, wheel.getCurrentItem());
        assertEquals("18>19", events.get(events.size() - 2));
        assertEquals("finished", events.get(events.size() - 1));

        // At the end, a further upward drag leaves the wheel on 19.
        drag(-3f * itemHeight, false);
        assertEquals(19, wheel.getCurrentItem());
    }

    @Test
    public void tapReportsTheTappedItemWithoutMovingTheWheel() {
        long t = SystemClock.uptimeMillis();
        // 3.5 row heights is the middle of row 3, one below the centre row, so it holds item 11.
        float below = 3.5f * itemHeight;    // middle of the item under the current one
        touch(MotionEvent.ACTION_DOWN, t, t, below);
        // A down and up at the same spot 50 ms apart, with no move, counts as a tap.
        touch(MotionEvent.ACTION_UP, t, t + 50, below);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[clicked 11]", events.toString());
        assertEquals(10, wheel.getCurrentItem());
    }

    // --------------------------------------------------------------------------
    // DatePicker
    // --------------------------------------------------------------------------

    private final List<String> picked = new ArrayList<String>();

    private DatePicker openPicker(String curDate) {
        // The constructor is expected to show its dialog at once; the test calls no show method.
        DatePicker picker = new DatePicker(activity, "选择日期", curDate);
        picker.setListener(new DatePicker.onPickerclickBtnListener() {
            public void onclick(String date, int yearIndex, BaseInfo<String> year, int monthIndex, BaseInfo<String> month,
                    int dayIndex, BaseInfo<String> day) {
                // Records the date string, the year, month and day ids, and the zero-based month
                // and day indices.
                picked.add(date + " " + year.getId() + "/" + month.getId() + "/" + day.getId() + " " + monthIndex + "," + dayIndex);
            }
        });
        return picker;
    }

    private static Dialog dialog() {
        // This is the most recent dialog shown in the running test, so each test reaches the
        // picker it opened last.
        return ShadowDialog.getLatestDialog();
    }

    private static WheelView wheel(int id) {
        return (WheelView) dialog().findViewById(id);
    }

    private static void ok() {
        dialog().findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void pickerStartsOnTheGivenDateAndStaysOpenUntilDismissed() {
        DatePicker picker = openPicker("2016-2-10");
        assertTrue(dialog().isShowing());
        ok();
        // 2016-2-10 gives month index 1 and day index 9, because the indices count from 0.
        assertEquals("[2016-2-10 2016/2/10 1,9]", picked.toString());
        // OK only reports the date; closing the dialog is left to dismiss.
        assertTrue("the caller decides", dialog().isShowing());
        picker.dismiss();
        assertFalse(dialog().isShowing());

        picked.clear();
        // An empty date is expected to open on today.
        openPicker("");
        ok();
        // yyyy-M-d has no leading zeros, matching the picker's form "2016-2-10"; Locale.ENGLISH
        // keeps the digits ASCII.
        String today = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH).format(new Date());
        assertTrue(picked.get(0), picked.get(0).startsWith(today + " "));
    }

    @Test
    public void dayWheelHoldsTheDaysOfTheChosenMonth() {
        openPicker("2016-3-31");
        // With March 31 chosen, moving to February of leap year 2016 is expected to clamp the day
        // to 29, index 28.
        wheel(R.id.widget_month).setCurrentItem(1);         // February of a leap year
        ok();
        // Index 115 is 2015, so the year wheel counts from 1900; February 2015 has 28 days, so the
        // day becomes index 27.
        wheel(R.id.widget_year).setCurrentItem(2015 - 1900); // February of a common year
        ok();
        // April has 30 days, so the 28th is kept and the day stays at index 27.
        wheel(R.id.widget_month).setCurrentItem(3);          // April keeps the 28th
        ok();
        // Setting item 40 is expected to land on the last day, April 30, index 29.
        wheel(R.id.widget_day).setCurrentItem(40);           // past the end: the last day
        ok();
        assertEquals("[2016-2-29 2016/2/29 1,28, 2015-2-28 2015/2/28 1,27, 2015-4-28 2015/4/28 3,27, "
                + "2015-4-30 2015/4/30 3,29]", picked.toString());
    }
}
