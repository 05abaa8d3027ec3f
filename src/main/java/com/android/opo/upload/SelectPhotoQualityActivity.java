/*
 * Lets the user choose between normal and original photo quality, showing the original's size
 * (from the "size" extra) in its label. The current choice comes from the "isOrigin" extra and is
 * marked with its icon. Tapping either row returns its index as "isOrigin" with RESULT_OK and
 * closes the screen.
 */
package com.android.opo.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.ui.TitleBar1Controler;

public class SelectPhotoQualityActivity extends BaseActivity {
	/**
	 * Index of the chosen option in IC_IDS order: 0 means normal, 1 means original.
	 */
	private int origin = 0;
	private ImageView[] icArray;
	private String totalSize;
	/**
	 * IC_IDS and PARENT_IDS are parallel arrays, so index i in each refers to the same option's
	 * icon and row.
	 */
	private final int[] IC_IDS = { R.id.sel_normal, R.id.sel_original };
	private final int[] PARENT_IDS = { R.id.sel_normal_parent,
			R.id.sel_original_parent };
	private RelativeLayout[] parentArray;
	private TitleBar1Controler titleCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.picture_quality);
		setContentView(R.layout.select_photo_quality);
		origin = getIntent().getIntExtra("isOrigin", 0);
		totalSize = getIntent().getStringExtra("size");
		TextView originText = (TextView) findViewById(R.id.orginal_text);
		originText.setText(String.format("%s（%sM）", getString(R.string.original), totalSize));

		titleCtrl = new TitleBar1Controler(this);
		icArray = new ImageView[IC_IDS.length];
		parentArray = new RelativeLayout[PARENT_IDS.length];
		for (int i = 0; i < IC_IDS.length; i++) {
			icArray[i] = (ImageView) findViewById(IC_IDS[i]);
			parentArray[i] = (RelativeLayout) findViewById(PARENT_IDS[i]);
			parentArray[i].setOnClickListener(new ItemOnClickListener(i));
		}
		notifyUI();
	}

	private class ItemOnClickListener implements View.OnClickListener {
		private int pos;

		public ItemOnClickListener(int pos) {
			this.pos = pos;
			
		}

		@Override
		public void onClick(View v) {
			// Tapping the original row, for example, returns isOrigin = 1.
			origin = pos;
			Intent intent = new Intent();
			intent.putExtra("isOrigin", origin);
			setResult(RESULT_OK, intent);
			onClickBack();
		}
	}

	private void notifyUI() {
		// Values above the last index are clamped, so an extra of 5 selects original (1).
		if (origin > icArray.length - 1)
			origin = icArray.length - 1;
		icArray[origin].setVisibility(View.VISIBLE);
		// With two icons, length - 1 - origin is the other one. For origin 0, icon 0 is shown and
		// icon 1 is hidden.
		icArray[icArray.length - 1 - origin].setVisibility(View.GONE);
	}
}
