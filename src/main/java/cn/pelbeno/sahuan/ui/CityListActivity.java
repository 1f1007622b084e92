/*
 * Shows a city picker. init loads either the server's open cities or the cities in the bundled
 * city.json asset, sorts them by upper-case pinyin and feeds them to an indexed list. The list's
 * header holds the located (GPS) city and a row of hot cities. findViews must run before init,
 * because init fills the views it looks up. Input flags and the chosen city pass through the
 * shared TazuApplication.mHashMap rather than Intent extras. A tap on the GPS city, a hot city or
 * a list row ends the same way: in select mode citySelect returns the city to the caller,
 * otherwise the city is stored under "infolist" and CaptainListActivity is opened.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.widget.SideBar;
import cn.yohoutils.EfficientAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：城市列表类
 * 
 */
public class CityListActivity extends BaseActivity {

    private ImageButton vBack = null;
    private ListView vList = null;
    private SideBar vSideBar = null;
    private TextView vTitle = null;
    private CityListAdapter mAdapter = null;
    private List<CityInfo> mCityList = null;

    private LinearLayout vHeadView = null;
    private LinearLayout vGpsCity = null;
    private List<CityInfo> mHotCityList = null;
    private LinearLayout vHotCityLayout = null;
    
    /**
     * Defaults to the bundled local list unless the caller put a "type" value in the shared map.
     */
    private int mType = CITY_TYPE_LOCATION;

    /**
     * True when the screen was opened to pick a city for its caller; taps then end in citySelect
     * instead of opening the captain list.
     */
    private boolean isSelectType = false;

    /**
     * Read from the shared "id" key; when true, hot cities whose code is "0" are left out of the
     * header.
     */
    private boolean isUserInfoSelect = false;

    /** 本地定位城市列表 **/
    public static final int CITY_TYPE_LOCATION = 0;

    /** 服务城市列表 **/
    public static final int CITY_TYPE_SERVER = 1;
    
    public CityListActivity() {
        super(R.layout.activity_citylist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        vBack = (ImageButton) findViewById(R.id.back);
        vList = (ListView) findViewById(R.id.live_list);
        vSideBar = (SideBar) findViewById(R.id.sidebar);
        vTitle = (TextView) findViewById(R.id.letter_title);
        // Inflated without a parent because it becomes a ListView header in init; the GPS and
        // hot-city rows below live inside it.
        vHeadView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_headview, null);
        vGpsCity = (LinearLayout) vHeadView.findViewById(R.id.gps_layout);
        vHotCityLayout = (LinearLayout)vHeadView.findViewById(R.id.hot_layout);
    }

