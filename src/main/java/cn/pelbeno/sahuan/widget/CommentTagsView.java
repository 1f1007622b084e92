/*
 * Shows a comment's tags for display only, as plain TagFlowLayout tags with no click handling.
 * Each setDataSource call throws away every child view before adding the new ones, so no tag from
 * an earlier list survives.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

/**
 * The tags of a comment, shown only. Setting a new list replaces the tags shown, so a recycled
 * list row shows its own comment's tags.
 */
public class CommentTagsView extends TagFlowLayout {

    public CommentTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataSource(List<String> tags) {
        removeAllViews();
        if (tags != null) {
            for (String tag : tags) {
                // Null and empty strings get no tag, so a null list or a list of only empty
                // strings leaves the view with no tags.
                if (tag != null && tag.length() > 0) {
                    addTag(tag);
                }
            }
        }
    }
}
