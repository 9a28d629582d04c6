/*
 * Records the user's answer to one question. It holds the same form of ids that Question's Id
 * getters return, not the zero-based indexes.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

@SuppressWarnings("serial")
public class QuestionAnswer implements Serializable {


	private Integer questionId;
	private Integer yourAnswer;

	public int getYourAnswerId() {
		return Defaulter.get(yourAnswer);
	}

	public void setYourAnswerId(int yourAnswer) {
		this.yourAnswer = yourAnswer;
	}


	public int getQuestionId() {
		return Defaulter.get(questionId);
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}
}
