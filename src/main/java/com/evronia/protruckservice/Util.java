/*
 * Static helpers for an activity: setting view backgrounds, normalising strings and dimensions,
 * testing connectivity, requesting runtime permissions, and starting intents that open links or
 * social apps. The three permission methods share one pattern. Each permission that is not granted
 * goes to addPermission, which appends it to a list. A single requestPermissions call with request
 * code 1000 is then made only when that list is non-empty, so the answer arrives later through the
 * activity's permission-result callback. The link helpers build ACTION_VIEW intents, and two of
 * them first try an installed app before falling back to a web address.
 */
package com.evronia.protruckservice;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Util {

    private static final String TAG = "Util";
    /**
     * Request code passed with every batched permission request below; the activity's result
     * callback sees this value, so any handler there must match it.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1000;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1001;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1002;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 1003;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1004;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1005;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1006;
    private static final int MY_PERMISSIONS_REQUEST_INTERNET = 1007;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 1008;


    /**
     * Uses setBackground on API 16 and later and the older setBackgroundDrawable below it; both
     * attach the same drawable, and passing null clears the background.
     */
    public static void setBgView(View v, Drawable d){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            v.setBackground(d);
        }else{
            v.setBackgroundDrawable(d);
        }

    }
    /**
     * Resource id 0 means no resource, so this removes whatever background the view had.
     */
    public static void removeBgView(View v){
        v.setBackgroundResource(0);
    }
    /**
     * Maps missing text to the empty string. Null, the exact text "null" (case-sensitive) and
     * whitespace-only input all become "". Anything else is returned untrimmed: " ab " stays " ab
     * ", "   " becomes "", and "NULL" is kept as is.
     */
    public static String checkNull(String input) {
        return (null == input || input.equals("null") || "".equals(input.trim())) ? ""
                :  input;
    }

    /**
     * Converts dp to pixels with the display metrics, then adds 0.5 before the int cast so that
     * positive values round to nearest. For example, 10 dp at density 2.625 gives 26.25 + 0.5 =
     * 26.75, which casts to 26, while 3 dp at density 2.5 gives 7.5 + 0.5 = 8. Negative values are
     * not rounded symmetrically because the cast truncates toward zero.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics())+0.5f);
    }
    /**
     * Returns true only when the mobile or the Wi-Fi network is CONNECTED. CONNECTING counts as
     * false, and no other transport is checked. The null guards cover devices where getNetworkInfo
     * has no entry for a type.
     */
    public static boolean checkInternet(Activity a) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Requests, in one system dialog, whichever of fine location, coarse location, internet and
     * call-phone permissions are not yet granted. When all are granted, nothing is shown. The
     * grant arrives asynchronously, so callers cannot rely on it as soon as this returns.
     */
    public static void checkPermissions(Activity activity) {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        // The outer test admits API 22 and up, and the inner test narrows the real work to API 23
        // and up, where runtime permissions exist; on API 22 only the else-branch log runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "checkPermissions");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "need permissionsNeeded.add(GPS)");
                    // addPermission has already appended the permission to permissionsNeeded by
                    // the time it returns. Its boolean only decides whether a text label is added
                    // to permissionsList.
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Log.d(TAG, "permissionsNeeded.add(GPS)");
                        permissionsList.add("GPS");
                    }
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        permissionsList.add("LOCATION");
                    }
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.INTERNET)) {
                        permissionsList.add("INTERNET");
                    }
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.CALL_PHONE)) {
                        permissionsList.add("CALL_PHONE");
                    }
                }

                // Skipping the call when the list is empty avoids showing an empty permission
                // request.
                if (permissionsNeeded.size() > 0) {
                    Log.d(TAG, "perRequest size = " + permissionsNeeded.size());
                    activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }else {
                Log.d(TAG, "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
            }
        }
    }

    /**
     * Same batching as checkPermissions, limited to fine and coarse location. Its else branch sits
     * on the outer test, so it logs on API 21 and below instead of on API 22.
     */
    public static void checkPermissionsLocation(Activity activity) {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "checkPermissions");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "need permissionsNeeded.add(GPS)");
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Log.d(TAG, "permissionsNeeded.add(GPS)");
                        permissionsList.add("GPS");
                    }
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        permissionsList.add("LOCATION");
                    }
                }
  

                if (permissionsNeeded.size() > 0) {
                    Log.d(TAG, "perRequest size = " + permissionsNeeded.size());
                    activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }
        }else {
            Log.d(TAG, "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }
    }

    /**
     * Same batching for the single READ_PHONE_STATE permission, again using request code 1000, so
     * a result handler cannot tell this request from the other two by code alone.
     */
    public static void checkPermissionsPhoneState(Activity activity) {
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "checkPermissions");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (addPermission(activity,permissionsNeeded, Manifest.permission.READ_PHONE_STATE)) {
                        permissionsList.add("READ_PHONE_STATE");
                    }
                }


                if (permissionsNeeded.size() > 0) {
                    Log.d(TAG, "perRequest size = " + permissionsNeeded.size());
                    activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }
        }else {
            Log.d(TAG, "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }
    }

    /**
     * On API 23 and up, appends the permission to the list whenever it is not granted, so the
     * caller's request covers it. The return value only reflects the rationale state. It is false
     * when a missing permission needs no rationale, for example on a first request or after a
     * denial with do-not-ask-again. It is true when a rationale is due, when the permission is
     * already granted, or below API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean addPermission(Activity activity,List<String> permissionsList, String permission) {
        Log.d(TAG, "1 permissionsNeeded.add(" + permission + ")");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "2 permissionsNeeded.add(" + permission + ")");
            // This repeats the caller's grant check, so a permission granted in between is not
            // added twice to the request.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "3 permissionsNeeded.add(" + permission + ")");
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!activity.shouldShowRequestPermissionRationale(permission)){
                    Log.d(TAG, "4 permissionsNeeded.add(" + permission + ")");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the address with whatever browsable app handles it. There is no catch here, so an
     * ActivityNotFoundException from startActivity reaches the caller.
     */
    public static void intentLink(Activity activity,String url){
        Intent browse = new Intent();
        browse.setAction(Intent.ACTION_VIEW);
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        browse.setData(Uri.parse(url));
        activity.startActivity(browse);
    }
    /**
     * Tries the Instagram app first by pinning the intent to its package with the in-app user
     * path. If that package has no matching activity, the catch opens the plain profile address
     * with any handler. The username is appended verbatim, including any trailing slash.
     */
    public static void intentInstagramLink(Activity activity,String username){
        String link = "http://instagram.com/_u/"+username;
        Uri uri = Uri.parse(link);
        Intent insta = new Intent(Intent.ACTION_VIEW, uri);
        insta.setPackage("com.instagram.android");

        try {
            activity.startActivity(insta);
        } catch (ActivityNotFoundException e) {

            // The fallback is not pinned to a package, so a browser can take it; a failure here is
            // not caught.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"
                    + username));
            activity.startActivity(intent);
        }
    }
    /**
     * Picks a link form by the installed Facebook app's version code. At or above the threshold,
     * the web address is wrapped in a fb: facewebmodal link; below it, a fb: page-id link is used.
     */
    public static void intentFacebookLink(Activity activity){
        String FACEBOOK_URL = "https://www.facebook.com/examplepage";
        String FACEBOOK_PAGE_ID = "examplepage";
        String facebookPageURL = "";
        PackageManager packageManager = activity.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, which
            // sends control to the catch below.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                facebookPageURL = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                facebookPageURL = "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Without the app, the plain web address is opened instead, so some handler such as a
            // browser can still show the page.
            facebookPageURL = FACEBOOK_URL;

        }
        // The intent carries no package, so the system resolves fb: links to the app and the https
        // form to a browser.
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(Uri.parse(facebookPageURL));
        activity.startActivity(facebookIntent);
    }
}
