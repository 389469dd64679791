/*
 * Passes both construction paths, in code and from a layout's attributes, straight to DrawerLayout
 * without adding any behaviour.
 */
package com.dramelix.fileshare;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The main screen's navigation drawer.
 */
public class CustomDrawerLayout extends DrawerLayout {
	public CustomDrawerLayout(Context context) {
		super(context);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
