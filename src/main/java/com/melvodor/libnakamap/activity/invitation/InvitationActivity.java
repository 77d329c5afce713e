package com.melvodor.libnakamap.activity.invitation;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ResourceLookup;

/**
 * A link tapped in a text, Navigator's path "/invitation" (LinkFactory's extras "url" and
 * "title"): the link's page under the title.
 */
public class InvitationActivity extends Activity {
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_invitation_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(ResourceLookup.getId("id", "lobi_invitation_web_view"));
        // The page's own links open in the same view.
        webView.setWebViewClient(new WebViewClient());
        // The "url" extra is loaded as it is given.
        webView.loadUrl(getIntent().getStringExtra("url"));
        lifecycleHelper.register();
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }
}
