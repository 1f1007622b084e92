/*
 * Small replacement for the maker's utility library (cn.yohoutils), which can't be had.
 * Written from the app's callers: a list adapter base. Subclasses give the row layout, build the
 * view holder once per row view (initView) and fill it for an item (bindView).
 */
package cn.yohoutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class EfficientAdapter<T> extends BaseAdapter {

	protected Context mContext;
	private List<T> mDataList;

	public EfficientAdapter(Context context, List<T> dataList) {
		mContext = context;
		mDataList = dataList;
	}

	/** Keeps the list (often the same object after addAll) and redraws. */
	public void setDataSource(List<T> dataList) {
		mDataList = dataList;
		notifyDataSetChanged();
	}

	protected abstract int getItemLayout();

	protected abstract void initView(View view);

	protected abstract void bindView(View view, T item, int position);

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public T getItem(int position) {
		return mDataList == null ? null : mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false);
		}
		initView(view);
		bindView(view, getItem(position), position);
		return view;
	}
}
