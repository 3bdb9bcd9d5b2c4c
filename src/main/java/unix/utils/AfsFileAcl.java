/*
 * Runs `fs listacl` once over all the given paths and parses its output into one rights object per
 * reported path. A header line starts a new object and clears the current section. The Normal and
 * Negative headings pick which of its two tables the following indented lines fill. The exit
 * status of fs decides between returning the list and throwing.
 */
package unix.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/** Reads AFS access lists through the AFS client's fs command. */
public class AfsFileAcl {

    /** The fs command; the system property afs.fs.command points at another. */
    private final static String DEFAULT_FS_COMMAND = "/usr/afsws/bin/fs";
    private final static String ACCESS_LIST_FOR = "Access list for ";
    private final static String IS = " is";

    /**
     * One AfsFileUserRights for each path that `fs listacl` lists. Throws an Exception carrying
     * fs's error text when fs exits with an error.
     */
    public static Vector getFileRights(Vector paths) throws Exception {
	Vector command = new Vector();
	command.add(System.getProperty("afs.fs.command", DEFAULT_FS_COMMAND));
	command.add("listacl");
	command.addAll(paths);
	Process fs = new ProcessBuilder(command).start();
	// Closing stdin at once means fs sees end of input instead of waiting on it.
	fs.getOutputStream().close();

	Vector rights = new Vector();
	AfsFileUserRights current = null;
	Hashtable section = null;
	BufferedReader output = new BufferedReader(new InputStreamReader(fs.getInputStream()));
	String line;
	while ((line = output.readLine()) != null) {
	    if (line.startsWith(ACCESS_LIST_FOR) && line.endsWith(IS)) {
		// The name is whatever fs prints between the prefix and " is", not necessarily the path as
		// it was passed in.
		current = new AfsFileUserRights(line.substring(ACCESS_LIST_FOR.length(), line.length() - IS.length()));
		rights.add(current);
		section = null;
	    } else if (current != null && line.equals("Normal rights:")) {
		section = current.getNormalrights();
	    } else if (current != null && line.equals("Negative rights:")) {
		section = current.getNegativerights();
	    } else if (section != null && line.trim().length() > 0) {
		// "  NAME RIGHTS"
		String entry = line.trim();
		// The rights are the last word and the name is everything before it: "  system:anyuser rl"
		// maps system:anyuser to rl.
		int space = entry.lastIndexOf(' ');
		section.put(entry.substring(0, space).trim(), entry.substring(space + 1));
	    }
	}
	// A non-zero exit throws with the trimmed stderr text, even when some lists were already
	// parsed.
	String error = new String(readAll(fs.getErrorStream())).trim();
	if (fs.waitFor() != 0) {
	    throw new Exception(error);
	}
	return rights;
    }

    private static byte[] readAll(InputStream in) throws Exception {
	ByteArrayOutputStream all = new ByteArrayOutputStream();
	byte[] buffer = new byte[4096];
	for (int n; (n = in.read(buffer)) > 0; ) {
	    all.write(buffer, 0, n);
	}
	return all.toByteArray();
    }
}
