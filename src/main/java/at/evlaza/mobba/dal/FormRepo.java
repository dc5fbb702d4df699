/*
 * Supplies form definitions for a chosen version from one of two sources: a bundled raw resource
 * for the fixed default version 20130625, or a form_<eight digits>.xml file in private storage
 * written by SaveForms. FormsVersions lists the available versions with the default first and the
 * highest stored version last, and getLastFormVersion and GetForms treat that last entry as the
 * current version. GetForm and GetForms parse the version's XML, expect a forms root element, and
 * turn its form children into Form objects through Form.parseXml. Storage access goes through
 * Adam's start activity, and errors are logged, giving null or an empty array.
 */
package at.evlaza.mobba.dal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.models.Form;
import at.evlaza.mobba.util.XmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FormRepo {
    //region EXTERNE RESOURCEN
    private static FormRepo ourInstance = new FormRepo();

    /**
     * Returns the single instance, which is created eagerly when the class loads.
     */
    public static FormRepo getInstance() {
        return ourInstance;
    }
    //endregion

    //region KONSTRUKTOR

    private FormRepo() {
    }
    //endregion

    //region VARIABLEN

    private static Pattern filenamePattern = Pattern.compile("^form_([0-9]{8}).xml$", Pattern.CASE_INSENSITIVE);
    /**
     * This version is read by LoadDefaultForms from the bundled resource instead of from a stored
     * file.
     */
    private final String DEFAULT_FORM = "20130625";
    //endregion

    //region METHODEN

    /**
     * ermittelt höchste Version der vorliegenden Formulare
     */
    public int getLastFormVersion(){
        // FormsVersions always contains at least the default, so the last entry is either the
        // highest stored version or 20130625; e.g. stored files form_20131201.xml and
        // form_20140101.xml give 20140101.
        ArrayList<String> versionArray = FormsVersions();
        int newestVersion = Integer.parseInt(versionArray.get(versionArray.size()-1));
        return newestVersion;
    }


    /**
     * holt Formular mit passender Id und Sprache aus dem Xml der angegebenen Version
     */
    public Form GetForm(String version, String id, String lang) {
        // Stays null if the version is not listed, the XML cannot be read or parsed, or no form
        // matches.
        Form form = null;
        try {
            String xml = null;
            if (version.equals(DEFAULT_FORM)) {
                xml = LoadDefaultForms();
            } else {
                List<String> formsVersions = FormsVersions();
                // A version with no stored file leaves xml null, so the method returns null
                // without parsing.
                if (formsVersions.contains(version.trim())) {
                    xml = LoadForms(version);
                }
            }
            if (xml != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xml));
                org.w3c.dom.Element root = builder.parse(is).getDocumentElement();
                if (root != null && root.getNodeName().equals("forms")) {
                    NodeList nl = root.getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);
                        // Only direct children of the root named form are examined. Id and
                        // language are compared case-insensitively, e.g. id "A1" with lang "DE"
                        // matches id="a1" language="de", and the first match wins.
                        if (n.getNodeName().equals("form")) {
                            org.w3c.dom.Element n1 = (org.w3c.dom.Element)n;
                            String id1 = n1.getAttribute("id").toLowerCase();
                            String lang1 = n1.getAttribute("language").toLowerCase();
                            if (id1.equals(id.toLowerCase()) && lang1.equals(lang.toLowerCase())) {
                                // The matching node is serialized back to a string, so
                                // Form.parseXml receives only that form's XML, labelled with the
                                // requested version.
                                form = Form.parseXml(version, XmlHelper.nodeToString(n));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Form konnte nicht geladen werden.", e);
        }
        return form;
    }

    public Form[] GetForms() {
        ArrayList<Form> forms = new ArrayList<Form>();
        try {
            List<String> formsVersions = FormsVersions();
            // The last entry of the sorted version list is the newest one, and every form of that
            // version is returned.
            String version = formsVersions.get(formsVersions.size() - 1);
            if (version != null) {
                String xml;
                if (version.equals(DEFAULT_FORM)) {
                    xml = LoadDefaultForms();
                } else {
                    xml = LoadForms(version);
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xml));
                Document dom = builder.parse(is);
                Node root = dom.getDocumentElement();
                if (root != null && root.getNodeName().equals("forms")) {
                    NodeList nl = root.getChildNodes();
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node n = nl.item(i);
                        if (n.getNodeName().equals("form")) {
                            Form form = Form.parseXml(version, XmlHelper.nodeToString(n));
                            forms.add(form);
                        }
                    }
                }
            }

            // Sorts ascending by ordinal, so a form with ordinal 1 comes before one with ordinal
            // 3. If an exception occurs earlier, the forms gathered up to that point are returned
            // in document order without this sort.
            Collections.sort(forms, new Comparator<Form>() {
                @Override
                public int compare(Form f1, Form f2) {
                    return f1.getOrdinal() - f2.getOrdinal();
                }
            });
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Forms konnte nicht geladen werden.", e);
        }
        return forms.toArray(new Form[forms.size()]);
    }

    /**
     * Writes the XML as form_<version>.xml, replacing any earlier file for that version.
     * FormsVersions only recognises names with exactly eight digits, so version 20140101 is listed
     * afterwards while version 123 is stored but never found.
     */
    public void SaveForms(int version, String xml) {
        Activity activity = Adam.GetInstance().GetStartActivity();
        String filename = "form_" + version + ".xml";
        try {
            FileOutputStream outputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(xml.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Datei '" + filename + "' konnte nicht gespeichert werden.", e);
        }
    }

    /**
     * Returns null when the file is missing or unreadable, after logging. Lines are joined without
     * their line breaks.
     */
    private String LoadForms(String version) {
        Activity activity = Adam.GetInstance().GetStartActivity();
        String ret = null;
        String filename = "form_" + version + ".xml";
        try {
            FileInputStream in = activity.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            ret = sb.toString();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Datei '" + filename + "' konnte nicht geladen werden.", e);
        }
        return ret;
    }

    /**
     * Unlike LoadForms, read errors are not caught here; they reach the caller as IOException, and
     * the caller's catch block logs them.
     */
    private String LoadDefaultForms() throws IOException {
        Activity activity = Adam.GetInstance().GetStartActivity();
        InputStream in = activity.getResources().openRawResource(R.raw.forms_20130625);
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        bufferedReader.close();
        return sb.toString();
    }

    /**
     * Collects version strings from stored file names and returns them with the default version
     * prepended, as the ordered source for the version lookups above.
     */
    private ArrayList<String> FormsVersions() {
        ArrayList<String> filesList = new ArrayList<String>();
        ArrayList<String> versionList = new ArrayList<String>();
        Activity activity = Adam.GetInstance().GetStartActivity();
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The pattern is anchored with ^ and $, so find accepts the same names as matches
                // would.
                return filenamePattern.matcher(filename).find();
            }
        };
        Collections.addAll(filesList, activity.getFilesDir().list(filenameFilter));
        for (String filename : filesList) {
            Matcher m = filenamePattern.matcher(filename);
            if (m.find()) {
                versionList.add(m.group(1));
            }
        }
        // Every version has exactly eight digits, so string order equals numeric order, e.g.
        // "20131201" sorts before "20140101".
        Collections.sort(versionList);
        // The default goes to index 0 after sorting, whatever its value, so it is the last entry
        // only when no stored version exists.
        versionList.add(0, DEFAULT_FORM);
        return versionList;
    }
    //endregion
}
