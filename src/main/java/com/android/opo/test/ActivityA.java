/*
 * Test screen whose ListView grows upward: it starts with ten random numbers and, each time
 * scrolling stops with the top in view, puts ten more in front. The adapter reads the list field
 * directly, so each change to list needs notifyDataSetChanged.
 */
package com.android.opo.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.widget.img.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityA extends Activity implements AbsListView.OnScrollListener{

	private List<Integer> list = new ArrayList<Integer>();
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnScrollListener(this);
		// Items are added before the adapter is attached, so the first layout shows ten rows.
		randomAddItem();
		listView.setAdapter(adapter);
	}
	
	private final Random RAND = new Random();
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int i) {
			return String.valueOf(list.get(i));
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				// Rows are inflated once and reused through the ViewHolder kept in the tag; only
				// the title text is set on each bind.
				convertView = View.inflate(ActivityA.this, R.layout.album_group_member_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(getItem(position));
			return convertView;
		}

		class ViewHolder {
			RoundedImageView header;
			TextView name;
			ImageView sex;

			ViewHolder(View v) {
				this.header = (RoundedImageView) v.findViewById(R.id.header);
				this.name = (TextView) v.findViewById(R.id.title);
				this.sex = (ImageView) v.findViewById(R.id.flag);
			}
		}
	};
	
	/**
	 * Each value goes to index 0, so new items precede old ones in reverse order of generation;
	 * nextInt(10) gives 0 to 9.
	 */
	private void randomAddItem(){
		int count = 10;
		for(int i=0;i<count;i++){
			int value = RAND.nextInt(count);
			list.add(0, value);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			if(isLastItemVisible()){
				
			}
			if(isFirstItemVisible()){
				randomAddItem();
				adapter.notifyDataSetChanged();
				// With ten items added in front, the row that was first is now at position 10;
				// selecting it keeps the user's place.
				listView.setSelection(10);
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

    private boolean isFirstItemVisible() {
        boolean result = false;

        final Adapter adapter = listView.getAdapter();
        if (null == adapter || adapter.isEmpty()) {
            result = false;
        } else if (listView.getFirstVisiblePosition() <= 1) {
            final View firstVisibleChild = listView.getChildAt(0);
            if (firstVisibleChild != null) {
                result = firstVisibleChild.getTop() >= listView.getTop();
            }
        }
        return result;
    }

    private boolean isLastItemVisible() {
        boolean result = false;

        final Adapter adapter = listView.getAdapter();
        if (null == adapter || adapter.isEmpty()) {
            result = false;
        } else {
            final int lastItemPosition = listView.getCount() - 1;
            final int lastVisiblePosition = listView.getLastVisiblePosition();

            // The last or next-to-last position counts as the end. getChildAt indexes only views
            // on screen, so the position is offset by the first visible one: first 5, last 12
            // gives child 7.
            if (lastVisiblePosition >= lastItemPosition - 1) {
                final int childIndex = lastVisiblePosition
                        - listView.getFirstVisiblePosition();
                final View lastVisibleChild = listView.getChildAt(childIndex);
                if (lastVisibleChild != null) {
                    result = lastVisibleChild.getBottom() <= listView
                            .getBottom();
                }
            }
        }
        return result;
    }
    
}
