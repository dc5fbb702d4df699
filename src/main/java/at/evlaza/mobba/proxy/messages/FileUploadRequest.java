/*
 * Carries one BefundFile to upload, the id of the Befund it belongs to, and the username and
 * password kept by AuthenticateRequest.
 */
package at.evlaza.mobba.proxy.messages;

import at.evlaza.mobba.models.BefundFile;

public class FileUploadRequest extends AuthenticateRequest {

    private int befundId;
    private BefundFile file;

    public FileUploadRequest(String username, String password, int befundId, BefundFile file) {
        super(username, password);
        this.befundId = befundId;
        this.file = file;
    }

    public int getBefundId() {
        return befundId;
    }

    public void setBefundId(int befundId) {
        this.befundId = befundId;
    }

    public BefundFile getFile() {
        return file;
    }

    public void setFile(BefundFile file) {
        this.file = file;
    }
}
