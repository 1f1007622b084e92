/*
 * Shows a wheel picker inside a PublicDialog, with either one wheel or two side-by-side wheels,
 * and reports the chosen items through onRollclickBtnListener when the dialog's only button is
 * tapped. Each data constructor inflates roll_dialog, sets up the wheels for the given type and
 * shows the dialog at once; the RollDialog layout itself only holds the state. The wheels' change
 * listeners keep leftIndex, rightIndex and singleIndex current, and the button handler reads those
 * fields and the lists at tap time.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.BaseInfo;
import cn.pelbeno.sahuan.widget.wheel.AbstractWheelTextAdapter;
import cn.pelbeno.sahuan.widget.wheel.OnWheelChangedListener;
import cn.pelbeno.sahuan.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class RollDialog extends RelativeLayout {

	/**
	 * Read at tap time, so it may be set with setListener after the constructor has already shown
	 * the dialog; if null, tapping only dismisses.
	 */
	private onRollclickBtnListener listener;

	private int leftIndex = 0;
	private int rightIndex = 0;

	private int singleIndex = 0;

	private String mTitle = null;

	/**
	 * Backs the left wheel in double mode and the only wheel in single mode. Both adapters read
	 * these fields live, so item counts follow the lists' sizes.
	 */
	private List<BaseInfo<String>> mDatas = new ArrayList<BaseInfo<String>>();
	private List<BaseInfo<String>> mRightDatas = new ArrayList<BaseInfo<String>>();

	public RollDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RollDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Single-list form: mRightDatas stays an empty list, so it fits type "single". A type other
	 * than "double" or "single" sets up no wheel and shows no dialog.
	 */
	public RollDialog(Context context, String type, List<BaseInfo<String>> datas, String title, int singleIndex) {
		super(context);
		mDatas = datas;
		this.singleIndex = singleIndex;

		LayoutInflater inflater = LayoutInflater.from(TazuApplication.getContext());
		View view = inflater.inflate(R.layout.roll_dialog, null);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);
		WheelView leftWheel = (WheelView) view.findViewById(R.id.leftPickerStart);
		WheelView rightWheel = (WheelView) view.findViewById(R.id.rightPickerEnd);
		WheelView singlePicker = (WheelView) view.findViewById(R.id.singlePicker);

		mTitle = title;

		if ("double".equals(type)) {
			displayDouble(view, leftWheel, rightWheel, context);

			// These visibility changes run after the dialog is shown, but they act on the same
			// view objects the dialog holds, so they still decide which picker is visible: the
			// two-wheel container or the single wheel.
			layout.setVisibility(View.VISIBLE);
			singlePicker.setVisibility(View.GONE);
		} else if ("single".equals(type)) {
			displaySingle(view, singlePicker, context);

			layout.setVisibility(View.GONE);
			singlePicker.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Two-list form; leftIndex and rightIndex are the starting wheel positions.
	 */
	public RollDialog(Context context, String type, List<BaseInfo<String>> leftDatas, List<BaseInfo<String>> rightDatas,
			String title, int leftIndex, int rightIndex) {
		super(context);
		mDatas = leftDatas;
		mRightDatas = rightDatas;
		
		this.leftIndex = leftIndex;
		this.rightIndex = rightIndex;

		LayoutInflater inflater = LayoutInflater.from(TazuApplication.getContext());
		View view = inflater.inflate(R.layout.roll_dialog, null);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);
		WheelView leftWheel = (WheelView) view.findViewById(R.id.leftPickerStart);
		WheelView rightWheel = (WheelView) view.findViewById(R.id.rightPickerEnd);
		WheelView singlePicker = (WheelView) view.findViewById(R.id.singlePicker);

		mTitle = title;

		if ("double".equals(type)) {
			displayDouble(view, leftWheel, rightWheel, context);

			layout.setVisibility(View.VISIBLE);
			singlePicker.setVisibility(View.GONE);
		} else if ("single".equals(type)) {
			displaySingle(view, singlePicker, context);

			layout.setVisibility(View.GONE);
			singlePicker.setVisibility(View.VISIBLE);
		}
	}

	public void setListener(onRollclickBtnListener listener) {
		this.listener = listener;
	}

	public void displayDouble(View view, WheelView leftWheel, WheelView rightWheel, final Context context) {
		// Five rows are visible and the wheel does not wrap, so the first and last items are hard
		// ends.
		leftWheel.setVisibleItems(5);
		leftWheel.setWheelBackground(R.color.white);
		leftWheel.setWheelForeground(R.drawable.wheel_val_holo);
		leftWheel.setViewAdapter(new CityAdapter(context));
		leftWheel.setCyclic(false);
		// The start position is applied before the listener is attached, so leftIndex keeps the
		// caller's value until the user scrolls.
		leftWheel.setCurrentItem(leftIndex);
		leftWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Example: starting at 2 and scrolling to 4 sets leftIndex to 4, so OK reports
				// mDatas.get(4) with index 4.
				leftIndex = newValue;
			}
		});

		rightWheel.setVisibleItems(5);
		rightWheel.setWheelBackground(R.color.white);
		rightWheel.setWheelForeground(R.drawable.wheel_val_holo);
		rightWheel.setViewAdapter(new RightAdapter(context));
		rightWheel.setCyclic(false);
		rightWheel.setCurrentItem(rightIndex);
		rightWheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				rightIndex = newValue;
			}
		});

		showDoubleDialog(context, view);
	}

	private void showDoubleDialog(Context context, final View view) {
		// Passing the inflated picker as the custom view gives it PublicDialog's custom-view
		// styling. The null cancel text hides the cancel button, leaving only the "完成" (done)
		// button.
		final PublicDialog dialog = new PublicDialog(context, mTitle, view, "完成", null);
		// Set before show so PublicDialog's onCreate binds it in place of the default dismiss
		// listener, which is why this handler dismisses the dialog itself.
		dialog.setOkBtnClicklistener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					// Each index must lie inside its list when OK is tapped, since List.get throws
					// otherwise.
					listener.onclick(mDatas.get(leftIndex), mRightDatas.get(rightIndex), leftIndex, rightIndex);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void displaySingle(View view, WheelView wheelView, final Context context) {
		wheelView.setVisibleItems(5);
		wheelView.setWheelBackground(R.color.white);
		wheelView.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView.setViewAdapter(new CityAdapter(context));
		wheelView.setCyclic(false);
		wheelView.setCurrentItem(singleIndex);
		wheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				singleIndex = newValue;
			}
		});

		showSingleDialog(context, view);
	}

	private void showSingleDialog(Context context, final View view) {
		final PublicDialog dialog = new PublicDialog(context, mTitle, view, "完成", null);
		dialog.setOkBtnClicklistener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onsingleClick(mDatas.get(singleIndex), singleIndex);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Adapter for the left (or single) wheel data
	 */
	private class CityAdapter extends AbstractWheelTextAdapter {

		protected CityAdapter(Context context) {
			super(context, R.layout.wheel_holo_layout, 0);

			setItemTextResource(R.id.city_name);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		public int getItemsCount() {
			return mDatas.size();
		}

		@Override
		protected BaseInfo<String> getItemText(int index) {
			return mDatas.get(index);
		}
	}

	/**
	 * Works like CityAdapter but reads mRightDatas, for the right wheel in double mode.
	 */
	private class RightAdapter extends AbstractWheelTextAdapter {

		protected RightAdapter(Context context) {
			super(context, R.layout.wheel_holo_layout, 0);

			setItemTextResource(R.id.city_name);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}

		@Override
		public int getItemsCount() {
			return mRightDatas.size();
		}

		@Override
		protected BaseInfo<String> getItemText(int index) {
			return mRightDatas.get(index);
		}
	}

	/**
	 * 滚轮的点击监听事件
	 * 
	 */
	public interface onRollclickBtnListener {
		void onclick(BaseInfo<String> part1, BaseInfo<String> part2, int leftIndex, int rightIndex);

		void onsingleClick(BaseInfo<String> single, int singleIndex);
	}
}
