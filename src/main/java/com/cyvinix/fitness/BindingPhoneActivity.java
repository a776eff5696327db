/*
 * Binds a new phone number to the signed-in coach. The screen shows the current number and sends a
 * bind request, then fetches the coach's profile, stores it through User and closes. mStatus tells
 * handleResult which of the two GET replies it is reading: it moves from STATUS_BIND to
 * STATUS_INFO, and falls back to STATUS_IDLE on any error.
 */
package com.cyvinix.fitness;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

import java.lang.ref.WeakReference;

public class BindingPhoneActivity extends BaseActivity{
	
	private static final int STATUS_IDLE = 0;
	private static final int STATUS_BIND = 1;
	private static final int STATUS_INFO = 2;
	private static final int MSG_UPDATE = 0;

	private int mStatus;
	private Handler mHandler = new MyHandler(this);

	private EditText mEditText_phoneNum;
	private Button mBind;

	private void updateTitlebar() {

		// getTitleBar returns the bar created by the base setContentView, so this must run after
		// it.
		mTitleBar = getTitleBar();
		mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
		mTitleBar.setTitle(R.string.bangding_mobile);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bangding);

		TextView prompt = (TextView) findViewById(R.id.prompt);
		String currentPhonenum = User.getUser(this).getPhone();
		String prompt_current = getString(R.string.promot_current);
		String prompt_content = getString(R.string.prompt_content);
		// The current number and the instructions share one TextView, separated by a newline.
		prompt.setText(prompt_current+currentPhonenum+'\n'+prompt_content);
		
		mEditText_phoneNum = (EditText) findViewById(R.id.phone_number);
		mBind = (Button) findViewById(R.id.confirm2bingding);
		if (mBind != null) {

			mBind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					User mUser = User.getUser(BindingPhoneActivity.this);
					
					String phone = checkPhoneNumberCorrectOrNot();
					// An invalid number has already been reported to the user
					if (phone == null) {
						return;
					}
					String url = FitnessAPI.COACH_BIND_PHONE + "?coachId="+mUser.getId()+"&phone="+phone;
					httpRequest_get(url);
					// Setting the status after the call is early enough, because Ion delivers the
					// reply in a later callback.
					updateUI(STATUS_BIND);
				}
			});
		}
		updateTitlebar();
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		updateUI(mStatus);
	}

	private void updateUI(int newStatus) {

		// Only records the status: STATUS_IDLE is the only case, and it is empty.
		mStatus = newStatus;
		switch (mStatus) {
			case STATUS_IDLE:
				break;
		}
	}

	@Override
	protected void handleError(String errmsg) {

		handleError(errmsg, false);
		// Reverting to idle keeps a later reply from being read as a bind result.
		if(mStatus == STATUS_BIND) {
		
			updateUI(STATUS_IDLE);
		}
	}
	
	private String checkPhoneNumberCorrectOrNot(){
		
		String s = null;
		
		// Any text of 11 or more characters passes, with no digit check; a 10-character entry is
		// rejected, and null is returned after the toast.
		if(mEditText_phoneNum.getText()!= null && mEditText_phoneNum.getText().length()>= 11){
			
			s = mEditText_phoneNum.getText().toString();
		}else{
			
			Toast.makeText(this, "Are you kidding me:( \n please fill in the correct phine number:(", Toast.LENGTH_LONG).show();
		}
		return s;
	}

	@Override
	protected void handleResult(JsonObject result) {

		switch(mStatus) {
		
			case STATUS_BIND: 
				String url = FitnessAPI.COACH_INFO + "?coachId="+User.getUser(this).getId();
				// The base class has already cleared its guard, so this second GET is not dropped.
				httpRequest_get(url);
				Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
				// Set directly rather than through updateUI, which would do nothing more.
				mStatus = STATUS_INFO;
				break;	
			case STATUS_INFO:
				
				// The profile reply is stored before the screen closes.
				User.saveUser(this, result);
				User user = User.getUser(this);
				user.getName();
				finish();
				break;
		}
	}
	
	
	private static class MyHandler extends Handler {

		/**
		 * The activity is held weakly so queued messages do not keep a finished activity alive;
		 * once it is collected, a message does nothing.
		 */
		private final WeakReference<BindingPhoneActivity> mActivity;
		
		public MyHandler(BindingPhoneActivity activity) {

			mActivity = new WeakReference<BindingPhoneActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			BindingPhoneActivity activity = mActivity.get();
			if (activity != null) {
			
				activity.updateUI(activity.mStatus);
			}
		}

	}
}
