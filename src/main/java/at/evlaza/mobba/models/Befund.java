/*
 * Holds one report: its metadata, the form it was filled in against (version, id, language), the
 * entered values, the recipients and the attached files. toXml and parseXml convert it to and from
 * the XML that BefundRepo stores, and toJSON builds a JSON form with the non-empty values, the
 * recipients and the attachment counts. Only id, name, form reference, date, values and files go
 * into the XML. Recipients, the send flags and the lastuploaded and lastmodifed timestamps are not
 * written, so after a load they hold their defaults. Some setters refresh lastmodifed.
 */
package at.evlaza.mobba.models;

import android.net.Uri;
import android.util.Log;

import at.evlaza.mobba.util.Format;
import at.evlaza.mobba.util.XmlHelper;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Befund implements Serializable {
    //region VARIABLEN
    private String identifier = null;
    private int id = 0;
    private String name = "";
    /**
     * These three dates start at the moment the object is created.
     */
    private Date datum = Calendar.getInstance().getTime();
    private Date lastuploaded = Calendar.getInstance().getTime();
    private Date lastmodifed = Calendar.getInstance().getTime();
    private String formVersion = "";
    private String formId = "";
    private String formLang = "";
    private boolean sendImages = false;
    private boolean sendVideos = false;
    private boolean sendVoice = false;
    private ArrayList<BefundValue> values = new ArrayList<BefundValue>();
    private ArrayList<String> recipients = new ArrayList<String>();
    private ArrayList<BefundFile> files = new ArrayList<BefundFile>();
    //endregion

    //region KONSTRUKTOR
    public Befund() {
        // A new report gets a random UUID, which BefundRepo uses in its file name.
        identifier = UUID.randomUUID().toString();
    }

    public Befund(String identifier) {
        // parseXml uses this constructor with the identifier taken from the file name, so a loaded
        // report keeps pointing at the same storage file.
        this.identifier = identifier;
    }
    //endregion

    //region ATTRIBUTE
    public String getIdentifier() {
        return identifier;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDatum() {
        return datum;
    }

    private void setStringDate(String date) {
        // Converts the Date attribute read by parseXml; Format.XmlStringToDate is the counterpart
        // of the Format.DateToXmlString call in toXml.
        datum = Format.XmlStringToDate(date);
    }

    public void setDatum(Date datum) {
        this.datum = datum;
    }

    public String getFormVersion() {
        return formVersion;
    }

    public void setFormVersion(String formVersion) {
        this.formVersion = formVersion;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormLang() {
        return formLang;
    }

    public void setFormLang(String formLang) {
        this.formLang = formLang;
        // Only setFormLang, setValues, setRecipients and setFiles refresh lastmodifed. Because
        // parseXml calls setFormLang, a freshly loaded report has lastmodifed set to the load
        // time.
        propertyChanged();
    }

    public ArrayList<BefundValue> getValues() {
        return values;
    }

    public void setValues(ArrayList<BefundValue> values) {
        this.values = values;
        propertyChanged();
    }

    public ArrayList<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<String> recipients) {
        this.recipients = recipients;
        propertyChanged();
    }

    public ArrayList<BefundFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<BefundFile> files) {
        this.files = files;
        propertyChanged();
    }

    public boolean isSendImages() {
        return sendImages;
    }

    public void setSendImages(boolean sendImages) {
        this.sendImages = sendImages;
    }

    public boolean isSendVideos() {
        return sendVideos;
    }

    public void setSendVideos(boolean sendVideos) {
        this.sendVideos = sendVideos;
    }

    public boolean isSendVoice() {
        return sendVoice;
    }

    public void setSendVoice(boolean sendVoice) {
        this.sendVoice = sendVoice;
    }

    public int getNumberOfImages() {
        // The count stays 0 unless sendImages is set; e.g. two images and one voice note with
        // sendImages true give 2. The video and voice counts below follow the same rule with their
        // own flag and type.
        int c = 0;
        if (sendImages) {
            for(BefundFile f : getFiles()){
                if(f.getTyp() == BefundFile.IMAGE){
                    c++;
                }
            }
        }
        return c;
    }

    public int getNumberOfVideos() {
        int c = 0;
        if (sendVideos) {
            for(BefundFile f : getFiles()){
                if(f.getTyp() == BefundFile.MOVIE){
                    c++;
                }
            }
        }
        return c;
    }

    public int getVoiceNotes() {
        int c = 0;
        if (sendVoice) {
            for(BefundFile f : getFiles()){
                if(f.getTyp() == BefundFile.VOICE){
                    c++;
                }
            }
        }
        return c;
    }

    public Date getLastuploaded() {
        return lastuploaded;
    }

    public Date getLastmodifed() {
        return lastmodifed;
    }

    public void setLastuploaded(Date lastuploaded) {
        this.lastuploaded = lastuploaded;
    }

    private void propertyChanged(){
        // Sets the modification time to the current moment.
        this.lastmodifed = Calendar.getInstance().getTime();
    }
    //endregion

    //region METHODEN

    //region DB:
    public String toXml() throws Exception {
        try {
            // XML-Dokument erstellen
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            // Hauptelement
            Comment c = doc.createComment("Identifier = " + identifier);
            doc.appendChild(c);
            Element befund = doc.createElement("befund");
            befund.setAttribute("Id", Integer.toString(getId()));
            befund.setAttribute("Name", getName());
            befund.setAttribute("FormVersion", getFormVersion());
            befund.setAttribute("FormId", getFormId());
            befund.setAttribute("FormLang", getFormLang());
            befund.setAttribute("Date", Format.DateToXmlString(getDatum()));
            Element formvalues = doc.createElement("FormValues");
            for (BefundValue c1 : values) {
                Element v = doc.createElement("value");
                v.setAttribute("id", c1.getId());
                v.setAttribute("value", c1.getValue());
                formvalues.appendChild(v);
            }
            befund.appendChild(formvalues);
            Element formfiles = doc.createElement("files");
            for (BefundFile f : files) {
                Element v = doc.createElement("file");
                v.setAttribute("name", f.getName());
                v.setAttribute("typ", Integer.toString(f.getTyp()));
                // Each file needs a Uri here; a null Uri makes toString throw, and the exception
                // is logged and rethrown below.
                v.setAttribute("uri", f.getUri().toString());
                formfiles.appendChild(v);
            }
            befund.appendChild(formfiles);
            doc.appendChild(befund);
            return XmlHelper.nodeToString(doc);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "Es konnte kein Xml erzeugt werden.", ex);
            // The exception is logged and passed on, so BefundRepo.Save logs it again and writes
            // no file.
            throw ex;
        }
    }

    public static Befund parseXml(String identifier, String xml) {
        Befund befund = null;
        try {
            // XML-Dokument einlesen
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            Element root = db.parse(is).getDocumentElement();
            // A malformed identifier makes UUID.fromString throw IllegalArgumentException, which
            // the catch below turns into a null result.
            if (UUID.fromString(identifier) != null) {
                // A root element other than befund gives null without any log entry.
                if (root.getTagName().equals("befund")) {
                    befund = new Befund(identifier);
                    befund.setStringDate(root.getAttribute("Date"));
                    // Id must be an integer; a missing or non-numeric attribute makes the whole
                    // parse fail and return null.
                    befund.setId(Integer.parseInt(root.getAttribute("Id")));
                    befund.setName(root.getAttribute("Name"));
                    befund.setFormVersion(root.getAttribute("FormVersion"));
                    befund.setFormId(root.getAttribute("FormId"));
                    befund.setFormLang(root.getAttribute("FormLang"));
                    // Only the first FormValues element is read, and only its direct children
                    // named value become BefundValue entries.
                    NodeList formvalues = root.getElementsByTagName("FormValues");
                    if (formvalues.getLength() > 0) {
                        NodeList fv = formvalues.item(0).getChildNodes();
                        for (int i = 0; i < fv.getLength(); i++) {
                            Element bv = (Element)fv.item(i);
                            if(bv != null) {
                                if (bv.getNodeName().equals("value")) {
                                    BefundValue bc = new BefundValue(bv.getAttribute("id"));
                                    bc.setValue(bv.getAttribute("value"));
                                    befund.values.add(bc);
                                }
                            }
                        }
                    }
                    NodeList formfiles = root.getElementsByTagName("files");
                    if (formfiles.getLength() > 0) {
                        NodeList fv = formfiles.item(0).getChildNodes();
                        for (int i = 0; i < fv.getLength(); i++) {
                            Element fe = (Element)fv.item(i);
                            if(fe != null) {
                                if (fe.getNodeName().equals("file")) {
                                    BefundFile file = new BefundFile();
                                    file.setName(fe.getAttribute("name"));
                                    // typ holds the numeric code written by toXml, which
                                    // getNumberOfImages and the other counts compare against the
                                    // BefundFile constants.
                                    file.setTyp(Integer.parseInt(fe.getAttribute("typ")));
                                    file.setUri(Uri.parse(fe.getAttribute("uri")));
                                    befund.files.add(file);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception discards the partly built object, so callers get either a complete
            // report or null.
            befund = null;
            Log.e(Befund.class.getName(), "Befund konnte nicht geladen werden.", ex);
        }
        return befund;
    }
    //endregion

    //region WEB:
    public String toJSON() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("Id", getId());
        jo.put("Name",getName());
        jo.put("FormVersion",getFormVersion());
        jo.put("FormId",getFormId());
        jo.put("FormLang",getFormLang());
        //values:
        JSONArray values = new JSONArray();
        for (BefundValue v: getValues()) {
            // Values whose text is null or empty are left out; e.g. of ids with values "5" and "",
            // only the first is sent.
            if(v.getValue() != null && !v.getValue().isEmpty()){
                JSONObject value = new JSONObject();
                value.put("Id", v.getId());
                value.put("Value", v.getValue());
                values.put(value);
            }
        }
        // The array is never null, so FormValues is always present, as an empty array when no
        // value qualifies.
        jo.putOpt("FormValues", values);
        //recipients:
        JSONArray recipients = new JSONArray();
        for (String r: getRecipients()) {
            recipients.put(r);
        }
        jo.putOpt("Recipients", recipients);
        // These counts are 0 whenever the matching send flag is off, even if files of that type
        // are attached.
        jo.put("NumberOfImages", getNumberOfImages());
        jo.put("NumberOfVideos", getNumberOfVideos());
        jo.put("VoiceNotes", getVoiceNotes());
        return jo.toString();
    }
    //endregion

    //endregion
}
