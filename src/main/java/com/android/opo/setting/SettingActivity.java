/*
 * Runs the settings screen, which shows the combined size of several cache directories, clears
 * them after a confirmation dialog, and keeps a push-notification toggle. onCreate wires views and
 * dialogs through findView, then fills the size label from getCachePaths. clearCache deletes those
 * same paths on a background task and recomputes the label when it finishes. The push checkbox is
 * loaded from the "device_data" preferences at startup, but a change is written back and applied
 * to push registration only when the user leaves through onClickBack.
 */
package com.android.opo.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.UserMgr;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DecimalFormat;

public class SettingActivity extends BaseActivity {

    private static final int[] IDS = {};
    private TitleBar1Controler titleBarCtrler;
    private TextView txtCacheSize;
    private RelativeLayout pushSettingRl, cacheRl;
    CheckBox mCheckBox;
    private OPOProgressDialog progressDialog;
    private OPOConfirmDialog confirmDialog;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.setting);
        setContentView(R.layout.setting);
        titleBarCtrler = new TitleBar1Controler(this);
        findView();


        // Directory sizes are computed synchronously here on the main thread, so this step takes
        // longer the more data is cached.
        txtCacheSize.setText(getCacheSizeStr());

    }

    private void findView() {
        txtCacheSize = (TextView) findViewById(R.id.cache_size);
        pushSettingRl = (RelativeLayout) findViewById(R.id.push_setting);
        pushSettingRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mCheckBox = (CheckBox) findViewById(R.id.push_setting_like);
        cacheRl = (RelativeLayout) findViewById(R.id.clear_cache);
        cacheRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmDialog is assigned further down in findView; the listener reads the field
                // only when clicked, so it is set by then.
                confirmDialog.show();
            }
        });

        progressDialog = new OPOProgressDialog(this);
        confirmDialog = new OPOConfirmDialog(this).setMessage(R.string.is_clear_cache);
        // Only the right button triggers clearCache; the left button does nothing here.
        confirmDialog.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
            @Override
            public void onLeftBtnClick() {

            }

            @Override
            public void onRightBtnClick() {
                clearCache();
            }
        });

        preferences = OPOTools.getSharePreferences(this, "device_data");
        // The stored "pushSeting" flag is the inverse of the checkbox: stored true means push is
        // off. A missing key defaults to false and so shows the box checked.
        mCheckBox.setChecked(!preferences.getBoolean("pushSeting", false));
    }

    private void savePushSetting() {
        // Acts only when the stored flag no longer equals the inverse of the checkbox, meaning the
        // user changed it. Example: stored false and the box now unchecked stores true and
        // unregisters push. An unchanged state skips both the write and the re-registration.
        if (preferences.getBoolean("pushSeting", false) != !mCheckBox.isChecked()) {
            SharedPreferences.Editor editor = OPOTools.getEditor(this, "device_data");
            editor.putBoolean("pushSeting", mCheckBox.isChecked() ? false : true);
            editor.commit();
            if (!mCheckBox.isChecked()) {
                GlobalXUtil.unregisterXGPush(this);
            } else {
                GlobalXUtil.registerXGPush(this);
            }
        }
    }

    @Override
    public void onClickBack() {
        // This is the only caller of savePushSetting, so the toggle is persisted and applied only
        // when leaving through this back handler.
        savePushSetting();
        exitAnim();
        finish();
    }

    private void toAboutUsActivity() {
        Intent i = new Intent(this, AboutUsActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Sums FileMgr.getDirSize over every cache path and formats the total with at least one
     * integer digit and exactly two decimals. For example, 3.5 gives "3.50M" and an empty cache
     * gives "0.00M".
     */
    private String getCacheSizeStr() {
        double cacheTotalSize = 0;
        String[] allCachePath = getCachePaths();
        for (int i = 0; i < allCachePath.length; i++) {
            File f = new File(allCachePath[i]);
            cacheTotalSize += FileMgr.getDirSize(f);
        }

        DecimalFormat df = new DecimalFormat("######0.00");
        return df.format(cacheTotalSize) + "M";
    }

    /**
     * Single list of cache directories, shared by the size calculation and by clearCache so both
     * cover the same directories. The per-user slide directory reads the current user's id from
     * UserMgr.
     */
    private String[] getCachePaths() {
        return new String[]{FileMgr.getCommonSlidePath(this), FileMgr.getPictureCachePath(this),
                FileMgr.getAllUserSlideDir(this, UserMgr.get().uInfo.userId),
                FileMgr.getEventChildrentPathParent(this), FileMgr.getTempDir(this)};
    }

    private void clearCache() {
        // onPreExecute and onPostExecute run on the main thread around doInBackground, so the
        // progress dialog is up before deletion starts and is dismissed only after it ends.
        AsyncTask<Void, Intent, Boolean> task = new AsyncTask<Void, Intent, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(R.string.clear_loading).show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                String[] allCachePath = getCachePaths();
                for (int i = 0; i < allCachePath.length; i++) {
                    FileMgr.deleteDirctory(allCachePath[i]);
                }

                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();

                // The result is always true, and onPostExecute shows the success toast without
                // checking it.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_succeed, R.string.clear_success);
                // The size is recalculated from disk rather than set to zero, so anything left
                // after deletion still shows.
                txtCacheSize.setText(getCacheSizeStr());
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void toAccountMgrActivity() {
        Intent i = new Intent(this, AccountMangeActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void toPermissionSetting() {
        Intent i = new Intent(this, PermissionSettingActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
