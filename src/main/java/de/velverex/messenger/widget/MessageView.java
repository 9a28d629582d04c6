/*
 * A two-part chat message bubble: it inflates a fixed layout holding a root with top and bottom
 * containers, then lets callers fill those containers with views or layouts. Three flags (sent or
 * received, big or small, wrap or fill) drive applyStyle, which rebuilds alignment, padding,
 * backgrounds, visibility and widths from all three each time any setter runs. Setters return the
 * view, so calls can be chained, for example setReceived().setBig().setWrapContent(true).
 */
package de.velverex.messenger.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.elvivio.app.FontManager;
import de.elvivio.graphics.MetricUtils;
import de.velverex.messenger.R;

public class MessageView extends RelativeLayout {

    /**
     * Kept so content layouts can be inflated later by the content-resource setters.
     */
    private Context context;
    /**
     * The constructors never call applyStyle, so these defaults are not applied to the layout
     * until the first style setter runs.
     */
    private boolean isSent = true;
    private boolean isBig = false;
    private boolean fitContent = false;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ViewGroup root;


    public MessageView(Context context) {
        super(context);
        init(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every later method assumes the inflated layout provides the root, top and bottom ids; if one
     * is missing, its field is null and applyStyle or the content setters fail.
     */
    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.listitem_conversation_message_view, this);

        root = (ViewGroup) findViewById(R.id.root);
        topContainer = (ViewGroup) findViewById(R.id.top);
        bottomContainer = (ViewGroup) findViewById(R.id.bottom);
    }

    /**
     * All three flags are read on every call, so setters can run in any order and the last value
     * set for each flag wins.
     */
    private void applyStyle() {
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topContainer.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
        if (isSent) {
            // Passing 0 clears the opposite rule; keeping both ALIGN_PARENT_LEFT and
            // ALIGN_PARENT_RIGHT would stretch the container between both parent edges instead of
            // pinning it to one side.
            topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            topParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The 56dp inset goes on the side away from the bubble, so a sent bubble leaves a left
            // gap and a received one a right gap, with 5dp above and below.
            root.setPadding(MetricUtils.dpToPx(56), MetricUtils.dpToPx(5), 0, MetricUtils.dpToPx(5));
        } else {
            topParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            root.setPadding(0, MetricUtils.dpToPx(5), MetricUtils.dpToPx(56), MetricUtils.dpToPx(5));
        }

        // A small message shows only the top container with a single full background; a big one
        // gives top and bottom matching halves and shows the bottom.
        if (!isBig) {
            bottomContainer.setVisibility(View.GONE);
            if (isSent) {
                topContainer.setBackgroundResource(R.drawable.bg_message_text_grey_selector);
            } else {
                topContainer.setBackgroundResource(R.drawable.bg_message_text_white_selector);
            }
        } else {
            if (isSent) {
                topContainer.setBackgroundResource(R.drawable.bg_message_text_grey_top_selector);
                bottomContainer.setBackgroundResource(R.drawable.bg_message_text_grey_bottom_selector);
            } else {
                topContainer.setBackgroundResource(R.drawable.bg_message_text_white_top_selector);
                bottomContainer.setBackgroundResource(R.drawable.bg_message_text_white_bottom_selector);
            }
            bottomContainer.setVisibility(View.VISIBLE);
        }

        // Only the child at index 0 of each container is resized, and only if it exists when this
        // runs; a child added later keeps the layout params it came with.
        if (fitContent) {
            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            View child = topContainer.getChildAt(0);
            if (child != null) {
                child.setLayoutParams(childParams);
            }
            bottomParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            child = bottomContainer.getChildAt(0);
            if (child != null) {
                child.setLayoutParams(childParams);
            }
        } else {
            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            View child = topContainer.getChildAt(0);
            if (child != null) {
                child.setLayoutParams(childParams);
            }
            bottomParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            child = bottomContainer.getChildAt(0);
            if (child != null) {
                child.setLayoutParams(childParams);
            }
        }

        // Setting the params again makes the containers pick up the changed rules and widths.
        topContainer.setLayoutParams(topParams);
        bottomContainer.setLayoutParams(bottomParams);
    }

    public boolean getSent() {
        return isSent;
    }

    public MessageView setSent() {
        isSent = true;
        applyStyle();
        return this;
    }

    public MessageView setReceived() {
        isSent = false;
        applyStyle();
        return this;
    }

    public MessageView setBig() {
        isBig = true;
        applyStyle();
        return this;
    }

    public MessageView setSmall() {
        isBig = false;
        applyStyle();
        return this;
    }

    public MessageView setWrapContent(boolean fitContent) {
        this.fitContent = fitContent;
        applyStyle();
        return this;
    }

    public ViewGroup getTopContainer() {
        return topContainer;
    }

    /**
     * Any previous content is removed first. Since applyStyle runs only from the style setters,
     * call a style setter after this one if the new child should take the current width mode.
     */
    public MessageView setTopContentView(View view) {
        topContainer.removeAllViews();
        topContainer.addView(view);
        return this;
    }

    public MessageView setTopContentResource(int layoutResource) {
        topContainer.removeAllViews();
        // Because a root is given, the layout is attached to the container and the container
        // itself is returned, so the fonts are overridden across the whole container.
        View view = inflate(context, layoutResource, topContainer);
        FontManager.getInstance().overrideFonts(view.getContext(), view);
        return this;
    }

    public ViewGroup getBottomContainer() {
        return bottomContainer;
    }

    public MessageView setBottomContentView(View view) {
        bottomContainer.removeAllViews();
        bottomContainer.addView(view);
        return this;
    }

    public MessageView setBottomContentResource(int layoutResource) {
        bottomContainer.removeAllViews();
        View view = inflate(context, layoutResource, bottomContainer);
        FontManager.getInstance().overrideFonts(view.getContext(), view);
        return this;
    }

}
