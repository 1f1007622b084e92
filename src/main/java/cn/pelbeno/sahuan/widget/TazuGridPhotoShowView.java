/*
 * A photo display that inflates one large single-image view with a video-play button plus a
 * three-by-three grid of nine cells, sizes them from the screen width in init, and fills them in
 * setSource. setSource picks the single view or the grid from the show mode and the list size, may
 * append a sentinel "more" entry to the displayed list, and wires every click to
 * GridPhotoShowItemClickListener with the stored copy of the data. mShowMode and mCount are shared
 * state read by setSource, so both should be set before it is called; cell sizes are fixed at
 * construction and do not follow later mode changes.
 */
package cn.pelbeno.sahuan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：照片显示的九宫格，主要开放 1个item,3个item时的处理
 * 
 */
@SuppressWarnings("deprecation")
public class TazuGridPhotoShowView extends RelativeLayout {

    /**
     * Copy of the last non-empty list passed to setSource, without the sentinel entry; every
     * callback receives this list, and the delete handler removes from it.
     */
    private List<String>             mDataList           = null;

    private ImageView                vSingleImg          = null;

    private ImageView                vVideoPlay          = null;

    private LinearLayout             vMultipleImg        = null;

    /**
     * The nine grid cells in row-major order, layout11 through layout33, so index i is row i/3 and
     * column i%3.
     */
    private List<RelativeLayout>     mImageList          = null;

    private int                      mShowMode           = 0;                                     // 0 doing list, 1 发布生活照，2 我的生活照

    /**
     * Read only in mode 2, where it decides whether the more cell appears and supplies the count
     * shown on it.
     */
    private int                      mCount              = 0;                                     // 生活照总数

    private GridPhotoShowItemClickListener mItemClickListener  = null;

    /**
     * Sentinel appended to the displayed list to mark the add or more cell; any entry equal to it
     * is drawn as that cell rather than loaded as an image.
     */
    private final String             MORE_STRING         = "MORE";

    /**
     * Without attributes mShowMode stays 0, so the cells get the 66dp margin size.
     */
    public TazuGridPhotoShowView(Context context) {
        super(context);
        init(context);
    }

