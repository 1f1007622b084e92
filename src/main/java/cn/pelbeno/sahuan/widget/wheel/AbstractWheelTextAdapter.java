/*
 * Builds the item views a wheel asks for from one item layout, writing each item's info into a
 * TextView within it, and gives blank copies of the same layout for empty places. Wheels register
 * as DataSetObserver through the register methods, and a subclass calls notifyDataChangedEvent
 * after changing its items so that each wheel rebuilds.
 */
package cn.pelbeno.sahuan.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelbeno.sahuan.model.BaseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter that shows each item's text in a TextView of an item layout. Subclasses give the
 * count and the items; the text shown is getItemText(index).getInfo().
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected Context context;

    protected LayoutInflater inflater;

    /** Layout inflated for every item, empty items included */
    protected int itemResourceId;

    /** Id of the TextView inside the item layout; 0 means the layout's root is the TextView */
    protected int itemTextResourceId;

    /**
     * Created on the first registration, so an adapter that no wheel has used holds no list.
     */
    private List<DataSetObserver> datasetObservers;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
        inflater = LayoutInflater.from(context);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * The item at index; its info is the text shown on the wheel.
     */
    protected abstract BaseInfo<String> getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Outside 0..count-1 no view is made, and WheelView leaves a null item out.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A given view is reused and only its text is replaced; without one, a new view is
        // inflated with parent's layout params but not attached to it.
        if (convertView == null) {
            convertView = inflater.inflate(itemResourceId, parent, false);
        }
        TextView textView = getTextView(convertView);
        if (textView != null) {
            BaseInfo<String> item = getItemText(index);
            // A null item shows as empty text.
            textView.setText(item == null ? "" : item.getInfo());
        }
        return convertView;
    }

    /**
     * An item with no text, shown in the places before the first and after the last item of a
     * wheel that is not cyclic, so those items can still reach the middle.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemResourceId, parent, false);
        }
        TextView textView = getTextView(convertView);
        if (textView != null) {
            textView.setText("");
        }
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (datasetObservers == null) {
            datasetObservers = new ArrayList<DataSetObserver>();
        }
        datasetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (datasetObservers != null) {
            datasetObservers.remove(observer);
        }
    }

    /**
     * Tells the wheels showing this adapter that its items have changed.
     */
    protected void notifyDataChangedEvent() {
        if (datasetObservers != null) {
            // The loop walks a copy, so an observer may unregister itself or others from onChanged
            // without disturbing the walk.
            for (DataSetObserver observer : new ArrayList<DataSetObserver>(datasetObservers)) {
                observer.onChanged();
            }
        }
    }

    private TextView getTextView(View view) {
        // With id 0 the root serves only if it is a TextView; otherwise null comes back and no
        // text is set.
        if (itemTextResourceId == 0 && view instanceof TextView) {
            return (TextView) view;
        }
        if (itemTextResourceId != 0) {
            // A non-zero id must name a TextView within view or the cast fails; an id not found
            // gives null and no text.
            return (TextView) view.findViewById(itemTextResourceId);
        }
        return null;
    }
}
