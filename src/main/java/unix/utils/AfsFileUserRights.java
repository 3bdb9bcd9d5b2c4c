/*
 * Holds one path's AFS access list as two tables, normal and negative rights, keyed by user or
 * group name; the getters return the live tables, which AfsFileAcl fills in place.
 */
package unix.utils;

import java.util.Hashtable;

/** One file's AFS access list: user or group name to its rights letters (of "rlidwka"). */
public class AfsFileUserRights {

    private final String filename;
    private final Hashtable normalrights = new Hashtable();
    private final Hashtable negativerights = new Hashtable();

    public AfsFileUserRights(String filename) {
	this.filename = filename;
    }

    public String getFilename() {
	return filename;
    }

    public Hashtable getNormalrights() {
	return normalrights;
    }

    public Hashtable getNegativerights() {
	return negativerights;
    }
}
