/*
 * Shows a user's profile and lets the viewer act on it: edit their own profile and pictures, start
 * a one-to-one chat, add or remove a contact, add the user to a group, or kick, block or report
 * them. The static startProfile helpers build the launch extras, and onCreate turns them into
 * ProfileFragment arguments, including whether the target is one of the device's own accounts.
 * Each onResume reloads the profile, and ProfileLoadCallback sets up the add-friend controls and
 * calls the fragment's bindProfile. Picture changes pass the picture type, token and user uid
 * through CacheStore "PROFILE" entries, which the fragment writes and onActivityResult reads back
 * to crop and upload.
 */
package com.melvodor.libnakamap.activity.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.AdComponent;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.CustomLargeButton;
import com.melvodor.libnakamap.components.CustomTextView;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.MenuDrawer;
import com.melvodor.libnakamap.components.ProfileCover;
import com.melvodor.libnakamap.components.SectionView;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupPermissionValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.Analytics;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.ConfirmDialog;
import com.melvodor.nakamap.sdk.GroupDetailHelper;
import com.melvodor.nakamap.sdk.GroupDetailList;
import com.melvodor.nakamap.sdk.ImageCropper;
import com.melvodor.nakamap.sdk.ImageCropper.CropResult;
import com.melvodor.nakamap.sdk.LinkFactory;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.NakamapApi.BaseCallback;
import com.melvodor.nakamap.sdk.NameFormatter;
import com.melvodor.nakamap.sdk.ProfileData;
import com.melvodor.nakamap.sdk.ProfileUpdateReceiver;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TimeFormatter;
import com.melvodor.nakamap.sdk.UserSession;
import com.melvodor.nakamap.sdk.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts one ProfileFragment in the lobi_fragment container. The fragment and the callbacks reach
 * it again through getSupportFragmentManager lookups of that id, never through a held reference.
 * fromMenu decides the screen's frame: a menu action bar with a working drawer, or a back action
 * bar with the drawer locked.
 */
public class ProfileActivity extends FragmentActivity {
    private ActionBar actionBar;
    /**
     * Stays null unless onCreate creates it for another user's profile. The fragment reads it
     * through getActionBarButtonTrash when it binds the cover and attaches the block/report menu
     * to it.
     */
    public ActionBar.Button trashButton;

    /**
     * Registered for ConfirmDialog.ACTION in onResume and unregistered in onPause. Both finish and
     * onDestroy release it. Its static getImageUri gives the target uri for camera crops in
     * onActivityResult.
     */
    private final ProfileUpdateReceiver updateReceiver = new ProfileUpdateReceiver(this);
    /**
     * Copied from EXTRA_FROM_MENU in onCreate. finish reads it to turn off the closing transition
     * for menu launches.
     */
    private boolean fromMenu;

