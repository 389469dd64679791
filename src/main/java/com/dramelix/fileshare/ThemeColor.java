package com.dramelix.fileshare;

/**
 * The app's colour themes by name, as the server's branding or the user's choice gives them.
 */
public enum ThemeColor {
	BLUE("blue", R.style.AppTheme_Blue),
	GREEN("green", R.style.AppTheme_Green),
	RED("red", R.style.AppTheme_Red),
	GRAY("gray", R.style.AppTheme_Gray);

	private final String mName;
	private final int mThemeId;

	ThemeColor(String name, int themeId) {
		mName = name;
		mThemeId = themeId;
	}

	/** The theme of that name, ignoring case; blue for an unknown name. */
	public static ThemeColor getThemeColor(String name) {
		for (ThemeColor color : values())
			if (color.mName.equalsIgnoreCase(name))
				return color;
		return BLUE;
	}

	public String getName() {
		return mName;
	}

	public int getThemeId() {
		return mThemeId;
	}
}
