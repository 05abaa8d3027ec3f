/*
 * Shows a web page in a WebView with JavaScript on and keeps link navigation inside the view. The
 * title bar label can be replaced by the page's own title as it loads. Back steps through the
 * WebView's history before closing the screen, and the WebView is destroyed with the activity.
 */
package com.android.opo.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.ui.TitleBar1Controler;

/**
 * 网页浏览: intent 传入 "title" (可为空, 为空时显示网页标题) 和 "url"
 */
public class WebActivity extends BaseActivity {

	private TitleBar1Controler titleBarCtrler;
	private WebView webView;
	private boolean hasTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		// hasTitle also tells onReceivedTitle whether it may replace the label.
		hasTitle = !TextUtils.isEmpty(title);
		setTitle(hasTitle ? title : "");
		setContentView(R.layout.rule);
		titleBarCtrler = new TitleBar1Controler(this);
		titleBarCtrler.centerTxt.setText(hasTitle ? title : "");

		webView = (WebView) findViewById(R.id.content);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the url in this view and returning true keeps links from opening in
				// another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				super.onReceivedTitle(view, pageTitle);
				if (!hasTitle && pageTitle != null) {
					titleBarCtrler.centerTxt.setText(pageTitle);
				}
			}
		});
		// With no url the page stays blank.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClickBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onClickBack();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroyed before super.onDestroy, and only when onCreate got far enough to set it.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
