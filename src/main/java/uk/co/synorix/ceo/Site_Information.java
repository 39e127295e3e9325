/*
 * Full-screen web view that shows a site's information page from the remote portal, chosen by the
 * site and user ids passed in the intent.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Site_Information extends Activity {
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_site_information);

        Intent intent = getIntent();
        // Missing extras default to 0, and 0 is still sent in the query string.
        int siteid = intent.getIntExtra("siteid", 0);
        int userid = intent.getIntExtra("userid",0);

        webview= findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webview.setWebViewClient(new WebViewClient());
        WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(true);


        webview.loadUrl("https://www.parking-portal.example/api/android/site_information/info.php?sid=" + siteid + "&uid=" + userid);
    }


}
