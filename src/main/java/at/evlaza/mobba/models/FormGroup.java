/*
 * Holds one group's id and title, fixed at construction, and a control list that Form.parseXml
 * fills in document order afterwards.
 */
package at.evlaza.mobba.models;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * A titled group of controls within a Form.
 */
public class FormGroup implements Serializable {

    @Getter private String id;

    @Getter private String title;

    @Getter private ArrayList<FormControl> controls = new ArrayList<FormControl>();

    public FormGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
