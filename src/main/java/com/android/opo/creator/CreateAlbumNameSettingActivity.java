/*
 * Name step of album creation. It reuses the name editor but sends no request. doSave rejects a
 * name that is empty after trimming, with a toast, and otherwise stores it in album.name before
 * calling saveSuccess.
 */
package com.android.opo.creator;

import android.text.TextUtils;

import com.android.opo.R;
import com.android.opo.album.life.LifeAlbumNameSettingActivity;
import com.android.opo.ui.dialog.OPOToast;

public class CreateAlbumNameSettingActivity extends LifeAlbumNameSettingActivity {

    @Override
    protected int getTitleId() {
        return R.string.album_name;
    }

    @Override
    protected void doSave() {
        String name = editText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            OPOToast.show(R.drawable.ic_warning, R.string.empty_album_name);
            return;
        }
        // 相册还未创建，名称随结果带回创建页面
        album.name = name;
        saveSuccess();
    }
}
