/*
 * Shows one page of travel entries as a pull-to-refresh list, and loads more pages as the user
 * scrolls near the end. The arguments read in onAttach choose the mode: with a keyword, loads go
 * through searchByKeywords, otherwise through getTravelList with the travel type and the optional
 * weekday filter. Both send mCurPage to MainManager, replace the list when it is page 1 and append
 * on later pages, then advance mCurPage. isLoading and mRequestCount are shared by every load
 * path, so scrolling sends one request at a time and answers to superseded requests are dropped.
 * setBlakLayoutStatus switches the blank view between its states.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.SearchResultInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TravelListAdapter;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TravelListFragment extends Fragment
{
    // 列表对象
    private PullToRefreshListView vList = null;

    private TravelListAdapter mAdapter = null;

    /**
     * Entries shown so far, in the order the pages arrived. The adapter is given this same list.
     */
    private List<TravelInfo> mInfoList = null;

    // For BlankLayout
    private LinearLayout vBlankLayout = null;

    /**
     * Page count from the last answer. It starts at 1, so the first scroll check allows page 1.
     */
    private int mTotalPage = 1;
    /**
     * The next page to request. A successful answer increments it, and refresh, filter and retry
     * reset it to 1.
     */
    private int mCurPage = 1;

    /**
     * Set in onPreExecute and cleared in the callbacks. Load requests made while it is set are
     * ignored, which stops the repeated onScroll calls from stacking up requests. A pull or a new
     * filter clears it first, so its reload from page 1 is always sent.
     */
    private boolean isLoading = false;

    /**
     * Counts the requests sent; an answer to any but the last is dropped, since a reload from page
     * 1 has been asked for after it.
     */
    private int mRequestCount = 0;

    private String mType = null;
    private String mKeyword = null;

    private final int REQUESTCODE_DETAIL = 100;

    public static TravelListFragment newInstance()
    {
        return new TravelListFragment();
    }

    public TravelListFragment()
    {
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The adapter starts with no data, and onSuccess fills it.
        mAdapter = new TravelListAdapter(getActivity(), null);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // A null type means the "全部" page, so the list is not narrowed by type.
            mTravelType = bundle.getString("type");

            mKeyword = bundle.getString("id");

            // A non-empty keyword switches every load path to searchByKeywords, with "activity"
            // passed as the search type.
            if (!StringUtil.isEmpty(mKeyword))
            {
                mType = "activity";
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_travel_list,
                container,
                false);
        // ListView配置
        vList = (PullToRefreshListView) view.findViewById(R.id.live_list);
        vList.setAdapter(mAdapter);

        vBlankLayout = (LinearLayout) view.findViewById(R.id.layout_blank);

        vList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // List positions are one ahead of mInfoList indexes, so position 1 opens entry 0.
                if (mInfoList != null && mInfoList.size() > position - 1)
                {
                    TravelInfo info = mInfoList.get(position - 1);
                    if (info != null)
                    {
                        Intent intent = new Intent(getActivity(), TravelDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("travelInfo", info);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUESTCODE_DETAIL);

                        // The click is reported to analytics only when a detail page was actually
                        // opened.
                        MobclickAgent.onEvent(getActivity(), "TravelListClick");
                    }
                }
            }

        });

        vList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (totalItemCount > 0)
                {
                    // Loads the next page once the last visible row is within five rows of the
                    // end. For example, with 20 rows, first visible 12 and 4 visible, 16 >= 15
                    // triggers a load. Once page mTotalPage has loaded, mCurPage exceeds it and
                    // loading stops. Repeated calls while a load is running are ignored by
                    // isLoading.
                    if (firstVisibleItem + visibleItemCount >= (totalItemCount - 5)
                            && mCurPage <= mTotalPage)
                    {
                        if (StringUtil.isEmpty(mType))
                        {
                            getTravelList();
                        }
                        else
                        {
                            searchByKeywords();
                        }
                    }
                }
            }
        });

        vList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // The reload starts over from page 1. isLoading is cleared so the request is sent
                // even while another is in flight, and mRequestCount then drops the older answer.
                mCurPage = 1;
                isLoading = false;
                if (StringUtil.isEmpty(mType))
                {
                    getTravelList();
                }
                else
                {
                    searchByKeywords();
                }
            }
        });

        // 请求数据
        mCurPage = 1;
        if (StringUtil.isEmpty(mType))
        {
            getTravelList();
        }
        else
        {
            searchByKeywords();
        }

        return view;
    }

    /**
     * Day picks from the activity's filter panel. They are used only by getTravelList.
     */
    private List<GeneralInfo> mTimeFilter = null;

    /**
     * Starts a new page-1 load at once and always goes through getTravelList, whatever mode the
     * page is in.
     */
    public void setTimeFilter(List<GeneralInfo> timeFilter)
    {
        mTimeFilter = timeFilter;
        mCurPage = 1;
        isLoading = false;
        getTravelList();
    }

    /**
     * Travel type from the arguments, or null for the "全部" page.
     */
    private String mTravelType = null;

    public void getTravelList()
    {

        if (!isLoading)
        {
            // The counter is read back in onSuccess to tell whether this is still the newest
            // request.
            final int request = ++mRequestCount;
            List<String> timeList = null;
            // A null or empty filter sends a null day list.
            if (mTimeFilter != null && mTimeFilter.size() > 0)
            {
                timeList = new ArrayList<String>();

                for (int i = 0; i < mTimeFilter.size(); i++)
                {
                    GeneralInfo info = mTimeFilter.get(i);
                    if (info != null)
                    {
                        String id = info.getId();
                        String time = info.getContent();
                        // Skips null and empty entries and the "0" entry. For example, the "0"
                        // entry plus one weekday gives a one-entry list, and the "0" entry alone
                        // gives an empty list rather than null.
                        if (!StringUtil.isEmpty(time) && !("0").equals(id))
                        {
                            timeList.add(time);
                        }
                    }
                }
            }
            MainManager.instance().getTravelList(mTravelType,
                    timeList,
                    mCurPage,
                    new ContentListener<ResultInfo<TravelInfo>>()
                    {
                        // Belongs to this request only, so each request closes its own loading
                        // dialog.
                        private ProgressDialog mProgressDialog = null;

                        @Override
                        public void onSuccess(ResultInfo<TravelInfo> result)
                        {

                            // The dialog is closed before the staleness check, so a superseded
                            // request still closes its own dialog.
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }
                            if (request != mRequestCount)
                            {
                                // A newer request owns isLoading and the refresh state, so a stale
                                // answer leaves both alone.
                                return;
                            }
                            vList.onRefreshComplete();
                            isLoading = false;

                            if (result != null)
                            {
                                // Page 1 replaces the shown entries; later pages are appended to
                                // them.
                                if (mCurPage == 1)
                                {
                                    mInfoList = result.getInfoList();
                                }
                                else
                                {
                                    if (mInfoList == null)
                                    {
                                        mInfoList = new ArrayList<TravelInfo>();
                                    }
                                    mInfoList.addAll(result.getInfoList());
                                }

                                mTotalPage = result.getTotalPage();

                                // 3 shows the empty-data image with a retry button, and 0 hides
                                // the blank view.
                                if (mInfoList == null || mInfoList.size() <= 0)
                                {
                                    setBlakLayoutStatus(3);
                                }
                                else
                                {
                                    setBlakLayoutStatus(0);
                                    mAdapter.setDataSource(mInfoList);
                                }
                            }
                            // Runs even when result is null, so the next load asks for the
                            // following page.
                            mCurPage++;
                        }

                        @Override
                        public void onError(String code, String msg)
                        {
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }
                            vList.onRefreshComplete();
                            // Clears the loading flag so the next scroll or pull can send a
                            // request.
                            isLoading = false;
                        }

                        @Override
                        public void onPreExecute()
                        {
                            isLoading = true;

                            // The loading dialog appears only for a first load with nothing on
                            // screen, not for later pages or for refreshing a filled list.
                            if (mCurPage == 1
                                    && (mInfoList == null || mInfoList.size() == 0))
                            {
                                mProgressDialog = UIUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.loading));
                                mProgressDialog.show();
                            }
                        }

                        @Override
                        public void onNetWorkError()
                        {
                            // With nothing shown, the blank view shows the no-network state and
                            // its retry button. Otherwise the entries stay and a message is shown.
                            if (mInfoList == null
                                    || mInfoList.size() == 0)
                            {
                                setBlakLayoutStatus(1);
                            }
                            else
                            {
                                UIUtil.showNetErrorMessage();
                            }
                            isLoading = false;

                            super.onNetWorkError();
                        }
                    });
        }
    }

    public void searchByKeywords()
    {
        // With no keyword there is nothing to search, so the call does nothing.
        if (StringUtil.isEmpty(mKeyword))
        {
            return;
        }

        if (!isLoading)
        {
            // Same staleness check as in getTravelList.
            final int request = ++mRequestCount;
            MainManager.instance().search(mType,
                    mKeyword,
                    mCurPage,
                    new ContentListener<SearchResultInfo>()
                    {
                        private ProgressDialog mProgressDialog = null;

                        @Override
                        public void onSuccess(SearchResultInfo result)
                        {
                            // A superseded answer only closes its own dialog and leaves the shared
                            // state to the newer request.
                            if (request != mRequestCount)
                            {
                                if (mProgressDialog != null)
                                {
                                    mProgressDialog.dismiss();
                                }
                                return;
                            }
                            vList.onRefreshComplete();
                            isLoading = false;

                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }

                            if (result != null)
                            {
                                List<TravelInfo> travelList = result.getTravelList();

                                // The page count is taken from the answer before the entries are
                                // merged.
                                mTotalPage = result.getTotalPage();

                                if (mCurPage == 1)
                                {
                                    mInfoList = travelList;
                                }
                                else
                                {
                                    if (mInfoList == null)
                                    {
                                        mInfoList = new ArrayList<TravelInfo>();
                                    }
                                    mInfoList.addAll(travelList);
                                }

                                if (mInfoList == null || mInfoList.size() <= 0)
                                {
                                    setBlakLayoutStatus(3);
                                }
                                else
                                {
                                    setBlakLayoutStatus(0);
                                    mAdapter.setDataSource(mInfoList);
                                }
                            }
                            // Advances to the next page even when result is null.
                            mCurPage++;
                        }

                        @Override
                        public void onError(String code, String msg)
                        {
                            vList.onRefreshComplete();
                            isLoading = false;

                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }
                            // Unlike getTravelList, a search error also shows the server's
                            // message.
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                                    .show();

                        }

                        @Override
                        public void onPreExecute()
                        {
                            isLoading = true;
                            if (mCurPage == 1
                                    && (mInfoList == null || mInfoList.size() == 0))
                            {
                                mProgressDialog = UIUtil.getLoadingDialog(getActivity(), getResources().getString(R.string.loading));
                                mProgressDialog.show();
                            }
                        }

                        @Override
                        public void onNetWorkError()
                        {
                            if (mInfoList == null
                                    || mInfoList.size() == 0)
                            {
                                setBlakLayoutStatus(1);
                            }
                            else
                            {
                                UIUtil.showNetErrorMessage();
                            }
                            super.onNetWorkError();
                        }
                    });
        }
    }

    /**
     * 0 hides the blank view. 1 shows the no-network image and 3 the empty-data image, both with
     * the retry button. 2 shows the more icon without the retry button. Any other value changes
     * nothing except the retry listener.
     */
    private void setBlakLayoutStatus(int status)
    {
        ImageView blankImage = (ImageView) vBlankLayout.findViewById(R.id.image_blank);
        TextView tryRefresh = (TextView) vBlankLayout.findViewById(R.id.tryrefreshbtn);

        // The listener is attached again on each call, and each one replaces the last.
        tryRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry restarts at page 1 but leaves isLoading as it is, so a tap while a load is
                // still running is ignored.
                mCurPage = 1;
                if (StringUtil.isEmpty(mType))
                {
                    getTravelList();
                }
                else
                {
                    searchByKeywords();
                }
            }
        });
        switch (status)
        {
            case 0:
                vBlankLayout.setVisibility(View.GONE);
                break;
            case 1:
                vBlankLayout.setVisibility(View.VISIBLE);
                blankImage.setBackgroundResource(R.drawable.share_unlink);
                tryRefresh.setVisibility(View.VISIBLE);
                break;
            case 2:
                vBlankLayout.setVisibility(View.VISIBLE);
                blankImage.setBackgroundResource(R.drawable.icon_more);
                tryRefresh.setVisibility(View.GONE);
                break;
            case 3:
                vBlankLayout.setVisibility(View.VISIBLE);
                blankImage.setBackgroundResource(R.drawable.data_null);
                tryRefresh.setVisibility(View.VISIBLE);
                break;
        }
    }
}
