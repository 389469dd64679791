package com.dramelix.fileshare;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * A FragmentStatePagerAdapter whose pages are destroyed through destroyItem(View, ...), so a
 * subclass overriding that form hears of every destroyed page.
 */
public abstract class FragmentStatePagerAdapterAdvanced extends FragmentStatePagerAdapter {

	public FragmentStatePagerAdapterAdvanced(FragmentManager fm) {
		super(fm);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		destroyItem((View) container, position, object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem((ViewGroup) container, position, object);
	}
}
