/*
 * Lets callers set the message in the empty view's text_empty field, and starts with that text
 * cleared.
 */
package de.velverex.messenger.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.elvivio.adapter.EmptyAdapterObserver;
import de.velverex.messenger.R;

public class EmptyAdapterTextProvider extends EmptyAdapterObserver
{
	public EmptyAdapterTextProvider(RecyclerView.Adapter adapter, View emptyView) {
		super(adapter, emptyView);
		setEmptyText(null);
	}


	public void setEmptyText(String text)
	{
		View vEmptyError = emptyView.findViewById(R.id.text_empty);
		// Does nothing when the empty view has no text_empty or it is not a TextView.
		if(vEmptyError instanceof TextView)
		{
			TextView tEmptyError = (TextView)vEmptyError;
			tEmptyError.setText(text);
		}
	}
}
