/*
 * Shows recommended users grouped into labelled sections and lets the signed-in user add them as
 * contacts. On every onResume, NakamapApi is asked for recommendations using the session token.
 * The response is moved to the UI thread and flattened by setRecommendations into one list held by
 * RecommendedAdapter. The add button of a row not yet added opens a confirm dialog, then a loading
 * dialog and an upload request; on success, AddContactCallback finds the row by user uid and has
 * the adapter rebuild it as added. Tapping a row opens that user's profile.
 */
package com.melvodor.libnakamap.activity.group;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.Analytics;
import com.melvodor.nakamap.sdk.ContactItem;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.NameFormatter;
import com.melvodor.nakamap.sdk.PreferenceStore;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactRecommendedActivity extends Activity {

	/**
	 * Lifecycle helper bound to this activity. It is registered once the views are set up in
	 * onCreate and unregistered when the activity finishes or is destroyed.
	 */
	private final ActivityLifecycleHelper helper = new ActivityLifecycleHelper(this);

	/**
	 * Package-visible so AddContactCallback can scan its rows. It serves as both the list's
	 * adapter and its recycler listener, and is created in onCreate before any response can reach
	 * setRecommendations.
	 */
	RecommendedAdapter adapter;
	
	/**
	 * Shows the recommended users; only the first user of each section carries the section label.
	 */
	protected final void setRecommendations(List<ContactItem<String, List<ContactItem<UserValue, String>>>> contacts) {
		// Each entry pairs a section label with its users, and each user with a subtitle string;
		// each row nests label, user, subtitle and an added flag that starts false. For section A
		// with users u1 and u2 and section B with u3, the rows get labels "A", "", "B".
		List<ContactItem<String, ContactItem<UserValue, ContactItem<String, Boolean>>>> items = new ArrayList<ContactItem<String,ContactItem<UserValue,ContactItem<String,Boolean>>>>();
		for (ContactItem<String, List<ContactItem<UserValue, String>>> entry : contacts) {
			boolean first = true;
			for (ContactItem<UserValue, String> subEntry : entry.second) {
				items.add(
					new ContactItem<String, ContactItem<UserValue,ContactItem<String,Boolean>>>(
						first ? entry.first : "", 
						new ContactItem<UserValue,ContactItem<String,Boolean>>(subEntry.first, new ContactItem<String, Boolean>(subEntry.second, false))));
				first = false;
			}
		}
		// Replaces the adapter's list outright with the rows built here.
		adapter.setItems(items);
	}

	@Override
	public void finish() {
		super.finish();
		helper.unregister();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceLookup.getIdentifier("layout", "lobi_group_contact_recommended_list_activity"));
		Log.v("lobi-sdk", "[contacts] onCreate");

		adapter = new RecommendedAdapter(this);

		UserSession.getCurrentUser();

		// The action bar's content is cast to BackableContent. Its back button finishes the
		// activity and its text shows the section title.
		ActionBar.BackableContent content = (ActionBar.BackableContent) ((ActionBar) findViewById(ResourceLookup.getIdentifier("id", "lobi_action_bar")))
			.getContent();
		content.setOnBackButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					finish();
				}
				
			});
		content.setText(getString(ResourceLookup.getIdentifier("string", "lobi_recommended_friends_section_title")));
			
		// The adapter also receives recycled rows, so their image views are released in
		// onMovedToScrapHeap.
		ListView recommendedList = (ListView)findViewById(ResourceLookup.getIdentifier("id", "lobi_group_contacts_recommended_list"));
		recommendedList.setRecyclerListener(adapter);
		recommendedList.setAdapter(adapter);
		
		helper.register();

	}
	
	@Override
	protected void onDestroy() {
		helper.unregister();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so coming back from another screen, such as a profile, fetches the
		// list again.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("token", UserSession.getCurrentUser().getToken());
		NakamapApi.getRecommendedContacts(parameters, new NakamapApi.BaseCallback(this) {

			@Override
			public void onResponse(final Object result) {
				// The callback may run off the UI thread. The result is cast here, and the list is
				// set through runOnUiThread, where the adapter may notify its ListView.
				final ApiResponses.RecommendedContactsResponse res = (ApiResponses.RecommendedContactsResponse)result;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setRecommendations(res.contacts);
					}
				});
			}
		});
	}
	
    /**
     * Caches a row's child views in the row's tag, so a recycled row is rebound without looking
     * its views up again. The image loader is content slot 0, the two text lines sit inside slot
     * 1, and the action button frame is slot 2.
     */
    final class ViewHolder {
        public final ListRow row;
		public final FramedImageLoader imageLoader;
		public final TextView titleView;
		public final TextView subtitleView;
		public final FrameLayout actionButton;
 

        public ViewHolder(final ListRow row, final FramedImageLoader imageLoader, final TextView titleView, final TextView subtitleView, final FrameLayout actionButton) {
            this.row = row;
            this.imageLoader = imageLoader;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.actionButton = actionButton;
        }
    }
	
	/**
	 * Handles the reply to one add-contact request. userUid and the loading dialog must be set
	 * before the request is sent, since onResponse reads both.
	 */
	final class AddContactCallback extends NakamapApi.BaseCallback {
		String userUid;
		LoadingDialog progressDialog;
		private final Activity activity;
		
		AddContactCallback(final Activity activity) {
			super(activity);
			this.activity = activity;
		}

		/**
		 * Keeps the dialog for dismissal in onResponse and also hands it to the base callback.
		 */
		public final void attachProgress(LoadingDialog progress) {
			progressDialog = progress;
			super.setProgress(progress);
		}

		@Override
		public final void onResponse(final Object result) {
			// The base handling runs first; the result is then read as an AddContactResponse.
			super.onResponse(result);
			ApiResponses.AddContactResponse res = (ApiResponses.AddContactResponse)result;
			// When success is false the row is not marked.
			if (res.success) {
				PreferenceStore.put("UPDATE_AT", "GET_ME_CONTACTS", -1L);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(context, ResourceLookup.getIdentifier("string", "lobi_added_to_contacts"), Toast.LENGTH_SHORT).show();
						// The row is found by its user, as a reload may have replaced the list
						// since the button was tapped.
						for (int position = 0; position < adapter.getCount(); position++) {
							// The loop has no break, so every row holding that uid is marked, each
							// by its own markAdded call and list refresh.
							if (adapter.items.get(position).second.first.getUid().equals(userUid)) {
								adapter.markAdded(position);
							}
						}
					}
				});
				
			}
		}
	}
    
	/**
	 * Adapter over the flattened rows. getView turns each nested entry into a RecommendedItem and
	 * binds it to a new or recycled ListRow.
	 */
	public final class RecommendedAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
		/**
		 * Flattened view of one row. The name and subtitle both go through NameFormatter, and
		 * added comes from the innermost flag of the entry.
		 */
		public final class RecommendedItem {
			public final String indexLabel;
			public final String iconUrl;
			public final CharSequence nameText;
			public final CharSequence subtitle;
			public final UserValue user;
			public final boolean added;
			
			public RecommendedItem(Context context, String indexLabel, ContactItem<UserValue, ContactItem<String,Boolean>> data) {
				this.indexLabel = indexLabel;
				this.iconUrl = data.first.getIcon();
				nameText = NameFormatter.format(context, data.first.getName());
				subtitle = NameFormatter.format(context, data.second.first);
				user = data.first;
				added = data.second.second;
			}
		}
		
		private final Context context;
		/**
		 * Starts empty, so the list shows no rows until the first response. setItems takes the
		 * caller's list itself rather than a copy.
		 */
		private List<ContactItem<String, ContactItem<UserValue, ContactItem<String, Boolean>>>> items 
			= new ArrayList<ContactItem<String, ContactItem<UserValue, ContactItem<String, Boolean>>>>();
		
		public RecommendedAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * ContactItem values are rebuilt rather than changed in place, keeping the index label and
		 * subtitle and setting only the added flag to true. The position indexes the current list.
		 */
		public final void markAdded(final int position) {
			ContactItem<UserValue,ContactItem<String,Boolean>> oldItem = items.get(position).second;
			ContactItem<UserValue, ContactItem<String, Boolean>> newitem = new ContactItem<UserValue,ContactItem<String,Boolean>>(
				oldItem.first,
				new ContactItem<String, Boolean>(oldItem.second.first, true));
			items.set(position, new ContactItem<String,ContactItem<UserValue,ContactItem<String,Boolean>>>(
				items.get(position).first,
				newitem));
			notifyDataSetChanged();
		}
		
		public final void setItems(List<ContactItem<String, ContactItem<UserValue, ContactItem<String, Boolean>>>> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Ids are just positions, so they shift whenever a reload reorders the rows.
			return position;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			final ListRow view;
			final ViewHolder holder;
			
			// A null convertView means a new row is needed: it is inflated, its slots are cached
			// in a ViewHolder tag, and the image view's memory cache is turned off.
			if (convertView == null) {
				view = (ListRow)LayoutInflater.from(context).inflate(ResourceLookup.getIdentifier("layout", "lobi_group_recommended_contact_list_item"), null);
				
				ListRow.TwoLine row = (ListRow.TwoLine)view.getContent(1);
				
				holder = new ViewHolder(view,
					(FramedImageLoader)view.getContent(0),
					(TextView)row.findViewById(ResourceLookup.getIdentifier("id", "lobi_line_0")),
					(TextView)row.findViewById(ResourceLookup.getIdentifier("id", "lobi_line_1")),
					(FrameLayout)view.getContent(2));
				
				holder.imageLoader.getImageLoaderView().setMemoryCacheEnable(false);

				view.setTag(holder);
			} else {
				view = (ListRow)convertView;
				
			    holder = (ViewHolder)view.getTag();
			}

			ContactItem<String, ContactItem<UserValue, ContactItem<String, Boolean>>> item =
				(ContactItem<String, ContactItem<UserValue, ContactItem<String, Boolean>>>)this.getItem(position);
			
			// Rebuilt on every bind, so the click listeners below capture this position's user
			// rather than the one the recycled view showed before.
			final RecommendedItem recommended = new RecommendedItem(this.context, item.first, item.second);
			
			// Blank labels mark rows after the first of a section, so the index header is hidden;
			// a non-empty label sets the text and shows the header again, also on a recycled row.
			if (TextUtils.isEmpty(recommended.indexLabel)) {
				holder.row.setIndexVisibility(View.GONE);
			} else {
				holder.row.setIndexLabel(recommended.indexLabel);
			}
			holder.imageLoader.loadImage(recommended.iconUrl);
			holder.titleView.setText(recommended.nameText);
			holder.subtitleView.setText(recommended.subtitle);
			// An added row hides the button but keeps its space (INVISIBLE), shows the image, and
			// clears the click listener, so a recycled row keeps no listener from its earlier
			// binding.
			if (recommended.added) {
				holder.actionButton.findViewById(ResourceLookup.getIdentifier("id", "lobi_list_row_content_button_button"))
					.setVisibility(View.INVISIBLE);
				holder.actionButton.findViewById(ResourceLookup.getIdentifier("id", "lobi_list_row_content_button_image"))
					.setVisibility(View.VISIBLE);
				holder.actionButton.setOnClickListener(null);
			} else {
				holder.actionButton.findViewById(ResourceLookup.getIdentifier("id", "lobi_list_row_content_button_button"))
					.setVisibility(View.VISIBLE);
				holder.actionButton.findViewById(ResourceLookup.getIdentifier("id", "lobi_list_row_content_button_image"))
					.setVisibility(View.GONE);
				// Tapping asks for confirmation first. Only OK sends the request; Cancel just
				// closes the dialog.
				holder.actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Analytics.trackEvent();
						
						final CustomDialog customDialog = CustomDialog.createTextDialog(ContactRecommendedActivity.this, ContactRecommendedActivity.this
							.getString(ResourceLookup.getIdentifier("string", "lobi_add_to_contacts")));
						
						customDialog.setPositiveButton(ContactRecommendedActivity.this.getString(android.R.string.ok),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									customDialog.dismiss();
									
									// The loading dialog stays up until AddContactCallback
									// dismisses it on a successful reply.
									LoadingDialog progressDialog = new LoadingDialog(ContactRecommendedActivity.this);
									progressDialog.setMessage(getString(ResourceLookup.getIdentifier("string", "lobi_loading_loading")));
									progressDialog.show();
									
									UserValue me = UserSession.getCurrentUser();
									Map<String, String> parameters = new HashMap<String, String>();
									parameters.put("token", me.getToken());
									// The users parameter carries the single uid of this row's
									// user.
									parameters.put("users", recommended.user.getUid());
									AddContactCallback callback = new AddContactCallback(ContactRecommendedActivity.this);
									// The callback marks the row of the tapped user, wherever a
									// reload has put it meanwhile.
									callback.userUid = recommended.user.getUid();
									callback.attachProgress(progressDialog);
									NakamapApi.uploadContacts(parameters, callback);
								}
							});
		                customDialog
		                	.setNegativeButton(ContactRecommendedActivity.this.getString(android.R.string.cancel),
		                		new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										customDialog.dismiss();
									}
						});
		                customDialog.show();
					}
				});
			}
			// Every row opens its own user's profile, also from a recycled view.
			holder.row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProfileActivity.startProfile(UserSession.getCurrentUser(), recommended.user);
				}
			});
			
			return view;
		}

		@Override
		public final void onMovedToScrapHeap(View view) {
			// Called when a row scrolls off. The image view in its holder is released before the
			// row is reused for another position.
			final ViewHolder holder = (ViewHolder)view.getTag();
			holder.imageLoader.getImageLoaderView().release();

		}
	}
}
