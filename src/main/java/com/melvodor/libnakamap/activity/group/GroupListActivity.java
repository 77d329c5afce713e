/*
 * Shows a screen with two pages of group lists in a view pager: the private list at position 0 and
 * the public list at position 1. A fixed tab drives the pager, and an action bar offers a drawer
 * menu, a notification button, a close button and an account label that opens a popup list of
 * accounts. Picking an account in the popup, or a local ON_ACCOUNT_CHANGE broadcast, runs
 * onAccountChange, which relabels the bar, rebuilds the pager's fragments and chooses the page
 * again. Fragments register their tags so that a REFRESH broadcast reaches each one still
 * attached. Both local receivers are registered at the very end of onCreate and unregistered in
 * onDestroy.
 */
package com.melvodor.libnakamap.activity.group;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.AdComponent;
import com.melvodor.libnakamap.components.FixedTab;
import com.melvodor.libnakamap.components.InterceptableViewPager;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.MenuDrawer;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountListAdapter;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityStopHandler;
import com.melvodor.nakamap.sdk.Analytics;
import com.melvodor.nakamap.sdk.AppResumeNotifier;
import com.melvodor.nakamap.sdk.AppStateChecker;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.BaseGroupListFragment;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.FeatureFlags;
import com.melvodor.nakamap.sdk.GroupListFragment;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.MainPopupMenu;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.PublicGroupListFragment;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupListActivity extends FragmentActivity {
    /**
     * Built from the canonical class name plus a suffix, giving
     * "com.melvodor.libnakamap.activity.group.GroupListActivity.GROUP_LIST_REFRESHED".
     */
    public static final String ACTION_GROUP_LIST_REFRESHED = GroupListActivity.class
            .getCanonicalName() + ".GROUP_LIST_REFRESHED";

    private ActionBar actionBar;
    TabAdapter adapter;
    /**
     * Indexed by tab position, 0 private and 1 public, in the same order as the fragments that
     * setupTabs creates.
     */
    static final String[] tabNames = {"private_group", "public_group"};
    /**
     * Written by onPageSelected; setupTabs reads it to decide whether the footer is hidden.
     */
    int currentPosition;
    Context context;
    DrawerLayout drawerLayout;
    private LoadingDialog dialog;
    /**
     * Starts true, is set in onCreate from the intent and registration state, and is forced back
     * to true on every account change; shouldLoadFromNetwork exposes it.
     */
    private boolean loadFromNetwork = true;

    MainPopupMenu popupMenu;
    /**
     * One-shot flag taken from the launching intent; handleOpenNotification clears it the first
     * time it acts on it.
     */
    private boolean shouldOpenNotification;
    ActionBar.SelectAccountContent selectAccountContent;
    ActionBar.TextButton textButton;
    UserValue user;
    InterceptableViewPager viewPager;
    /**
     * Tags of fragments registered through registerListener; adding does not check for duplicates,
     * and ArrayList.remove drops only the first equal entry.
     */
    private ArrayList<String> registeredTags = new ArrayList<String>();
    /**
     * Helper that reads the "path" extra, listens for the navigator's path actions and for
     * "onAcceptTermsOfUse", then announces the path as opened; register is called last in
     * onCreate.
     */
    private final ActivityLifecycleHelper lifecycleReceiver = new ActivityLifecycleHelper(this) {
        @Override
        public final void register() {
            Intent intent = activity.getIntent();
            path = intent.getStringExtra("path");
            NakamapBroadcastManager localBroadcastManager = NakamapBroadcastManager.getInstance(activity.getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Navigator.ACTION_PATH_BACK);
            intentFilter.addAction(Navigator.ACTION_PATH_CLOSE);
            intentFilter.addAction(Navigator.ACTION_PATH_OPENED);
            intentFilter.addAction("onAcceptTermsOfUse");
            localBroadcastManager.registerReceiver(this, intentFilter);
            localBroadcastManager.sendBroadcastSync(new Intent(Navigator.ACTION_PATH_OPENED).putExtra("path", path));
        }

        public final void onReceive(Context context, Intent intent) {
            // The base helper's handling runs first; this override only adds its own check for
            // PATH_OPENED afterwards.
            super.onReceive(context, intent);
            String action = intent.getAction();
            if (Navigator.ACTION_PATH_OPENED.equals(action)) {
                intent.getStringExtra("path");
            }
        }
    };
    /**
     * Registered in onCreate for two actions; any other action reaching it is ignored.
     */
    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE".equals(action)) {
                onAccountChange();
            } else if ("com.melvodor.libnakamap.activity.group.REFRESH".equals(action)) {
                refresh();
            }
        }
    };

    /**
     * true shows the search icon and sends a click to "/community" after tracking; false shows the
     * invite icon and opens the invite flow. The listener captures the argument, so each call
     * replaces the previous behaviour. It always makes the footer visible, even after setupTabs
     * hid it.
     */
    final void updateFooter(final boolean goToGroupSearch) {
        int footerIconResource = 0;
        if (goToGroupSearch) {
            footerIconResource = ResourceLookup.getId("drawable", "lobi_btn_home_search");
        } else {
            footerIconResource = ResourceLookup.getId("drawable", "lobi_btn_home_invite");
        }
        FrameLayout footerContainer = (FrameLayout) findViewById(ResourceLookup.getId("id", "lobi_group_list_footer_container"));
        footerContainer.setVisibility(View.VISIBLE);
        ImageView footerIcon = (ImageView) findViewById(ResourceLookup.getId("id", "lobi_group_list_footer_icon"));
        footerIcon.setImageResource(footerIconResource);
        footerContainer.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                if (!goToGroupSearch) {
                    AppStateChecker.openInvite();
                } else {
                    Analytics.track();
                    Navigator.navigate("/community");
                }
            }
        });
    }

    private void selectInitialTab() {
        // Returns 0 (private) when AppStateChecker says the intent asks for the private tab, else
        // 1. It runs after updateLoginTab, so its choice overrides the page picked there.
        int index = AppStateChecker.opensPrivateTab(getIntent()) ? 0 : 1;
        this.viewPager.setCurrentItem(index);
    }

    private void setupTabs() {
        // The notification button must already exist, so onCreate assigns textButton before it
        // calls setupTabs.
        this.textButton.reset();
        ((FixedTab) findViewById(ResourceLookup.getId("id", "lobi_sample_fixed_tab")))
                .setVisibility(View.VISIBLE);
        FrameLayout footerContainer = (FrameLayout) findViewById(ResourceLookup.getId("id",
                "lobi_group_list_footer_container"));
        // An unregistered user on the private tab (position 0) gets no footer.
        if (!UserSession.getCurrentUser().isRegistered() && this.currentPosition == 0) {
            footerContainer.setVisibility(View.GONE);
        } else {
            footerContainer.setVisibility(View.VISIBLE);
        }
        // The pager finds a page's fragment by its position's tag, so the fragments of before are
        // removed first; else it would attach them again and never add the new ones.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // On the first call from onCreate the adapter list is still empty, so nothing is removed.
        for (int i = 0; i < this.adapter.getCount(); i++) {
            transaction.remove(this.adapter.getFragment(i));
        }
        // Allowing state loss lets this run after state was saved, for example when an
        // account-change broadcast arrives while the activity is in the background.
        transaction.commitAllowingStateLoss();
        // Runs the removals now, before setFragments makes the pager look its pages up again.
        getSupportFragmentManager().executePendingTransactions();
        // Fresh fragment instances on each call; the order fixes position 0 as the private list
        // and position 1 as the public list.
        List<BaseGroupListFragment> list = new ArrayList<BaseGroupListFragment>();
        list.add(new GroupListFragment());
        list.add(new PublicGroupListFragment());
        this.adapter.setFragments(list);
    }

    /**
     * A registered user gets the invite footer and the private page; an unregistered user gets the
     * search footer and the public page.
     */
    private void updateLoginTab() {
        if (UserSession.getCurrentUser().isRegistered()) {
            updateFooter(false);
            viewPager.setCurrentItem(0);
        } else {
            updateFooter(true);
            viewPager.setCurrentItem(1);
        }
    }

    private void updateAccountLabel() {
        // Refreshes the cached user, since the session may have changed since onCreate.
        this.user = UserSession.getCurrentUser();
        if (this.user.isRegistered()) {
            this.selectAccountContent.setText(this.user.getName());
        } else {
            this.selectAccountContent.setText(this.user.getApp().getName());
        }
    }

    private void handleOpenNotification() {
        // Notification state is refreshed on every call, whether or not the flag is set.
        ActionBarHelper.updateNotifications(this.context, this.actionBar);
        if (shouldOpenNotification) {
            // Cleared before posting, so a later onResume does not open the notifications a second
            // time.
            shouldOpenNotification = false;
            // Posting to the button's queue defers the opening to a later turn of the UI thread,
            // after the current work is done.
            this.textButton.post(new Runnable() {
                public final void run() {
                    ActionBarHelper.openNotifications(context, actionBar);
                }
            });
        }
    }

    /**
     * Relabels first so the user field is current, then updateLoginTab, setupTabs and
     * selectInitialTab run in that order, so selectInitialTab chooses the final page. Passing null
     * to showTutorialWindow means the account-change hint is never shown from here.
     */
    protected final void onAccountChange() {
        updateAccountLabel();
        this.loadFromNetwork = true;
        updateLoginTab();
        setupTabs();
        selectInitialTab();
        handleOpenNotification();
        MenuDrawer.selectItem(this.drawerLayout, ResourceLookup.getId("id", "lobi_popup_menu_home"));
        showTutorialWindow(null);
    }

    public void finish() {
        super.finish();
        // Stops the path helper as soon as finishing starts, instead of waiting for onDestroy.
        this.lifecycleReceiver.unregister();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_group_list_activity"));
        this.user = UserSession.getCurrentUser();
        this.actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        this.selectAccountContent = (ActionBar.SelectAccountContent) this.actionBar.getContent();
        this.context = this;
        // Final so that the popup's item-click listener can notify this same adapter.
        final AccountListAdapter accountAdapter = new AccountListAdapter();
        new Object() {
        };
        AccountListAdapter.reload();
        AccountListAdapter.initSelection();
        AppStateChecker.setupActionBar();
        this.drawerLayout = MenuDrawer.setupDrawer(this,
                (DrawerLayout) findViewById(ResourceLookup.getId("id", "drawer_layout")),
                (ViewGroup) findViewById(ResourceLookup.getId("id", "content_frame")));
        this.popupMenu = new MainPopupMenu(this);
        this.popupMenu.setContentLayout(ResourceLookup.getId("layout", "lobi_main_popup_menu"));
        // Builds an "add account" row in gray, with an icon in component 0 and two lines of text
        // in component 1. It is added as the popup's footer.
        Resources res = getResources();
        View addAccountFooter = LayoutInflater.from(this.context).inflate(
                ResourceLookup.getId("layout", "lobi_group_user_accounts_list_footer"), null, false);
        ListRow addAccountRow = (ListRow) addAccountFooter.findViewById(ResourceLookup.getId("id",
                "lobi_group_user_accounts_list_item_listrow"));
        ImageView addAccountIcon = (ImageView) addAccountRow.getComponent(0);
        ListRow.TwoLine addAccountLines = (ListRow.TwoLine) addAccountRow.getComponent(1);
        addAccountLines.getTextView(0).setTextColor(this.context.getResources().getColor(
                ResourceLookup.getId("color", "lobi_gray")));
        addAccountLines.getTextView(1).setTextColor(this.context.getResources().getColor(
                ResourceLookup.getId("color", "lobi_gray")));
        addAccountLines.setText(0, res.getString(ResourceLookup.getId("string", "lobi_add_game_account_title")));
        addAccountLines.setText(1, res.getString(ResourceLookup.getId("string", "lobi_add_game_account_description")));
        addAccountIcon.setImageDrawable(getResources().getDrawable(ResourceLookup.getId("drawable", "lobi_thumb_add")));
        addAccountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the popup before the add-account flow opens.
                popupMenu.dismiss();
                AppStateChecker.openAddAccount();
            }
        });
        this.popupMenu.addFooterView(addAccountFooter);
        FrameLayout adContainer = (FrameLayout) this.popupMenu.getContentView();
        // Takes the three ad components out of the popup's content view, so the popup never shows
        // them.
        for(int id : new int[] { ResourceLookup.getId("id", "lobi_ad_0"), ResourceLookup.getId("id", "lobi_ad_1"), ResourceLookup.getId("id", "lobi_ad_2") }) {
            AdComponent ac = (AdComponent) adContainer.findViewById(id);
            adContainer.removeView(ac);
        }
        this.popupMenu.setAdapter(accountAdapter);
        this.popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterview,
                    View view, int position, long id) {
                GroupListActivity.this.popupMenu.dismiss();
                // The user comes from the adapter's selected item, not from the clicked position.
                // The selection is then cleared and the list redrawn before the account change
                // runs.
                UserValue user = AccountListAdapter.getSelectedItem().user;
                UserSession.setCurrentUser(user);
                AccountListAdapter.clearSelection();
                accountAdapter.notifyDataSetChanged();
                GroupListActivity.this.onAccountChange();
            }
        });
        // Example: a registered user launched without "after_signup" gets false; after sign-up, or
        // while unregistered, the flag is true.
        if (getIntent().getBooleanExtra("after_signup", false)
                || !UserSession.getCurrentUser().isRegistered()) {
            this.loadFromNetwork = true;
        } else {
            this.loadFromNetwork = false;
        }
        this.shouldOpenNotification = getIntent().getBooleanExtra("open_notification", false);
        // Kept until showTutorialWindow near the end of onCreate, where a non-null value can
        // trigger the account-change hint.
        UserValue autoBindUser = getIntent().getParcelableExtra("auto_bind_user");
        // Existing buttons are cleared first, so only the notification button and the close button
        // remain.
        this.actionBar.clearButtons();
        this.textButton = ActionBarHelper.addNotificationButton(this.context, this.actionBar);
        ActionBar.Button closeButton = new ActionBar.Button(this.context);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                GroupListActivity.this.finish();
            }
        });
        closeButton.setIconImage(ResourceLookup.getId("drawable",
                "lobi_action_bar_close_selector"));
        this.actionBar.addButton(closeButton);
        ActionBar.SelectAccountContent selectAccountContent = (ActionBar.SelectAccountContent) this.actionBar.getContent();
        View accountButton = selectAccountContent.findViewById(ResourceLookup.getId(
                "id", "lobi_action_bar_account"));
        // INVISIBLE hides the account button but keeps its space in the bar's layout.
        accountButton.setVisibility(View.INVISIBLE);
        selectAccountContent.setOnMenuButtonClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                GroupListActivity.this.drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        selectAccountContent.updateMenuButton();
        // The account's label shows the popup of the accounts below the bar.
        selectAccountContent.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                GroupListActivity.this.popupMenu.showAsDropDown(GroupListActivity.this.actionBar);
            }
        });
        this.viewPager = (InterceptableViewPager) findViewById(ResourceLookup.getId("id", "lobi_sample_view_pager"));
        final FixedTab tab = (FixedTab) findViewById(ResourceLookup.getId("id", "lobi_sample_fixed_tab"));
        tab.setPosition(0);
        tab.setOnPositionChangeListener(new FixedTab.OnPositionChangeListener() {
            // Read once from the cache, defaulting to false, when the listener is created;
            // afterwards it changes only in this field.
            private boolean publicGroupHintShown = (Boolean) CacheStore.get("HINT", "PUBLIC_GROUP_HINT_SHOWN", false);

            @Override
            public final void onPositionChange(int index) {
                String path = new StringBuilder("Path-/group/tab_").append(tabNames[index]).toString();
                Analytics.track();
                GroupListActivity.this.viewPager.setCurrentItem(index);
                // Example: the first time the public tab is picked with the cached value false,
                // the reload flag is true and the field becomes true; later picks set the reload
                // flag to false.
                if (index == 1) {
                    if (this.publicGroupHintShown) {
                        PublicGroupListFragment.setReloadFlag(false);
                    } else {
                        PublicGroupListFragment.setReloadFlag(true);
                        this.publicGroupHintShown = true;
                    }
                }
            }
        });
        tab.setVisibility(View.VISIBLE);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public final void onPageScrollStateChanged(int state) {
            }

            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public final void onPageSelected(int position) {
                // Keeps the field, the tab indicator and the footer in step with swipes as well as
                // tab taps; position 0 gets the invite footer and position 1 the search footer.
                GroupListActivity.this.currentPosition = position;
                tab.setPosition(position);
                GroupListActivity.this.updateFooter(position != 0);
                // Throws if the position has no fragment, so the adapter must be filled before
                // pages can be selected.
                GroupListActivity.this.adapter.getFragment(position).onPageSelected(position);
            }
        });
        this.adapter = new TabAdapter(getSupportFragmentManager());
        this.viewPager.setCurrentItem(1);
        this.viewPager.setAdapter(this.adapter);
        // setupTabs fills the adapter, updateLoginTab picks a page by registration, and
        // selectInitialTab then makes the final choice.
        setupTabs();
        updateLoginTab();
        selectInitialTab();
        // May move the pager to the public page again to show the public-group hint.
        showTutorialWindow(autoBindUser);
        AppStateChecker.attach(this);
        AppStateChecker.trackActivity(this);
        AppStateChecker.onCreateFinished();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE");
        intentFilter.addAction("com.melvodor.libnakamap.activity.group.REFRESH");
        // Registered only after the views, adapter and tabs exist, because both actions touch
        // them.
        NakamapBroadcastManager.getInstance(this).registerReceiver(this.accountReceiver, intentFilter);
        this.lifecycleReceiver.register();
    }

    protected void onDestroy() {
        // Open popups and dialogs are dismissed before the window goes away, so none is left
        // attached to a destroyed activity.
        if (this.popupMenu != null && this.popupMenu.isShowing()) {
            this.popupMenu.dismiss();
        }
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // Undoes the registration made at the end of onCreate; the path helper is stopped after
        // it, before super.onDestroy.
        NakamapBroadcastManager.getInstance(this).unregisterReceiver(this.accountReceiver);
        AppStateChecker.onDestroyed();
        this.lifecycleReceiver.unregister();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        AppStateChecker.onResumed();
        AppStateChecker.refreshState();
        AppResumeNotifier.getInstance(getApplicationContext()).notifyResumed();
        updateAccountLabel();
        ((ActionBar.MenuButtonContent) this.actionBar.getContent()).updateMenuButton();
        // The account list is reloaded only when the popup already holds an adapter.
        AccountListAdapter accountAdapter = (AccountListAdapter) this.popupMenu.getAdapter();
        if (accountAdapter != null) {
            AccountListAdapter.reload();
            AccountListAdapter.syncSelection();
            accountAdapter.notifyDataSetChanged();
        }
        ViewGroup contentFrame = (ViewGroup) findViewById(ResourceLookup.getId("id", "content_frame"));
        // View.setAlpha exists only from Honeycomb on, which is why the method carries
        // SuppressLint("NewApi").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contentFrame.setAlpha(1.0f);
        }
        this.drawerLayout.isDrawerVisible(GravityCompat.START);
        MenuDrawer.selectItem(this.drawerLayout, ResourceLookup.getId("id", "lobi_popup_menu_home"));
        // Lets a launch that asked for notifications open them after the screen has resumed.
        handleOpenNotification();
    }

    protected void onStop() {
        ActivityStopHandler.onStop();
        // Closes any open drawer before the activity stops.
        this.drawerLayout.closeDrawers();
        super.onStop();
    }

    public void refresh() {
        // Each tag is looked up again; tags whose fragment is no longer in the manager give null
        // and are skipped.
        Iterator<String> iterator = registeredTags.iterator();
        while (iterator.hasNext()) {
            BaseGroupListFragment baseGroupListFragment = (BaseGroupListFragment) getSupportFragmentManager().findFragmentByTag(iterator.next());
            if (baseGroupListFragment != null) {
                baseGroupListFragment.refreshLastUpdated();
            }
        }
    }

    public void registerListener(BaseGroupListFragment fragment) {
        // The tag is read at call time, so a fragment must already be added with its tag for
        // refresh to find it.
        registeredTags.add(fragment.getTag());
    }

    public void removeTutorialGroupListFragment(Fragment fragment) {
        AppStateChecker.removeTutorial();
    }

    /**
     * Holds a list of pages that is replaced as a whole through setFragments.
     */
    public static final class TabAdapter extends FragmentPagerAdapter {
        private List<BaseGroupListFragment> fragments = new ArrayList<BaseGroupListFragment>();

        public TabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public final void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public final int getCount() {
            return this.fragments.size();
        }

        /**
         * Throws IndexOutOfBoundsException for a position at or beyond getCount, for example
         * before setupTabs has run.
         */
        public final BaseGroupListFragment getFragment(int position) {
            return this.fragments.get(position);
        }

        public final Fragment getItem(int position) {
            return getFragment(position);
        }

        // Forces the pager to recreate every page when the fragment list changes.
        public final int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public final void setFragments(List<BaseGroupListFragment> fragments) {
            // Keeps the caller's list rather than a copy; setupTabs builds a new list on each
            // call.
            this.fragments = fragments;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the value chosen in onCreate, or true after any account change.
     */
    public boolean shouldLoadFromNetwork() {
        return this.loadFromNetwork;
    }

    /**
     * Example: a registered user with no autoBindUser and no "JOINED_PUBLIC_GROUP" flag is moved
     * to page 1 and shown the public-group hint. A non-null autoBindUser shows the account hint
     * only while its flag is unset and then sets it, so that hint appears once. Unregistered users
     * always get the login tutorial.
     */
    public void showTutorialWindow(UserValue autoBindUser) {
        if (UserSession.getCurrentUser().isRegistered()) {
            boolean accountChangeHintShown = FeatureFlags.isSet("ACCOUNT_CHANGE_HINT_SHOWN");
            if (autoBindUser != null && !accountChangeHintShown) {
                AppStateChecker.showAccountChangeHint();
                FeatureFlags.set("ACCOUNT_CHANGE_HINT_SHOWN");
            } else if (!FeatureFlags.hasFlag("JOINED_PUBLIC_GROUP")) {
                this.viewPager.setCurrentItem(1);
                AppStateChecker.showPublicGroupHint();
            }
        } else {
            AppStateChecker.showLoginTutorial();
        }
    }

    public void unregisterListener(BaseGroupListFragment fragment) {
        // Removes only the first matching tag.
        registeredTags.remove(fragment.getTag());
    }
}