    public AdComponent adComponent;
    /**
     * Assigned only for menu launches, by MenuDrawer.setupDrawer in onCreate. The menu button,
     * onResume and onStop use it only under that same menu-launch condition.
     */
    DrawerLayout drawerLayout;
    /**
     * Started in onCreate just before the ad loads, and stopped in both finish and onDestroy.
     */
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);

    /**
     * Completes the block request from the cover's action menu. When the server answers, it
     * dismisses the loading dialog and closes the profile, and it does not read the response.
     * setProgressDialog must be called before the request is sent, because onResponse dismisses
     * that dialog.
     */
    static final class AddBlockingCallback extends BaseCallback {

        final Activity activity;
        LoadingDialog progressDialog;

        AddBlockingCallback(final Activity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Keeps the dialog for onResponse to dismiss and also passes it to BaseCallback through
         * setProgress. The other callbacks with a setProgressDialog method below use the same
         * pair.
         */
        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(final Object response) {
            // The dismissal and finish both touch the UI, so they are posted through
            // runOnUiThread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    activity.finish();
                }

            });
        }

    }

    /**
     * Completes the add-contact request from the fragment's add-friend dialog. On success it first
     * writes -1L to the UserSession UPDATE_AT entry for GET_ME_CONTACTS. It then lets
     * ContactActionCallback restyle the button and show the lobi_added_to_contacts toast.
     */
    static final class AddToContactsCallback extends ContactActionCallback<ApiResponses.AddContactResponse> {

        public AddToContactsCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected int getMessageResId() {
            return ResourceLookup.getId("string", "lobi_added_to_contacts");
        }

        @Override
        public void onResponse(ApiResponses.AddContactResponse response) {
            if (response.success) {
                UserSession.setValue("UPDATE_AT", "GET_ME_CONTACTS", -1L);
            }
            super.onResponse(response);
        }

        @Override
        protected boolean isSuccess(ApiResponses.AddContactResponse response) {
            return response.success;
        }
    }

    /**
     * Holds the success handling shared by adding a contact and adding a group member. Subclasses
     * supply the success test and the toast message. This class hides the add-to-group container
     * and turns the add-friend button to its green is-friend look. When isSuccess returns false,
     * this method itself changes nothing on screen.
     */
    abstract static class ContactActionCallback<T> extends BaseCallback<T> {

        final Activity activity;

        public ContactActionCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onResponse(final T response) {
            // BaseCallback's handling runs first for every response, successful or not, before the
            // success check below.
            super.onResponse(response);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isSuccess(response)) {
                        // Both views are looked up in the activity layout. The container is
                        // hidden, and the button gets the same green lobi_profile_is_friend look
                        // and on state that ProfileLoadCallback gives an existing contact.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                final FrameLayout vAddFriendContainer = (FrameLayout) activity.findViewById(ResourceLookup.getId("id",
                                        "lobi_profile_profile_activity_add_friend_container"));
                                vAddFriendContainer.setVisibility(View.GONE);
                                final CustomLargeButton vAddFriendButton = (CustomLargeButton) activity.findViewById(ResourceLookup.getId("id",
                                        "lobi_profile_profile_activity_add_friend_button"));

                                vAddFriendButton.setBackground(ResourceLookup.getId("drawable", "lobi_button_l_green_selector"));
                                vAddFriendButton.setIcon(ResourceLookup.getId("drawable", "lobi_icn_btn_accept"));
                                vAddFriendButton.setLabel(ResourceLookup.getId("color", "lobi_white"), activity.getString(ResourceLookup.getId("string", "lobi_profile_is_friend")));
                                vAddFriendButton.turnOn();
                            }

                        });
                        // context is the field inherited from BaseCallback. The message id comes
                        // from the subclass, for example lobi_added_to_group for
                        // AddToGroupCallback.
                        Toast.makeText(context, getMessageResId(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Returns the string resource id shown in the success toast.
         */
        protected abstract int getMessageResId();

        /**
         * Decides whether a response counts as a success. The button restyle and the toast happen
         * only when this returns true.
         */
        protected abstract boolean isSuccess(T response);

    }

    /**
     * Completes the addGroupMembers request sent from the add-to-group container. Success is the
     * response's success flag, and the toast uses lobi_added_to_group. Unlike
     * AddToContactsCallback, it writes no UserSession value.
     */
    static final class AddToGroupCallback extends ContactActionCallback<ApiResponses.AddToGroupResponse> {

        public AddToGroupCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected int getMessageResId() {
            return ResourceLookup.getId("string", "lobi_added_to_group");
        }

        @Override
        protected boolean isSuccess(ApiResponses.AddToGroupResponse response) {
            return response.success;
        }
    }

    /**
     * Completes a cover upload started in onActivityResult. It does not read the response. It
     * dismisses the dialog and calls getUserImages, so the cover is fetched again and rebound from
     * the server. userUid must be set before the request, from the PROFILE USER_UID cache entry.
     * With a null uid, getUserImages does nothing.
     */
    static final class CoverUploadCallback extends BaseCallback {

        final ProfileActivity activity;
        LoadingDialog progressDialog;
        String userUid;

        CoverUploadCallback(ProfileActivity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(Object response) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    activity.getUserImages(userUid);
                }

            });
        }

    }

    /**
     * Completes an icon upload. The new icon from the response is copied, through a
     * UserValue.Builder, into the session's stored user for userUid, and UserSession.updateUser
     * saves the result. A profile_updated broadcast follows. The cover is then fetched again and
     * rebound as in CoverUploadCallback.
     */
    static final class IconUploadCallback extends BaseCallback {

        final ProfileActivity activity;
        LoadingDialog progressDialog;
        String userUid;

        IconUploadCallback(ProfileActivity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(Object result) {
            ApiResponses.ProfileUpdateResponse response = (ApiResponses.ProfileUpdateResponse) result;
            UserValue user = UserSession.findUser(userUid);
            UserValue.Builder builder = new UserValue.Builder(user);
            builder.icon = response.icon;
            UserValue updatedUser = builder.build();
            UserSession.updateUser(updatedUser);
            // The broadcast goes out only after UserSession holds the updated user, so any
            // receiver that reads the session sees the new icon.
            NakamapBroadcastManager.getInstance(activity).sendBroadcast(new Intent("profile_updated"));
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    activity.getUserImages(userUid);
                }

            });
        }

    }

    /**
     * Completes kickGroupMember from the action menu. The profile closes after the reply, and the
     * response is not read.
     */
    static final class KickMemberCallback extends BaseCallback {

        final Activity activity;
        LoadingDialog progressDialog;

        public KickMemberCallback(final Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(Object response) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    activity.finish();
                }

            });
        }

    }

    /**
     * Handles the getGroup reply for a tapped public-group row. The group is converted with
     * GroupDetailHelper.toGroupDetail, cached for the current user, and opened at /chat. When the
     * conversion returns null, the dialog is dismissed and nothing opens.
     */
    static final class OpenChatCallback extends BaseCallback {

        private final Activity activity;
        LoadingDialog progressDialog;

        public OpenChatCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(final Object result) {
            final ApiResponses.GroupCreateResponse response = (ApiResponses.GroupCreateResponse) result;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();

                    GroupDetailValue groupDetail = GroupDetailHelper.toGroupDetail(response.group);

                    if (groupDetail != null) {
                        // add to cache
                        UserValue user = UserSession.getCurrentUser();
                        CacheStore.saveGroupDetail(groupDetail, user.getUid());

                        Bundle args = new Bundle();
                        args.putString("path", "/chat");
                        args.putString("streamHost", groupDetail.getStreamHost());
                        args.putString("gid", groupDetail.getUid());
                        // Besides the gid and stream host, which CreateChatCallback also sends,
                        // this route passes the converted detail as a parcel under
                        // GroupDetailValue.
                        args.putParcelable("GroupDetailValue", groupDetail);
                        Navigator.open(args);
                    }

                }

            });

        }

    }

    /**
     * Handles the getUserV2 reply requested on every onResume. Each of the two error overloads
     * lets BaseCallback handle the error first and then finishes the activity on the UI thread, so
     * a failed load ends the profile screen.
     */
    static final class ProfileLoadCallback extends BaseCallback {

        final ProfileActivity activity;
        UserValue currentUser;
        LoadingDialog progressDialog;

        public ProfileLoadCallback(ProfileActivity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onError(int code, String message) {
            super.onError(code, message);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.finish();
                }

            });
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.finish();
                }

            });
        }

        /**
         * The launch extras are read directly and must be present. A non-empty
         * EXTRA_GROUP_UID_TO_ADD, set by startProfileFromContactList, shows the add-to-group
         * container. Otherwise the add-friend button is shown for users who are not one of the
         * device's accounts.
         */
        @Override
        public void onResponse(Object result) {
            final ApiResponses.UserInfoResponse response = (ApiResponses.UserInfoResponse) result;
            Bundle extras = activity.getIntent().getExtras();
            final String groupUidToAdd = extras.getString("EXTRA_GROUP_UID_TO_ADD");

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    final FrameLayout vAddFriendContainer = (FrameLayout) activity.findViewById(ResourceLookup.getId("id",
                            "lobi_profile_profile_activity_add_friend_container"));
                    // Everything below, including binding the fragment, runs only when the
                    // add-friend container is found in the activity layout.
                    if (vAddFriendContainer != null) {
                        List<UserValue> myUsers = UserSession.getMyUsers();
                        if (!TextUtils.isEmpty(groupUidToAdd)) {
                            vAddFriendContainer.setVisibility(View.VISIBLE);
                        } else {
                            // The device's own accounts (UserValue equality) get no add-friend
                            // button.
                            if (!myUsers.contains(response.profile.user)) {
                                final CustomLargeButton vAddFriendButton = (CustomLargeButton) activity.findViewById(ResourceLookup.getId("id",
                                        "lobi_profile_profile_activity_add_friend_button"));
                                vAddFriendButton.setVisibility(View.VISIBLE);
                                // A contactedDate of -1L selects the white lobi_add_to_friends
                                // look with the button off. Any other value selects the green
                                // is-friend look with the button on. The add-friend dialog in
                                // onCreateView reads this on/off state to choose between adding
                                // and removing.
                                if (response.profile.user.getContactedDate() == -1L) {
                                    vAddFriendButton.setBackground(ResourceLookup.getId("drawable", "lobi_button_l_white_selector"));
                                    vAddFriendButton.setIcon(ResourceLookup.getId("drawable", "lobi_icn_btn_addfriend"));
                                    vAddFriendButton.setLabel(ResourceLookup.getId("color", "lobi_black"), activity.getString(ResourceLookup.getId("string", "lobi_add_to_friends")));
                                    vAddFriendButton.turnOff();
                                } else {
                                    vAddFriendButton.setBackground(ResourceLookup.getId("drawable", "lobi_button_l_green_selector"));
                                    vAddFriendButton.setIcon(ResourceLookup.getId("drawable", "lobi_icn_btn_accept"));
                                    vAddFriendButton.setLabel(ResourceLookup.getId("color", "lobi_white"), activity.getString(ResourceLookup.getId("string", "lobi_profile_is_friend")));
                                    vAddFriendButton.turnOn();
                                }
                            }
                        }
                        // The fragment is looked up at reply time rather than held. A reply that
                        // arrives after the fragment is gone is skipped by the null check.
                        ProfileFragment profileFragment = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(ResourceLookup.getId("id", "lobi_fragment"));
                        if (profileFragment != null) {
                            profileFragment.bindProfile(response.profile);
                        }
                    }
                }

            });
        }

    }

    /**
     * Draws the target user's profile and wires its controls. Everything it needs comes from the
     * ARGS_* arguments set by newInstance. onCreateView fills in what those arguments allow, and
     * bindProfile, called by ProfileLoadCallback once the server answers, refreshes the cover and
     * the public groups. getUserImages also calls bindCover on its own after a picture upload.
     */
    public static final class ProfileFragment extends Fragment {
        /**
         * ARGS_IS_ME controls the edit, picture-change and chat-hiding behaviour, and
         * ARGS_CAN_KICK adds the remove-member menu item. groupUid may be null, because onCreate
         * passes null when no EXTRA_GROUP_UID was given.
         */
        public final static ProfileFragment newInstance(UserValue currentUser, UserValue targetUser, boolean isMe,
                String groupUid, boolean canKick) {
            final ProfileFragment fragment = new ProfileFragment();
            final Bundle args = new Bundle();
            args.putParcelable("ARGS_CURRENT_USER", currentUser);
            args.putParcelable("ARGS_TARGET_USER", targetUser);
            args.putBoolean("ARGS_IS_ME", isMe);
            args.putString("ARGS_GROUP_UID", groupUid);
            args.putBoolean("ARGS_CAN_KICK", canKick);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Used by the start-chat button to build the contact that StartChatCallback caches once
         * the one-to-one group exists.
         */
        public static UserContactValue toContactValue(UserValue value) {
            return new UserContactValue(value.getUid(), value.getName(), value.getDescription(), value.getIcon(), value.getContactsCount(), 1, value.getContactedDate());
        }

        /**
         * Fills one inflated lobi_group_public_list_item row, and makes a tap on it fetch the
         * group and open its chat. PublicGroupsCallback passes showVisibility true with each
         * group's visibility code for one's own groups. Rows for other users get false and null,
         * so their visibility row keeps its layout state.
         */
        public final void bindGroupItem(final View view, final GroupDetailValue groupDetail, boolean showVisibility, String visibility) {
            FramedImageLoader vIcon = (FramedImageLoader) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_icon"));
            TextView vTitle = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_title"));
            TextView vNumber = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_member_number"));
            TextView vTime = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_time"));
            ImageView vOwner = (ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_item_leader"));
            ImageView vOfficial = (ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_item_is_official"));
            ImageView vAuthorized = (ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_item_is_authorized"));

            vIcon.loadImage(groupDetail.getIcon());
            vTitle.setText(NameFormatter.format(getActivity(), groupDetail.getName()));
            vTime.setText(TimeFormatter.format(groupDetail.getLastUpdatedAt()));
            vNumber.setText(String.valueOf(groupDetail.getMemberCount()));

            vOfficial.setVisibility(groupDetail.isOfficial() ? View.VISIBLE : View.GONE);
            vAuthorized.setVisibility(groupDetail.isAuthorized() ? View.VISIBLE : View.GONE);

            // A type of "mine" shows the leader badge, and any other type hides it. equals is
            // called on the type itself, so getType must not return null.
            if (groupDetail.getType().equals("mine")) {
                vOwner.setVisibility(View.VISIBLE);
                vOwner.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_group_leader"));
            } else {
                vOwner.setVisibility(View.GONE);
            }

            if (showVisibility) {
                ((LinearLayout) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility"))).setVisibility(View.VISIBLE);

                // The codes "0", "1" and "2" pick the private, friends and public icon, colour and
                // label. Any other code leaves the visibility row shown with whatever the layout
                // already holds.
                if ("0".equals(visibility)) {
                    ImageView visibilityImg = (ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_image"));
                    visibilityImg.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_private"));
                    TextView visibilityTxt = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_text"));
                    visibilityTxt.setTextColor(view.getContext().getResources().getColor(ResourceLookup.getId("color", "lobi_gray")));
                    visibilityTxt.setText(ResourceLookup.getId("string", "lobi_visibility_private"));
                } else if ("1".equals(visibility)) {
                    ImageView visibilityImg = (ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_image"));
                    visibilityImg.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_firend"));
                    TextView visibilityTxt = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_text"));
                    visibilityTxt
                            .setTextColor(view.getContext().getResources().getColor(ResourceLookup.getId("color", "lobi_blue_groups_visibility")));
                    visibilityTxt.setText(ResourceLookup.getId("string", "lobi_visibility_friends"));
                } else if ("2".equals(visibility)) {
                    ImageView visibilityImg = (ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_image"));
                    visibilityImg.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_public"));
                    TextView visibilityTxt = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_text"));
                    visibilityTxt
                            .setTextColor(view.getContext().getResources().getColor(ResourceLookup.getId("color", "lobi_green_groups_visibility")));
                    visibilityTxt.setText(ResourceLookup.getId("string", "lobi_visibility_public"));
                }
            }

            // A tap fetches the group with getGroup instead of opening the chat straight away.
            // OpenChatCallback then caches the fresh detail and navigates.
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.trackClick();
                    LoadingDialog progressDialog = new LoadingDialog(getActivity());
                    progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                    progressDialog.show();

                    // get group info
                    OpenChatCallback callback = new OpenChatCallback(getActivity());
                    callback.setProgressDialog(progressDialog);
                    final Map<String, String> args = new HashMap<String, String>();
                    Bundle extras = getArguments();
                    // The token comes from the fragment's ARGS_CURRENT_USER, not from UserSession.
                    UserValue currentUser = extras.getParcelable("ARGS_CURRENT_USER");
                    args.put("token", currentUser.getToken());
                    args.put("uid", groupDetail.getUid());
                    NakamapApi.getGroup(args, callback);
                }

            });
        }

        /**
         * Binds the server's profile. It rebinds the cover, shows the public-groups area and fills
         * the group list. One's own accounts get a fresh getMyVisibleGroups request with
         * visibility codes, while rows for other users come from data.publicGroups. getView is
         * used directly, so this may run only while the fragment's view exists.
         */
        public final void bindProfile(ProfileData data) {
            bindCover(data.user);

            View vGroupsArea = getView().findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_public_groups_area"));
            vGroupsArea.setVisibility(View.VISIBLE);
            SectionView vGroupsSection = (SectionView) vGroupsArea
                    .findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_section"));
            final ImageView vSectionSubImage = (ImageView) vGroupsSection.findViewById(ResourceLookup.getId("id", "lobi_section_view_sub_image"));
            // For one's own accounts, the section's sub image opens the visibility settings. For
            // other users it is hidden.
            if (getArguments().getBoolean("ARGS_IS_ME")) {
                vSectionSubImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        Navigator.openPath("/profile/public_groups_visibility");
                    }

                });
            } else {
                vSectionSubImage.setVisibility(View.GONE);
            }

            if (getArguments().getBoolean("ARGS_IS_ME")) {
                LinearLayout vVisibility = (LinearLayout) getView().findViewById(
                        ResourceLookup.getId("id", "lobi_profile_profile_cover_content_edit_section"));
                vVisibility.setVisibility(View.VISIBLE);
                vVisibility.setOnClickListener(new OnClickListener() {

                    // The edit screen gets the name, description, uid and token of UserSession's
                    // current user, captured when this listener is created. The target user from
                    // the arguments is not used here.
                    private final UserValue currentUser = UserSession.getCurrentUser();

                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("path", "/profile/edit");
                        args.putString("EXTRA_USER_NAME", currentUser.getName());
                        args.putString("EXTRA_USER_DESCRIPTION", currentUser.getDescription());
                        args.putString("EXTRA_USER_UID", currentUser.getUid());
                        args.putString("EXTRA_USER_TOKEN", currentUser.getToken());
                        Navigator.open(args);
                    }

                });
            }

            Bundle extras = getArguments();
            final UserValue currentUser = extras.getParcelable("ARGS_CURRENT_USER");
            final UserValue user = extras.getParcelable("ARGS_TARGET_USER");

            LinearLayout vList = (LinearLayout) vGroupsArea.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_public_groups_list"));
            // bindProfile runs on every onResume reload, so the list is cleared first. Without
            // this, rows would be appended again on each resume.
            vList.removeAllViews();

            ImageView vBanner = (ImageView) vGroupsArea
                    .findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_public_groups_area_banner"));
            ListRow vReadMore = (ListRow) vGroupsArea.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_public_groups_area_read_more"));

            // For one's own accounts, the list comes from a separate getMyVisibleGroups request
            // with a count of "6" and its own loading dialog. PublicGroupsCallback clears the
            // container and fills it with rows that show each group's visibility.
            if (getArguments().getBoolean("ARGS_IS_ME")) {
                Map<String, String> args = new HashMap<String, String>();
                args.put("token", currentUser.getToken());
                args.put("count", "6");

                LoadingDialog progressDialog = new LoadingDialog(getActivity());
                progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                progressDialog.show();

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                inflater.inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
                PublicGroupsCallback callback = new PublicGroupsCallback(getActivity());
                callback.setProgressDialog(progressDialog);
                callback.inflater = inflater;
                callback.container = vList;
                NakamapApi.getMyVisibleGroups(args, callback);
            } else {
                // For other users, an empty publicGroups list shows the banner and hides the
                // read-more row. Otherwise each group becomes a row without a visibility badge.
                if (data.publicGroups.size() == 0) {
                    vBanner.setVisibility(View.VISIBLE);
                    vReadMore.setVisibility(View.GONE);
                } else {
                    vBanner.setVisibility(View.GONE);
                    vReadMore.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    for (GroupDetailValue groupDetail : data.publicGroups) {
                        View item = inflater.inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
                        bindGroupItem(item, groupDetail, false, null);
                        vList.addView(item);
                    }
                }
            }

            // Read more
            ListRow vReadMore2 = (ListRow) getView().findViewById(
                    ResourceLookup.getId("id", "lobi_profile_profile_cover_content_public_groups_area_read_more"));
            // This check runs last, so it sets the read-more row's final visibility over what the
            // branch above set. vReadMore2 is the same view as vReadMore. Any nextCursor other
            // than "0", null included, shows the row. For example, "0" hides it even when groups
            // were listed.
            if (!"0".equals(data.nextCursor)) {
                vReadMore2.setVisibility(View.VISIBLE);
                ListRow.OneLine vReadMoreLine = (ListRow.OneLine) vReadMore2.getComponent(1);
                vReadMoreLine.setText(getString(ResourceLookup.getId("string", "lobi_see_more")));
                View rowArea = vReadMore2.findViewById(ResourceLookup.getId("id", "lobi_list_row_area"));
                // This replaces the listener that onCreateView put on the same row area with an
                // equal one. Both open /profile/public_groups with the uid and name from
                // ARGS_TARGET_USER.
                rowArea.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        Bundle args = new Bundle();
                        args.putString("path", "/profile/public_groups");
                        args.putString("EXTRA_USER_UID", user.getUid());
                        args.putString("EXTRA_USER_NAME", user.getName());
                        Navigator.open(args);
                    }

                });

            } else {
                vReadMore2.setVisibility(View.GONE);
            }

        }

        /**
         * Writes the user's cover, icon, contacts count, name and description into the
         * ProfileCover. It then attaches the kick/block/report menu to the activity's action-bar
         * button when that button exists. The count is shown as the lobi_number_of_friends text, a
         * space and the number, for example the label followed by " 12". Each call sets a new
         * listener on the button.
         */
        public final void bindCover(final UserValue user) {
            ProfileCover vProfileCover = (ProfileCover) getView().findViewById(
                    ResourceLookup.getId("id", "lobi_profile_profile_fragment_profile_cover"));
            vProfileCover.setCoverImage(user.getCover());
            vProfileCover.setIconImage(user.getIcon());

            TextView vContactsCount = (TextView) vProfileCover
                    .findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_contacts_count"));
            vContactsCount.setText(getActivity().getString(ResourceLookup.getId("string", "lobi_number_of_friends")) + " "
                    + String.valueOf(user.getContactsCount()));
            // The name and description are the server's too, so an edit shows when the profile
            // comes back.
            EditText vName = (EditText) vProfileCover.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_name"));
            vName.setText(NameFormatter.format(vName.getContext(), user.getName()));
            CustomTextView vDescription = (CustomTextView) vProfileCover.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_profile_cover_content_description"));
            vDescription.setText(NameFormatter.format(vDescription.getContext(), user.getDescription()));

            // getActivity can be null once the fragment is detached, so it is checked before
            // asking the activity for its button.
            ProfileActivity activity = (ProfileActivity) getActivity();
            ActionBar.Button trashButton = null;
            if (activity != null) {
                trashButton = activity.getActionBarButtonTrash();
            }
            if (trashButton != null) {
                trashButton.setOnClickListener(new OnClickListener() {

                    CustomDialog dialog;

                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        // The menu list is rebuilt on each tap. Remove-member comes first, only
                        // when ARGS_CAN_KICK is set, followed by block and report. The tapped item
                        // is identified by comparing its string, so with kicking off, position 0
                        // is block and position 1 is report.
                        final List<String> list = new ArrayList<String>();

                        final String removeMember = getActivity().getString(ResourceLookup.getId("string", "lobi_remove_member"));
                        final String block = getActivity().getString(ResourceLookup.getId("string", "lobi_block_do_block"));
                        final String accuse = getActivity().getString(ResourceLookup.getId("string", "lobi_accuse"));

                        if (getArguments().getBoolean("ARGS_CAN_KICK")) {
                            list.add(removeMember);
                        }
                        list.add(block);
                        list.add(accuse);

                        dialog = CustomDialog.createListDialog(getActivity(), list, new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // dialog is this listener's field, assigned just before
                                        // show, so it is already set when an item is tapped.
                                        dialog.dismiss();

                                        final Activity activity = getActivity();

                                        String item = list.get(position);
                                        // Both users come from the fragment arguments. The
                                        // viewer's token authorises each request, and the target's
                                        // uid names the user acted on.
                                        final UserValue currentUser = getArguments().getParcelable("ARGS_CURRENT_USER");
                                        final UserValue targetUser = getArguments().getParcelable("ARGS_TARGET_USER");
                                        if (item.equals(removeMember)) {
                                            Analytics.trackClick();
                                            final CustomDialog confirmDilaog = CustomDialog.createTextDialog(activity, activity.getString(ResourceLookup.getId("string",
                                                    "lobi_really_remove")));
                                            confirmDilaog.setNegativeButton(activity.getString(android.R.string.cancel), new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    confirmDilaog.dismiss();
                                                }

                                            });
                                            // Kick sends the viewer's token, the group uid from
                                            // ARGS_GROUP_UID and the target uid under
                                            // "target_user". KickMemberCallback closes the profile
                                            // once the server answers.
                                            confirmDilaog.setPositiveButton(activity.getString(android.R.string.ok), new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    confirmDilaog.dismiss();
                                                    LoadingDialog progressDialog = new LoadingDialog(activity);
                                                    progressDialog.setMessage(activity.getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                                                    progressDialog.show();

                                                    Map<String, String> params = new HashMap<String, String>();
                                                    params.put("token", currentUser.getToken());
                                                    params.put("uid", getArguments().getString("ARGS_GROUP_UID"));
                                                    params.put("target_user", targetUser.getUid());

                                                    KickMemberCallback callback = new KickMemberCallback(activity);
                                                    callback.setProgressDialog(progressDialog);
                                                    NakamapApi.kickGroupMember(params, callback);
                                                }

                                            });
                                            confirmDilaog.show();
                                        } else if (item.equals(block)) {
                                            Analytics.trackClick();
                                            final CustomDialog confirmDilaog = CustomDialog.createTextDialog(activity, activity.getString(ResourceLookup.getId("string",
                                                    "lobi_are_you_sure_you")));
                                            confirmDilaog.setNegativeButton(activity.getString(android.R.string.cancel), new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    confirmDilaog.dismiss();
                                                }

                                            });
                                            // Block sends the target uid under "users".
                                            // AddBlockingCallback then closes the profile.
                                            confirmDilaog.setPositiveButton(activity.getString(android.R.string.ok), new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    confirmDilaog.dismiss();
                                                    LoadingDialog progressDialog = new LoadingDialog(activity);
                                                    progressDialog.setMessage(activity.getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                                                    progressDialog.show();

                                                    Map<String, String> params = new HashMap<String, String>();
                                                    params.put("token", currentUser.getToken());
                                                    params.put("users", targetUser.getUid());

                                                    AddBlockingCallback callback = new AddBlockingCallback(activity);
                                                    callback.setProgressDialog(progressDialog);
                                                    NakamapApi.addBlockingUsers(params, callback);
                                                }

                                            });
                                            confirmDilaog.show();
                                        } else if (item.equals(accuse)) {
                                            Analytics.trackClick();
                                            // The report dialog uses the reason prompt both as its
                                            // body text and as its title. The typed text is sent
                                            // as "reason", together with the target uid under
                                            // "user".
                                            final CustomDialog.EditTextContent editContent = new CustomDialog.EditTextContent(activity, getString(ResourceLookup.getId(
                                                    "string", "lobi_please_enter_your_reason_of_accusing")));
                                            final CustomDialog confirmDilaog = new CustomDialog(activity, editContent);
                                            confirmDilaog.setTitleText(getString(ResourceLookup.getId("string", "lobi_please_enter_your_reason_of_accusing")));
                                            confirmDilaog.setNegativeButton(activity.getString(android.R.string.cancel), new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmDilaog.dismiss();
                                                }
                                            });
                                            confirmDilaog.setPositiveButton(activity.getString(android.R.string.ok), new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    confirmDilaog.dismiss();
                                                    LoadingDialog progressDialog = new LoadingDialog(activity);
                                                    progressDialog.setMessage(activity.getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                                                    progressDialog.show();
                                                    Map<String, String> params = new HashMap<String, String>();
                                                    params.put("token", currentUser.getToken());
                                                    params.put("user", targetUser.getUid());
                                                    params.put("reason", editContent.getText().toString());
                                                    // The anonymous callback lets BaseCallback handle
                                                    // the reply first. It shows the lobi_reported toast
                                                    // only for a successful ReportResponse, and the
                                                    // profile stays open.
                                                    BaseCallback callback = new BaseCallback(activity) {
                                                        @Override
                                                        public void onResponse(Object result) {
                                                            ApiResponses.ReportResponse response = (ApiResponses.ReportResponse) result;
                                                            super.onResponse(response);
                                                            if (response.success) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(getActivity(),
                                                                                getActivity().getString(ResourceLookup.getId("string", "lobi_reported")),
                                                                                Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    };
                                                    callback.setProgress(progressDialog);
                                                    NakamapApi.postAccusation(params, callback);
                                                }
                                            });
                                            confirmDilaog.show();
                                        }
                                    }

                                });
                            }

                        });
                        dialog.show();
                    }
                });
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the view from the arguments alone, before any server data arrives. The
            // ProfileCover gets its content layout first, because the lookups below search inside
            // that content. One's own accounts get picture-change controls and a description hint,
            // with the chat views hidden. Every profile gets the start-chat, read-more and
            // add-friend listeners.
            View viewRoot = inflater.inflate(ResourceLookup.getId("layout", "lobi_profile_profile_fragment"), container, false);

            ProfileCover vProfileCover = (ProfileCover) viewRoot.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_profile_fragment_profile_cover"));
            vProfileCover.setContentLayout(ResourceLookup.getId("layout", "lobi_profile_profile_cover_content"));
            View coverContentView = vProfileCover.getContentView();

            Bundle extras = getArguments();
            final UserValue currentUser = extras.getParcelable("ARGS_CURRENT_USER");
            final UserValue targetUser = extras.getParcelable("ARGS_TARGET_USER");

            vProfileCover.findViewById(ResourceLookup.getId("id", "lobi_profile_cover_image"));
            View vImageArea = vProfileCover.findViewById(ResourceLookup.getId("id", "lobi_profile_container_image_area"));

            // Only one's own accounts can change pictures. For other users the cover image area
            // gets no click listener, and the icon area below is treated the same way.
            if (!extras.getBoolean("ARGS_IS_ME")) {
                vImageArea.setOnClickListener(null);
            } else {
                vProfileCover.setIconChangeButtonVisible(true);
                vProfileCover.setCoverChangeButtonVisible(true);

                vImageArea.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        final Activity activity = getActivity();
                        // The three PROFILE entries are written on NakamapApi's executor. The
                        // dialog is posted to the UI thread only after those writes, so the values
                        // are in place before it opens. PICTURE_TYPE 0 marks a cover change; the
                        // icon area below writes 1.
                        NakamapApi.getExecutor().execute(new Runnable() {

                            @Override
                            public void run() {
                                CacheStore.setValue("PROFILE", "PICTURE_TYPE", 0);
                                CacheStore.setValue("PROFILE", "TOKEN", currentUser.getToken());
                                CacheStore.setValue("PROFILE", "USER_UID", targetUser.getUid());
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ConfirmDialog dialog = ConfirmDialog.newInstance("PROFILE_COVER", ResourceLookup.getId("string", "lobi_update_cover"),
                                                false, false, 0);
                                        dialog.show(getFragmentManager(), ConfirmDialog.class.getCanonicalName());
                                    }

                                });
                            }

                        });
                    }

                });
            }

            View vIconArea = vProfileCover.findViewById(ResourceLookup.getId("id", "lobi_profile_cover_icon_area"));
            if (!extras.getBoolean("ARGS_IS_ME")) {
                vIconArea.setOnClickListener(null);
            } else {
                vIconArea.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        final Activity activity = getActivity();
                        NakamapApi.getExecutor().execute(new Runnable() {

                            @Override
                            public void run() {
                                // This follows the same path as the cover area but writes
                                // PICTURE_TYPE 1. onActivityResult sends that type through
                                // uploadIcon.
                                CacheStore.setValue("PROFILE", "PICTURE_TYPE", 1);
                                CacheStore.setValue("PROFILE", "TOKEN", currentUser.getToken());
                                CacheStore.setValue("PROFILE", "USER_UID", targetUser.getUid());
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ConfirmDialog dialog = ConfirmDialog.newInstance("PROFILE_ICON", ResourceLookup.getId("string", "lobi_update_icon"),
                                                false, false, 0);
                                        dialog.show(getFragmentManager(), ConfirmDialog.class.getCanonicalName());
                                    }

                                });
                            }

                        });
                    }

                });
            }

            EditText vName = (EditText) vProfileCover.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_name"));
            vProfileCover.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_description"));
            // The name is set now from the launch arguments. bindCover rewrites it when the
            // server's profile arrives.
            vName.setText(NameFormatter.format(vName.getContext(), targetUser.getName()));

            CustomTextView vDescription = (CustomTextView) vProfileCover.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_profile_cover_content_description"));
            // Links tapped inside the description go to the listener that LinkFactory builds for
            // "/invitation".
            vDescription.setOnTextLinkClickedListener(LinkFactory.createListener("/invitation", " "));
            // An empty description shows a prompt hint for one's own accounts. For other users,
            // both hint and text are cleared, so the field shows nothing.
            if (!TextUtils.isEmpty(targetUser.getDescription())) {
                vDescription.setText(NameFormatter.format(vDescription.getContext(), targetUser.getDescription()));
            } else {
                if (extras.getBoolean("ARGS_IS_ME")) {
                    vDescription.setHint(ResourceLookup.getId("string", "lobi_profile_you_can_input_profile_info"));
                } else {
                    vDescription.setHint("");
                    vDescription.setText("");
                }
            }

            // For one's own accounts the start-chat and where-are-you views are hidden. The
            // start-chat listener below is attached in either case.
            if (extras.getBoolean("ARGS_IS_ME")) {
                coverContentView.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_start_chat")).setVisibility(View.GONE);
                coverContentView.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_where_are_you")).setVisibility(View.GONE);
            }

            CustomLargeButton vStartChat = (CustomLargeButton) coverContentView
                    .findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_start_chat"));
            // Starting a chat takes two requests. create1on1Group replies to StartChatCallback,
            // which then fetches the group for CreateChatCallback. The same loading dialog stays
            // up across both requests and is dismissed by the second.
            vStartChat.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.trackClick();
                    LoadingDialog progressDialog = new LoadingDialog(getActivity());
                    progressDialog.setMessage(getActivity().getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                    progressDialog.show();

                    StartChatCallback callback = new StartChatCallback(getActivity());
                    callback.setProgressDialog(progressDialog);
                    callback.token = currentUser.getToken();
                    UserContactValue contact = toContactValue(targetUser);
                    // The contact is cached under UserSession's current user uid, while the
                    // request token comes from ARGS_CURRENT_USER.
                    callback.userUid = UserSession.getCurrentUser().getUid();
                    callback.contact = contact;

                    Map<String, String> args = new HashMap<String, String>();
                    args.put("token", currentUser.getToken());
                    args.put("user", targetUser.getUid());
                    NakamapApi.create1on1Group(args, callback);
                }

            });

            View vWhereAreYou = coverContentView.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_where_are_you"));
            coverContentView.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_location_where"));
            coverContentView.findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_location_updated_at"));
            if (targetUser != null && !Float.isNaN(targetUser.getLatitude())) {
            }
            vWhereAreYou.setVisibility(View.GONE);

            ImageView vBanner = (ImageView) coverContentView
                    .findViewById(ResourceLookup.getId("id", "lobi_profile_profile_cover_content_public_groups_area_banner"));
            // One's own accounts never see the empty-groups banner. For other users it gets the
            // lobi_bnr_profile_none image here, and bindProfile shows it when they have no public
            // groups.
            if (extras.getBoolean("ARGS_IS_ME")) {
                vBanner.setVisibility(View.GONE);
            } else {
                vBanner.setImageResource(ResourceLookup.getId("drawable", "lobi_bnr_profile_none"));
            }

            ListRow vReadMore = (ListRow) coverContentView.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_profile_cover_content_public_groups_area_read_more"));
            ListRow.OneLine vReadMoreLine = (ListRow.OneLine) vReadMore.getComponent(1);
            vReadMoreLine.setText(getString(ResourceLookup.getId("string", "lobi_see_more")));
            View rowArea = vReadMore.findViewById(ResourceLookup.getId("id", "lobi_list_row_area"));
            rowArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackClick();
                    Bundle args = new Bundle();
                    args.putString("path", "/profile/public_groups");
                    args.putString("EXTRA_USER_UID", targetUser.getUid());
                    args.putString("EXTRA_USER_NAME", targetUser.getName());
                    Navigator.open(args);
                }
            });

            final CustomLargeButton vAddFriendButton = (CustomLargeButton) coverContentView.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_profile_activity_add_friend_button"));
            // The button's on/off state, set by ProfileLoadCallback and by this handler, picks the
            // action. When it is on, the dialog asks about lobi_remove_from; when it is off, it
            // asks about lobi_add_to_contacts.
            vAddFriendButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    final CustomDialog dialog = CustomDialog.createTextDialog(getActivity(),
                            getString(vAddFriendButton.getIsOn() ? ResourceLookup.getId("string", "lobi_remove_from")
                                    : ResourceLookup.getId("string", "lobi_add_to_contacts")));
                    dialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            LoadingDialog progressDialog = new LoadingDialog(getActivity());
                            progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                            progressDialog.show();
                            // The state is read again when OK is tapped and flipped right away,
                            // before the server replies. Removing ends in RemoveContactCallback
                            // finishing the activity. Adding keeps the profile open, and
                            // AddToContactsCallback restyles the button on success.
                            if (vAddFriendButton.getIsOn()) {
                                Analytics.trackClick();
                                final Activity activity = getActivity();

                                Map<String, String> params = new HashMap<String, String>();
                                params.put("token", currentUser.getToken());
                                params.put("user", targetUser.getUid());

                                RemoveContactCallback callback = new RemoveContactCallback(activity);
                                callback.setProgressDialog(progressDialog);
                                callback.userUid = UserSession.getCurrentUser().getUid();
                                callback.targetUid = targetUser.getUid();
                                NakamapApi.removeContacts(params, callback);
                                vAddFriendButton.turnOff();
                            } else {
                                Analytics.trackClick();
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("token", currentUser.getToken());
                                params.put("users", targetUser.getUid());

                                AddToContactsCallback callback = new AddToContactsCallback(getActivity());
                                // AddToContactsCallback has no setProgressDialog method, so the
                                // dialog goes straight to BaseCallback.setProgress.
                                callback.setProgress(progressDialog);
                                NakamapApi.uploadContacts(params, callback);
                                vAddFriendButton.turnOn();
                            }
                        }

                    });
                    dialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }

                    });
                    dialog.show();
                }

            });

            return viewRoot;
        }

        @Override
        public final void onResume() {
            super.onResume();
        }

    }

    /**
     * Draws the viewer's own public groups from getMyVisibleGroups. inflater and container must be
     * set before the request. Each item pairs a group detail (first) with its visibility code
     * (second), and both go to bindGroupItem. The ProfileFragment in lobi_fragment must still be
     * present when the reply arrives.
     */
    static final class PublicGroupsCallback extends BaseCallback {

        final Activity activity;
        LinearLayout container;
        LayoutInflater inflater;
        LoadingDialog progressDialog;

        public PublicGroupsCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(LoadingDialog dialog) {
            this.progressDialog = dialog;
            super.setProgress(dialog);
        }

        @Override
        public void onResponse(Object body) {
            final ApiResponses.PublicGroupsResponse groups = (ApiResponses.PublicGroupsResponse) body;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The dialog is checked for null here, so this callback also works without
                    // setProgressDialog.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ProfileFragment fragment = (ProfileFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(
                            ResourceLookup.getId("id", "lobi_fragment"));
                    // Each reply clears the container before filling it, so when two reloads
                    // overlap, only the rows from the last reply remain.
                    container.removeAllViews();
                    for (ContactItem<GroupDetailValue, String> group : groups.items) {
                        View item = inflater.inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
                        fragment.bindGroupItem(item, group.first, true, group.second);
                        container.addView(item);
                    }
                }

            });

        }

    }

    /**
     * Takes the first step of starting a chat. After create1on1Group answers, it caches the
     * contact under userUid when one was given. It then asks getGroup for the new group with count
     * and members_count "1", handing its own loading dialog to CreateChatCallback. token, userUid
     * and contact are set by the start-chat listener before the request.
     */
    static final class StartChatCallback extends BaseCallback {

        private final Activity activity;
        UserContactValue contact;
        private LoadingDialog progressDialog;
        String token;
        String userUid;

        public StartChatCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(Object result) {
            ApiResponses.ChatStartResponse response = (ApiResponses.ChatStartResponse) result;
            if (contact != null) {
                CacheStore.saveContact(contact, userUid);
            }

            CreateChatCallback callback = new CreateChatCallback(activity);
            callback.setProgressDialog(progressDialog);

            final Map<String, String> args = new HashMap<String, String>();
            args.put("uid", response.group.getUid());
            args.put("token", token);
            args.put("count", "1");
            args.put("members_count", "1");
            NakamapApi.getGroup(args, callback);
        }

    }

    /**
     * Takes the second step of starting a chat. The fetched group is converted, appended to the
     * cached "private" group list, and both the list and the detail are saved for the current
     * user. Only then is the UI work posted, which dismisses the dialog and opens /chat with the
     * gid and stream host.
     */
    static final class CreateChatCallback extends BaseCallback {

        private final Activity activity;
        LoadingDialog progressDialog;

        public CreateChatCallback(final Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(Object result) {
            final ApiResponses.GroupCreateResponse response = (ApiResponses.GroupCreateResponse) result;
            GroupValue group = response.group;
            UserValue user = UserSession.getCurrentUser();
            GroupDetailValue groupDetail = GroupDetailHelper.toGroupDetail(group);

            GroupDetailList groupList = CacheStore.getGroupList("private", user.getUid());
            groupList.groups.add(groupDetail);
            CacheStore.saveGroupList(groupList, user.getUid());
            CacheStore.saveGroupDetail(groupDetail, user.getUid());

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();

                    Bundle args = new Bundle();
                    args.putString("path", "/chat");
                    args.putString("gid", response.group.getUid());
                    args.putString("streamHost", response.group.getStreamHost());
                    Navigator.open(args);
                }

            });
        }

    }

    /**
     * Completes removeContacts. A successful reply also removes targetUid from userUid's cached
     * contacts. The dialog is dismissed and the profile closed whatever the success flag says.
     */
    static final class RemoveContactCallback extends BaseCallback {

        final Activity activity;
        LoadingDialog progressDialog;
        String targetUid;
        String userUid;

        RemoveContactCallback(final Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void setProgressDialog(final LoadingDialog progressDialog) {
            this.progressDialog = progressDialog;
            super.setProgress(progressDialog);
        }

        @Override
        public void onResponse(Object body) {
            ApiResponses.RemoveContactsResponse response = (ApiResponses.RemoveContactsResponse) body;
            if (response.success) {
                CacheStore.removeContact(userUid, targetUid);
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                    activity.finish();
                }

            });
        }

    }

    /**
     * Gives every launcher the same base: the "/profile" path that Navigator opens, and the viewer
     * under EXTRA_CURRENT_USER, which both onCreate and onResume read.
     */
    private static Bundle createArguments(UserValue currentUser) {
        Bundle args = new Bundle();
        args.putString("path", "/profile");
        args.putParcelable("EXTRA_CURRENT_USER", currentUser);
        return args;
    }

    /**
     * Launches from a contact entry. A UserValue is built from the contact's fields, with
     * isDefault false and NaN latitude and longitude.
     */
    public static void startProfile(UserValue currentUser, UserContactValue user) {
        Bundle args = createArguments(currentUser);
        UserValue.Builder builder = new UserValue.Builder();
        builder.uid = user.getUid();
        builder.isDefault = false;
        builder.name = user.getName();
        builder.description = user.getDescription();
        builder.icon = user.getIcon();
        builder.contactsCount = user.getContactsCount();
        builder.contactedDate = user.getContactedDate();
        builder.latitude = Float.NaN;
        builder.longitude = Float.NaN;
        args.putParcelable("EXTRA_TARGET_USER", builder.build());
        args.putBoolean("EXTRA_FROM_MENU", false);
        Navigator.open(args);
    }

    /**
     * Launches with no group. onCreate defaults canKick to false, so the remove-member item does
     * not appear.
     */
    public static void startProfile(UserValue currentUser, UserValue user) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putBoolean("EXTRA_FROM_MENU", false);
        Navigator.open(args);
    }

    /**
     * Launches within a group. The group's cached detail for the viewer must exist. Its permission
     * decides EXTRA_CAN_KICK, and a null permission means false. onResume also sends the group uid
     * with the profile request.
     */
    public static void startProfile(UserValue currentUser, UserValue user, String groupUid) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putString("EXTRA_GROUP_UID", groupUid);
        args.putBoolean("EXTRA_FROM_MENU", false);

        GroupDetailValue group = CacheStore.getGroupDetail(groupUid, currentUser.getUid());
        GroupPermissionValue permission = group.getPermission();
        args.putBoolean("EXTRA_CAN_KICK", permission != null ? permission.canKick : false);
        Navigator.open(args);
    }

    /**
     * Builds the same extras as the three-argument startProfile.
     */
    public static void startProfileFromChatGroup(UserValue currentUser, UserValue user, String groupUid) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putString("EXTRA_GROUP_UID", groupUid);
        args.putBoolean("EXTRA_FROM_MENU", false);

        GroupDetailValue group = CacheStore.getGroupDetail(groupUid, currentUser.getUid());
        GroupPermissionValue permission = group.getPermission();
        args.putBoolean("EXTRA_CAN_KICK", permission != null ? permission.canKick : false);
        Navigator.open(args);
    }


    /**
     * groupToAdd turns on the add-to-group flow. ProfileLoadCallback shows the container, and the
     * container's OK button calls addGroupMembers for this group.
     */
    public static final void startProfileFromContactList(UserValue currentUser, UserValue user, String groupToAdd) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putBoolean("EXTRA_FROM_MENU", false);
        args.putString("EXTRA_GROUP_UID_TO_ADD", groupToAdd);
        Navigator.open(args);
    }

    /**
     * Launches from the menu. EXTRA_FROM_MENU true gives the menu action bar and the working
     * drawer in onCreate.
     */
    public static void startProfileFromMenu(UserValue currentUser, UserValue user) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putBoolean("EXTRA_FROM_MENU", true);
        // Together with overridePendingTransition(0, 0) in finish(), this makes menu-launched
        // profiles open and close without transitions.
        Navigator.openWithFlags(args, Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * The zero transition is applied after super.finish, and only for menu launches. The helper
     * and receiver are released here, and onDestroy does the same.
     */
    @Override
    public void finish() {
        super.finish();
        if (fromMenu) {
            overridePendingTransition(0, 0);
        }
        lifecycleHelper.stop();
        updateReceiver.release();
    }

    public ActionBar.Button getActionBarButtonTrash() {
        return this.trashButton;
    }

    public AdComponent getAdComponent() {
        return this.adComponent;
    }

    /**
     * Fetches a user again after a picture upload and rebinds only the cover, leaving the group
     * list as it is. The reply's user is saved to CacheStore before the UI is touched. The token
     * is UserSession's current user's, not the PROFILE TOKEN entry. A null uid does nothing.
     */
    public void getUserImages(String userUid) {
        if (userUid != null) {
            final UserValue currentUser = UserSession.getCurrentUser();

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", currentUser.getToken());
            params.put("uid", userUid);
            NakamapApi.getUser(params, new BaseCallback(this) {
                @Override
                public void onResponse(final Object result) {
                    final ApiResponses.ProfileResponse response = (ApiResponses.ProfileResponse) result;
                    // add to cache
                    CacheStore.saveUser(response.user);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be gone by the time the reply arrives. A null
                            // lookup skips the rebind.
                            ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(ResourceLookup.getId("id", "lobi_fragment"));
                            if (fragment != null) {
                                fragment.bindCover(response.user);
                            }
                        }
                    });
                }
            });
        }
    }

    // =========================================================================
    // Activity Lifecycle
    // =========================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes a picture change started from the fragment. Request code 20001 is cropped with
        // cropCameraImage into ProfileUpdateReceiver's image uri, and 20002 with cropGalleryImage.
        // Both then upload by the cached PICTURE_TYPE with the cached token. The uid is read
        // before the code check because either upload passes it to its callback. A non-OK 20001
        // result or an unknown code falls through to the lobi_sorry toast at the end.
        String userUid = (String) CacheStore.getValue("PROFILE", "USER_UID", null);
        if (requestCode == 20001) {
            if (resultCode == Activity.RESULT_OK) {
                final String token = (String) CacheStore.getValue("PROFILE", "TOKEN", null);
                Uri cropUri = ProfileUpdateReceiver.getImageUri();
                // The cast expects an Integer or the -1 default. Both picture types crop to 640.
                // Any other type leaves crop at 0 and matches no upload case below, so nothing is
                // uploaded.
                int pictureType = (Integer) CacheStore.getValue("PROFILE", "PICTURE_TYPE", -1);
                int crop = 0;
                switch (pictureType) {
                case 0:
                    crop = 640;
                    break;
                case 1:
                    crop = 640;
                    break;
                }

                CropResult result = ImageCropper.cropCameraImage(this, data, cropUri, crop, -1);
                // A null result.file means the crop produced no file, so the toast is shown
                // instead of an upload.
                if (result.file == null) {
                    Toast.makeText(this, getString(ResourceLookup.getId("string", "lobi_sorry")), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Type 0 sends the cropped file's absolute path as "cover" and type 1 sends it as
                // "icon". Each callback gets the cached uid so it can fetch the user again
                // afterwards.
                switch (pictureType) {
                case 0:
                    // Cover image
                    LoadingDialog progressDialog = new LoadingDialog(this);
                    progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                    progressDialog.show();
                    CoverUploadCallback callback = new CoverUploadCallback(this);
                    callback.setProgressDialog(progressDialog);
                    callback.userUid = userUid;

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    params.put("cover", result.file.getAbsolutePath());
                    NakamapApi.uploadCover(params, callback);
                    break;
                case 1:
                    LoadingDialog iconProgressDialog = new LoadingDialog(this);
                    iconProgressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                    iconProgressDialog.show();
                    IconUploadCallback iconCallback = new IconUploadCallback(this);
                    iconCallback.setProgressDialog(iconProgressDialog);
                    iconCallback.userUid = userUid;

                    Map<String, String> iconParams = new HashMap<String, String>();
                    iconParams.put("token", token);
                    iconParams.put("icon", result.file.getAbsolutePath());
                    NakamapApi.uploadIcon(iconParams, iconCallback);
                    break;
                }
                // Returning here keeps a handled result from reaching the lobi_sorry toast at the
                // end.
                return;
            }
        } else if (requestCode == 20002) {
            if (resultCode == Activity.RESULT_OK) {
                final String token = (String) CacheStore.getValue("PROFILE", "TOKEN", null);
                int pictureType = (Integer) CacheStore.getValue("PROFILE", "PICTURE_TYPE", -1);
                int crop = 0;
                switch (pictureType) {
                case 0:
                    crop = 640;
                    break;
                case 1:
                    crop = 640;
                    break;
                }

                CropResult result = ImageCropper.cropGalleryImage(this, data, crop, -1);
                if (result.file == null) {
                    Toast.makeText(this, getString(ResourceLookup.getId("string", "lobi_sorry")), Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (pictureType) {
                case 0:
                    // Cover image
                    LoadingDialog progressDialog = new LoadingDialog(this);
                    progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                    progressDialog.show();
                    CoverUploadCallback callback = new CoverUploadCallback(this);
                    callback.setProgressDialog(progressDialog);
                    callback.userUid = userUid;

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    params.put("cover", result.file.getAbsolutePath());
                    NakamapApi.uploadCover(params, callback);
                    break;
                case 1:
                    LoadingDialog iconProgressDialog = new LoadingDialog(this);
                    iconProgressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                    iconProgressDialog.show();
                    IconUploadCallback iconCallback = new IconUploadCallback(this);
                    iconCallback.setProgressDialog(iconProgressDialog);
                    iconCallback.userUid = userUid;

                    Map<String, String> iconParams = new HashMap<String, String>();
                    iconParams.put("token", token);
                    iconParams.put("icon", result.file.getAbsolutePath());
                    NakamapApi.uploadIcon(iconParams, iconCallback);
                    break;
                }
                return;
            }
            // A non-OK 20002 result ends quietly, without the toast.
            return;
        }
        Toast.makeText(this, getString(ResourceLookup.getId("string", "lobi_sorry")), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen once per launch: the action bar type by fromMenu, the alert button for
        // other users, the add-to-group listener, the ProfileFragment with its ARGS_* values, the
        // ad and the drawer. The profile itself is requested in onResume, not here.
        super.onCreate(savedInstanceState);

        setContentView(ResourceLookup.getId("layout", "lobi_profile_profile_activity"));
        // The extras must be present. Every launcher supplies them, starting from createArguments.
        Bundle extras = getIntent().getExtras();
        final UserValue currentUser = extras.getParcelable("EXTRA_CURRENT_USER");
        final UserValue targetUser = extras.getParcelable("EXTRA_TARGET_USER");
        List<UserValue> myUsers = UserSession.getMyUsers();
        // getMyUsers is the accounts kept on this device (not the contacts), so this check is what
        // the fragment receives as its ARGS_IS_ME flag (see the newInstance call below): its edit
        // controls, image change buttons and hidden chat buttons are for one's own accounts. It
        // relies on UserValue equality as used by List.contains.
        boolean isMe = myUsers.contains(targetUser);
        // groupUid stays null when EXTRA_GROUP_UID is missing, and fromMenu and canKick default to
        // false. groupUidToAdd is captured by the container's OK handler below.
        String groupUid = extras.containsKey("EXTRA_GROUP_UID") ? extras.getString("EXTRA_GROUP_UID") : null;
        boolean fromMenu = extras.getBoolean("EXTRA_FROM_MENU", false);
        boolean canKick = extras.getBoolean("EXTRA_CAN_KICK", false);
        final String groupUidToAdd = extras.getString("EXTRA_GROUP_UID_TO_ADD");

        findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        this.fromMenu = fromMenu;
        actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        if (fromMenu) {
            // Menu launches get a menu button that opens the drawer set up at the end of onCreate.
            // Other launches get a back button that calls finish.
            actionBar.setContent(new ActionBar.MenuContent(this));
            ActionBar.MenuContent content = (ActionBar.MenuContent) actionBar.getContent();
            content.setText(ResourceLookup.getId("string", "lobi_profile"));
            content.setOnMenuButtonClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }

            });
        } else {
            actionBar.setContent(new ActionBar.BackableContent(this));
            ActionBar.BackableContent content = (ActionBar.BackableContent) actionBar.getContent();
            content.setText(ResourceLookup.getId("string", "lobi_profile"));
            content.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });
        }

        // The action-bar button is created only for profiles of other users than one's accounts.
        // ProfileFragment.bindCover null-checks getActionBarButtonTrash(), so for one's own no
        // block/report menu is wired.
        if (!isMe) {
            trashButton = new ActionBar.Button(this);
            trashButton.setIconImage(ResourceLookup.getId("drawable", "lobi_action_bar_button_alert_selector"));
            actionBar.addButton(trashButton);
        }

        if (!TextUtils.isEmpty(groupUidToAdd)) {
            // Group UID to add exists.
        }

        FrameLayout vAddFriendContainer = (FrameLayout) findViewById(ResourceLookup.getId("id", "lobi_profile_profile_activity_add_friend_container"));
        ListRow vAddFriend = (ListRow) findViewById(ResourceLookup.getId("id", "lobi_profile_profile_activity_add_friend"));
        ListRow.OneLine vFriendLine = (ListRow.OneLine) vAddFriend.getComponent(1);
        ImageView vFriendImage = (ImageView) vAddFriend.getComponent(0);
        vFriendImage.setVisibility(View.GONE);
        TextView vLine0 = (TextView) vFriendLine.findViewById(ResourceLookup.getId("id", "lobi_line_0"));
        vLine0.setTextColor(getResources().getColor(ResourceLookup.getId("color", "lobi_white_true")));
        vLine0.setText(ResourceLookup.getId("string", "lobi_add_to_group"));

        View vAreaContainer = vAddFriend.findViewById(ResourceLookup.getId("id", "lobi_list_row_area"));
        ViewGroup.LayoutParams lp = vAreaContainer.getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_profile_add_friend_height"));

        // The container stays hidden unless ProfileLoadCallback shows it for a non-empty
        // groupUidToAdd, so this listener matters only then. OK sends addGroupMembers with that
        // group uid, the target uid and UserSession's current token.
        vAddFriendContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.trackClick();
                final CustomDialog dialog = CustomDialog.createTextDialog(ProfileActivity.this, getString(ResourceLookup.getId("string", "lobi_add_to_group")));
                dialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        LoadingDialog progressDialog = new LoadingDialog(ProfileActivity.this);
                        progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
                        progressDialog.show();

                        UserValue currentUser = UserSession.getCurrentUser();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", currentUser.getToken());
                        params.put("uid", groupUidToAdd);
                        params.put("users", targetUser.getUid());

                        AddToGroupCallback callback = new AddToGroupCallback(ProfileActivity.this);
                        callback.setProgress(progressDialog);
                        NakamapApi.addGroupMembers(params, callback);
                    }

                });
                dialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                dialog.show();
            }

        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = ProfileFragment.newInstance(currentUser, targetUser, isMe, groupUid, canKick);
        // replace is used rather than add, so lobi_fragment holds a single ProfileFragment. Every
        // later lookup by that id casts to this type.
        ft.replace(ResourceLookup.getId("id", "lobi_fragment"), fragment);
        ft.commit();

        // AD
        lifecycleHelper.start();
        adComponent = (AdComponent) findViewById(ResourceLookup.getId("id", "lobi_ad"));
        adComponent.setPageId("android_sdk_profile");
        adComponent.load();
        // Only menu launches set up a working drawer and assign drawerLayout. Other launches lock
        // the drawer so it cannot be opened.
        if (fromMenu) {
            DrawerLayout drawer = (DrawerLayout) findViewById(ResourceLookup.getId("id", "drawer_layout"));
            ViewGroup contentFrame = (ViewGroup) findViewById(ResourceLookup.getId("id", "content_frame"));
            drawerLayout = MenuDrawer.setupDrawer(this, drawer, contentFrame);
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(ResourceLookup.getId("id", "drawer_layout"));
            MenuDrawer.lockDrawer(drawer);
        }
    }


    @Override
    protected void onDestroy() {
        // This repeats the release done in finish, so the helper and receiver are let go even when
        // the activity is destroyed without finish being called.
        lifecycleHelper.stop();
        updateReceiver.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters from the application context's manager, the same one onResume registers
        // with, so each resume's registration is paired with a release here.
        NakamapBroadcastManager instance = NakamapBroadcastManager.getInstance(getApplicationContext());
        instance.unregisterReceiver(updateReceiver);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first. It reloads the profile with getUserV2, sending
        // the viewer's token, the target uid and the group uid when one is set. It also registers
        // the update receiver again, which onPause removes.
        final Intent intent = getIntent();
        if (intent != null) {
            final LoadingDialog progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
            progressDialog.show();

            UserValue currentUser = intent.getParcelableExtra("EXTRA_CURRENT_USER");
            UserValue targetUser = intent.getParcelableExtra("EXTRA_TARGET_USER");
            String groupUid = intent.getStringExtra("EXTRA_GROUP_UID");
            boolean fromMenu = intent.getBooleanExtra("EXTRA_FROM_MENU", false);

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", currentUser.getToken());
            final String targetUid = targetUser.getUid();
            params.put("uid", targetUid);
            if (!TextUtils.isEmpty(groupUid)) {
                params.put("group", groupUid);
            }

            ProfileLoadCallback callback = new ProfileLoadCallback(this);
            callback.setProgressDialog(progressDialog);
            callback.currentUser = UserSession.getCurrentUser();
            NakamapApi.getUserV2(params, callback);

            // register broadcast receiver
            NakamapBroadcastManager instance = NakamapBroadcastManager.getInstance(getApplicationContext());

            IntentFilter filter = new IntentFilter();
            // The receiver listens only for ConfirmDialog.ACTION.
            filter.addAction(ConfirmDialog.ACTION);
            instance.registerReceiver(updateReceiver, filter);

            if (fromMenu) {
                // For menu launches, the action-bar content set in onCreate is cast to
                // MenuButtonContent and refreshed. The content frame's alpha is reset to 1 where
                // setAlpha exists, on Honeycomb and later, and the profile item is selected in the
                // drawer.
                ActionBar.MenuButtonContent menuContent = (ActionBar.MenuButtonContent) actionBar.getContent();
                menuContent.refresh();
                ViewGroup contentFrame = (ViewGroup) findViewById(ResourceLookup.getId("id", "content_frame"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    contentFrame.setAlpha(1.0f);
                }
                MenuDrawer.selectItem(drawerLayout, ResourceLookup.getId("id", "lobi_popup_menu_profile"));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Menu launches close the drawer on stop, and drawerLayout is assigned only for those
        // launches.
        if (getIntent().getBooleanExtra("EXTRA_FROM_MENU", false)) {
            drawerLayout.closeDrawers();
        }
    }
}
