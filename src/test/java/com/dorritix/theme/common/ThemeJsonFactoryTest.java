/*
 * Tests ThemeJsonFactory's catalogue load, both against the sample served by Catalogue and, when
 * the fetch fails, from the copy cached in default preferences. load wraps the asynchronous
 * callback API: it starts the load with a delegate that supplies the theme to compare against and
 * stores the delivered list, then idles the main looper through Catalogue.waitFor until the list
 * arrives. tearDown shuts the server down unconditionally, so every test has to start one.
 */
package com.dorritix.theme.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.dorritix.theme.Catalogue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeJsonFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void loadSortsBySharedTagsThenNewestPadsAndCaches() throws Exception {
        server = Catalogue.serve(Catalogue.sample());
        ThemeJsonFactory.MyThemeApp myTheme = ThemeJsonFactory.readMyTheme(app);
        // Themes sharing more tags with this one come first, ties go to the newest, and the list
        // is padded with a blank-named entry to four.
        assertEquals(Arrays.asList("Forest Walk", "Mountain Dawn", "City Lights", ""), names(load(myTheme)));
        assertEquals(12000, myTheme.download);
        assertEquals("4.7", myTheme.rating);
        // The load also sets the static launcher package and class from the catalogue, which
        // MainActivityTest's apply tests rely on.
        assertEquals("com.example.launcher", ThemeJsonFactory.PACKAGE_NAME);
        assertEquals("com.example.launcher.ApplyThemeActivity", ThemeJsonFactory.CLASS_NAME);
        // The cache holds the response as re-serialized by JSONObject, so the sample is normalized
        // the same way before comparing.
        assertEquals(new JSONObject(Catalogue.sample().getBody().readUtf8()).toString(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("cache_response", null));
    }

    @Test
    public void errorStatusFailureAndOfflineEachFallBackToTheCache() throws Exception {
        // Seeding the cache before any fetch makes each failure below fall back to it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cache_response", Catalogue.sample().getBody().readUtf8()).commit();
        // A 500 counts as a failure even with a parseable body, so the cache answers.
        server = Catalogue.serve(new MockResponse().setResponseCode(500).setBody("{}"));
        assertEquals(4, load(ThemeJsonFactory.readMyTheme(app)).size());

        // With the server shut down the connection fails, and the cache answers again.
        server.shutdown();
        assertEquals(4, load(ThemeJsonFactory.readMyTheme(app)).size());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertEquals(4, load(ThemeJsonFactory.readMyTheme(app)).size());
        // Offline, no request is even sent: the count stays at the single request that got the
        // 500.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void badJsonGivesAnEmptyList() throws Exception {
        server = Catalogue.serve(new MockResponse().setBody("<html>not json</html>"));
        // An unparsable body gives an empty list, with no blank padding entry.
        assertEquals(0, load(ThemeJsonFactory.readMyTheme(app)).size());
    }

    @Test
    public void installedThemesAreLeftOutAndNoTagsReversesTheOrder() throws Exception {
        PackageInfo mountain = new PackageInfo();
        mountain.packageName = "com.example.theme.mountain";
        mountain.applicationInfo = new ApplicationInfo();
        mountain.applicationInfo.packageName = mountain.packageName;
        shadowOf(app.getPackageManager()).installPackage(mountain);
        server = Catalogue.serve(Catalogue.sample());
        ThemeJsonFactory.MyThemeApp untagged = new ThemeJsonFactory.MyThemeApp();
        // The installed mountain theme is left out, an untagged MyThemeApp puts Forest Walk before
        // City Lights, and no blank entry is added here.
        assertEquals(Arrays.asList("Forest Walk", "City Lights"), names(load(untagged)));
    }

    private List<ThemeJsonFactory.ThemeApp> load(final ThemeJsonFactory.MyThemeApp myTheme) throws Exception {
        final AtomicReference<List<ThemeJsonFactory.ThemeApp>> result = new AtomicReference<>();
        ThemeJsonFactory.startloadThemes(app, new ThemeJsonFactory.IOnThemeLoadDelegate() {
            @Override
            public ThemeJsonFactory.MyThemeApp getThemeApp() {
                return myTheme;
            }

            @Override
            public void onThemesLoaded(List<ThemeJsonFactory.ThemeApp> themes) {
                result.set(themes);
            }
        });
        // The callback may arrive on the looper, so the wait idles it until the list has been set.
        Catalogue.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static List<String> names(List<ThemeJsonFactory.ThemeApp> themes) {
        List<String> names = new ArrayList<>();
        for (ThemeJsonFactory.ThemeApp theme : themes) names.add(theme.appname);
        return names;
    }
}
