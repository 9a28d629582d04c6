/*
 * Wraps a list of messages with the rights that apply to them. getRights substitutes a new Rights,
 * whose flags all default to allowed, when none is present.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class MessagesWrapper implements Serializable {

	private Rights rights;

    public List<Message> getMessages() {
        return Defaulter.get(messages);
    }
    
	private Message[] messages;


	public Rights getRights() {
		return Defaulter.get(rights, new Rights());
	}
}
