/*
 * Shows the page named by the "web_url" extra in a WebView, with a back button; an empty or
 * missing URL closes the screen at once.
 */
package com.zenrario.videojoiner.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.utils.AppLogger;

public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        getSupportActionBar().hide();
        String webUrl = getIntent().getStringExtra("web_url");
        AppLogger.log(TAG, "web_url:" + webUrl);
        if (TextUtils.isEmpty(webUrl)) {
            finish();
            return;
        }
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps links that are tapped inside this WebView instead of handing
        // them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(webUrl);
    }
}
