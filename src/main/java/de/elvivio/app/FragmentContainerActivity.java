package de.elvivio.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.velverex.messenger.R;

/**
 * Hosts the fragment named by the intent extra "string_fragmentClassName", with the intent extras as
 * its arguments (see {@link FragmentUtil}). Without that extra the subclass fills the screen itself.
 */
public class FragmentContainerActivity extends AppSecondLevelActivity {
  public static final String EXTRA_FRAGMENT_CLASS_NAME = "string_fragmentClassName";

  @Override protected int getContentLayoutResId() {
    return R.layout.activity_fragment_container;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    String name = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME);
    if (savedInstanceState == null && name != null) {
      Fragment fragment = Fragment.instantiate(this, name, getIntent().getExtras());
      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }
  }
}
