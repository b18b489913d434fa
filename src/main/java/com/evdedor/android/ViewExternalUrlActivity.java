package com.evdedor.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a link that is not the site's, given as the "url" extra, in a WebView of its own. Back
 * finishes it and returns to MainActivity.
 */
public class ViewExternalUrlActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("url"));
  }
}
