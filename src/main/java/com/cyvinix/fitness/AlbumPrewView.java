/*
 * Shows one image file full screen, taking its path from the launching intent under ALBUM_PREVIEW.
 * When that file does not exist, it shows the empty-avatar drawable instead.
 */
package com.cyvinix.fitness;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyvinix.fitness.util.FitnessAPI;

import java.io.File;

public class AlbumPrewView extends Activity {

	public static final String ALBUM_PREVIEW = "preview";
	private ImageView mPreview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		setPreview();
	}

	private void setPreview(){
		
		String fileName = this.getIntent().getStringExtra(ALBUM_PREVIEW);
		// The extra must be present, because new File throws on a null path.
		File cache_f = new File(fileName);
		mPreview = (ImageView) findViewById(R.id.preview_picture);
		if(!cache_f.exists()){
			
			mPreview.setImageResource(R.drawable.empty_avatar);
		}else{
		
			Bitmap bm =  FitnessAPI.getBitmapFromFile(fileName);
			mPreview.setImageBitmap(bm);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

}
