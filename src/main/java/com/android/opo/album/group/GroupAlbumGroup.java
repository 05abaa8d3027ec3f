/*
 * Makes group-album day sections compare by uploader and index as well as by the base fields.
 */
package com.android.opo.album.group;

import com.android.opo.album.AlbumGroup;
import com.android.opo.home.Picture;

/**
 * Day-list section of a group album: one uploader on one day. index tells apart runs of the same
 * uploader and day that other sections separate.
 */
public class GroupAlbumGroup extends AlbumGroup {

	public Picture header;
	public String userId;
	public String username;
	public int index;

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		GroupAlbumGroup other = (GroupAlbumGroup) o;
		// Sections with the same base fields still differ when uploader or index differ. hashCode
		// mixes the same two values so that equal sections hash alike.
		return index == other.index && same(userId, other.userId);
	}

	@Override
	public int hashCode() {
		int h = super.hashCode();
		h = 31 * h + (userId == null ? 0 : userId.hashCode());
		return 31 * h + index;
	}
}
