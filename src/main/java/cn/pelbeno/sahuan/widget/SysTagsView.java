/*
 * Turns a list of GeneralInfo items into tags whose selected state a tap toggles, and reads back
 * which items are selected. The selection lives only in the child views' selected state. mDataList
 * keeps item i beside child i, so the selection can be mapped back to items. Subclasses change tap
 * behaviour by overriding tagClicked.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.pelbeno.sahuan.model.GeneralInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's tags for a comment: a tap selects a tag or clears it again. None is selected when
 * the tags are set.
 */
public class SysTagsView extends TagFlowLayout {

    /**
     * Item i here is always the item shown by child i. tagClicked and getSelectedData depend on
     * this.
     */
    protected List<GeneralInfo> mDataList = new ArrayList<GeneralInfo>();

    public SysTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataSource(List<GeneralInfo> dataList) {
        removeAllViews();
        // A new data source starts from an empty list, in step with removeAllViews above.
        mDataList = new ArrayList<GeneralInfo>();
        if (dataList != null) {
            for (GeneralInfo info : dataList) {
                // A null item gets neither a list entry nor a child, which keeps the indexes of
                // the two aligned.
                if (info == null) {
                    continue;
                }
                mDataList.add(info);
                // The index is fixed when the tag is created. The click handler passes it rather
                // than the view, so subclasses can look up both the item and the child.
                final int index = mDataList.size() - 1;
                addTag(info.getContent()).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tagClicked(index);
                    }
                });
            }
        }
    }

    /**
     * A tap selects the tag or clears it again.
     */
    protected void tagClicked(int index) {
        // child i is the tag for item i. Toggling the selected state also switches the background
        // and text colour state lists.
        View tag = getChildAt(index);
        tag.setSelected(!tag.isSelected());
    }

    /**
     * The selected tags in the order they are shown.
     */
    public List<GeneralInfo> getSelectedData() {
        List<GeneralInfo> selected = new ArrayList<GeneralInfo>();
        for (int i = 0; i < mDataList.size(); i++) {
            // The child's selected state is the only record of the selection, so the result always
            // matches what is shown.
            if (getChildAt(i).isSelected()) {
                selected.add(mDataList.get(i));
            }
        }
        return selected;
    }
}
