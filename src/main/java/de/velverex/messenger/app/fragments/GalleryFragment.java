/*
 * Shows a swipeable gallery of pictures loaded from the server for the chiffre given in the
 * arguments, then scrolls to the requested start page. onCreateView binds the pager and page
 * indicator to an empty adapter and starts the request. When the callback gets pictures, it hides
 * the loading view, swaps in an adapter holding them and scrolls to the start index. On an empty
 * result it shows a toast and closes the activity instead. Each page is a PictureFragment built
 * from one PictureURL passed as JSON, and DepthPageTransformer animates the page changes.
 */
package de.velverex.messenger.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;

import de.elvivio.app.BaseFragment;
import de.elvivio.app.ExtendedFragmentPagerAdapter;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpTask;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.PictureURL;

public class GalleryFragment extends BaseFragment {

    /**
     * Argument key for the string handed to getPictures to choose which gallery is loaded.
     */
    @SuppressWarnings("hiding")
    public static final String ARG_CHIFFRE = "string_chiffre";
    /**
     * Argument key for the page to show once loaded; Bundle.getInt yields 0 when it is absent, so
     * the gallery then opens on its first picture.
     */
    @SuppressWarnings("hiding")
    public static final String ARG_INDEX = "int_index";

    private ViewPager mViewPager;
    private ImagePagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_gallery, container, false);

        //layout ViewPager
        mViewPager = (ViewPager) root.findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive, so a neighbour is ready when the
        // user swipes without holding every picture at once.
        mViewPager.setOffscreenPageLimit(1);
        // Passing true draws pages in reverse order, so the left page draws over the right one;
        // DepthPageTransformer relies on this because the right page shrinks in place underneath.
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mViewPager.setHorizontalScrollBarEnabled(true);
        mViewPager.setWillNotDraw(false);

        //will be adjusted once the gallery loaded
        mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), null);
        mViewPager.setAdapter(mPagerAdapter);

        //visible indicator
        final PageIndicator indicator = (PageIndicator) root.findViewById(R.id.indicator);
        // The adapter is set first so the indicator finds it on the pager.
        indicator.setViewPager(mViewPager);

        //loading view
        final View vLoading = root.findViewById(R.id.container_loading);
        final TextView tvLoading = (TextView) vLoading.findViewById(R.id.textView_loading);
        // The loading view stays visible until the request succeeds; on failure it is never
        // hidden.
        tvLoading.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_info_gallery_loading));

        //start gallery loading
        String chiffre = getArguments().getString(ARG_CHIFFRE);
        // Final so the asynchronous callback below can read it.
        final int startIndex = getArguments().getInt(ARG_INDEX);
        HttpTask task = new ApiCalls().getPictures(new APIResultHandler<PictureURL[]>() {
            public void done(int httpstatus, PictureURL[] gallery, Throwable error) {
                // Both a null and an empty array count as failure, whatever httpstatus or error
                // say.
                if (gallery == null || gallery.length==0) {
                    Toast t;
                    // The callback may run after the fragment has left its activity, so getContext
                    // or getActivity can be null; any exception here is caught, which skips the
                    // rest of the toast-and-finish steps.
                    try {
                        t = Toast.makeText(getContext(), VelverexMessengerApp.getInstance().getTranslation(R.string.tk_error_gallery_could_not_load), Toast.LENGTH_LONG);
                        t.show();
                        getActivity().finish();
                    } catch (Exception ex) {

                    }
                    // Returning leaves the empty adapter in place, so no pages appear.
                    return;
                }

                vLoading.setVisibility(View.GONE);

                //adjust adapter to fit the gallery
                mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), gallery);
                // A fresh adapter replaces the empty one. setCurrentItem below is clamped by
                // ViewPager to the last page, so an index of 7 with 3 pictures opens page 2.
                mViewPager.setAdapter(mPagerAdapter);
                mPagerAdapter.notifyDataSetChanged();

                //go to the position of the start index
                mViewPager.setCurrentItem(startIndex, true);
            }
        }, chiffre);
        observeTask(task);

        return root;
    }

    /**
     * Holds the picture array; pages are created on demand by the FragmentManager through getItem.
     */
    public class ImagePagerAdapter extends ExtendedFragmentPagerAdapter {
        PictureURL[] gallery;

        public ImagePagerAdapter(FragmentManager fm, PictureURL[] gallery) {
            super(fm);
            this.gallery = gallery;
        }

        @Override
        public int getCount() {
            // A null array, as in the placeholder adapter, surfaces as a NullPointerException and
            // is reported as zero pages.
            try {
                return gallery.length;
            } catch (NullPointerException ex) {
                return 0;
            }
        }

        @Override
        public Fragment getItem(final int position) {
            // The picture is passed as a JSON string in the arguments, so the page can rebuild it
            // from its Bundle when the FragmentManager recreates it; position is always below
            // getCount.
            PictureFragment f = new PictureFragment();
            Bundle args = new Bundle();
            args.putString(PictureFragment.ARG_PICTURE, JsonUtils.createFrom(gallery[position]));
            f.setArguments(args);
            return f;
        }
    }

    /**
     * Transformer (animation) of pager
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * Smallest scale a page reaches as it moves fully out to the right.
         */
        private static final float MIN_SCALE = 0.75f;

        /**
         * position is the page's offset from the centre in page widths: 0 is centred, -1 one page
         * to the left, 1 one page to the right.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // These are reset because the same view may have been faded, shifted and scaled on
                // an earlier pass through the (0,1] branch.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // For position 0.5: alpha 0.5, translationX -0.5 * width (which cancels the slide
                // so the page stays put) and scale 0.75 + 0.25 * 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
