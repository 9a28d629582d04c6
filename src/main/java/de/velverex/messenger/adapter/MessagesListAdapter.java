/*
 * Feeds a RecyclerView with one contact's conversation. Messages are restored from app storage,
 * paged from the Messages API, merged with date separator entries and locally stored drafts, and
 * then passed to the paging base class. Each message maps to a view-type int taken from a
 * MessageViewType ordinal. inflateElementView turns that int into a MessageView or a separator
 * layout, and fillElementView routes to a per-type fill method that sets time, status icon, text
 * and optional image-release bottom content. A load runs onLoadMore, then the API callback, then
 * addElements, super.addElements and notifyAdapter; mNextOffset is the paging cursor that the
 * callback writes and the next non-reload load reads.
 */
package de.velverex.messenger.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.app.AsyncTaskObserver;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.widget.ImageViewLoader;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.Gender;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.model.MessagesWrapper;
import de.velverex.messenger.model.Rights;
import de.velverex.messenger.widget.BlurrableTextView;
import de.velverex.messenger.widget.MessageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-ordered paged adapter that also observes the HTTP and image-loading tasks it starts.
 */
public class MessagesListAdapter extends BasePagedRecyclerAdapter<Message> implements AsyncTaskObserver {

    /**
     * Server offset for the next non-reload page. It is written only inside the API callback from
     * the offset that request used plus the number of messages returned, and it is reset only
     * through a reload.
     */
    private int mNextOffset = 0;
	/**
	 * Conversation partner. Its chiffre selects the API messages, the drafts and the storage key,
	 * and its gender picks the translated texts and the fallback pictures.
	 */
	private Contact contact;
    /**
     * Used only for its layout manager, which addElements casts to LinearLayoutManager, so the
     * list must be given one before any elements are added.
     */
    private RecyclerView mList;


    /**
     * Restores the last stored page for this account and contact pair before any network load, so
     * the list can show content at once. When nothing is stored, elements keep whatever the base
     * class set up.
     */
    public MessagesListAdapter(Context context, Contact contact, RecyclerView list) {
        super(context);
        this.contact = contact;
        this.mList = list;

        // Try to get stored data for contact
        Message[] oldMessages = VelverexMessengerApp.getInstance().loadData(getPersistentKey(), Message[].class);
        // A null result means no stored data for this key; the array is wrapped in a new ArrayList
        // because Arrays.asList alone would be fixed-size and later adds would fail.
        if (oldMessages != null) {
            elements = new ArrayList<>(Arrays.asList(oldMessages));
        }
    }

    /**
     * Writes the whole current element list, including separators and drafts that addElements
     * merged in, under the key from getPersistentKey. It is the counterpart of the constructor's
     * restore.
     */
    @Override
    protected void storeElements() {
        // persist elements
        Message[] newMessages = elements.toArray(new Message[elements.size()]);
        VelverexMessengerApp.getInstance().storeData(getPersistentKey(), newMessages);
    }

    /**
     * Enriches each incoming page before the base class merges it. For every message, a date
     * separator built from its sent date is appended after all real messages, and then all stored
     * drafts for the contact are appended. Drafts are added even when the page is null or empty,
     * so a reload that returns nothing still shows drafts.
     */
    @Override
    protected void addElements(boolean clear, Message[] newElements, boolean loadMore) {
        // save old top position
        LinearLayoutManager lm = (LinearLayoutManager) mList.getLayoutManager();
        // Captured before the merge because inserting rows at the top shifts what is visible. Only
        // a value of 0 is acted on below.
        int firstVisiblePos = lm.findFirstVisibleItemPosition();

        // Create DATE_SEPARATOR messages
        List<Message> newMessages = new ArrayList<>();
        // Null or empty pages skip the separator step and leave newMessages as an empty list, so
        // the draft step still has a list to add to.
        if (newElements != null && newElements.length > 0) {
            newMessages = new ArrayList<>(Arrays.asList(newElements));
            // Example: a page of 3 messages becomes 6 entries, the 3 messages followed by 3
            // separators in the same order, before the drafts are added.
            for (int j = 0; j < newElements.length; j++) {
                Message message = newElements[j];
                Message separator = Message.createDateSeparatorMessage(message.getMessageHeader().getSent());
                newMessages.add(separator);
            }
        }

        // Get draft messages
        String contactChiffre = contact.getChiffre();
        // The contact's chiffre is the lookup key for drafts, the same identifier used for the API
        // request.
        List<Message> draftMessages = VelverexMessengerApp.getInstance().loadMessages(contactChiffre);
        newMessages.addAll(draftMessages);
        newElements = newMessages.toArray(new Message[newMessages.size()]);

        // super
        super.addElements(clear, newElements, loadMore);

        // scroll to old position (only when old top is visible)
        if (firstVisiblePos == 0) {
            // Applied only when the user was already at position 0, keeping them anchored there
            // after new items arrive. Any other scroll position is left to the RecyclerView.
            mList.getLayoutManager().scrollToPosition(firstVisiblePos);
        }
    }

