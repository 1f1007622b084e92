/*
 * Builds a year, month and day date picker from three WheelViews and shows it at once in a
 * PublicDialog. The constructor parses the start date, fills the year and month lists, and
 * positions each wheel. It fills the day list for the starting month before positioning the day
 * wheel. Only then does it attach the listeners that refill the days when the year or month
 * changes. The "完成" button reads the three wheel indexes and maps them back through the same
 * lists. It then builds a "yyyy-M-d" string, so the result can be passed back in as curDate.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.model.BaseInfo;
import cn.pelbeno.sahuan.widget.wheel.AbstractWheelTextAdapter;
import cn.pelbeno.sahuan.widget.wheel.OnWheelChangedListener;
import cn.pelbeno.sahuan.widget.wheel.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Used only as a builder, like RollDialog. Constructing it shows year, month and day wheels inside
 * a PublicDialog with a single "完成" button, starting on curDate ("yyyy-M-d"; today when the text
 * is no such date). The day wheel always holds the days of the chosen month, so February has 29
 * days in a leap year. "完成" hands the date to the listener and leaves the dialog open: the
 * listener decides whether the date is taken and calls dismiss() when it is.
 */
public class DatePicker extends RelativeLayout {

	/**
	 * Single letters for month and day mean the numbers carry no zero padding. This matches the
	 * ids the wheels hold and the string built on "完成".
	 */
	private static final String DATE_PATTERN = "yyyy-M-d";

	/**
	 * Year index i on the wheel is year START_YEAR + i. fillDays and the constructor both rely on
	 * that mapping.
	 */
	private static final int START_YEAR = 1900;

	/** The year wheel ends this many years after the current year */
	private static final int YEARS_AHEAD = 10;

	private onPickerclickBtnListener listener;

	private PublicDialog mDialog;

	private WheelView vYear;
	private WheelView vMonth;
	private WheelView vDay;

	/**
	 * Each list holds one entry per wheel position. The id is the bare number and the text is the
	 * label shown on the wheel.
	 */
	private List<BaseInfo<String>> mYears = new ArrayList<BaseInfo<String>>();
	private List<BaseInfo<String>> mMonths = new ArrayList<BaseInfo<String>>();
	/**
	 * This list is the same object mDayAdapter reads, and fillDays refills it in place. Replacing
	 * it with a new list would leave the adapter showing the old days.
	 */
	private List<BaseInfo<String>> mDays = new ArrayList<BaseInfo<String>>();

	private DateAdapter mDayAdapter;

	public DatePicker(Context context, String title, String curDate) {
		super(context);

		Calendar date = parseDate(curDate);
		// The last year is counted from the device clock, not from curDate.
		int endYear = Calendar.getInstance().get(Calendar.YEAR) + YEARS_AHEAD;
		for (int year = START_YEAR; year <= endYear; year++) {
			mYears.add(new BaseInfo<String>(String.valueOf(year), year + "年"));
		}
		for (int month = 1; month <= 12; month++) {
			mMonths.add(new BaseInfo<String>(String.valueOf(month), month + "月"));
		}

		View view = LayoutInflater.from(context).inflate(R.layout.widget_date_picker, null);
		vYear = (WheelView) view.findViewById(R.id.widget_year);
		vMonth = (WheelView) view.findViewById(R.id.widget_month);
		vDay = (WheelView) view.findViewById(R.id.widget_day);

		// A date outside the year wheel starts on its first or last year.
		int yearIndex = Math.max(0, Math.min(date.get(Calendar.YEAR) - START_YEAR, mYears.size() - 1));
		initWheel(vYear, new DateAdapter(context, mYears), yearIndex);
		// Calendar.MONTH is zero-based, and mMonths starts at month 1. So the index lines up
		// directly: January is 0 and shows "1月".
		initWheel(vMonth, new DateAdapter(context, mMonths), date.get(Calendar.MONTH));
		mDayAdapter = new DateAdapter(context, mDays);
		// This must run after the year and month wheels are positioned, because it reads their
		// current items. It must also run before the day wheel is positioned, because mDays is
		// empty until then.
		fillDays();
		// DAY_OF_MONTH starts at 1, while the day list starts at index 0.
		initWheel(vDay, mDayAdapter, date.get(Calendar.DAY_OF_MONTH) - 1);

		// The listeners are added after the start values are set, as in RollDialog.
		OnWheelChangedListener monthChanged = new OnWheelChangedListener() {
			// One listener serves both wheels, because either change can alter the number of days
			// in the month.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				fillDays();
			}
		};
		vYear.addChangingListener(monthChanged);
		vMonth.addChangingListener(monthChanged);

