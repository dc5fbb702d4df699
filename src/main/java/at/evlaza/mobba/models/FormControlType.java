/*
 * Lists the form field kinds, each paired with its lower-case XML element name, which typ()
 * returns.
 */
package at.evlaza.mobba.models;

public enum FormControlType {

	 	CHECKBOX("checkbox"),			
	    DATE ("date"),
	    INT("int"),		
	    MEMO("memo"),
	    NUMBER("number"),	
	    SELECTLIST("selectlist"),
	    MULTISELECTLIST("multiselectlist"),
	    TEXT("text");

	    private final String typ;

	    FormControlType(String typ) {
	        this.typ = typ;
	    }

	    public String typ(){
	        return this.typ;
	    }
}
