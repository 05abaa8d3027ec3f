/*
 * The life album theme adds nothing to AlbumTheme.
 */
package com.android.opo.album.life;

import com.android.opo.album.AlbumTheme;

/**
 * Theme of the life album screen.
 */
public class LifeAlbumTheme extends AlbumTheme {

	public LifeAlbumTheme() {
	}
}
