/*
 * An AdProvider that never does anything: getContainerId gives 0, and isReady, loadAd and showAd
 * return false for every call and argument.
 */
package com.dalteria.songs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network that never shows an ad.
 */
public final class NoOpAdNetworkTwo extends AdProvider {
	@Override
	protected final int getContainerId() {
		return 0;
	}

	@Override
	protected final boolean isReady() {
		return false;
	}

	@Override
	public final boolean loadAd(Activity activity, ViewGroup adContainerView, AdLoadOptions request) {
		return false;
	}

	@Override
	protected final boolean showAd(Activity activity, View adContainerView) {
		return false;
	}
}
