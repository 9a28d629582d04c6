/*
 * Renders DrawerItem rows for a list from one layout resource and finds the title, subtitle, icon
 * and check views inside it by ids given to the constructor. getView inflates a row and overrides
 * its fonts only when no recycled view is passed, then calls fillView on every call. fillView sets
 * both branches of each visibility and enabled state, because a recycled row keeps whatever the
 * previous item left. A single selected position drives the subtitle, the check view and the
 * enabled state, and changing it refills every row.
 */
package de.elvivio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.app.FontManager;
import de.elvivio.view.ViewUtils;

public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

    private static final String TAG = DrawerListAdapter.class.getName();
    /**
     * A value of -1 matches no row, since list positions start at 0.
     */
    int mSelectedPos = -1;
    private LayoutInflater mInflater;
    private int mResourceId;
    private int mTitleId;
    private int mSubTitleId;
    private int mIconId;
    private int mCheckId;


    /**
     * The ids are read in the order title, subtitle, icon, check, and missing trailing ids become
     * 0, meaning that view is absent. At least one id must be given, or reading index 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public DrawerListAdapter(Context context, int resource, int... textViewResourceIds) {
        super(context, resource);
        mResourceId = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTitleId = textViewResourceIds[0];
        mSubTitleId = textViewResourceIds.length > 1 ? textViewResourceIds[1] : 0;
        mIconId = textViewResourceIds.length > 2 ? textViewResourceIds[2] : 0;
        mCheckId = textViewResourceIds.length > 3 ? textViewResourceIds[3] : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Fonts are applied only to freshly inflated views; recycled ones already had them
        // applied.
        if(convertView == null){
            convertView = inflateView(position, parent);
            FontManager.getInstance().overrideFonts(convertView.getContext(), convertView);
        }

        DrawerItem item = getItem(position);
        fillView(item, isPositionSelected(position), convertView);

        return convertView;
    }

    protected View inflateView(int position, ViewGroup parent){
        return mInflater.inflate(mResourceId, parent, false);
    }

    protected void fillView(DrawerItem drawerItem, boolean isCurrentItem, View view){
        TextView title = getItemTitleView(view);
        TextView subTitle = getItemSubTitleView(view);
        ImageView icon = getItemIconView(view);
        View check = getItemCheckView(view);

        if(title != null) {
            title.setText(drawerItem.getTitle());

            // Without a separate icon view, the icon is drawn as the title's left compound
            // drawable; for example, constructing with just a title id takes this path.
            if(icon ==null){
                title.setCompoundDrawablesWithIntrinsicBounds(drawerItem.getIconResId(), 0, 0, 0);
            }
        }

        if(subTitle != null) {
            String subTitleText = drawerItem.getSubTitle();

            // The subtitle appears only on the selected row and only when it is not empty. Every
            // other row hides it as GONE, which also frees its space.
            if (!TextUtils.isEmpty(subTitleText) && isCurrentItem) {
                subTitle.setText(drawerItem.getSubTitle());
                subTitle.setVisibility(View.VISIBLE);
            } else {
                subTitle.setVisibility(View.GONE);
            }
        }

        if(icon != null) {
            icon.setImageResource(drawerItem.getIconResId());
        }

        if(check != null){
            // INVISIBLE keeps the check view's space, so unselected rows keep the same layout as
            // the selected one.
            check.setVisibility(isCurrentItem ? View.VISIBLE : View.INVISIBLE);
        }

        // disable the child views of the selected item so clicks are ignored
        ViewUtils.runOnChildViews(view, new ViewUtils.ViewRunnable() {
            @Override
            public void run(View view, Object... params) {
                view.setEnabled((Boolean) params[0]);
            }
        }, !isCurrentItem);
    }

    protected TextView getItemTitleView(View view) {
        TextView text = null;

        try {
            // Id 0 means the inflated layout itself is the TextView, and a failed cast becomes an
            // IllegalStateException.
            if (mTitleId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(mTitleId);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    getClass().getName() + " requires the resource ID to be a TextView", e);
        }

        return text;
    }

    protected ImageView getItemIconView(View view) {
        ImageView image = null;

        try {
            // When the title id is 0 the row is a bare TextView, so the icon, subtitle and check
            // lookups all return null without searching. An id not present in the layout also
            // gives null, and fillView then skips that view.
            if (mTitleId != 0 && mIconId != 0) {
                image = (ImageView) view.findViewById(mIconId);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "You must supply a resource ID for an ImageView");
            throw new IllegalStateException(
                    getClass().getName() + " requires the resource ID to be an ImageView", e);
        }

        return image;
    }

    protected TextView getItemSubTitleView(View view) {
        TextView text = null;

        try {
            if (mTitleId != 0 && mSubTitleId != 0) {
                text = (TextView) view.findViewById(mSubTitleId);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    getClass().getName() + " requires the resource ID to be a TextView", e);
        }

        return text;
    }

    protected View getItemCheckView(View view) {
        View check = null;

        if (mTitleId != 0 && mCheckId != 0) {
            check = view.findViewById(mCheckId);
        }

        return check;
    }

    /* Selection state of the list positions */

    public boolean isPositionSelected(int position) {
        // Compares against mSelectedPos, so with the initial -1 no row counts as selected.
        return getSelected() == position;
    }

    public void setSelected(int position) {
        mSelectedPos = position;
        // Refreshes all rows so the previously selected row loses its check and subtitle as well.
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelectedPos;
    }
}
