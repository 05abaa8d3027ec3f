package com.android.opo.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.selector.PictureHDActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadActivityTest extends AppTest {

	/** The device's media store: its image and thumbnail tables, which the selector queries. */
	public static class MediaStoreProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table media(_id integer primary key, _data text, date_modified integer, latitude real, longitude real, mime_type text)");
			db.execSQL("create table thumbnails(_id integer primary key, image_id integer, _data text)");
			return true;
		}

		private static String table(Uri uri) {
			return uri.getLastPathSegment();
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			return db.query(table(uri), cols, sel, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Takes a picture into a folder of the device and lists it in the media store. */
	private static File picture(String folder, int n) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), folder + "/IMG_" + n + ".jpg");
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(60 + n, 40, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(40 * n % 256, 90, 160));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		v.put(MediaStore.Images.Media.DATE_MODIFIED, 1700000000 + n * 3600);
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	private static LocalPictureSelectorActivity selector(int request, Bundle extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LocalPictureSelectorActivity.class);
		extras.putInt("request", request);
		LocalPictureSelectorActivity act = start(LocalPictureSelectorActivity.class, i.putExtras(extras));
		until(() -> ((ListView) act.findViewById(R.id.local_list_view)).getChildCount() > 0);
		return act;
	}

	private static final int[] PIC = {R.id.item_pic_1, R.id.item_pic_2, R.id.item_pic_3};
	private static final int[] STATE = {R.id.item_pic_state_1, R.id.item_pic_state_2, R.id.item_pic_state_3};

	/** Cell i of the selector's grid: its picture (state false) or its check circle. */
	private static View cell(Activity act, int i, boolean state) {
		View row = ((ListView) act.findViewById(R.id.local_list_view)).getChildAt(i / 3);
		return row.findViewById((state ? STATE : PIC)[i % 3]);
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** The row of a list (in an activity or a dialog) that shows the text. */
	private static View row(View root, int textId, String text) {
		if (root instanceof ListView) {
			ListView lv = (ListView) root;
			for (int i = 0; i < lv.getChildCount(); i++) {
				View t = lv.getChildAt(i).findViewById(textId);
				if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) return lv.getChildAt(i);
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View r = row(((ViewGroup) root).getChildAt(i), textId, text);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** The screen that started the finished one gets its result, as Android hands it back. */
	private static void back(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		run(0);
	}

	@Test
	public void pickPhotosInAFolderAndPreviewOne() throws Exception {
		signIn();
		picture("DCIM/Camera", 1);
		picture("Pictures/Screenshots", 2);
		picture("DCIM/Camera", 3);
		LocalPictureSelectorActivity act = selector(101, new Bundle());
		assertEquals(act.getString(R.string.all), text(act, R.id.title_center_txt));
		act.findViewById(R.id.title_center_txt).performClick();
		View folders = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		run(100);
		row(folders, R.id.list_item_fold_name, "Camera").performClick();
		until(() -> "Camera".equals(text(act, R.id.title_center_txt)) && cell(act, 1, false).isShown() && !cell(act, 2, false).isShown());
		cell(act, 0, true).performClick();
		cell(act, 1, false).performClick();
		PictureHDActivity hd = follow(PictureHDActivity.class);
		hd.findViewById(R.id.pic_is_select).performClick();
		assertEquals("2/" + GlobalXUtil.get().config.uploadLimit, text(hd, R.id.can_sel_pic_count));
		hd.findViewById(R.id.sel_picture_count).performClick();
		back(hd, act);
		UploadActivity up = follow(UploadActivity.class);
		List<AlbumDoc> picked = up.selectImageList;
		assertEquals(2, picked.size());
		assertTrue(picked.get(0).detailPic.url.endsWith("Camera/IMG_3.jpg"));
		assertTrue(picked.get(1).detailPic.url.endsWith("Camera/IMG_1.jpg"));
	}
}
