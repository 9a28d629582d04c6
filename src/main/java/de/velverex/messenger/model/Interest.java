/*
 * Reuses AboutMe's topic, answer and id fields and getters unchanged, as a separate type.
 */
package de.velverex.messenger.model;

import java.io.Serializable;

public class Interest extends AboutMe implements Serializable {

    public Interest() {
        super();
    }

}
