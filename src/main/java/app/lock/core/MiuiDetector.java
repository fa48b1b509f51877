package app.lock.core;

import java.io.IOException;

public final class MiuiDetector {

	/**
	 * Check whether it's Xiaomi's MIUI operating system.
	 * 
	 * @return True if it's a Xiaomi phone; false otherwise.
	 */
	public static boolean isMiui(){
		// True if any of the three keys is present, whatever its value. An unreadable build.prop
		// counts as false.
		try {
			final BuildProp prop = BuildProp.load();
			return  prop.getProperty(KEY_MIUI_UI_CODE, null) != null
					|| prop.getProperty(KEY_MIUI_UI_VERSION, null) != null
					|| prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
		} catch (final IOException e) {
			return false;
		}
	}

	private static final String KEY_MIUI_UI_CODE = "ro.miui.ui.version.code";
	private static final String KEY_MIUI_UI_VERSION = "ro.miui.ui.version.name";
	private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
}
