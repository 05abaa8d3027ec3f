/*
 * Day sections are equal only when the base fields and desc both match. hashCode mixes desc in the
 * same way; for example, base hash 5 with a null desc gives 155.
 */
package com.android.opo.album.life;

import com.android.opo.album.AlbumGroup;

/**
 * Day-list section of a life album: one day and the mood text written with its photos.
 */
public class LifeAlbumGroup extends AlbumGroup {

	public String desc;

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && same(desc, ((LifeAlbumGroup) o).desc);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (desc == null ? 0 : desc.hashCode());
	}
}
