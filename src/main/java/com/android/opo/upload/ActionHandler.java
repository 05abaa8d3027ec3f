package com.android.opo.upload;

import com.android.opo.BaseActivity;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;

import java.util.List;

/**
 * Common base of the actions on picked photos (upload them, share them to an album): holds the
 * activity, the request/log tag and the confirm and progress dialogs.
 */
public abstract class ActionHandler {
    protected BaseActivity act;
    /**
     * Doubles as the request tag, so requests sent under it can be cancelled together.
     */
    protected String TAG;
    protected OPOConfirmDialog confirmDialog;
    protected OPOProgressDialog progressDialog;

    public ActionHandler(BaseActivity pAct) {
        act = pAct;
        // 匿名子类没有简单类名，取最近的具名父类
        Class<?> clazz = getClass();
        // For example, an anonymous subclass of SharePhoto gets "SharePhoto", where getSimpleName
        // alone would return an empty string.
        while (clazz.isAnonymousClass()) {
            clazz = clazz.getSuperclass();
        }
        TAG = clazz.getSimpleName();
        confirmDialog = new OPOConfirmDialog(act);
        progressDialog = new OPOProgressDialog(act);
        // 可按返回键取消，取消时的处理由子类设置
        progressDialog.setCancelable(true);
    }

    /**
     * Takes the picked photos, a description, and the target album's id and display name.
     */
    public abstract void todo(List<AlbumDoc> selectImageList, String desc, String destAlbumId, String destAlbumName);
}
