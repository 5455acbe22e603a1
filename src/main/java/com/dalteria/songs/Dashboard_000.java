/*
 * An Android activity that shows a dashboard of tiles and opens the activity named at the tapped
 * tile's position in parallel title and class-name string arrays. onCreate inflates the tile
 * layout into a ViewStub, sets up the action bar as a home or sub dashboard, settles the static
 * maximum texture size that ImageLoader uses, then loads the background image. The back, start,
 * resume, pause, stop and destroy callbacks forward to LifecycleHelper, and onCreate also does
 * when the banner is enabled. onDestroy then detaches drawables from the view tree.
 */
package com.dalteria.songs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.andromo.widget.ScrollableDashboardLayout;

import junit.framework.Assert;

public class Dashboard_000 extends SherlockActivity  implements View.OnClickListener, ClassNamesProvider {

	/**
	 * A value of -1 means not yet looked up; onCreate fills it from ActionBarHelper only on the
	 * sub-dashboard path, and onStart passes it to updateActionBar.
	 */
	int activityIndex = -1;
	/**
	 * When true, the action bar shows the app name with the home button disabled and activityIndex
	 * is never looked up.
	 */
	private boolean isHomeDashboard = true;
	private static ThemeHelper classicStyleHelper = new ThemeHelper();

	private boolean optionalFlag = true;
	private boolean bannerEnabled = true;
	private boolean showShareOption = true;

	/**
	 * Float math keeps the fraction until the final cast, e.g. intrinsic 200x100 scaled to width
	 * 720 gives 100 * 720 / 200 = 360.
	 */
	private int getMaintainAspectHeight(Drawable drawable, int scaledWidth) {
		float originalWidth = drawable.getIntrinsicWidth();
		float originalHeight = drawable.getIntrinsicHeight();
		return (int)(originalHeight * scaledWidth / originalWidth);
	}

	/**
	 * The mirror of the height calculation, e.g. intrinsic 200x100 scaled to height 500 gives 200
	 * * 500 / 100 = 1000.
	 */
	private int getMaintainAspectWidth(Drawable drawable, int scaledHeight) {
		float originalWidth = drawable.getIntrinsicWidth();
		float originalHeight = drawable.getIntrinsicHeight();
		return (int)(originalWidth * scaledHeight / originalHeight);
	}

