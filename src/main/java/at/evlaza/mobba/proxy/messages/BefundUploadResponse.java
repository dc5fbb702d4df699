package at.evlaza.mobba.proxy.messages;

import android.util.Log;

import org.json.JSONObject;

public class BefundUploadResponse {

    private int id;
    /**
     * Never null: it starts as "", setMessage maps null to "", and parseJSON skips a JSON null.
     */
    private String message = "";
    private boolean success;
    private String exception;

    public int getId() {
        return this.id;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        if (message != null) {
            this.message = message;
        } else {
            this.message = "";
        }
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * Keys that are absent or JSON null are skipped, leaving id 0, message "" and success false.
     * Only malformed JSON or a value of the wrong type gives null. exception is never filled
     * here.
     */
    public static BefundUploadResponse parseJSON(String s) {
        BefundUploadResponse o = null;

        try {
            JSONObject j = new JSONObject(s);
            o = new BefundUploadResponse();
            if (!j.isNull("Id"))
                o.id = j.getInt("Id");

            if (!j.isNull("Message")) {
                o.message = j.getString("Message");
            }


            if (!j.isNull("Success"))
                o.success = j.getString("Success").equals("OK");


        } catch (Exception e) {
            o = null;
            Log.e(BefundUploadResponse.class.getName(), "parseJSON failed", e);
        }

        return o;
    }

}
