/*
 * Builds a list of promoted apps from the bundled meta/moreapp.json asset and drops the entry
 * whose package is the running app. It stores the raw JSON objects of the remaining entries as one
 * JSON array string in the default shared preferences. initialize repeats that import on each call
 * until one import succeeds, guarded by a flag whose key carries a suffix from AppInfo. An import
 * raises a "has new app" flag when the asset lists a package that is not yet saved. getSavedApps
 * rebuilds instances from the stored array, and each instance resolves its name and description by
 * locale, falling back to English.
 */
package com.pribelio.videoreversepro.service.featured;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrono.sunflower.AppLog;
import com.pribelio.videoreversepro.util.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedApp {

    private static final String TAG = FeaturedApp.class.getSimpleName();

    private String packageName;
    /**
     * Keys are the locale strings exactly as written in the JSON "name" object, for example "en"
     * or "zh_TW"; getName looks them up by Locale.toString() and by language code.
     */
    private Map<String, String> namesByLocale = new HashMap<>();
    private Map<String, String> descriptionsByLocale = new HashMap<>();
    private String iconUrl;
    private String marketUrl;
    /**
     * Keeps the source object so saveApps can write the entry back unchanged and getSavedApps can
     * parse it again with the same constructor.
     */
    private JSONObject json;

    /**
     * The flag key is "PREF_FEATUREDAPP_INITIALIZED" plus the AppInfo suffix, so a different
     * suffix reads as a fresh, unset flag and the import runs again.
     */
    private static String getInitializedPrefKey(Context context) {
        return "PREF_FEATUREDAPP_INITIALIZED" + AppInfo.getPrefKeySuffix(context);
    }

    public static void initialize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean initialized = sp.getBoolean(getInitializedPrefKey(context), false);
        // The flag is written only after a successful import, so a failed import is retried on the
        // next call to initialize.
        if (!initialized) {
            boolean loadMoreAppSuccess = loadMoreApps(context);
            if (loadMoreAppSuccess) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getInitializedPrefKey(context), true);
                editor.apply();
            }
        }

        onInitialized(context);
    }

    private static boolean loadMoreApps(Context context) {
        boolean ret = false;


        try {

            List<FeaturedApp> appList = new ArrayList<>(); // 我们自己的 promotion app list
            String json = AppLog.loadAssetText(context, "meta/moreapp.json");// json string

            // 我们自己的所有 promotion app 的信息都放在 "moreapplist" 这个 json array 之中

            JSONArray jArrayMoreAppList = new JSONObject(json).getJSONArray("moreapplist");

            // 一个一个的查看, 跳过本程序自己
            for(int i = 0; i < jArrayMoreAppList.length(); i++) {
                JSONObject jobjApp = jArrayMoreAppList.getJSONObject(i);
                FeaturedApp app = new FeaturedApp(jobjApp);
                // The comparison ignores case, so the running app is left out even if the asset
                // spells its package with different capitals.
                if(app.getPackageName().equalsIgnoreCase(context.getPackageName()) == false) {
                    appList.add(app);
                }
            }

            // This check must run before saveApps overwrites the stored list; otherwise every
            // listed app would already look saved. It only ever sets the flag to true, and
            // clearing it is left to callers of setHasNewAppFlag.
            if(hasNewApps(context, appList)) {
                setHasNewAppFlag(context, true);
            }
            // A JSONException from saveApps lands in the catch below, so ret stays false and
            // initialize leaves its flag unset.
            saveApps(context, appList);
            ret = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private static void onInitialized(Context context) {
    }

    /**
     * With no stored value the default "" gives an empty list. If the stored array fails to parse
     * part way, the entries already parsed are kept and returned.
     */
    public static List<FeaturedApp> getSavedApps(Context context) {
        List<FeaturedApp> applist = new ArrayList<>();
        String jArrayString = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PREF_FEATUREDAPP_APPLIST_JSONARRAYSTRING", "");

        try {
            if(jArrayString == null || jArrayString.isEmpty() == true) {
                // the featured app list does not exist yet
                // do nothing
            } else {
                JSONArray jArrayAppList = new JSONArray(jArrayString);
                for(int i = 0; i < jArrayAppList.length(); i++) {
                    JSONObject jobj = jArrayAppList.getJSONObject(i);
                    applist.add(new FeaturedApp(jobj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return applist;
    }

    /**
     * Entry i of the list becomes index i of the array, so getSavedApps reads the apps back in the
     * same order.
     */
    public static void saveApps(Context context, List<FeaturedApp> appList) throws JSONException {
        JSONArray jArray = new JSONArray();
        for (int i = 0; i < appList.size(); i++) {
            jArray.put(i, appList.get(i).getJson());
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PREF_FEATUREDAPP_APPLIST_JSONARRAYSTRING", jArray.toString());
        editor.apply();
    }

    /**
     * Returns true as soon as one asset app has no stored app with an equal package name. The
     * comparison is case sensitive. An empty stored list with any new app gives true, and an empty
     * new list gives false.
     */
    private static boolean hasNewApps(Context context, List<FeaturedApp> appListNew) {
        List<FeaturedApp> appListInPref = FeaturedApp.getSavedApps(context);

        // 逐一檢查: 若 json 中的 app 不存在於 PREFERENCE 中已儲存的列表, 則確定有新的 app.
        boolean hasNewApp = false;
        for (FeaturedApp app : appListNew) {
            boolean isNewApp = true;
            for (FeaturedApp appPerf : appListInPref) {
                if (appPerf.getPackageName().equals(app.getPackageName())) {
                    isNewApp = false;
                    break;
                }
            }
            if (isNewApp) {
                hasNewApp = true;
                break;
            }
        }
        return hasNewApp;
    }

    public static boolean hasNewAppFlag(Context context) {
        boolean hasNewApp = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("PREF_FEATUREDAPP_HAS_NEW_APP_V0421", true);
        return hasNewApp;
    }
    public static void setHasNewAppFlag(Context context, boolean hasNew) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("PREF_FEATUREDAPP_HAS_NEW_APP_V0421", hasNew);
        editor.apply();
    }

    private final String KEY_PACKAGE = "package";
    private final String KEY_NAME = "name";
    private final String KEY_DESC = "desc";
    private final String KEY_ICON_URL = "icon_url";

    /**
     * package, icon_url, name and desc are required. A missing key throws JSONException, which
     * aborts the whole import in loadMoreApps or stops getSavedApps at that entry.
     */
    private FeaturedApp(JSONObject jobj) throws JSONException {
        packageName = jobj.getString(KEY_PACKAGE);
        marketUrl = String.format("market://details?id=%s", packageName);
        iconUrl = jobj.getString(KEY_ICON_URL);

        JSONObject jobjName = jobj.getJSONObject(KEY_NAME);
        Iterator<String> itName	 = jobjName.keys();
        while (itName.hasNext()) {
            String locale = itName.next();
            namesByLocale.put(locale, jobjName.getString(locale));
        }

        JSONObject jobjDesc = jobj.getJSONObject(KEY_DESC);
        Iterator<String> itDesc = jobjDesc.keys();
        while (itDesc.hasNext()) {
            String locale = itDesc.next();
            descriptionsByLocale.put(locale, jobjDesc.getString(locale));
        }

        json = jobj;
    }

    public String getPackageName() {
        return packageName;
    }
    /**
     * Lookup order: the full locale string, then the language, then "en". For example,
     * Locale("zh","TW") tries "zh_TW", then "zh", then "en". If none of these keys exists, the
     * result is null.
     */
    public String getName(Locale locale) {
        String fullCode = locale.toString();
        String languageCode = locale.getLanguage();
        if (languageCode == null || languageCode.isEmpty() == true) {
            languageCode = Locale.US.getLanguage();
        }

        return  namesByLocale.containsKey(fullCode)
                ? namesByLocale.get(fullCode)
                : namesByLocale.containsKey(languageCode)
                    ? namesByLocale.get(languageCode)
                    : namesByLocale.get(Locale.US.getLanguage());
    }

    /**
     * Uses the same three-step fallback as getName, applied to the "desc" map.
     */
    public String getDescription(Locale locale) {
        String fullCode = locale.toString();
        String languageCode = locale.getLanguage();
        if (languageCode == null || languageCode.isEmpty() == true) {
            languageCode = Locale.US.getLanguage();
        }

        return  descriptionsByLocale.containsKey(fullCode)
                ? descriptionsByLocale.get(fullCode)
                : descriptionsByLocale.containsKey(languageCode)
                    ? descriptionsByLocale.get(languageCode)
                    : descriptionsByLocale.get(Locale.US.getLanguage());
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * For example, package "com.example.app" looks up the drawable "logo_com_example_app".
     * getIdentifier returns 0 when no drawable has that name.
     */
    public int getLogoResId(Context context) {
        String variableName = String.format("logo_%s", getPackageName().replace(".","_"));
        return context.getResources().getIdentifier(variableName, "drawable", context.getPackageName());
    }
}
