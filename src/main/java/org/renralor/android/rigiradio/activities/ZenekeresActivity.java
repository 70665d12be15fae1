package org.renralor.android.rigiradio.activities;

/**
 * The song request page: the address in the extra zenekeres_2_url, in a WebView.
 */
public class ZenekeresActivity extends HirekActivity {

	@Override
	protected String urlExtra() {
		return "zenekeres_2_url";
	}
}
