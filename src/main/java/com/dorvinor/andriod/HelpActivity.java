/*
 * Builds the help screen in onCreate: the layout is set first because both findViewById lookups
 * search that content view, then the page loads and the button gets its click handler.
 */
package com.dorvinor.andriod;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shows the help page named by R.string.help_url; the confirm button closes it.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		WebView webView = (WebView) findViewById(R.id.help_webview);
		webView.loadUrl(getString(R.string.help_url));

		Button confirm = (Button) findViewById(R.id.help_button_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish() returns to whichever screen started this one, with no result set.
				finish();
			}
		});
	}
}
