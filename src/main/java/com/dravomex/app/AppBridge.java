/*
 * Exposes native phone actions to JavaScript in the WebView: reading the app version, sharing text
 * or a downloaded image through the system chooser, opening https links in another app, and
 * queuing file downloads. The single Activity given to the constructor is shared by every method:
 * it starts each intent, supplies the cache directory and system services, and runs the UI-thread
 * work that toasts and chooser launches are posted to. save is package-visible so the WebView
 * download listener can reuse it with the extra headers WebView supplies. The host test in ours
 * decides whether the WebView session cookie goes out with a request.
 */
package com.dravomex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Native bridge exposed to the web page as `DravoMexAndroid`.
 *
 * JavascriptInterface methods run on a background WebView thread, so anything that
 * touches Android UI is posted to the UI thread, and network work runs on a worker thread.
 */
public class AppBridge {

    private final Activity act;

    AppBridge(Activity act) { this.act = act; }

    /* ── App / OS info ────────────────────────────────────────── */

    @JavascriptInterface
    public String version() {
        // Any lookup failure returns an empty string, so JavaScript always receives a string
        // instead of an exception.
        try {
            return act.getPackageManager()
                    .getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /* ── Share ────────────────────────────────────────────────── */

    /** Share TEXT only (opens the native chooser); the url is appended unless the text already contains it. */
    @JavascriptInterface
    public void share(final String title, final String text, final String url) {
        String msg = text == null ? "" : text.trim();
        if (url != null && !url.isEmpty() && !msg.contains(url)) {
            msg = msg.isEmpty() ? url : (msg + "\n" + url);
        }
        // When both text and url are empty there is nothing to send, so no chooser opens.
        if (msg.isEmpty()) return;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, msg);
        if (title != null && !title.isEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        final Intent chooser = Intent.createChooser(send, "Share");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.runOnUiThread(() -> act.startActivity(chooser));
    }
    /**
     * Shares a photo WITH the caption text via the native chooser.
     * Downloads the image from our own site to the app cache, then shares it as a
     * content:// stream plus the text. Any other url falls back to a text-only share.
     *
     * shop: used (sanitised) as the cached file name.
     */
    @JavascriptInterface
    public void shareImage(final String url, final String text, final String shop) {
        // A null url, or any url that ours rejects, falls back to a caption-only share with an
        // empty title and url; an empty caption then shares nothing.
        if (url == null || !ours(Uri.parse(url))) {
            share("", text, "");
            return;
        }
        // The toast comes before the worker starts because the fetch can take up to 15 s to
        // connect plus 30 s to read.
        toast("Getting the picture ready\u2026");
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // The WebView cookie is sent so the image request carries the same session as the
                // page.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Any status other than 200 is thrown into the catch below, which shows the
                // failure toast.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode());
                File dir = new File(act.getCacheDir(), "share");
                // The mkdirs result is ignored; if the folder can't be made, opening the output
                // stream fails and the catch handles it.
                dir.mkdirs();
                // Every character outside letters, digits, dot, underscore and hyphen becomes a
                // hyphen, so "Ana's Shop" becomes "Ana-s-Shop". The same shop name overwrites the
                // earlier cached file.
                String name = (shop == null || shop.trim().isEmpty())
                        ? "marketsite.jpg" : shop.trim().replaceAll("[^A-Za-z0-9._-]", "-");
                File out = new File(dir, name);
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // getUriForFile throws if no provider with this authority covers the cache file,
                // and that also lands in the catch.
                Uri uri = FileProvider.getUriForFile(
                        act, act.getPackageName() + ".fileprovider", out);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/jpeg");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                if (text != null && !text.isEmpty())
                    send.putExtra(Intent.EXTRA_TEXT, text);
                // The read grant is set on both the inner intent and the chooser so the chosen app
                // can open the content uri.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(send, "Share");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.runOnUiThread(() -> act.startActivity(chooser));
            } catch (Exception e) {
                toast("Couldn't get the picture. Check your connection and try again.");
            }
        }).start();
    }
    @JavascriptInterface
    public void download(String url, String filename) {
        // With no user agent, disposition or MIME type, the saved name comes from filename or is
        // guessed from the url alone.
        save(url, filename, null, null, null);
    }

    @JavascriptInterface
    public void openExternal(final String url) {
        // Anything other than an https url is silently ignored.
        if (url == null || !url.startsWith("https://")) return;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.runOnUiThread(() -> {
            try {
                act.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                toast("No browser found on this phone.");
            }
        });
    }

    /** True for https URLs on our own site or one of its subdomains. */
    static boolean ours(Uri u) {
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        return "https".equals(u.getScheme())
                && (h.equals("marketsite.example") || h.endsWith(".marketsite.example"));
    }

    void save(String url, String filename, String userAgent,
              String contentDisposition, String mimeType) {
        if (url == null || !url.startsWith("https://")) {
            toast("This file can't be saved from here.");
            return;
        }
        final Uri uri = Uri.parse(url);
        // The characters \ / : * ? " < > | become hyphens, so "a/b.pdf" is saved as "a-b.pdf".
        String name = (filename != null && !filename.trim().isEmpty())
                ? filename.trim().replaceAll("[\\\\/:*?\"<>|]", "-")
                : URLUtil.guessFileName(url, contentDisposition, mimeType);
        try {
            DownloadManager.Request req = new DownloadManager.Request(uri);

            // Hand the WebView session cookie to DownloadManager only for our own site;
            // other hosts get a cookieless request.
            if (ours(uri)) {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
            }
            // Only the WebView download listener supplies a user agent; download() passes null.
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) req.setMimeType(mimeType);

            req.setTitle(name);
            req.setDescription("Marketsite");
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // On Android 10 and later the file goes to the public Downloads folder; older versions
            // use the app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                req.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, name);
            }
            DownloadManager dm =
                    (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            // A failure while building or enqueuing the request is caught below and reported with
            // a toast instead of reaching the caller.
            dm.enqueue(req);
            toast("Downloading " + name + "\u2026");
        } catch (Exception e) {
            toast("Couldn't download that file. Please try again.");
        }
    }

    private void toast(final String msg) {
        // Toasts are posted to the UI thread, so this is safe to call from the worker thread in
        // shareImage.
        act.runOnUiThread(() -> Toast.makeText(act, msg, Toast.LENGTH_SHORT).show());
    }
}
