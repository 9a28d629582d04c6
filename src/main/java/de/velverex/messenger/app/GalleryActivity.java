/*
 * Hosts the gallery fragment for one contact's pictures. start packs the contact's chiffre and the
 * first page index into arguments and launches the fragment in this activity. onCreate sets up an
 * up-enabled toolbar with no title and a fully transparent background.
 */
package de.velverex.messenger.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import de.elvivio.app.FragmentUtil;
import de.velverex.messenger.R;
import de.velverex.messenger.app.fragments.GalleryFragment;
import de.velverex.messenger.model.Contact;

public class GalleryActivity extends PSMContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("");
        
        Drawable actionBarBackgroundDrawable = getResources().getDrawable(R.drawable.bg_toolbar_gallery_2);
        // An alpha of 0 makes the toolbar background invisible while it stays installed as the
        // action bar background.
        actionBarBackgroundDrawable.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackgroundDrawable);
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.activity_gallery;
    }

    /**
     * The contact must not be null. Its chiffre goes under "string_chiffre" and the page index
     * under "int_index".
     */
    public static void start(Context context, Contact contact, int initialPagePosition) {
        String chiffre = contact.getChiffre();
        Bundle args = new Bundle();
        args.putString("string_chiffre", chiffre);
        args.putInt("int_index", initialPagePosition);
        new FragmentUtil(context, R.anim.slide_in_right, R.anim.slide_out_left).startFragmentAsActivity(GalleryFragment.class, GalleryActivity.class, args);
    }
}
