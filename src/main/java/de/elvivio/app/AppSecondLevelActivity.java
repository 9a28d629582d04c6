/*
 * Turns a first-level screen into a detail screen: when an action bar exists it shows an Up arrow,
 * and both that arrow and a back press with no fragment stack end in onBackPressed.
 */
package de.elvivio.app;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * A detail screen: its toolbar shows an Up arrow that behaves like Back.
 */
public abstract class AppSecondLevelActivity extends AppFirstLevelActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override protected void onBackPressedWithNoFragmentStack() {
    onBackPressed();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The home item is consumed here, so the superclass never sees it.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
