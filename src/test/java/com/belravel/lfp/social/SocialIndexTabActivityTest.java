/*
 * Robolectric tests of SocialIndexTabActivity: one checks that its web view loads the social index
 * page and that it reports SOCIAL_INDEX as both names; the other checks that an
 * ACTIVITY_MAJOR_RESOURCE extra replaces the minor name.
 */
package com.belravel.lfp.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialIndexTabActivityTest {

	private static SocialIndexTabActivity start(Intent intent) {
		return Robolectric.buildActivity(SocialIndexTabActivity.class, intent).setup().get();
	}

	private static String analyticsReport() {
		// Entry 0 is the view line logged by the one activity each test starts.
		return ShadowLog.getLogsForTag("Analytics").get(0).msg;
	}

	@Test
	public void loadsSocialIndexPage() {
		SocialIndexTabActivity tab = start(null);

		// The web view is the first child of the content frame.
		WebView webView = (WebView) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost:8080/social/index", shadowOf(webView).getLastLoadedUrl());
		assertEquals("view: SOCIAL_INDEX / SOCIAL_INDEX", analyticsReport());
	}

	@Test
	public void majorResourceOfIntentBecomesMinorName() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialIndexTabActivity.class)
				.putExtra(SocialIndexTabActivity.ACTIVITY_MAJOR_RESOURCE, "CLUB_FEED");
		start(intent);

		assertEquals("view: SOCIAL_INDEX / CLUB_FEED", analyticsReport());
		// Exactly one report, so the view is not logged again later in setup.
		assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());
	}
}
