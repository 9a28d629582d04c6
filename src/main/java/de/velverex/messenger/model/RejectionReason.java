/*
 * One rejection reason as a numeric id plus display text, both read through Defaulter.get.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RejectionReason implements Serializable {

	private Integer rejectionReasonId;
	private String rejectionText;

	public int getRejectionReasonId() {
		return Defaulter.get(rejectionReasonId);
	}

	public String getRejectionText() {
		return Defaulter.get(rejectionText);
	}

}
