/*
 * Runs picking and uploading flows end to end under Robolectric, against a media store mounted
 * fresh for each test: choosing local pictures by folder and preview, the upload limit, editing
 * and uploading to an album, uploading from the home menu or the camera, sharing server photos
 * into another album, paging an album list after a refused load, and changing the avatar. Screens
 * are driven by clicks, the next screen is taken with follow, and back hands results between
 * screens, parcelled as on a device. Uploads are checked by asking the server for the album's
 * photos through the app's own request helpers.
 */
package com.android.opo.upload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.Device;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDayRH;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumDayRH;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.album.life.LifeAlbumDayRH;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.gallery.GalleryActivityTest;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UInfoRH;
import com.android.opo.login.UserMgr;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.selector.NetPictureSelectorActivity;
import com.android.opo.selector.PictureHDActivity;
import com.android.opo.setting.MyDetailsActivity;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.opo.util.OPOTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.android.opo.Device.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give bitmaps real pixels, which the avatar test reads for its colour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadActivityTest extends AppTest {

	/**
	 * The media store for the current test: mounted before it runs and shut down after it.
	 */
	private Device.MediaStoreProvider media;

	@Before
	public void device() {
		media = Device.mountMediaStore();
	}

	@After
	public void closeMediaStore() {
		media.shutdown();
	}

	/**
	 * Opens the local selector with the request code as an extra and waits until its grid has
	 * rows.
	 */
	private static LocalPictureSelectorActivity selector(int request) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LocalPictureSelectorActivity.class);
		return grid(start(LocalPictureSelectorActivity.class, i.putExtra("request", request)));
	}

	private static ListView list(Activity act) {
		View v = act.findViewById(R.id.local_list_view);
		// The local selector has a plain list; otherwise the list inside the net selector's
		// pull-to-refresh view is used.
		return v != null ? (ListView) v : ((PullToRefreshListView) act.findViewById(R.id.net_list_view)).getRefreshableView();
	}

	/** Waits until the selector shows its pictures. */
	private static <T extends Activity> T grid(T act) {
		until(() -> list(act).getChildCount() > 0);
		return act;
	}

	/**
	 * Parallel arrays: column c of a grid row holds its picture at PIC[c] and its check circle at
	 * STATE[c].
	 */
	private static final int[] PIC = {R.id.item_pic_1, R.id.item_pic_2, R.id.item_pic_3};
	private static final int[] STATE = {R.id.item_pic_state_1, R.id.item_pic_state_2, R.id.item_pic_state_3};

	/** Cell i of the selector's grid: its picture, or (state) its check circle. */
	private static View cell(Activity act, int i, boolean state) {
		// Three cells per row: cell i is column i % 3 of row i / 3, so cell 4 is item_pic_2 (or
		// its state) in the second row; rows are the list's child views, which exist only for rows
		// on screen.
		return list(act).getChildAt(i / 3).findViewById((state ? STATE : PIC)[i % 3]);
	}

	private static String text(Activity act, int id) {
		return text(act.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The row of a list (in an activity or a dialog) that shows the text. */
	private static View row(View root, int textId, String text) {
		// A ListView's own rows are matched directly, not searched deeper; any other ViewGroup is
		// searched depth first, and the first match wins, or null when none shows the text.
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

	/** The screen that started the finished one gets its result, as Android hands it back (parcelled). */
	private static void back(Activity finished, Activity caller) {
		// Waits until the finished screen is closing, then gives its result code and intent to the
		// caller; the intent goes through a Parcel first, and a missing one stays null.
		until(finished::isFinishing);
		Intent result = shadowOf(finished).getResultIntent();
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), result == null ? null : parcelled(result));
		run(0);
	}

	/** Checks the first n pictures of the selector and goes on with them. */
	private static UploadActivity pickAndGoOn(LocalPictureSelectorActivity act, int n) {
		// Taps the check circles of cells 0 to n-1, then the count button, which leads on to
		// UploadActivity.
		for (int i = 0; i < n; i++) cell(act, i, true).performClick();
		act.findViewById(R.id.sel_picture_count).performClick();
		return follow(UploadActivity.class);
	}

	/** Taps upload (or share), picks the album by name, confirms, and waits until the screens close. */
	private static void uploadTo(UploadActivity up, String album) {
		up.findViewById(R.id.title_right_txt).performClick();
		UploadSimpleAlbumListActivity albums = follow(UploadSimpleAlbumListActivity.class);
		// The album list fills in after the screen opens, so this polls for the named row before
		// tapping it.
		until(() -> row(albums.findViewById(R.id.pull_list_view), R.id.upload_album_name, album) != null);
		row(albums.findViewById(R.id.pull_list_view), R.id.upload_album_name, album).performClick();
		// Confirms the dialog the album tap opens; once the result reaches UploadActivity it is
		// expected to be finishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.sec_commit_right_btn).performClick();
		back(albums, up);
		assertTrue(up.isFinishing());
	}

	/** The photos of a group album (or of the life album, for an empty id) as the album screen loads them. */
	private static List<AlbumDoc> photosOf(BaseActivity act, String albumId) {
		GroupAlbum album = new GroupAlbum();
		album.id = albumId;
		// An empty id asks for the life album's days; any other id asks for that group album's,
		// through a GroupAlbum carrying only the id.
		AlbumDayRH rh = albumId.isEmpty() ? new LifeAlbumDayRH(act, new Point(100, 100), "", 20, "", 1, new LifeAlbum(), 0)
				: new GroupAlbumDayRH(act, new Point(100, 100), "", 20, "", 1, album);
		return send(rh).lstAlbumDoc;
	}

	/** An album the user can upload to, by name (null: the life album). */
	private static SimpleAlbum album(BaseActivity act, String name) {
		for (SimpleAlbum a : send(new SimpleAlbumListRH(act, 0, null, 0)).uploadAlbums) {
			// For null, the life album is the one with an empty albumId; otherwise names must
			// match exactly, and the first match is returned.
			if (name == null ? a.albumId.isEmpty() : a.albumName.equals(name)) return a;
		}
		return null;
	}

	@Test
	public void pickPhotosInAFolderAndPreviewOne() throws Exception {
		signIn();
		// Two pictures in Camera and one in Screenshots, so the Camera filter below leaves two
		// cells.
		picture("DCIM/Camera", 1);
		picture("Pictures/Screenshots", 2);
		picture("DCIM/Camera", 3);
		LocalPictureSelectorActivity act = selector(101);
		assertEquals(act.getString(R.string.all), text(act, R.id.title_center_txt));
		act.findViewById(R.id.title_center_txt).performClick();
		View folders = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		run(100);
		row(folders, R.id.list_item_fold_name, "Camera").performClick();
		until(() -> "Camera".equals(text(act, R.id.title_center_txt)) && cell(act, 1, false).isShown() && !cell(act, 2, false).isShown());
		// Checks cell 0 in the grid, then opens cell 1 in the preview and selects it there, giving
		// a count of 2.
		cell(act, 0, true).performClick();
		cell(act, 1, false).performClick();
		PictureHDActivity hd = follow(PictureHDActivity.class);
		hd.findViewById(R.id.pic_is_select).performClick();
		assertEquals("2/" + GlobalXUtil.get().config.uploadLimit, text(hd, R.id.can_sel_pic_count));
		hd.findViewById(R.id.sel_picture_count).performClick();
		back(hd, act);
		List<AlbumDoc> picked = follow(UploadActivity.class).selectImageList;
		assertEquals(2, picked.size());
		// Cell 0 holds IMG_3 and cell 1 IMG_1, and the upload list keeps that order.
		assertTrue(picked.get(0).detailPic.url.endsWith("Camera/IMG_3.jpg"));
		assertTrue(picked.get(1).detailPic.url.endsWith("Camera/IMG_1.jpg"));
	}

	@Test
	public void pickingMoreThanTheUploadLimitIsRefused() throws Exception {
		signIn();
		int limit = GlobalXUtil.get().config.uploadLimit;
		// limit + 1 pictures, numbered 0 to limit, so the last tap below goes one over; with a
		// limit of 9, the tenth is refused.
		for (int n = 0; n <= limit; n++) picture("DCIM/Camera", n);
		LocalPictureSelectorActivity act = selector(101);
		for (int i = 0; i <= limit; i++) cell(act, i, true).performClick();
		assertEquals(act.getString(R.string.upload_pic_more_than, limit), lastToast());
		assertEquals(limit + "/" + limit, text(act, R.id.can_sel_pic_count));
	}

	@Test
	public void uploadToAnAlbumAfterRemovingOneChoosingTheQualityAndEditingThePlace() throws Exception {
		signIn();
		picture("DCIM/Camera", 1);
		picture("DCIM/Camera", 2);
		// Only picture 3 is given coordinates, which the place row later shows.
		picture("DCIM/Camera", 3, 30.25, 120.15);
		UploadActivity up = pickAndGoOn(selector(101), 3);
		send(new CreateAlbumRH(up, "旅行", "", 1));
		// The date row shows the day of picture 3's time, 1700000000 + 3 * 3600 seconds.
		assertEquals(OPOTools.convertTimeStamp2TimeStr(1700000000 + 3 * 3600, "yyyy-MM-dd"),
				text(up.findViewById(R.id.upload_date_parent), R.id.content));

		((ListView) up.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.item_parent_2).performClick();
		// The edit screen opened from the second cell of the first grid row deletes that photo
		// after its confirm dialog, so three become two.
		UploadPhotoEditActivity edit = follow(UploadPhotoEditActivity.class);
		edit.findViewById(R.id.image_delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sec_commit_right_btn).performClick();
		edit.findViewById(R.id.return_btn).performClick();
		back(edit, up);
		assertEquals(2, up.selectImageList.size());

		up.findViewById(R.id.upload_pic_quality_parent).performClick();
		SelectPhotoQualityActivity quality = follow(SelectPhotoQualityActivity.class);
		quality.findViewById(R.id.sel_normal_parent).performClick();
		back(quality, up);
		assertEquals(up.getString(R.string.normal), text(up.findViewById(R.id.upload_pic_quality_parent), R.id.content));

		View place = up.findViewById(R.id.upload_addr_parent);
		// The place row's text comes later, so this waits until the row is shown and not empty.
		until(() -> place.isShown() && !text(place, R.id.content).isEmpty());
		place.performClick();
		EditAddrActivity addr = follow(EditAddrActivity.class);
		assertEquals(text(place, R.id.content), text(addr, R.id.edit_addr));
		((TextView) addr.findViewById(R.id.edit_addr)).setText("断桥边");
		addr.findViewById(R.id.title_right_txt).performClick();
		back(addr, up);
		assertEquals("断桥边", text(place, R.id.content));

		uploadTo(up, "旅行");
		// The progress dialog reads 2 of 2, and the app has broadcast its album refresh.
		assertEquals(up.getString(R.string.upload_progress, 2, 2), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_prompt));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "act.home.album.refresh".equals(i.getAction())));
		List<AlbumDoc> photos = photosOf(up, album(up, "旅行").albumId);
		assertEquals(2, photos.size());
		// The server holds the two photos, with a width, and one of them carries the edited place.
		assertTrue(photos.get(0).width > 0);
		assertTrue(photos.stream().anyMatch(d -> "断桥边".equals(d.address.name)));
	}

	private static HomeActivity homeMenu(int item) {
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.more_menu).performClick();
		// The more menu opens a popup window; item is the id of the entry tapped in it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return home;
	}

	@Test
	public void uploadIntoTheLifeAlbumFromTheHomeMenu() throws Exception {
		signIn();
		picture("DCIM/Camera", 1);
		homeMenu(R.id.menu_1);
		UploadActivity up = pickAndGoOn(grid(follow(LocalPictureSelectorActivity.class)), 1);
		uploadTo(up, album(up, null).albumName);
		List<AlbumDoc> life = photosOf(up, "");
		assertEquals(1, life.size());
		// Picture 1's time, 1700000000 + 3600, is kept on the server as picTime.
		assertEquals(1700000000 + 3600, life.get(0).picTime);
	}

	@Test
	public void takeAPhotoAndUploadIt() throws Exception {
		signIn();
		HomeActivity home = homeMenu(R.id.menu_2);
		// menu_2 starts an image-capture intent, which Device.camera then answers for home.
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Device.camera(home, camera);
		UploadActivity up = follow(UploadActivity.class);
		uploadTo(up, album(up, null).albumName);
		List<AlbumDoc> life = photosOf(up, "");
		assertEquals(1, life.size());
		assertEquals(80, life.get(0).width);
	}

	@Test
	public void shareServerPhotosIntoAnotherAlbum() throws Exception {
		signIn();
		picture("DCIM/Camera", 1);
		picture("DCIM/Camera", 2);
		UploadActivity up = pickAndGoOn(selector(101), 2);
		send(new CreateAlbumRH(up, "旅行", "", 1));
		// Both pictures go to the life album first, so there is a server photo to share.
		uploadTo(up, album(up, null).albumName);
		GalleryActivityTest.seed(null, 9);
		GalleryActivityTest.seed(null, 9);
		GalleryActivityTest.seed(null, 3);
		// as the photo viewer shares the photo it shows
		ArrayList<AlbumDoc> shown = new ArrayList<>(photosOf(up, "").subList(0, 1));
		// Request 112 carries the shown photo; the title button then shares rather than uploads,
		// as the share_success toast below shows.
		Intent i = new Intent(up, UploadActivity.class).putExtra("request", 112).putExtra("pic_list", shown)
				.putExtra("albumType", 1).putExtra("userId", "");
		UploadActivity share = start(UploadActivity.class, i);
		((ListView) share.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.item_parent_2).performClick();
		NetPictureSelectorActivity net = grid(follow(NetPictureSelectorActivity.class));
		// a refused page can be asked for again
		int rows = list(net).getAdapter().getCount();
		// The page load is refused once: the row count must not change, and the next
		// onLastItemVisible must grow it.
		refused(net::onLastItemVisible);
		assertEquals(rows, list(net).getAdapter().getCount());
		net.onLastItemVisible();
		until(() -> list(net).getAdapter().getCount() > rows);
		cell(net, 1, true).performClick();
		net.findViewById(R.id.sel_picture_count).performClick();
		back(net, share);
		assertEquals(2, share.selectImageList.size());
		uploadTo(share, "旅行");
		assertEquals(share.getString(R.string.share_success), lastToast());
		assertEquals(2, photosOf(share, album(share, "旅行").albumId).size());
	}

	@Test
	public void theAlbumListLoadsOnAfterARefusedFirstLoad() throws Exception {
		signIn();
		picture("DCIM/Camera", 1);
		UploadActivity up = pickAndGoOn(selector(101), 1);
		// Twenty-one albums, enough for the list to grow on two loads in a row.
		for (int i = 0; i < 21; i++) send(new CreateAlbumRH(up, "相册" + i, "", 1));
		List<UploadSimpleAlbumListActivity> opened = new ArrayList<>();
		// The album list's first load is refused; the screen is kept so paging can be tried on it.
		refused(() -> {
			up.findViewById(R.id.title_right_txt).performClick();
			opened.add(follow(UploadSimpleAlbumListActivity.class));
		});
		UploadSimpleAlbumListActivity albums = opened.get(0);
		ListView list = ((PullToRefreshListView) albums.findViewById(R.id.pull_list_view)).getRefreshableView();
		int empty = list.getAdapter().getCount();
		albums.onLastItemVisible();
		until(() -> list.getAdapter().getCount() > empty);
		int firstPage = list.getAdapter().getCount();
		albums.onLastItemVisible();
		until(() -> list.getAdapter().getCount() > firstPage);
	}

	@Test
	public void changeTheAvatarFromTheProfile() throws Exception {
		UInfo me = signIn();
		picture("DCIM/Camera", 1);
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.self_menu).performClick();
		home.findViewById(R.id.selfview_user).performClick();
		MyDetailsActivity details = follow(MyDetailsActivity.class);
		details.findViewById(R.id.header_parent).performClick();
		ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.more_menu_dialog_ll);
		// Taps the last entry of the header's menu dialog, which leads to the local selector.
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		LocalPictureSelectorActivity act = grid(follow(LocalPictureSelectorActivity.class));
		// Opened for an avatar, the selector hides its bottom bar, and tapping a picture goes
		// straight to cropping.
		assertEquals(View.GONE, act.findViewById(R.id.bottom_bar).getVisibility());
		cell(act, 0, false).performClick();
		CutPhotoActivity cut = follow(CutPhotoActivity.class);
		cut.findViewById(R.id.ensure_btn).performClick();
		// Results travel back one screen at a time: crop to selector, selector to details, details
		// to home.
		back(cut, act);
		back(act, details);
		details.onClickBack();
		back(details, home);
		// The server's profile must hold the same header URL as the signed-in user kept in memory.
		UInfo saved = send(new UInfoRH(home, me.token)).info;
		assertEquals(saved.header.url, UserMgr.get().uInfo.header.url);
		ImageView tab = home.findViewById(R.id.header);
		until(() -> tab.getDrawable() != null);
		Bitmap b = ((BitmapDrawable) tab.getDrawable()).getBitmap();
		// the picked picture's colour (IMG_1 is 61 wide), cropped square
		assertEquals(b.getWidth(), b.getHeight());
		// Red at the centre is expected to be 61 * 40 % 256 = 2440 - 2304 = 136, within 12.
		assertEquals(61 * 40 % 256, Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)), 12);
	}
}
