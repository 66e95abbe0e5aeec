/*
 * Robolectric tests that start MainActivity, take the object its WebView registered as the
 * JavaScript interface "DravoMexAndroid", and call it the way page script would. Each test then
 * checks what the bridge left behind: started intents, DownloadManager requests, toasts and files
 * in the cache. Before each test, start() builds a fresh activity and sets a session cookie on the
 * site, and the download and image tests expect that cookie to be sent. Results are read only
 * after the main looper is idled, so that anything queued on it has run. The image tests also need
 * the site() server and await(), because the picture is fetched over a real socket.
 */
package com.dravomex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Each job through MainActivity as it starts, reaching AppBridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    /**
     * Set again by start() before every test, so no test sees another's activity or WebView.
     */
    private MainActivity activity;
    private WebView webView;
    private AppBridge bridge;

    @Before
    public void start() {
        // A current WebView package is installed before setupActivity, so one is already in place
        // when the activity builds its WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
        // If no interface was registered under this exact name, this is null, and
        // startRegistersBridgeAndLoadsSite fails on its first assert.
        bridge = (AppBridge) shadowOf(webView).getJavascriptInterface("DravoMexAndroid");
        // Set after the activity starts, on the site root. It is the value later checked in
        // download headers and in the image request.
        CookieManager.getInstance().setCookie("https://marketsite.example", "session=abc");
    }

    @Test
    public void startRegistersBridgeAndLoadsSite() {
        assertNotNull(bridge);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals("https://marketsite.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void versionIsManifestVersionName() {
        assertEquals("1.0", bridge.version());
    }

    @Test
    public void shareAppendsUrlUnlessTextHoldsIt() {
        // The URL is not in the text, so it is added after a newline, as the next assert shows.
        bridge.share("Eggs", "Fresh eggs", "https://marketsite.example/p/1");
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        assertEquals("Fresh eggs\nhttps://marketsite.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Eggs", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The text already contains the URL, so it is not added twice. A null title leaves no
        // subject extra at all.
        bridge.share(null, "See https://marketsite.example/p/1", "https://marketsite.example/p/1");
        send = shared();
        assertEquals("See https://marketsite.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));

        // Blank text and no URL mean nothing is shared, so no activity is started.
        bridge.share("Eggs", " ", null);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadCleansNameAndSendsCookieOnlyToOurSite() {
        // The surrounding spaces are trimmed, and the slash and colon each become a dash, which
        // gives "a-b-c.pdf".
        bridge.download("https://marketsite.example/f/1", " a/b:c.pdf ");
        ShadowDownloadManager.ShadowRequest ours = request(0);
        assertEquals("a-b-c.pdf", ours.getTitle().toString());
        assertTrue(ours.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        ShadowLooper.idleMainLooper();
        assertEquals("Downloading a-b-c.pdf\u2026", ShadowToast.getTextOfLatestToast());

        // The request is still queued for a host that is not ours, but it carries no cookie, so
        // its header list is empty.
        bridge.download("https://files.example/f/1", "f.pdf");
        assertTrue(request(1).getRequestHeaders().isEmpty());

        // Plain http is refused even on our host. A toast is shown and the request count stays at
        // the two queued above.
        bridge.download("http://marketsite.example/f/2", "f.pdf");
        ShadowLooper.idleMainLooper();
        assertEquals("This file can't be saved from here.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void webViewDownloadGuessesNameAndSendsUserAgent() {
        // The title comes from the filename in the Content-Disposition argument, not from the URL
        // path.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://marketsite.example/get?id=7",
                "TestAgent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest req = request(0);
        assertEquals("report.pdf", req.getTitle().toString());
        assertEquals("application/pdf", req.getMimeType().toString());
        assertTrue(req.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1")));
        assertTrue(req.getDestination().getPath().endsWith("/Download/report.pdf"));
    }

    @Test
    public void openExternalOpensHttpsOnly() {
        // The http call starts nothing, so the only started intent is the https one, and the queue
        // is then empty.
        bridge.openExternal("http://maps.example/x");
        bridge.openExternal("https://maps.example/x");
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/x", view.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With this check on, starting an activity that nothing resolves fails, which makes the
        // bridge fall back to the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openExternal("https://maps.example/x");
        ShadowLooper.idleMainLooper();
        assertEquals("No browser found on this phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oursIsHttpsOnOurSiteAndItsSubdomains() {
        assertTrue(AppBridge.ours(Uri.parse("https://marketsite.example/a")));
        assertTrue(AppBridge.ours(Uri.parse("https://Shop.Marketsite.example/a")));
        // Ending in the site name is not enough: the host must equal it or end in a dot plus the
        // name.
        assertFalse(AppBridge.ours(Uri.parse("https://notmarketsite.example/a")));
        assertFalse(AppBridge.ours(Uri.parse("http://marketsite.example/a")));
        // This URI has no host, so it is refused.
        assertFalse(AppBridge.ours(Uri.parse("https:no-host")));
    }

    @Test
    public void shareImageSharesPhotoFromOurSite() throws Exception {
        try (MockWebServer site = site()) {
            site.enqueue(new MockResponse().setBody("JPEG"));
            // The host is ours but the port is the mock server's. The third argument becomes the
            // cached file's name, with the apostrophe and space each turned into a dash.
            bridge.shareImage("https://marketsite.example:" + site.getPort() + "/p.jpg", "Look", "Joe's Shop");
            // The fetch runs off the main thread, so the chooser only shows up after some polling.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/jpeg", send.getType());
            assertEquals("content://com.dravomex.app.fileprovider/share/Joe-s-Shop",
                    send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
            // The flag lets the receiving app read the content URI served by the file provider.
            assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("JPEG", Files.readString(new File(activity.getCacheDir(), "share/Joe-s-Shop").toPath()));
            assertTrue(site.takeRequest().getHeader("Cookie").contains("session=abc"));
        }
    }

    @Test
    public void shareImageOffOurSiteSharesTextOnly() {
        // The host is not ours, so no image is fetched and only the text goes out.
        bridge.shareImage("https://photos.example/p.jpg", "Look", "Shop");
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageErrorGivesToastAndNoChooser() throws Exception {
        try (MockWebServer site = site()) {
            site.enqueue(new MockResponse().setResponseCode(404));
            bridge.shareImage("https://marketsite.example:" + site.getPort() + "/gone.jpg", "Look", "Shop");
            String error = "Couldn't get the picture. Check your connection and try again.";
            // A 404 leads to this toast, and no chooser is started.
            await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Our site over https on this machine: the hosts file in surefire's argLine maps its name here. */
    private static MockWebServer site() throws Exception {
        // The single self-signed certificate is both the server's identity and the only trusted
        // root.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("marketsite.example").build();
        HandshakeCertificates certs = new HandshakeCertificates.Builder()
                .heldCertificate(cert).addTrustedCertificate(cert.certificate()).build();
        // This replaces the process-wide default, so every later HttpsURLConnection in the test
        // JVM trusts this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(certs.sslSocketFactory());
        MockWebServer site = new MockWebServer();
        site.useHttps(certs.sslSocketFactory(), false);
        site.start();
        return site;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds. Each round idles the main looper
     * first, so results posted back from a worker thread get delivered.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Share intents are wrapped in a chooser, so this unwraps the inner intent. If nothing was
     * started, the test fails.
     */
    private Intent shared() {
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Index i counts requests in the order they were enqueued during the current test.
     */
    private ShadowDownloadManager.ShadowRequest request(int i) {
        return shadowOf(downloads().getRequest(i));
    }
}
