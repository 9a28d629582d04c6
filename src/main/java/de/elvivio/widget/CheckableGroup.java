/*
 * LinearLayout that acts like a radio group over its Checkable children, tracking the checked
 * one's index in mCheckedIdx (-1 for none). Clicks on Checkable children added through addView,
 * and the check methods, all go through onCheckedChanged. That method unchecks the previously
 * checked child when another is checked, updates the index and notifies the listener.
 */
package de.elvivio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableGroup extends LinearLayout {	
	public interface OnCheckedChangeListener {
		void onCheckedChanged(CheckableGroup view, int checkedIndex);
	}
	public CheckableGroup(Context context) {
		super(context);
	}
	public CheckableGroup(Context context, AttributeSet set) {
		super(context, set);
	}
	public CheckableGroup(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CheckableGroup(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
		super(context, set, defStyleAttr, defStyleRes);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Only Checkable children get a click listener, replacing any they had, and a click always
		// checks, never unchecks.
		if (child instanceof Checkable) {
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Checkable root = ((Checkable)v);
					root.setChecked(true);
					
					//notify listeners
					onCheckedChanged(root, root.isChecked());
				}
			});
		}
		super.addView(child, index, params);
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
	
	//API
	public int getCheckedChildIndex() {
		return mCheckedIdx;
	}
	public int getCheckedChildId() {
		View v = getCheckedChild();
		return v != null ? v.getId() : -1;
	}
	public View getCheckedChild() {
		// With mCheckedIdx at -1 getChildAt returns null, so getCheckedChildId yields -1.
		return getChildAt(mCheckedIdx);
	}
	
	public void checkChildAt(int childIndex) {
		check(getChildAt(childIndex), true);
	}
	public void check(int id) {
		// A view found by id that is not Checkable is ignored, with no notification.
		check(findViewById(id), true);
	}
	public void clearCheck() {
		check(getChildAt(mCheckedIdx), false);
	}
	
	protected void check(View v, boolean check) {
		if(v instanceof Checkable) {
			((Checkable)v).setChecked(check);
			onCheckedChanged((Checkable)v, ((Checkable)v).isChecked());
		}
	}
	
	protected void onCheckedChanged(Checkable root, boolean isChecked) {
		if(root instanceof View) {
			int idx = indexOfChild((View)root);
			if(isChecked) {
				// Checking the current child again keeps the index but still notifies the
				// listener.
				if(idx != mCheckedIdx) {
					View oldChecked = getChildAt(mCheckedIdx);
					if(oldChecked instanceof Checkable) {
						((Checkable)oldChecked).setChecked(false);
					}
					mCheckedIdx = idx;
				}
			}
			else {
				// Unchecking a child other than the current one keeps the index.
				if(idx == mCheckedIdx) {
					mCheckedIdx = -1;
				}
			}
		}
		if(listener != null) {
			listener.onCheckedChanged(this, mCheckedIdx);
		}
	}
	
	private OnCheckedChangeListener listener;
	private int mCheckedIdx = -1;
	
}
