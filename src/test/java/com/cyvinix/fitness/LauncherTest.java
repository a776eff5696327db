/*
 * Checks that the app has exactly one launcher activity, that it is LoginActivity, and that the
 * login screen opens from the launcher intent with its phone and code fields, an enabled get-code
 * button and a login button.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherIntentOpensLoginScreenWithItsFieldsAndButtons() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppTestSupport.app().getPackageName());
		// The package restriction limits the query to this app's activities.
		List<ResolveInfo> found = AppTestSupport.app().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
		// The resolved class name must be LoginActivity itself.
		assertEquals(LoginActivity.class, launcher);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
		assertNotNull((EditText) login.findViewById(R.id.phone_number));
		assertNotNull((EditText) login.findViewById(R.id.vcode));
		Button getCode = (Button) login.findViewById(R.id.get_vcode);
		assertEquals(login.getString(R.string.get_vcode), getCode.getText().toString());
		// Before any code is requested, the get-code button is enabled.
		assertTrue(getCode.isEnabled());
		assertEquals(login.getString(R.string.login), ((Button) login.findViewById(R.id.login)).getText().toString());
	}
}
