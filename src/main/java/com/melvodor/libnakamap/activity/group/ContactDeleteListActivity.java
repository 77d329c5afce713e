/*
 * Lets the current user tick several contacts in a list and remove them in one request. onCreate
 * builds the action bar with a trash button, wires the list to a ContactListAdapter and calls
 * loadContacts. loadContacts shows the name-sorted local cache, or calls fetchContacts to pull the
 * contacts from the server and cache them when the cache is stale or empty. ItemClickListener
 * keeps selectedContacts in step with each row's checked flag and switches the trash button and
 * title between an idle and a selected state. Confirming the dialog sends the selected uids to
 * NakamapApi.removeContacts, and RemoveContactsCallback deletes them locally, reloads the list and
 * restores the idle state on the UI thread.
 */
package com.melvodor.libnakamap.activity.group;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.ContactDbHelper;
import com.melvodor.nakamap.sdk.ContactItem;
import com.melvodor.nakamap.sdk.ContactListAdapter;
import com.melvodor.nakamap.sdk.ContactSorting;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.ListItem;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.PreferenceStore;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDeleteListActivity extends Activity {

    /**
     * Registered at the end of onCreate and unregistered in both finish and onDestroy.
     */
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);

    protected ContactListAdapter contactAdapter;

    /**
     * Holds the last list read from the cache in loadContacts; fetchContacts does not assign it.
     */
    private List<UserContactValue> loadedContacts;
    
    
    /**
     * Its icon and click handler are replaced in place by configureDeleteMode and by
     * ItemClickListener.
     */
    private ActionBar.Button trashButton;
    
    /**
     * ItemClickListener adds and removes entries here. The list is emptied after a confirmed
     * removal or by a tap on the idle trash button, and its uids are joined for the removal
     * request.
     */
    List<UserContactValue> selectedContacts;
    
    
    private void loadContacts(String myKey) {
        // Use the cached contacts only if they were synced within the last ten minutes
        long lastSyncContactTime = (Long) UserSession.getValue("UPDATE_AT", "GET_ME_CONTACTS", -1L);
        // With the -1L default, -1 + 600000 is far below the current time, so the server is asked.
        // A sync nine minutes ago leaves now below last + 600000, so the cache is used.
        boolean isCacheNeedRefresh = System.currentTimeMillis() >= lastSyncContactTime + 10 * 60 * 1000;

        if (isCacheNeedRefresh) {
            fetchContacts();
            return;
        }

        // NAME is passed to CacheStore.getContacts so the cached rows come back in name order; the
        // getColumn and getOrder results are not used.
        ContactSorting.Sort.SortField sortField = ContactSorting.Sort.SortField.NAME;
        sortField.getColumn();
        sortField.getOrder();

        // ローカルキャッシュにデータがあればデータ更新する
        loadedContacts = CacheStore.getContacts(myKey, sortField);
        // An empty cache is treated like a stale one, so it still triggers a server request.
        if (loadedContacts != null && loadedContacts.size() != 0) {
            showContacts(loadedContacts);
        } else {
            fetchContacts();
        }
    }

    private void showContacts(List<UserContactValue> contacts) {
        // A null list leaves the adapter's current rows as they are.
        if (contacts == null)
            return;

        // Each contact becomes a ListItem keyed by upperCaseNameKey.
        List<ListItem> listItems = ListRow.toListItems(contacts, upperCaseNameKey);

        contactAdapter.setItems(listItems);
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the action bar into the idle state: the trash selector icon, a handler that empties
     * selectedContacts, and the plain title. Called from onCreate, when the last checked row is
     * unchecked, and after a successful removal.
     */
    final void configureDeleteMode(){
        
        
        trashButton.setIconImage(ResourceLookup.getId("drawable", "lobi_action_bar_button_trash_selector"));
        trashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedContacts.clear();
                showContacts(null);
                findViewById(ResourceLookup.getId("id", "lobi_group_contacts_list"));
            }
        });
        ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        ActionBar.BackableContent backableContent = (ActionBar.BackableContent) actionBar.getContent();
        backableContent.setText(getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_actionbar")));
    }
    
    /**
     * Shows a loading dialog and requests the contacts with the session token. On a non-empty
     * reply it stores them in CacheStore, records the sync time and rebuilds the adapter rows from
     * the cache. An empty reply finishes the activity instead of showing an empty list.
     */
    private void fetchContacts() {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        loadingDialog.show();
        
        HashMap<String, String> params = new HashMap<String, String>();
        final UserValue value = UserSession.getCurrentUser();
        params.put("token", value.getToken());
        
        NakamapApi.BaseCallback callback = new NakamapApi.BaseCallback(this) {
            @Override
            public void onResponse(Object response) {
                ApiResponses.ContactsResponse contactResponse = (ApiResponses.ContactsResponse) response;
                CacheStore.saveContacts(contactResponse.contacts, value.getUid());
                if (contactResponse.contacts.size() > 0) {
                    CacheStore.saveContacts(contactResponse.contacts, value.getUid());
                    // This is the timestamp that loadContacts compares against its window.
                    UserSession.putValue("UPDATE_AT", "GET_ME_CONTACTS", System.currentTimeMillis());
                    final ContactSorting.Sort.SortField sortField = ContactSorting.Sort.SortField.NAME;
                    sortField.getColumn();
                    sortField.getOrder();

                    // The rows are read back from CacheStore rather than taken from the reply, so
                    // they arrive sorted by name.
                    final List<ListItem> list = ListRow.toListItems(CacheStore.getContacts(value.getUid(), sortField), upperCaseNameKey);
                    // Adapter changes and the dialog dismissal are posted with runOnUiThread
                    // because Android views must be changed on the main thread.
                    runOnUiThread(new Runnable() {
                        
                        public void run() {
                            loadingDialog.dismiss();
                            contactAdapter.setItems(list);
                            contactAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    finish();
                }
            }
        };
        callback.setProgress(loadingDialog);
        NakamapApi.getContacts(params, callback);
    }

    /**
     * Row key for ListRow.toListItems is the contact name upper-cased, so "alice" and "Alice" both
     * give "ALICE".
     */
    static final ListRow.KeyGetter<UserContactValue> upperCaseNameKey = new ListRow.KeyGetter<UserContactValue>() {
        public String getKey(UserContactValue from) {
            return from.getName().toUpperCase();
        }
    };

    /**
     * Unregisters the lifecycle helper as soon as the activity finishes, whether from the back
     * button or an empty contact reply.
     */
    @Override
    public void finish() {
        super.finish();
        lifecycleHelper.unregister();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_group_contact_list_activity"));

        Log.v("lobi-sdk", "[contacts] onCreate");

        // Created before any listener can run, since ItemClickListener and the idle trash handler
        // both use it.
        selectedContacts = new ArrayList<UserContactValue>();
        

        contactAdapter = new ContactListAdapter(this, true);

        UserSession.getCurrentUser();

        ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        // The BackableContent has to be installed before configureDeleteMode runs, because that
        // method casts actionBar.getContent() to this type.
        actionBar.setContent(new ActionBar.BackableContent(this));
        ActionBar.BackableContent backableContent = (ActionBar.BackableContent) actionBar.getContent();
        backableContent.setOnBackButtonClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        backableContent.setText(getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_actionbar")));

        // The button has to exist before configureDeleteMode, which sets its icon and handler.
        trashButton = new ActionBar.Button(this);
        configureDeleteMode();
        actionBar.addButton(trashButton);
        

        ListView contactsList = (ListView) findViewById(ResourceLookup.getId("id", "lobi_group_contacts_list"));
        contactsList.setOnItemClickListener(new ItemClickListener());
        // As the RecyclerListener, the adapter is told when row views move to the recycle heap.
        contactsList.setRecyclerListener(contactAdapter);
        contactsList.setAdapter(contactAdapter);

        SearchBox searchBox = (SearchBox) findViewById(ResourceLookup.getId("id", "lobi_search_box"));
        searchBox.setVisibility(View.GONE);

        // Loads by the current user's uid, the same key fetchContacts saves under.
        loadContacts(UserSession.getCurrentUser().getUid());

        lifecycleHelper.register();
    }
    
    
    
    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    
    /**
     * Handles the removal reply. The caller must set userId and contactIds before sending the
     * request, since onResponse reads both. A reply with success false changes nothing.
     */
    final class RemoveContactsCallback extends NakamapApi.BaseCallback {
        RemoveContactsCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        String userId;
        String contactIds;
        private final Activity activity;

        @Override
        public void onResponse(final Object result) {
            ApiResponses.RemoveContactsResponse response = (ApiResponses.RemoveContactsResponse) result;
            Log.v("lobi-sdk", "[contacts] remove: " + response.success);
            if (response.success) {
                PreferenceStore.put("UPDATE_AT", "GET_ME_CONTACTS", -1L);

                
                if(contactIds != null){
                    // The ids end with a comma, as in "a,b,". String.split drops trailing empty
                    // strings, so the loop deletes exactly "a" and "b".
                    String[] contactArr = contactIds.split(",");
                    for(String cid : contactArr){
                        ContactDbHelper.deleteContact(userId, cid);
                    }
                }
                
                
                // loadContacts may open a LoadingDialog through fetchContacts and changes the
                // adapter, so the reload runs on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    
                    public void run() {
                        selectedContacts.clear();
                        loadContacts(userId);      
                        configureDeleteMode();
                    }
                    
                });
            }
        }
    }

    /**
     * Toggles the tapped row's checked flag and mirrors it in selectedContacts, then switches the
     * action bar between the selected and idle states.
     */
    final class ItemClickListener implements AdapterView.OnItemClickListener {
        
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView) parent;
            ContactListAdapter contactAdapter = (ContactListAdapter) listView.getAdapter();
            contactAdapter.getItem(position);

            ContactListAdapter.ViewHolder viewHolder = (ContactListAdapter.ViewHolder) view.getTag();

            ListItem listItem = (ListItem) contactAdapter.getItem(position);
            listItem.checked = !listItem.checked;

            if(listItem.checked){
                // ContactItem.first carries the UserContactValue. The removal below uses
                // List.remove(Object), which drops the first equal entry.
                selectedContacts.add((UserContactValue) ((ContactItem) listItem.data).first);
            } else {
                selectedContacts.remove((UserContactValue) ((ContactItem) listItem.data).first);
            }
            
            if(selectedContacts.size() > 0){
                trashButton.setIconImage(ResourceLookup.getId("drawable", "lobi_action_bar_button_trash_enabled"));
                // A new handler is installed on each click while anything is selected. It opens a
                // confirmation dialog, and the request is sent only from OK.
                trashButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        showContacts(null);
                        findViewById(ResourceLookup.getId("id", "lobi_group_contacts_list"));
                        
                        String message = getString(ResourceLookup.getId("string", "lobi_delete_multiple_contacts_message"));
                        final CustomDialog dialog = CustomDialog.create(ContactDeleteListActivity.this, message);
                        dialog.setTitleText(getString(ResourceLookup.getId("string", "lobi_delete_multiple_contacts_title")));
                        dialog.setNegativeButton(getString(android.R.string.cancel), new View.OnClickListener() {                            
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {                            
                            public void onClick(View v) {
                                
                                
                                // Builds a comma-terminated uid list: uids 12 and 34 give
                                // "12,34,". It is sent as the user parameter and kept in the
                                // callback for the local delete.
                                String removead = "";
                                
                                for (UserContactValue userContactValue : selectedContacts) {
                                    removead += userContactValue.getUid() + ",";
                                }
                                
                                final UserValue value = UserSession.getCurrentUser();
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("token", value.getToken());
                                params.put("user", removead);
                                
                                // userId and contactIds are set here, before the request is sent,
                                // because onResponse reads both.
                                RemoveContactsCallback callback = new RemoveContactsCallback(ContactDeleteListActivity.this);
                                callback.userId = value.getUid();
                                callback.contactIds = removead;
                                NakamapApi.removeContacts(params, callback);
                                // Removes the sync time that loadContacts reads from UserSession.
                                UserSession.removeValue("UPDATE_AT", "GET_ME_CONTACTS");
                                
                                
                                // The selection is cleared once the server confirms the removal, so
                                // a failed one leaves the rows, the title and the selection as shown.
                                dialog.dismiss();
                            }
                        });
                         
                        dialog.show();

                        
                        
                    }
                });
                
                ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
                ActionBar.BackableContent backableContent = (ActionBar.BackableContent) actionBar.getContent();
                // The selected title is a format string filled with the count, so two checked rows
                // show it with 2.
                backableContent.setText(getString(ResourceLookup.getId("string", "lobi_delete_multipe_contacts_selected_actionbar"), selectedContacts.size()));
            } else {
                configureDeleteMode();
            }
            
            // The tapped view's checkbox is set from the model flag, so the tap shows without
            // rebuilding the list.
            viewHolder.checkBox.setChecked(listItem.checked);
            
        }
    }
    
}
