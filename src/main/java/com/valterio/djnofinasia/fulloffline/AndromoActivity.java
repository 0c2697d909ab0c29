package com.valterio.djnofinasia.fulloffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. A subclass sets its layout in setContentView(); a support Toolbar
 * with id toolbar in that layout becomes the action bar. Opening a screen is reported to
 * Analytics with the subclass's type and title.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private boolean delayedAdLoadPosted;

    /**
     * Tells whether a screen has a parent to navigate up to: with the "material" navigation
     * style, the first class of the screen's parent list, when it is another activity of this
     * app. The answer is computed once per instance.
     */
    public static class ParentReachability {
        private Boolean reachable;

        public boolean isReachable(Activity activity, String navigationStyle) {
            if (reachable == null) {
                reachable = "material".equals(navigationStyle) && activity instanceof AndromoActivity
                        && findParent((AndromoActivity) activity) != null;
            }
            return reachable;
        }
    }

    /**
     * The first entry of the parent list, as a class of this app other than the activity's
     * own; entries without a dot are taken as names in the app's package.
     */
    static Class<?> findParent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null || names.length == 0 || names[0] == null || names[0].length() == 0) {
            return null;
        }
        String name = names[0].indexOf('.') < 0 ? activity.getPackageName() + "." + names[0] : names[0];
        if (name.equals(activity.getClass().getName())) {
            return null;
        }
        try {
            Class<?> parent = Class.forName(name);
            return Activity.class.isAssignableFrom(parent) ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    /**
     * True when the base colours the status bar with the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A detail screen is always reached from a list, so it always shows the up button.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar's colours are known: swatchColor is its background colour (-1 when
     * it has none), textColor the colour for content drawn on it (-1: take the theme's).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {}

    /**
     * Called once, after the screen is first shown, to load ads that need not slow the start.
     */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView instanceof Toolbar) {
            if (isToolbarEnabled()) {
                setSupportActionBar((Toolbar) toolbarView);
            } else {
                toolbarView.setVisibility(View.GONE);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isDetailActivity() || isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        Analytics.track(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View toolbarView = findViewById(R.id.toolbar);
        Drawable background = toolbarView != null ? toolbarView.getBackground() : null;
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    public void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        setTitle(titleRes);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu). With tintIcons, the icons of the items are
     * tinted with the toolbar theme's text colour, so they read on the toolbar. The menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tintIcons && toolbarTheme != 0) {
            int color = ThemeUtils.readPrimaryColor(ThemeUtils.themeFor(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Up goes back to the parent screen when there is one, else just closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
