package com.melvodor.nakamap.sdk;

/**
 * The attachment that waits to be sent with the next chat, kept in CacheStore ("ATTACHMENT"/"PENDING")
 * so that it outlasts the chat screen; load reads it from there once.
 */
public final class AttachmentCache {

	private static final AttachmentCache instance = new AttachmentCache();
	private static boolean loaded;
	private static AttachmentFiles.Attachment attachment;

	public static AttachmentCache getInstance() {
		return instance;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Until this or setAttachment runs, getAttachment returns null even when an attachment is
	 * stored.
	 */
	public static void load() {
		attachment = (AttachmentFiles.Attachment) CacheStore.getValue("ATTACHMENT", "PENDING", null);
		loaded = true;
	}

	/** Null when none waits. */
	public static AttachmentFiles.Attachment getAttachment() {
		return attachment;
	}

	/** Null clears it. */
	public static void setAttachment(AttachmentFiles.Attachment pending) {
		attachment = pending;
		loaded = true;
		// Null is stored too, so a later load also finds none.
		CacheStore.setValue("ATTACHMENT", "PENDING", pending);
	}
}
