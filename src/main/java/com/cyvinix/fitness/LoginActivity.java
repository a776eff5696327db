/*
 * Drives a phone-number login screen in two steps: the get-code button checks the number and sends
 * a GET for a verification code, then the login button sends the number and code in a second GET,
 * and both replies come back through handleResult. The shared field mStatus records which request
 * is outstanding, so handleResult and handleError read it to know what a reply means. After a code
 * reply, mVCodeTime stamps the time and updateUI runs a 60-second countdown on the button,
 * re-posted each second through MyHandler. onPause drops the pending tick and onResume restarts it
 * from mStatus.
 */
package com.cyvinix.fitness;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

import java.lang.ref.WeakReference;

public class LoginActivity extends BaseActivity {
    private static final int MSG_UPDATE = 0;
    /**
     * Milliseconds per countdown tick, and also the divisor that turns elapsed milliseconds into
     * whole seconds.
     */
    private static final long INTERVAL = 1000;
    private static final long TIMEOUT_IN_SECOND = 60;

    /**
     * Only IDLE, VCODE and LOGIN are stored in mStatus; the two focus values only change the login
     * button inside updateUI.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_VCODE = 1;
    private static final int STATUS_LOGIN = 2;
    private static final int STATUS_VCODE_FOCUSED = 3;
    private static final int STATUS_VCODE_UNFOCUSED = 4;

    /**
     * Holds the activity weakly so a delayed tick does not keep a destroyed activity reachable;
     * once it is collected, the tick is ignored. Each message re-renders the current mStatus and
     * carries no data of its own.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;

        public MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity a = mActivity.get();
            if (a != null) {
                // Re-entering updateUI posts the next tick while the count is still positive,
                // which forms the countdown loop.
                a.updateUI(a.mStatus);
            }
        }
    }

    private Handler mHandler = new MyHandler(this);
    private EditText mEditText_phoneNum;
    private EditText mEditText_vcode;
    private int mStatus;
    /**
     * Wall-clock milliseconds of the last code reply; it is 0 before any reply and after a login
     * starts, which makes the countdown read as already over.
     */
    private long mVCodeTime;
    private Button mGetVCode;   // 获取验证码按钮
    private Button mLogin;      // 登录按钮


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mGetVCode = (Button) findViewById(R.id.get_vcode);
        mLogin = (Button) findViewById(R.id.login);
        mEditText_phoneNum = (EditText)findViewById(R.id.phone_number);
        mEditText_vcode = (EditText)findViewById(R.id.vcode);