    /**
     * Converts the API's List into an array so it runs through the enriching override above, which
     * adds separators and drafts.
     */
    protected void addElements(boolean clear, List<Message> newElements, boolean loadMore) {
        Message[] elements = new Message[newElements.size()];
        addElements(clear, newElements.toArray(elements), loadMore);
    }

    /**
     * Maps a change in size to RecyclerView notifications. Replaced content (clear) is treated as
     * growing or shrinking at the front in place, while appended pages change the tail. Every
     * branch finishes by marking rows 0 to newSize as changed, so surviving rows rebind.
     */
    @Override
    protected void notifyAdapter(boolean clear, int oldSize, int newSize) {
        int diff = newSize - oldSize;
        // For clear, old rows are replaced in place. Example: 20 old rows and 25 new rows give
        // diff 5, so 5 rows are inserted at 0 and all 25 are then marked changed.
        if (clear) {
            if (diff > 0) {
                notifyItemRangeInserted(0, diff);
                notifyItemRangeChanged(0, newSize);
            } else if (diff < 0) {

                // When new items should be animated, removing and reinserting row 0 makes the top
                // row animate as new. Example: 30 old and 25 new gives diff -5, so rows 25 to 29
                // are removed.
                if (mShouldAnimateNewItems) {
                    notifyItemRangeRemoved(0, 1);
                    notifyItemRangeInserted(0, 1);
                    notifyItemRangeRemoved(newSize, -diff);
                    notifyItemRangeChanged(0, newSize);
                } else {
                    notifyItemRangeRemoved(newSize, -diff);
                    notifyItemRangeChanged(0, newSize);
                }

            } else {

                // Same size after a clear: only the optional top-row animation and a full change
                // notification are needed.
                if (mShouldAnimateNewItems) {
                    notifyItemRangeRemoved(0, 1);
                    notifyItemRangeInserted(0, 1);
                    notifyItemRangeChanged(0, newSize);
                } else {
                    notifyItemRangeChanged(0, newSize);
                }

            }
        } else {
            // A non-clear load appends. Example: 20 old and 40 new inserts 20 rows starting at
            // position 20.
            if (diff > 0) {
                notifyItemRangeInserted(oldSize, diff);
                notifyItemRangeChanged(0, newSize);
            } else if (diff < 0) {
                notifyItemRangeRemoved(newSize, -diff);
                notifyItemRangeChanged(0, newSize);
            } else {
                notifyItemRangeChanged(0, newSize);
            }
        }
    }

    /**
     * Returns true for every instance; its effect comes from how the base class uses isReverse.
     */
    @Override
    protected boolean isReverse() {
        return true;
    }


// ELEMENT VIEWS

    /**
     * Message View types
     */
    public enum MessageViewType {

        /**
         * View-type ints are these ordinals and are turned back with values()[viewType], so
         * reordering or inserting constants changes the ints. Any new constant needs a case in
         * getElementViewType, inflateElementView and fillElementView.
         */
        TEXT_SENT,
        TEXT_RECEIVED,
        SMILE_SENT,
        SMILE_RECEIVED,
        IMAGE_RELEASE_SENT,
        IMAGE_RELEASE_RECEIVED,
        REJECTION_SENT,
        REJECTION_RECEIVED,
        LIKE_SENT,
        LIKE_RECEIVED,
        WELCOME_SENT,
        WELCOME_RECEIVED,
        FUNMATCH_SENT,
        FUNMATCH_RECEIVED,
        /**
         * Used only for the entries that addElements inserts, never for server messages.
         */
        DATE_SEPARATOR
    }

