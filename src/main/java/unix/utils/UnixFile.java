/*
 * Turns Unix files into five-field records, one file at a time or by a depth-first walk over a
 * tree. Attributes are read without following links, and filters on mode, owner, group and local
 * or remote storage decide whether a record is made. The walk keeps its settings and counters in
 * static fields, so only one walk may run at a time, and getProcessedFiles and getFilesReturn
 * report the most recent walk.
 */
package unix.utils;

import com.ibm.jac.LocalizedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

/**
 * Describes Unix files as the collectors report them: {path, text permissions, octal permissions,
 * owner, group}. A symbolic link is described itself, not followed.
 */
public class UnixFile {

    private final static String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    private final static String PREF_AFS = "/afs";
    /** File store types of network filesystems: their files are remote. */
    private final static String[] REMOTE_TYPES = {"nfs", "nfs4", "cifs", "smb3", "afs"};
    private final static int[] SPECIAL_BITS = {04000, 02000, 01000};

    /** What the last getAttributesRecursive call examined and returned. */
    private static int processedFiles = 0;
    private static int filesReturn = 0;

    /** The settings of the running getAttributesRecursive call. */
    private static Vector walkRecords;
    private static Vector walkExcludeDirs;
    private static String walkPermFilter, walkOwnerFilter, walkGroupFilter;
    private static boolean walkFollowLinks, walkScanLocal, walkScanRemote, walkFilesOnly;
    private static int walkMaxScan, walkMaxReturn;

    /**
     * The file's record, or null when it fails a filter (each a comma-joined list, null for none),
     * lies on a kind of filesystem that is not to be scanned, or can't be read.
     */
    public static Object[] getAttributes(File file, String permFilter, String ownerFilter, String groupFilter, boolean scanLocal, boolean scanRemote) throws LocalizedException {
	int[] perms = parsePerms(permFilter);
	Map attributes;
	try {
	    attributes = Files.readAttributes(file.toPath(), "unix:mode,owner,group", LinkOption.NOFOLLOW_LINKS);
	    // When both kinds of filesystem are to be scanned, or neither, the file store is never
	    // looked up.
	    if (scanLocal != scanRemote && isRemote(file.toPath()) != scanRemote) {
		return null;
	    }
	} catch (IOException e) {
	    return null;
	}
	int mode = ((Integer) attributes.get("mode")).intValue();
	String owner = ((UserPrincipal) attributes.get("owner")).getName();
	String group = ((GroupPrincipal) attributes.get("group")).getName();
	boolean permMatches = perms == null;
	for (int i = 0; perms != null && i < perms.length; i++) {
	    // Only the 12 permission bits are compared and the file type is left out, so PERM 755
	    // matches a directory of mode 040755.
	    permMatches |= perms[i] == (mode & 07777);
	}
	if (!permMatches || !matches(ownerFilter, owner) || !matches(groupFilter, group)) {
	    return null;
	}
	// The octal field always has four digits: 0755 gives "0755" and 04755 gives "4755".
	return new Object[] {file.getPath(), textPermissions(mode), String.format("%04o", mode & 07777), owner, group};
    }

    /**
     * The records of dir and everything beneath it, depth first. A directory whose canonical path
     * is in excludeDirs is neither reported nor entered. The walk stops once it has examined
     * maxScan files or returned maxReturn records (0: no limit).
     */
    public static Collection getAttributesRecursive(File dir, Vector excludeDirs, String permFilter, String ownerFilter, String groupFilter, boolean followLinks, boolean scanLocal, boolean scanRemote, boolean filesOnly, int maxScan, int maxReturn) throws LocalizedException {
	// The counters and settings are reset here so each walk starts fresh. walkRecords is a new
	// Vector, so a Collection returned by an earlier walk is left as it was.
	processedFiles = 0;
	filesReturn = 0;
	walkRecords = new Vector();
	walkExcludeDirs = excludeDirs;
	walkPermFilter = permFilter;
	walkOwnerFilter = ownerFilter;
	walkGroupFilter = groupFilter;
	walkFollowLinks = followLinks;
	walkScanLocal = scanLocal;
	walkScanRemote = scanRemote;
	walkFilesOnly = filesOnly;
	walkMaxScan = maxScan;
	walkMaxReturn = maxReturn;
	walk(dir);
	return walkRecords;
    }

    public static int getProcessedFiles() {
	return processedFiles;
    }

    public static int getFilesReturn() {
	return filesReturn;
    }

