/*
 * Saves the user Settings as XML in one private file, mobba_settings, which each save overwrites,
 * and reads that file back on load. Both methods reach storage through Adam's start activity.
 */
package at.evlaza.mobba.dal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.models.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsRepo {
    //region EXTERNE RESOURCEN
    private static SettingsRepo instance = new SettingsRepo();

    /**
     * Returns the single instance, which is created eagerly when the class loads.
     */
    public static SettingsRepo getInstance() {
        return instance;
    }
    //endregion

    //region VARIABLEN
    public static final String fileName = "mobba_settings";
    //endregion

    //region METHODEN
    public void SaveSettings(Settings usersettings) {
        // Errors from opening or writing the file are only printed with their stack traces, so the
        // caller is not told that the save failed.
        try {
            String xml = usersettings.toXml();
            Activity activity = Adam.GetInstance().GetStartActivity();
            FileOutputStream o = activity.openFileOutput(SettingsRepo.fileName, Context.MODE_PRIVATE);
            o.write(xml.getBytes());
            o.close();
        } catch (FileNotFoundException ffnex) {
            System.out.println("Datei konnte nicht gefunden werden!: " + ffnex.toString());
            ffnex.printStackTrace();
        } catch (IOException ioex) {
            System.out.println("Fehler beim DateiHandling!: " + ioex.toString());
            ioex.printStackTrace();
        }
    }

    public Settings LoadSettings() {
        Settings settings = null;
        StringBuilder sb = new StringBuilder();
        try {
            Activity activity = Adam.GetInstance().GetStartActivity();
            FileInputStream in = activity.openFileInput(SettingsRepo.fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            // readLine strips line breaks, so the XML is passed to Settings.parseXml as one string
            // with its lines joined directly.
            settings = Settings.parseXml(sb.toString());
        } catch (Exception ex) {
            // Any failure, including a missing file before the first save or unparsable XML, is
            // logged as a warning and replaced by a new default Settings instead of an exception.
            Log.w(this.getClass().getName(), "cant load usersettings", ex);
            settings = new Settings();
        }
        return settings;
    }
    //endregion
}
