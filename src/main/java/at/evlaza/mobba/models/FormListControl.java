/*
 * A FormControl that also holds list entries keyed by value, in insertion order.
 */
package at.evlaza.mobba.models;

import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.Setter;

public class FormListControl extends FormControl {

    private @Getter
    @Setter LinkedHashMap<String, String> items = new LinkedHashMap<>();
}
