/*
 * Runs UnityDispatcherActivity over the UnityPlayer stub. The first test checks the window setup,
 * that the player fills the content, and that lifecycle steps reach it in order, read back from
 * the stub's log. The second calls the methods scripts use and checks what each did to the system.
 */
package com.belravel.lfpmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UnityDispatcherActivityTest {

	/**
	 * One message per player call, in call order.
	 */
	private static List<String> playerCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void showsPlayerAndForwardsLifecycle() {
		ActivityController<UnityDispatcherActivity> controller =
				Robolectric.buildActivity(UnityDispatcherActivity.class).setup();
		UnityDispatcherActivity activity = controller.get();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(PixelFormat.RGBX_8888, activity.getWindow().getAttributes().format);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		// The stub records the activity its constructor was given.
		assertSame(activity, UnityPlayer.currentActivity);

		controller.pause().resume().pause().stop().destroy();
		// setup's resume logs the first resume; then pause, resume and pause follow one for one,
		// stop logs nothing and destroy logs quit.
		assertEquals(List.of("resume", "pause", "resume", "pause", "quit"), playerCalls());
	}

	@Test
	public void scriptCallsReachTheSystem() {
		UnityDispatcherActivity activity = Robolectric.buildActivity(UnityDispatcherActivity.class).setup().get();

		Intent service = new Intent().setComponent(new ComponentName(activity, "some.Service"));
		activity.startIntent(service);
		assertEquals(service, shadowOf(activity.getApplication()).getNextStartedService());

		// getStoragePath is expected to give the public Pictures directory.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
				activity.getStoragePath());

		activity.quitUnityActivity();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// quitUnityActivity both sends the task back and kills this process; Robolectric records
		// each instead of acting on it.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
