/*
 * Stand-in: a small working replacement for support-v13's FragmentStatePagerAdapter, which no
 * registry here serves. Pages are android.app.Fragment: one fragment is added per position the
 * pager shows, and removed when the pager drops that position. The state that a dropped fragment
 * saves is kept and given back to the fragment that the position shows again.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction currentTransaction = null;
	private Fragment currentPrimaryItem = null;
	private final SparseArray<Fragment.SavedState> savedStates = new SparseArray<Fragment.SavedState>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = getItem(position);
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		Fragment.SavedState state = savedStates.get(position);
		if (state != null) {
			fragment.setInitialSavedState(state);
		}
		fragment.setMenuVisibility(false);
		currentTransaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		savedStates.put(position, fragmentManager.saveFragmentInstanceState((Fragment) object));
		currentTransaction.remove((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