        TextView disclaimerLink = (TextView)findViewById(R.id.disclaimer_link);
        if (disclaimerLink != null) {
            disclaimerLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (mEditText_vcode != null){
            // The login button is enabled only while the code field holds focus.
            mEditText_vcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        updateUI(STATUS_VCODE_FOCUSED);
                    }
                    else{
                        updateUI(STATUS_VCODE_UNFOCUSED);
                    }
                }
            });
        }

        if (mGetVCode != null) {
            mGetVCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNum = checkPhoneNumberCorrectOrNot();
                    if(phoneNum != null) {
                        // Rendered before the reply arrives: with mVCodeTime at 0 or over 60 s
                        // old, the count is below zero, so the button shows try-again enabled
                        // until the reply stamps a new time.
                        updateUI(STATUS_VCODE);
                        httpRequest_get(FitnessAPI.getVCodeUrl(phoneNum));
                    }
                }
            });
        }
        if (mLogin != null) {
            mLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNum = checkPhoneNumberCorrectOrNot();
                    String vcode = checkVcode();
                    if(phoneNum != null && vcode != null) {
                        httpRequest_get(FitnessAPI.getLoginUrl(phoneNum, vcode));
                        // Cleared so that a failed login falls back through handleError to a
                        // finished countdown rather than resuming an old one.
                        mVCodeTime = 0;
                        updateUI(STATUS_LOGIN);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown ticks while the screen is not in the foreground.
        mHandler.removeMessages(MSG_UPDATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The countdown is measured against the wall clock, so time spent paused is already
        // counted: paused for 20 s at 45, the screen shows 25.
        updateUI(mStatus);
    }

    private String checkPhoneNumberCorrectOrNot() {
        // Only the length is checked (at least 11 characters), not the characters themselves.
        if(mEditText_phoneNum.getText() == null || mEditText_phoneNum.getText().length() < 11) {
            Toast.makeText(LoginActivity.this,
                    "Are you kidding me:( \n please fill in the correct phine number:(",
                    Toast.LENGTH_LONG).show();
            return null;
        }
        return mEditText_phoneNum.getText().toString();
    }

    private String checkVcode() {
        // Any non-empty code is accepted.
        if(mEditText_vcode.getText() == null || mEditText_vcode.getText().length() == 0) {
            Toast.makeText(LoginActivity.this,
                    "Are you kidding me:) \n please fill in the correct phine vcode:(",
                    Toast.LENGTH_LONG).show();
            return null;
        }

        return mEditText_vcode.getText().toString();
    }

    private void updateUI(int status) {
        // the code field's focus only sets the login button; the code request's status stays
        if (status != STATUS_VCODE_FOCUSED && status != STATUS_VCODE_UNFOCUSED) {
            mStatus = status;
        }
        switch (status) {
            case STATUS_IDLE: {
                mGetVCode.setEnabled(true);
                mGetVCode.setText(R.string.get_vcode);
                break;
            }
            case STATUS_VCODE: {
                // Example: a reply 15,500 ms ago gives diff 15 and count_down 45; integer division
                // rounds down, so the text changes once per whole second.
                long diff = (System.currentTimeMillis() - mVCodeTime) / INTERVAL;
                long count_down = TIMEOUT_IN_SECOND - diff;
                // At 0 or below no further tick is posted, which ends the loop and re-enables the
                // button.
                if (count_down > 0) {
                    String text = getString(R.string.try_again_count_down, count_down);

                    mGetVCode.setEnabled(false);
                    mGetVCode.setText(text);

                    //设置获取验证码按钮背景
                    mGetVCode.setBackgroundResource(R.drawable.rounded_button_tint);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE, INTERVAL);
                } else {
                    //设置获取验证码按钮背景
                    mGetVCode.setBackgroundResource(R.drawable.rounded_button_dark);
                    mGetVCode.setEnabled(true);
                    mGetVCode.setText(R.string.try_again);
                }
                break;
            }
            // Blocks new code requests while a login request is outstanding.
            case STATUS_LOGIN: {
                mGetVCode.setEnabled(false);
                mGetVCode.setText(R.string.try_again);
                break;
            }
            case STATUS_VCODE_FOCUSED: {
                //设置登录键背景
                mLogin.setEnabled(true);
                mLogin.setBackgroundResource(R.drawable.rounded_button_dark);
                break;
            }
            case STATUS_VCODE_UNFOCUSED: {
                // 设置登录键背景
                mLogin.setEnabled(false);
                mLogin.setBackgroundResource(R.drawable.rounded_button_tint);
                break;
            }
        }
    }

    @Override
    protected void handleError(String errmsg) {
        handleError(errmsg, false);
        // A failed code request leaves the screen as it is; a failed login returns to the code
        // state, where mVCodeTime of 0 shows try-again enabled.
        if (mStatus == STATUS_LOGIN) {
            updateUI(STATUS_VCODE);
        }
    }

    @Override
    protected void handleResult(JsonObject result) {
        // The meaning of the reply depends on mStatus at the time it arrives.
        switch (mStatus) {
            case STATUS_IDLE:
            case STATUS_VCODE: {
                // Starts the 60-second window that updateUI counts down from.
                mVCodeTime = System.currentTimeMillis();
                JsonElement resmsg = result.get("resmsg");
                if (resmsg != null) {
                    // When the reply carries resmsg, it is written into the code field and login
                    // is enabled as if the field had focus; mStatus is not changed.
                    mEditText_vcode.setText(resmsg.getAsString());
                    updateUI(STATUS_VCODE_FOCUSED);
                }
                // Here diff is 0, so the button shows 60 and the first tick is posted.
                updateUI(STATUS_VCODE);
                break;
            }

            case STATUS_LOGIN: {
                // Stores the reply as the user, opens the main screen, and finish closes this one.
                User.saveUser(this, result);
                User user = User.getUser(this);
                user.getName();
                ActivityUtil.startMainActivity(LoginActivity.this);
                finish();
                break;
            }
        }
    }
}
