/*
 * Opens a WebView that shows the help HTML bundled in the app's assets. The activity_help layout
 * must contain a WebView with id webview.
 */
package es.renvara.android.tinaglight.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import es.renvara.android.tinaglight.R;

/**
 * Shows the help page shipped in the app's assets.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/help.html");
	}
}
