/*
 * Gives the app's screens one shared start-up: onCreate calls the subclass's setContentView, then
 * sets up the support action bar, and onPostCreate then reports the toolbar colours through
 * onToolbarSwatchReady. Subclasses answer the abstract questions, such as whether the toolbar is
 * used and whether a parent screen can be reached, and these answers decide the title, the up
 * arrow and whether the bar is hidden. ParentChecker works out reachability once, by looking up
 * the parent class names a screen lists.
 */
package com.Selvanor.Underwater.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view, the toolbar and its title, and tells the
 * screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Checks whether a screen's parent screen can be shown: one of the classes that the screen
     * names as parents, other than the screen itself, exists in the app.
     */
    public static class ParentChecker
    {
        /**
         * Null until the first call. After that the stored answer is returned, so each checker
         * answers for the first activity it was given.
         */
        private Boolean reachable;

        /**
         * The style argument is not read. The answer depends only on the activity's parent class
         * names and the app's package.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            if (this.reachable == null)
            {
                boolean found = false;
                // Parent names are relative to the package. For package "p" and the name "Main",
                // the class looked up is "p.Main".
                String packagePrefix = activity.getPackageName() + ".";
                for (String className : activity.getParentClassNamesArray())
                {
                    // A screen that lists itself as a parent is skipped, so it never counts as its
                    // own reachable parent.
                    if (!activity.getClass().getName().equals(packagePrefix + className))
                    {
                        try
                        {
                            // Only whether the class loads matters. The first name that loads ends
                            // the search, and names that fail are passed over.
                            Class.forName(packagePrefix + className);
                            found = true;
                            break;
                        }
                        catch (ClassNotFoundException e)
                        {
                            // not in this app
                        }
                    }
                }
                this.reachable = found;
            }
            return this.reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar's colour and the font colour that goes with it, -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int defaultColor, int matchingFontColor);

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        // The subclass's layout goes in before the action bar is read, so the bar configured below
        // belongs to the screen's final content.
        this.setContentView();
        ActionBar toolbar = this.getSupportActionBar();
        if (toolbar != null)
        {
            if (this.isToolbarEnabled())
            {
                toolbar.setTitle(this.getTitle());
                // The up arrow appears only when the subclass says a parent screen is reachable.
                toolbar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
            else
            {
                // With the toolbar disabled, the bar stays in place but hidden. onPostCreate then
                // reports -1 for both colours.
                toolbar.hide();
            }
        }
    }

    /**
     * Tells the screen the toolbar's colours once its own onCreate has set its views up.
     */
    @Override
    protected void onPostCreate(Bundle state)
    {
        super.onPostCreate(state);
        if (this.isToolbarEnabled() && this.getSupportActionBar() != null)
        {
            // -1 is the "no colour" value. It stays -1 when the theme gives no toolbar theme.
            int fontColor = -1;
            int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the toolbar_theme attribute gave no resource, so no font
            // colour is looked up.
            if (toolbarThemeResId != 0)
            {
                fontColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeValue(this, toolbarThemeResId));
            }
            // The toolbar colour passed on is the theme's colorPrimary, paired with the toolbar
            // theme's foreground colour, or -1.
            this.onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), fontColor);
        }
        else
        {
            // Screens without a toolbar still get the callback, with -1 for both colours, so
            // subclasses can rely on it being called once per onPostCreate.
            this.onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int titleResId)
    {
        // Both the activity title and the bar title are set, so getTitle and the visible bar stay
        // in step.
        this.setTitle(titleResId);
        ActionBar toolbar = this.getSupportActionBar();
        if (toolbar != null)
        {
            toolbar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu that the screen inflated.
     * @param addSearch True to add a search action; this app's screens have none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch)
    {
        // Neither the inflater nor addSearch is used. The result is the base class's answer for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad that was put off can load.
     */
    public void onDelayedAdLoad()
    {
    }
}
