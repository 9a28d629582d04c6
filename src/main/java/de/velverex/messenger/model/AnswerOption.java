/*
 * Holds one selectable answer as an id and a text, both read from nullable fields through
 * Defaulter.get.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class AnswerOption implements Serializable {
    private Integer answerId;
    private String answerText;

    public int getAnswerId() {
        return Defaulter.get(answerId);
    }

    public String getAnswerText() {
        return Defaulter.get(answerText);
    }
}
