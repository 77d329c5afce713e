package com.melvodor.libnakamap.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.AppRecommendAdapter;
import com.melvodor.nakamap.sdk.AttachmentCache;
import com.melvodor.nakamap.sdk.AttachmentFiles;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.ChatListAdapter;
import com.melvodor.nakamap.sdk.ChatPictureUtil;
import com.melvodor.nakamap.sdk.ChatRowBinder;
import com.melvodor.nakamap.sdk.DefaultChatListener;
import com.melvodor.nakamap.sdk.GroupAccessErrorHandler;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.StampClickListener;
import com.melvodor.nakamap.sdk.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat screen, Navigator's path "/chat": the chats of the group "gid" from the server (or, with
 * "chatId", that chat and its replies) after the recommended apps, and the box that posts a text, a
 * picture or a stamp (as replies when there is a chatId). Until the server's group comes, the
 * screen shows the detail that its opener handed in ("GroupDetailValue") or cached. A group that
 * is gone (404) or forbidden (403) goes through GroupAccessErrorHandler and the screen closes. The
 * extras "type" and "streamHost" (how the group was reached, its live stream) are not read: the
 * chats come from the group call.
 */
public class ChatActivity extends Activity {
    /**
     * Request code of the picture picker; onActivityResult acts only on this code.
     */
    static final int REQUEST_PICTURE = 1;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    private UserValue user;
    private String gid;
    private String chatId;
    GroupDetailValue groupDetail;
    ChatListAdapter adapter;
    private ActionBar.BackableContent title;
    private EditText editText;
    private ChatEditPictureButton pictureButton;

