package com.dravomex.app;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getBridge() is only usable after super.onCreate sets up the bridge and its WebView.
        super.onCreate(savedInstanceState);

        WebView wv = getBridge().getWebView();
        WebSettings s = wv.getSettings();
        s.setTextZoom(100);                       // keep the site's own text scale
        // Lets the page start media without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);

        final AppBridge bridge = new AppBridge(this);
        // The page calls the bridge under this exact name.
        wv.addJavascriptInterface(bridge, "DravoMexAndroid");

        // WebView downloads go through the same save path as the bridge's download().
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                bridge.save(url, null, userAgent, contentDisposition, mimetype));
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();      // persist cookies to disk
    }
}
