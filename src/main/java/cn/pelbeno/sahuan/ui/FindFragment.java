/*
 * Builds the discovery screen from one JSON object: a row of recommended title tiles, a keyword
 * grid, a category grid and a photo wall of travel entries. onCreateView first renders any locally
 * cached info and then requests fresh info, which renders again through setUIByFindInfo. The
 * "change photos" button requests a new wall, sending back the parameters saved from the previous
 * wall response. mTravelList is shared by the wall grid and the full-screen pager, so the same
 * index addresses the same entry in both; mPos follows that index for the detail button. Tapping a
 * wall cell opens the pager and hides MainActivity's bottom bar, and hidePhotoShow reverses both.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.ImageLoadingListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.TazuGridView;
import cn.selvetra.photoview.PhotoView;
import cn.selvetra.photoview.PhotoViewAttacher;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 发现界面
 * 
 */
public class FindFragment extends BaseFragment {
    
    private ImageView vSearch = null;
    private LinearLayout vTitleLayout;
    private TazuGridView vKeywordsGridView;
    private TazuGridView vTypeGridView;
    private TazuGridView vPhotoGridView;
    
    private RelativeLayout vMainLayout;
    
    private RelativeLayout vPicshowLayout = null;
    private ViewPager vPictures;            //显示图片
    
    private ViewpagerAdapter mAdapter;      
    private KeywordsAdapter mKeyAdapter;    //热门关键词
    private KeywordsAdapter mTypeAdapter;   //类别热词
    private PhotoAdapter mPhotoAdapter;     //桩墙
    
    /**
     * Stays null until a wall response with a non-empty list arrives, and is then replaced by a
     * new list on each such response.
     */
    private List<TravelInfo> mTravelList;
    /**
     * Index into mTravelList. Wall taps and pager page changes both set it, and the detail button
     * reads it.
     */
    private int mPos = 0;
    
    /**
     * The "parames" object from the latest wall response, passed unchanged to getWallInfo; it is
     * null before any wall has loaded.
     */
    private JSONObject mJoParmes;           //换桩墙参数
    