		showDialog(context, title, view);
	}

	/**
	 * The listener is read only when "完成" is tapped.
	 */
	public void setListener(onPickerclickBtnListener listener) {
		this.listener = listener;
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	private Calendar parseDate(String curDate) {
		Calendar date = Calendar.getInstance();
		if (curDate != null) {
			// Non-lenient parsing rejects a day that is out of range for its month, such as 30 in
			// month 2, so the picker falls back to today. The fixed locale keeps parsing the same
			// whatever the device locale is.
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
			format.setLenient(false);
			try {
				date.setTime(format.parse(curDate));
			} catch (ParseException e) {
				// Not a date: the picker starts on today.
			}
		}
		return date;
	}

	private void initWheel(WheelView wheel, DateAdapter adapter, int index) {
		wheel.setVisibleItems(5);
		wheel.setWheelBackground(R.color.white);
		wheel.setWheelForeground(R.drawable.wheel_val_holo);
		wheel.setViewAdapter(adapter);
		wheel.setCyclic(false);
		// The current item is set after the adapter, so the index refers to the adapter's items.
		wheel.setCurrentItem(index);
	}

	/**
	 * Fills the day wheel with the days of the chosen year and month. A day past the new month's
	 * end moves to its last day.
	 */
	private void fillDays() {
		// clear() resets every field, including the time. Only the year, month and day set below
		// affect the result.
		Calendar month = Calendar.getInstance();
		month.clear();
		month.set(START_YEAR + vYear.getCurrentItem(), vMonth.getCurrentItem(), 1);
		// Example: year index 4 is 1904 and month index 1 is February. Because 1904 is a leap
		// year, this gives 29.
		int count = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The list is rebuilt only when the length changes. Moving between two months of 31 days
		// leaves the list and the adapter untouched.
		if (count != mDays.size()) {
			mDays.clear();
			for (int day = 1; day <= count; day++) {
				mDays.add(new BaseInfo<String>(String.valueOf(day), day + "日"));
			}
			// Tells the day wheel to re-read the adapter, which now has a different number of
			// items.
			mDayAdapter.daysChanged();
		}
	}

	private void showDialog(Context context, String title, View view) {
		// A null cancel text hides the cancel button. The OK listener must be set before show(),
		// because PublicDialog binds listeners only in onCreate.
		mDialog = new PublicDialog(context, title, view, "完成", null);
		mDialog.setOkBtnClicklistener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					int yearIndex = vYear.getCurrentItem();
					int monthIndex = vMonth.getCurrentItem();
					int dayIndex = vDay.getCurrentItem();
					BaseInfo<String> year = mYears.get(yearIndex);
					BaseInfo<String> month = mMonths.get(monthIndex);
					BaseInfo<String> day = mDays.get(dayIndex);
					// Example: indexes 4, 1 and 28 give "1904-2-29", built from the ids, not the
					// display texts.
					String date = year.getId() + "-" + month.getId() + "-" + day.getId();
					// The dialog stays open here. Only the listener calling dismiss() closes it.
					listener.onclick(date, yearIndex, year, monthIndex, month, dayIndex, day);
				} else {
					// With no listener there is nobody to take the date, so the button just closes
					// the dialog.
					mDialog.dismiss();
				}
			}
		});
		mDialog.show();
	}

	/**
	 * Reads its items from the list it was given on every call, so it always matches that list.
	 */
	private class DateAdapter extends AbstractWheelTextAdapter {

		/**
		 * This holds the caller's list itself, so getItemsCount and getItemText always see its
		 * current contents.
		 */
		private List<BaseInfo<String>> mItems;

		protected DateAdapter(Context context, List<BaseInfo<String>> items) {
			super(context, R.layout.wheel_holo_layout, 0);

			// This names the TextView inside wheel_holo_layout that receives each item's text.
			setItemTextResource(R.id.city_name);
			mItems = items;
		}

		@Override
		public int getItemsCount() {
			return mItems.size();
		}

		@Override
		protected BaseInfo<String> getItemText(int index) {
			return mItems.get(index);
		}

		/**
		 * fillDays calls this after it rebuilds mDays.
		 */
		void daysChanged() {
			notifyDataChangedEvent();
		}
	}

	/**
	 * 日期选择的点击监听事件
	 */
	public interface onPickerclickBtnListener {
		/**
		 * Called on "完成" with the date as "yyyy-M-d" and each wheel's index and item.
		 */
		void onclick(String date, int yearIndex, BaseInfo<String> year, int monthIndex, BaseInfo<String> month,
				int dayIndex, BaseInfo<String> day);
	}
}