    public TazuGridPhotoShowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The show mode is read from the first attribute of the styleable before init runs,
        // because init uses it to choose the cell margin.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridPhotoView);
        mShowMode = a.getInteger(0, 0);
        a.recycle();

        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_liveimg_layout, this);

        int margin = 0;
        // Mode 2 leaves an 18dp total margin, other modes 66dp; for example, if SCREEN_W is 1080
        // and 66dp converts to 198px, each cell is (1080-198)/3 = 294px square.
        if (mShowMode == 2) {
            margin = SystemUtil.dip2px(context, 18);
        } else {
            margin = SystemUtil.dip2px(context, 66);
        }

        int singleW = TazuApplication.SCREEN_W - SystemUtil.dip2px(context, 64);
        // 每个图片的宽度：除边距+margin/3
        int w = (TazuApplication.SCREEN_W - margin) / 3;

        vSingleImg = (ImageView) findViewById(R.id.imgSingle);
        vVideoPlay = (ImageView) findViewById(R.id.video_play);
        LayoutParams singleLp = (LayoutParams) vSingleImg.getLayoutParams();
        singleLp.height = singleW;
        singleLp.width = singleW;
        vSingleImg.setLayoutParams(singleLp);

        vMultipleImg = (LinearLayout) findViewById(R.id.imgMultiple);

        mImageList = new ArrayList<RelativeLayout>();

        RelativeLayout cell11 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout11);
        // All nine cells receive this same LayoutParams instance, so changing it later would
        // resize every cell at once.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell11.getLayoutParams();
        lp.height = w;
        lp.width = w;
        cell11.setLayoutParams(lp);
        mImageList.add(cell11);

        RelativeLayout cell12 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout12);
        cell12.setLayoutParams(lp);
        mImageList.add(cell12);

        RelativeLayout cell13 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout13);
        cell13.setLayoutParams(lp);
        mImageList.add(cell13);

        RelativeLayout cell21 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout21);
        cell21.setLayoutParams(lp);
        mImageList.add(cell21);

        RelativeLayout cell22 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout22);
        cell22.setLayoutParams(lp);
        mImageList.add(cell22);

        RelativeLayout cell23 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout23);
        cell23.setLayoutParams(lp);
        mImageList.add(cell23);

        RelativeLayout cell31 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout31);
        cell31.setLayoutParams(lp);
        mImageList.add(cell31);

        RelativeLayout cell32 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout32);
        cell32.setLayoutParams(lp);
        mImageList.add(cell32);

        RelativeLayout cell33 = (RelativeLayout) vMultipleImg.findViewById(R.id.layout33);
        cell33.setLayoutParams(lp);
        mImageList.add(cell33);

    }

    /**
     * Only changes how setSource branches; cell sizes computed in init stay as they were.
     */
    public void setShowMode(int showMode) {
        mShowMode = showMode;
    }

    public void setTotalCount(int count) {
        mCount = count;
    }

    public void setItemOnClickListener(GridPhotoShowItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * 设置数据源
     * 
     * @param dataList 数据源
     * @param totalCount 总共图片的数目(可以大于dataList.size())
     */
    public void setSource(List<String> dataList, int totalCount) {
        // The total must be stored before delegating, because the mode 2 check inside setSource
        // reads mCount.
        mCount = totalCount;
        setSource(dataList);
    }

    public List<String> getSource() {
        return mDataList;
    }

    /**
     * For non-empty input mDataList is a copy made by setSource, so clearing it leaves the
     * caller's list untouched.
     */
    public void clearData() {
        if (mDataList != null) {
            mDataList.clear();
            mDataList = null;
        }
        setVisibility(View.GONE);
    }

    /**
     * 重新设置数据源(其它模式使用)
     * 
     * @param dataList ：图片链接
     */
    public void setSource(List<String> dataList) {
        // Passing a null video link keeps the play button hidden in the single-image view.
        setSource(dataList, null);
    }

    /**
     * 重新设置数据源
     * 
     * @param dataList ：图片链接
     * @param videoUrl ：视频链接
     */
    public void setSource(final List<String> dataList, final String videoUrl) {
        // On null or empty input the whole view is hidden and the caller's reference itself is
        // stored, with no copy.
        if (dataList == null || dataList.size() == 0) {
            setVisibility(View.GONE);
            mDataList = dataList;
            return;
        }

        setVisibility(View.VISIBLE);
        // Every cell is hidden first so cells filled by an earlier, longer list do not stay
        // visible.
        for (int i = 0; i < mImageList.size(); i++) {
            RelativeLayout layout = mImageList.get(i);
            layout.setVisibility(View.GONE);
        }

        // 复制数据源
        mDataList = new ArrayList<String>(dataList);
        // newList is the display list and may gain the sentinel, while mDataList holds only real
        // links, so positions passed to callbacks index real entries.
        List<String> newList = new ArrayList<String>(dataList);
        int size = newList.size();

        // Mode 1 adds the add cell while there are fewer than 9 images. Mode 2 keeps at most 8
        // images and adds the more cell when the total exceeds 8. In these modes every newList
        // entry takes one of the nine cells.
        if (mShowMode == 1) {
            /** 发布模式数据源加上+ */
            if (size < 9) {
                newList.add(MORE_STRING);
            }
        } else if (mShowMode == 2) {
            // 自己查看模式，超过8张时加上更多(即是显示所有照片)
            if (mCount > 8) {
                // Example: mCount 20 with 12 links gives the first 8 links plus the sentinel,
                // filling all nine cells, and the last cell reads 共20张.
                newList = new ArrayList<String>(newList.subList(0, Math.min(size, 8)));
                newList.add(MORE_STRING);
            }
        }

        size = newList.size();

        // Mode 1 always appends the sentinel below nine images, so the single view is reached only
        // in modes other than 1 and 2 with exactly one link.
        if (size == 1 && mShowMode != 2) {
            vSingleImg.setVisibility(View.VISIBLE);
            vMultipleImg.setVisibility(View.GONE);

            if (StringUtil.isEmpty(videoUrl)) {
                vVideoPlay.setVisibility(View.GONE);
            } else {
                vVideoPlay.setVisibility(View.VISIBLE);
            }

            String imgUrl = ImageUrlUtil.getLiveImageUrl(newList.get(0), 1);
            SelvetraImageLoader.getInstance().displayImage(imgUrl, vSingleImg, 0);

            // Listeners are replaced on each call, so the play handler always reports the video
            // link from the latest setSource.
            vSingleImg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.itemClick(mDataList, 0);
                    }
                }
            });
            vVideoPlay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.videoPlayClick(videoUrl);
                    }
                }
            });

            return;
        }

        vVideoPlay.setVisibility(View.GONE);
        vSingleImg.setVisibility(View.GONE);
        vMultipleImg.setVisibility(View.VISIBLE);

        if (mShowMode == 1 || mShowMode == 2) {
            for (int i = 0; i < size; i++) {
                final int pos = i;
                RelativeLayout layout = mImageList.get(i);
                String imgUrl = newList.get(i);
                layout.setVisibility(View.VISIBLE);

                ImageView imageView = (ImageView) layout.findViewById(R.id.img);
                TextView textview = (TextView) layout.findViewById(R.id.txt);
                // Cell layouts that contain a txt view show the add or more cell as text;
                // otherwise the image view shows a drawable instead.
                if (MORE_STRING.equals(imgUrl)) {
                    if (textview != null) {
                        textview.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        if (mShowMode == 1) {
                            textview.setBackgroundResource(R.drawable.selector_travel_img_add);
                        } else if (mShowMode == 2) {
                            textview.setText("共" + mCount + "张");
                        }
                        textview.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mItemClickListener != null) {
                                    mItemClickListener.moreClick(mDataList, pos);
                                }
                            }
                        });
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        if (mShowMode == 1) {
                            imageView.setImageResource(R.drawable.selector_travel_img_add);
                        } else {
                            imageView.setImageResource(R.drawable.icon_more);
                        }
                        imageView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mItemClickListener != null) {
                                    mItemClickListener.moreClick(mDataList, pos);
                                }
                            }
                        });
                    }

                    // The sentinel cell never offers deletion.
                    ImageButton delButton = (ImageButton) layout.findViewById(R.id.del);
                    delButton.setVisibility(View.GONE);

                } else {
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                    if (mShowMode == 1) {
                        // Deletion exists only in mode 1: the entry is removed from mDataList, the
                        // grid is rebuilt from it, which stores a fresh copy, and the listener
                        // then gets that copy together with the removed index.
                        ImageButton delButton = (ImageButton) layout.findViewById(R.id.del);
                        delButton.setVisibility(View.VISIBLE);
                        delButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mDataList.remove(pos);
                                setSource(mDataList);
                                if (mItemClickListener != null) {
                                    mItemClickListener.delClick(mDataList, pos);
                                }
                            }
                        });
                    }
                    this.setImageShow(imgUrl, imageView, i);
                }
            }
        } else {
            // Mode 0 fills cells in row-major order for 2, 3 or more than 4 images; for example, 5
            // images occupy the whole first row and the first two cells of the second.
            if (size == 2 || size == 3 || size > 4) {
                // At most nine images are drawn, though click positions still index the full
                // mDataList.
                size = size >= 9 ? 9 : size;

                for (int i = 0; i < size; i++) {
                    final int pos = i;
                    RelativeLayout layout = mImageList.get(i);
                    String imgUrl = newList.get(i);
                    layout.setVisibility(View.VISIBLE);

                    ImageView imageView = (ImageView) layout.findViewById(R.id.img);
                    this.setImageShow(imgUrl, imageView, pos);
                }
            } else if (size == 4) {
                for (int i = 0; i < size; i++) {
                    RelativeLayout layout;
                    if (i >= 2) {
                        // Four images form a two-by-two square by skipping cell 2, the top right:
                        // image 2 goes to cell 3 and image 3 to cell 4.
                        layout = mImageList.get(i + 1);
                    } else {
                        layout = mImageList.get(i);
                    }
                    String imgUrl = newList.get(i);
                    layout.setVisibility(View.VISIBLE);

                    ImageView imageView = (ImageView) layout.findViewById(R.id.img);
                    this.setImageShow(imgUrl, imageView, i);
                }
            }
        }

    }

    /**
     * 设置单个图片显示
     * 
     * @param imgUrl：图片地址
     * @param imageView：图片视图
     * @param index：标识别
     */
    private void setImageShow(String imgUrl, ImageView imageView, final int index) {
        // 清除之前加载的图片
        imageView.setImageBitmap(null);
        // The view may have been hidden when this cell last showed the sentinel, so it is made
        // visible again.
        imageView.setVisibility(View.VISIBLE);
        String liveImageUrl = ImageUrlUtil.getLiveImageUrl(imgUrl, 0);
        SelvetraImageLoader.getInstance().displayImage(liveImageUrl, imageView);
        // index is the display position, which equals the position in mDataList because the
        // sentinel is always appended last.
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.itemClick(mDataList, index);
                }
            }
        });
    }

    /**
     * Every list passed to these callbacks is the view's own mDataList; for moreClick the position
     * is the sentinel's cell, equal to the number of real images shown before it.
     */
    public interface GridPhotoShowItemClickListener {

        /**
         * 放回选中的该位置
         * 
         * @param position 选中的位置
         */
        void itemClick(List<String> dataList, int position);

        /**
         * 放回点击更多的地方Position
         * 
         * @param position
         */
        void moreClick(List<String> dataList, int position);

        /**
         * 点击视频播放按钮
         * 
         * @param videoUrl 视频链接地址
         */
        void videoPlayClick(String videoUrl);

        /**
         * 删除图片回调
         * 
         * @param position
         */
        void delClick(List<String> dataList, int position);
    }

}
