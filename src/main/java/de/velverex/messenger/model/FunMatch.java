package de.velverex.messenger.model;

import java.io.Serializable;

/**
 * FunMatch data model wrapper
 */
public class FunMatch implements Serializable {

    private Question[] questions;
    private Incentive incentive;

    public Question[] getQuestions() {
        return questions;
    }

    public Incentive getIncentive() {
        return incentive;
    }

    /**
     * Counts questions where both sides chose the same answer index, and that index must lie in 0
     * to the question's option count - 1. E.g. answers (1,1), (2,0), (-1,-1) give 1. A null array
     * gives 0.
     */
    public int getMatchingCount() {
        int matches = 0;

        try {
            for(Question question : questions) {
                int answerForDevice = question.getYourAnswer();
                int answerForMatching = question.getCounterpartAnswer();

                if (0 <= answerForDevice && answerForDevice < question.getAnswerOptions().length && answerForDevice == answerForMatching) {
                    ++matches;
                }
            }
        } catch (Exception e) {
        }

        return matches;
    }

    /**
     * True only when every question has both answers at 0 or above. A null array counts as
     * unanswered, and an empty array counts as answered.
     */
    public boolean isAnswered() {
        boolean noAnswer = false;

        try {
            for(Question question : questions) {
                int answerForDevice = question.getYourAnswer();
                int answerForMatching = question.getCounterpartAnswer();

                noAnswer = answerForDevice < 0 || answerForMatching < 0;
                if (noAnswer) {
                    break;
                }
            }
        } catch (Exception e) {
            noAnswer = true;
        }

        return !noAnswer;
    }

}
