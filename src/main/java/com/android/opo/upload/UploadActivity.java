/*
 * Shows the picked photos with a description box and settings rows, then hands them to an upload
 * or a share handler chosen by the "request" extra (101 or 112). onCreate reads the extras,
 * initWidget builds the list with a footer holding the description, quality, date and address
 * rows, and setLabel and display then set the texts and the ActionHandler for the mode. In request
 * 101 the address comes either from the photos' own coordinates, converted in one batch request
 * and then looked up one photo at a time through chained callbacks, or from the device location.
 * Results from the picker, editor, quality, address and album-list screens arrive in
 * onActivityResult, which refills selectImageList in place so the adapter sharing that list sees
 * the change. The title-bar button sends straight to a known destination album, or else opens an
 * album list.
 */
package com.android.opo.upload;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.home.Address;
import com.android.opo.location.brineviaCoorConvertRH;
import com.android.opo.location.brineviaGetIndexListener;
import com.android.opo.location.brineviaLocation;
import com.android.opo.location.brineviaLoctionRH;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.selector.NetPictureSelectorActivity;
import com.android.opo.ui.ItemView1Controler;
import com.android.opo.ui.TitleBar3Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPODatePickerDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UploadActivity extends BaseActivity implements View.OnClickListener, brineviaGetIndexListener {

    /**
     * The adapter holds this same list instance, so every later change clears and refills it
     * rather than assigning a new list.
     */
    protected List<AlbumDoc> selectImageList;// 已选图片列表
    /**
     * 1 means original and 0 means normal; the upload handler reads it through isOrigin() when it
     * runs, and the quality screen's result overwrites it.
     */
    protected int isUploadOrigin = 1;// 是否是原图

    private TitleBar3Controler titleBarCtrler;
    private ItemView1Controler addrCtrl, qualityCtrl, dateCtrl;
    private OPOConfirmDialog confirmDialog;

    private EditText descEdit;
    private ListView listView;
    private View footerView;
    private UploadGridAdapter adapter;

    /**
     * Only 101 and 112 get labels and an action handler; any other value leaves both unset.
     */
    private int request;
    /**
     * Kept so toAddPhoto can put the current list into it and pass the whole bundle on to the
     * picker.
     */
    private Bundle data;

    /**
     * Assigned only in display for request 101 or 112, and stays null otherwise.
     */
    private ActionHandler actionHandler;

    /**
     * When this and destAlbumName are both non-null, the title-bar button sends directly instead
     * of opening the album list.
     */
    private String destAlbumId;// 目标专辑id
    private String destAlbumName;// 目标专辑名

    /**
     * Also picks the location strategy in request 101: photo coordinates when true, device
     * location when false.
     */
    private boolean isCanAddPhoto;

    private String currAlbumId;
    /**
     * When empty, the current album id is passed on to the album list screen.
     */
    private String userId = "";
    private int currAlbumType;

    private OPODatePickerDialog datePickerDialog;
    /**
     * Created only in request 101 when photos cannot be added, and stopped in onDestroy.
     */
    private brineviaLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.upload_main);
        Intent intent = getIntent();
        data = intent.getExtras();
        request = data.getInt("request");
        // An unchecked cast; this instance is then shared with the adapter and mutated by later
        // results.
        selectImageList = (List<AlbumDoc>) data.getSerializable("pic_list");
        isCanAddPhoto = getIntent().getBooleanExtra("isCanAddPic", true);
        destAlbumId = getIntent().getStringExtra("destAlbumId");
        currAlbumId = getIntent().getStringExtra("albumId");
        destAlbumName = getIntent().getStringExtra("albumName");
        userId = getIntent().getStringExtra("userId");
        currAlbumType = getIntent().getIntExtra("albumType", 1);
        // initWidget must run first, because setLabel and display use the dialog, the title bar
        // and the row controllers it creates.
        initWidget();
        setLabel();
        display();
    }

    public String getDestAlbumId() {
        return destAlbumId;
    }

    @Override
    public void onClickBack() {
        // Back only shows the confirmation, and only its right button finishes the screen.
        confirmDialog.show();
    }

    private void initWidget() {
        titleBarCtrler = new TitleBar3Controler(this);
        titleBarCtrler.arrowImg.setVisibility(View.GONE);
        titleBarCtrler.rightText.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.grid_view);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(0);
        listView.setSelector(getResources().getDrawable(R.drawable.bg_blank));

        // Inflated with no parent and added as the list's last row, so the description and
        // settings scroll below the photo grid.
        footerView = LayoutInflater.from(this).inflate(R.layout.upload_grid_footer, null);

        String desc = getIntent().getStringExtra("desc");
        descEdit = (EditText) footerView.findViewById(R.id.upload_desc_mood);
        descEdit.requestFocus();
        if (!TextUtils.isEmpty(desc)) {
            descEdit.setText(desc);
            // Puts the caret after any prefilled description.
            descEdit.setSelection(desc.length());
        }

        qualityCtrl = new ItemView1Controler(footerView.findViewById(R.id.upload_pic_quality_parent), R.string.picture_quality);
        qualityCtrl.setOnClickListener(this);

        dateCtrl = new ItemView1Controler(footerView.findViewById(R.id.upload_date_parent), R.string.time);
        dateCtrl.setIconVisibility(View.GONE);

        addrCtrl = new ItemView1Controler(footerView.findViewById(R.id.upload_addr_parent), R.string.address);
        addrCtrl.setIconVisibility(View.GONE);
        addrCtrl.setOnClickListener(this);

        listView.addFooterView(footerView);
        // The adapter reads selectImageList live, so clear and addAll followed by
        // notifyDataSetChanged redraws the grid.
        adapter = new UploadGridAdapter(this, selectImageList, isCanAddPhoto) {
            @Override
            public void onClickAdd() {
                toAddPhoto();
            }

            @Override
            public void onClickPicture(int pos) {
                toEditPhoto(pos);
            }
        };
        listView.setAdapter(adapter);

        confirmDialog = new OPOConfirmDialog(this);
        confirmDialog.setButton(R.string.cancel, R.string.exit, new OPOConfirmDialog.OnBtnClickListener() {

            @Override
            public void onRightBtnClick() {
                finish();
                exitAnim();
            }

            @Override
            public void onLeftBtnClick() {
            }
        });
    }

    private void setLabel() {
        // Other request values leave the dialog message and the title texts unset.
        switch (request) {
            case 101:
                confirmDialog.setMessage(R.string.exit_upload);
                titleBarCtrler.centerTxt.setText(R.string.upload_photo_title);
                titleBarCtrler.rightText.setText(R.string.upload_btn);
                break;

            case 112:
                confirmDialog.setMessage(R.string.is_give_up_share);
                titleBarCtrler.centerTxt.setText(R.string.share_photo);
                titleBarCtrler.rightText.setText(R.string.share_btn);
                break;
        }
    }

    private void display() {
        switch (request) {
            case 101:
                dateCtrl.setVisibility(View.VISIBLE);
                addrCtrl.setVisibility(View.GONE);
                qualityCtrl.setVisibility(View.VISIBLE);
                if (isCanAddPhoto) {// 根据图片经纬度批量定位
                    batchLocation();
                } else {// 定位当前位置
                    location = new brineviaLocation(this, this);
                    location.start();
                }
                // An anonymous subclass, so each send reads the quality choice at that moment
                // rather than at creation.
                actionHandler = new UploadPhoto(this) {
                    @Override
                    protected boolean isOrigin() {
                        return isUploadOrigin == 1;
                    }
                };
                break;

            case 112:
                actionHandler = new SharePhoto(this, currAlbumType);
                break;
        }
        // Rows are filled according to their current visibility; request 101 makes both the date
        // and quality rows visible, so both get set there.
        if (dateCtrl.getVisibility() == View.VISIBLE) {
            setDateCtrl();
        }
        if (qualityCtrl.getVisibility() == View.VISIBLE) {
            refreshPhotoQulityItem();
        }
    }

    private void refreshPhotoQulityItem() {
        // Any value other than 0 is shown as original.
        qualityCtrl.setContent(isUploadOrigin == 0 ? R.string.normal : R.string.original);
    }

    // 设置拍摄时间
    private void setDateCtrl() {
        // The date comes from the first photo's picTime only, formatted as yyyy-MM-dd; an empty
        // list clears the row.
        int size = selectImageList.size();
        if (size > 0) {
            String date = OPOTools.convertTimeStamp2TimeStr(selectImageList.get(0).picTime, "yyyy-MM-dd");
            dateCtrl.setContent(date);
        } else {
            dateCtrl.setContent("");
        }
    }

    // 批量定位
    private void batchLocation() {
        // Every photo gets an entry, even one at (0,0), so an index in this list equals the
        // photo's position and the result keys map back to photos.
        List<double[]> lngAndLatList = new ArrayList<double[]>();
        int validCount = 0;
        for (int i = 0; i < selectImageList.size(); i++) {
            AlbumDoc child = selectImageList.get(i);
            // A photo counts as located when either coordinate is nonzero; (0,0) is treated as
            // having no location.
            if (child.address.lng != 0 || child.address.lat != 0) {
                validCount++;
            }
            lngAndLatList.add(new double[]{child.address.lng, child.address.lat});
        }

        // With no located photo no request is sent and the address row is left as it is.
        if (validCount > 0) {
            brineviaCoorConvertRH rh = new brineviaCoorConvertRH(this, lngAndLatList);
            OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                @Override
                public void onResponse(RequestHandler response) {
                    if (!TextUtils.isEmpty(rh.failReason)) {
                        Log.d(TAG, rh.failReason);
                    }

                    // Keys are photo positions; a key at or past the current list size is skipped,
                    // so a shrunken list is never indexed out of range.
                    Iterator<Integer> it = rh.mapResult.keySet().iterator();
                    while (it.hasNext()) {
                        int pos = it.next();
                        if (pos < selectImageList.size()) {
                            double[] lngAndLat = rh.mapResult.get(pos);
                            AlbumDoc child = selectImageList.get(pos);
                            // The converted coordinates overwrite the photo's own values in place.
                            child.address.lng = lngAndLat[0];
                            child.address.lat = lngAndLat[1];
                        }
                    }
                    // The reverse lookups start only after every converted pair has been written
                    // back.
                    locationFromNet(0);// 根据经纬度获得地址描述
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            GlobalXUtil.get().sendRequest(request, TAG);
        }
    }

    // 根据经纬度获得地址描述
    private void locationFromNet(final int childPos) {
        // End of the chain: the address row is hidden when no photo produced a description.
        if (childPos >= selectImageList.size()) {
            if (TextUtils.isEmpty(addrCtrl.getContent())) {
                addrCtrl.setVisibility(View.GONE);
            }
        } else {
            final AlbumDoc child = selectImageList.get(childPos);
            // Photos without coordinates are skipped without a request, moving straight on to the
            // next position.
            if (child.address.lat == 0 && child.address.lng == 0) {
                locationFromNet(childPos + 1);
            } else {
                // One request per located photo; the next lookup starts only from this response,
                // so lookups run one at a time in list order.
                brineviaLoctionRH rh = new brineviaLoctionRH(this, child.address.lat, child.address.lng);
                OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                    @Override
                    public void onResponse(RequestHandler response) {
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            // On a failure reason a toast is shown and the chain stops here, so
                            // later photos get no name.
                            OPOToast.show(R.drawable.ic_warning, rh.failReason);
                        } else {
                            child.address.name = rh.address;
                            // Only the first description found fills the row; for example, with
                            // photo 0 unlocated and photos 1 and 2 located, the row shows photo
                            // 1's name while both photos get their own.
                            if (TextUtils.isEmpty(addrCtrl.getContent())) {
                                addrCtrl.setVisibility(View.VISIBLE);
                                addrCtrl.setContent(child.address.name);
                            }
                            locationFromNet(childPos + 1);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                GlobalXUtil.get().sendRequest(request, TAG);
            }
        }
    }

    public String getDesc() {
        return descEdit.getText().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The picker returns the whole new selection; in request 101 the address and date are then
        // reset and worked out again.
        if (requestCode == 104 && resultCode == RESULT_OK) {// 从图片选择界面返回来
            data = intent.getExtras();
            selectImageList.clear();
            List<AlbumDoc> newSelectImageList = (List<AlbumDoc>) data.getSerializable("pic_list");
            selectImageList.addAll(newSelectImageList);
            adapter.notifyDataSetChanged();
            if (request == 101) {
                // Clearing the row first lets the new lookup chain show its first result, since it
                // only writes into an empty row.
                addrCtrl.setContent("");
                batchLocation();// 批量定位
                dateCtrl.setContent("");
                setDateCtrl();
            }
        } else if (requestCode == 152 && resultCode == RESULT_OK) {// 从图片清晰度界面返回来
            // Defaults to 0, normal, when the extra is missing.
            isUploadOrigin = intent.getIntExtra("isOrigin", 0);
            refreshPhotoQulityItem();
        } else if (requestCode == 105 && resultCode == RESULT_OK) {// 从图片编辑界面返回来
            List<AlbumDoc> newSelectImageList = (List<AlbumDoc>) intent.getSerializableExtra("pic_list");
            selectImageList.clear();
            selectImageList.addAll(newSelectImageList);
            adapter.notifyDataSetChanged();

            if (getIntent().getIntExtra("request", -1) == 101) {
                addrCtrl.setContent("");
                batchLocation();
            }
        } else if (requestCode == 153 && resultCode == RESULT_OK) {// 获得手动编辑的地址描述
            String address = intent.getStringExtra("address");
            addrCtrl.setContent(address);
            // The edited description goes up with every photo that has a place.
            for (AlbumDoc child : selectImageList) {
                // Photos at (0,0) keep their name, since they carry no place.
                if (child.address.lat != 0 || child.address.lng != 0) {
                    child.address.name = address;
                }
            }
        } else if (requestCode == 107) {// 从专辑列表界面返回来
            // RESULT_OK closes this screen as well; any other result leaves it open.
            if (resultCode == RESULT_OK) {
                finish();
                exitAnim();
            }
        }
    }

    public void toEditPhoto(int position) {
        Intent i = new Intent(this, UploadPhotoEditActivity.class);
        i.putExtra("position", position);
        // The cast requires selectImageList to be an ArrayList; the edited list comes back under
        // the same key with request code 105.
        i.putExtra("pic_list", (ArrayList<AlbumDoc>) selectImageList);
        startActivityForResult(i, 105);
        enterAnim();
    }

    private void toAddPhoto() {
        // The current selection goes into the kept bundle so the picker opens with it, and its
        // answer comes back as code 104.
        data.putSerializable("pic_list", (Serializable) selectImageList);
        // Request 101 picks local pictures; any other mode picks from the network selector.
        if (request == 101) {
            LocalPictureSelectorActivity.start(this, 104, data);
        } else {
            NetPictureSelectorActivity.start(this, 104, data);
        }
        enterAnim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests sent with this TAG are cancelled, so no location callback reaches this screen
        // after it is gone.
        GlobalXUtil.get().cancelRequest(TAG);
        if (location != null) {
            location.stop();
        }
    }

    @Override
    public void onClick(View view) {
        Intent i = null;
        int requestCode = 0;
        switch (view.getId()) {
            case R.id.title_right_txt:
                if (destAlbumId != null && destAlbumName != null) {// 直接将片图添加到某个专辑中
                    actionHandler.todo(selectImageList, getDesc(), destAlbumId, "");
                } else {
                    i = new Intent(this, UploadSimpleAlbumListActivity.class);
                    i.putExtra("request", request);
                    if (request == 101) {
                        i.putExtra("title", getString(R.string.upload_to_album));
                        i.putExtra("isOrigin", isUploadOrigin);
                    } else {
                        i.putExtra("title", getString(R.string.share_to_album));
                        i.putExtra("type", currAlbumType);
                    }
                    if (TextUtils.isEmpty(userId)) {
                        // The current album id is added only when no userId was given.
                        i.putExtra("albumId", currAlbumId);
                    }
                    i.putExtra("pic_list", (Serializable) selectImageList);
                    i.putExtra("desc", getDesc());
                    requestCode = 107;
                }
                break;

            case R.id.upload_pic_quality_parent:// 图片清晰度
                i = new Intent(this, SelectPhotoQualityActivity.class);
                i.putExtra("isOrigin", isUploadOrigin);
                i.putExtra("size", getOriginPicSize());
                requestCode = 152;
                break;

            case R.id.upload_addr_parent:// 修改地址描述
                i = new Intent(this, EditAddrActivity.class);
                requestCode = 153;
                i.putExtra("address", addrCtrl.getContent());
                break;
        }

        // Clicks on other views leave the intent null and start nothing.
        if (i != null) {
            startActivityForResult(i, requestCode);
            enterAnim();
        }
    }

    @Override
    public void onError(int code) {
        OPOToast.show(R.drawable.ic_warning, R.string.no_location_position);
    }

    @Override
    public void getAddress(Address address) {
        // Device location goes to the first photo only, and is ignored when the list is empty.
        if (selectImageList.size() > 0) {
            selectImageList.get(0).address = address;
            addrCtrl.setVisibility(View.VISIBLE);
            addrCtrl.setContent(address.name);
        }
    }

    // 得到原图的大小
    private String getOriginPicSize() {
        // Adds FileMgr.getDirSize for each photo's local file, taken from detailPic's url with the
        // file scheme stripped.
        double totalSize = 0;
        for (int i = 0; i < selectImageList.size(); i++) {
            String path = ImageDownloader.Scheme.FILE.crop(selectImageList.get(i).detailPic.url);
            totalSize += FileMgr.getDirSize(new File(path));
        }
        // Keeps at least one integer digit and exactly two decimals, for example 3.2 becomes
        // "3.20".
        DecimalFormat format = new DecimalFormat("######0.00");
        return format.format(totalSize);
    }
}
