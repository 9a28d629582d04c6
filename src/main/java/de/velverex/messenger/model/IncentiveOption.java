/*
 * Holds one incentive option's id and text, read through Defaulter.get. Incentive compares these
 * ids with its selected id.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

/**
 * IncentiveOption data model wrapper
 */
public class IncentiveOption implements Serializable {
    private Integer answerId;
    private String answerText;

    public int getAnswerId() {
        return Defaulter.get(answerId);
    }

    public String getAnswerText() {
        return Defaulter.get(answerText);
    }
}
