/*
 * Carries the chiffre, message id and notification type name for a notification. createFromMessage
 * copies the three values inside one try block, so a null contact, header or status stops copying
 * at that point and leaves the rest null instead of throwing. The type is kept as a raw string.
 * Values such as USER_BECAME_PREMIUM are not Status constants, so getMessengerAppNotificationType
 * returns null for them, and callers must read the name getter.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

public class NotificationMessage {

	public final static String USER_BECAME_PREMIUM = "USER_BECAME_PREMIUM";

	protected String chiffre;
	protected String messageId;
	protected String messengerAppNotificationType;

	public static NotificationMessage createFromMessage(Contact contact, Message message) {
		NotificationMessage nm = new NotificationMessage();
		try {
			nm.chiffre = contact.getChiffre();
			nm.messageId = message.getMessageHeader().getMessageId();
			nm.messengerAppNotificationType = message.getMessageHeader().getStatus().toString();
		} catch (Exception e) {
       	}
		return nm;
	}

	public String getChiffre() {
		return Defaulter.get(chiffre);
	}

	public MessageHeader.Status getMessengerAppNotificationType() {
		MessageHeader.Status status = null;
    	try {
			status = MessageHeader.Status.valueOf(messengerAppNotificationType);
    	} catch (Exception e) {}
		return status;
	}

	public String getMessengerAppNotificationTypeName() {
		return messengerAppNotificationType;
	}

	public void setMessengerAppNotificationType(String type) {
		messengerAppNotificationType = type;
	}

	public String getMessageId() {
		return Defaulter.get(messageId);
	}

}
