package com.ixbevo.ereader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixbevo.ereader.util.IabMgr;
import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.util.Listener;
import com.ixbevo.util.Network;
import com.ixbevo.util.UIUtil;

import java.util.List;

public class WebViewActivity extends Activity implements Listener<BookShelf> {

	public static final String ShopCommandNotification = "ShopCommandNotification";
	public static final String ShopCommandPurchaseItem = "ShopCommandPurchaseItem";

	private WebView webView;
	
    private IabMgr iab;

	@Override
	public void on(BookShelf s, Listener.Event evt) {
		if (evt.is("EventIssuesChanged")) {
			if (webView == null) {
				return;
			}
			UI.updateButtons(webView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("HKEJ", "onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		iab = new IabMgr(this, "preview");

		Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
		webView = findViewById(R.id.activity_webview);
		// Initial scale 1 together with overview mode and a wide viewport shrinks the page to fit
		// the screen width.
		webView.setInitialScale(1);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(webView, url);
				UI.updateButtons(webView);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String intent) {
				if (Network.isConnected()) {

					if (intent.startsWith("hkejmagazine://")) {
						try {
							// A url query parameter takes priority, and its value is loaded in
							// this same WebView.
							String url = Uri.parse(intent).getQueryParameter(
									"url");
							if (url != null) {
								view.loadUrl(url);
							} else {
								final List<String> params = Uri.parse(intent)
										.getPathSegments();
								String action = Uri.parse(intent).getHost();
								if (action.equals("purchase")) {
									String magid = params.get(0);
									String artid = params
											.get(params.size() - 1);
								    if (iab.iabSetup)
								        iab.purchaseItem(artid);
									return true;
								}
								if (action.equals("book")) {
									// The last path segment names the book; result 101 means it
									// opened and 102 that it did not, and the activity closes
									// either way.
									String magid = params
											.get(params.size() - 1);
									if (UI.openBook(WebViewActivity.this, magid)) {
										setResult(101);
									} else {
										setResult(102);
									}
									finish();
								}
							}
						} catch (Exception e) {
							// Malformed links, such as a purchase link with no path segments, are
							// only logged.
							Log.w("URL Error", "No url: " + e.getMessage());
						}
					}

				} else {
					UIUtil.alert(WebViewActivity.this, R.string.no_conn,
							R.string.conn_check, R.string.conn_btn_title, null,
							true);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load failures blank the view instead of leaving the system error page.
				view.loadUrl("about:blank");
            }
        });

		webView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_done_preview) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
		// Paired with the addWeak in onResume, so a paused page receives no shelf updates.
		BookShelf.getDefault().listeners.remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
		BookShelf.getDefault().listeners.addWeak(this);
		// Refreshes the buttons on return, because shelf changes made while paused were not
		// delivered.
		UI.updateButtons(webView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        // Releases the billing helper created in onCreate.
        iab.destroy();
	}

}
