/*
 * Puts a new WebView in as the whole content during onCreate and loads the subclass's URL into it.
 * Once creation is done, it logs one "view: major / minor" line under the Analytics tag.
 */
package com.belravel.lfp.club;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

//A club screen: a web view showing the subclass's page, reported to analytics under the subclass's names
public abstract class ClubActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		// Runs from within the subclass's call to super.onCreate, so getLoadingUrl sees only state
		// set before that call.
		webView.loadUrl(getLoadingUrl());
	}

	/**
	 * Runs once after the subclass's onCreate is done, so the names it sets there are reported.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.i("Analytics", "view: " + getAnalyticsMajorString() + " / " + getAnalyticsMinorString());
	}

	protected abstract String getLoadingUrl();

	public abstract String getAnalyticsMinorString();

	public abstract String getAnalyticsMajorString();
}
