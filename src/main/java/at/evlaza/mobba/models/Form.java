/*
 * Parses one form element into a Form whose groups hold FormControl objects, and keeps the version
 * the caller passes. parseXml reads the root's attributes and walks its element children as
 * groups. It hands each group's element children to FormControl.parseXml, each as its own XML text
 * written by XmlHelper.nodeToString.
 */
package at.evlaza.mobba.models;

import android.util.Log;

import at.evlaza.mobba.util.XmlHelper;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One form of a form definitions file: its groups, each holding its controls.
 */
public class Form implements Serializable {

    @Getter private String id = "";

    @Getter private String language = "";

    @Getter private String name = "";

    @Getter private String version = "";

    @Getter private int ordinal;

    @Getter private ArrayList<FormGroup> groups = new ArrayList<FormGroup>();

    /**
     * Reads one form element. Whitespace and other non-element nodes between the elements are
     * skipped; each control is read by FormControl.parseXml.
     */
    public static Form parseXml(String version, String xml) {
        // Stays null when the text can't be parsed at all. A later failure is logged and the form
        // filled so far is returned.
        Form form = null;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            form = new Form();
            form.version = version;
            form.id = root.getAttribute("id");
            form.language = root.getAttribute("language");
            form.name = root.getAttribute("name");
            // getAttribute gives "" for an absent attribute, and parseInt throws on that, so a
            // missing ordinal ends the parse here.
            form.ordinal = Integer.parseInt(root.getAttribute("ordinal"));
            for (Element g : elements(root)) {
                FormGroup group = new FormGroup(g.getAttribute("id"), g.getAttribute("title"));
                for (Element c : elements(g)) {
                    group.getControls().add(FormControl.parseXml(XmlHelper.nodeToString(c)));
                }
                form.groups.add(group);
            }
        } catch (Exception e) {
            Log.e(Form.class.getName(), "Form konnte nicht geladen werden.", e);
        }
        return form;
    }

    /**
     * Keeps only element children, in document order, e.g. the three controls of a group without
     * the whitespace text between them.
     */
    private static ArrayList<Element> elements(Node parent) {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList childs = parent.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
            if (childs.item(i) instanceof Element) {
                list.add((Element) childs.item(i));
            }
        }
        return list;
    }
}
