/*
 * Holds one conversation entry and builds two synthetic kinds of entry: local drafts and date
 * separators. Identity rests only on the header's message id, because equals and hashCode compare
 * nothing else. So two copies of a draft, or two separators for the same day, count as one entry
 * in sets and maps. Ordering uses the header's sent date, newest first. isIncoming, compareTo,
 * equals and hashCode dereference messageHeader with no null check, so a Message needs a header
 * before those are called.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;
import de.elvivio.util.DateTimeUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Message implements Comparable<Message>, Serializable {
	private MessageHeader messageHeader;
	private String personalMessageBody;
	private String standardMessageBody;
	private String[] pictureReleaseURLs;
	private Contact contact;
	private FunMatch funMatch;
	private Boolean draft;

	public Contact getContact() {
		return contact;
	}

	public MessageHeader getMessageHeader() {
		return messageHeader;
	}

	public String getPersonalMessageBody() {
		return Defaulter.get(personalMessageBody);
	}

	public String getStandardMessageBody() {
		return Defaulter.get(standardMessageBody);
	}

	public String[] getPictureReleaseURLs() {
		return pictureReleaseURLs;
	}

	/**
	 * Only RECEIVED, READ and ANSWERED count as incoming. SENT, READ_BY_RECEIVER and a null status
	 * (unset or unrecognised) count as outgoing, so a date separator, which has no status, is
	 * never incoming.
	 */
	public boolean isIncoming() {
		MessageHeader.Status status = messageHeader.getStatus();

		return MessageHeader.Status.RECEIVED.equals(status) ||
				MessageHeader.Status.READ.equals(status) ||
				MessageHeader.Status.ANSWERED.equals(status);
	}

	/**
	 * Resets the header to a text message sent now. A new "Draft_" id is generated only on the
	 * first call, so later edits keep the same id and stay equal to copies of the draft held
	 * elsewhere.
	 */
	public void updateAsDraft(String subject, String text){
		messageHeader.setStatus(MessageHeader.Status.SENT);
		messageHeader.setSent(new Date());
		messageHeader.setMessageType(MessageHeader.MessageType.TEXT);
		messageHeader.setSubject(subject);
		if(!isDraft()) {
			messageHeader.setMessageId("Draft_" + UUID.randomUUID());
			setDraft(true);
		}
		personalMessageBody = text;
	}

	/**
	 * Produces the same header state that updateAsDraft leaves on a message that was not yet a
	 * draft.
	 */
	public static Message createDraftTextMessage(String subject, String text){
		MessageHeader header = new MessageHeader();
		header.setStatus(MessageHeader.Status.SENT);
		header.setSent(new Date());
		header.setMessageType(MessageHeader.MessageType.TEXT);
		header.setSubject(subject);
		header.setMessageId("Draft_"+ UUID.randomUUID());
		Message msg = new Message();
		msg.messageHeader = header;
		msg.setDraft(true);
		msg.personalMessageBody = text;
		return msg;
	}

	public static Message createDateSeparatorMessage(Date date){
		MessageHeader header = new MessageHeader();
		long time = date.getTime();
		// Truncates to the start of the day in the device's time zone.
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		time = day.getTimeInMillis();
		date = new Date(time);
		header.setMessageType(MessageHeader.MessageType.DATE_SEPARATOR);
		header.setSent(date);
		// All dates on the same local day produce the same id, so their separators are equal.
		header.setMessageId("Date_"+ time);
		Message msg = new Message();
		msg.messageHeader = header;
		// The label goes into personalMessageBody: the translated yesterday or today text,
		// otherwise the day number, full month name and year in the device locale.
		if(DateTimeUtils.isYesterday(date))
			msg.personalMessageBody = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_yesterday);
		else if(DateTimeUtils.isToday(date))
			msg.personalMessageBody = VelverexMessengerApp.getInstance().getTranslation(R.string.tk_today);
		else
			msg.personalMessageBody = new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault()).format(date);
		return msg;
	}

	public FunMatch getFunMatch() {
		return funMatch;
	}

	public boolean isDraft() {
		return Defaulter.get(draft);
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	@Override
	public int compareTo(Message another) {
		// Negating the comparison sorts later sent dates first. A message whose sent date is null
		// throws NullPointerException here.
		int comp = getMessageHeader().getSent().compareTo(another.getMessageHeader().getSent());
		return -comp;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Message){
			Message msg = (Message)o;
			return getMessageHeader().getMessageId().equals(msg.getMessageHeader().getMessageId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getMessageHeader().getMessageId().hashCode();
	}
}
