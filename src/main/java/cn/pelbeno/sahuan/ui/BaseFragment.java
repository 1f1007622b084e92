/*
 * Gives the app's fragments one common support-library Fragment type to extend.
 */
package cn.pelbeno.sahuan.ui;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's fragments. The subclasses override only Fragment methods, so nothing
 * is added here.
 */
public class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}
}
