/*
 * Robolectric tests of the static Util helpers against a set-up MainActivity. They cover setting
 * and clearing a background on its WebView, normalising null-like strings, converting dp to
 * pixels, the connectivity check across mobile and Wi-Fi states, and which runtime permissions
 * each check asks for.
 */
package com.evronia.protruckservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * JUnit creates a new test instance per test method, so each test gets its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String[] requested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void helpersWorkOnTheAppsActivity() {
        ColorDrawable background = new ColorDrawable(0xFF1565C0);
        Util.setBgView(activity.webView, background);
        assertSame(background, activity.webView.getBackground());
        Util.removeBgView(activity.webView);
        // Clearing is expected to leave no background at all, not a transparent drawable.
        assertNull(activity.webView.getBackground());

        assertEquals("", Util.checkNull(null));
        // The literal text "null" and whitespace-only strings count as empty too.
        assertEquals("", Util.checkNull("null"));
        assertEquals("", Util.checkNull("  "));
        assertEquals("job/3", Util.checkNull("job/3"));

        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating; at density 1.5, 10 dp gives
        // (int) 15.5 = 15.
        assertEquals((int) (10 * density + 0.5f), Util.dpToPx(activity, 10));
    }

    @Test
    public void checkInternetIsTrueOnlyWhenMobileOrWifiIsConnected() {
        // Robolectric starts out reporting a connected network, so the check passes before any
        // change.
        assertTrue(Util.checkInternet(activity));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking mobile as disconnected is enough to make the check false here.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Util.checkInternet(activity));

        // a wifi-only tablet has no mobile network info
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The check must survive null mobile info, and connected Wi-Fi alone makes it true.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Util.checkInternet(activity));
    }

    @Test
    public void permissionChecksAskOnlyForWhatIsMissing() {
        Util.checkPermissionsPhoneState(activity);
        // Only READ_PHONE_STATE is requested.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(requested()));

        Util.checkPermissionsLocation(activity);
        // Both location permissions are requested together in a single request, fine before
        // coarse.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(requested()));

        // With both location permissions and INTERNET granted, the general check asks only for
        // CALL_PHONE, the one still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET);
        Util.checkPermissions(activity);
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(requested()));
    }
}
