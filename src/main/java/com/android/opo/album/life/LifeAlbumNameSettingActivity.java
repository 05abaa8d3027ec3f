/*
 * Edit screen for a life album's name. The album comes in as the "album" extra and is prefilled in
 * the field. Save checks for empty or unchanged input before sending the new name. On success the
 * updated album is returned through setResult. Subclasses can swap the layout and title through
 * getLayoutId and getTitleId.
 */
package com.android.opo.album.life;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.CommonTextChangeListener;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 相册名称设置页面 
 *
 */
public class LifeAlbumNameSettingActivity extends BaseActivity {
	
	protected Album album;
	protected EditText editText;
	protected OPOProgressDialog progressDialog;
	protected TitleBar1Controler titleBar1Controler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard open, because the screen exists only to edit the text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);				
		// Both hooks run before the views are found, so an overriding layout must still contain
		// R.id.edit_text.
		setTitle(getTitleId());
		setContentView(getLayoutId());
		
		album = (Album)getIntent().getSerializableExtra("album");
				
		progressDialog = new OPOProgressDialog(this).setMessage(R.string.save_loading);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
				
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setText(album.name);
		if(!TextUtils.isEmpty(album.name)) {
			// Puts the cursor after the existing name; the check skips a null or empty name.
			editText.setSelection(album.name.length());
        }
		titleBar1Controler = new TitleBar1Controler(this);
		titleBar1Controler.rightTxt.setText(getString(R.string.save));
		titleBar1Controler.rightTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		
		editText.addTextChangedListener(new CommonTextChangeListener(album.name, titleBar1Controler.rightTxt));
	}
	
	protected int getLayoutId(){
		return R.layout.album_life_name_setting;
	}
	
	protected int getTitleId(){
		return R.string.chang_life_album_name;
	}
	
	protected void doSave(){
		final String name = editText.getText().toString();

		// An empty name is rejected locally with a warning, and no request is sent.
		if(TextUtils.isEmpty(name)) {
			OPOToast.show(R.drawable.ic_warning, R.string.empty_album_name);
			return;
		}
		
		// An unchanged name closes the screen without a request.
		if(name.equals(album.name)){
			onClickBack();
			return;
		}

		progressDialog.show();
		
		final LifeAlbumNameSetRH rh = new LifeAlbumNameSetRH(this, name);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if(!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				}else{
					// album.name is changed only after the server accepts the change, so a failure
					// keeps the old name.
					album.name = name;
					saveSuccess();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});

		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still running so its callbacks don't touch a destroyed activity.
		GlobalXUtil.get().cancelRequest(TAG);
	}

	protected void saveSuccess(){
		Intent intent = new Intent();
		intent.putExtra("album", album);
		setResult(RESULT_OK,intent);
		onClickBack();
	}
}
