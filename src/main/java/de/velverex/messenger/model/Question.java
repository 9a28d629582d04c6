/*
 * One matching question with its answer options and both sides' answers, stored as one-based ids.
 * getYourAnswer and getCounterpartAnswer subtract one to index answerOptions, so a stored 2 means
 * answerOptions[1]. The Id getters return the stored value unchanged.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Question implements Serializable {

	private String question;
	private Integer yourAnswer;
	private Integer counterpartAnswer;
    private AnswerOption[] answerOptions;

	private Integer questionId;


	/**
	 * @return the question
	 */
	public String getQuestion() {
		return Defaulter.get(question);
	}

	public AnswerOption[] getAnswerOptions() { return answerOptions; }

	/**
	 * @return the zero-based index of yourAnswer
	 */
	public int getYourAnswer() {
		return Defaulter.get(yourAnswer)-1;
	}

	public int getYourAnswerId() {
		return Defaulter.get(yourAnswer);
	}

	public int getQuestionId() {
		return Defaulter.get(questionId);
	}

	/**
	 * @return the zero-based index of counterpartAnswer
	 */
	public int getCounterpartAnswer() {
		return Defaulter.get(counterpartAnswer)-1;
	}

	public int getCounterpartAnswerId() {
		return Defaulter.get(counterpartAnswer);
	}
}
