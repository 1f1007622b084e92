/*
 * Robolectric tests for the app's list and tag widgets. Each test builds one widget on the
 * activity made in setUp and drives it the way a user or its host would: by clicks, synthetic
 * touch events, a measure pass or adapter calls. It then checks the result through public getters
 * or the views' visibility. The infos and ids helpers turn id strings into GeneralInfo lists and
 * back into one space-separated string, so a whole selection is compared in a single assert. No
 * state is shared between tests except the activity, which is built again before each one.
 */
package cn.pelbeno.sahuan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Fragment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.model.GeneralInfo;

/** Tag selection, the A–Z side bar, the full-height grid, keyword spans, the fragment pager and the photo grids. */
@RunWith(RobolectricTestRunner.class)
public class TagsAndIndexViewsTest {

    /**
     * A started Activity that serves as the Context for every widget and as the host for views
     * that must be attached before they can be shown.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so content set on it is
        // attached and visible and isShown can return true.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each item's text equals its id, except id "0", whose text is 全部; the weekday test treats
     * that entry as "all".
     */
    private static List<GeneralInfo> infos(String... ids) {
        List<GeneralInfo> list = new ArrayList<GeneralInfo>();
        for (String id : ids) {
            list.add(new GeneralInfo(id, "0".equals(id) ? "全部" : id));
        }
        return list;
    }

