/*
 * Shows an HTML page in a WebView by fetching the text itself on a background task and passing it
 * to the WebView with the request URL as base. The URL comes from the launching Intent's url
 * extra. Failing that, it is built from the server base, the segment form path and the stored
 * popinfo_id. Lifecycle changes and in-page navigation are reported through CallbackDispatcher.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * WebView表示用Activity
 *
 */
public final class PopinfoWebView extends Activity {

	/*==========================================================================
	 * メソッド(Activity)
	 *=========================================================================*/

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(PopinfoUtils.getResourceId(this,
				"popinfo_webview", "layout"));

		Intent intent = this.getIntent();

		// コールバック通知
		CallbackDispatcher.notifySegmentViewAppearing(this, intent);

		// URLを取得
		String url = intent.getStringExtra("url");
		// With no url extra, the segment form address is formatted from the server base and
		// popinfo_id. A missing id comes from getNullableString, and String.format writes it as
		// the text null.
		if (url == null) url = String
				.format("%s/users/segment_form/android/%s/", PopinfoUtils.toServerUrl(this, "https://users.service.example/api/2.1"),
						PreferenceStore.getNullableString(this,
								"popinfo_id"));
		final String targetUrl = url;

		// HTML取得
		(new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(final Void... params) {
				HttpClient httpClient = PopinfoUtils.createHttpClient(PopinfoWebView.this);
				HttpEntity entity = null;
				String html = null;
				try {
					HttpResponse response = httpClient.execute(new HttpGet(targetUrl));
					StatusLine statusLine = response.getStatusLine();
					final int statusCode = statusLine.getStatusCode();
					// Any status other than 200 becomes an exception, so it joins the catch below
					// with network and read errors, and all of them yield null.
					if (statusCode != HttpStatus.SC_OK) throw new HttpResponseException(
							statusCode, statusLine.getReasonPhrase());
					else {
						entity = response.getEntity();
						html = EntityUtils.toString(entity);
					}
				} catch (Exception e) {
					html = null;
				} finally {
					// Whether or not the read succeeded, the entity is consumed and this request's
					// own client is shut down. An IOException while consuming is ignored.
					if (entity != null) try {
						entity.consumeContent();
					} catch (IOException e) {
					}
					httpClient.getConnectionManager()
							.shutdown();
				}

				return html;
			}

			@Override
			protected final void onPostExecute(final String html) {
				// A null result from any failure shows dialog 13 in place of the page.
				if (html == null) {
					// エラーメッセージ
					DialogFactory.createDialog(PopinfoWebView.this, 13);
				} else {
					// WebViewを設定する
					WebView webView = (WebView) PopinfoWebView.this.findViewById(PopinfoUtils
							.getResourceId(PopinfoWebView.this, "webView1", "id"));
					// The fetched HTML is later loaded with targetUrl as base, so relative links
					// and resources in it resolve against the page's address.
					webView.getSettings().setJavaScriptEnabled(true);
					// No-cache mode fetches every resource the page loads from the network each
					// time.
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_NO_CACHE);
					webView
							.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(final WebView view, final String url) {
							super.onPageFinished(view, url);
							// プログレスバーを消す
							PopinfoWebView.this.findViewById(
									PopinfoUtils.getResourceId(PopinfoWebView.this, "linearLayout1", "id"))
									.setVisibility(View.GONE);

							// The loading area, linearLayout1, goes only after the first page
							// finishes, and the WebView is then made visible.
							view.setVisibility(View.VISIBLE);
						}

						@Override
						public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
							// The dispatcher's answer is returned as is: true stops the WebView
							// from loading the URL, and false lets it navigate.
							super.shouldOverrideUrlLoading(view, url);

							// URL切り替えイベント
							return CallbackDispatcher.notifySegmentUrlChanging(PopinfoWebView.this,
									view, url);
						}
					});

					// HTMLは自力で用意する
					webView.loadDataWithBaseURL(targetUrl, html, "text/html", "UTF-8", null);
				}
			}
		}).execute((Void) null);
	}

	@Override
	protected final void onPause() {
		super.onPause();
		CallbackDispatcher.notifyViewDisappeared(this);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		CallbackDispatcher.notifyViewAppeared(this);
	}

}

// EOF
