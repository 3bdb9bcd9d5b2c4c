/*
 * Builds a small tree of files with chosen modes and owners and points the ftp account's home at
 * it. It then runs the collector through its host API and compares the rows of its two tables,
 * file permissions and AFS rights. The tests need root, since they add or change the ftp account,
 * chown files and write under /afs. Class setup and teardown make or restore the account, and each
 * test rebuilds its own tree in a fresh temporary folder.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the collector as the host does, as root: the ftp account's home is pointed at a tree that
 * each test builds, and set back afterwards.
 */
public class AnonFtpFilePermsV1Test {

    private static final String[] PERMS_HEADER = {"FILE", "TEXT_PERMISSIONS", "OCTAL_PERMISSIONS", "OWNER", "GROUP", "IS_SYSTEM_FILE"};
    private static final String[] RIGHTS_HEADER = {"FILE", "USER", "NORMAL_RIGHTS", "NEGATIVE_RIGHTS"};
    /**
     * Read by build() as path, octal mode and owner:group. bin, etc and lib belong to the system
     * pass; pub and the rest belong to the user pass.
     */
    private static final String[] TREE = {". 755 root:root", "bin/ 111 root:root", "bin/ls 111 root:root",
	    "etc/ 755 root:root", "etc/passwd 444 root:root", "lib/ 755 root:root", "pub/ 755 daemon:daemon",
	    "pub/incoming/ 1733 daemon:daemon", "pub/readme 644 daemon:nogroup", "pub/tool 4755 root:root"};

    /** The ftp account's home before the tests; null when they made the account. */
    private static String originalHome;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @BeforeClass
    public static void ftpAccount() throws Exception {
	originalHome = ftpHome();
	if (originalHome == null) {
	    // A system account is made when none exists, and it is removed again after all the tests.
	    sh("useradd", "--system", "ftp");
	}
    }

    @AfterClass
    public static void restoreFtpAccount() throws Exception {
	if (originalHome == null) {
	    sh("userdel", "ftp");
	} else {
	    sh("usermod", "-d", originalHome, "ftp");
	}
    }

    @After
    public void clearFsCommand() {
	// Cleared after each test so that an fs command set by one test never reaches the next.
	System.clearProperty("afs.fs.command");
    }

    @Test
    public void systemPassReportsHomeAndSystemDirectories() throws Exception {
	build(tmp.newFolder("ftp"), TREE);
	Message[] tables = run("IS_SYSTEM=1", "IS_USER=0");
	assertEquals(2, tables.length);
	assertArrayEquals(PERMS_HEADER, (Object[]) tables[0].getDataVector().get(0));
	assertArrayEquals(RIGHTS_HEADER, (Object[]) tables[1].getDataVector().get(0));
	assertEquals(Arrays.asList("~ drwxr-xr-x 0755 root root 1", "~/bin d--x--x--x 0111 root root 1",
		"~/bin/ls ---x--x--x 0111 root root 1", "~/etc drwxr-xr-x 0755 root root 1",
		"~/etc/passwd -r--r--r-- 0444 root root 1", "~/lib drwxr-xr-x 0755 root root 1"), rows(tables[0], 0, 1, 2, 3, 4, 5));
	// Only the header row is present, because nothing here lies under /afs and so no rights are
	// reported.
	assertEquals(1, tables[1].getDataVector().size());
    }

    @Test
    public void userPassReportsTheRestOfTheHome() throws Exception {
	build(tmp.newFolder("ftp"), TREE);
	// A relative link to pub. It is reported as a link with its own mode, 0777, and pub's contents
	// appear once, under pub.
	Files.createSymbolicLink(new File(home, "link").toPath(), Paths.get("pub"));
	assertEquals(Arrays.asList("~/link lrwxrwxrwx 0777 root root 0", "~/pub drwxr-xr-x 0755 daemon daemon 0",
		"~/pub/incoming drwx-wx-wt 1733 daemon daemon 0", "~/pub/readme -rw-r--r-- 0644 daemon nogroup 0",
		"~/pub/tool -rwsr-xr-x 4755 root root 0"), rows(run("IS_SYSTEM=0", "IS_USER=1")[0], 0, 1, 2, 3, 4, 5));
    }

