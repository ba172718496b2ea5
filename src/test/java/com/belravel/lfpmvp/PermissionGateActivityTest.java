/*
 * Drives PermissionGateActivity under Robolectric against a MockWebServer that serves the
 * permission list as JSON. Each test puts the server's URL in the gate's intent and runs the main
 * looper until the gate finishes, asks for permissions or shows a dialog, then checks which it
 * did. Answers to prompts, dialogs and settings are fed back by hand. A fresh server runs for each
 * test, and the last controller is kept so a test can reach a gate recreated after settings.
 */
package com.belravel.lfpmvp;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionGateActivityTest {

	/**
	 * Three entries in list order; the names are list names, not Android permission names.
	 */
	private static final String LIST = "{\"required_permissions\":["
			+ "{\"permission\":\"CAMERA\",\"denied_alert_message\":\"camera please\"},"
			+ "{\"permission\":\"PHOTOS\",\"denied_alert_message\":\"photos please\"},"
			+ "{\"permission\":\"AUDIO\",\"denied_alert_message\":\"audio please\"}]}";
	/**
	 * What the gate should ask for from LIST, in the same order: CAMERA to CAMERA, PHOTOS to
	 * WRITE_EXTERNAL_STORAGE, AUDIO to RECORD_AUDIO.
	 */
	private static final String[] MAPPED = {CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};

	private MockWebServer server;
	/**
	 * Set by launchGate; after a recreation, controller.get() gives the new activity rather than
	 * the one first started.
	 */
	private ActivityController<PermissionGateActivity> controller;

	@Before
	public void startServer() throws IOException {
		server = new MockWebServer();
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		server.shutdown();
	}

	/** Starts the gate as the app does, with the list load under way when url is given. */
	private ActivityController<PermissionGateActivity> launchGate(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionGateActivity.class);
		if (url != null) {
			intent.putExtra(PermissionGateActivity.PERMISSION_GATE_EXTRA_JSON, url);
		}
		// setup() runs the lifecycle through resume, so the gate has begun loading before this
		// returns.
		controller = Robolectric.buildActivity(PermissionGateActivity.class, intent).setup();
		return controller;
	}

	/** Starts the gate and runs the main looper until the list load has an outcome. */
	private PermissionGateActivity startGate(String url) throws InterruptedException {
		return awaitOutcome(launchGate(url).get());
	}

	/** Runs the main looper until the gate finishes, asks for permissions or shows a dialog; AppStart uses it too. */
	static <A extends Activity> A awaitOutcome(A gate) throws InterruptedException {
		// Ends at the first outcome or after 1000 rounds of 10 ms. The sleep lets the load
		// progress off the main thread, and idle() runs whatever it posted back. A dialog counts
		// only while it is showing.
		for (int i = 0; i < 1000 && !gate.isFinishing() && shadowOf(gate).getLastRequestedPermission() == null
				&& (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return gate;
	}

	private PermissionGateActivity startGateWithList() throws InterruptedException {
		// One queued response answers the single request the gate makes.
		server.enqueue(new MockResponse().setBody(LIST));
		return startGate(server.url("/permissions.json").toString());
	}

	private static void assertWentToUnity(Activity gate) {
		assertTrue(gate.isFinishing());
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
	}

	private static void grant(String... permissions) {
		// Grants at application level, which every activity's permission checks see.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	@Test
	public void withoutListGoesToUnity() throws Exception {
		assertWentToUnity(startGate(null));
	}

	@Test
	public void asksForMappedPermissionsOfDownloadedList() throws Exception {
		PermissionGateActivity gate = startGateWithList();

		assertEquals("/permissions.json", server.takeRequest().getPath());
		ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
		// The gate asks with request code 1, the code the answer tests pass back.
		assertEquals(1, request.requestCode);
		assertArrayEquals(MAPPED, request.requestedPermissions);
		assertTrue(!gate.isFinishing());
	}

	@Test
	public void unknownNameIsSkippedAndTheRestAskedFor() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"required_permissions\":["
				+ "{\"permission\":\"camera\",\"denied_alert_message\":\"lowercase\"},"
				+ "{\"permission\":\"AUDIO\",\"denied_alert_message\":\"audio please\"}]}"));
		PermissionGateActivity gate = startGate(server.url("/").toString());

		// Names match case-sensitively, so "camera" maps to nothing and is dropped, leaving only
		// RECORD_AUDIO.
		assertArrayEquals(new String[] {RECORD_AUDIO}, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void destroyedWhileLoadingDoesNothingMore() throws Exception {
		final CountDownLatch destroyed = new CountDownLatch(1);
		// The response is held until the gate is destroyed, so the load completes only afterwards.
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
				destroyed.await();
				return new MockResponse().setBody(LIST);
			}
		});
		launchGate(server.url("/").toString()).pause().stop().destroy();
		destroyed.countDown();
		// Waits up to about a second for the late completion to post to the main looper, then runs
		// it.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// A load that ends after destroy must neither prompt nor start Unity.
		assertNull(shadowOf(controller.get()).getLastRequestedPermission());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void alreadyGrantedListGoesToUnity() throws Exception {
		// With all of MAPPED already held, the gate skips the prompt.
		grant(MAPPED);
		PermissionGateActivity gate = startGateWithList();

		assertNull(shadowOf(gate).getLastRequestedPermission());
		assertWentToUnity(gate);
	}

	@Test
	public void allGrantedAnswerGoesToUnity() throws Exception {
		PermissionGateActivity gate = startGateWithList();
		int g = PackageManager.PERMISSION_GRANTED;
		// Answers as the system would, with code 1 and all three permissions granted.
		gate.onRequestPermissionsResult(1, MAPPED, new int[] {g, g, g});

		assertWentToUnity(gate);
	}

	@Test
	public void deniedAnswerExplainsAndOpensSettings() throws Exception {
		PermissionGateActivity gate = startGateWithList();
		ShadowActivity.IntentForResult settings = openSettings(gate);

		// RECORD_AUDIO was denied, so the dialog carries AUDIO's message from LIST; its OK opened
		// this app's details page in settings, for result 102.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permission required", shadowOf(dialog).getTitle().toString());
		assertEquals("audio please", shadowOf(dialog).getMessage().toString());
		assertTrue(!gate.isFinishing());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + gate.getPackageName(), settings.intent.getDataString());
		assertEquals(102, settings.requestCode);
	}

	@Test
	public void rationaleShowsDialogsInsteadOfPrompt() throws Exception {
		// A rationale due for CAMERA turns the prompt into a dialog with CAMERA's message; only
		// one dialog shows, though three permissions are missing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(CAMERA, true);
		PermissionGateActivity gate = startGateWithList();

		assertNull(shadowOf(gate).getLastRequestedPermission());
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		assertEquals("camera please", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Answers the prompt with RECORD_AUDIO denied and presses the dialog's OK. */
	private static ShadowActivity.IntentForResult openSettings(PermissionGateActivity gate) {
		int g = PackageManager.PERMISSION_GRANTED;
		gate.onRequestPermissionsResult(1, MAPPED, new int[] {g, g, PackageManager.PERMISSION_DENIED});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(gate).getNextStartedActivityForResult();
	}

	@Test
	public void backFromSettingsAllGrantedGoesToUnity() throws Exception {
		PermissionGateActivity gate = startGateWithList();
		ShadowActivity.IntentForResult settings = openSettings(gate);
		// Grants while in settings; with all of them held, the gate goes to Unity even with
		// RESULT_CANCELED.
		grant(MAPPED);
		shadowOf(gate).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

		assertWentToUnity(gate);
	}

	@Test
	public void backFromSettingsStillDeniedReloadsList() throws Exception {
		PermissionGateActivity gate = startGateWithList();
		ShadowActivity.IntentForResult settings = openSettings(gate);
		// Queued for the reload: with a permission still denied, the gate is expected to recreate
		// itself and fetch the list again.
		server.enqueue(new MockResponse().setBody(LIST));
		shadowOf(gate).receiveResult(settings.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// controller.get() now gives the recreated gate, which is awaited like a fresh start.
		PermissionGateActivity recreated = awaitOutcome(controller.get());

		assertNotSame(gate, recreated);
		assertEquals(2, server.getRequestCount());
		assertArrayEquals(MAPPED, shadowOf(recreated).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void unavailableListGoesToUnity() throws Exception {
		// Three failures in turn, each of which must still lead to Unity: HTTP 500 with a valid
		// body, a body that isn't JSON, and a refused connection.
		server.enqueue(new MockResponse().setResponseCode(500).setBody(LIST));
		assertWentToUnity(startGate(server.url("/error").toString()));

		server.enqueue(new MockResponse().setBody("not json"));
		assertWentToUnity(startGate(server.url("/unreadable").toString()));

		String url = server.url("/nobody").toString();
		server.shutdown();
		assertWentToUnity(startGate(url));
	}

	@Test
	public void enumNamesMapExactlyToCategories() {
		// checkEnumPermissionList matches exact names only: PHOTOS and PHOTO both give STORAGE,
		// AUDIO gives MICROPHONE, and lowercase or unknown names give null.
		assertEquals("CAMERA", PermissionGateActivity.checkEnumPermissionList("CAMERA"));
		assertEquals("STORAGE", PermissionGateActivity.checkEnumPermissionList("PHOTOS"));
		assertEquals("STORAGE", PermissionGateActivity.checkEnumPermissionList("PHOTO"));
		assertEquals("MICROPHONE", PermissionGateActivity.checkEnumPermissionList("AUDIO"));
		assertNull(PermissionGateActivity.checkEnumPermissionList("camera"));
		assertNull(PermissionGateActivity.checkEnumPermissionList("LOCATION"));
	}

	@Test
	public void alertMessageIsFirstOfCategoryByEnumOrder() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"required_permissions\":["
				+ "{\"permission\":\"PHOTO\",\"denied_alert_message\":\"photo\"},"
				+ "{\"permission\":\"STORAGE\",\"denied_alert_message\":\"storage\"},"
				+ "{\"permission\":\"CAMERA\",\"denied_alert_message\":\"camera\"}]}"));
		PermissionGateActivity gate = startGate(server.url("/").toString());

		// PHOTO and STORAGE both fall in STORAGE, yet the message is "storage", not the
		// earlier-listed "photo", so the first match follows enum order, not list order.
		assertEquals("storage", gate.getAlertMessageByPermissionName(WRITE_EXTERNAL_STORAGE));
		// A lookup by the plain string "Manifest.permission.CAMERA" also finds CAMERA's message.
		assertEquals("camera", gate.getAlertMessageByPermissionName("Manifest.permission.CAMERA"));
		// No entry falls in MICROPHONE, so RECORD_AUDIO has no message.
		assertNull(gate.getAlertMessageByPermissionName(RECORD_AUDIO));
	}

	@Test
	public void backPressFinishes() throws Exception {
		PermissionGateActivity gate = startGateWithList();
		// A back press while the prompt is pending ends the gate.
		gate.onBackPressed();

		assertTrue(gate.isFinishing());
	}
}
