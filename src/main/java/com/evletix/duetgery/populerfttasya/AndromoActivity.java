/*
 * Gives every screen a fixed start-up order. onCreate lets the subclass set its layout before the
 * toolbar is looked up, and onPostCreate then reports the theme's primary colour through
 * onToolbarSwatchReady. Subclasses answer a set of abstract questions (toolbar, parent
 * reachability, analytics names, detail screen) that this class and its callers read. The
 * toolbar's up arrow acts as the back key, and ReachabilityChecker caches its answers by style and
 * class name.
 */
package com.evletix.duetgery.populerfttasya;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the screen's content view and toolbar, and gives the screens
 * their hooks (toolbar colours, options menu, ads, analytics names).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can be reached from its parent: its class is one of the parent's
     * listed classes. Each answer is kept.
     */
    public static class ReachabilityChecker {
        /**
         * Keyed by the style, a slash and the activity's class name; each checker has its own map,
         * so only callers that share a checker share its answers.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String style) {
            String className = activity.getClass().getName();
            String key = style + "/" + className;
            Boolean answer = answers.get(key);
            if (answer == null) {
                // True when the activity's own class name is in the array that activity returns;
                // the style only shapes the cache key and plays no part in the answer.
                answer = Arrays.asList(activity.getParentClassNamesArray()).contains(className);
                answers.put(key, answer);
            }
            return answer;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The back arrow shows only when the subclass says its parent can be reached.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour, and -1 for the theme's text colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        // This may be null, for example when the toolbar is disabled; the title is then dropped.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Called once the toolbar's colours are known. */
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
    }

    /** Called when an ad that was held back may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** The screens' options menu, already inflated into menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes back the same way as the back key, not to a parent chosen by
            // class.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