    @Test
    public void parametersNarrowTheReport() throws Exception {
	build(tmp.newFolder("ftp"), TREE);
	// A repeated parameter gives several values, and a file matching any one of the PERM values is
	// kept.
	assertEquals(Arrays.asList("~/pub/readme", "~/pub/tool"), rows(run("IS_SYSTEM=0", "IS_USER=1", "PERM=0644", "PERM=4755")[0], 0));
	assertEquals(Arrays.asList("~/pub/readme"), rows(run("IS_SYSTEM=1", "IS_USER=1", "OWNER=daemon", "GROUP=nogroup")[0], 0));
	// Both "bin" and "/pub" exclude a directory under the home, and nothing beneath an excluded
	// directory is reported.
	assertEquals(Arrays.asList("~ 1", "~/etc 1", "~/etc/passwd 1", "~/lib 1"),
		rows(run("IS_SYSTEM=1", "IS_USER=1", "EXCLUDE_DIRS=bin", "EXCLUDE_DIRS=/pub")[0], 0, 5));
	// Records come in sorted depth-first order, so the first three are the home, bin and bin/ls.
	assertEquals(Arrays.asList("~", "~/bin", "~/bin/ls"), rows(run("IS_SYSTEM=1", "IS_USER=1", "MAX_RETURN=3")[0], 0));
	// MAX_SCAN counts the files examined, whether they match or not; here all four examined files
	// happen to be reported.
	assertEquals(Arrays.asList("~", "~/bin", "~/bin/ls", "~/etc"), rows(run("IS_SYSTEM=1", "IS_USER=1", "MAX_SCAN=4")[0], 0));
	// The temporary folder lies on a local filesystem, so with local scanning off nothing is
	// returned.
	assertEquals(Collections.emptyList(), rows(run("IS_SYSTEM=1", "IS_USER=1", "SCAN_LOCAL=0")[0], 0));
    }

    @Test
    public void errorsEndTheRun() throws Exception {
	build(tmp.newFolder("ftp"), TREE);
	// Each parameter error ends the run with a single message and no tables.
	assertEquals("HCVHC0008E: Required parameter IS_SYSTEM is missing.", error(run("IS_USER=1")));
	assertEquals("HCVHC0009E: Incorrect values for parameter IS_USER were specified.", error(run("IS_SYSTEM=1", "IS_USER=2")));
	assertEquals("HCVHC0010E: Parameter IS_SYSTEM cannot have more than one value.", error(run("IS_SYSTEM=1", "IS_SYSTEM=0", "IS_USER=1")));
	assertEquals("HCVHC0015E: Both the SCAN_LOCAL and SCAN_REMOTE parameters have been set to 0 (false). At least one must be set to 1 (true).",
		error(run("IS_SYSTEM=1", "IS_USER=1", "SCAN_LOCAL=0", "SCAN_REMOTE=0")));
	assertEquals("HCVHC0009E: Incorrect values for parameter PERM were specified.", error(run("IS_SYSTEM=0", "IS_USER=1", "PERM=755", "PERM=rwx")));

	// A home that does not exist gives both tables with only their header rows, not an error.
	sh("usermod", "-d", new File(home, "gone").getPath(), "ftp");
	Message[] tables = run("IS_SYSTEM=1", "IS_USER=1");
	assertEquals(1, tables[0].getDataVector().size());
	assertEquals(1, tables[1].getDataVector().size());
    }

