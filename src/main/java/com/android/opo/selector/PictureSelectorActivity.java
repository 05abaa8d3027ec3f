/*
 * Base for picture pickers. It sets the subclass layout, reads the launch bundle (missing extras
 * become an empty bundle), picks an ISelectPicture strategy from the "request" code, and forwards
 * activity results to that strategy. Subclasses describe their list through the abstract methods.
 * Requests tagged with TAG are cancelled on destroy.
 */
package com.android.opo.selector;

import android.content.Intent;
import android.os.Bundle;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;

public abstract class PictureSelectorActivity extends BaseActivity
{
	protected ISelectPicture iSelectPic;
	protected int lstSelPos, lstSelY, requestCode;
	protected Bundle data;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is set first, so subclass onCreate code can find views after calling super.
		this.setContentView(getLayoutId());
		data = getIntent().getExtras();
		if (data == null)
		{
			data = new Bundle();
		}
		lstSelPos = data.getInt("pic_selor_lst_pos");
		lstSelY = data.getInt("pic_selor_list_y");
		iSelectPic = getSelectPicture();
	}

	protected abstract int getLayoutId();

	protected abstract void refreshGridView();

	protected abstract int getCurrScrollPosition();

	protected ISelectPicture getSelectPicture()
	{
		requestCode = data.getInt("request", 0);
		ISelectPicture result;
		// 145 and 146 choose the cover strategy and 102 the header strategy. Every other code, 101
		// and 104 included, uses the upload strategy.
		switch (requestCode)
		{
		case 145:
		case 146:
			result = new CHCover2SelectPicture(this);
			break;
		case 102:
			result = new CHHeader2SelectPicture(this);
			break;
		case 101:
		case 104:
			result = new Upload2SelectPicture(this);
			break;
		default:
			result = new Upload2SelectPicture(this);
			break;
		}
		return result;
	}

	protected abstract int getFoldListIdx();

    protected abstract int getCurrScrollY();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		iSelectPic.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		GlobalXUtil.get().cancelRequest(TAG);
	}

}
