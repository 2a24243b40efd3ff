/*
 * Presents the bundled privacy policy page in a full-size WebView. onCreate inflates the layout
 * before setupWebView, whose container lookup depends on it, and onDestroy releases the view.
 */
package my.alvinex.common.agreement;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import my.alvinex.common.R;

public class PrivacyAgreementActivity extends Activity {

   public WebView webView;
   public FrameLayout webViewContainer;

   private void setupWebView() {
      webViewContainer = findViewById(R.id.web_view_container);
      webView = new WebView(getApplicationContext());
      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      webView.setLayoutParams(layoutParams);
      // A default WebViewClient keeps links clicked in the page loading inside this view.
      webView.setWebViewClient(new WebViewClient());
      webViewContainer.addView(webView);
      String url = "file:///android_asset/privacy_policy.html";
      webView.loadUrl(url);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_agreement_privacy);
      setupWebView();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The view is removed from its container before destroy is called, so the layout never keeps
      // a destroyed WebView attached.
      webViewContainer.removeAllViews();
      webView.destroy();

   }
}