    /**
     * Joins the public group on the server, with the loading dialog, then opens the chat's
     * replies. The flags are true at the only call (a reply's preview) and change nothing; no join
     * conditions come from the server.
     */
    public static void joinPublicGroup(Context context, final GroupDetailValue groupDetail, final String chatId, boolean withDialog,
            boolean thenOpen, List<GroupValue.JoinCondition> joinConditions, boolean fromReply) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(context.getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        dialog.show();
        Map<String, String> params = new HashMap<String, String>();
        // The token is the session user's at the time of the call.
        params.put("token", UserSession.getCurrentUser().getToken());
        params.put("uid", groupDetail.getUid());
        NakamapApi.BaseCallback<ApiResponses.JoinGroupResponse> callback = new NakamapApi.BaseCallback<ApiResponses.JoinGroupResponse>(context) {
            @Override
            public void onResponse(ApiResponses.JoinGroupResponse response) {
                super.onResponse(response);
                // The chat opens from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatListAdapter.openChat(chatId, groupDetail);
                    }
                });
            }
        };
        // The dialog goes to the callback before the call is made.
        callback.setProgress(dialog);
        NakamapApi.joinGroup(params, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_chat_activity"));
        user = UserSession.getCurrentUser();
        gid = getIntent().getStringExtra("gid");
        chatId = getIntent().getStringExtra("chatId");
        // Detail handed in by the opener comes first; the cache is only the fallback.
        groupDetail = getIntent().getParcelableExtra("GroupDetailValue");
        if (groupDetail == null) {
            // This can still be null. showGroup then shows nothing until the server's group comes.
            groupDetail = CacheStore.getGroupDetail(gid, user.getUid());
        }

        title = ActionBarHelper.backableTitle(this);
        // A chat's thread (its replies' screen) has DefaultChatListener's rows: the chat, then its replies.
        adapter = new ChatListAdapter(this, chatId == null ? new ChatRowBinder(this) : new DefaultChatListener(this), new AppRecommendAdapter());
        ((ListView) findViewById(ResourceLookup.getId("id", "lobi_chat_list"))).setAdapter(adapter);
        // Shows the handed-in or cached detail before any server reply.
        showGroup();

        editText = (EditText) findViewById(ResourceLookup.getId("id", "lobi_chat_edit_text"));
        pictureButton = (ChatEditPictureButton) findViewById(ResourceLookup.getId("id", "lobi_chat_edit_picture"));
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
            }
        });
        findViewById(ResourceLookup.getId("id", "lobi_chat_edit_stamp")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text in the box goes with the stamp.
                new StampClickListener(groupDetail, editText.getText().toString()).onClick(v);
                // The text leaves the box with the stamp, so a later send does not post it again.
                editText.setText("");
            }
        });
        findViewById(ResourceLookup.getId("id", "lobi_chat_edit_send")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // A picture picked before still waits to be sent.
        ChatPictureUtil.loadThumbnail(pictureButton);

        lifecycleHelper.register();
        load();
        // Recommended apps come only in the group view. A chat's thread has none.
        if (chatId == null) {
            loadApps();
        }
    }

    /** Back from the stamp picker or the replies, the chats are loaded again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        load();
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no data, and the picture already waiting stays.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            try {
                // copyImage throws before setAttachment runs. On failure the cached attachment is
                // unchanged and only the toast shows.
                AttachmentCache.setAttachment(AttachmentFiles.copyImage(this, data.getData()));
                ChatPictureUtil.loadThumbnail(pictureButton);
            } catch (IOException e) {
                Toast.makeText(this, ResourceLookup.getId("string", "lobi_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showGroup() {
        if (groupDetail != null) {
            title.setText(groupDetail.getName());
            adapter.setGroupDetail(groupDetail);
        }
    }

    /**
     * Without chatId this loads the group and its chats through GroupCallback. With chatId it
     * loads that chat's replies.
     */
    void load() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", user.getToken());
        params.put("uid", gid);
        if (chatId == null) {
            NakamapApi.getGroup(params, new GroupCallback());
            return;
        }
        params.put("chat", chatId);
        NakamapApi.getGroupChatReplies(params, new NakamapApi.BaseCallback<ApiResponses.ChatRepliesResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.ChatRepliesResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The replies are copied so the response's list is left as it came. The
                        // chat itself goes in at index 0, so it heads its replies.
                        List<ChatValue> thread = new ArrayList<ChatValue>(response.chats);
                        thread.add(0, response.chat);
                        adapter.setChats(thread);
                    }
                });
            }
        });
    }

    private void loadApps() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", user.getToken());
        NakamapApi.getAdRecommends(params, new NakamapApi.BaseCallback<ApiResponses.AdRecommendsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.AdRecommendsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setApps(response.apps);
                    }
                });
            }
        });
    }

    /** Posts the box's text, with the picture that waits if any; then the box empties and the chats load again. */
    void send() {
        final AttachmentFiles.Attachment attachment = AttachmentCache.getAttachment();
        String message = editText.getText().toString();
        // Nothing is posted when the box is empty and no picture waits. Text of spaces alone is
        // still posted, since only the length is checked.
        if (message.length() == 0 && attachment == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", user.getToken());
        params.put("uid", gid);
        // The message is sent even when empty, which happens when only a picture is posted.
        params.put("message", message);
        if (chatId != null) {
            // With a chatId, the post is a reply to that chat.
            params.put("reply_to", chatId);
        }
        if (attachment != null) {
            params.put("image", attachment.path);
            ChatPictureUtil.showUploadingToast(this);
        }
        NakamapApi.postGroupChat(params, new NakamapApi.BaseCallback<ApiResponses.PostChatResponse>(this) {
            @Override
            public void onResponse(ApiResponses.PostChatResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The box and the picture clear only after the server accepts the post. On
                        // failure they stay for another try.
                        editText.setText("");
                        if (attachment != null) {
                            AttachmentCache.setAttachment(null);
                            pictureButton.hidePicture();
                        }
                        load();
                    }
                });
            }
        });
    }

    /** Shows the group and its chats, and keeps the group's detail for the user. */
    final class GroupCallback extends NakamapApi.BaseCallback<ApiResponses.GroupCreateResponse> {

        GroupCallback() {
            super(ChatActivity.this);
        }

        @Override
        public void onResponse(final ApiResponses.GroupCreateResponse response) {
            super.onResponse(response);
            // Saved for the user before the UI update. A later open without the extra then finds
            // this detail in the cache.
            CacheStore.saveGroupDetail(response.detail, user.getUid());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    groupDetail = response.detail;
                    showGroup();
                    adapter.setChats(response.chats);
                }
            });
        }

        @Override
        public void onError(final int statusCode, String responseBody) {
            super.onError(statusCode, responseBody);
            // Only 403 and 404 close the screen. Other errors leave it open with what it shows.
            if (statusCode == 403 || statusCode == 404) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handler runs before finish, while the activity is still there as its
                        // context.
                        GroupAccessErrorHandler.handleGroupAccessError(ChatActivity.this, statusCode, user.getUid(), gid);
                        finish();
                    }
                });
            }
        }
    }
}
