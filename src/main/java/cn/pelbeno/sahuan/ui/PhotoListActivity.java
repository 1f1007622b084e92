/*
 * Shows one album's photos in a three-column grid of square cells, loading further pages as the
 * user scrolls near the bottom. The album arrives through TazuApplication.mHashMap under "name"
 * and is removed once read. getPhotoList fetches page mCurPage and appends the results to
 * mInfoList, then advances the page. The scroll listener calls it again until mCurPage passes
 * mTotalPage. isLoading, set by the request's own callbacks, keeps overlapping scroll events from
 * starting a second request for the same page. init uses the grid found in findViews, so findViews
 * must run first.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.AlbumInfo;
import cn.pelbeno.sahuan.model.PhotoInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoListActivity extends BaseActivity {
    private GridView vGridView = null;
    private PhotoListAdapter mAdapter = null;
    private List<PhotoInfo> mInfoList = null;
    private AlbumInfo mAlbumInfo;
    /**
     * Pages are 1-based. This holds the next page to request and is incremented after every
     * successful response, even when the result is null.
     */
    private int mCurPage = 1;
    /**
     * Stays 0 until the first response supplies the real count.
     */
    private int mTotalPage;
    private boolean isLoading = false;

    public PhotoListActivity() {
        super(R.layout.activity_photolist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        vGridView = (GridView) findViewById(R.id.grid_view);
    }

    @Override
    protected void init() {
        mAdapter = new PhotoListAdapter(getApplicationContext(), null);
        vGridView.setAdapter(mAdapter);
        if (TazuApplication.mHashMap.containsKey("name")) {
            mAlbumInfo = (AlbumInfo) TazuApplication.mHashMap.get("name");
            TazuApplication.mHashMap.remove("name");
        }
        // Without an album there is nothing to request, so the screen closes instead of loading.
        if (mAlbumInfo == null) {
            UIUtil.showShortMessage("(⊙o⊙) 数据呢？");
            finish();
            return;
        }
        getPhotoList();
        setTitle(mAlbumInfo.getAlbumName());
    }

    @Override
    protected void setListeners() {
        vGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mInfoList == null || mInfoList.size() <= position) {
                    return;
                }
                // PicShowActivity gets its data through the shared map under "list" (non-empty
                // photo URLs) and "index" (the tapped photo's place among them), not through Intent
                // extras.
                Intent intent = new Intent(getApplicationContext(), PicShowActivity.class);
                List<String> urlList = new ArrayList<String>();
                int index = 0;
                // index counts the URLs kept before the tapped position. For items [a, null, c]
                // with c tapped, urlList holds only a when i reaches 2, so index is 1, c's place
                // in the final list [a, c].
                for (int i = 0; i < mInfoList.size(); i++) {
                    if (i == position) {
                        index = urlList.size();
                    }
                    PhotoInfo info = mInfoList.get(i);
                    if (info != null) {
                        String url = info.getPhotoUrl();
                        if (!StringUtil.isEmpty(url)) {
                            urlList.add(url);
                        }
                    }

                }
                TazuApplication.mHashMap.put("list", urlList);
                TazuApplication.mHashMap.put("index", index);
                startActivity(intent);
            }
        });

        vGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                if (totalItemCount > 0) {
                    Logger.d("ss", "onScroll: first:" + firstVisibleItem + " visibleCount:"
                            + visibleItemCount + " totalCount:" + totalItemCount);
                    // Starts the next page when the last visible item is within 5 of the end. With
                    // 30 items and 12 visible, scrolling to first item 14 gives 26 >= 25 and
                    // triggers a load.
                    if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)) {
                        Logger.d("ss", "onScroll: >=curPage:" + mCurPage + "  mTotalPage:"
                                + mTotalPage);
                        // With 3 total pages, pages 2 and 3 load, mCurPage becomes 4, and
                        // scrolling stops requesting.
                        if (mCurPage <= mTotalPage) {
                            getPhotoList();
                        }
                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button closes the screen, and the event is still passed on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void getPhotoList() {
        // Drops calls while a request is in flight, since onScroll fires many times per gesture.
        if (isLoading) {
            return;
        }
        MainManager.instance().getPhotoListByAlbum(mAlbumInfo.getAlbumID(), mCurPage,
                new ContentListener<ResultInfo<PhotoInfo>>() {
                    private ProgressDialog mProgressDialog = null;

                    @Override
                    public void onSuccess(ResultInfo<PhotoInfo> result) {
                        // Cleared in both callbacks, so a failed page can be retried by scrolling
                        // again with the same mCurPage.
                        isLoading = false;
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (result != null) {
                            mTotalPage = result.getTotalPage();
                            // Page 1 replaces the list outright, while later pages append. The
                            // list is created when none exists, so a null first page does not
                            // break the later appends.
                            if (mCurPage == 1) {
                                mInfoList = result.getInfoList();
                            } else {
                                List<PhotoInfo> list = result.getInfoList();
                                if(mInfoList == null) {
                                    mInfoList = new ArrayList<PhotoInfo>();
                                }
                                if((list != null) && (list.size() > 0)) {
                                    mInfoList.addAll(list);
                                }
                            }
                            // The same list instance is handed back each time, so the adapter sees
                            // the appended rows.
                            mAdapter.setDataSource(mInfoList);
                        }
                        mCurPage++;
                    }

                    @Override
                    public void onError(String code, String msg) {
                        isLoading = false;
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPreExecute() {
                        isLoading = true;
                        // Only the first page blocks with a dialog. Later pages load silently
                        // while the user keeps scrolling, and the callbacks then see
                        // mProgressDialog as null.
                        if (mCurPage == 1) {
                            mProgressDialog = UIUtil.getLoadingDialog(PhotoListActivity.this, getResources()
                                    .getString(R.string.loading));
                            mProgressDialog.show();
                        }

                    }
                });
    }

    private class PhotoListAdapter extends EfficientAdapter<PhotoInfo> {
        AbsListView.LayoutParams mLP = null;

        public PhotoListAdapter(Context context, List<PhotoInfo> dataList) {
            super(context, dataList);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.item_grid_photo;
        }

        @Override
        protected void initView(View v) {
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vImg = (ImageView) v.findViewById(R.id.img);
                v.setTag(holder);
            }
        }

        @Override
        protected void bindView(View view, PhotoInfo info, int pos) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // The cell size is computed once and the params object is shared by all cells. If
            // SCREEN_W is 1080 and 3dp is 9px, each cell is (1080 - 9) / 3 = 357 square.
            if (mLP == null) {
                int w = (TazuApplication.SCREEN_W - SystemUtil.dip2px(getApplicationContext(), 3)) / 3;
                mLP = (AbsListView.LayoutParams) view.getLayoutParams();
                mLP.width = w;
                mLP.height = w;
            }
            view.setLayoutParams(mLP);
            // Passes 0 as the second argument and then loads the resulting URL into the cell's
            // image.
            String url = ImageUrlUtil.getLiveImageUrl(info.getPhotoUrl(), 0);
            SelvetraImageLoader.getInstance().displayImage(url, holder.vImg);

        }

        private class ViewHolder {
            private ImageView vImg;

        }
    }
}
