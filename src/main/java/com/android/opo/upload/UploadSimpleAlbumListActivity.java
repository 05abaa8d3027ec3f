/*
 * Album picker that uploads or shares the photos passed in the intent when an album is tapped; the
 * request extra decides which, once, in onCreate.
 */
package com.android.opo.upload;

import android.os.Bundle;

import com.android.opo.album.AlbumDoc;

import java.util.List;

public class UploadSimpleAlbumListActivity extends SimpleAlbumListActivity {
    private List<AlbumDoc> selectImageList;
    private String desc;
    private String destAlbumName;
    private ActionHandler uploadPhoto;
    private int request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectImageList = (List<AlbumDoc>)getIntent().getSerializableExtra("pic_list");
        desc = getIntent().getStringExtra("desc");
        destAlbumName = getIntent().getStringExtra("albumName");
        // A missing request extra defaults to 101, the upload branch; any other value shares
        // instead.
        request = getIntent().getIntExtra("request", 101);
        if (request == 101){
            //上传
            final int isOrgin = getIntent().getIntExtra("isOrigin", 0);
            uploadPhoto = new UploadPhoto(this) {
                @Override
                protected boolean isOrigin() {
                    return isOrgin == 1;
                }
            };
        } else {
            //分享
            final int currAlbumType = getIntent().getIntExtra("type", 2);
            uploadPhoto = new SharePhoto(this, currAlbumType);
        }
    }

    @Override
    protected void onClickItem(SimpleAlbum album) {
        // In the upload branch, a non-empty album name makes UploadPhoto ask for confirmation
        // before sending.
        uploadPhoto.todo(selectImageList, desc, album.albumId, album.albumName);
    }
}
