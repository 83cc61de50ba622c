/*
 * A single-page browser screen. onCreate sets the title and loads the url once, and the pause and
 * resume hooks report the screen to the analytics agent.
 */
package zenmenix.shiqu;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * Shows the web page given by the "url" extra under the "title" extra. Links open in the same
 * view.
 */
public class WebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		TextView activity_title = (TextView) findViewById(R.id.activity_title);
		activity_title.setText(getIntent().getStringExtra("title"));
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, a tapped link would be handed to another app instead of loading
		// here.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void cancel(View view) {
		finish();
	}
}
