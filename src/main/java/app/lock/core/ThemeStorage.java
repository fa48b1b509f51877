/*
 * Manages theme background images stored as <themeId>.jpg files in a hidden folder on external
 * storage. It creates that folder, loads or checks one image, and lists files whose names contain
 * "N_" as local theme entities. It records a chosen theme id in AppSettings. Applying a theme also
 * opens ChangePasswordActivity when the gesture or number password is still empty, and selecting a
 * theme broadcasts the change. reloadThemeList copies the current listing into the
 * application-wide theme list.
 */
package app.lock.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.litesuits.common.assist.Check;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemeStorage {
	public final static String themeDirectory ;
	static{
		// The path is built once at class load from the external storage root.
		themeDirectory =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/.mThinkAppLock";
	}


	public static File ensureThemeDirectory(){
		final File dir = new File(themeDirectory);
		// The directory File is returned whether or not mkdirs succeeded, and callers check
		// exists() themselves.
		if (!dir.exists() || !dir.isDirectory())
			dir.mkdirs();
		return dir;
	}
	
	public static Drawable loadThemeDrawable(String themeId){
		File dir  =  ensureThemeDirectory();
		Drawable dr = null;
		if(dir != null && dir.exists()){
			File f = new File(themeDirectory + "/" +  themeId + ".jpg");
			try{
				// A missing or undecodable file leaves null. Exceptions and running out of memory
				// on a large image are caught and also leave null.
				dr = BitmapDrawable.createFromPath(f.getAbsolutePath());
			}catch(Exception ex){
			}catch(OutOfMemoryError er){
			}
		}
		return dr;
	}

	public static boolean hasThemeImage(String themeId){
		File dir  =  ensureThemeDirectory();
		boolean res = false;
		if(dir != null && dir.exists()){
			File f = new File(dir, themeId + ".jpg");
			// Only a regular file counts; a directory with the same name gives false.
			if(f != null && f.exists() && f.isFile()){
				res = true;
			}
		}
		return res;
	}

	
	public  static  List<SimpleThemeEntity>  listThemes(Context context){
		List<SimpleThemeEntity>  themes = new ArrayList<SimpleThemeEntity>();
		File dir = new File(themeDirectory);
		if(dir != null && dir.exists()){
			File [] lists = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					// Keeps only non-directory files whose name contains "N_" anywhere, such as
					// N_3.jpg.
					return !f.isDirectory() && f.getName().contains("N_");
				}
			});
			if(lists == null)
				return themes;
			for(File f: lists){
				String themeId = "";
				try{
					// The id is the text before the first dot, so N_3.jpg gives N_3 and a.b.jpg
					// gives a.
					themeId = f.getName().split("\\.")[0];
				}catch(Exception ex){
					ex.printStackTrace();
					themeId = f.getName();
				}
				SimpleThemeEntity entity  = new SimpleThemeEntity();
				entity.setThemeId(themeId);
				entity.setImgUrl(f.getAbsolutePath());
				entity.setLocal(true);
				themes.add(entity);
			}
		}else{
			dir.mkdirs();
		}
		// The order comes from SimpleThemeEntity's own compareTo.
		Collections.sort(themes);
		return themes;
	}

	/**
	 * Resets the theme id to N_0 and opens password setup for whichever password is empty. The
	 * number password is checked first (keypad type 0), then the gesture password (type 1). The
	 * method returns true in every case.
	 */
	public static boolean launchPasswordSetup(Activity activity) {
		AppSettings.setApplyThemeId(activity, "N_0");
		if(Check.isEmpty(AppSettings.getNumberPassword(activity))){
			Intent intent = new Intent(activity, ChangePasswordActivity.class);
			intent.putExtra("default_keypad_type", 0);
			activity.startActivity(intent);
			AppSettings.setApplyThemeId(activity, "N_0");
		}else if(Check.isEmpty(AppSettings.getGesturePassword(activity))){
			Intent intent = new Intent(activity, ChangePasswordActivity.class);
			intent.putExtra("default_keypad_type", 1);
			activity.startActivity(intent);
			AppSettings.setApplyThemeId(activity, "N_0");
		}
		return true;
	}
	
	public static boolean applyTheme(Context context, SimpleThemeEntity themeEntity){
		String themeId = themeEntity.getThemeId();
		// A theme is applied only if its image file exists. Otherwise nothing is stored and false
		// is returned.
		File f = new File(themeDirectory + "/" +  themeId + ".jpg");
		if(f != null && f.exists()){
			AppSettings.setApplyThemeId(context, themeId);
			String gesturePassword = AppSettings.getGesturePassword(context);
			String  numberPassword = AppSettings.getNumberPassword(context);
			// Here the gesture password is checked first (keypad type 1) and the number password
			// second (type 0), the reverse of launchPasswordSetup's order.
			if(Check.isEmpty(gesturePassword)) {
				Intent intent = new Intent(context, ChangePasswordActivity.class);
				intent.putExtra("default_keypad_type",1 );
				context.startActivity(intent);
			}else if(Check.isEmpty(numberPassword)){
				Intent intent = new Intent(context, ChangePasswordActivity.class);
				intent.putExtra("default_keypad_type", 0);
				context.startActivity(intent);
			}
		}else{
			return false;
		}
		return true;
	}


	/**
	 * Uses the same file check as applyTheme, but broadcasts the change instead of prompting for
	 * passwords.
	 */
	public static boolean selectTheme(Context context, SimpleThemeEntity themeEntity){
		String themeId = themeEntity.getThemeId();
		boolean res = false;
		File f = new File(themeDirectory + "/" +  themeId + ".jpg");
		if(f != null && f.exists()){
			AppSettings.setApplyThemeId(context, themeId);
			BroadcastHelper.sendThemeSettingBroadcast(context);
			res = true;
		}else{
			res = false;
		}
		return res;
	}

	/**
	 * Same as selectTheme, but takes the theme id directly instead of an entity.
	 */
	public static boolean selectThemeById(Context context, String themeId){
		boolean res = false;
		File f = new File(themeDirectory + "/" +  themeId + ".jpg");
		if(f != null && f.exists()){
			AppSettings.setApplyThemeId(context, themeId);
			BroadcastHelper.sendThemeSettingBroadcast(context);
			res = true;
		}else{
			res = false;
		}
		return res;
	}

	public static void reloadThemeList(Context context){
		List<SimpleThemeEntity> themes = listThemes(context);
		try{
			// The shared list is cleared and refilled in place, so code holding a reference to it
			// sees the new contents. Any failure is only logged.
			AppLockerApplication.simpleThemes.clear();
			AppLockerApplication.simpleThemes.addAll(themes);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
