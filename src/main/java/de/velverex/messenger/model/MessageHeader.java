/*
 * Stores a message's status and type as plain strings, so values from outside can fall outside the
 * enums. The enum setters store the constant's name. The getters convert the string back with
 * valueOf and return null for a missing or unknown value.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.Date;

public class MessageHeader implements Serializable{
    public enum Status {
		READ,
		SENT,
		RECEIVED,
		READ_BY_RECEIVER,
		ANSWERED
	}
	
	public enum MessageType {
		TEXT,
		COMMENT,
		DEFAULT,
		LIKE,
		SMILE,
		SMILE_BACK,
		WELCOME,
		IMAGE_RELEASE,
		APPLET,
		REJECTION,
		DATE_SEPARATOR
	}
	
	private String status;
    private String messageId;
    private String direction;
    private String messageType;
    private String subject;
    private Boolean bodyObfuscated;
    private Date sent;


	public String getSubject() {
		return Defaulter.get(subject);
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Status getStatus() {
        Status status = null;
        // valueOf throws NullPointerException for an unset status and IllegalArgumentException for
        // an unknown name. Both are swallowed, so null means absent or unrecognised.
        try {
            status = Status.valueOf(this.status);
        } catch (Exception e) {}
        return status;
    }
	
	public void setStatus(Status status) {
		// A null argument throws NullPointerException here; there is no way to clear the status.
		this.status = status.toString();
	}
	
    public String getMessageId() {
		return Defaulter.get(messageId);
	}
    public void setMessageId(String id) {
		messageId = id;
	}
	
    public String getDirection() {
		return Defaulter.get(direction);
	}
    
    public MessageType getMessageType() {
        MessageType type = null;
        try {
            type = MessageType.valueOf(messageType);
        } catch (Exception e) {}
        return type;
    }
	
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType.name();
	}
	
	/**
	 * Has no default and may be null, which Message.compareTo does not tolerate.
	 */
	public Date getSent() {
		return sent;
	}
	
	public void setSent(Date date) {
		sent = date;
	}


	public boolean isBodyObfuscated() {
		return Defaulter.get(bodyObfuscated);
	}
}
