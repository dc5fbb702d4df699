/*
 * Describes one attachment of a report: a name, its location as a Uri, and a type code IMAGE,
 * MOVIE or VOICE. Custom serialization writes the Uri as its string and parses it back on reading.
 */
package at.evlaza.mobba.models;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BefundFile implements Serializable {
    //region EXTERNE RESOURCEN
    public static final int IMAGE = 0;
    public static final int MOVIE = 1;
    public static final int VOICE = 2;
    //endregion

    //region VARIABLEN
    private String name = null;
    private Uri uri = null;
    /**
     * The value -1 matches none of the type constants, so a file whose type was never set is not
     * counted by any Befund count.
     */
    private int typ = -1;
    //endregion

    //region ATTRIBUTE
    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public int getTyp() {
        return typ;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }


    public void setTyp(int typ) {
        this.typ = typ;
    }
    //endregion

    //region METHODEN
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The write order name, typ, uri string must match the read order in readObject. The Uri
        // must be set, because toString is called on it.
        stream.writeObject(name);
        stream.writeInt(typ);
        stream.writeObject(uri.toString());
    }
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        name = (String)stream.readObject();
        typ = stream.readInt();
        uri = Uri.parse((String)stream.readObject());
    }
    //endregion
}
