/*
 * Bridges JavaScript in the activity's WebView to native actions. The page calls these methods on
 * a WebView background thread, and every WebView call they make is posted with runOnUiThread.
 * Login data moves through the private preferences file MY_PREFERENCE. doRequiredUse stores the
 * user and password sent by the page, and doRequiredLogin returns them as JSON together with imei,
 * token and a pending notification link. doRequiredLogout blanks the user and password. The other
 * methods launch external apps, links, phone calls or map navigation. The location and call
 * methods request permissions through Util.checkPermissions when one is missing.
 */
package com.evronia.protruckservice;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class WebAppInterface {
    /**
     * Hosting activity. Methods that touch webView or linkFromNotify cast it to MainActivity, so
     * those methods need the bridge to be built with a MainActivity.
     */
    Activity mContext;
    WebAppInterface(Activity c){
        mContext = c;
    }
    /**
     * Despite its name, this shows no toast: it calls the page's init function with a fixed
     * greeting.
     */
    @JavascriptInterface
    public void showToast(String msg) {
        //call to js function


        mContext.runOnUiThread(new Runnable() {
            public void run()
            {
                ((MainActivity)mContext).webView.loadUrl("javascript:init('Hello world')");
            }
        });
    }
    /**
     * Builds the login payload from stored preferences, using empty-string defaults for values
     * never saved. It also adds the OS release, a fixed app version of 1.0 and the pending
     * notification link. It then hands the JSON to the page's responseLogin function.
     */
    @JavascriptInterface
    public void doRequiredLogin() {
        Gson gson = new Gson();
        Map<String,String> mapData = new HashMap<String,String>();
        SharedPreferences pref = mContext.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        mapData.put("user",pref.getString("user", ""));
        mapData.put("password", pref.getString("password", ""));
        mapData.put("imei",pref.getString("imei", ""));
        mapData.put("token",pref.getString("token", ""));
        mapData.put("osVer", android.os.Build.VERSION.RELEASE);
        mapData.put("appVer", "1.0");
        // Concatenating with "" turns a null link into the text "null". The link is cleared right
        // after it is read, so it is delivered to the page only once.
        mapData.put("link",""+ ((MainActivity)mContext).linkFromNotify);
        String finalRes =  gson.toJson(mapData);
        ((MainActivity)mContext).linkFromNotify ="";
        Log.d("doRequiredLogin","login data prepared");
        // loadUrl must run on the UI thread, while this bridge method does not, hence the post;
        // finalRes is effectively final so the Runnable can capture it.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) mContext).webView.loadUrl("javascript:responseLogin('" + finalRes + "')");
            }
        });
    }
    /**
     * Stores the user and password from a JSON object sent by the page. Other keys in the JSON are
     * ignored. imei and token are not touched here.
     */
    @JavascriptInterface
    public void doRequiredUse(String json) {
        Log.d("doRequiredUse","credentials received");
        Gson gson = new Gson();
        // With the raw Map.class target, Gson fills the map with whatever JSON types appear, so
        // the values are only truly strings when the page sends strings.
        Map<String,String> mapData = gson.fromJson(json.toString(), Map.class);

        SharedPreferences prefs = mContext.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user",mapData.get("user"));
        editor.putString("password",mapData.get("password"));
        // commit writes synchronously on this bridge thread, so the values are persisted before
        // the method returns to JavaScript.
        editor.commit();
    }
    /**
     * Clears only the user and password by writing empty strings, which doRequiredLogin then reads
     * back as empty; imei and token survive logout.
     */
    @JavascriptInterface
    public void doRequiredLogout() {
        Log.d("doRequiredLogout","confirm logout");
        SharedPreferences prefs = mContext.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user","");
        editor.putString("password","");
        editor.commit();
    }
    /**
     * Launches a fixed external app by package name through openApp. If it cannot be launched,
     * this opens that package's store listing instead.
     */
    @JavascriptInterface
    public void openCamera() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                String appPckName = "remote.iWatchDVR.SoCatch";

                if (openApp(mContext, appPckName) == false ){
                    String appPackageName = mContext.getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // The market: scheme needs a store app; when none handles it, the catch
                        // opens the store's web address in a browser.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPckName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPckName)));
                    }
                }
            }
        });
    }
    /**
     * Opens a fixed contact link via Util.intentLink on the UI thread.
     */
    @JavascriptInterface
    public void openLine() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                String line = "http://line.me/ti/p/~@examplepage";
                Util.intentLink(mContext,line);
            }
        });
    }
    /**
     * Delegates to Util.intentFacebookLink, which picks the app or web form.
     */
    @JavascriptInterface
    public void openFacebook() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Util.intentFacebookLink(mContext);
            }
        });
    }
    /**
     * Passes a fixed username that ends in a slash, which Util.intentInstagramLink appends
     * directly to its addresses.
     */
    @JavascriptInterface
    public void openInstagram() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Util.intentInstagramLink(mContext,"example.page/");
            }
        });
    }
    /**
     * Same launch-or-store fallback as openCamera, for a different fixed package.
     */
    @JavascriptInterface
    public void doRequiredApp() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                String appPckName = "com.evronia.shadowtrackingandroid";

                if (openApp(mContext, appPckName) == false ){
                    String appPackageName = mContext.getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPckName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPckName)));
                    }
                }
            }
        });
    }
    /**
     * Starts another installed app's launcher activity. It returns false when the app cannot be
     * started and true once startActivity has been called.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, which gives the first false result.
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
    /**
     * Sends the device position to the page's init function as "lat,lng". Both fine and coarse
     * location must be granted. Otherwise the WebView steps back one page and a permission request
     * is started.
     */
    @JavascriptInterface
    public void doRequiredGetGPS() {
        if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // The location lookup runs on the bridge thread; only the loadUrl call is posted to
            // the UI thread.
            Location location = new LocationDAO().getLastBestLocation(mContext);
            System.out.println(location.getLatitude()+","+location.getLongitude());
            final String latlng =  location.getLatitude()+","+location.getLongitude();
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    ((MainActivity)mContext).webView.loadUrl("javascript:init('"+latlng+"')");
                }
            });
        }else{
            // goBack and the permission request both run on the UI thread. After a grant, the page
            // has to call this method again.
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    ((MainActivity)mContext).webView.goBack();
                    Util.checkPermissions(mContext);
                }
            });
        }
    }
    /**
     * Places a call directly to the given number. ACTION_CALL needs CALL_PHONE, so without that
     * permission it requests permissions and does not retry the call.
     */
    @JavascriptInterface
    public void doRequiredTel(String tel) {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // The number is appended to tel: as received, with no parsing or encoding.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
                if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    mContext.startActivity(intent);
                }else{
                    Util.checkPermissions(mContext);
                }
            }
        });
    }
    /**
     * Opens driving directions from the current position to the given coordinates. Without both
     * location permissions, it only starts the permission request.
     */
    @JavascriptInterface
    public void doRequiredNavigate(String lat_po, String lng_po){

        if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = new LocationDAO().getLastBestLocation(mContext);
            // The destination strings are inserted as received. For example, "13.7" and "100.5"
            // give daddr=13.7,100.5 after the current position as saddr.
            String uri = "http://maps.google.com/maps?saddr="+location.getLatitude()+","+location.getLongitude()+"&daddr="+lat_po+","+lng_po+"&driving";
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(uri)));
                }
            });

        }else{
            // This branch calls Util.checkPermissions straight from the bridge thread, unlike the
            // GPS method, which posts it to the UI thread.
            Util.checkPermissions(mContext);
        }
    }
}
