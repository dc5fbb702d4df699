/*
 * Holds the login credentials and the e-mail receiver list, and converts them to and from an XML
 * string. The credential getters replace a null or empty value with a built-in default and keep
 * it. So toXml always writes both attributes, and parseXml reads them back from the inner settings
 * element.
 */
package at.evlaza.mobba.models;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Settings {

    private String userName;

    private String password;

    private final String defaultUser = "demo@demo-account.example";

    private final String defaultPwd = "demo";

    private ArrayList<String> emailReceiver = new ArrayList<>();

    /**
     * getPassword stores the default when the password is empty, so this result can change after
     * that getter runs. Example: user "x" with an empty password gives false before getPassword
     * and true after it.
     */
    public boolean isCredentialsSet(){
        return this.userName != null
                && this.password != null
                && !this.userName.isEmpty()
                && !this.password.isEmpty()
                && !this.userName.equals(defaultUser);
    }

    /**
     * Writes the default back into the field, so a later isCredentialsSet call sees the default
     * user and returns false.
     */
    public String getUserName() {
        if(this.userName == null || this.userName.isEmpty())
            this.userName = defaultUser;
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        if(this.password == null || this.password.isEmpty())
            this.password = defaultPwd;
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ArrayList<String> getEmailReceiver() {
        return emailReceiver;
    }

    public void setEmailReceiver(ArrayList<String> emailReceiver) {
        this.emailReceiver = emailReceiver;
    }

    /**
     * Writes a root settings element that holds an inner settings element with the username and
     * password attributes. After that comes an emailreceivers element with one receiver per
     * address, in list order. Any serializer error yields an empty string rather than an
     * exception.
     */
    public String toXml() {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String content2Save;
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "settings");
            {
                serializer.startTag("", "settings");
                serializer.attribute("", "username", this.getUserName());
                serializer.attribute("", "password", this.getPassword());
                serializer.endTag("", "settings");



                serializer.startTag("", "emailreceivers");
                for (String s : this.getEmailReceiver()) {
                    serializer.startTag("", "receiver");
                    serializer.attribute("", "email", s);
                    serializer.endTag("", "receiver");
                }
                serializer.endTag("", "emailreceivers");
            }

            serializer.endTag("", "settings");

            serializer.endDocument();

            content2Save = writer.toString();

        } catch (Exception e) {
            content2Save = "";
            Log.e(getClass().getName(), "Xml konnte nicht geschrieben werden.", e);
        }

        return content2Save;
    }

    /**
     * Expects the layout toXml writes: the root must be settings, and the inner settings element
     * supplies the credentials. Any error ends parsing silently, and the Settings filled up to
     * that point is returned.
     */
    public static Settings parseXml(String xmlString) {

        Settings settings = null;

        try {
            settings = new Settings();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlString));
            // nextTag moves to the first start tag, and require throws unless that tag is
            // settings, which ends the parse.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "settings");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    if(name.equals("settings")){
                        settings.setUserName(parser.getAttributeValue("", "username"));
                        settings.setPassword(parser.getAttributeValue("", "password"));
                    }

                    if (name.equals("emailreceivers")) {

                        ArrayList<String> receiver = new ArrayList<>();

                        // Reads consecutive events named receiver, start and end tags alike, and
                        // stops at the first other event, normally the closing emailreceivers tag.
                        // Addresses already collected are skipped, so a duplicate keeps its first
                        // position.
                        while (parser.next() != XmlPullParser.END_DOCUMENT && parser.getName().equals("receiver")) {

                            if (parser.getEventType() == XmlPullParser.START_TAG) {

                                String mail = parser.getAttributeValue("", "email");
                                if(!receiver.contains(mail))
                                    receiver.add(mail);
                            }
                        }
                        // The collected list replaces the previous one rather than adding to it.
                        settings.setEmailReceiver(receiver);
                    }
                }
            }
            return settings;
        } catch (Exception e) {
        }
        return settings;
    }
}
