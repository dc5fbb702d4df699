/*
 * Pairs a control id, fixed at creation, with the text value a report holds for it; it is
 * Serializable, so it can go into intent extras.
 */
package at.evlaza.mobba.models;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The value a Befund holds for the form control of the same id.
 */
public class BefundValue implements Serializable {

    @Getter private String id;

    @Getter @Setter private String value;

    public BefundValue(String id) {
        this.id = id;
    }
}
