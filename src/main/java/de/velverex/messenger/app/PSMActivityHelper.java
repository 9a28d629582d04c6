package de.velverex.messenger.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import de.elvivio.app.AppFirstLevelActivity;
import de.elvivio.widget.BitmapMemoryCache;
import de.elvivio.widget.ImageLoaderTask;
import de.elvivio.widget.SimpleImageLoadedCallback;
import de.velverex.messenger.R;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.util.BitmapHelper;

/**
 * Static helpers for the contact icon in the custom toolbar.
 */
public class PSMActivityHelper {

      /**
     * Set the contacts icon into the toolbar
     * @param activity activity whose toolbar shows the icon
     * @param contact contact whose picture is shown
     */
    public static void setContactIcon(final AppFirstLevelActivity activity, final Contact contact) {
        // Inactive contacts get a translucent dark mask
        final int maskColor = contact.isActive() ? Color.WHITE : 0x4F000000;

        // First load image from Cache, so that the user won't see the logo on return
        final Bitmap lastLoaded = BitmapMemoryCache.getInstance().get(contact.getChiffre());

        // A cached bitmap is shown at once. The network load below replaces it when it finishes.
        if (lastLoaded != null) {
            Bitmap icon = lastLoaded;
            // Density is set so every bitmap draws 40 dp wide. Example: 120 px wide gives 120 *
            // 160 / 40 = 480, which draws as 80 px on a 320 dpi screen.
            icon.setDensity(icon.getWidth() * DisplayMetrics.DENSITY_DEFAULT / 40);
            icon = BitmapHelper.maskWithCircle(icon, maskColor);
            PSMActivityHelper.getCustomToolbarLogo(activity).setImageDrawable(new BitmapDrawable(activity.getResources(), icon));
        }

        // Load the contact's preview picture into the toolbar
        final ImageLoaderTask task = new ImageLoaderTask(new SimpleImageLoadedCallback(activity) {
            @Override
            public void onImageLoaded(final Object result, final boolean cancelled, final boolean fromCache) {
                // A failed or cancelled load shows the default image only if no cached icon is on
                // screen. Otherwise the cached icon stays.
                if ((result instanceof Bitmap) && !cancelled) {

                        Bitmap icon = (Bitmap) result;
                        // Don't scale the bitmap because it is already scaled down
                        icon.setDensity(icon.getWidth() * DisplayMetrics.DENSITY_DEFAULT / 40);
                        icon = BitmapHelper.maskWithCircle(icon, maskColor);

                        PSMActivityHelper.getCustomToolbarLogo(activity).setImageDrawable(new BitmapDrawable(getResources(), icon));

                } else if (lastLoaded == null){
                    // FEMALE gets the woman image. Any other value, including null, gets the man
                    // image.
                    PSMActivityHelper.getCustomToolbarLogo(activity).setImageResource(Gender.FEMALE.equals(contact.getGender())
                            ? R.drawable.ic_default_userimage_woman
                            : R.drawable.ic_default_userimage_man);
                }
            }

            @Override
            public boolean getIgnoreCache() {
                return true;
            }
        }, contact.getChiffre());

        // Set visible later, so that the user won't see a logo on screen return
        getCustomToolbarLogo(activity).setVisibility(View.VISIBLE);

        task.scheduleForExecution(contact.getPreviewPictureURL());
        activity.observeTask(task);
    }

    /**
     * Get the logo from the Custom Actionbar
     *
     * @param activity activity owning the toolbar
     * @return the logo view, or null if there is no toolbar
     */
    public static ImageView getCustomToolbarLogo(final AppFirstLevelActivity activity) {
        final Toolbar toolbar = activity.getToolbar();
        // Null when the activity has no toolbar.
        return toolbar != null ? (ImageView) toolbar.findViewById(activity.getCustomToolbarLogoResId()) : null;
    }

}
