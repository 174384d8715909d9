/*
 * Robolectric tests drive MainActivity and the WebAppInterface it registers as "Android", calling
 * bridge methods directly instead of from page scripts. Results are read from shadows: the
 * WebView's last loaded URL for replies to the page, the next started activity for launched
 * intents, and the last permission request. Most tests call a bridge method twice, first without a
 * permission, installed app or resolvable target, then again after the helpers below grant
 * permissions, cache a GPS location or register apps, so both branches are checked.
 */
package com.evronia.protruckservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Action of the intent the platform starts for a runtime permission request; finding it as the
     * next started activity shows the request was actually launched.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so onCreate has already loaded the page and
        // registered the bridge before a test touches the WebView.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private WebAppInterface bridge(MainActivity activity) {
        // Fetches the object that onCreate registered under "Android"; the cast fails if something
        // of another type was registered.
        return (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    private String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private Intent nextStarted(MainActivity activity) {
        // Pops the oldest started intent not yet read, so consecutive calls see launches in order;
        // it returns null when none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private List<String> requested(MainActivity activity) {
        // Fails with a NullPointerException if no permission request has been made yet.
        return Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Grants both location permissions and caches a GPS location at time 1000 with the given
     * coordinates, so later location lookups have something to return.
     */
    private void grantLocationAndFix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Registers a launcher activity named after the package, so that launcher queries for that
     * package find an activity; no PackageInfo is installed.
     */
    private void installLauncher(String packageName) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, info);
    }

    @Test
    public void startLoadsTheWebAppWithTheBridge() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("link", "news/7");
        MainActivity activity = start(intent);
        assertEquals(activity.getString(R.string.app_url), lastUrl(activity));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(activity.webView).getWebViewClient());
        assertNotNull(bridge(activity));
        // The extra is kept as given, while an intent without it leaves linkFromNotify as ""
        // rather than null.
        assertEquals("news/7", activity.linkFromNotify);
        assertEquals("", start().linkFromNotify);
    }

    @Test
    public void showToastGreetsThePage() {
        MainActivity activity = start();
        bridge(activity).showToast("hi");
        // The expected reply is a javascript: URL that calls init on the page.
        assertEquals("javascript:init('Hello world')", lastUrl(activity));
    }

    @Test
    public void loginIsKeptSentOnceWithTheLinkAndLoggedOut() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("link", "job/3");
        MainActivity activity = start(intent);
        WebAppInterface bridge = bridge(activity);
        // Credentials arrive as a JSON string and are expected to be stored in the private
        // "MY_PREFERENCE" preferences.
        bridge.doRequiredUse("{\"user\":\"driver\",\"password\":\"secret\"}");
        SharedPreferences prefs = activity.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        assertEquals("driver", prefs.getString("user", null));
        assertEquals("secret", prefs.getString("password", null));

        bridge.doRequiredLogin();
        // The login reply carries the stored credentials, empty imei and token, app and OS
        // versions, and the link from the launching intent.
        Map<?, ?> sent = loginSent(activity);
        assertEquals("driver", sent.get("user"));
        assertEquals("secret", sent.get("password"));
        assertEquals("", sent.get("imei"));
        assertEquals("", sent.get("token"));
        assertEquals("1.0", sent.get("appVer"));
        assertNotNull(sent.get("osVer"));
        assertEquals("job/3", sent.get("link"));
        // The link goes out only with the first login, and the second reply carries "".
        bridge.doRequiredLogin();
        assertEquals("", loginSent(activity).get("link"));

        // Logout is expected to overwrite the credentials with "" rather than remove the keys,
        // because reads with a null default return "".
        bridge.doRequiredLogout();
        assertEquals("", prefs.getString("user", null));
        assertEquals("", prefs.getString("password", null));
    }

    private Map<?, ?> loginSent(MainActivity activity) {
        String url = lastUrl(activity);
        String prefix = "javascript:responseLogin('";
        // The URL is the assertion message, so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        // Cuts off the prefix and the closing "')", then parses what remains as a JSON object.
        return new Gson().fromJson(url.substring(prefix.length(), url.length() - 2), Map.class);
    }

    @Test
    public void cameraOpensTheAppOrItsStorePage() {
        MainActivity activity = start();
        bridge(activity).openCamera();
        // With no launcher for the camera app, the expected intent opens its store page through a
        // market: URI.
        assertEquals(Uri.parse("market://details?id=remote.iWatchDVR.SoCatch"), nextStarted(activity).getData());

        // Once a launcher activity is registered, the launch goes to that package with the
        // LAUNCHER category.
        installLauncher("remote.iWatchDVR.SoCatch");
        bridge(activity).openCamera();
        Intent launched = nextStarted(activity);
        assertEquals("remote.iWatchDVR.SoCatch", launched.getComponent().getPackageName());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void trackingAppFallsBackToItsStorePage() {
        MainActivity activity = start();
        bridge(activity).doRequiredApp();
        // Nothing is installed for the tracking app, so only the store fallback can be checked
        // here.
        assertEquals(Uri.parse("market://details?id=com.evronia.shadowtrackingandroid"), nextStarted(activity).getData());
    }

    @Test
    public void lineOpensItsLinkInABrowser() {
        MainActivity activity = start();
        bridge(activity).openLine();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The page is opened as a browsable ACTION_VIEW intent.
        assertEquals(Uri.parse("http://line.me/ti/p/~@examplepage"), intent.getData());
    }

    @Test
    public void facebookOpensTheAppByItsVersionOrTheWebPage() {
        MainActivity activity = start();
        bridge(activity).openFacebook();
        // The app is not installed yet, so the plain web page URL is opened.
        assertEquals(Uri.parse("https://www.facebook.com/examplepage"), nextStarted(activity).getData());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Version code 3002850 is expected to get the facewebmodal URI that wraps the web page.
        facebook.versionCode = 3002850;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        bridge(activity).openFacebook();
        assertEquals(Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage"), nextStarted(activity).getData());

        // Reinstalling with a code one lower, 3002849, switches to the page URI, which places the
        // threshold exactly at 3002850.
        facebook.versionCode = 3002849;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        bridge(activity).openFacebook();
        assertEquals(Uri.parse("fb://page/examplepage"), nextStarted(activity).getData());
    }

    @Test
    public void instagramOpensTheAppOrTheWebProfile() {
        MainActivity activity = start();
        // checkActivities(true) makes startActivity throw for intents that nothing resolves, so
        // each target must be registered before it can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example.page/"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // Only the web profile resolves here, so the bridge is expected to fall back to it.
        bridge(activity).openInstagram();
        assertEquals(web.getData(), nextStarted(activity).getData());

        // Once the app-package intent for the _u/ profile resolves, it is expected to be chosen
        // over the web profile.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/example.page/")).setPackage("com.instagram.android");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, new ResolveInfo());
        bridge(activity).openInstagram();
        Intent started = nextStarted(activity);
        assertEquals(app.getData(), started.getData());
        assertEquals("com.instagram.android", started.getPackage());
    }

    @Test
    public void gpsIsSentToThePageOrPermissionsAreAsked() {
        MainActivity activity = start();
        // Without location permission, the GPS request is expected to step the WebView back once
        // and ask for fine location; setCanGoBack lets that step be counted.
        shadowOf(activity.webView).setCanGoBack(true);
        bridge(activity).doRequiredGetGPS();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(requested(activity).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // With permissions granted and a GPS location at 13.75,100.5, the coordinates reach the
        // page through init as "lat,lng".
        grantLocationAndFix(13.75, 100.5);
        bridge(activity).doRequiredGetGPS();
        assertEquals("javascript:init('13.75,100.5')", lastUrl(activity));
    }

    @Test
    public void telCallsWithThePermissionOrAsksForIt() {
        MainActivity activity = start();
        // Without CALL_PHONE, the call becomes a permission request, which shows both as the
        // recorded request and as the started intent.
        bridge(activity).doRequiredTel("021234567");
        assertTrue(requested(activity).contains(Manifest.permission.CALL_PHONE));
        assertEquals(REQUEST_PERMISSIONS, nextStarted(activity).getAction());

        // With the permission granted, the number is dialled directly with ACTION_CALL and a tel:
        // URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge(activity).doRequiredTel("021234567");
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:021234567"), call.getData());
    }

    @Test
    public void navigateOpensDirectionsOrAsksForPermissions() {
        MainActivity activity = start();
        // Without location permission, the request is expected to include coarse location.
        bridge(activity).doRequiredNavigate("14.0", "100.6");
        assertTrue(requested(activity).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals(REQUEST_PERMISSIONS, nextStarted(activity).getAction());

        grantLocationAndFix(13.75, 100.5);
        bridge(activity).doRequiredNavigate("14.0", "100.6");
        // saddr comes from the cached GPS location 13.75,100.5 and daddr from the arguments in the
        // order given, followed by the driving flag.
        assertEquals(Uri.parse("http://maps.google.com/maps?saddr=13.75,100.5&daddr=14.0,100.6&driving"),
                nextStarted(activity).getData());
    }
}
