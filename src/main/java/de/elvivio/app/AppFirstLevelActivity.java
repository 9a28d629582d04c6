/*
 * Abstract activity that inflates the subclass layout, installs an optional Toolbar as the support
 * action bar and applies a title and subtitle from intent extras. Title, subtitle and logo are
 * shown through the ActionBar, or through views looked up inside the toolbar when any custom
 * toolbar resource id override returns a positive id. The toolbar's navigation button pops the
 * fragment back stack through onBackPressed or, with an empty stack, toggles an optional drawer.
 */
package de.elvivio.app;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public abstract class AppFirstLevelActivity extends AppBaseActivity {
  /**
   * Intent extra keys read in onCreate; a missing extra leaves the title or subtitle unchanged.
   */
  public static final String EXTRA_TITLE = "string_title";
  public static final String EXTRA_SUBTITLE = "string_subtitle";

  private Toolbar mToolbar = null;
  private CharSequence mSubtitle = null;

  protected abstract int getContentLayoutResId();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getContentLayoutResId());

    // With no toolbar found, an action bar supplied by the theme is used as is. Otherwise a found
    // toolbar becomes the action bar, and in custom mode its built-in title is hidden so the
    // custom title view shows alone.
    if (getSupportActionBar() != null && getToolbar() == null) getSupportActionBar().setDisplayShowTitleEnabled(true);
    else {
      Toolbar toolbar = getToolbar();
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        if (isCustomToolbarUsed()) getSupportActionBar().setDisplayShowTitleEnabled(false);
        else getSupportActionBar().setDisplayShowTitleEnabled(true);
      }
    }
    // Read after the action bar is set up, so onTitleChanged and onSubtitleChanged can route the
    // text to it.
    String title = getIntent().getStringExtra(EXTRA_TITLE);
    if (title != null) setTitle(title);
    String subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
    if (subtitle != null) setSubtitle(subtitle);
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Toolbar toolbar = getToolbar();
    if (toolbar != null) {
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // With back-stack entries the click goes through onBackPressed, so the current
          // BackInterceptor sees it first.
          if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            AppFirstLevelActivity.this.onBackPressed();
          } else {
            onBackPressedWithNoFragmentStack();
          }
        }
      });
    }
  }

  /**
   * Does nothing unless a subclass overrides both getDrawerLayout and getDrawerView to return
   * non-null views.
   */
  protected void onBackPressedWithNoFragmentStack() {
    // If there is no more fragment at the back stack and the drawer exists, toggle it
    DrawerLayout drawerLayout = getDrawerLayout();
    View drawerView = getDrawerView();
    if (drawerLayout != null && drawerView != null) {
      if (drawerLayout.isDrawerOpen(drawerView)) drawerLayout.closeDrawer(drawerView);
      else drawerLayout.openDrawer(drawerView);
    }
  }

  public DrawerLayout getDrawerLayout() {
    return null;
  }

  public View getDrawerView() {
    return null;
  }

  /**
   * Subclasses return the view id of their Toolbar; getToolbar repeats the lookup on every call.
   */
  protected int getToolbarId() {
    return 0;
  }

  /**
   * A positive id returned from any of these three overrides turns on custom-toolbar mode.
   */
  protected int getCustomToolbarTitleResId() {
    return 0;
  }

  protected int getCustomToolbarSubtitleResId() {
    return 0;
  }

  public int getCustomToolbarLogoResId() {
    return 0;
  }

  public Toolbar getToolbar() {
    mToolbar = (Toolbar) findViewById(getToolbarId());
    return mToolbar;
  }

  @Override protected void onTitleChanged(CharSequence title, int color) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      Toolbar toolbar = getToolbar();
      if (toolbar != null) {
        if (isCustomToolbarUsed()) {
          TextView tv = (TextView) toolbar.findViewById(getCustomToolbarTitleResId());
          if (tv != null) {
            tv.setText(title);
            if (color != 0) tv.setTextColor(color);
          }
        } else {
          actionBar.setTitle(title);
        }
      } else {
        actionBar.setTitle(title);
      }
    } else {
      try {
        // Without a support action bar the platform title handling runs, and a StackOverflowError
        // from it is swallowed.
        super.onTitleChanged(title, color);
      } catch (StackOverflowError e) {
      }
    }
  }

  @Override protected void onSubtitleChanged(CharSequence subtitle) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      Toolbar toolbar = getToolbar();
      if (toolbar != null) {
        if (isCustomToolbarUsed()) {
          TextView tvSubtitle = (TextView) toolbar.findViewById(getCustomToolbarSubtitleResId());
          if (tvSubtitle != null) {
            // An empty or null subtitle hides the custom view instead of showing blank text.
            if (TextUtils.isEmpty(subtitle)) tvSubtitle.setVisibility(View.GONE);
            else {
              tvSubtitle.setText(subtitle);
              tvSubtitle.setVisibility(View.VISIBLE);
            }
          }
        } else {
          toolbar.setSubtitle(subtitle);
        }
      } else {
        actionBar.setSubtitle(subtitle);
      }
    }
    try {
      super.onSubtitleChanged(subtitle);
    } catch (StackOverflowError e) {
    }
  }

  /**
   * Passing true swaps the title for the logo. In custom mode the title and subtitle views are
   * hidden and the logo shown; otherwise the ActionBar hides its title and shows home.
   */
  public void showActionBarTitleLogo(boolean show) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      Toolbar toolbar = getToolbar();
      if (toolbar != null) {
        if (isCustomToolbarUsed()) {
          View tvTitle = toolbar.findViewById(getCustomToolbarTitleResId());
          if (tvTitle != null) tvTitle.setVisibility(show ? View.GONE : View.VISIBLE);
          View tvSubtitle = toolbar.findViewById(getCustomToolbarSubtitleResId());
          // The subtitle stays hidden when it is empty, even when show is false.
          if (tvSubtitle != null) tvSubtitle
                                      .setVisibility(
                                          (show || TextUtils.isEmpty(getSubtitle()))
                                              ? View.GONE
                                              : View.VISIBLE
                                      );
          View ivLogo = toolbar.findViewById(getCustomToolbarLogoResId());
          if (ivLogo != null) ivLogo.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
          actionBar.setDisplayShowTitleEnabled(!show);
          actionBar.setDisplayShowHomeEnabled(show);
        }
      } else {
        actionBar.setDisplayShowTitleEnabled(!show);
        actionBar.setDisplayShowHomeEnabled(show);
      }
    }
  }

  private boolean isCustomToolbarUsed() {
    return getCustomToolbarTitleResId() > 0 || getCustomToolbarSubtitleResId() > 0 || getCustomToolbarLogoResId() > 0;
  }
}
