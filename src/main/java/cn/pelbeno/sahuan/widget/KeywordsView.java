/*
 * Shows the hot search keywords as tags and forwards a tap on a keyword. The keyword list is read
 * from MainManager once, in the constructor. The listener can be set at any time afterwards,
 * because each tag's click handler looks it up only when the tag is tapped.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.pelbeno.sahuan.cotroller.MainManager;

import java.util.List;

/**
 * The hot search keywords as tags. It shows the keywords MainManager saved from the server's init
 * data ("search.keywords"); a tap on one hands it to the OnKeywordsClick listener.
 */
public class KeywordsView extends TagFlowLayout {

    private OnKeywordsClick mListener;

    public KeywordsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read only here, so keywords that change later appear only in a newly created view.
        List<String> keywords = MainManager.instance().getHotKeywords();
        if (keywords != null) {
            for (final String keyword : keywords) {
                // A null or empty keyword is skipped and gets no tag.
                if (keyword == null || keyword.length() == 0) {
                    continue;
                }
                addTag(keyword).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, a tap does nothing.
                        if (mListener != null) {
                            mListener.onClick(keyword);
                        }
                    }
                });
            }
        }
    }

    public void setKeywordsOnClickListener(OnKeywordsClick listener) {
        mListener = listener;
    }

    public interface OnKeywordsClick {
        void onClick(String keyword);
    }
}
