/*
 * Keeps one Dialog per id for the shadowed activity. The first showDialog for an id builds it
 * through the real activity's two-argument onCreateDialog, and later calls show that same instance
 * again. dismissDialog hides the kept dialog, and removeDialog forgets it so the next showDialog
 * builds a fresh one.
 */
package com.cyvinix.fitness;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Managed dialogs as the platform runs them: showDialog(id, args) asks onCreateDialog(id, args),
 * which BaseActivity overrides (Robolectric's ShadowActivity asks the one-argument form only).
 * Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowDialogActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected final boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			// A null from onCreateDialog is not kept, so a later showDialog with that id asks the
			// activity again; this call returns false.
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// Needs an earlier showDialog for the id that returned true; after removeDialog the
			// same id throws again.
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown");
		}
		dialog.dismiss();
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		dialogs.remove(id);
	}
}
