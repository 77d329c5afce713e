/*
 * Shows one stored message in full, unless the POPINFO_POPUP_ONLY meta-data flag is set, in which
 * case it only launches the app's main activity. Otherwise onCreate checks the start callback,
 * sets the layout, blanks the text views and calls initialize. The loaded message then arrives in
 * onInitialized, which fills the icon, shop name, date and title. Plain text or an empty content
 * type goes into a TextView; text/html goes into a WebView that opens links outside and scales to
 * fit; the view not used is hidden. Pause and resume report visibility through the callback
 * dispatcher.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quavalor.popinfo.sdk.data.PopinfoListData;

// ポップインフォメッセージ表示画面活動クラス
public class PopinfoMessageView extends PopinfoBaseMessageView {
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ポップアップのみの場合、メインアクティビティを起動する
		if (MetaDataReader.getMetaBoolean(this, "POPINFO_POPUP_ONLY"))
		{
			// This path sets no layout and doesn't call initialize.
			PopinfoUtils.launchMainActivity(this);
		} else {
			// 当アクティビティの場合、アクティビティ開始前コールバックの呼び出し
			if (PopinfoMessageView.class == getClass()) {
				// コールバックを呼び出し、falseが返った場合、当アクティビティを終了
				if (CallbackDispatcher.notifyStartPopinfoMessageViewActivity(this, getIntent()) == false) {
					finish();
					return;
				}
			}

			setContentView(PopinfoUtils.getResourceId(this, "popinfo_message_view", "layout"));
			// メッセージを表示するビューのテキストを空に初期化する
			int initViews[] = new int[] {
					PopinfoUtils.getResourceId(this, "name", "id"),
					PopinfoUtils.getResourceId(this, "title", "id"),
					PopinfoUtils.getResourceId(this, "message", "id") };
			// The name, title and message views start empty, so no placeholder text from the
			// layout shows before the message loads.
			for (int resId: initViews) {
				TextView view = (TextView)findViewById(resId);
				if (view != null) {
					view.setText("");
				}
			}

			initialize();
		}
	}

	/* (非 Javadoc)
	 * @see jp.quavalor.popinfo.sdk.PopinfoBaseMessageView#onInitialized(jp.quavalor.popinfo.sdk.data.PopinfoListData)
	 */
	@Override
	protected void onInitialized(PopinfoListData listData) {
		super.onInitialized(listData);
		
		// メッセージアイテムを解析
		if (listData != null) {
	        // アイコンの表示
			ImageView icon = (ImageView)findViewById(PopinfoUtils.getResourceId(this, "icon", "id"));
			if (icon != null) {
				PopinfoUtils.showIcon(this, icon, listData.icon);
			}
			
	        // 店舗名の表示
	        TextView name = (TextView)findViewById(PopinfoUtils.getResourceId(this, "name", "id"));
	        if (name != null) {
	        	name.setText(listData.shop);
	        }
	        
	        // 日付の表示
	        TextView date = (TextView)findViewById(PopinfoUtils.getResourceId(this, "date", "id"));
	        if (date != null) {
		        // The pattern is fixed here, while the list rows take theirs from a string
		        // resource. SimpleDateFormat uses the device's default time zone.
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
				date.setText(dateFormat.format(listData.sentTime));
	        }
	        
			// タイトルの表示
			TextView title = (TextView)findViewById(PopinfoUtils.getResourceId(this, "title", "id"));
	        if (title != null) {
	        	title.setText(listData.title);
	        }
	        
	        // メッセージ本文表示
	        TextView message = (TextView)findViewById(PopinfoUtils.getResourceId(this, "message", "id"));
	        if (message != null) {
	        	// A null or empty content type counts as plain text. Any other type, text/html
	        	// included, hides the TextView.
	        	if (TextUtils.equals(listData.contentType, "text/plain") || TextUtils.isEmpty(listData.contentType)) {
	        		// テキストプレイン
		        	message.setText(listData.content);
		        	message.setVisibility(View.VISIBLE);
	        	} else {
		        	message.setVisibility(View.GONE);
	        	}
	        }
	        
	        // HTMLメッセージの場合、メッセージHTMLを表示する
	        WebView messageHtml = (WebView)findViewById(PopinfoUtils.getResourceId(this, "message_html", "id"));
	        if (messageHtml != null) {
	        	if (TextUtils.equals(listData.contentType, "text/html")) {
		        	messageHtml.setWebViewClient(new WebViewClient() {
		        		// Stays -1 until the first scale change that starts from the display
		        		// density. The content height at that moment becomes the unscaled
		        		// baseline.
		        		private int prevContentHeight = -1;

		        		/* (非 Javadoc)
		        		 * @see android.webkit.WebViewClient#onScaleChanged(android.webkit.WebView, float, float)
		        		 */
		        		@Override
		        		public void onScaleChanged(WebView view, float oldScale, float newScale) {
		        			if (prevContentHeight < 0) {
			        			if ((getResources().getDisplayMetrics().density == oldScale)) {
			        				prevContentHeight = view.getContentHeight();
			        			}
		        			}
		        			
		        			// Once a baseline exists, the WebView height becomes the baseline
		        			// times the new scale, e.g. 400 at scale 1.5 gives 600. This
		        			// layout-params type assumes the parent is a FrameLayout.
		        			if (0 <= prevContentHeight) {
		        				int contentHeight = (int)(prevContentHeight * newScale);
		        				view.setLayoutParams(new FrameLayout.LayoutParams(
			        					FrameLayout.LayoutParams.FILL_PARENT, contentHeight));
		        			}
		        		}

						/* (非 Javadoc)
		        		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		        		 */
		        		@Override
		        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        			// Every link is handed to an ACTION_VIEW intent and true is returned,
		        			// so the WebView itself never leaves the message.
		        			super.shouldOverrideUrlLoading(view, url);

		        			// WebView内のリンクは別途ビューで開く
		        			Intent intent = new Intent(Intent.ACTION_VIEW);
		        			intent.setData(Uri.parse(url));
		        			try {
		        				startActivity(intent);
		        			} catch (ActivityNotFoundException e) {
		        				// No app opens the link, which is then left as it is.
		        			}
		        			return true; // trueだと、WebViewにロードされない
		        		}
		        	});
		        	
		        	// WebViewのコンテンツ横幅を画面にフィットさせる
		        	WebSettings settings = messageHtml.getSettings();
		        	try {
		        		// The overview and wide-viewport setters are looked up by reflection. If
		        		// either is missing, the fallback scales from the width in the message's
		        		// viewport meta tag.
		        		Method load = settings.getClass().getMethod("setLoadWithOverviewMode", boolean.class);
	        			load.invoke(settings, true);
		        		Method wide = settings.getClass().getMethod("setUseWideViewPort", boolean.class);
		        		wide.invoke(settings, true);
		        	} catch(Exception e) {
			        	// ロード時の拡縮設定ができない場合、
			        	// viewport metaでの width に合わせて拡縮する
		        		try {
		        			Matcher tagMatcher = Pattern.compile(
		        					"<meta[^>]+name=[\"\']viewport[\"\'][^>]+>",
		        					Pattern.CASE_INSENSITIVE).matcher(listData.content);
		        			if (tagMatcher.find()) {
		        				String metaTag = tagMatcher.group();
		        				Matcher widthMatcher = Pattern.compile(
		        						"width=(\\d+)").matcher(metaTag);
		        				widthMatcher.find();
		        				// The scale is the display width as a percentage of the viewport
		        				// width plus 10 on each side, e.g. a 480-pixel display and
		        				// width=300 give 48000 / 320 = 150. Any failure while parsing
		        				// leaves the default scale.
		        				if (0 < widthMatcher.groupCount()) {
		        					// 比率計算時に、左右両端に10ずつ加算して帳尻合わせ
		    	        	        int borderCount = 10;
			        				int width = Integer.parseInt(widthMatcher.group(1)) + (borderCount * 2);
			                        int scaleRatio = (getWindowManager().getDefaultDisplay().getWidth() * 100) / width;
			                        messageHtml.setInitialScale(scaleRatio);
		        				}
		        			}
		        		} catch(Exception e1) {
		        		}
		        	}
		        	messageHtml.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		        	// The HTML is loaded as UTF-8 with a null base URL.
		        	messageHtml.loadDataWithBaseURL(null, listData.content, "text/html", "UTF-8", null);
		        	messageHtml.setVisibility(View.VISIBLE);
	        	} else {
		        	messageHtml.setVisibility(View.GONE);
	        	}
	        }
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 本アクティビティ消隠蔽コールバックの呼び出し
		CallbackDispatcher.notifyViewDisappeared(this);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 本アクティビティ表示コールバックの呼び出し
		CallbackDispatcher.notifyViewAppeared(this);
	}
}
