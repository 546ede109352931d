package com.pelrevex.stubs;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView renderer, which this machine lacks: a Robolectric shadow of WebView that
 * takes a given document or a readable file: URL as the page, fails any other load (there is no
 * network), finishes each load on the main looper through the WebViewClient, and prints the page's
 * text on one page.
 */
@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private String url;
    private String page = "";

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // A real WebView fetches network URLs; this stub has no network, so every load that is not
        // a readable file: URL fails with this reason.
        String why = "net::ERR_INTERNET_DISCONNECTED";
        if (url.startsWith("file:")) {
            try {
                load(url, new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8), null);
                return;
            } catch (Exception e) {
                why = e.toString();
            }
        }
        load(url, "", why);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        load(baseUrl != null ? baseUrl : "about:blank", data, null);
    }

    private void load(String url, String page, String why) {
        this.url = url;
        this.page = page;
        WebView view = (WebView) realView;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (why != null) {
                client.onReceivedError(view, request(url), error(url, why));
            }
            client.onPageFinished(view, url);
        });
    }

    @Implementation
    @Override
    protected String getTitle() {
        Matcher title = TITLE.matcher(page);
        return title.find() ? title.group(1).trim() : url;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter() {
        // A real WebView's adapter renders the page into a PDF; this one writes the page's text
        // with tags stripped, as plain bytes, and always reports one page.
        byte[] text = page.replaceAll("<[^>]*>", "").trim().getBytes(StandardCharsets.UTF_8);
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("page").setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(text);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                }
            }
        };
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error(String url, String why) {
        return new WebResourceError() {
            public int getErrorCode() {
                return url.startsWith("file:") ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return url + ": " + why;
            }
        };
    }
}
