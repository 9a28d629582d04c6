/*
 * Holds the display data for one list entry: a title, an optional subtitle, an icon resource id, a
 * class to open and a Bundle of arguments. Every constructor sets its fields through the setters,
 * and DrawerListAdapter reads them to fill a row.
 */
package de.elvivio.adapter;

import android.os.Bundle;

public class DrawerItem {
    private int iconResId;

    private String title;
    private String subTitle;

    private Class<?> contentFragment;

    private Bundle arguments;

    public DrawerItem(String title, int iconResId) {
        // Leaves subTitle null and never sets arguments, so getContentArguments returns null for
        // items built this way.
        this(title, iconResId, null);
    }

    public DrawerItem(String title, String subTitle, int iconResId) {
        // Reaches the varargs constructor with no bundles, so arguments becomes an empty Bundle
        // rather than null.
        this(title, subTitle, iconResId, null);
    }

    public DrawerItem(String title, int iconResId, Class<?> contentFragment) {
        setTitle(title);
        setIconResId(iconResId);
        setContentFragment(contentFragment);
    }

    public DrawerItem(String title, String subTitle, int iconResId, Class<?> contentFragment, Bundle... arguments) {
        setTitle(title);
        setSubTitle(subTitle);
        setIconResId(iconResId);
        setContentFragment(contentFragment);
        setContentArguments(arguments);
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Class<?> getContentFragment() {
        return contentFragment;
    }

    public void setContentFragment(Class<?> contentFragment) {
        this.contentFragment = contentFragment;
    }

    public Bundle getContentArguments() {
        return arguments;
    }

    public void setContentArguments(Bundle... arguments) {
        // Each call starts a new Bundle and drops the previous one. The bundles are merged in
        // order, so a key present in several keeps the value from the last one.
        Bundle finalArguments = this.arguments = new Bundle();

        for (Bundle arg : arguments) {
            finalArguments.putAll(arg);
        }
    }
}
