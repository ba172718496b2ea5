/*
 * Resolves this package's launcher activity and starts it with an optional list URL, then waits
 * for its first outcome using the gate test's helper. It prints the permission request or started
 * activity, any dialog, and whether the gate finished.
 */
package com.belravel.lfpmvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a launcher would, with Robolectric as its host, and prints what it did.
 * Not part of the test command: run it as the README shows. -Dgate.url=URL hands the gate a
 * permission list to load.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name comes from the manifest's MAIN/LAUNCHER entry, so whichever activity is
		// marked as launcher is the one started.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		String url = System.getProperty("gate.url");
		if (url != null) {
			intent.putExtra(PermissionGateActivity.PERMISSION_GATE_EXTRA_JSON, url);
		}
		System.out.println("Starting " + launcher + (url == null ? "" : " with list " + url));
		// awaitOutcome gives up after 1000 rounds of 10 ms, so a slow list URL can end the wait
		// before any outcome.
		Activity activity = PermissionGateActivityTest.awaitOutcome(
				Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent).setup().get());

		Intent next = shadowOf(activity).getNextStartedActivity();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A permission request is printed in preference to a started activity; a dialog is printed
		// either way.
		if (asked != null) {
			System.out.println("Asked for permissions: " + String.join(", ", asked.requestedPermissions));
		} else if (next != null) {
			System.out.println("Started " + next.getComponent().getClassName());
		}
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		// Not finishing means a prompt or dialog is open, or the wait ran out.
		System.out.println(activity.isFinishing() ? "The gate finished." : "The gate waits for an answer.");
	}
}
