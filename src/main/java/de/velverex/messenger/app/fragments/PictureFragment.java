/*
 * Shows one gallery picture. It reads the PictureURL from the JSON argument written by
 * GalleryFragment's adapter and loads its URL into the image view with ImageViewLoader. When
 * loading yields no Bitmap or is cancelled, it reveals an error container.
 */
package de.velverex.messenger.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.app.BaseFragment;
import de.elvivio.json.JsonUtils;
import de.elvivio.widget.ImageViewLoader;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.PictureURL;

public class PictureFragment extends BaseFragment {

    @SuppressWarnings("hiding")
	public static final String ARG_PICTURE = "json_pictureURL";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_picture, container, false);

		ImageView ivPicture = (ImageView) root.findViewById(R.id.imageView_picture);
		// The argument must be present and parse, since getUrl is called on the result without a
		// null check.
		PictureURL picture = JsonUtils.readFromContent(getArguments().getString(ARG_PICTURE), PictureURL.class);

        final View vError = root.findViewById(R.id.container_error);
        final TextView tvError = (TextView) vError.findViewById(R.id.textView_error);
        // The error text is set up front; the container is made visible only from the loader
        // callback.
        tvError.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_gallery_pic_could_not_load));

        // setAnimated(false) and load() are chained on the new loader, so loading starts before
        // the view is returned.
        new ImageViewLoader(this,ivPicture, picture.getUrl()) {
            @Override
            public void onImageLoaded(Object result, boolean cancel, boolean appliedImmediately) {
                // Anything other than a Bitmap, including null, or a cancelled load shows the
                // error.
                if(!(result instanceof Bitmap) || cancel){
                    vError.setVisibility(View.VISIBLE);
                }

                // The superclass handling still runs in every case, after the error check.
                super.onImageLoaded(result, cancel, appliedImmediately);
            }
        }.setAnimated(false).load();

		return root;
	}
}