    @Override
    protected void init() {
        // Each parameter is read once and removed from the shared map, so a later opening of this
        // screen does not inherit stale values; a missing key keeps the field's default. The casts
        // need the caller to have stored a Boolean or an Integer.
        if (TazuApplication.mHashMap.containsKey("isSelect")) {
            isSelectType = (Boolean)TazuApplication.mHashMap.get("isSelect");
            TazuApplication.mHashMap.remove("isSelect");
        }
        if (TazuApplication.mHashMap.containsKey("id")) {
            isUserInfoSelect = (Boolean)TazuApplication.mHashMap.get("id");
            TazuApplication.mHashMap.remove("id");
        }
        if (TazuApplication.mHashMap.containsKey("type")) {
            mType = (Integer)TazuApplication.mHashMap.get("type");
            TazuApplication.mHashMap.remove("type");
        }

        // Both loaders sort by pinyin when they succeed, and the adapter's section lookups depend
        // on that order; either may return null.
        if (mType == CITY_TYPE_SERVER) {
            mCityList = getOpenCityList();
        } else {
            mCityList = getLocalCityList();
        }
        
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        vList.addHeaderView(vHeadView);
        mAdapter = new CityListAdapter(getApplicationContext(), mCityList);
        vList.setAdapter(mAdapter);
        vSideBar.setTextView(vTitle);

        // GPS城市
        TextView tvCity = (TextView)vGpsCity.findViewById(R.id.city);
        TextView tvProvince = (TextView)vGpsCity.findViewById(R.id.province);
        CityInfo gpsInfo = null;
        if (null != ConfigManager.mCurLocalInfo && null != ConfigManager.mCurLocalInfo.getCityInfo()) {
            gpsInfo = ConfigManager.mCurLocalInfo.getCityInfo();
            tvCity.setText(gpsInfo.getCityName());
            tvProvince.setText(gpsInfo.getProvince());
        } else {
            tvCity.setText("定位失败");
        }
        // Copied into a final local so the anonymous listener can capture it; when location failed
        // it is null and taps on the GPS row do nothing.
        final CityInfo gpsCityInfo = gpsInfo;

        vGpsCity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (gpsCityInfo != null) {
                    if (isSelectType) {
                        citySelect(gpsCityInfo);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), CaptainListActivity.class);
                        TazuApplication.mHashMap.put("infolist", gpsCityInfo);
                        startActivity(intent);
                    }
                }
            }
        });

        // 热门城市
        mHotCityList = MainManager.instance().getHotCitys();
        // Each hot city gets its own inflated row; getCityView returns null for rows to skip, so
        // the layout can stay visible yet hold fewer rows than the list has entries.
        if (mHotCityList != null && mHotCityList.size() > 0) {
            vHotCityLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < mHotCityList.size(); i++) {
                LinearLayout singleView = getCityView(mHotCityList.get(i));
                if (singleView != null) {
                    vHotCityLayout.addView(singleView);
                }
            }
        } else {
            vHotCityLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CityListActivity.this.finish();
            }
        });

        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so list position p is city p-1. A click reported on
                // the header gives -1 and picks no city.
                int index = position-1;
                if (mCityList != null && mCityList.size() > index) {
                    if(index < 0)
                        return;
                    final CityInfo info = mCityList.get(index);
                    if (isSelectType) {
                        citySelect(info);
                    } else {
                        // 进入行程列表
                        Intent intent = new Intent(getApplicationContext(), CaptainListActivity.class);
                        TazuApplication.mHashMap.put("infolist", info);
                        startActivity(intent);
                    }
                }
            }
        });

        vSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String letter) {

                // "#" scrolls to the top. Other letters jump to the first city whose upper-case
                // pinyin starts with that letter (its row comes after the header); -1 means no
                // such city and leaves the list where it is.
                if ("#".equals(letter)) {
                    vList.setSelection(0);
                }

                // The letter's char value serves as the section number, the same form
                // getSectionForPosition returns.
                int position = mAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    // Adapter positions exclude the header, so the header count is added to reach
                    // the matching ListView row.
                    vList.setSelection(position + vList.getHeaderViewsCount());
                }
            }
        });
    }

    /**
     * Sets RESULT_OK before finishing so the caller receives it; the city itself travels in the
     * shared map under "SelectCity", not in the result Intent.
     */
    private void citySelect(CityInfo cityinfo) {
        setResult(RESULT_OK);
        TazuApplication.mHashMap.put("SelectCity", cityinfo);
        finish();
    }

    /**
     * 获取开放城市列表
     * 
     * @return
     */
    private List<CityInfo> getOpenCityList() {
        // Sorted in place; a null list is returned as is.
        List<CityInfo> list = MainManager.instance().getCityList();
        if (null != list) {
            Collections.sort(list, new PinyinComparator());
        }
        return list;
    }

    /**
     * 读取本地json数据
     * 
     * @return
     */
    private List<CityInfo> getLocalCityList() {
        // If the asset cannot be read or the JSON is malformed, the exception is printed and the
        // result is null, or, when parsing fails partway through the cities, the cities collected
        // so far, unsorted.
        List<CityInfo> list = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = getAssets().open("city.json");

            byte buf[] = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();

            // 整体解码, 避免多字节字符被缓冲区边界截断
            final JSONObject jsonObj = new JSONObject(new String(bos.toByteArray(), "gbk"));
            // Expected shape: {"citylist":[{"p":province,"c":[{"n":city},...]},...]}; a missing
            // "citylist", "p" or "n" throws JSONException.
            JSONArray jsonArray = jsonObj.getJSONArray("citylist");
            list = new ArrayList<CityInfo>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonP = jsonArray.getJSONObject(i);
                String province = jsonP.getString("p");
                // 城市
                JSONArray jsonCs = jsonP.optJSONArray("c");
                // A province with no "c" array, or an empty one, adds no cities.
                if (null == jsonCs || jsonCs.length() == 0) {
                    continue;
                }
                for (int j = 0; j < jsonCs.length(); j++) {
                    JSONObject jsonCity = jsonCs.getJSONObject(j);
                    String city = jsonCity.getString("n");
                    CityInfo infoCity = new CityInfo();
                    infoCity.setCityName(city);
                    infoCity.setProvince(province);

                    // Upper-cased with Locale.ENGLISH so the result does not depend on the device
                    // locale's casing rules; its first character becomes the section used by the
                    // sidebar and the row titles, so it must not be empty.
                    infoCity.setPinyinName(TazuPublicFunction.getPinYinStr(city).toUpperCase(Locale.ENGLISH));
                    list.add(infoCity);
                }
            }
            Collections.sort(list, new PinyinComparator());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Adapter over the sorted city list. Its sections are the first characters of each city's
     * pinyin, as char values, and both section lookups read the activity's mCityList, the same
     * list passed in from init.
     */
    private class CityListAdapter extends EfficientAdapter<CityInfo> implements SectionIndexer {

        public CityListAdapter(Context context, List<CityInfo> dataList) {
            super(context, dataList);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.item_city;
        }

        @Override
        protected void initView(View v) {
            // A holder is created once per inflated view; recycled views keep the tag set here,
            // which bindView reads.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vCityLayout = (LinearLayout)v.findViewById(R.id.city_layout);
                holder.vCityName = (TextView)v.findViewById(R.id.city);
                holder.vProvince = (TextView)v.findViewById(R.id.province);
                holder.vTitle = (TextView)v.findViewById(R.id.title);
                v.setTag(holder);
            }
        }

        @Override
        protected void bindView(View view, final CityInfo info, final int position) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (null == info) {
                return;
            }

            // A row shows its letter title only when it is the first city with that letter.
            // Example: sorted pinyins BAODING, BEIJING both give section 'B', and
            // getPositionForSection('B') is 0, so only row 0 shows "B".
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                holder.vTitle.setVisibility(View.VISIBLE);
                String title = String.valueOf(info.getPinyinName().charAt(0));
                holder.vTitle.setText(title);
            } else {
                holder.vTitle.setVisibility(View.GONE);
            }

            holder.vCityName.setText(info.getCityName());
            holder.vProvince.setText(info.getProvince());
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Linear scan from the top, so the first match is the earliest row in sorted order; -1
            // when no city starts with that character.
            for (int i = 0; i < getCount(); i++) {
                char firstChar = mCityList.get(i).getPinyinName().charAt(0);
                if (firstChar == sectionIndex) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return mCityList.get(position).getPinyinName().charAt(0);
        }

        private class ViewHolder {
            private LinearLayout vCityLayout = null;
            private TextView vCityName = null;
            private TextView vProvince = null;
            private TextView vTitle = null;
        }
    }

    /**
     * Orders cities by plain String.compareTo on their pinyin names, which compares char values,
     * so upper-casing keeps the order alphabetical; each city needs a non-null pinyin name.
     */
    public class PinyinComparator implements Comparator<CityInfo> {
        @Override
        public int compare(CityInfo first, CityInfo second) {
            return first.getPinyinName().compareTo(second.getPinyinName());
        }
    }

    /**
     * Builds one tappable hot-city row. Returns null when the city is null, or in user-info
     * selection when its code is "0".
     */
    private LinearLayout getCityView(final CityInfo info) {
        LinearLayout cityLayout = null;
        if (info == null) {
            return null;
        }
        if (isUserInfoSelect && "0".equals(info.getCode())) {
            return null;
        }

        cityLayout = (LinearLayout)LayoutInflater.from(CityListActivity.this).inflate(R.layout.item_cityinfo, null);
        TextView tvCity = (TextView)cityLayout.findViewById(R.id.city);
        TextView tvProvince = (TextView)cityLayout.findViewById(R.id.province);
        tvCity.setText(info.getCityName());
        tvProvince.setText(info.getProvince());

        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectType) {
                    citySelect(info);
                } else {
                    // 进入行程列表
                    Intent intent = new Intent(getApplicationContext(), CaptainListActivity.class);
                    TazuApplication.mHashMap.put("infolist", info);
                    startActivity(intent);
                }
            }
        });
        return cityLayout;
    }
}
