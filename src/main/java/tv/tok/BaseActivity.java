/*
 * Gives screens a shared base that sets up orientation, the toolbar, the options menu and a
 * progress dialog. onCreate reads a requested orientation from saved state or the launching
 * intent. If applying it changes the requested orientation, the activity recreates itself.
 * Otherwise it inflates the layout, installs the toolbar with a custom title view and gets the
 * engine instance. The recreating flag set there decides whether onResume and onPause attach and
 * detach the engine. Menu entries live in a list of ActionItem and become menu items whose ids are
 * offset by 1000, which onOptionsItemSelected maps back to list indices.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.permission.PermissionHelper;
import tv.tok.util.DrawableUtils;
import tv.tok.util.MenuUtils;
import tv.tok.util.ColorUtils;
import tv.tok.util.StringUtils;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Shared by every instance and bound to the main looper, so runnables posted to it run on the
	 * UI thread.
	 */
	protected static final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * When true, onCreate builds the UI without calling applyOrientation, and configuration
	 * changes do not reapply an orientation.
	 */
	protected boolean orientationLocked = false;
	
	private int layoutResId;
	/**
	 * Holds an ActivityInfo orientation constant from saved state or the "orientation" intent
	 * extra, or -1 when neither has one, which makes applyOrientation fall back to preferences and
	 * screen size.
	 */
	private int orientation;
	/**
	 * True while the activity is about to recreate itself to apply a new orientation; tracker is
	 * not assigned in that case, so onResume and onPause skip it.
	 */
	private boolean recreating;
	private TokTvEngine tracker;
	
	private ActionBar actionBar;
	private View customTitleView;
	private TextView titleView;
	private TextView subtitleView;
	/**
	 * Holds the last value given to setHomeAsUp; it decides whether a home click goes to
	 * onBackPressed and whether an empty menu is still reported as handled.
	 */
	private boolean homeAsUp;
	
	/**
	 * Set once onCreateOptionsMenu has run; the menu setters only call invalidateOptionsMenu after
	 * that, because before it the menu is built from the list anyway.
	 */
	private boolean menuCreated;
	private final List<ActionItem> menuItems = new ArrayList<>();
	
	private ProgressDialog progressDialog;

	private BackHandler backHandler;
	
	protected BaseActivity(int layoutResId) {
		this.layoutResId = layoutResId;
		
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Ignores the context passed in and attaches the app-wide context from TokTvConfig, so
		// resources and services resolve against that context.
		super.attachBaseContext(TokTvConfig.appContext);
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			// A value saved by onSaveInstanceState wins; the intent extra is the fallback, and -1
			// is used if neither exists.
			orientation = savedInstanceState.getInt("orientation", this.getIntent().getIntExtra("orientation", -1));
		}
		else {
			orientation = this.getIntent().getIntExtra("orientation", -1);
		}
		
		// applyOrientation returns true when it changed the requested orientation; the UI is then
		// not built here and the else branch recreates the activity.
		if(orientationLocked || !this.applyOrientation()) {
			recreating = false;

			// Tracker
			tracker = TokTvEngine.getInstance();

			// A layout id of zero means no layout, so no toolbar, title or subtitle views exist
			// and the title setters do nothing.
			if(this.layoutResId != 0) {
				setContentView(this.layoutResId);

				Toolbar toolbar = (Toolbar)findViewById(R.id.toktv_toolbar);
				if(toolbar != null) {
					// The overflow icon is tinted with the same action color used for the back
					// arrow and the menu icons.
					Drawable overflowDrawable = ColorUtils.getDrawable(this, R.drawable.toktv_action_overflow);
					toolbar.setOverflowIcon(DrawableUtils.tint(overflowDrawable,
							ColorUtils.resolveColor(this, R.color.toktv_actionbar_fg_action_active)));

					setSupportActionBar(toolbar);

					actionBar = getSupportActionBar();
					assert (actionBar != null);

					// disable logo
					actionBar.setDisplayUseLogoEnabled(false);

					// Inflated without a parent; the action bar hosts it as its custom view with
					// match-parent params below.
					customTitleView = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_title, null);

					titleView = (TextView) customTitleView.findViewById(R.id.toktv_actionbar_title);
					subtitleView = (TextView) customTitleView.findViewById(R.id.toktv_actionbar_subtitle);

					actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
					actionBar.setDisplayShowCustomEnabled(true);
					// Hides the built-in title so only the custom title and subtitle views show.
					actionBar.setDisplayShowTitleEnabled(false);
				}
			}

			// menu needed to be initialized again
			menuCreated = false;
		}
		else {
			recreating = true;
			// Recreates so the new orientation is in place before the layout is set up.
			this.recreate();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// A registered handler replaces the default finish; the toolbar home button also reaches
		// here through onOptionsItemSelected.
		if(backHandler != null)
			backHandler.onBack();
		else
			this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!recreating)
			tracker.attach(this, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(!recreating) {
			tracker.detach(this);
			
			// Hides the soft keyboard on leaving, using the window token of the content view.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the orientation; the return value is ignored here, so a configuration change
		// never triggers a recreate.
		if(!orientationLocked)
			applyOrientation();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results are forwarded one per permission only when the two arrays have matching nonzero
		// lengths; empty or mismatched results are dropped, and requestCode is not used.
		if(permissions.length > 0 && grantResults.length == permissions.length) {
			for(int i=0; i<permissions.length; i++)
				PermissionHelper.dispatchResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
		}
	}
	
	/**
	 * @return true if the configuration has changed 
	 */
	private boolean applyOrientation() {
		int requestedOrientation;
		
		// Only the four fixed orientations are taken from the field; any other value, such as -1,
		// falls through to the preference.
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		else if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		else {
			// load from shared prefs
			String preferredOrientation = TokTvConfig.getPrefs(this).getString("forcedOrientation", null);
			// Example: a "landscape" preference gives LANDSCAPE; with no preference, a screen
			// whose size bits are at least LARGE gives LANDSCAPE and a smaller one gives PORTRAIT.
			if("landscape".equals(preferredOrientation))
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else if("portrait".equals(preferredOrientation))
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		
		// Returns true only when a new orientation was requested, which lets onCreate decide to
		// recreate.
		if(getRequestedOrientation() != requestedOrientation) {
			this.setRequestedOrientation(requestedOrientation);
			return true;
		}
		else
			return false;
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(orientation != 0)
			outState.putInt("orientation", orientation);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the activity's window goes away.
		hideProgressDialog();
		super.onDestroy();
	}

	protected boolean isRecreating() {
		return recreating;
	}
	
	/**
	 * Does nothing when no toolbar was set up.
	 */
	protected void setHomeAsUp(boolean homeAsUp) {
		if(actionBar != null) {
			if(homeAsUp) {
				Drawable backDrawable = ColorUtils.getDrawable(this, R.drawable.toktv_action_back);
				int color = ColorUtils.resolveColor(this, R.color.toktv_actionbar_fg_action_active);
				
				actionBar.setHomeButtonEnabled(true);
				actionBar.setHomeActionContentDescription(R.string.toktv_back);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeAsUpIndicator(DrawableUtils.tint(backDrawable, color));
			}
			else
				actionBar.setHomeButtonEnabled(false);
			
			this.homeAsUp = homeAsUp;
			
			// Redraws the menu because, with no items, the result of onCreateOptionsMenu depends
			// on homeAsUp.
			if(menuCreated)
				this.invalidateOptionsMenu();
		}
	}

	protected void setBackHandler(BackHandler backHandler) {
		this.backHandler = backHandler;
	}
	
	protected void setActionBarTitle(int resId) {
		if(titleView != null)
			titleView.setText(resId);
	}

	protected void setActionBarTitle(String title) {
		if(titleView != null)
			titleView.setText(title);
	}
	
	protected void setActionBarSubtitle(int resId) {
		if(subtitleView != null) {
			// A resource id of zero clears the subtitle and sets it to GONE.
			if(resId != 0) {
				subtitleView.setText(resId);
				subtitleView.setVisibility(View.VISIBLE);
			}
			else {
				subtitleView.setText("");
				subtitleView.setVisibility(View.GONE);
			}
		}
	}

	protected void setActionBarSubtitle(String title) {
		if(subtitleView != null) {
			// A null or empty string hides the subtitle, the same as resource id zero.
			if(!StringUtils.isEmpty(title)) {
				subtitleView.setText(title);
				subtitleView.setVisibility(View.VISIBLE);
			}
			else {
				subtitleView.setText("");
				subtitleView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null restores the default title view inflated in onCreate. This uses actionBar directly, so
	 * it only suits activities whose layout has the toolbar.
	 */
	protected void setCustomTitleView(View v) {
		if(v == null)
			actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		else
			actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Replaces the whole list and invalidates only if the list was or becomes nonempty; for
	 * example, calling it with nothing while the list is empty does not redraw. Null or empty
	 * arguments simply clear the list.
	 */
	protected void setMenuItems(ActionItem...menuItems) {
		boolean updateMenu = false;
		
		if(this.menuItems.size() > 0) {
			this.menuItems.clear();
			updateMenu = true;
		}
		
		if(menuItems != null && menuItems.length > 0) {
			Collections.addAll(this.menuItems, menuItems);
			updateMenu = true;
		}
		
		if(updateMenu && menuCreated) {
			this.invalidateOptionsMenu();
		}
	}

	/**
	 * Follows the same rules as the varargs form; the elements are added to this activity's own
	 * list, so later changes to the argument list do not alter the menu.
	 */
	protected void setMenuItems(List<ActionItem> menuItems) {
		boolean updateMenu = false;

		if(this.menuItems.size() > 0) {
			this.menuItems.clear();
			updateMenu = true;
		}

		if(menuItems != null && menuItems.size() > 0) {
			this.menuItems.addAll(menuItems);
			updateMenu = true;
		}

		if(updateMenu && menuCreated) {
			this.invalidateOptionsMenu();
		}
	}

	protected void clearMenuItems() {
		if(this.menuItems.size() > 0) {
			this.menuItems.clear();
			
			if(menuCreated)
				this.invalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menuCreated = true;
		boolean handled;
		
		if(menuItems.size() > 0) {
			for(int i=0; i<menuItems.size(); i++) {
				ActionItem action = menuItems.get(i);
				
				int grpId = 0;
				// The item id is the index plus 1000, so the third entry gets 1002;
				// onOptionsItemSelected subtracts 1000 to find it, and the order keeps list order.
				int itemId = i + 1000;
				int order = i;  
				
				MenuItem menuItem = menu.add(grpId, itemId, order, action.title);
				
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS and 0 is SHOW_AS_ACTION_NEVER.
				menuItem.setShowAsAction(action.showAsAction ? 2 : 0);
				if(action.iconRes != 0)
					menuItem.setIcon(action.iconRes);
			}
			
			MenuUtils.tintIcons(menu, ColorUtils.resolveColor(this, R.color.toktv_actionbar_fg_action_active));
			
			handled = true;
		}
		else 
			handled = homeAsUp;
		
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
		
		// Home is only consumed when enabled through setHomeAsUp; otherwise its id goes through
		// the index mapping below.
		if(id == android.R.id.home && homeAsUp) {
			this.onBackPressed();
			handled = true;
		}
		else if(menuItems.size() > 0) {
			id = id - 1000;
			
			// The range check rejects ids that were not created by onCreateOptionsMenu.
			if(id >= 0 && id < menuItems.size()) {
				ActionItem action = menuItems.get(id);
				// An item without a listener still counts as handled.
				if(action.listener != null)
					action.listener.onBack();
				
				handled = true;
			}
			else
				handled = false;
		}
		else
			handled = false;
		
		return handled;
	}

	protected void showProgress() {
		// The dialog is touched only on the UI thread; calls from other threads are posted to
		// mainHandler.
		if(Thread.currentThread()==Looper.getMainLooper().getThread())
			this.showProgressDialog();
		else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showProgressDialog();
				}
			});
		}
	}
	
	private void showProgressDialog() {
		// Only one dialog exists at a time; showing again while one exists does nothing until
		// hideProgress clears it.
		if(progressDialog == null) {
			progressDialog = new LoaderDialog(BaseActivity.this);

			try {
				// Exceptions from show are ignored; progressDialog stays set, so hideProgress
				// still clears it.
				progressDialog.show();
			} catch (Throwable e) {}
		}
	}
	
	protected void hideProgress() {
		if(Thread.currentThread()==Looper.getMainLooper().getThread())
			this.hideProgressDialog();
		else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
				}
			});
		}
	}
	
	private void hideProgressDialog() {
		if(progressDialog != null) {
			try {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			} catch(Throwable t) {}
			
			// Cleared even if dismiss threw, so the next showProgress creates a new dialog.
			progressDialog = null;
		}
	}
	
	// =======================================[ Nested/Inner Classes ]==========
	
	
	public interface BackHandler {
		/**
		 * Used both to override back handling and as the click callback of menu items.
		 */
		public void onBack();
	}
	
	/**
	 * Describes one options menu entry; the title string is resolved when the item is constructed.
	 */
	public static class ActionItem {
		private int iconRes;
		private String title;
		private boolean showAsAction;
		
		private BackHandler listener;
		
		public ActionItem(int iconRes, int titleRes, boolean showAsAction, BackHandler listener) {
			this.iconRes = iconRes;
			// The resource is resolved right away with the app context, not when the menu is
			// built.
			this.title = TokTvConfig.appContext.getString(titleRes);
			this.showAsAction = showAsAction;
			this.listener = listener;
		}
		
		public ActionItem(int iconRes, String title, boolean showAsAction, BackHandler listener) {
			this.iconRes = iconRes;
			this.title = title;
			this.showAsAction = showAsAction;
			this.listener = listener;
		}
	}
	
}