    /**
     * Get view type of message
     */
    public int getElementViewType(Message message) {
        // Stays -1 for a null message or when reading the header throws. Both inflateElementView
        // and fillElementView index values() with the result, so -1 there raises
        // ArrayIndexOutOfBoundsException.
        int viewType = -1;
        if (message != null) {
            try {
                // Each direction-dependent type picks the RECEIVED or SENT variant through
                // isIncoming; SMILE_BACK shares the smile views and COMMENT shares the text views.
                switch (message.getMessageHeader().getMessageType()) {
                    case SMILE:
                    case SMILE_BACK:
                        viewType = message.isIncoming() ? MessageViewType.SMILE_RECEIVED.ordinal() : MessageViewType.SMILE_SENT.ordinal();
                        break;
                    case TEXT:
                    case COMMENT:
                        viewType = message.isIncoming() ? MessageViewType.TEXT_RECEIVED.ordinal() : MessageViewType.TEXT_SENT.ordinal();
                        break;
                    case IMAGE_RELEASE:
                        // An image release that carries a personal text is shown as a text bubble.
                        // fillTextMessageView then adds the image release as bottom content when
                        // the URL array is not null.
                        if (message.getPersonalMessageBody().isEmpty()) {
                            viewType = message.isIncoming() ? MessageViewType.IMAGE_RELEASE_RECEIVED.ordinal() : MessageViewType.IMAGE_RELEASE_SENT.ordinal();
                        } else {
                            viewType = message.isIncoming() ? MessageViewType.TEXT_RECEIVED.ordinal() : MessageViewType.TEXT_SENT.ordinal();
                        }
                        break;
                    case REJECTION:
                        viewType = message.isIncoming() ? MessageViewType.REJECTION_RECEIVED.ordinal() : MessageViewType.REJECTION_SENT.ordinal();
                        break;
                    case LIKE:
                        viewType = message.isIncoming() ? MessageViewType.LIKE_RECEIVED.ordinal() : MessageViewType.LIKE_SENT.ordinal();
                        break;
                    case WELCOME:
                        viewType = message.isIncoming() ? MessageViewType.WELCOME_RECEIVED.ordinal() : MessageViewType.WELCOME_SENT.ordinal();
                        break;
                    case APPLET:
                        viewType = message.isIncoming() ? MessageViewType.FUNMATCH_RECEIVED.ordinal() : MessageViewType.FUNMATCH_SENT.ordinal();
                        break;
                    case DATE_SEPARATOR:
                        viewType = MessageViewType.DATE_SEPARATOR.ordinal();
                        break;
                    // Message types without their own case fall back to the text bubble for their
                    // direction.
                    default:
                        viewType = message.isIncoming() ? MessageViewType.TEXT_RECEIVED.ordinal() : MessageViewType.TEXT_SENT.ordinal();
                        break;
                }
            } catch (Exception ignored) {
            }
        }

        return viewType;
    }