	/**
	 * The layer must hold a BitmapDrawable or the cast throws. Horizontal fill is tested first, so
	 * a layer with both fill flags is fitted to the screen width.
	 */
	private void restoreLayerAspectRatio(LayerDrawable ld, int layerId) {
		BitmapDrawable drawable = (BitmapDrawable)ld.findDrawableByLayerId(layerId);
		int gravity = drawable.getGravity();
		// FILL_HORIZONTAL spans several bits, so the masked value must equal the whole constant,
		// not just overlap it.
		boolean fillsHorizontally = ((gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL);
		boolean fillsVertically = ((gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL);
		if (fillsHorizontally) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			int h = getMaintainAspectHeight(drawable, w);
			setLayerBitmapScaled(ld, layerId, drawable.getBitmap(), w, h, gravity);
		}
		else if (fillsVertically) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The vertical target is the display height minus the action bar height. Without an
			// action bar the layer is left unscaled.
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				int actionBarHeight = actionBar.getHeight();
				int h = metrics.heightPixels - actionBarHeight;
				int w = getMaintainAspectWidth(drawable, h);
				setLayerBitmapScaled(ld, layerId, drawable.getBitmap(), w, h, gravity);
			}
		}
	}

	/**
	 * The bitmap is scaled with filtering. The original gravity is copied to the new drawable so
	 * its placement in the layer stays the same. If scaling returns null, the layer is kept.
	 */
	private void setLayerBitmapScaled(LayerDrawable ld, int layerId, Bitmap bitmap, int w, int h, int gravity) {
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		if (scaledBitmap != null) {
			BitmapDrawable newDrawable = new BitmapDrawable(getResources(), scaledBitmap);
			newDrawable.setGravity(gravity);
			ld.setDrawableByLayerId(layerId, newDrawable);
		}
	}

	private ImageView backgroundImage;
	/**
	 * On the first call this also clears and drops backgroundImage, so deeper recursion skips that
	 * step.
	 */
	private void unbindDrawables(View view) {
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		// Clearing the background callback stops the drawable from holding a reference back to its
		// view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// Children are unbound depth-first before removeAllViews detaches them from this group.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Entries in this array line up with the tile order that onClick uses.
	 */
	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	public int getClassNamesArrayResId() {
		return R.array.activity_000_classes;
	}

	/**
	 * The helper runs before super because the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		String s = "onClick = " + view;
		String logTag = getPackageName();
		if (view != null) {
            // Only direct children of the dashboard layout count as tiles. The child index selects
            // both arrays, e.g. the third tile gives position 2, titles[2] and classnames[2].
            if (view.getParent() instanceof ScrollableDashboardLayout) {
                String[] titles = getResources().getStringArray(R.array.activity_000_titles);
                String[] classnames = getResources().getStringArray(R.array.activity_000_classes);
                ScrollableDashboardLayout dl = (ScrollableDashboardLayout) findViewById(R.id.dashboard_layout);
                int position = dl.indexOfChild(view);
                // JUnit's assertTrue throws AssertionFailedError when the position is not below
                // the class-name count.
                Assert.assertTrue("Calculated item position too large for number of items in activity_classes array.", position < classnames.length);
                String activityTitle = titles[position];
                if (position < classnames.length) {
                    String activityName = classnames[position];
                    ActivityLauncher.launchActivityByName(this, activityName, activityTitle);
                } else {
                    String errMsg = "index " + position + " out of range for activity class list.";
                }
            }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_000_layout);

		// Inflate the classic dashboard items
		ViewStub stub;
		// After the first inflation the stub is gone from the hierarchy and findViewById returns
		// null, so the null check guards repeat lookups. Passing -1 lets the inflated view keep
		// the id from its own layout.
		stub = (ViewStub) findViewById(R.id.classic);
		if (stub != null) {
			stub.setLayoutResource(R.layout.andromo_dashboard_classic_items_000);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// On API 10 and lower, this sets the slide animations for the transition into the
		// activity.
		if (Build.VERSION.SDK_INT <= 10) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}


		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isHomeDashboard) {
				ActionBarHelper.configureActionBar(actionBar, true, false);
				ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
				actionBar.setHomeButtonEnabled(false);
			}
			else {
				// The index is looked up only while it still holds the -1 sentinel.
				if (activityIndex == -1) {
					activityIndex = ActionBarHelper.getActivityIndex(this);
					String msg = "mActivityIndex: " + activityIndex;
				}
				ActionBarHelper.configureActionBar(actionBar, false, classicStyleHelper.isThemeEnabled(this, "classic"));
				ActionBarHelper.setupActionBar(this, actionBar, activityIndex);
			}
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
				
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// The texture limits are static on ImageLoader, so they carry across activity
				// instances and are measured only while either one is still zero or below.
				boolean maxTextureInfoCalcd = ImageLoader.maxTextureWidth > 0 && ImageLoader.maxTextureHeight > 0;

				if (!maxTextureInfoCalcd) {
					ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
					if (contentView != null) {
						contentView.addView(new MaxTextureSizeView(this));
					}
				}
				else {
					String s = "Max texture size previously determined: " + ImageLoader.maxTextureWidth + " x " + ImageLoader.maxTextureHeight;
				}
			}
			else {
				// Below Ice Cream Sandwich, a fixed 1024 x 1024 limit is used instead of a
				// measured one.
				String s = "No access to canvas.getMaximumBitmapWidth on API " + Build.VERSION.SDK_INT + ", using 1024 x 1024";
				ImageLoader.maxTextureWidth = 1024;
				ImageLoader.maxTextureHeight = 1024;
			}
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.dashboard_000_background_image);
		}
		
		// The banner setup receives the root LinearLayout to place into.
		if (bannerEnabled) {
			LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.RootView));
		}
		AppInitializer.initialize(this);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Dialog id 0 is the About dialog; any other id is left to the superclass.
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getSupportMenuInflater();
	
		// The dashboard menu is inflated before the default menu. When present, its share item
		// gets a history file and an intent from ShareIntentFactory.
		if (showShareOption) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider share = (ShareActionProvider) menuItem.getActionProvider();
				if (share != null) {
					share.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = ShareIntentFactory.createShareIntent(this);
					share.setShareIntent(shareIntent);
				}
			}
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Drawables are unbound after super.onDestroy, starting at RootView, and System.gc then
		// requests a collection.
		unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		// Items the helper handles are consumed here; all others go to the superclass.
		if (ActionBarHelper.handleOptionsItem(this, item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The helper is told about the pause before the superclass, while resume, start and stop
		// notify it after.
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String s = "dialog id: " + id;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the sub-dashboard path the action bar is refreshed on every start, using the stored
		// index.
		if (!isHomeDashboard) {
			ActionBarHelper.updateActionBar(getSupportActionBar(), activityIndex);
		}
		LifecycleHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
	}
}
