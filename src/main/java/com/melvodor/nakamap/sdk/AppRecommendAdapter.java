/*
 * Binds a recommended-app row in the chat list. The app's title, description, icon and banner go
 * into the row's ViewHolder, and two labels come from string resources found by name. One click
 * listener on both the banner and the install button records the click and opens the app's link.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melvodor.libnakamap.value.GroupValue;

import java.util.List;

//App Rec
public final class AppRecommendAdapter implements ChatListAdapter.ViewBinder {
    @Override
    public final void bindView(final Context context, AdItem adItem, View view, ChatListAdapter.ChatRowItem item, List<GroupValue.JoinCondition> joinConditions) {
        // The view's tag must be a ChatListAdapter.ViewHolder and item.data a RecommendedApp, or
        // these casts throw ClassCastException.
        ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) view.getTag();

        final AdResponse.RecommendedApp app = (AdResponse.RecommendedApp) item.data;
        holder.title.setText(app.title);
        holder.description.setText(app.description);
        holder.icon.loadImage(app.iconUrl);
        holder.banner.loadImage(app.imageUrl);
        holder.label.setText(context.getResources().getString(ResourceLookup.getId("string", "lobi_ad_recommended_app")));
        holder.installButton.setText(context.getResources().getString(ResourceLookup.getId("string", "lobi_ad_install")));

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Tracking runs before the link opens, so it happens even if no activity can
                // handle the URL.
                AdTracker.trackClick(app.adId, app.trackingToken);
                AdTracker.markClicked(app.adId);

                Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.linkUrl));
                v.getContext().startActivity(adIntent);
            }
        };

        holder.banner.setOnClickListener(clickListener);
        holder.installButton.setOnClickListener(clickListener);
    }
}
