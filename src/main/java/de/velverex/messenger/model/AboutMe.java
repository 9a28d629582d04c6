/*
 * Holds one profile question topic and its answer. getAnswer returns "-" when the answer is empty
 * but a topic exists, so such a topic is shown with a dash.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

public class AboutMe implements Serializable {

    private String topic;
    private String answer;
    private Integer id;

    public String getAnswer() {
        String value = Defaulter.get(answer);

        if (value.isEmpty() && !getTopic().isEmpty()) {
            value = "-";
        }

        return value;
    }

    public String getTopic() {
        return Defaulter.get(topic);
    }

    public int getId() {
        return Defaulter.get(id);
    }
}
