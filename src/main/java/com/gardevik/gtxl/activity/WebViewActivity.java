/*
 * Builds a WebView page with a back button that finishes the screen. A chrome client feeds load
 * progress into the bar and the page title into the header text, and the URL from the intent is
 * loaded last.
 */
package com.gardevik.gtxl.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECUtil;

/**
 * Shows the web page named by the String extra "url" inside the app, with its title and a
 * loading bar.
 */
public class WebViewActivity extends BaseActivity {

	private ProgressBar mProgressBar;
	private TextView mTextViewTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.web_progressBar);
		mTextViewTitle = (TextView) findViewById(R.id.tv_webview_title);
		findViewById(R.id.ripple_iamgeview_webview_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		WebView webView = (WebView) findViewById(R.id.webView_content);
		// JavaScript is on, so pages that render through scripts still show.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				// For example, 40 keeps the bar shown and 100 hides it. A new load below 100 shows
				// it again.
				mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				mTextViewTitle.setText(title);
			}
		});
		// The URL is read once, after both clients are set, so the first progress and title
		// callbacks already reach the views.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
