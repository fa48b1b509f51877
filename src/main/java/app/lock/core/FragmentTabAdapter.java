/*
 * Pager adapter that serves fragments and tab titles from two caller-supplied lists matched by
 * index. The page count follows the fragment list, so the titles list needs at least as many
 * entries, or getPageTitle throws for the extra pages.
 */
package app.lock.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter{

	
	private List<Fragment> fragments;
	private List<String> titles;
	
	public FragmentTabAdapter(FragmentManager fm,List<Fragment> fragments,List<String> titles) {
		super(fm);
		this.fragments=fragments;
		this.titles=titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		return titles.get(position);
	}

}
