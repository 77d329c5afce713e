/*
 * Builds group detail values from group info and keeps the group caches in step. mergeGroupDetail
 * and toGroupDetail copy a GroupValue's fields into a new GroupDetailValue. updatePublicGroupCache
 * saves the info and the merged detail under a category. It then replaces or appends that detail
 * in the cached public group list for the category.
 */
package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;

public final class GroupDetailHelper {
    /**
     * Fields come from info except the unread count and last-updated time, which are kept from
     * detail; a null detail starts them fresh.
     */
    public static GroupDetailValue mergeGroupDetail(final GroupDetailValue detail, final GroupValue info) {
        if (detail == null) {
            return toGroupDetail(info);
        }
        return new GroupDetailValue(info.getUid(), info.getName(), info.getDescription(), info.getCreatedDate(), info.getIconUrl(), info.getOwner(), info.getTotalUsers(), detail.getUnreadCount(), info.getType(), info.getVisibility(), info.getJoinType(), info.getCategoryId(), info.getWallpaper(), detail.getLastUpdatedAt(), info.getOnlineUsers(), info.getNotice(), info.getExtraInfo(), info.getTopic());
    }

    public static GroupDetailValue toGroupDetail(final GroupValue info) {
        // A new detail gets 0 unread and System.currentTimeMillis() as its last-updated time.
        return new GroupDetailValue(info.getUid(), info.getName(), info.getDescription(), info.getCreatedDate(), info.getIconUrl(), info.getOwner(), info.getTotalUsers(), 0, info.getType(), info.getVisibility(), info.getJoinType(), info.getCategoryId(), info.getWallpaper(), System.currentTimeMillis(), info.getOnlineUsers(), info.getNotice(), info.getExtraInfo(), info.getTopic());
    }

    public static void updatePublicGroupCache(final GroupValue info, final GroupDetailValue detail, final String category) {
        CacheStore.saveGroup(info, category);
        // The detail argument may be null, in which case the new detail is built from info alone.
        final GroupDetailValue newDetail = mergeGroupDetail(detail, info);
        CacheStore.saveGroupDetail(newDetail, category);
        final GroupDetailList list = CacheStore.loadGroupList("public", category);
        // If no public list is cached for the category, none is created and only the group and
        // detail entries are saved.
        if (list != null) {
            // Replace the cached entry with the same uid, if any
            GroupDetailValue replaceItem = null;
            for (final GroupDetailValue cached : list.groups) {
                if (cached.getUid().equals(newDetail.getUid())) {
                    replaceItem = cached;
                    break;
                }
            }
            // Only the first entry whose uid matches is removed.
            if (replaceItem != null) {
                list.groups.remove(replaceItem);
            }
            // The new detail is appended at the end, so an updated group moves from its old
            // position to last.
            list.groups.add(newDetail);
            CacheStore.saveGroupList(list, category);
        }
    }
}
