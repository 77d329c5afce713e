/*
 * Shows an uploading toast, and turns a cached image attachment into a small thumbnail on a chat
 * picture button. loadThumbnail loads the attachment cache on first use. It then reads the image
 * bounds, picks a subsample factor from them, decodes the reduced bitmap, corrects its orientation
 * and shows it on the button.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.melvodor.libnakamap.activity.chat.ChatEditPictureButton;

import java.io.File;

public final class ChatPictureUtil {

    public static void showUploadingToast(Context context) {
        AppStateChecker.check();
        Toast.makeText(context,
                com.melvodor.nakamap.sdk.ResourceLookup.getIdentifier("string", "lobi_uploading_pictures"),
                Toast.LENGTH_SHORT).show();
    }

    public static void loadThumbnail(ChatEditPictureButton button) {
        // 添付ファイルサムネイル画像表示
        AttachmentCache.getInstance();
        // The cache is loaded only once; later calls reuse what is already in memory.
        if (!AttachmentCache.isLoaded()) {
            AttachmentCache.getInstance();
            AttachmentCache.load();
        }
        AttachmentCache.getInstance();
        AttachmentFiles.Attachment attachment = AttachmentCache.getAttachment();
        // With no attachment, or one whose type is not "image", the button is left unchanged.
        if (attachment == null || !"image".equals(attachment.type)) {
            return;
        }

        String path = attachment.path;
        File target = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outHeight and outWidth without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int scale = 1;
        // Example: a 640x480 image gives ratios 20 and 15, and the smaller one, 15, is kept so
        // that the shorter side stays near 32 pixels. Images that are 32 pixels or smaller on both
        // sides keep a scale of 1. The decoder may round the factor down to a power of two.
        if (imageHeight > 32 || imageWidth > 32) {
            final int heightRatio = Math.round((float) imageHeight / 32);
            final int widthRatio = Math.round((float) imageWidth / 32);
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        options.inJustDecodeBounds = false;
        options.outHeight = 32;
        options.outWidth = 32;
        options.inSampleSize = scale;
        Bitmap tmp = BitmapFactory.decodeFile(target.getAbsolutePath(), options);

        Bitmap bitmap = BitmapUtil.fixOrientation(attachment.path, tmp);
        button.setImageBitmap(bitmap);
        button.showPicture();
    }
}
