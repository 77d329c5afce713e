/*
 * Builds a navigation drawer. setupDrawer fills a ListView with menu entries taken from three
 * parallel resource arrays, and it wires a DrawerLayout listener that slides the content frame and
 * runs a deferred action when the drawer closes. MenuAdapter draws each entry as a section header,
 * a user profile header or a plain row, chosen by the item's id, and reuses recycled views through
 * holder objects stored as view tags. selectItem checks one entry and asks the adapter to re-read
 * "new" badges from CacheStore; this can also start a throttled network fetch, whose response
 * re-reads the badges on the UI thread. lockDrawer and unlockDrawer switch whether the drawer can
 * be opened.
 */
package com.melvodor.libnakamap.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AppStateChecker;
import com.melvodor.nakamap.sdk.Analytics;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.SessionStore;
import com.melvodor.nakamap.sdk.UserSession;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class MenuDrawer {

    /**
     * One drawer entry. iconRes, label and id are fixed at construction, while newBadge and
     * checked are display state that the adapter rewrites in place before each redraw.
     */
    public static final class MenuItem {
        public final int iconRes;
        public final String label;
        /**
         * An id of 0 marks a section header and the profile id selects the header layout; any
         * other value gives an ordinary row (see getItemViewType).
         */
        public final int id;
        public boolean newBadge;
        public boolean checked;

        public MenuItem(int res, String label, final int id) {
            this.iconRes = res;
            this.label = label;
            this.id = id;
            this.newBadge = false;
            this.checked = false;
        }
    }

    /**
     * Layout that draws its contents shifted right in proportion to how far the drawer is open.
     * Only the drawing moves; the layout bounds of the children stay the same.
     */
    public static class ContentFrame extends LinearLayout {
        /**
         * Largest horizontal shift in pixels, reached when the slide percentage is 1.
         */
        private int slideDistance;
        private int offsetX;

        public ContentFrame(Context context) {
            super(context);
            init();
        }

        public ContentFrame(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            // LinearLayout skips onDraw by default, so this flag must be cleared or the
            // translation below never runs.
            setWillNotDraw(false);

            slideDistance = getResources().getDimensionPixelSize(
                    ResourceLookup.getResourceId("dimen", "lobi_margin_extra_large"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.translate(offsetX, 0);
            super.onDraw(canvas);
        }

        /**
         * percentage is the drawer slide offset from 0 to 1. For example, a slideDistance of 48 at
         * 0.5 gives offsetX = round(24.0) = 24. invalidate schedules a redraw so onDraw applies
         * the new offset.
         */
        public void setOffset(float percentage) {
            offsetX = Math.round(slideDistance * percentage);
            invalidate();
        }
    }

    /**
     * Holder for the profile header layout, view type 3.
     */
    public static final class UserHeaderHolder extends BaseHolder {
        final ImageLoaderView icon;
        final TextView name;
        final View settingButton;

        UserHeaderHolder(View virw, final View.OnClickListener clickListener) {
            // 3 matches the type that getItemViewType returns for the profile entry.
            super(3);
            icon = (ImageLoaderView) virw.findViewById(ResourceLookup.getResourceId("id", "lobi_menu_drawer_user_icon"));
            name = (TextView) virw.findViewById(ResourceLookup.getResourceId("id", "lobi_menu_drawer_user_name"));
            settingButton = virw.findViewById(ResourceLookup.getResourceId("id", "lobi_popup_menu_setting"));
            // With a null listener the settings button is left without a click handler.
            if (clickListener != null) {
                settingButton.setOnClickListener(clickListener);
            }

            // Extend setting Button's touch area
            final int margin = virw.getResources().getDimensionPixelSize(ResourceLookup.getResourceId("dimen", "lobi_margin_highest"));
            // The enlarged hit area goes on the grandparent because a TouchDelegate's rectangle is
            // given in its host's coordinates, and settingParent's hit rect is measured in its
            // parent's (header's) coordinates.
            final View settingParent = (View) settingButton.getParent();
            final View header = (View) settingParent.getParent();
            // Posted so it runs after layout; before layout, getHitRect would give an empty
            // rectangle at the origin.
            header.post(new Runnable() {
                @Override
                public final void run() {
                    Rect parentHitRect = new Rect();
                    settingParent.getHitRect(parentHitRect);
                    // Grows the rectangle by margin on every side. For example, a 40×40 area with
                    // a margin of 16 becomes 72×72.
                    parentHitRect.top -= margin;
                    parentHitRect.left -= margin;
                    parentHitRect.right += margin;
                    parentHitRect.bottom += margin;
                    // Touches inside the grown rectangle are forwarded to settingParent, not to
                    // the button itself. A view holds a single delegate, so this replaces any
                    // earlier one on header.
                    TouchDelegate delegate = new TouchDelegate(parentHitRect, settingParent);
                    header.setTouchDelegate(delegate);
                }
            });
        }
    }

    /**
     * Holder for section headers, view type 0.
     */
    public static final class SectionHolder extends BaseHolder {
        final TextView text;

        SectionHolder(View view) {
            super(0);
            text = (TextView) view.findViewById(ResourceLookup.getResourceId("id", "lobi_section_view_text"));
        }
    }

    /**
     * Holder for ordinary rows, view type 1. It takes the row's parts by index, so the item layout
     * must put the icon, the one-line text and the badge image at indexes 0, 1 and 2.
     */
    public static final class ItemHolder extends BaseHolder {
        final CheckableIcon icon;
        final TextView label;
        final ImageView newMark;

        ItemHolder(ListRow row) {
            super(1);
            icon = (CheckableIcon) row.getComponent(0);
            label = (TextView) ((ListRow.OneLine) row.getComponent(1)).findViewById(ResourceLookup.getResourceId("id", "lobi_line_0"));
            newMark = (ImageView) row.getComponent(2);
            // The badge image is set once here; getView only switches its visibility.
            newMark.setImageResource(ResourceLookup.getResourceId("drawable", "lobi_icn_new"));
        }
    }

    /**
     * Base for the holders stored as view tags. viewType records which layout the holder belongs
     * to, and menuId is rewritten on each bind with the id of the item shown.
     */
    public static class BaseHolder {
        public final int viewType;

        BaseHolder(int viewType) {
            this.viewType = viewType;
        }

        public int menuId;
    }

    /**
     * Adapter over the MenuItem list. setupDrawer adds the items after construction; their
     * newBadge and checked flags are changed in place and then published with
     * notifyDataSetChanged.
     */
    public static final class MenuAdapter extends ArrayAdapter<MenuItem> {
        private final LayoutInflater inflater;
        /**
         * Attached to each profile header's settings button when that header's holder is created.
         */
        private View.OnClickListener settingsClickListener;
        /**
         * Last non-null user passed to updateSelection. Until one arrives, the profile header is
         * inflated but left unbound.
         */
        private UserValue user;

        public MenuAdapter(Context context, View.OnClickListener listener) {
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
            this.settingsClickListener = listener;
            // Held weakly so the adapter does not keep the Activity alive. updateSelection casts
            // it back to Activity, so the context must be an Activity.
            this.contextRef = new WeakReference<Context>(context);
        }

        /**
         * Rewrites every item's newBadge from cached flags. Each known menu id maps to a
         * CacheStore space and field. The stamp store defaults to true when nothing is cached and
         * the others default to false. Unknown ids get a null field and end as false without a
         * lookup. Ends with notifyDataSetChanged so the list rebinds.
         */
        final void refreshNewMarks() {
            for (int i = 0; i < getCount(); i++) {
                MenuItem item = getItem(i);

                String space;
                String field;
                boolean defaultValue;

                if (item.id == ResourceLookup.getResourceId("id", "lobi_popup_menu_stamp_store")) {
                    space = "VERSION";
                    field = "NEW_STAMPS_AVAILAVLE";
                    defaultValue = true;
                } else if (item.id == ResourceLookup.getResourceId("id", "lobi_popup_menu_game_ranking")) {
                    space = "AD_VERSION";
                    field = "NEW_GAME_RANKING_AVAILABLE";
                    defaultValue = false;
                } else if (item.id == ResourceLookup.getResourceId("id", "lobi_popup_menu_reservation")) {
                    space = "AD_VERSION";
                    field = "NEW_RESERVATION_AVAILABLE";
                    defaultValue = false;
                } else if (item.id == ResourceLookup.getResourceId("id", "lobi_popup_menu_perk_list")) {
                    space = "AD_VERSION";
                    field = "NEW_PERK_AVAILABLE";
                    defaultValue = false;
                } else {
                    // don't show marks at other positions
                    space = "AD_VERSION";
                    field = null;
                    defaultValue = false;
                }

                if (field != null) {
                    // The cached value is cast to Boolean, so whatever is stored under that field
                    // must be a Boolean.
                    defaultValue = (Boolean) CacheStore.getValue(space, field, defaultValue);
                }
                item.newBadge = defaultValue;
            }

            notifyDataSetChanged();
        }

        private WeakReference<Context> contextRef;

        /**
         * Checks only the item whose id equals itemId, or none if no id matches, keeps a new user
         * if one is given, then rebinds. When valuesUpdated is true it also refreshes the badges
         * and may start a background fetch.
         */
        public final void updateSelection(final int itemId, UserValue user, boolean valuesUpdated) {
            for (int i = 0; i < getCount(); ++i) {
                MenuItem item = getItem(i);
                item.checked = (itemId == item.id);
            }

            if (user != null) {
                this.user = user;
            }

            // refreshNewMarks already calls notifyDataSetChanged, so each branch triggers exactly
            // one rebind.
            if (valuesUpdated) {
                refreshNewMarks();
            } else {
                notifyDataSetChanged();
            }

            // updating new-marks (don't call many times in the same time)
            final Activity activity = (Activity) contextRef.get();
            long now = System.currentTimeMillis();
            // A fetch happens only if the Activity is still alive, the caller asked for one, and
            // more than 3000 ms have passed since the last fetch. For example, calls at t=0 and
            // t=2500 ms send one request; a third call at t=3100 ms sends another.
            if (activity != null && valuesUpdated && now - lastFetchTime > 3000) {

                // The time is recorded before the request, so the 3-second window starts even if
                // the call then fails.
                lastFetchTime = now;
                // Defaults to 0 when nothing is cached. The value is cast to Long, so the stored
                // value must be a Long.
                long lastAccessedEpoch = (Long) CacheStore.getValue("AD_VERSION", "LAST_FETCHED_AT", 0l);
                Map<String, String> params = new HashMap<String, String>();
                String token = SessionStore.getToken();

                params.put("token", token);
                params.put("last_accessed_epoch", String.valueOf(lastAccessedEpoch));
                NakamapApi.getNewAd(
                        params,
                        new NakamapApi.BaseCallback<ApiResponses.NewAdResponse>(activity) {

                            // On either kind of error the badges stay as they were last read from
                            // CacheStore.
                            @Override
                            public void onError(int errorCode, String message) {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onResponse(ApiResponses.NewAdResponse response) {
                                // Only a non-null adVersion is saved and leads to a UI refresh.
                                if (response.adVersion != null) {
                                    SessionStore.saveAdVersion(response.adVersion);
                                    // need to run on UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity owner = (Activity) context;
                                            if (owner != null) {
                                                refreshNewMarks();
                                                // The action bar's menu button has its own new mark,
                                                // refreshed here along with the list badges. It is
                                                // skipped if the bar is missing or shows other
                                                // content.
                                                ActionBar actionBar = (ActionBar) owner.findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar"));
                                                if (actionBar != null && actionBar.getContent() instanceof ActionBar.MenuButtonContent) {
                                                    ((ActionBar.MenuButtonContent) actionBar.getContent()).refreshNewMark();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        }

        /**
         * Static, so the 3-second throttle is shared by every MenuAdapter in the process, not kept
         * per drawer.
         */
        private static long lastFetchTime = 0;

        @Override
        public final boolean areAllItemsEnabled() {
            // Section headers are disabled, so the list must not assume every row can be clicked.
            return false;
        }

        @Override
        public final int getViewTypeCount() {
            // getItemViewType returns 0, 1 or 3, and the count must be greater than the largest
            // type because ListView indexes its recycled views by type.
            return 4; // section, profile, item
        }

        @Override
        public final boolean isEnabled(int position) {
            // Section headers (type 0) cannot be clicked; every other row defers to ArrayAdapter.
            return (getItemViewType(position) == 0) ? false : super.isEnabled(position);
        }

        @Override
        public final int getItemViewType(int position) {
            MenuItem item = getItem(position);
            // Id 0 is tested first, so a section header is never given the profile layout.
            if (item.id == 0) {
                return 0;
            } else if (item.id == ResourceLookup.getResourceId("id", "lobi_popup_menu_profile")) {
                return 3;
            } else {
                return 1;
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            switch (getItemViewType(position)) {
                case 0: {
                    LinearLayout vv = (LinearLayout) convertView;
                    if (vv == null) {
                        vv = (LinearLayout) inflater.inflate(ResourceLookup.getResourceId("layout", "lobi_menu_drawer_section_header"), null, false);
                        SectionHolder holder = new SectionHolder(vv);
                        vv.setTag(holder);
                    }

                    view = vv;
                    SectionHolder holder = (SectionHolder) vv.getTag();
                    MenuItem item = getItem(position);

                    // Only the section at position 1 hides its extra padding. The visibility is
                    // set again on every bind because a recycled view keeps its previous state.
                    if (position == 1) {
                        vv.findViewById(ResourceLookup.getResourceId("id", "lobi_section_extra_padding")).setVisibility(View.GONE);
                    } else {
                        vv.findViewById(ResourceLookup.getResourceId("id", "lobi_section_extra_padding")).setVisibility(View.VISIBLE);
                    }

                    holder.text.setText(item.label);
                }
                break;
                case 1: {
                    ListRow row = (ListRow) convertView;
                    if (row == null) {
                        row = (ListRow) inflater.inflate(ResourceLookup.getResourceId("layout", "lobi_menu_drawer_item"), null, false);
                        ItemHolder vh = new ItemHolder(row);
                        row.setTag(vh);
                    }

                    view = row;
                    MenuItem item = getItem(position);
                    ItemHolder holder = (ItemHolder) row.getTag();
                    // The icon is set as the background, whose drawable state follows
                    // CheckableIcon's checked and pressed states.
                    holder.icon.setBackgroundResource(item.iconRes);
                    holder.label.setText(item.label);
                    holder.newMark.setVisibility(item.newBadge ? View.VISIBLE : View.GONE);
                    holder.menuId = item.id;
                    // Both branches set a color, so a recycled row never keeps an earlier
                    // highlight.
                    row.setBackgroundResource(item.checked ? ResourceLookup.getResourceId("color", "lobi_menu_drawer_row_background_checked") : ResourceLookup.getResourceId("color", "lobi_menu_drawer_background"));
                }
                break;
                case 3: {
                    FrameLayout frame = (FrameLayout) convertView;
                    if (frame == null) {
                        frame = (FrameLayout) inflater.inflate(ResourceLookup.getResourceId("layout", "lobi_menu_drawer_header"), null, false);
                        UserHeaderHolder vh = new UserHeaderHolder(frame, settingsClickListener);
                        frame.setTag(vh);
                    }
                    view = frame;

                    // With no user yet, the header is returned unbound, including its background.
                    if (user != null) {
                        MenuItem item = getItem(position);
                        UserHeaderHolder holder = (UserHeaderHolder) frame.getTag();
                        holder.icon.loadImage(user.getIcon());
                        holder.name.setText(user.getName());
                        holder.menuId = item.id;
                        frame.setBackgroundResource(item.checked ? ResourceLookup.getResourceId("color", "lobi_menu_drawer_row_background_checked") : ResourceLookup.getResourceId("color", "lobi_menu_drawer_background"));
                    }
                }
                break;
            }
            return view;
        }
    }

    /**
     * ImageView that adds state_checked to its drawable state when checked, or state_pressed when
     * pressed and not checked, so state-list drawables can respond to either.
     */
    public static class CheckableIcon extends ImageView implements Checkable {
        public CheckableIcon(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private boolean checked = false;

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            // refreshDrawableState makes onCreateDrawableState run again; without it the look
            // would not change until some other state change.
            refreshDrawableState();
        }

        private static final int[] CHECKED_STATE_SET = new int[]{
                android.R.attr.state_checked
        };

        private static final int[] PRESSED_STATE_SET = new int[]{
                android.R.attr.state_pressed
        };

        @Override
        public int[] onCreateDrawableState(int extraSpace) {
            final int[] drawableState;
            if (isChecked()) {
                // One extra slot is reserved for the state that mergeDrawableStates writes into.
                drawableState = super.onCreateDrawableState(extraSpace + 1);
                mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            } else if (isPressed()) {
                drawableState = super.onCreateDrawableState(extraSpace + 1);
                mergeDrawableStates(drawableState, PRESSED_STATE_SET);
            } else {
                drawableState = super.onCreateDrawableState(extraSpace);
            }
            return drawableState;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }

    /**
     * Sets up the drawer list and the DrawerLayout listener, then returns container. content must
     * be a ContentFrame because it is cast here and on each slide, and container must hold a
     * ListView with the menu_drawer id.
     */
    public static final DrawerLayout setupDrawer(Activity activity, final DrawerLayout container, final ViewGroup content) {

        ListView drawer = (ListView) container.findViewById(ResourceLookup.getResourceId("id", "menu_drawer"));

        // This one listener is the item-click handler, the settings-button click handler and the
        // holder of an action deferred until the drawer closes.
        final AppStateChecker.MenuListener listener = new AppStateChecker.MenuListener(container, (ContentFrame) content);
        container.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            // slideOffset runs from 0 when closed to 1 when fully open and sets the content shift.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                ((ContentFrame) content).setOffset(slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // show dot-mark until user read items.
                // discard mark after this call even if user haven't read it.
                boolean newMark = (Boolean) CacheStore.getValue("VERSION", "NEW_MARK_ON_MENU", true);
                // The dot on the menu button is shown once. The flag is cleared on the first open,
                // so later opens skip this block. This block expects an action bar showing
                // MenuButtonContent.
                if (newMark) {
                    CacheStore.putValue("VERSION", "NEW_MARK_ON_MENU", false);
                    ActionBar actionBar = (ActionBar) container.findViewById(ResourceLookup.getResourceId("id", "lobi_action_bar"));
                    ActionBar.MenuButtonContent menuContent = (ActionBar.MenuButtonContent) actionBar.getContent();
                    menuContent.refreshNewMark();
                    Analytics.track();
                }

                Analytics.track();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The close is tracked only when no action is pending; then any pending action
                // runs and the drawer is unlocked.
                boolean hasPendingAction = listener.hasPendingAction();
                if (!hasPendingAction) {
                    Analytics.track();
                }

                listener.runPendingAction();
                // Unlocks on every close, which undoes an earlier lockDrawer.
                container.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

        drawer.setFooterDividersEnabled(false);
        MenuAdapter adapater = new MenuAdapter(activity, listener);
        Resources res = activity.getResources();
        // The three arrays run in parallel: entry i of the icons, labels and ids makes one
        // MenuItem. The label count drives the loop, so icons and ids need at least as many
        // entries. An entry without a resource reads as 0, and an id of 0 makes a section header.
        TypedArray icons = res.obtainTypedArray(ResourceLookup.getResourceId("array", "lobi_list_popup_window_icon"));
        String[] labels = res.getStringArray(ResourceLookup.getResourceId("array", "lobi_list_popup_window_label"));
        TypedArray ids = res.obtainTypedArray(ResourceLookup.getResourceId("array", "lobi_list_popup_window_id"));

        for (int i = 0; i < labels.length; ++i) {
            adapater.add(new MenuItem(icons.getResourceId(i, 0), labels[i], ids.getResourceId(i, 0)));
        }

        // TypedArrays must be recycled after use; the String array needs no release.
        icons.recycle();
        ids.recycle();

        drawer.setAdapter(adapater);
        // A transparent selector leaves the adapter's background colors as the only sign of
        // selection.
        drawer.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Single-choice mode lets selectItem mark one position with setItemChecked.
        drawer.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        drawer.setOnItemClickListener(listener);
        return container;
    }

    /**
     * Lets the user open the drawer by swipe again after lockDrawer.
     */
    public static final void unlockDrawer(DrawerLayout activateNavigationDrawer) {
        activateNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Marks the entry with itemId as checked in both the ListView and the adapter's items, binds
     * the current session user to the header, and always asks for a badge refresh.
     */
    public static final void selectItem(DrawerLayout drawer, int itemId) {
        ListView list = (ListView) drawer
                .findViewById(ResourceLookup.getResourceId("id", "menu_drawer"));
        MenuAdapter adapter = (MenuAdapter) list.getAdapter();

        UserValue user = UserSession.getCurrentUser();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.getItem(i).id == itemId) {
                // The loop does not stop at the first match; with duplicate ids, single-choice
                // mode keeps the last matching position.
                list.setItemChecked(i, true);
            }
        }

        // Passing true refreshes the badges and allows the throttled fetch.
        adapter.updateSelection(itemId, user, true);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer closed and blocks swipes until it is unlocked.
     */
    public static final void lockDrawer(DrawerLayout activateNavigationDrawer) {
        activateNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
