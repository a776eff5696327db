/*
 * Shows the current user's albums as a two-row list: row 0 is the personal-photo album and row 1
 * the course-photo album. Each row shows the album's first photo as a thumbnail and a count out of
 * five. onCreate attaches the adapter and click listener to the list view. The adapter reads the
 * screen width and image helper set at the end of onCreate; both are filled before the list first
 * lays out its rows. Tapping a row opens the album edit screen, and onResume rebuilds the rows
 * from freshly read User data.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.IonImageHelper;

@SuppressLint("NewApi")
public class CoachAlbumListActivity extends BaseActivity {
	private IonImageHelper mImageHelper = null;
	private TitleBar mtitleBar;
	private int mScreenWidth;
	private int mScreenHeight;
	private ProgressDialog mdialog = null;
	private AlbumListAdapter mlAdapter;
	private ListView mList = null;
    private AlbumListerOnItemClick myListOnItemClick = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_list);
		mlAdapter = new AlbumListAdapter(this);
		loadAlbumData();
		mList = (ListView) findViewById(R.id.full_list);
		mList.setAdapter(mlAdapter);
        myListOnItemClick = new AlbumListerOnItemClick();
        mList.setOnItemClickListener(myListOnItemClick);
		updateTitleBar();
		mScreenWidth = getScreenWidth();
		mScreenHeight = getScreenHeight();
		mImageHelper = new IonImageHelper(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding makes getView re-read User, so counts and thumbnails changed in the edit
		// screen show up on return.
		mlAdapter.notifyDataSetChanged();
	}

	private void updateTitleBar(){
		mTitleBar = getTitleBar();
		mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
		mTitleBar.setTitle(R.string.my_album);
	}
	
    private boolean isCacheMessageListReady() {
        return true;
    }
    
    private void loadAlbumData(){
    }
    
    /**
     * The row position doubles as the edit mode, so 0 opens the personal album and 1 the course
     * album.
     */
    private void launchCoachAlbumEditActivity(int index){
		Intent in = new Intent();
		in.setClassName(getApplicationContext(),	"com.cyvinix.fitness.CoachAlbumEditActivity");
		in.putExtra(CoachAlbumEditActivity.ALBUM_EDIT_MODE, index);
		startActivity(in);
    }

    public final class ViewHolder{
		public ImageView head;
        public TextView empty1;
        public TextView title;
        public TextView count;
        public TextView empty2;
    }
    
    private class AlbumListAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
		public AlbumListAdapter(Context thiscontext){
    		mInflater = LayoutInflater.from(thiscontext);
    	}
    	
		@Override
		public int getCount() {
			// The list is fixed at two rows. getView treats position 0 as the personal album and
			// any other position as the course album.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and never reuses convertView, so the holder is always
			// built fresh.
			ViewHolder holder = new ViewHolder();
			View view = mInflater.inflate(R.layout.album_list_item,null);
			holder.head = (ImageView)view.findViewById(R.id.album_head);
			holder.empty1 = (TextView)view.findViewById(R.id.empty1);
			holder.title = (TextView) view.findViewById(R.id.photo_type);
			holder.count = (TextView) view.findViewById(R.id.photos_count);
			holder.empty2 = (TextView)view.findViewById(R.id.empty2);
			view.setTag(holder); 
			// User is read again for every row bind rather than cached, so each rebind picks up
			// the latest photo data.
			User minfo = User.getUser(CoachAlbumListActivity.this);
			// Thumbnail size is a quarter of the screen width less 2 px; a 1080 px wide screen
			// gives 1080 / 4 - 2 = 268 px.
			int headWidth = mScreenWidth / 4 -2;
			if (position == 0) {
				mImageHelper.setWidth(headWidth);
				// A null or empty photo URL skips the network load, leaving whatever image the row
				// layout defines.
				if(minfo.getFirstPersonPhoto() != null && minfo.getFirstPersonPhoto().length()>0){
		            mImageHelper.drawNetImageview(minfo.getFirstPersonPhoto(), holder.head, headWidth, false);
				}
	            holder.title.setText(R.string.person_show); 
	            // The count is shown against a fixed total, so a photo count of 3 displays as
	            // "3/5".
	            holder.count.setText(minfo.getPhotoCount()+"/5"); 
			}
			else{
				mImageHelper.setWidth(headWidth);
				if(minfo.getFirstCoursePhoto() != null && minfo.getFirstCoursePhoto().length()>0){
		            mImageHelper.drawNetImageview(minfo.getFirstCoursePhoto(), holder.head, headWidth, false);
				}
	            holder.title.setText(R.string.corse_show); 
	            holder.count.setText(minfo.getCoursePhotoCount()+"/5"); 
			}
			return view;
		}
    	
    }
    
    private class AlbumListerOnItemClick implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			launchCoachAlbumEditActivity(position);
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.coach_photos_list, menu);
		return true;
	}

}
