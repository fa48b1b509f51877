/*
 * Fetches a JSON list of themes over HTTP, keeps only themes whose images ThemeStorage does not
 * already hold, stores that list in the shared DiskCache and broadcasts success or failure. A
 * single instance exists. Its pendingRequests map marks a request as in flight, so a second
 * loadThemeList call does nothing until a callback clears the mark. The request address comes from
 * the preference theme_list_url, falling back to the built-in constant.
 */
package app.lock.core;

import android.content.Context;

import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.litesuits.common.assist.Check;
import com.litesuits.common.assist.Network;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;

/**
 * 这个类作用是用来下载主题的那个json文件的
 */
public class ThemeListLoader {
    /**
     * This URL also serves as the in-flight marker key in pendingRequests.
     */
    private static final String URL_THEME_LIST = "https://themes.example/simpletheme/theme_list.json";
    /**
     * Only the presence of the key matters; the stored value is null.
     */
    private HashMap<String, String> pendingRequests = new HashMap<>();

    private ThemeListLoader() {

    }

    private static ThemeListLoader instance;

    /**
     * Creates the single instance on first call, checking again under the lock so two racing first
     * calls build one instance.
     */
    public static ThemeListLoader getInstance() {
        if (instance == null) {
            synchronized (String.class) {
                if (instance == null) {
                    instance = new ThemeListLoader();
                }
            }
        }
        return instance;
    }

    public void loadThemeList(final Context context) {
        try {
            // Without a network a broadcast is sent, but the request below is still attempted.
            if (!Network.isAvailable(context)) {
                BroadcastHelper.sendNoNetworkBroadcast(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While a request is marked pending, nothing is sent and no tracking event is logged.
        if (!pendingRequests.containsKey(URL_THEME_LIST)) {
            pendingRequests.put(URL_THEME_LIST, null);
            HttpRequest request = new HttpRequest(PrefsHelper.getInstance(context).getStringWithDefault("theme_list_url", URL_THEME_LIST));
            request.setConnectTimeout(30 * 1000);
            request.setMethod(HttpMethod.GET);
            DatabaseFactory.http().send(request,
                    new Callback.CommonCallback<String>() {

                        @Override
                        public void onSuccess(String result) {
                            Gson gson = new Gson();
                            // TypeToken keeps the generic element type so Gson builds
                            // SimpleThemeEntity objects rather than maps.
                            Type type = new TypeToken<ArrayList<SimpleThemeEntity>>() {
                            }.getType();
                            try {
                                final ArrayList<SimpleThemeEntity> themeList = gson.fromJson(result, type);
                                if (!Check.isEmpty(themeList)) {
                                    // Filtering and caching run on a new thread; the success
                                    // broadcast and clearing the mark happen only after the list
                                    // is stored.
                                    Thread thread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            Iterator<SimpleThemeEntity> iterator = themeList.iterator();
                                            while (iterator.hasNext()) {
                                                SimpleThemeEntity entity = iterator.next();
                                                if (ThemeStorage.hasThemeImage(entity.getThemeId())) {
                                                    iterator.remove();
                                                }
                                            }
                                            // Stored with Java serialization under this key; the
                                            // list may be empty if every theme was already
                                            // present.
                                            DiskCache.getScreenLockerCache(context).putObject("uninstall_app_lock_theme_entity", themeList);
                                            BroadcastHelper.sendAppLockSuccessBroadcast(context);
                                            pendingRequests.remove(URL_THEME_LIST);
                                        }
                                    };
                                    thread.start();
                                } else {
                                    // An empty parse still counts as success, but the cache is not
                                    // touched.
                                    BroadcastHelper.sendAppLockSuccessBroadcast(context);
                                    pendingRequests.remove(URL_THEME_LIST);
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                // Malformed JSON is reported as failure.
                                BroadcastHelper.sendAppLockFailBroadcast(context);
                                pendingRequests.remove(URL_THEME_LIST);
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            BroadcastHelper.sendAppLockFailBroadcast(context);
                            pendingRequests.remove(URL_THEME_LIST);
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            BroadcastHelper.sendAppLockFailBroadcast(context);
                            pendingRequests.remove(URL_THEME_LIST);
                        }

                        @Override
                        public void onFinished() {
                            // Also clears the mark here, after whichever outcome callback ran.
                            pendingRequests.remove(URL_THEME_LIST);
                        }
                    });
            // Logged only when a new request was sent.
            FirebaseTracker.getInstance(context).logActionLabelEvent("主题配置文件", "普通主题", "下载");
        }
    }

}
