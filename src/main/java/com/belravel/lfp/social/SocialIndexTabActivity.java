/*
 * Screen built on ClubActivity that loads the social index page, whose address joins the base URL
 * and social index path resources. An optional intent extra read in onCreate overrides only the
 * minor analytics name.
 */
package com.belravel.lfp.social;

import android.os.Bundle;

import com.belravel.lfp.club.ClubActivity;
import com.belravel.lfp.osa.R;

public class SocialIndexTabActivity extends ClubActivity {

	public static final String ACTIVITY_MAJOR_RESOURCE = "social activity major resource";

	private String analyticsMajorRes = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null && getIntent().hasExtra(ACTIVITY_MAJOR_RESOURCE)) {
			analyticsMajorRes = getIntent().getStringExtra(ACTIVITY_MAJOR_RESOURCE);
		}
	}

	@Override
	protected String getLoadingUrl() {
		return getString(R.string.base_url) + getString(R.string.LOADING_PATH_SOCIAL_INDEX);
	}

	@Override
	public String getAnalyticsMinorString()
	{
		// With no extra the field stays "", so the fixed name is returned.
		if (analyticsMajorRes.length() > 0) {
			return analyticsMajorRes;
		}

		return "SOCIAL_INDEX";
	}

	@Override
	public String getAnalyticsMajorString()
	{
		return "SOCIAL_INDEX";
	}
}
