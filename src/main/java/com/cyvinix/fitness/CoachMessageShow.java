/*
 * Shows one coach message picked by index from the list held by CoachMessageManager. onCreate
 * reads the index from the launching intent, fetches that entry and fills the title, date and body
 * views, then sets up the title bar. Callers pass the position under MESSAGE_INDEX.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvinix.fitness.data.CoachMessageManager;

@SuppressLint("NewApi")
public class CoachMessageShow extends BaseActivity {
	public static String MESSAGE_INDEX = "index";
	private TitleBar mTitleBar;
	private TextView mytitle;
	private EditText mContent;
	private TextView mTime;
	private CoachMessageManager.MessageContentListData.CoachMessageContent mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_message_show);
		// This must run after setContentView, because it looks up the views that setContentView
		// inflates.
		setMessageInfo();
		updateTitlebar();
	}
	
	private void setMessageInfo(){
		Intent intent  = getIntent();
		// If the intent carries no index, the value defaults to 0, so the first message in the
		// list is shown.
		int index  =  intent.getIntExtra(MESSAGE_INDEX, 0);
		mMessage = CoachMessageManager.getMessageContentList().get(index);
		mytitle = (TextView) findViewById(R.id.message_title);
		mytitle.setText(mMessage.subject);
		mTime = (TextView) findViewById(R.id.message_date);
		mTime.setText(mMessage.sendTime);
		mContent = (EditText)findViewById(R.id.message_content);
		mContent.setText(mMessage.content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.coach_message_show, menu);
		return true;
	}
	private void updateTitlebar(){
		mTitleBar = getTitleBar();
		mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
		mTitleBar.setTitle(R.string.new_msg);
	}
}
