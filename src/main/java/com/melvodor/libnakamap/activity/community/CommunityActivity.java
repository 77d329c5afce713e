/*
 * Shows the public community directory as a stack of category list screens, one fragment per
 * level, and lets the user open a group's chat from it. Requesting a category first pushes an
 * empty CategoryFragment, and CategoryCallback later binds the response into it through
 * enterCategory; categories whose items are already loaded skip the request. categoryStack and
 * currentCategory follow the fragment back stack, so onBackPressed pops both together, and
 * updateTitle puts the top category's name in the action bar. Joining a group fetches its details,
 * caches the merged result for the current user and navigates to the chat path. Static topic
 * helpers pick, filter and bind topic values onto views.
 */
package com.melvodor.libnakamap.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.GroupWrapper;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.AppStateChecker;
import com.melvodor.nakamap.sdk.Analytics;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.CategoryValue;
import com.melvodor.nakamap.sdk.CommunityListAdapter;
import com.melvodor.nakamap.sdk.CommunityUriHandler;
import com.melvodor.nakamap.sdk.ContactItem;
import com.melvodor.nakamap.sdk.GroupDetailHelper;
import com.melvodor.nakamap.sdk.GroupItem;
import com.melvodor.nakamap.sdk.KeyUtils;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.NakamapApi2;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.PageLoader;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TopicValue;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityActivity extends FragmentActivity {

    /**
     * Action bar content whose text shows the current category's name; its back button is wired to
     * onBackPressed in onCreate.
     */
    private ActionBar.BackableContent backContent;

    /**
     * Category most recently passed to updateTitle with a non-null value; it stays null until the
     * first category arrives, and while null, back finishes the activity and the search box does
     * nothing.
     */
    private PublicCategoryValue currentCategory;
    private boolean categoryMode = false;
    /**
     * Categories in the order they were entered, one per back-stack fragment that got a category,
     * with the last entry being the one on screen. Example: after root and then A are entered it
     * holds [root, A], and back drops A.
     */
    private ArrayList<PublicCategoryValue> categoryStack = new ArrayList<PublicCategoryValue>();

    /**
     * Lifecycle receiver registered in onCreate, only on the path that builds the UI, and
     * unregistered in both finish and onDestroy; onReceive adds nothing to the base behaviour.
     */
    private final ActivityLifecycleHelper receiver = new ActivityLifecycleHelper(this) {

        @Override
        public final void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }
    };

    /**
     * One level of the directory: a list of category and group items with a loading footer, which
     * fetches more groups through pageLoader when the user scrolls to the end.
     */
    public final static class CategoryFragment extends Fragment {

        /**
         * Builds the fragment with the category in its arguments; a null category makes
         * onCreateView fall back on the category field.
         */
        public static final CategoryFragment newInstance(PublicCategoryValue category) {
            CategoryFragment frag = new CategoryFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARGS_PUBLIC_CATEGORY, category);
            frag.setArguments(args);
            return frag;
        }

        private final static String ARGS_PUBLIC_CATEGORY = "ARGS_PUBLIC_CATEGORY";

        /**
         * Gates paging: set once a scroll gesture starts and cleared when a page load begins, so
         * reaching the end again needs a fresh scroll.
         */
        private boolean hasMore = false;

        CommunityListAdapter adapter;

        private ListView listView;

        private PublicCategoryValue category;

        View footerView;
        /**
         * Height the footer had when shown, saved so that it can be restored after hideFooter
         * collapses it to one pixel.
         */
        private int footerHeight = 0;

        /**
         * Loads further pages of the bound category; its cursor is seeded in bindCategory, and
         * every outcome collapses the footer again on the UI thread.
         */
        final PageLoader pageLoader = new PageLoader(
                new NakamapApi.BaseCallback(null) {
                    // Collapses rather than only hides the footer: GONE plus a one-pixel height,
                    // which onScroll later recognises by height 1 to restore the saved height.
                    // Layout params are created if the footer has none yet.
                    final void hideFooter() {
                        AbsListView.LayoutParams params = (AbsListView.LayoutParams) footerView.getLayoutParams();
                        if (params == null) {
                            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                        }
                        footerView.setVisibility(View.GONE);
                        params.height = 1;
                        footerView.setLayoutParams(params);
                    }

                    // Both error kinds only collapse the footer; since onScroll already cleared
                    // hasMore, scrolling again to the end is what retries the load.
                    @Override
                    public final void onError(Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                hideFooter();
                            }
                        });
                    }
                    @Override
                    public final void onError(int code, String message) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                hideFooter();
                            }
                        });
                    }
                    // The page's items are appended after the existing ones; the list is not
                    // cleared here.
                    @Override
                    public final void onResponse(final Object result) {
                        final ApiResponses.PublicGroupTreeResponse response = (ApiResponses.PublicGroupTreeResponse) result;
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                hideFooter();
                                adapter.addItems(response.category.getItems());
                            }
                        });
                    }
                }
        );

        /**
         * Replaces the adapter's contents with the category's items, attaches paging only for
         * group lists and seeds the page loader's cursor. It needs onCreateView to have run first,
         * because it uses adapter and listView.
         */
        private void bindCategory(PublicCategoryValue category) {
            this.category = category;
            adapter.clearItems();
            adapter.addItems(this.category.getItems());
            adapter.notifyDataSetChanged();

            final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Once true it stays true; otherwise it becomes true as soon as the scroll
                    // state leaves idle, for example on a drag or fling.
                    hasMore = hasMore ? hasMore : scrollState != SCROLL_STATE_IDLE;
                }

                @Override
                public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, the footer included, is in view. A null category
                    // shows the footer without calling tryLoad; otherwise the footer shows only
                    // when tryLoad accepts the request for this category id.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore) {
                        if (CategoryFragment.this.category == null || pageLoader.tryLoad(CategoryFragment.this.category.getId())) {
                            AbsListView.LayoutParams params = (AbsListView.LayoutParams) footerView.getLayoutParams();
                            if (params != null) {
                                // Height 1 means hideFooter collapsed it, so the saved height is
                                // put back; any other height is taken as the real one and saved
                                // for later.
                                if (params.height == 1) {
                                    params.height = footerHeight;
                                    footerView.setLayoutParams(params);

                                } else {
                                    footerHeight = params.height;
                                }
                            }

                            // Clearing the flag here stops the repeated onScroll calls during a
                            // fling from starting more loads until the user scrolls again.
                            hasMore = false;
                            footerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

            final ListView listView = this.listView;
            final Activity activity = getActivity();
            // The first item's kind decides the list type: a "group" entry marks a group list,
            // which gets paging; anything else is treated as a list of categories.
            if (activity != null && this.category.getItems().size() > 0) {
                final boolean isGroups = "group".equals(this.category.getItems().get(0).first);

                // TODO (re)open chat room
                if (isGroups) {
                    final GroupDetailValue groupDetail = (GroupDetailValue) this.category.getItems().get(0).second;
                    // Only an open group triggers the background lookup below; the list is bound
                    // either way.
                    if (groupDetail.isOpenGroup()) {
                        final String groupId = groupDetail.getId();
                        // The group lookup runs on the API's executor because the call is
                        // synchronous; an API failure only logs and ends the task.
                        NakamapApi.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("token", UserSession.getCurrent().getToken());
                                params.put("uid", groupId);
                                params.put("count", "1");
                                params.put("members_count", "1");

                                ApiResponses.GroupV2Response res;
                                try {
                                    res = NakamapApi2.getGroupV2(params);
                                } catch (NakamapApi2.ApiException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // if matched groupId is found
                                String key = KeyUtils.groupKey(res.group.getUid());
                                // An analytics event is recorded only when a key can be built from
                                // the returned group's uid.
                                if (key != null) {
                                    Analytics.track();
                                }

                            }
                        });
                    }

                    listView.setOnScrollListener(scrollListener);
                }

                // A category list whose type is "root" records a root open with AppStateChecker.
                if (isGroups == false && "root".equals(this.category.getType())) {
                    LayoutInflater inflater = LayoutInflater.from(listView.getContext());
                    AppStateChecker.recordRootOpen();
                }
            }

            listView.setAdapter(adapter);
            final PageLoader pageLoader = this.pageLoader;
            String cursor = this.category.getCursor();
            // Hands the category's cursor to the page loader, writing it under the loader's own
            // lock object.
            synchronized (pageLoader.lock) {
                pageLoader.cursor = cursor;
            }
        }

        /**
         * Used by enterCategory to bind a fetched category into the fragment already on screen.
         */
        public final void setCategory(PublicCategoryValue category) {
            bindCategory(category);
        }

        public final View getFooterView() {
            return footerView;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            final Context context = getActivity();

            final ListView listView = (ListView) inflater.inflate(ResourceLookup.getResourceId("layout", "lobi_community_activity_list"), null);
            adapter = new CommunityListAdapter(context);

            // The loading footer starts hidden and is shown only by onScroll when a page load
            // begins.
            footerView = inflater.inflate(ResourceLookup.getResourceId("layout", "lobi_loading_footer"), null);
            footerView.setVisibility(View.GONE);
            footerView.setBackgroundResource(ResourceLookup.getResourceId("drawable", "lobi_bg_light_repeat"));
            listView.addFooterView(footerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Click positions count header views, so these are subtracted; a click on a
                    // header gives a negative index and is ignored.
                    int offset = listView.getHeaderViewsCount();
                    position = position - offset;
                    if (position >= 0) {
                        final ContactItem contactItem = adapter.getItemAt(position);
                        // A category item either opens from its cached items or is fetched by id;
                        // a group item starts the join flow.
                        if ("category".equals(contactItem.first)) {
                            CommunityActivity activity = (CommunityActivity) getActivity();
                            PublicCategoryValue newCategory = (PublicCategoryValue) contactItem.second;

                            // When the category already carries loaded items, a fragment built
                            // with it is pushed and entered without rebinding; otherwise
                            // loadCategory pushes an empty fragment and fetches the category.
                            if (newCategory.getItems() != null && newCategory.getItems().size() > 0 && hasLoadedItems(newCategory)) {
                                // case2 : traverse cached data.
                                activity.showCategory(newCategory);
                                activity.enterCategory(newCategory, false);

                            } else {
                                // case1 : category only
                                activity.loadCategory(newCategory.getId());
                            }

                        } else if ("group".equals(contactItem.first)) {
                            final GroupItem groupItem = ((GroupItem)contactItem.second);
                            if (groupItem != null) {
                                CommunityActivity.joinGroup(groupItem.detail, context);
                            }
                        }
                    }
                }
            });

            this.listView = listView;

            // FIXME 習得できない場合どうするか検討
            final PublicCategoryValue category = getArguments().getParcelable(ARGS_PUBLIC_CATEGORY) == null ? this.category : getArguments().getParcelable(ARGS_PUBLIC_CATEGORY);
            if (category != null) {
                bindCategory(category);
            }

            return listView;
        }
    }

    /**
     * Tag under which showCategory adds each category fragment; enterCategory finds the fragment
     * on screen by this tag.
     */
    public final static String CATEGORY_FRAGMENT_TAG = "community:category";

    /**
     * Receives the public group tree requested by loadCategory and applies it to the activity on
     * the UI thread.
     */
    static final class CategoryCallback extends NakamapApi.BaseCallback {

        final CommunityActivity activity;
        public CategoryCallback(CommunityActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onError(int errorCode, String message) {
            super.onError(errorCode, message);
            // Any API error backs out of the category that failed to load. That category never went
            // onto the stack, so its parent stands in for it there: back pops just the failed
            // category's fragment and keeps the parent's title and back.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: with [root, A] on the stack and B failing, this makes [root, A, A],
                    // and back pops B's fragment and one A, leaving [root, A]. If the first load
                    // fails, currentCategory is null, so null is pushed and back finishes the
                    // activity.
                    activity.categoryStack.add(activity.currentCategory);
                    activity.onBackPressed();
                }
            });
        }

        @Override
        public void onResponse(Object result) {
            final ApiResponses.PublicGroupTreeResponse response = (ApiResponses.PublicGroupTreeResponse) result;
            super.onResponse(result);

            // on main thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Binds the fetched category into the empty fragment pushed by loadCategory,
                    // then adds it to categoryStack and updates the title.
                    activity.enterCategory(response.category, true);
                }
            });
        }
    }

    /**
     * Shows a cancelable loading dialog and fetches the group by id; JoinGroupCallback finishes
     * the flow. A null context returns at once, with nothing shown.
     */
    protected static void joinGroup(GroupDetailValue group, Context context) {
        if (context == null) {
            return;
        }

        LoadingDialog progressDialog = new LoadingDialog(context);
        progressDialog.setMessage(context.getString(ResourceLookup.getResourceId("string", "lobi_loading_loading")));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // リクエスト投げる
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrent().getToken());
        params.put("uid", group.getId());

        JoinGroupCallback callBack = new JoinGroupCallback(context, group);
        callBack.progressDialog = progressDialog;
        callBack.setProgress(progressDialog);
        NakamapApi.getGroup(params, callBack);
    }

    /**
     * Completes a join: merges the fetched group into the stored detail, caches the result for the
     * current user and opens the group's chat.
     */
    static final class JoinGroupCallback extends NakamapApi.BaseCallback {

        /**
         * Created when joinGroup builds the callback, so it posts to that thread's looper; the
         * callers of joinGroup in this class are click handlers, which run on the main thread.
         */
        private final Handler mainHandler = new Handler();

        public GroupDetailValue group;
        public LoadingDialog progressDialog;

        public JoinGroupCallback(Context context, GroupDetailValue group) {
            super(context);
            this.group = group;
        }

        @Override
        public void onResponse(Object result) {
            final ApiResponses.GroupCreateResponse response = (ApiResponses.GroupCreateResponse) result;

            final GroupValue group = response.group;
            final UserValue user = UserSession.getCurrent();

            // FIXME code-copied
            final GroupDetailValue groupDetail = GroupDetailHelper.mergeGroupDetail(this.group, group);
            // When the merge yields nothing, no session, cache or navigation change happens.
            if (groupDetail != null) {
                // 戻す
                UserSession.setCurrent(user);
                CacheStore.saveGroupDetail(groupDetail, user.getUid());

                // Navigation request for the group's public chat, carrying the stream host from
                // the merged detail.
                final Bundle bundle = new Bundle();
                bundle.putString("path", "/chat");
                bundle.putString("gid", groupDetail.getId());
                bundle.putString("type", "Public");
                bundle.putString("streamHost", groupDetail.getStreamHost());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing and navigating are posted together, so the dialog closes just
                        // before the chat opens.
                        progressDialog.dismiss();
                        Navigator.navigate(bundle);
                    }
                });
            }
        }
    }

    public CommunityActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A URI intent is handed to CommunityUriHandler, and this activity closes without building
        // its UI or registering the receiver.
        Uri data = getIntent().getData();
        if (data != null) {
            finish();
            CommunityUriHandler.openCommunity(this, data);

        } else {
            setContentView(ResourceLookup.getResourceId("layout", "lobi_community_activity"));
            final ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar"));

            backContent = (ActionBar.BackableContent) actionBar.getContent();
            backContent.setOnBackButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            ActionBarHelper.applyStyle(this, actionBar);
            ActionBarHelper.applyBackButton(this, actionBar);

            final SearchBox searchBox = (SearchBox) findViewById(ResourceLookup.getResourceId("id", "lobi_search_box"));
            // The search field cannot take focus, so tapping it works like a button that opens the
            // search screen for the current category instead of taking input.
            searchBox.getEditText().setFocusable(false);
            searchBox.getEditText().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // to Community/Search
                    PublicCategoryValue category = currentCategory;
                    if (category != null) {
                        Bundle data = new Bundle();
                        data.putString("path", "/community/search");
                        data.putString("gid", category.getId());
                        Navigator.navigate(data);
                    }
                }
            });

            // When the extra is missing, the request is sent with no category parameter.
            loadCategory(getIntent().getStringExtra(COMMUNITY_CATEGORY_ID));

            receiver.register();
        }
    }

    /**
     * Pushes an empty fragment first so the screen transition runs while the request is in flight;
     * CategoryCallback later binds it or backs out of it. A null id leaves out the category
     * parameter.
     */
    private void loadCategory(String category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrent().getToken());

        if (category != null) {
            params.put("category", category);
        }

        final LoadingDialog progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(ResourceLookup.getResourceId("string", "lobi_loading_loading")));
        progressDialog.show();

        CategoryCallback callBack = new CategoryCallback(this);
        callBack.setProgress(progressDialog);
        showCategory(null);
        NakamapApi.getPublicGroupTree(params, callBack);
    }

    /**
     * Replaces the container content with a fragment for the category, tagged so enterCategory can
     * find it, and adds the transaction to the back stack, so back undoes it with the reverse
     * slide animations.
     */
    private void showCategory(PublicCategoryValue category) {
        final CategoryFragment fragment = CategoryFragment.newInstance(category);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(ResourceLookup.getResourceId("anim", "lobi_slide_in_right"), ResourceLookup.getResourceId("anim", "lobi_slide_out_left"),
                        ResourceLookup.getResourceId("anim", "lobi_slide_in_left"), ResourceLookup.getResourceId("anim", "lobi_slide_out_right"))
                .replace(ResourceLookup.getResourceId("id", "lobi_fragment_container"), fragment, CATEGORY_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
        View footerView = fragment.getFooterView();
        if (footerView != null) {
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) footerView.getLayoutParams();
            if (params == null) {
                params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            }
            footerView.setVisibility(View.GONE);
            params.height = 1;
            footerView.setLayoutParams(params);
        }
    }

    @Override
    protected void onDestroy() {
        receiver.unregister();

        super.onDestroy();
    }

    /**
     * Intent extra key holding the id of the category to load first.
     */
    public static final String COMMUNITY_CATEGORY_ID = "categoryId";

    /**
     * Wraps each of the topic's groups as a "group" item in a new category built from the topic's
     * title and description; the other constructor values are fixed literals.
     */
    public PublicCategoryValue convertTopicValue(TopicValue topics) {
        List<ContactItem> items = new ArrayList<ContactItem>();
        for (GroupDetailValue groupDetail : topics.groups) {
            items.add(new ContactItem("group", groupDetail));
        }

        // TODO set id?
        PublicCategoryValue category = new PublicCategoryValue("", topics.title, topics.description, "group", "-1", "", "", items);
        return  category;
    }

    /**
     * Pushes a category and shows its name. bindFragment is true when the fragment on screen was
     * pushed empty and still needs the data, and false when the fragment was built with the
     * category already.
     */
    public void enterCategory(PublicCategoryValue newCategory, boolean bindFragment) {
        if (bindFragment) {
            CategoryFragment nextFragment = (CategoryFragment) getSupportFragmentManager().findFragmentByTag(CATEGORY_FRAGMENT_TAG);
            if (nextFragment != null) {
                nextFragment.setCategory(newCategory);
            }
        }
        categoryStack.add(newCategory);
        updateTitle(newCategory);
    }

    /**
     * A null category changes nothing. An empty name still updates currentCategory but keeps the
     * previous action bar text.
     */
    private void updateTitle(PublicCategoryValue newCategory) {
        if (newCategory != null) {
            currentCategory = newCategory;
            if (!currentCategory.getName().equals("")) {
                String name = newCategory.getName();
                backContent.setText(name);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        receiver.unregister();
    }


    @Override
    public void onBackPressed() {
        // Nothing has been loaded yet, for example because the first request failed, so there is
        // no level to go back to.
        if (currentCategory == null) {
            finish();
            return;
        }

        // TODO back press handle
        if (!categoryMode) {
            // Example: the stack [root, A] pops A's fragment and leaves [root] with root's title.
            // With only [root] left, the activity finishes instead of popping the first fragment.
            if (categoryStack.size() > 1) {
                super.onBackPressed();
                categoryStack.remove(categoryStack.size() - 1);
                PublicCategoryValue prevCategory = categoryStack.get(categoryStack.size() - 1);
                updateTitle(prevCategory);

            } else {
                finish();
            }
        } else {
            String parentId = currentCategory.getParentId();

            if ("root".equals(currentCategory.getType())) {
                finish();

            } else if (categoryStack.size() > 1) {
                super.onBackPressed();
                categoryStack.remove(categoryStack.size() - 1);
                PublicCategoryValue prevCategory = categoryStack.get(categoryStack.size() - 1);
                updateTitle(prevCategory);

            } else if (!TextUtils.isEmpty(parentId) && !"-1".equals(parentId)) {
                updateTitle(null);
                categoryStack.clear();

                getSupportFragmentManager().popBackStack();
                loadCategory(parentId);

            } else {
                finish();
            }
        }
    }

    /**
     * Keeps, in their order, the topics whose type equals typeName; a topic with a null type
     * simply does not match.
     */
    private static List<TopicValue> filterTopicsByType(List<TopicValue> topicList, String typeName) {

        List<TopicValue> filteredTopicList = new ArrayList<TopicValue>();

        for (TopicValue topic : topicList) {
            if (typeName.equals(topic.type)) {
                filteredTopicList.add(topic);
            }
        }

        return filteredTopicList;
    }

    // true when the first item of the category carries an id, i.e. its contents are already loaded
    static boolean hasLoadedItems(PublicCategoryValue category) {
        if (category == null) {
            return false;
        }
        List<ContactItem<String, CategoryValue>> items = category.getItems();
        return items.size() != 0 && !TextUtils.isEmpty(items.get(0).second.getId());
    }

    /**
     * Picks "group" or "groups" with equal odds and returns the topics of that type, falling back
     * to the other type when none match. Example: Math.random() giving 0.73 makes 7, so "groups"
     * is tried first; with no such topics the "group" list is returned, which may itself be empty.
     */
    public static List<TopicValue> getFilteredTopics(List<TopicValue> topicList) {
        // group,groups ランダム選択
        int random = (int) (Math.random() * 10);
        String sampleType = random < 5 ? "group" : "groups";
        String anotherType = "group".equals(sampleType) ? "groups" : "group";

        List<TopicValue> filteredTopicList = filterTopicsByType(topicList, sampleType);

        if (filteredTopicList.size() == 0) {
            filteredTopicList = filterTopicsByType(topicList, anotherType);
        }

        return filteredTopicList;
    }


    /**
     * Makes the view visible and fills in the icon, title and description from the topic; the
     * first icon url is used only when there is one.
     */
    public void setupTopicGroup(final View view, final TopicValue topic) {
        View cliskView = view;
        cliskView.setVisibility(View.VISIBLE);

        // icon
        List<String> urls = topic.icons;
        if (urls.size() > 0) {
            ((FramedImageLoader)view.findViewById(ResourceLookup.getResourceId("id", "lobi_community_topics_icon"))).setImage(urls.get(0));
        }

        // title
        String title = topic.title;
        ((TextView)view.findViewById(ResourceLookup.getResourceId("id", "lobi_community_topics_title"))).setText(title);

        // description
        ((TextView)view.findViewById(ResourceLookup.getResourceId("id", "lobi_community_topics_description"))).setText(topic.description);

        // set onClickListener (join to group)
        if (topic.groups.size() > 0) {
            // The click handler is attached only when the topic has groups at setup time, and the
            // size is checked again on click before joining the first group.
            cliskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    if (topic.groups.size() > 0) {
                        Analytics.track();
                        joinGroup(topic.groups.get(0), context);
                    }
                }
            });
        }

    }

    /**
     * Fills the wrapper with the topic's icons and title. A click on its base records analytics
     * and an open, then pushes a fragment built with no category, leaving categoryStack and the
     * title unchanged.
     */
    public void setupGroupWrapper(GroupWrapper groupWrapper, final TopicValue topic) {
        groupWrapper.setData(topic.icons);
        groupWrapper.setTitle(topic.title);

        groupWrapper.getBase().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.track();
                final String token = UserSession.getCurrent().getToken();
                final String category = topic.id;

                // click group callback
                AppStateChecker.recordOpen();

                showCategory(null);
            }
        });
    }
}
