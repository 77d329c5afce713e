package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.melvodor.libnakamap.components.CustomDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The profile's picture change: on a yes to ConfirmDialog's question of the cover
 * ("PROFILE_COVER") or the icon ("PROFILE_ICON"), it offers the camera, whose picture goes to
 * getImageUri() (request code 20001), or the gallery (20002), and starts the chosen one from the
 * activity, whose onActivityResult takes the picture.
 */
public class ProfileUpdateReceiver extends BroadcastReceiver {
	private final Activity activity;
	private CustomDialog choice;

	public ProfileUpdateReceiver(Activity activity) {
		this.activity = activity;
	}

	/** Where the camera puts its picture. */
	public static Uri getImageUri() {
		Context context = Nakamap.getContext();
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		return Uri.fromFile(new File(dir, "profile_picture.jpg"));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String tag = intent.getStringExtra(ConfirmDialog.EXTRA_REQUEST_TAG);
		if (!intent.getBooleanExtra(ConfirmDialog.EXTRA_ANSWER, false) || !"PROFILE_COVER".equals(tag) && !"PROFILE_ICON".equals(tag)) {
			return;
		}
		release();
		String camera = activity.getString(ResourceLookup.getId("string", "lobi_take_a_picture"));
		String gallery = activity.getString(ResourceLookup.getId("string", "lobi_choose_from_gallery"));
		choice = CustomDialog.createListDialog(activity, Arrays.asList(camera, gallery), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				release();
				if (position == 0) {
					activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, getImageUri()), 20001);
				} else {
					activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 20002);
				}
			}
		});
		choice.show();
	}

	/** Takes the offer away; may be called again. */
	public void release() {
		if (choice != null) {
			choice.dismiss();
			choice = null;
		}
	}
}
