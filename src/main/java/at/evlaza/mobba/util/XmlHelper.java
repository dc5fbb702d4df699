/*
 * Turns a DOM node back into XML text with an identity Transformer that writes UTF-8 into a
 * string. Form.parseXml uses it to hand each control element to FormControl.parseXml; any
 * transform error is thrown to that caller.
 */
package at.evlaza.mobba.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XmlHelper {

	/**
	 * Writes a node, or a whole document with its comments, as XML text without indentation, so
	 * no whitespace text nodes appear when it is read again.
	 */
	public static String nodeToString(Node node) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "no");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
