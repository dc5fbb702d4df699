/*
 * Turns one XML element describing a form field into a FormControl. When the element is a select
 * list, it builds a FormListControl that also carries the list entries. The root element's name
 * picks both the subclass and the FormControlType, and the root's attributes fill the shared
 * fields.
 */
package at.evlaza.mobba.models;

import android.util.Log;

import java.io.Serializable;
import java.io.StringReader;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FormControl implements Serializable {

    @Getter @Setter private int ordinal;

    @Getter @Setter private String id = "";

    @Getter @Setter private String toolTip = "";

    @Getter @Setter private String question = "";

    @Getter @Setter private FormControlType type = FormControlType.INT;

    /**
     * Returns null when the XML can't be parsed or has no root. Otherwise it returns the control
     * even if a later step fails, because the control is created before its attributes are read.
     * Example: <int id="a" ordinal="x"/> yields a control with id "a", ordinal 0 and the default
     * type INT, because parseInt throws before setType runs.
     */
    public static FormControl parseXml(String xmlString){

        FormControl control = null;
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xmlString)));


            Element root = doc.getDocumentElement();
            if (null != root)
            {
                String rootName = root.getNodeName();

                // The name is compared in lower case, so SelectList and selectlist both produce a
                // list control.
                if(rootName.toLowerCase().equals("selectlist") || rootName.toLowerCase().equals("multiselectlist")){
                    FormListControl list = new FormListControl();
                    NodeList childs = root.getChildNodes();
                    LinkedHashMap<String, String> items = new LinkedHashMap<>();
                    for (int x=0;x<childs.getLength();x++) {
                        Node child = childs.item(x);
                        // skip whitespace and other non-element nodes
                        if(!(child instanceof Element))
                            continue;
                        Element i = (Element) child;
                        if(i.getNodeName().equals("item")){
                            // Each item maps its value attribute to its name attribute, in
                            // document order. A repeated value keeps its first position but takes
                            // the later name, and a missing attribute reads as an empty string.
                            String key = i.getAttribute("value");
                            String value = i.getAttribute("name");
                            items.put(key,value);
                        }
                    }
                    list.setItems(items);
                    control = list;
                }else {
                    control = new FormControl();
                }

                control.setId(root.getAttribute("id"));
                control.setToolTip(root.getAttribute("tooltip"));
                control.setQuestion(root.getAttribute("question"));
                // A missing ordinal reads as an empty string, which makes parseInt throw.
                control.setOrdinal(Integer.parseInt(root.getAttribute("ordinal")));
                control.setType(FormControlType.valueOf(rootName.toUpperCase()));

            }

        } catch ( Exception e)
        {
            Log.e(FormControl.class.getName(), "Control konnte nicht geladen werden.", e);
        }


        return control;
    }

}
