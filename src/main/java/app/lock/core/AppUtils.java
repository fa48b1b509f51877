/*
 * Static helpers for an app-locking app: checking usage-access, overlay and accessibility-service
 * grants, sending the user to the matching system settings, and reading the icon, label, version
 * and install state of packages. The main flow starts in createLastStepDialog. Its OK button
 * always opens the usage-access settings screen. Where overlays may be drawn, it also posts a
 * full-screen instruction overlay a second later through showAccessibilityOverlay. OK also clears
 * the shared AppLockerApplication.trackActivities flag and hands the chosen app to AppListActivity
 * as pending, while Cancel clears that pending app. The remaining methods are independent queries
 * against PackageManager, AppOpsManager, ActivityManager and Settings.Secure.
 */
package app.lock.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.activity.AppListActivity;
import com.litesuits.common.assist.Check;
import com.brivanix.applock.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;

public class AppUtils {
  public static boolean isUsageStatsSupported(Context context) {
    // Below Lollipop no app-op check is made and the method reports support unconditionally.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return true;
    }

    return hasUsageStatsAccess(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static boolean hasUsageStatsAccess(Context context) {
    // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
    // MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all give false.
    AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                                      context.getPackageName());
    return (mode == AppOpsManager.MODE_ALLOWED);
  }

