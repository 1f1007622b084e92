/*
 * Adds an "all" option to the toggle tags of SysTagsView. Every path that changes the selection
 * ends in selectAllWhenNoneSelected. As a result, at least one tag is selected after every call,
 * as long as the data holds an item with id "0". Tapping "all" is handled here alone, while
 * tapping any other tag first uses the parent's toggle and then clears "all".
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.pelbeno.sahuan.model.GeneralInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice tags, such as the weekday filter. The item with id "0" ("全部") stands for all
 * the others and is selected alone: choosing it clears the others, choosing another item clears
 * it, and it comes back when the last other item is cleared. It is what a new data source or an
 * empty selection shows.
 */
public class MultipleTextView extends SysTagsView {

    private static final String ALL_ID = "0";

    public MultipleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDataSource(List<GeneralInfo> dataList) {
        super.setDataSource(dataList);
        // With nothing selected, this ends in selectAllWhenNoneSelected, so a new data source
        // starts with only "all" selected.
        setSelectedData(null);
    }

    /**
     * Selects the items whose ids are among the given items' ids and clears the rest.
     */
    public void setSelectedData(List<GeneralInfo> selectedList) {
        List<String> ids = new ArrayList<String>();
        if (selectedList != null) {
            for (GeneralInfo info : selectedList) {
                if (info != null) {
                    ids.add(info.getId());
                }
            }
        }
        // Child i belongs to mDataList item i, because SysTagsView adds exactly one child per kept
        // item, in order. Ids are compared with equals through List.contains.
        for (int i = 0; i < mDataList.size(); i++) {
            getChildAt(i).setSelected(ids.contains(mDataList.get(i).getId()));
        }
        selectAllWhenNoneSelected();
    }

    private boolean isAll(int index) {
        return ALL_ID.equals(mDataList.get(index).getId());
    }

    @Override
    protected void tagClicked(int index) {
        // Tapping "all" always leaves it selected, even when it was already selected, because it
        // is set, not toggled.
        if (isAll(index)) {
            for (int i = 0; i < mDataList.size(); i++) {
                getChildAt(i).setSelected(i == index);
            }
        } else {
            // The parent toggles the tapped tag. Clearing it may leave no other tag selected,
            // which is handled below.
            super.tagClicked(index);
            for (int i = 0; i < mDataList.size(); i++) {
                if (isAll(i)) {
                    getChildAt(i).setSelected(false);
                }
            }
            // Example: clearing the only selected weekday leaves none selected, so "all" is
            // selected again.
            selectAllWhenNoneSelected();
        }
    }

    private void selectAllWhenNoneSelected() {
        for (int i = 0; i < mDataList.size(); i++) {
            // One selected tag other than "all" is enough to leave the selection as it is.
            if (!isAll(i) && getChildAt(i).isSelected()) {
                return;
            }
        }
        for (int i = 0; i < mDataList.size(); i++) {
            if (isAll(i)) {
                getChildAt(i).setSelected(true);
            }
        }
    }
}