    @Test
    public void afsFilesGetTheirRights() throws Exception {
	File afs = new File("/afs");
	// /afs itself is removed afterwards only if this test created it; otherwise only the tree
	// under it is removed.
	boolean madeAfs = !afs.exists();
	try {
	    build(new File("/afs/test.example/ftp"), ". 755 daemon:nogroup", "pub/ 705 daemon:nogroup");
	    // The fs command is pointed at the script stubs/fs, resolved against the working
	    // directory.
	    System.setProperty("afs.fs.command", new File("stubs/fs").getAbsolutePath());
	    Message[] tables = run("IS_SYSTEM=1", "IS_USER=1");
	    assertEquals(Arrays.asList("~ 1", "~/pub 0"), rows(tables[0], 0, 5));
	    List<String> rights = rows(tables[1], 0, 1, 2, 3);
	    // Sorted so the comparison does not depend on the order in which the collector emits
	    // rights rows.
	    Collections.sort(rights);
	    assertEquals(Arrays.asList("~ daemon rlidwka -", "~ nogroup rl -", "~ system:anyuser rl -",
		    "~/pub daemon rlidwka -", "~/pub nogroup - rl", "~/pub system:anyuser rl -"), rights);

	    // Every file here lies under /afs, so with remote scanning off both tables hold only their
	    // headers.
	    tables = run("IS_SYSTEM=1", "IS_USER=1", "SCAN_REMOTE=0");
	    assertEquals(1, tables[0].getDataVector().size());
	    assertEquals(1, tables[1].getDataVector().size());

	    // A command that exits non-zero: permissions are still reported, and the rights table
	    // holds only its header.
	    System.setProperty("afs.fs.command", "false");
	    tables = run("IS_SYSTEM=1", "IS_USER=1");
	    assertEquals(Arrays.asList("~", "~/pub"), rows(tables[0], 0));
	    assertEquals(1, tables[1].getDataVector().size());
	} finally {
	    sh("rm", "-rf", madeAfs ? "/afs" : "/afs/test.example");
	}
    }

    private static String ftpHome() throws Exception {
	for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
	    if (line.startsWith("ftp:")) {
		// Field 5 of a passwd line, counting from 0, is the home directory.
		return line.split(":")[5];
	    }
	}
	return null;
    }

    /** Builds a tree of entries "PATH MODE OWNER:GROUP" (a directory where PATH ends in /) and makes it ftp's home. */
    private void build(File dir, String... entries) throws Exception {
	home = dir;
	for (String entry : entries) {
	    String[] fields = entry.split(" ");
	    File file = new File(dir, fields[0]);
	    if (fields[0].endsWith("/") || fields[0].equals(".")) {
		file.mkdirs();
	    } else {
		file.createNewFile();
	    }
	    // chown comes before chmod because on Linux a chown clears the setuid and setgid bits,
	    // which would drop the 4 of 4755 on pub/tool.
	    sh("chown", fields[2], file.getPath());
	    sh("chmod", fields[1], file.getPath());
	}
	sh("usermod", "-d", dir.getPath(), "ftp");
    }

    private static Message[] run(String... parameters) {
	AnonFtpFilePermsV1 collector = new AnonFtpFilePermsV1();
	for (String parameter : parameters) {
	    String[] nameValue = parameter.split("=", 2);
	    // The existing values are fetched and extended, so a repeated name adds a value instead of
	    // replacing the earlier ones.
	    Vector values = collector.getParameterValues(nameValue[0]);
	    values.add(nameValue[1]);
	    collector.setParameterValues(nameValue[0], (String[]) values.toArray(new String[0]));
	}
	return collector.executeV2();
    }

    /** The data rows, each the given columns joined by spaces, null as "-" and the home as "~". */
    private List<String> rows(Message table, int... columns) {
	List<String> rows = new ArrayList<String>();
	Vector data = table.getDataVector();
	for (int i = 1; i < data.size(); i++) {
	    Object[] cells = (Object[]) data.get(i);
	    StringBuilder row = new StringBuilder();
	    for (int j = 0; j < columns.length; j++) {
		row.append(j > 0 ? " " : "").append(cells[columns[j]] == null ? "-" : cells[columns[j]]);
	    }
	    rows.add(row.toString().replace(home.getPath(), "~"));
	}
	return rows;
    }

    private static String error(Message[] messages) {
	assertEquals(1, messages.length);
	return messages[0].getName() + ": " + messages[0].getText();
    }

    private static void sh(String... command) throws Exception {
	Process process = new ProcessBuilder(command).inheritIO().start();
	assertEquals(Arrays.toString(command), 0, process.waitFor());
    }
}
