/*
 * Shows the app's web page in a WebView with JavaScript turned on and a bridge object exposed to
 * page scripts as "Android". It also keeps the "link" extra from the launching intent.
 */
package com.evronia.protruckservice;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    WebView webView;
    String linkFromNotify = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        linkFromNotify = Util.checkNull(getIntent().getStringExtra("link"));
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.loadUrl(getString(R.string.app_url));
    }
}
