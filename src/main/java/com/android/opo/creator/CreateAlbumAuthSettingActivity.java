package com.android.opo.creator;

import com.android.opo.album.life.LifeAlbumAuthSettingActivity;

/**
 * Stores the chosen visibility on the inherited album locally and reports success, without any
 * server request.
 */
public class CreateAlbumAuthSettingActivity extends LifeAlbumAuthSettingActivity {
    @Override
    protected void doSave(int isPublic) {
        album.isPublic = isPublic;
        saveSuccess();
    }
}
