/*
 * Collects the answers to the fun-match questions and the chosen incentive id. Both have setters,
 * but only the question answers have a getter.
 */
package de.velverex.messenger.model;

import java.io.Serializable;

/**
 * FunMatch data model wrapper
 */
public class FunMatchAnswer implements Serializable {

    private QuestionAnswer[] questions;
    private Integer yourIncentive;

    public QuestionAnswer[] getQuestions() {
        return questions;
    }

    public void setQuestionsAnswers(QuestionAnswer[] questions) {
        this.questions = questions;
    }

    public void setYourIncentiveId(final Integer yourIncentiveId) {
        yourIncentive = yourIncentiveId;
    }

}
