package org.renralor.android.rigiradio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The news page: the address in the extra hirek_2_url, in a WebView.
 */
public class HirekActivity extends Activity {

	/**
	 * The extra that holds the page's address.
	 */
	protected String urlExtra() {
		return "hirek_2_url";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(urlExtra()));
	}
}
