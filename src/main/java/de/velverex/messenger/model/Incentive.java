/*
 * Holds the incentive options and the id of the selected one. getSelectedAnswerText finds the
 * option whose id equals the selection and returns its text, or an empty string when none matches.
 */
package de.velverex.messenger.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;

/**
 * Incentive data model wrapper
 */
public class Incentive implements Serializable {

    private IncentiveOption[] incentiveOptions;
    private Integer incentiveSelected;

    public IncentiveOption[] getIncentiveOptions() {
        return incentiveOptions;
    }

    public int getSelectedAnswerId() {
        // When no selection is stored, the getter returns -1.
        return Defaulter.get(incentiveSelected, -1);
    }

    public void setSelectedAnswerId(int id) {
        incentiveSelected = id;
    }

    public String getSelectedAnswerText() {
        String result = "";

        // A null options array throws in the loop and is caught, which leaves the empty result.
        try {
            for (IncentiveOption incentiveOption : getIncentiveOptions()) {
                if (incentiveOption.getAnswerId() == getSelectedAnswerId()) {
                    result = incentiveOption.getAnswerText();
                    break;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }
}
