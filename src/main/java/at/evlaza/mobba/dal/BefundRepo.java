/*
 * Stores each Befund as its own XML file in the app's private storage, named
 * befund_<identifier>.xml. Save writes the object's XML, Load reads one file back through
 * Befund.parseXml, Befunde scans the storage directory for matching names and loads each one, and
 * Delete removes a file. Every method reaches storage through the start activity held by Adam, so
 * that activity must be available before any call. Failures are logged rather than thrown to the
 * caller.
 */
package at.evlaza.mobba.dal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.models.Befund;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BefundRepo {
    //region EXTERNE RESOURCEN
    private static BefundRepo ourInstance = new BefundRepo();

    /**
     * Returns the single instance, which is created eagerly when the class loads; the private
     * constructor prevents any other instance.
     */
    public static BefundRepo getInstance() {
        return ourInstance;
    }
    //endregion

    //region KONSTRUKTOR
    private BefundRepo() { }
    //endregion

    //region VARIABLEN

    private static Pattern filenamePattern = Pattern.compile("^befund_([0-9a-f-]{36}).xml$", Pattern.CASE_INSENSITIVE);
    //endregion

    //region METHODEN

    public boolean Delete(Befund befund) {
        return Delete(befund.getIdentifier());
    }

    /**
     * Returns false and logs when Android could not remove the file, e.g. when no file exists for
     * that identifier; no exception reaches the caller.
     */
    public boolean Delete(String uuid) {
        Activity activity = Adam.GetInstance().GetStartActivity();
        String filename = "befund_" + uuid + ".xml";
        boolean result = activity.deleteFile(filename);
        if (!result) {
            Log.e(this.getClass().getName(), "Datei '" + filename + "' konnte nicht gelöscht werden.");
        }
        return result;
    }

    public Befund Load(String uuid) {
        Activity activity = Adam.GetInstance().GetStartActivity();
        Befund befund = null;
        String filename = "befund_" + uuid + ".xml";
        try {
            // The built name is checked against the same pattern Befunde uses, so an identifier
            // that is not 36 hex digits or dashes is rejected before storage is touched; the
            // exception is caught below and null is returned.
            if (filenamePattern.matcher(filename).matches()) {
                FileInputStream in = activity.openFileInput(filename);
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line breaks, so the stored XML is rebuilt as one string with its
                // lines joined directly.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                String xml = sb.toString();
                befund = Befund.parseXml(uuid, xml);
            } else {
                throw new Exception("UUID not found.");
            }
        } catch (Exception e) {
            // Any read or parse failure is only logged, and the caller receives null.
            Log.e(this.getClass().getName(), "Datei '" + filename + "' konnte nicht geladen werden.", e);
        }
        return befund;
    }

    /**
     * Replaces any earlier file for the same identifier; errors from toXml or from writing are
     * only logged, so the caller cannot tell whether the save succeeded.
     */
    public void Save(Befund befund) {
        Activity activity = Adam.GetInstance().GetStartActivity();
        String filename = null;
        try {
            filename = "befund_" + befund.getIdentifier() + ".xml";
            String xml = befund.toXml();
            FileOutputStream outputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(xml.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Datei '" + filename + "' konnte nicht gespeichert werden.", e);
        }
    }

    public ArrayList<Befund> Befunde() {
        ArrayList<String> filesList = new ArrayList<String>();
        ArrayList<Befund> befundeList = new ArrayList<Befund>();
        Activity activity = Adam.GetInstance().GetStartActivity();
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filenamePattern.matcher(filename).matches();
            }
        };
        // Only names the filter accepts are listed, e.g. befund_ followed by a 36-character
        // identifier and .xml, while form_ files are skipped.
        Collections.addAll(filesList, activity.getFilesDir().list(filenameFilter));
        for (String filename : filesList) {
            Matcher m = filenamePattern.matcher(filename);
            if(m.find()) {
                // Group 1 is the identifier part of the name. Files that fail to load are left
                // out, so the result can be shorter than the number of matching files.
                Befund befund = Load(m.group(1));
                if (befund != null) {
                    befundeList.add(befund);
                }
            }
        }
        return befundeList;
    }

    //endregion
}
