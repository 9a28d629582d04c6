package de.elvivio.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
	
	public interface ViewCondition {
		boolean isTrue(View view, Object ... args);
	}

	public interface ViewRunnable {
		void run(View view, Object ... args);
	}
	
	/**
	 * Depth-first, parent before children: the callback runs on the view itself, then on every
	 * descendant, with the same args at every level.
	 */
	public static void runOnChildViews(View view, ViewRunnable callback, Object ... args) {
		callback.run(view, args);
		
		if(view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			for(int i = 0; i < parent.getChildCount(); i++) {
				runOnChildViews(parent.getChildAt(i), callback, args);
			}
		}
	}
	
	/**
	 * 
	 * recursive search, checks the given view before its children
	 * 
	 * @param root the view to start with (view hierarchy root)
	 * @param c condition
	 */
	public static View findViewByCondition(View root, ViewCondition c, Object ... args) {
		// Parent is tested before its children and the search stops at the first match, so the
		// result is the first hit in depth-first order; null if none matches.
		View rval = (c.isTrue(root, args) ? root : null);

		if (rval == null && root instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) root;
			for (int i = 0; i < parent.getChildCount(); i++) {
				rval = findViewByCondition(parent.getChildAt(i), c, args);
				if (rval != null) {
					break;
				}
			}
		}

		return rval;
	}
	
	/**
	 * 
	 * one time call (start here)
	 * 
	 * @param root the view to start with (view hierarchy root)
	 * @param c condition
	 */
	public static List<View> findAllViewsByCondition(View root, ViewCondition c, Object ... args) {
		// Matches come in depth-first order, parent before its children; the list is empty, never
		// null, when nothing matches.
		List<View> rval = new ArrayList<View>();
		
		if(c.isTrue(root, args)) {
			rval.add(root);
		}
		
		if(root instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) root;
			for(int i = 0; i < parent.getChildCount(); i++) {
				rval.addAll(findAllViewsByCondition(parent.getChildAt(i), c, args));
			}
		}
		return rval;
	}
}
