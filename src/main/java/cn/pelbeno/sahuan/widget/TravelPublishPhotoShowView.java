/*
 * Shows picked photos in ten fixed square cells, each with an image and a delete button. init
 * sizes the cells from the screen width. setSource copies the given paths, hides every cell, then
 * fills cells in order, adding an add slot while there are fewer than nine paths. Taps on an
 * image, the add slot or a delete button report the current path list and a position to the
 * registered listener. A delete also removes the entry and redraws through setSource, and
 * clearData drops the list and hides the whole view.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class TravelPublishPhotoShowView extends RelativeLayout {

    /**
     * Current paths without the add sentinel; shared with listeners and edited by deletes; null
     * before setSource and after clearData.
     */
    private List<String> mDataList = null;
    private LinearLayout vMultipleImg = null;
    /**
     * The ten cells in order layout11 to layout15, then layout21 to layout25; entry i of the
     * display list goes to cell i.
     */
    private List<RelativeLayout> mImageList = null;
    private GridPhotoShowItemClickListener mItemClickListener = null;
    /**
     * Marker appended to the display list only, telling setSource to draw the add icon instead of
     * loading an image.
     */
    private final String MORE_STRING = "MORE";

    public TravelPublishPhotoShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TravelPublishPhotoShowView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_photo_publish, this);

        // Five square cells per row share the width left after a 40dp margin, e.g. a 1080px screen
        // with a 120px margin gives w = 960 / 5 = 192px.
        int margin = SystemUtil.dip2px(context, 40.0f);
        int w = (TazuApplication.SCREEN_W - margin) / 5;
        vMultipleImg = (LinearLayout) findViewById(R.id.imgMultiple);
        mImageList = new ArrayList<RelativeLayout>();
        RelativeLayout cell11 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout11);
        // This one LayoutParams object is set on all ten cells, so every cell is w by w and they
        // all share the same instance.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell11
                .getLayoutParams();
        lp.height = w;
        lp.width = w;
        cell11.setLayoutParams(lp);
        mImageList.add(cell11);
        RelativeLayout cell12 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout12);
        cell12.setLayoutParams(lp);
        mImageList.add(cell12);
        RelativeLayout cell13 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout13);
        cell13.setLayoutParams(lp);
        mImageList.add(cell13);
        RelativeLayout cell14 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout14);
        cell14.setLayoutParams(lp);
        mImageList.add(cell14);
        RelativeLayout cell15 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout15);
        cell15.setLayoutParams(lp);
        mImageList.add(cell15);

        // Second row, indexes 5 to 9 in mImageList.
        RelativeLayout cell21 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout21);
        cell21.setLayoutParams(lp);
        mImageList.add(cell21);
        RelativeLayout cell22 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout22);
        cell22.setLayoutParams(lp);
        mImageList.add(cell22);
        RelativeLayout cell23 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout23);
        cell23.setLayoutParams(lp);
        mImageList.add(cell23);
        RelativeLayout cell24 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout24);
        cell24.setLayoutParams(lp);
        mImageList.add(cell24);
        RelativeLayout cell25 = (RelativeLayout) vMultipleImg
                .findViewById(R.id.layout25);
        cell25.setLayoutParams(lp);
        mImageList.add(cell25);

    }

    public void setItemOnClickListener(
            GridPhotoShowItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Returns the live list, not a copy, so deletes made through this view show up in it.
     */
    public List<String> getSource() {
        return mDataList;
    }

    /**
     * After this call, getSource returns null and the view is hidden until setSource is called
     * again.
     */
    public void clearData() {
        // Clearing before dropping the reference also empties any list a caller got from
        // getSource.
        if (mDataList != null) {
            mDataList.clear();
            mDataList = null;
        }
        setVisibility(View.GONE);
    }

    public void setSource(List<String> dataList) {
        setVisibility(View.VISIBLE);
        // Hide all ten cells first so cells beyond the new count stay hidden after the list
        // shrinks.
        for (int i = 0; i < mImageList.size(); i++) {
            final RelativeLayout layout = mImageList.get(i);
            layout.setVisibility(View.GONE);
        }

        // mDataList is the model handed to listeners and edited by deletes; newList is only for
        // display and may gain the sentinel. A null argument gives empty lists, so just the add
        // slot shows.
        List<String> newList = null;
        if (dataList == null) {
            mDataList = new ArrayList<String>();
            newList = new ArrayList<String>();
        } else {
            mDataList = new ArrayList<String>(dataList);
            newList = new ArrayList<String>(dataList);
        }
        // E.g. three paths give four entries: cells 0 to 2 show images with delete buttons, cell 3
        // the add icon; nine paths get no add slot.
        if (newList.size() < 9) {
            newList.add(this.MORE_STRING);
        }
        int size = newList.size();
        vMultipleImg.setVisibility(View.VISIBLE);

        for (int i = 0; i < size; i++) {
            // Captured per cell for the click handlers; for the add slot it equals the number of
            // paths.
            final int pos = i;
            final RelativeLayout layout = mImageList.get(i);
            final String imgUrl = newList.get(i);
            layout.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) layout.findViewById(R.id.img);
            if (this.MORE_STRING.equals(imgUrl)) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.selector_travel_img_add);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            mItemClickListener.moreClick(mDataList, pos);
                        }
                    }
                });
                // The cell may have held an image on an earlier call, so its delete button is
                // hidden here.
                ImageButton delButton = (ImageButton) layout
                        .findViewById(R.id.del);
                delButton.setVisibility(View.GONE);
            } else {
                ImageButton delButton = (ImageButton) layout
                        .findViewById(R.id.del);
                delButton.setVisibility(View.VISIBLE);
                delButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Remove from the model, redraw so later images shift one cell left, then
                        // report the removed index along with the already shortened list.
                        mDataList.remove(pos);
                        setSource(mDataList);
                        if (mItemClickListener != null) {
                            mItemClickListener.delClick(mDataList, pos);
                        }
                    }
                });
                setImageShow(imgUrl, imageView, i);
            }
        }

    }

    private void setImageShow(String imgUrl, ImageView imageView, final int pos) {
        // Drop the previous bitmap so a reused cell does not show the old photo while the new one
        // loads.
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.VISIBLE);
        String img = imgUrl;
        if (imgUrl != null && !imgUrl.startsWith("http:")
                && !imgUrl.startsWith("https:")) {
            img = "file:///" + imgUrl;
        }
        SelvetraImageLoader.getInstance().displayImage(img, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.itemClick(mDataList, pos);
                }
            }
        });
    }

    /**
     * Callbacks for the add slot, a delete and an image tap, each given the current path list and
     * the cell position.
     */
    public interface GridPhotoShowItemClickListener {

        void moreClick(List<String> itemList, int position);

        void delClick(List<String> itemList, int position);

        void itemClick(List<String> itemList, int position);

        void videoPlayClick(String item);
    }
}
