/*
 * Supplies a wheel view with its data: an item count, a view for an index or for an empty slot
 * with an optional recycled view, and data-set observer registration.
 */
package cn.pelbeno.sahuan.widget.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 * 滚轮适配器接口
 */
public interface WheelViewAdapter
{

    public abstract int getItemsCount();

    public abstract void registerDataSetObserver(DataSetObserver observer);

    public abstract void unregisterDataSetObserver(DataSetObserver observer);

    public abstract View getEmptyItem(View convertView, ViewGroup parent);

    public abstract View getItem(int index, View convertView, ViewGroup parent);
}
