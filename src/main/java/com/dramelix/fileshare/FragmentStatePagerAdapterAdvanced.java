package com.dramelix.fileshare;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.reflect.Field;
import java.util.List;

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

	/**
	 * The state of a page is kept by its position; a page that is replaced (POSITION_NONE: another
	 * folder or file now stands there) drops it, so the next page there starts afresh.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem((ViewGroup) container, position, object);
		if (getItemPosition(object) != POSITION_NONE)
			return;
		try {
			Field saved = FragmentStatePagerAdapter.class.getDeclaredField("mSavedState");
			saved.setAccessible(true);
			((List<?>) saved.get(this)).set(position, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
