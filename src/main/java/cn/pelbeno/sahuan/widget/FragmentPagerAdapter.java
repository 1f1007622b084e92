/*
 * Adapts android.app.Fragment pages to a support ViewPager. instantiateItem and destroyItem only
 * queue attach, add and detach operations on one shared transaction, which is opened lazily.
 * finishUpdate commits that transaction and runs it immediately. This batches the pager's changes
 * into a single transaction per update cycle. Fragments are found again by a tag built from the
 * container id and the position.
 */
package cn.pelbeno.sahuan.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A v4 PagerAdapter whose pages are android.app.Fragments. getItem is asked for a page only the
 * first time it is shown; a page that leaves the pager is detached and kept in the
 * FragmentManager, and the same fragment comes back when the page is shown again.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;

    /**
     * Null between update cycles. It is non-null only from the first instantiateItem or
     * destroyItem call until finishUpdate.
     */
    private FragmentTransaction mCurTransaction = null;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * The fragment for a page, called once per page.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The tag ties a fragment to its pager and page, so it is found again after a detach.
        String name = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // A fragment already in the manager was detached earlier. Attaching it rebuilds its
            // view without calling getItem again.
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            // The fragment is added into the pager's own view, so its view becomes one of the
            // pager's pages.
            mCurTransaction.add(container.getId(), fragment, name);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach destroys the fragment's view but keeps the fragment and its tag in the manager,
        // so instantiateItem can find it.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Running the transaction now creates the fragments' views before the pager calls
            // isViewFromObject. That check compares against getView(), which is null until the
            // fragment has been attached.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The pager passes the fragment returned by instantiateItem as object, so the page view is
        // that fragment's view.
        return ((Fragment) object).getView() == view;
    }
}