    /**
     * Delegates so that the type chosen here and the type recomputed in fillElementView always
     * agree for the same message.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = getElement(position);
        return getElementViewType(message);
    }

    /**
     * Inflate Message View layout by view type
     */
    @Override
    public View inflateElementView(int viewType, ViewGroup parent) {

        View view;

        // Reverses the ordinal mapping from getElementViewType. Every bubble is a small
        // MessageView built for sent or received and given a type-specific top layout.
        MessageViewType messageViewType = MessageViewType.values()[viewType];
        switch (messageViewType) {
            case TEXT_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_text_sent);
                break;
            case TEXT_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_text_received);
                break;
            case SMILE_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_smile_sent);
                break;
            case SMILE_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_smile_received);
                break;
            case IMAGE_RELEASE_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_image_release_sent);
                break;
            case IMAGE_RELEASE_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_image_release_received);
                break;
            // Rejections reuse the text layouts; fillRejectionMessageView supplies the fixed
            // subject and body.
            case REJECTION_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_text_sent);
                break;
            case REJECTION_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_text_received);
                break;
            case LIKE_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_like_sent);
                break;
            case LIKE_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_like_received);
                break;
            case WELCOME_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_welcome_sent);
                break;
            case WELCOME_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_welcome_received);
                break;
            case FUNMATCH_SENT:
                view = new MessageView(mContext)
                        .setSmall()
                        .setSent()
                        .setTopContentResource(R.layout.conversation_funmatch_sent);
                break;
            case FUNMATCH_RECEIVED:
                view = new MessageView(mContext)
                        .setSmall()
                        .setReceived()
                        .setTopContentResource(R.layout.conversation_funmatch_received);
                break;
            // Separators are plain inflated rows rather than MessageViews, so fill methods that
            // cast to MessageView must not be reached for them.
            case DATE_SEPARATOR:
                view = mInflater.inflate(R.layout.listitem_separator_date, parent, false);
                break;
            default:
                view = mInflater.inflate(0, parent, false);
        }

        return view;
    }

    /**
     * Fill Message View
     */
    @Override
    public void fillElementView(Message message, BaseViewHolder<Message> holder) {

        // The view type is recomputed from the message rather than read from the holder, which
        // relies on getElementViewType giving the same answer at inflate and bind time.
        View view = holder.itemView;

        // Fill child views
        MessageViewType messageViewType = MessageViewType.values()[getElementViewType(message)];
        // Sent and received variants share one fill method; the fill methods read direction
        // themselves through isIncoming where the text differs.
        switch (messageViewType) {
            case TEXT_SENT:
                fillTextMessageView(view, message);
                break;
            case TEXT_RECEIVED:
                fillTextMessageView(view, message);
                break;
            case SMILE_SENT:
                fillSmileMessageView(view, message);
                break;
            case SMILE_RECEIVED:
                fillSmileMessageView(view, message);
                break;
            case IMAGE_RELEASE_SENT:
                fillImageReleaseMessageView(view, message);
                break;
            case IMAGE_RELEASE_RECEIVED:
                fillImageReleaseMessageView(view, message);
                break;
            case REJECTION_SENT:
                fillRejectionMessageView(view, message);
                break;
            case REJECTION_RECEIVED:
                fillRejectionMessageView(view, message);
                break;
            case LIKE_SENT:
                fillLikeMessageView(view, message);
                break;
            case LIKE_RECEIVED:
                fillLikeMessageView(view, message);
                break;
            case WELCOME_SENT:
                fillWelcomeMessageView(view, message);
                break;
            case WELCOME_RECEIVED:
                fillWelcomeMessageView(view, message);
                break;
            case FUNMATCH_SENT:
                fillFunmatchMessageView(view, message);
                break;
            case FUNMATCH_RECEIVED:
                fillFunmatchMessageView(view, message);
                break;
            case DATE_SEPARATOR:
                fillDateSeparatorView(view, message);
                break;
        }
    }

    /**
     * Shared by every bubble fill, and also called on the image-release bottom container, which
     * has its own time view. It requires a textView_time child in the given view.
     */
    private void fillBasicMessageView(View messageView, Message message) {
        // time
        Date messageDate = message.getMessageHeader().getSent();
        // A new SimpleDateFormat per bind, formatted in the device's default locale and time zone
        // as 24-hour hours:minutes.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(messageDate);
        TextView tvTime = (TextView) messageView.findViewById(R.id.textView_time);
        tvTime.setText(time);
        // Exactly one right-hand drawable is set, or all are cleared, so a recycled view never
        // keeps an icon from its previous message.
        try {
            // status icon
            if (MessageHeader.Status.SENT.equals(message.getMessageHeader().getStatus())) {
                tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark_sent, 0);
            } else if (MessageHeader.Status.READ_BY_RECEIVER.equals(message.getMessageHeader().getStatus())) {
                tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark_received, 0);
            } else {
                // Any other status, including null, shows no icon.
                tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } catch(NullPointerException e) {}
    }

    /**
     * Fills text and comment bubbles and image releases that carry text. Every visibility is set
     * in both directions because the views are recycled.
     */
    private void fillTextMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        // subject
        TextView tvSubject = (TextView) messageView.findViewById(R.id.textView_subject);
        String subject = message.getMessageHeader().getSubject();
        // Requires a non-null subject; an empty one hides the subject row so no gap remains.
        if (subject.isEmpty()) {
            tvSubject.setVisibility(View.GONE);
        } else {
            tvSubject.setText(subject);
            tvSubject.setVisibility(View.VISIBLE);
        }

        // body
        BlurrableTextView tvBody = (BlurrableTextView) messageView.findViewById(R.id.textView_body);
        String body = message.getPersonalMessageBody();
        // Caps the displayed text at 100 characters. Example: a 150-character body becomes its
        // first 97 characters plus "...", which is exactly 100.
        if (body.length() > 100) {
            body = body.substring(0, 97) + "...";
        }
        int padding = message.getMessageHeader().isBodyObfuscated() ? MetricUtils.dpToPx(4) : 0;
        tvBody.setText(body);
        tvBody.setBlurEnabled(message.getMessageHeader().isBodyObfuscated());
        tvBody.setPadding(padding, padding, padding, padding);

        // picture release urls
        String[] urls = message.getPictureReleaseURLs();

        // Inflate image release as bottom view
        MessageView messageV = (MessageView) messageView;
        TextView tvTime = (TextView) messageView.findViewById(R.id.textView_time);
        // A non-null URL array, even an empty one, switches to the big layout with an
        // image-release bottom block and hides this time view. The bottom block then shows the
        // time through its own fillBasicMessageView call.
        if (urls != null) {
            tvTime.setVisibility(View.GONE);
            messageV.setBig()
                    .setBottomContentResource(message.isIncoming() ? R.layout.conversation_image_release_received : R.layout.conversation_image_release_sent);
            fillImageReleaseMessageView(messageV.getBottomContainer(), message);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            messageV.setSmall();
        }

        // draft label
        TextView tvDraft = (TextView) messageView.findViewById(R.id.textView_draft);
        // Only layouts that include textView_draft get the label, which is visible only for draft
        // messages.
        if (tvDraft != null) {
            tvDraft.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_label_draft));
            tvDraft.setVisibility(message.isDraft() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same body, truncation and blur handling as text bubbles but with no subject, no padding
     * change and no draft label.
     */
    private void fillSmileMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        // body
        BlurrableTextView tvBody = (BlurrableTextView) messageView.findViewById(R.id.textView_body);
        String body = message.getPersonalMessageBody();
        if (body.length() > 100) {
            body = body.substring(0, 97) + "...";
        }
        tvBody.setText(body);
        tvBody.setBlurEnabled(message.getMessageHeader().isBodyObfuscated());

        // picture release urls
        String[] urls = message.getPictureReleaseURLs();

        // wrap
        if (body.isEmpty() && (urls == null || urls.length == 0)) {
            ((MessageView)messageView).setWrapContent(true);
        } else {
            ((MessageView)messageView).setWrapContent(false);
        }

        // Inflate image release as bottom view
        MessageView messageV = (MessageView) messageView;
        TextView tvTime = (TextView) messageView.findViewById(R.id.textView_time);
        // This check is on null only, unlike the wrap check above: an empty URL array still adds
        // the bottom block but does not wrap the content.
        if (urls != null) {
            tvTime.setVisibility(View.GONE);
            messageV.setBig()
                    .setBottomContentResource(message.isIncoming() ? R.layout.conversation_image_release_received : R.layout.conversation_image_release_sent);
            fillImageReleaseMessageView(messageV.getBottomContainer(), message);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            messageV.setSmall();
        }
    }

    /**
     * Used both for standalone image-release rows and for bottom containers inside text, smile and
     * funmatch bubbles. The given view must contain textView_time, textView_body, image_user and
     * textView_image_count.
     */
    private void fillImageReleaseMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        // body
        TextView tvBody = (TextView) messageView.findViewById(R.id.textView_body);
        int codeId;
        // Picks the translation key from the direction and the contact's gender; any gender other
        // than FEMALE, including null, uses the male wording.
        if (message.isIncoming()) {
            if (Gender.FEMALE.equals(contact.getGender())) {
                codeId = R.string.tk_msg_text_picrelease_from_her;
            } else {
                codeId = R.string.tk_msg_text_picrelease_from_him;
            }
        } else {
            codeId = R.string.tk_msg_text_picrelease_from_me;
        }
        String body = VelverexMessengerApp.getInstance().getTranslation(codeId);
        if (body.length() > 100) {
            body = body.substring(0, 97) + "...";
        }
        tvBody.setText(body);

        // img
        String[] urls = message.getPictureReleaseURLs();
        // Only the first URL is shown, loaded at a 1:1 ratio without animation and with a gendered
        // default picture as fallback. With no URLs, the default picture is set directly so a
        // recycled view does not keep an old image.
        if (urls != null && urls.length > 0) {
            String url = urls[0];
            ImageView ivUser = (ImageView) messageView.findViewById(R.id.image_user);
            new ImageViewLoader(getTaskObserver(), ivUser, url)
                    .setFallback(Gender.FEMALE.equals(contact.getGender()) ? R.drawable.ic_default_userimage_woman : R.drawable.ic_default_userimage_man)
                    .setDesiredRatio(1.0F)
                    .setAnimated(false)
                    .load();
        } else {
            ((ImageView) messageView.findViewById(R.id.image_user)).setImageResource(Gender.FEMALE.equals(contact.getGender()) ? R.drawable.ic_default_userimage_woman : R.drawable.ic_default_userimage_man);
        }

        // img count
        TextView tvImgCount = (TextView) messageView.findViewById(R.id.textView_image_count);
        // A null array counts as none.
        tvImgCount.setText(String.valueOf(urls != null ? urls.length : 0));
    }

    /**
     * Rejection text comes entirely from translations: a fixed goodbye subject and a body chosen
     * by direction and gender. The message's own content is not shown.
     */
    private void fillRejectionMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        // subject
        TextView tvSubject = (TextView) messageView.findViewById(R.id.textView_subject);
        tvSubject.setText(VelverexMessengerApp.getInstance().getTranslation(R.string.tk_msg_subject_goodbye));

        // body
        TextView tvBody = (TextView) messageView.findViewById(R.id.textView_body);
        int codeId;
        if (message.isIncoming()) {
            if (Gender.FEMALE.equals(contact.getGender())) {
                codeId = R.string.tk_msg_text_goodbye_from_her;
            } else {
                codeId = R.string.tk_msg_text_goodbye_from_him;
            }
        } else {
            codeId = R.string.tk_msg_text_goodbye_from_me;
        }
        String body = VelverexMessengerApp.getInstance().getTranslation(codeId);
        if (body.length() > 100) {
            body = body.substring(0, 97) + "...";
        }
        tvBody.setText(body);
    }

    /**
     * Likes show the header subject as their body, truncated to 100 characters like the other
     * bodies; a null subject would throw at length().
     */
    private void fillLikeMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        // body
        TextView tvBody = (TextView) messageView.findViewById(R.id.textView_body);
        String body = message.getMessageHeader().getSubject();
        if (body.length() > 100) {
            body = body.substring(0, 97) + "...";
        }
        tvBody.setText(body);
    }

    /**
     * Welcome bubbles show only time and status, and always wrap their content.
     */
    private void fillWelcomeMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        ((MessageView)messageView).setWrapContent(true);
    }

    /**
     * Requires a non-null funmatch object. An answered funmatch always shows the result text with
     * the reply icon, whatever its direction; an unanswered one picks both the text and the plain
     * icon from gender and direction.
     */
    private void fillFunmatchMessageView(View messageView, Message message) {
        fillBasicMessageView(messageView, message);

        // body
        TextView tvBody = (TextView) messageView.findViewById(R.id.textView_body);
        int codeId;
        if (message.getFunMatch().isAnswered()) {
            codeId = R.string.tk_msg_text_funmatch_result;
            tvBody.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_funmatch_reply, 0, 0, 0);
        } else {
            tvBody.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_funmatch, 0, 0, 0);
            if (Gender.FEMALE.equals(contact.getGender())) {
                if (message.isIncoming()) {
                    codeId = R.string.tk_msg_text_funmatch_from_her;
                } else {
                    codeId = R.string.tk_msg_text_funmatch_to_her;
                }
            } else {
                if (message.isIncoming()) {
                    codeId = R.string.tk_msg_text_funmatch_from_him;
                } else {
                    codeId = R.string.tk_msg_text_funmatch_to_him;
                }
            }
        }
        String body = VelverexMessengerApp.getInstance().getTranslation(codeId);
        if (body.length() > 100) {
            body = body.substring(0, 97) + "...";
        }
        tvBody.setText(body);

        // Inflate image release as bottom view
        MessageView messageV = (MessageView) messageView;
        TextView tvTime = (TextView) messageView.findViewById(R.id.textView_time);

        // picture release urls
        String[] urls = message.getPictureReleaseURLs();

        // Same bottom image-release handling as text bubbles: a non-null URL array hides this time
        // view and enlarges the bubble.
        if (urls != null) {
            tvTime.setVisibility(View.GONE);
            messageV.setBig()
                    .setBottomContentResource(message.isIncoming() ? R.layout.conversation_image_release_received : R.layout.conversation_image_release_sent);
            fillImageReleaseMessageView(messageV.getBottomContainer(), message);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            messageV.setSmall();
        }
    }

    /**
     * Separator rows show the separator message's personal body text unchanged, with no
     * truncation.
     */
    private void fillDateSeparatorView(View view, Message message) {
        TextView tvBody = (TextView) view.findViewById(R.id.textView_date);
        String body = message.getPersonalMessageBody();
        tvBody.setText(body);
    }

    /**
     * Uses the current element count, which includes separators and drafts, only to size a reload.
     * The API offset comes from mNextOffset instead.
     */
    @Override
    public synchronized void onLoadMore(final boolean reload, OnReloadListener listener) {
        onLoadMore(reload, listener, elements.size());
    }

    @Override
    protected void onLoadMore(final boolean reload, final OnReloadListener listener, int offset) {

        // determine needed count of elements (next multiple of 20 relative to offset)
        int count = API_PAGE_SIZE;
        // Rounds the offset up to a whole number of pages. For example, with a page size of 20 and
        // an offset of 45, ceil(2.25) is 3, so elementCount is 60.
        int elementCount = (int) ((Math.ceil((double) offset / API_PAGE_SIZE)) * API_PAGE_SIZE);
        // Only a reload asks for more than one page, so that refreshing from offset 0 covers at
        // least as many pages as are already shown. A normal load always asks for one page.
        if (reload) {
            count = Math.max(API_PAGE_SIZE, elementCount);
        }

        // A reload restarts at server offset 0; otherwise paging continues from the cursor left by
        // the previous callback.
        final int modeOffset = reload ? 0 : mNextOffset;

        // call Messages API
        ApiCalls api = new ApiCalls();
        // The callback may run after later loads have started; each call captures its own
        // modeOffset, so the cursor is computed from the offset this request actually used.
        HttpTask task = api.getMessages(new APIResultHandler<MessagesWrapper>() {
            @Override
            public void done(int statusCode, MessagesWrapper result, Throwable error) {

                Rights rights = null;
                // A null result leaves elements and the cursor untouched, but the listener below
                // is still told the status, with null rights.
                if (result != null) {
                    // Parse result
                    rights = result.getRights();
                    List<Message> newMessages = result.getMessages();
                    // For example, modeOffset 40 with 20 returned messages sets the next offset to
                    // 60. The loadMore argument below is true only when the page contained at
                    // least one message.
                    mNextOffset = modeOffset + newMessages.size();

                    // clear?
                    boolean hasMore = newMessages.size() > 0;
                    // A reload replaces the list only on a successful status; otherwise its
                    // messages are merged as a non-clearing update.
                    boolean clear = reload && HttpResult.isStatusOK(statusCode);

                    // add data
                    addElements(clear, newMessages, hasMore);
                }
                // Called on success and failure alike, so callers can end loading indicators
                // whatever the outcome.
                if (listener != null) {
                    listener.onReload(statusCode, rights);
                }
            }
        }, contact.getChiffre(), modeOffset, count);
        // Passes the request task to observeTask, the same observer setup the image loaders use
        // through getTaskObserver.
        observeTask(task);
    }

    /**
     * Joins the class name, the user's own chiffre and the contact's chiffre with underscores, so
     * each account and contact pair has its own stored conversation; the constructor and
     * storeElements both depend on this key staying stable.
     */
    @Override
    protected String getPersistentKey() {
        return getClass().getName() + "_" + VelverexMessengerApp.getInstance().getMyChiffre() + "_" + contact.getChiffre();
    }
}