    /**
     * The ids are joined with single spaces, and trim drops the trailing one, so an empty list
     * gives "" and a one-item list gives just that id.
     */
    private static String ids(List<GeneralInfo> list) {
        StringBuilder sb = new StringBuilder();
        for (GeneralInfo info : list) {
            sb.append(info.getId()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void weekdayFilterKeepsAllAloneAndFallsBackToIt() {
        MultipleTextView view = new MultipleTextView(activity, null);
        view.setDataSource(infos("0", "星期一", "星期二", "星期三"));
        // A fresh data source starts with only the "0" entry selected.
        assertEquals("0", ids(view.getSelectedData()));

        // Children follow the data-source order, so child 1 is 星期一 and child 3 is 星期三; choosing
        // days is expected to drop "0" from the selection.
        view.getChildAt(1).performClick();
        view.getChildAt(3).performClick();
        assertEquals("星期一 星期三", ids(view.getSelectedData()));

        // Clicking the "all" child clears the chosen days and leaves "0" alone.
        view.getChildAt(0).performClick();
        assertEquals("0", ids(view.getSelectedData()));

        // The first click selects 星期二 and the second deselects it, which leaves no day chosen.
        view.getChildAt(2).performClick();
        view.getChildAt(2).performClick();
        assertEquals("clearing the last day selects all again", "0", ids(view.getSelectedData()));

        // The screen restores the confirmed selection when the panel is reopened.
        view.setSelectedData(infos("星期二"));
        assertEquals("星期二", ids(view.getSelectedData()));
        // A null selection is expected to fall back to "0", as an empty one does.
        view.setSelectedData(null);
        assertEquals("0", ids(view.getSelectedData()));
    }

    @Test
    public void commentTagsToggleAndStartUnselected() {
        SysTagsView view = new SysTagsView(activity, null);
        view.setDataSource(infos("a", "b", "c"));
        // Unlike the weekday view, nothing starts selected and no entry is special, so ids gives
        // "".
        assertEquals("", ids(view.getSelectedData()));
        // Each click toggles its own tag: c on, a on, c off, which leaves only a.
        view.getChildAt(2).performClick();
        view.getChildAt(0).performClick();
        view.getChildAt(2).performClick();
        assertEquals("a", ids(view.getSelectedData()));

        // Loading a new source drops the old selection as well as the old tags.
        view.setDataSource(infos("d", "e"));
        assertEquals("", ids(view.getSelectedData()));
        view.setDataSource(null);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void sideBarReportsTheLetterUnderTheFingerOncePerChange() {
        SideBar bar = new SideBar(activity, null);
        TextView overlay = new TextView(activity);
        overlay.setVisibility(View.INVISIBLE);
        bar.setTextView(overlay);
        final List<String> letters = new ArrayList<String>();
        bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        // A height of 270 split into 27 entries gives 10 px each, so y 5 falls in "#", y 15 and y
        // 18 both fall in "A", and y 265 falls in "Z".
        bar.layout(0, 0, 30, 270); // 27 entries of 10 px: "#", A..Z

        // All four events share t as their down time and their event times rise by 1 ms each; x 10
        // lies inside the 30 px width.
        long t = SystemClock.uptimeMillis();
        float[] ys = { 5, 15, 18, 265 };
        for (int i = 0; i < ys.length; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, ys[i], 0));
        }
        // The move to y 18 stays on "A", so the listener is expected to fire only on a change:
        // four events give three letters.
        assertEquals("[#, A, Z]", letters.toString());
        assertEquals("Z", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Lifting the finger on "Z" is expected to hide the overlay again.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 10, 265, 0));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void gridInsideAScrollViewMeasuresAllItsRows() {
        TazuGridView grid = new TazuGridView(activity, null);
        grid.setNumColumns(3);
        // Resource id 0 is never inflated, because getView is overridden.
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = new View(activity);
                // Every cell is a fixed 50 px tall, so the full height of each row is known in
                // advance.
                cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50));
                return cell;
            }
        });
        // A scroll view measures its child with no height limit.
        grid.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Ten items in three columns need four rows (3 + 3 + 3 + 1), and 4 × 50 = 200. A plain
        // GridView measured with no height limit reports only about one row.
        assertEquals(4 * 50, grid.getMeasuredHeight());
    }

    @Test
    public void everyKeywordMatchIsClickableAndReportsItsOwnText() {
        final List<String> clicked = new ArrayList<String>();
        OnTextViewClickListener listener = new OnTextViewClickListener() {
            public void clickTextView(String clickString) {
                clicked.add(clickString);
            }

            public void clickOtherTextView(String clickString) {
            }

            public void setStyle(TextPaint tp) {
                tp.setUnderlineText(false);
                tp.setColor(0xFF0000FF);
            }
        };
        SpanTextView text = new SpanTextView(activity);
        SpannableString content = new SpannableString("回复 Tom:hi 回复 Ann:ok");
        // The lazy pattern runs from 回复 to the nearest colon, so the text holds two matches, "回复
        // Tom:" and "回复 Ann:". One span object is passed in, yet the test expects a span on each
        // match.
        text.setKeyworkClickable(content, Pattern.compile("回复(.*?):"), new MyClickSpan(listener));
        text.setText(content);

        // The spans are read from content itself, so setKeyworkClickable is expected to mark the
        // SpannableString it is given, not only the copy shown by the TextView.
        MyClickSpan[] spans = content.getSpans(0, content.length(), MyClickSpan.class);
        assertEquals(2, spans.length);
        for (MyClickSpan span : spans) {
            // Each click is expected to report the matched text under that span, not the text of
            // the first match.
            span.onClick(text);
        }
        assertEquals("[回复 Tom:, 回复 Ann:]", clicked.toString());

        // updateDrawState hands the paint to the listener's setStyle, so the underline set here is
        // cleared and the colour becomes opaque blue, 0xFF0000FF.
        TextPaint paint = new TextPaint();
        paint.setUnderlineText(true);
        spans[0].updateDrawState(paint);
        assertEquals(0xFF0000FF, paint.getColor());
        assertEquals(false, paint.isUnderlineText());
    }

    /**
     * A fragment class must be public and static with a public no-argument constructor so that the
     * fragment manager can create it again.
     */
    public static class Page extends Fragment {
    }

    @Test
    public void pagerMakesEachFragmentOnceAndReattachesIt() {
        FrameLayout container = new FrameLayout(activity);
        // The container gets a view id and is set as content, so the adapter's fragment
        // transactions have an attached view to target.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        final List<Fragment> made = new ArrayList<Fragment>();
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(activity.getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment f = new Page();
                made.add(f);
                return f;
            }

            @Override
            public int getCount() {
                return 3;
            }
        };

        // startUpdate and finishUpdate bracket each batch; the asserts that follow expect the
        // changes to have taken effect once finishUpdate returns.
        adapter.startUpdate(container);
        Object first = adapter.instantiateItem(container, 0);
        adapter.instantiateItem(container, 1);
        adapter.finishUpdate(container);
        // getItem is called once for each position instantiated.
        assertEquals(2, made.size());
        assertEquals(true, ((Fragment) first).isAdded());

        adapter.startUpdate(container);
        // Destroying position 0 is expected to detach its fragment, not remove it, so the fragment
        // can be reused.
        adapter.destroyItem(container, 0, first);
        adapter.finishUpdate(container);
        assertEquals(true, ((Fragment) first).isDetached());

        adapter.startUpdate(container);
        // Asking for position 0 again is expected to find the detached fragment, attach it once
        // more and return the same object without calling getItem.
        assertSame(first, adapter.instantiateItem(container, 0));
        adapter.finishUpdate(container);
        assertEquals(2, made.size());
        assertEquals(false, ((Fragment) first).isDetached());
    }

    @Test
    public void photoGridsMadeInCodeHoldOneSetOfCells() {
        TazuGridPhotoShowView grid = new TazuGridPhotoShowView(activity);
        // The code-only constructor is expected to build the same cells as the XML constructor,
        // exactly once.
        assertEquals(new TazuGridPhotoShowView(activity, null).getChildCount(), grid.getChildCount());
        // an album: the first eight photos, then the ninth cell tells the total
        grid.setShowMode(2);
        // Nine paths are given with a total of 12; the cell layout33 is expected to show that
        // total, not the count of paths passed in.
        grid.setSource(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"), 12);
        TextView more = (TextView) grid.findViewById(R.id.layout33).findViewById(R.id.txt);
        assertEquals("共12张", more.getText().toString());

        TravelPublishPhotoShowView picker = new TravelPublishPhotoShowView(activity);
        assertEquals(new TravelPublishPhotoShowView(activity, null).getChildCount(), picker.getChildCount());
        // The picker is made the content so that isShown can become true; isShown needs the view
        // to be attached and visible all the way up.
        activity.setContentView(picker);
        picker.setSource(Arrays.asList("/a.jpg", "/b.jpg"));
        // A cell that holds a photo shows its delete button.
        View del = picker.findViewById(R.id.layout11).findViewById(R.id.del);
        assertEquals(true, del.isShown());
        picker.clearData();
        // Once the data is cleared, the first cell's delete button is expected to be hidden.
        assertEquals("no delete is left to tap", false, del.isShown());
    }
}
