/*
 * A serializable value object for an outgoing message: recipient, subject, body, message type,
 * rejection reason, category, about-me id and fun-match answer, each filled through its own
 * setter.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class SentMessage implements Serializable {

    private String recipient;
    private Integer rejectionReason;
    private String personalMessageBody;
    private MessageHeader.MessageType messageType;
    private String subject;
    private Category category;
    private Integer aboutMeId;
    private FunMatchAnswer funMatch;

    public SentMessage() {}

    /**
     * String getters pass the stored value through Defaulter, while getSubject and getMessageType
     * return the field unchanged, null included.
     */
    public String getRecipient() { return Defaulter.get(recipient); }

    public void setRecipient(String value) { recipient = value; }

    /**
     * The boxed field goes through Defaulter to produce the primitive int return;
     * setRejectionReason boxes its argument.
     */
    public int getRejectionReason() { return Defaulter.get(rejectionReason); }

    public void setRejectionReason(int value) { rejectionReason = value; }

    public String getPersonalMessageBody() { return Defaulter.get(personalMessageBody); }

    public void setPersonalMessageBody(String value) { personalMessageBody = value; }

    public MessageHeader.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageHeader.MessageType messageType) {
        this.messageType = messageType;
    }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setAboutMeId(Integer aboutMeId) {
        this.aboutMeId = aboutMeId;
    }

    public void setFunMatch(FunMatchAnswer funMatch) { this.funMatch = funMatch; }
}
