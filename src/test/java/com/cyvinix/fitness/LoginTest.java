/*
 * Drives LoginActivity under Robolectric against a FitnessServer reset before each test. Each test
 * types a phone number and clicks the get-code button, then waits for the app to go idle. It then
 * checks the filled code, the countdown label, the saved User and the next started activity.
 * getCode bundles that type, click and wait sequence. Synchronizing on the object holdServer
 * returns keeps the server's reply back until the block ends, so a test can act while a request is
 * still pending.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.cyvinix.fitness.data.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Logging in by phone code against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private LoginActivity login;
	private EditText phone;
	private EditText code;

	@Before
	public void setUp() throws Exception {
		// The server is reset before the activity is built, so the screen talks to a server in its
		// seeded state whatever earlier tests changed.
		AppTestSupport.freshServer();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		phone = (EditText) login.findViewById(R.id.phone_number);
		code = (EditText) login.findViewById(R.id.vcode);
	}

	/**
	 * A click only starts the request; waitIdle lets the reply be handled before the caller reads
	 * the code field or the button.
	 */
	private void getCode(String number) throws Exception {
		phone.setText(number);
		login.findViewById(R.id.get_vcode).performClick();
		AppTestSupport.waitIdle(login);
	}

	@Test
	public void codeFillsFieldAndCountsDownThenLoginSavesUserAndOpensMainScreen() throws Exception {
		getCode("13800000000");
		// The code from the reply is put straight into the field, so six digits here show the
		// reply arrived and was applied.
		assertTrue(code.getText().toString().matches("\\d{6}"));
		Button getCodeButton = (Button) login.findViewById(R.id.get_vcode);
		// Right after the reply the button is disabled and shows the first countdown value, 60,
		// formatted through the same string resource.
		assertFalse(getCodeButton.isEnabled());
		assertEquals(login.getString(R.string.try_again_count_down, 60L), getCodeButton.getText().toString());

		login.findViewById(R.id.login).performClick();
		AppTestSupport.waitIdle(login);
		// getUser reads back what the login saved; 王教练 is the coach seeded for 13800000000.
		assertEquals("王教练", User.getUser(login).getName());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void focusOnTheCodeFieldLeavesTheCodeRequestAndItsCountdownGoing() throws Exception {
		phone.setText("13800000000");
		// While the server is held, the click's request can't be answered, so the focus change
		// lands before the reply; the request must still finish afterwards.
		synchronized (AppTestSupport.holdServer()) {
			login.findViewById(R.id.get_vcode).performClick();
			code.requestFocus(); // before the reply
		}
		AppTestSupport.waitIdle(login);
		assertTrue(code.getText().toString().matches("\\d{6}"));
		assertTrue(login.findViewById(R.id.login).isEnabled());

		phone.requestFocus();
		code.requestFocus(); // during the countdown, which goes on
		// Real time has to pass because the countdown reads the wall clock, so idling the looper
		// alone would not move it. After about a second, the label must read 50 to 59 seconds.
		Thread.sleep(1100); // the countdown reads the wall clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Button getCodeButton = (Button) login.findViewById(R.id.get_vcode);
		assertFalse(getCodeButton.isEnabled());
		assertTrue(getCodeButton.getText().toString().matches("5\\d秒后重试"));
	}

	@Test
	public void shortPhoneIsRefusedAndWrongCodeShowsServersMessage() throws Exception {
		// Ten digits, one short of eleven, so the number is refused on the client and no request
		// is made.
		phone.setText("1380000000");
		login.findViewById(R.id.get_vcode).performClick();
		assertNull(login.getCurrentRequest());
		assertEquals("Are you kidding me:( \n please fill in the correct phine number:(", ShadowToast.getTextOfLatestToast());

		getCode("13800000000");
		String right = code.getText().toString();
		// Picks a code that is certainly wrong: 111111, unless that is the real code, in which
		// case 222222.
		code.setText(right.equals("111111") ? "222222" : "111111");
		login.findViewById(R.id.login).performClick();
		AppTestSupport.waitIdle(login);
		// The server's failure is shown through the checkcode_verify_failed text, and no user gets
		// saved.
		assertEquals(login.getString(R.string.checkcode_verify_failed), ShadowToast.getTextOfLatestToast());
		assertNull(User.getUser(login));
	}
}