    public static FindFragment newInstance(){
        return new FindFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {        
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        vMainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_find,container,false);
        vSearch = (ImageView) vMainLayout.findViewById(R.id.search);
        vTitleLayout = (LinearLayout) vMainLayout.findViewById(R.id.title_layout);
        vKeywordsGridView = (TazuGridView) vMainLayout.findViewById(R.id.keyword_gridview);
        vTypeGridView = (TazuGridView) vMainLayout.findViewById(R.id.type_gridview);
        vPhotoGridView = (TazuGridView) vMainLayout.findViewById(R.id.photo_gridview);
        
        TextView vChangePhotos = (TextView) vMainLayout.findViewById(R.id.change_photos);
        
        vPicshowLayout = (RelativeLayout) vMainLayout.findViewById(R.id.picshow_layout);            
        vPictures = (ViewPager) vMainLayout.findViewById(R.id.pic_viewpager);
        TextView vGotoDetail = (TextView) vMainLayout.findViewById(R.id.goto_detail);
        
        // All four adapters start with no data and are filled later through setDataSource or
        // notifyDataSetChanged.
        mAdapter = new ViewpagerAdapter();      //显示的轮播adapter
        vPictures.setAdapter(mAdapter);
        mKeyAdapter = new KeywordsAdapter(getActivity(), null);
        vKeywordsGridView.setAdapter(mKeyAdapter);
        mTypeAdapter = new KeywordsAdapter(getActivity(), null);
        vTypeGridView.setAdapter(mTypeAdapter);
        mPhotoAdapter = new PhotoAdapter(getActivity(), null);
        vPhotoGridView.setAdapter(mPhotoAdapter);
        
        // Only page selection matters; it keeps mPos in step with swipes, so the detail button
        // opens the page currently shown.
        vPictures.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                mPos = pos;                    
            }           
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });
        
        vGotoDetail.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The size check keeps mPos in range when a shorter wall has replaced the list
                // since mPos was set. For example, with mPos 5 and a new list of 3 entries, the
                // click does nothing.
                if(mTravelList != null && mTravelList.size() > mPos){
                    TravelInfo info = mTravelList.get(mPos);
                    Intent intent = new Intent(getActivity(),TravelDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("travelID", info.getTravelID());
                    intent.putExtras(bundle);
                    startActivity(intent);                    
                }
            }
        });

        vChangePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads only the photo wall; the title tiles and the keyword and category grids
                // are left as they are.
                getWallInfo();                
            }
        });
        
        vSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
                
                
            }
        });
        
        
        // The grid position doubles as the pager position because both adapters read mTravelList.
        // The cast requires the host activity to be MainActivity.
        vPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adpview, View v, int pos, long id) {
                mPos = pos;
                vPicshowLayout.setVisibility(View.VISIBLE);
                vPictures.setCurrentItem(pos);
                ((MainActivity)getActivity()).hideOrShowBottomLayout(View.GONE);
            }            
        });
        
        // Cached info gives an immediate render, and getFindInfo then re-renders the screen with
        // network data when that arrives.
        ResultInfo<JSONObject> result = MainManager.instance().getFindInfoFromLocal();
        if(result != null){
            setUIByFindInfo(result.getInfo());
        } 
        getFindInfo();
        return vMainLayout;
    }    
    
    @Override
    public void onResume() {        
        super.onResume();
    }
    
    @Override
    public void onAttach(Activity activity) {        
        super.onAttach(activity);
    }
    
    
    
    /**
     * Each section is replaced only when its array is present and non-empty, so a missing section
     * keeps whatever an earlier render showed. A null object changes nothing.
     */
    private void setUIByFindInfo(JSONObject jo){
        if(jo != null){
            JSONArray jaRecomm = jo.optJSONArray("recomm");
            int i = 0;
            if(jaRecomm != null && jaRecomm.length() > 0){
                int titleCount = jaRecomm.length();
                // The tiles share the screen width after a total gap of 4dp per tile plus 12dp.
                // For example, 3 tiles give 24dp; if that converts to 72 px on a 1080 px screen,
                // titleW = (1080-72)/3 = 336 and titleH = 336*140/250 = 188 after integer
                // division.
                int blank = SystemUtil.dip2px(getActivity(), 4*titleCount+12);
                int titleW = (TazuApplication.SCREEN_W-blank)/titleCount;
                int titleH = titleW*140/250;
                // Old tiles are removed first, because this runs once for the cache and again for
                // the network result and would otherwise show the tiles twice.
                vTitleLayout.removeAllViews();
                for(i = 0;i < titleCount;i++){
                    JSONObject joTitle = jaRecomm.optJSONObject(i);
                    // Null entries in the array produce no view and are skipped, so fewer tiles
                    // than titleCount can appear while still keeping the narrower width.
                    View v = createTitleSingleView(joTitle, titleW, titleH);
                    if(v != null){
                        vTitleLayout.addView(v);
                    }
                }
            }
            
            JSONArray jaKeywords = jo.optJSONArray("keywords");
            if(jaKeywords != null && jaKeywords.length() > 0){
                // Each keyword maps "name" to the content and "url" to the id. KeywordsAdapter
                // later opens the id as a URL, and with no image set it hides the icon.
                List<GeneralInfo> keyList = new ArrayList<GeneralInfo>(jaKeywords.length());
                for(i = 0; i < jaKeywords.length();i++){
                    JSONObject joKey = jaKeywords.optJSONObject(i);
                    if(joKey != null){
                        GeneralInfo info = new GeneralInfo();
                        info.setContent(joKey.optString("name"));
                        info.setId(joKey.optString("url"));
                        keyList.add(info);
                    }
                }
                mKeyAdapter.setDataSource(keyList);
            }
            
            JSONArray jaType = jo.optJSONArray("category");
            if(jaType != null && jaType.length() > 0){
                // Categories use the same mapping plus "image", which makes KeywordsAdapter show
                // the icon for entries whose image is non-empty.
                List<GeneralInfo> keyList = new ArrayList<GeneralInfo>(jaType.length());
                for(i = 0; i < jaType.length();i++){
                    JSONObject joKey = jaType.optJSONObject(i);
                    if(joKey != null){
                        GeneralInfo info = new GeneralInfo();
                        info.setContent(joKey.optString("name"));
                        info.setId(joKey.optString("url"));
                        info.setImg(joKey.optString("image"));
                        keyList.add(info);
                    }
                }
                mTypeAdapter.setDataSource(keyList);
            }
            //更新桩墙
            updatePhotoWall(jo.optJSONObject("show"));           
        }
    }
    
    /**
     * mJoParmes is updated whenever a wall object arrives, even when its list is missing or empty.
     * In that case the previous travel list and the pages stay as they were.
     */
    private void updatePhotoWall(JSONObject jo){
        if(jo == null){
            return;
        }
        //参数
        mJoParmes = jo.optJSONObject("parames");
        //桩
        JSONArray jaPhotos = jo.optJSONArray("list");
        if(jaPhotos != null && jaPhotos.length() > 0 ){
            // A fresh list is built each time. The pager adapter reads the field directly, and the
            // photo adapter is given the same list object.
            mTravelList = new ArrayList<TravelInfo>(jaPhotos.length());
            for(int i = 0; i < jaPhotos.length();i++){                
                JSONObject joTravel = jaPhotos.optJSONObject(i);
                if(joTravel != null){
                    TravelInfo info = new TravelInfo(joTravel);
                    if(info != null){
                        mTravelList.add(info);
                    }    
                }    
            }
            // Because getItemPosition returns POSITION_NONE, this call makes the pager drop and
            // rebuild its pages from the new list.
            mAdapter.notifyDataSetChanged();
            mPhotoAdapter.setDataSource(mTravelList);
        }
        
    }
    
    /**
     * Returns null for a null entry, and the caller skips it. Otherwise it sizes the image to w by
     * h with 2dp side margins, loads "image", shows "name", and opens "url" in UrlActivity on
     * click.
     */
    public View createTitleSingleView(JSONObject info,int w,int h){
        View v = null;
        if (info != null) {
            v = View.inflate(getActivity(), R.layout.item_find_title, null);
            ImageView vImg = (ImageView) v.findViewById(R.id.item_img);
            // The cast requires item_img to sit directly in a RelativeLayout within
            // item_find_title; any other parent would throw ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vImg.getLayoutParams();
            lp.height = h;
            lp.width = w;
            int margin = SystemUtil.dip2px(getActivity(), 2);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            vImg.setLayoutParams(lp);
            
            TextView vTitle = (TextView) v.findViewById(R.id.item_title);
            String url = info.optString("image");
            SelvetraImageLoader.getInstance().displayImage(url, vImg);
            vTitle.setText(info.optString("name"));
            v.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),UrlActivity.class);
                    intent.putExtra("url", info.optString("url"));
                    startActivity(intent);                    
                }
            });
        }
        
        return v;
    }
    
    /**
     * The activity check stops rendering after the fragment has detached. Errors are ignored, so
     * the cached render, if any, stays on screen.
     */
    private void getFindInfo(){
        MainManager.instance().getFindInfo(new ContentListener<ResultInfo<JSONObject>>() {

            @Override
            public void onSuccess(ResultInfo<JSONObject> result) {
                if (getActivity() == null) {
                    return;
                }
                if(result != null){
                    setUIByFindInfo(result.getInfo());
                }
            }

            @Override
            public void onError(String errorNo, String content) {
            }

            @Override
            public void onPreExecute() {
            }            
        });
    }
    
    private void getWallInfo(){
        // Sends the saved wall parameters and, on success, replaces only the wall. Errors and a
        // null result leave the current wall unchanged.
        MainManager.instance().getWallInfo(mJoParmes, new ContentListener<ResultInfo<JSONObject>>() {

            @Override
            public void onSuccess(ResultInfo<JSONObject> result) {
                if(result != null){
                    updatePhotoWall(result.getInfo());
                }
            }

            @Override
            public void onError(String errorNo, String content) {
                
            }

            @Override
            public void onPreExecute() {
                
            }
            
        });
    }
    
    /**
     * Serves both the keyword and the category grids; the two differ only in whether entries carry
     * an image URL.
     */
    private class KeywordsAdapter extends EfficientAdapter<GeneralInfo> {

        public KeywordsAdapter(Context context, List<GeneralInfo> dataList) {
            super(context, dataList);
            mContext = context;
        }

        @Override
        protected int getItemLayout() {
            return R.layout.item_find_key;
        }

        @Override
        protected void initView(View v) {
            // A holder is attached only the first time a view is set up, so recycled views keep
            // and reuse their holder.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vImg = (ImageView) v.findViewById(R.id.item_img);
                holder.vName = (TextView)v.findViewById(R.id.item_name);
                v.setTag(holder);
            }
        }

        @Override
        protected void bindView(View view, final GeneralInfo info, int pos) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (info != null) {
                String img = info.getImg();
                if(StringUtil.isEmpty(img)){
                    holder.vImg.setVisibility(View.GONE);
                }else{
                    holder.vImg.setVisibility(View.VISIBLE);
                    SelvetraImageLoader.getInstance().displayImage(img, holder.vImg);
                }
                holder.vName.setText(info.getContent());
                // The listener is set again on every bind, so a recycled cell opens the URL of the
                // entry it now shows rather than the one it showed before.
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),UrlActivity.class);
                        intent.putExtra("url", info.getId());
                        startActivity(intent);                        
                    }
                });
            }
        }

        private class ViewHolder {
            private ImageView vImg;
            private TextView  vName;
        }

    }
    
    /**
     * Lays out three square cells per row from the screen width minus 10dp. For example, if 10dp
     * is 30 px on a 1080 px screen, mWidth = (1080-30)/3 = 350 and each cell is 350 by 350.
     */
    private class PhotoAdapter extends EfficientAdapter<TravelInfo> {
        
        private LinearLayout.LayoutParams lp;
        private int mWidth = 0;
        public PhotoAdapter(Context context, List<TravelInfo> dataList) {
            super(context, dataList);
            mContext = context;
            int blank = SystemUtil.dip2px(context, 10);
            mWidth = (TazuApplication.SCREEN_W-blank)/3;
            // One LayoutParams instance is shared by every cell image in this adapter.
            lp = new LinearLayout.LayoutParams(mWidth,mWidth);
            lp.bottomMargin = 0;
        }

        @Override
        protected int getItemLayout() {
            // Reuses the keyword item layout; bindView hides its name text and initView clears its
            // padding so the squares sit tight.
            return R.layout.item_find_key;
        }

        @Override
        protected void initView(View v) {
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vImg = (ImageView) v.findViewById(R.id.item_img);
                holder.vName = (TextView)v.findViewById(R.id.item_name);
                v.setTag(holder);
                v.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        protected void bindView(View view, final TravelInfo info, int pos) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (info != null) {
                holder.vImg.setLayoutParams(lp);
                String img = info.getTravelImg();
                // The grid loads the 400 variant of the image URL, while the pager loads the
                // unmodified URL from getTravelImg.
                img = ImageUrlUtil.getTravelPhoto_400(img);
                SelvetraImageLoader.getInstance().displayImage(img, holder.vImg);
                holder.vName.setVisibility(View.GONE);
            }
        }

        private class ViewHolder {
            private ImageView vImg;
            private TextView  vName;
        }

    }
    
    /**
     * Pages are built on demand from mTravelList, and each page is a zoomable PhotoView with a
     * progress bar.
     */
    class ViewpagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        // A new wall replaces every page, so none is kept as unchanged.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Reports zero pages while the list is null, so instantiateItem is only reached once
            // the list exists.
            return mTravelList == null?0:mTravelList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_single_picshow, null);           
            PhotoView imageView = (PhotoView)view.findViewById(R.id.photoshow);
            final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
            final ImageButton saveBtn = (ImageButton)view.findViewById(R.id.picsave);
            // The save button is hidden on every page, whatever kind of URL it shows.
            saveBtn.setVisibility(View.GONE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            TravelInfo info = mTravelList.get(position);
            if(info != null){
                String imgUrl = info.getTravelImg();
                if(imgUrl != null && !imgUrl.startsWith("http:") && !imgUrl.startsWith("https:")){
                    imgUrl = "file:///"+imgUrl;
                    saveBtn.setVisibility(View.GONE);                    
                }
                //加载图片
                SelvetraImageLoader.getInstance().displayImage(imgUrl, imageView, new ImageLoadingListener(){
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The progress bar shows when loading starts and hides on completion. A
                        // failure shows a short message.
                        progressBar.setVisibility(View.VISIBLE);
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri,View view, FailReason failReason) {
                        UIUtil.showShortMessage("加载失败");                        
                        super.onLoadingFailed(imageUri, view, failReason);
                    }
                    
                    @Override
                    public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                        super.onLoadingComplete(imageUri, view, loadedImage);
                    };

                    @Override
                    public void onProgressUpdate(String imageUri,View view, int current, int total) {
                        super.onProgressUpdate(imageUri, view, current, total);
                    }                 
                });
            }
              
            // The page view must be in the container before it is returned, and destroyItem
            // removes that same object later.
            container.addView(view, 0);
            // Tapping the photo closes the viewer through hidePhotoShow, which also brings back
            // the bottom bar.
            imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){

                @Override
                public void onViewTap(View view, float x, float y) {                    
                    hidePhotoShow();                    
                }                
            });            
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it receives, so the
            // current page is not kept across state restoration.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }
    
    /**
     * Returns true only when it actually closed a visible viewer, which lets a caller such as a
     * back handler tell whether the event was consumed. The cast requires the host activity to be
     * MainActivity.
     */
    public boolean hidePhotoShow(){
        if(vPicshowLayout!=null 
                && vPicshowLayout.getVisibility()==View.VISIBLE){
            vPicshowLayout.setVisibility(View.GONE);
            ((MainActivity)getActivity()).hideOrShowBottomLayout(View.VISIBLE);
            return true;
        }
        return false;
    }
       
}