  /**
   * Builds the dialog but does not show it; a null activity yields null, so callers must check
   * before calling show().
   */
  public static Dialog createLastStepDialog(final Activity activity, final AppItemEntity appItem) {
    if (activity == null) return null;

    final Dialog dialogRef = new Dialog(activity);
    dialogRef.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Not cancelable, so back or an outside tap does nothing and the user must press one of the
    // two buttons.
    dialogRef.setCancelable(false);
    dialogRef.setContentView(R.layout.dialog_last_step);
    dialogRef.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the pending app undoes what the OK button would have set.
        if (activity instanceof AppListActivity) {
          ((AppListActivity) activity).setPendingApp(null);
        }
        dialogRef.dismiss();
      }
    });

    dialogRef.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Below Android M the overlay is shown directly; on M and later only if canDrawOverlays is
        // true. All three branches open the usage-access settings screen, so only the overlay
        // depends on the check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          showOverlayAfterPermission(v);
        } else if(Settings.canDrawOverlays(v.getContext())) {
          showOverlayAfterPermission(v);
        } else {
            openUsageAccessSettings(activity);
        }

          // Set on every OK path, whichever branch ran above, before the dialog is dismissed.
          AppLockerApplication.trackActivities = false;
          if (activity instanceof AppListActivity) {
              ((AppListActivity) activity).setPendingApp(appItem);
          }
          dialogRef.dismiss();
      }

    });

    return dialogRef;
  }

  /**
   * The settings screen is started first and the overlay is added 1000 ms later, giving that
   * screen time to come up. The application context keeps the overlay independent of the activity
   * behind the dialog.
   */
  private static void showOverlayAfterPermission(final View v) {
      openUsageAccessSettings(v.getContext());
      v.postDelayed(new Runnable() {
          @Override
          public void run() {
              AppUtils.showAccessibilityOverlay(v.getContext().getApplicationContext(), R.layout.accessibility_layout);
          }
      }, 1000L);
  }

    public static void showAccessibilityOverlay(final Context context, final int layoutId) {
        // A full-screen transparent TYPE_TOAST window with content centred; FLAG_LAYOUT_IN_SCREEN
        // lets it cover the whole screen area.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent because the window manager, not a view group, becomes its
        // parent.
        final View view = inflater.inflate(layoutId, null);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The message is filled in only once attached, with the app name formatted into
                // the accessibility_message string.
                TextView textView = (TextView) v.findViewById(R.id.tv_accessibility_message);
                textView.setText(String.format(context.getString(R.string.accessibility_message), context.getString(R.string.app_name)));
                // Dismiss handlers are attached 500 ms after attachment; until then, taps do not
                // remove the overlay.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Click and cancel can both try to remove the view, and
                                    // removeView throws when it is no longer attached, so the
                                    // second attempt is caught and logged.
                                    windowManager.removeView(view);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only ACTION_CANCEL is consumed here. Other events return false,
                                // so the click listener still receives a normal tap.
                                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    try {
                                        windowManager.removeView(view);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }, 500L);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // If the window manager refuses the window, the failure is printed and no overlay appears.
        try {
            windowManager.addView(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  public static void animateLockIcon(final View view, final boolean isLocked) {
    // One full turn in 200 ms around the view's centre; a view not yet laid out has width and
    // height 0, so it spins around its top-left corner.
    RotateAnimation ra = new RotateAnimation(0, 360, view.getWidth() / 2, view.getHeight() / 2);
    ra.setDuration(200);
    ra.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The icon is swapped only after the spin ends, and only for an ImageView; other views
        // just rotate.
        if (view instanceof ImageView) {
          ((ImageView) view).setImageResource(isLocked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(ra);
  }

  /**
   * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT; an action nothing
   * handles gives an empty list and false.
   */
  public static boolean isActivityAvailable(Context context, String action) {
    Intent intent = new Intent(action);
    final PackageManager mgr = context.getPackageManager();
    final List<ResolveInfo> list =
      mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

    return list.size() > 0;
  }

  /**
   * Only SecurityException is caught; any other exception from startActivity reaches the caller.
   */
  private static void openUsageAccessSettings(Context context) {
    Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
    try {
      context.startActivity(intent);
    } catch (SecurityException e) {
    }
  }

  public static boolean isAccessibilityServiceEnabled(Context context) {
    int accessibilityEnabled = 0;
    try {
      // A missing ACCESSIBILITY_ENABLED setting counts as disabled.
      accessibilityEnabled = Settings.Secure.getInt(
          context.getContentResolver(),
          Settings.Secure.ACCESSIBILITY_ENABLED);
    } catch (Settings.SettingNotFoundException e) {
      return false;
    }

    if (accessibilityEnabled == 1) {
      String settingValue = Settings.Secure.getString(
          context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      // The enabled list is a colon-separated string of component names; a case-insensitive
      // substring match on this package makes any of its services count.
      if (settingValue != null) {
        return settingValue.toLowerCase().contains(context.getPackageName().toLowerCase());
      }
    }

    return false;
  }

  public static Drawable getAppIcon(Context context, String pkg) {
    Drawable icon = null;
    // A null or empty package name returns null without a lookup.
    if (!Check.isEmpty(pkg)) {
      PackageManager manager = context.getPackageManager();
      try {
        icon = manager.getApplicationIcon(pkg);
        if (icon instanceof BitmapDrawable) {
          Bitmap sourceBitmap = ((BitmapDrawable) icon).getBitmap();
          // For example, 192x192 is scaled to 168x168, while 144x144 is left as is; non-bitmap
          // drawables such as adaptive icons are returned unscaled.
          if (sourceBitmap.getWidth() > 168 || sourceBitmap.getHeight() > 168) {
            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, 168, 168, true);
            icon = new BitmapDrawable(context.getResources(), bitmap);
          }

        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (OutOfMemoryError e) {
      }
    }
    return icon;
  }

  public static String getAppLabel(Context context, String pkg) {
    // The result is an empty string, never null, when pkg is empty or not installed.
    String label = "";
    if (!Check.isEmpty(pkg)) {
      PackageManager manager = context.getPackageManager();
      try {
        ApplicationInfo info = manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        label = manager.getApplicationLabel(info).toString();
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return label;
  }

  public static String formatDateTime(long time) {
    // A fresh SimpleDateFormat per call avoids sharing this non-thread-safe class; output uses the
    // device's default time zone and locale.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(time);
  }

  public static String formatDate(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(time);
  }

  public static boolean isPackageInstalled(Context context, String packagename) {
    boolean isInstalled = false;
    PackageInfo info = null;
    // A null name gives false. An unknown package throws NameNotFoundException, which is logged
    // and leaves info null.
    if (packagename != null) {
      try {
        info = context.getPackageManager().getPackageInfo(packagename, 0);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      if (info != null) {
        isInstalled = true;
      }
    }
    return isInstalled;
  }

  public static int getAppVersionCode(Context context) {
    // Stays 0 if this app's own package lookup fails.
    int versionCode = 0;
    String packageName = context.getPackageName();
    PackageManager packageManager = context.getPackageManager();
    try {
      versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionCode;
  }


  public static boolean isDebuggable(Context ctx) {
    boolean debuggable = false;

    try {
      // Any exception while reading the flags is treated as not debuggable.
      debuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    } catch (Exception e) { }

    return(debuggable);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static boolean isOverlayPermitted(Context context) {
    boolean isPermitted = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // From KitKat, app op 24 is checked through checkAppOp; below it, one bit of
      // ApplicationInfo.flags is tested instead.
      isPermitted = checkAppOp(context, 24);
    } else {
      isPermitted = ((context.getApplicationInfo().flags & 0x8000000) == 0x8000000);
    }

    return isPermitted;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static boolean checkAppOp(Context context, int op) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      try {
        // checkOp(int, int, String) is found by reflection on the manager's runtime class;
        // getDeclaredMethod sees it only if that exact class declares it. Any lookup or invoke
        // failure is logged and falls through to false.
        Class managerClass = Class.forName(manager.getClass().getName());
        Method checkOp =
          managerClass.getDeclaredMethod("checkOp", new Class[]{int.class, int.class, String.class});
        // Outside an incoming binder call, Binder.getCallingUid returns this process's own uid.
        int mode = (int) checkOp.invoke(manager, op, Binder.getCallingUid(),
            context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public static void openAppPermissionEditor(Context context) {
    try {
      // It first tries a vendor-specific permission-editor activity by explicit class name. When
      // that activity is absent, it falls back to the standard app-details settings screen for
      // this package.
      Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
      intent.setClassName("com.miui.securitycenter",
          "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
      intent.putExtra("extra_pkgname", context.getPackageName());
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", context.getPackageName(), null));
      context.startActivity(intent);
    }
  }

  public static boolean isServiceRunning(Context context, String serviceName) {
    boolean isServiceRunning = false;
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for every running service, although newer Android versions return
    // only the caller's own. The match is an exact comparison, so serviceName must be the fully
    // qualified class name.
    List<ActivityManager.RunningServiceInfo> infos = manager.getRunningServices(Integer.MAX_VALUE);
    if (infos.size() > 0) {
      for (int i = 0; i < infos.size(); i++) {
        String runningServiceName = infos.get(i).service.getClassName().toString();
        if (runningServiceName.equals(serviceName)) {
          isServiceRunning = true;
          break;
        }
      }
    }
    return isServiceRunning;
  }
}
