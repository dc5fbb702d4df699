/*
 * Keeps one lazily created shared instance that holds the most recently registered activity and a
 * debug flag. It also loads settings and deletes the settings file through that activity.
 */
package at.evlaza.mobba.bll;

import android.app.Activity;

import at.evlaza.mobba.dal.SettingsRepo;
import at.evlaza.mobba.models.Settings;

import java.io.Serializable;

public class Adam implements Serializable{
    private static Adam adam = null;
    private Activity startActivity = null;
    private final boolean debugMode;


    private Adam(){
    	this.debugMode=false;
    }
    
    public static Adam GetInstance(){
        if(adam == null){
            adam = new Adam();
        }
        return adam;
    }

    public void SetStartActivity(Activity startActivity){
        this.startActivity=startActivity;
    }

    public Activity GetStartActivity(){
        return this.startActivity;
    }

    public Settings GetSettings() throws Exception{
        SettingsRepo settingsRepo = new SettingsRepo();
        return settingsRepo.LoadSettings();
    }

    public void DeleteSettingsFile(){
        // SetStartActivity must have been called first; Splash and UploadBefund register
        // themselves in onCreate.
        this.GetStartActivity().deleteFile(SettingsRepo.fileName);
    }

    public boolean isDebugMode(){
        return this.debugMode;
    }
}
