/*
 * Loads the theme catalogue and hands it to a delegate. startloadThemes fetches the catalogue JSON
 * with Retrofit and stores each successful body in default SharedPreferences under cache_response.
 * It falls back to that cache when offline, on a network failure or on an unsuccessful HTTP
 * status. onDone reads the launcher's package and activity from the mainapp entry into the static
 * PACKAGE_NAME and CLASS_NAME, which Utils.applyTheme uses, then turns the themes array into a
 * sorted list. If the cached or fetched JSON cannot be read, the delegate gets an empty list.
 */
package com.dorritix.theme.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class ThemeJsonFactory {

    /**
     * One catalogue entry. parse throws JSONException if time, name, urlThumb or packageName is
     * missing; screens and tags are optional and default to empty lists.
     */
    public static class ThemeApp {
        public String appname="";
        public String coverurl;
        public String packagename;
        public int version;
        public List<String> screens=new ArrayList<>();
        public List<String> tags=new ArrayList<>();
        public long timestamp;

        public static ThemeApp parse(JSONObject obj) throws JSONException {
            ThemeApp app=new ThemeApp();
            app.timestamp = obj.getLong("time");
            app.appname = obj.getString("name");
            app.coverurl = obj.getString("urlThumb");
            app.packagename = obj.getString("packageName");
            JSONArray arr = obj.optJSONArray("screens");
            if(arr!=null){
                for(int i = 0,count=arr.length();i<count;i++){
                    app.screens.add(arr.getString(i));
                }
            }
            arr=obj.optJSONArray("tags");
            if(arr!=null){
                for(int i=0,count=arr.length();i<count;i++){
                    app.tags.add(arr.getString(i));
                }
            }
            return app;
        }
    }

    /**
     * Describes the theme app that is running. Its rating, download count, tags and version are
     * filled in from the catalogue entry with the same package.
     */
    public static class MyThemeApp{
        public String rating ="4.8";
        public int download=500;
        public List<String> screens=new ArrayList<>();
        public List<String> tags=new ArrayList<>();
        public String coverurl;
        public String packagename;
        public int version;
    }

    public static ThemeJsonFactory _instance = new ThemeJsonFactory();
    private ThemeJsonFactory(){}

    public static ThemeJsonFactory get(){
        return _instance;
    }

    /**
     * Offline, the cached JSON is used at once and the delegate is called on the calling thread;
     * otherwise the request runs asynchronously and the delegate is called from its callback.
     */
    public static void startloadThemes(final Context context, final IOnThemeLoadDelegate delegate){
        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(!Utils.checkInternetConntection(context)){
            try {
                JSONObject obj = new JSONObject(mPref.getString("cache_response", "{}"));
                onDone(context, obj, delegate);
            }catch (Exception e){
                delegate.onThemesLoaded(new ArrayList<ThemeApp>());
            }
            return;
        }


        OkHttpClient.Builder b = new OkHttpClient.Builder();

        // The endpoint preference can override the base URL; a new client and Retrofit instance
        // are built for every load.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mPref.getString("endpoint", ApiService._ENDPOINT))
                .client(b.build())
                .build();

        ApiService api = retrofit.create(ApiService.class);
        Call<ResponseBody> call = api.loadTheme();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                try {
                    JSONObject obj = new JSONObject(mPref.getString("cache_response", "{}"));
                    onDone(context, obj, delegate);
                }catch (Exception ex){
                    delegate.onThemesLoaded(new ArrayList<ThemeApp>());
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject obj;
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        obj = new JSONObject(json);
                        // Only successful responses replace the cache, so an error status keeps
                        // serving the last good catalogue.
                        mPref.edit().putString("cache_response", obj.toString()).apply();
                    } else {
                        obj = new JSONObject(mPref.getString("cache_response", "{}"));
                    }
                    onDone(context, obj, delegate);
                }catch (Exception ex){
                    delegate.onThemesLoaded(new ArrayList<ThemeApp>());
                }
            }
        });
    }

    /**
     * getThemeApp must return a non-null MyThemeApp, since its tags are read even when the JSON is
     * empty.
     */
    private static void onDone(Context context, JSONObject obj, IOnThemeLoadDelegate delegate)
    {
        MyThemeApp myThemeApp = delegate.getThemeApp();
        List<ThemeApp> allThemes = new ArrayList<>();
        // The themes array is read only when mainapp is present, so an empty cache such as {}
        // yields an empty list.
        if(obj!=null && obj.has("mainapp")){
            try {
                // "mainapp" is base64-encoded JSON naming the activity that applies the theme
                String base64 = obj.getString("mainapp");
                JSONObject mainApp = new JSONObject(
                    new String(Base64.decode(base64, Base64.DEFAULT)));
                System.out.println(mainApp.toString(1));
                PACKAGE_NAME = mainApp.getString("packageName");
                CLASS_NAME = mainApp.getString("className");
            }catch (Exception ex){}
            try {
                JSONArray arr = obj.getJSONArray("themes");
                for (int i = 0, count = arr.length(); i < count; i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // A malformed entry is skipped without stopping the loop.
                    try {
                        ThemeApp app = ThemeApp.parse(o);
                        // Installed themes are left out of the list. The one matching this app's
                        // package instead supplies its downloads (default 500), rating (default
                        // 4.9), tags and version to myThemeApp.
                        if(Utils.isInstalled(context, app.packagename)){
                            if(app.packagename.equals(myThemeApp.packagename)){
                                myThemeApp.download = o.optInt("downloads", 500);
                                myThemeApp.rating = o.optString("rating", "4.9");
                                myThemeApp.tags.addAll(app.tags);
                                myThemeApp.version = app.version;
                            }
                        }else
                            allThemes.add(app);
                    } catch (JSONException e) {
                    }
                }
            }catch (Exception e){}
        }

        // With tags known, themes are ordered by shared tags; otherwise the server order is
        // reversed. Sorting happens before padding, so the blank entry always ends up last.
        if(myThemeApp.tags.size()>0)
            Collections.sort(allThemes, getSmiliarComparator(myThemeApp.tags));
        else
            Collections.reverse(allThemes);
        // pad with an empty entry so the item count is even
        if(allThemes.size()%2==1){
            allThemes.add(new ThemeApp());
        }
        delegate.onThemesLoaded(allThemes);
    }

    /**
     * Builds the MyThemeApp for this package from PackageManager, pointing the cover and five
     * screenshots at bundled assets; returns null if the package lookup throws.
     */
    public static MyThemeApp readMyTheme(Context context){
        MyThemeApp app = new MyThemeApp();
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            app.version = pinfo.versionCode;
            app.packagename = pinfo.packageName;
            app.tags = new ArrayList<>();
            app.coverurl = "file:///android_asset/preview/cover.webp";
            for(int i=1;i<=5;i++){
                app.screens.add("file:///android_asset/preview/screen_"+i+".webp");
            }
            return app;
        }catch (Exception ex){
        }
        return null;
    }

    /**
     * Written by onDone from the mainapp entry; Utils.applyTheme shows an error or no-network
     * dialog while PACKAGE_NAME is null.
     */
    public static String PACKAGE_NAME;
    public static String CLASS_NAME;

    /**
     * Orders themes by how many of the given tags they share, most first, then newer timestamp
     * first, then by locale collation of the trimmed name. Example: with tags dark and blue, a
     * theme tagged with both scores 2 and sorts before one tagged only dark, which scores 1.
     */
    public static final Comparator<ThemeApp> getSmiliarComparator(final List<String> tags){
        final Collator collator = Collator.getInstance();
        return new Comparator<ThemeApp>() {
            @Override
            public final int compare(ThemeApp a, ThemeApp b) {
                int sa=0,sb=0;
                for(String tag : tags){
                    if(a.tags.contains(tag))sa++;
                    if(b.tags.contains(tag))sb++;
                }
                int result = sb - sa;
                if(result==0){
                    result = a.timestamp<b.timestamp ? 1 : (a.timestamp>b.timestamp ? -1 : 0);
                    if(result==0){
                        result=collator.compare(a.appname.trim(), b.appname.trim());
                    }
                }
                return result;
            }
        };
    }

    /**
     * Supplies the current theme app and receives the finished list.
     */
    public interface IOnThemeLoadDelegate{
        MyThemeApp getThemeApp();
        void onThemesLoaded(List<ThemeApp> themes);
    }

    public interface ApiService{
        String _ENDPOINT = "http://203.0.113.10";
        @GET("/applist.json")
        Call<ResponseBody> loadTheme();
    }
}