    private static void walk(File file) throws LocalizedException {
	// The limits are checked before a file is examined, so once a limit is reached every remaining
	// call returns at once. With maxReturn 3, the fourth file is never read.
	if ((walkMaxScan != 0 && processedFiles >= walkMaxScan) || (walkMaxReturn != 0 && filesReturn >= walkMaxReturn)) {
	    return;
	}
	// With followLinks, a link to a directory counts as a directory and is entered, though its own
	// record still describes the link.
	boolean directory = walkFollowLinks ? file.isDirectory() : Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	if (directory && isExcluded(file)) {
	    return;
	}
	// Excluded directories have already returned above and are not counted; every other file is
	// counted, whether or not it yields a record.
	processedFiles++;
	Object[] record = getAttributes(file, walkPermFilter, walkOwnerFilter, walkGroupFilter, walkScanLocal, walkScanRemote);
	if (record != null && !(walkFilesOnly && directory)) {
	    walkRecords.add(record);
	    filesReturn++;
	}
	// list() gives null for a non-directory or an unreadable directory, which ends this branch.
	String[] names = directory ? file.list() : null;
	if (names == null) {
	    return;
	}
	Arrays.sort(names);
	for (int i = 0; i < names.length; i++) {
	    walk(new File(file, names[i]));
	}
    }

    private static boolean isExcluded(File dir) {
	try {
	    // The comparison uses the canonical path, so an entry in excludeDirs matches only if it is
	    // canonical too.
	    return walkExcludeDirs.contains(dir.getCanonicalPath());
	} catch (IOException e) {
	    return false;
	}
    }

    /** A file is remote when it lies under /afs or on a network filesystem. */
    private static boolean isRemote(Path path) throws IOException {
	String absolute = path.toAbsolutePath().toString();
	if (absolute.equals(PREF_AFS) || absolute.startsWith(PREF_AFS + "/")) {
	    return true;
	}
	// A link lies where its directory lies, wherever it points.
	Path store = Files.isSymbolicLink(path) ? path.toAbsolutePath().getParent() : path;
	return Arrays.asList(REMOTE_TYPES).contains(Files.getFileStore(store).type());
    }

    /** The PERM values as numbers ("755" and "0755" are the same), or null for none. */
    private static int[] parsePerms(String permFilter) throws LocalizedException {
	if (permFilter == null) {
	    return null;
	}
	String[] values = permFilter.split(",");
	int[] perms = new int[values.length];
	for (int i = 0; i < values.length; i++) {
	    try {
		// Radix 8: "755" and "0755" both give 493. An empty value or "rwx" throws
		// NumberFormatException, which is reported as an incorrect PERM.
		perms[i] = Integer.parseInt(values[i].trim(), 8);
	    } catch (NumberFormatException e) {
		throw new LocalizedException("HCVHC0009E", COMMON_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified.", new Object[] {"PERM"});
	    }
	}
	return perms;
    }

    private static boolean matches(String filter, String name) {
	// Names are compared exactly, case included, against each comma-separated item.
	return filter == null || Arrays.asList(filter.split(",")).contains(name);
    }

    /** Such as "drwxr-xr-x", with s, S, t or T where setuid, setgid or sticky is set. */
    private static String textPermissions(int mode) {
	char[] text = "-rwxrwxrwx".toCharArray();
	// The top four bits of mode give the file type; a regular file or an unknown type keeps '-'.
	switch (mode & 0170000) {
	case 0040000: text[0] = 'd'; break;
	case 0120000: text[0] = 'l'; break;
	case 0020000: text[0] = 'c'; break;
	case 0060000: text[0] = 'b'; break;
	case 0010000: text[0] = 'p'; break;
	case 0140000: text[0] = 's'; break;
	default: break;
	}
	for (int bit = 0; bit < 9; bit++) {
	    // 0400 >> bit steps from owner read down to other execute, matching text positions 1 to 9.
	    if ((mode & (0400 >> bit)) == 0) {
		text[bit + 1] = '-';
	    }
	}
	for (int i = 0; i < SPECIAL_BITS.length; i++) {
	    if ((mode & SPECIAL_BITS[i]) != 0) {
		char mark = i == 2 ? 't' : 's';
		// Position 3i+3 is the execute letter of owner, group or other. Mode 041733 gives
		// drwx-wx-wt, and a bit that is set over a missing execute shows in upper case, such as S.
		text[3 * i + 3] = text[3 * i + 3] == 'x' ? mark : Character.toUpperCase(mark);
	    }
	}
	return new String(text);
    }
}
