/*
 * Collects file permissions under the anonymous FTP user's home directory, which it takes from the
 * first "ftp:" line of /etc/passwd. executeV2 reads the parameters through ParamParser and then
 * runs up to two scan phases. The system phase records the home directory and each configured
 * system subdirectory, minus exclusions, with IS_SYSTEM_FILE set to 1. The user phase scans the
 * rest of the home tree with the flag set to 0. Both phases draw on one scan budget and one return
 * budget, tracked in scannedFiles and returnFiles. Paths under /afs are gathered and sent to
 * AfsFileAcl to fill the second table with per-user rights.
 */
package unix.any;

import any.common.InputFixableStreamReader;
import any.common.Logger;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import unix.utils.AfsFileAcl;
import unix.utils.AfsFileUserRights;
import unix.utils.UnixFile;

public class AnonFtpFilePermsV1 extends CollectorV2 {

    /** Version and release of this collector. */
    private final static int RELEASE = 11;
    /**
     * Index 0 is the permission table and index 1 is the AFS rights table; TABLE_DEFINITION, stats
     * and columns in executeV2 are indexed in the same order.
     */
    private final static String[] TABLENAME = {"UNIX_ANON_FTP_FILE_PERMS_V1", "UNIX_ANON_FTP_FILE_RIGHTS_V1"};
	
    private final static String DESCRIPTION = "Description: Collects the UNIX file permission of the specified system directories, user directories or both for the anonymous FTP user.";
	
    /** The name of the IS_SYSTEM parameter. */
    private final static String PARAM_IS_SYSTEM = "IS_SYSTEM";
    /** The name of the IS_USER parameter. */
    private final static String PARAM_IS_USER = "IS_USER";
    /** The name of the SYSTEM_DIRS parameter. */
    private final static String PARAM_SYSTEM_DIRS = "SYSTEM_DIRS";
    /** The name of the EXCLUDE_DIRS parameter. */
    private final static String PARAM_EXCLUDE_DIRS = "EXCLUDE_DIRS";
    /** The name of the PERM parameter. */
    private final static String PARAM_PERM = "PERM";
    /** The name of the OWNER parameter. */
    private final static String PARAM_OWNER = "OWNER";
    /** The name of the GROUP parameter. */
    private final static String PARAM_GROUP = "GROUP";
    /** The name of the SCAN_LOCAL parameter. */
    private final static String PARAM_SCAN_LOCAL = "SCAN_LOCAL";
    /** The name of the SCAN_REMOTE parameter. */
    private final static String PARAM_SCAN_REMOTE = "SCAN_REMOTE";
    /** The name of the MAX_SCAN parameter. */
    private final static String PARAM_MAX_SCAN = "MAX_SCAN";
    /** The name of the MAX_RETURN parameter. */
    private final static String PARAM_MAX_RETURN = "MAX_RETURN";
	
    private Logger log = new Logger(this);
	
    /**
     * getParameters returns the names in this order.
     */
    private final static String[] PARAMETERS = { PARAM_IS_SYSTEM, PARAM_IS_USER, PARAM_SYSTEM_DIRS, PARAM_EXCLUDE_DIRS, PARAM_PERM, PARAM_OWNER, PARAM_GROUP, PARAM_SCAN_LOCAL, PARAM_SCAN_REMOTE, PARAM_MAX_SCAN, PARAM_MAX_RETURN};

    /**
     * In the second table each row fills only one of NORMAL_RIGHTS or NEGATIVE_RIGHTS and leaves
     * the other null.
     */
    private final static CollectorTable.Column[][] TABLE_DEFINITION = {
	{
	    new CollectorTable.Column("FILE",Types.VARCHAR, 256),
		new CollectorTable.Column("TEXT_PERMISSIONS",Types.VARCHAR, 11),
		new CollectorTable.Column("OCTAL_PERMISSIONS",Types.VARCHAR, 4),
		new CollectorTable.Column("OWNER",Types.VARCHAR, 32),
		new CollectorTable.Column("GROUP",Types.VARCHAR, 32),
		new CollectorTable.Column("IS_SYSTEM_FILE",Types.SMALLINT,0)

		},

	{
	    new CollectorTable.Column("FILE",Types.VARCHAR, 256),
		new CollectorTable.Column("USER",Types.VARCHAR, 128),
		new CollectorTable.Column("NORMAL_RIGHTS",Types.VARCHAR, 7),
		new CollectorTable.Column("NEGATIVE_RIGHTS",Types.VARCHAR, 7)

		}
    };

    /**
     * Width of the permission table (6), so extendrecord can write IS_SYSTEM_FILE at index
     * NOF_COLS-1.
     */
    private final static int NOF_COLS=TABLE_DEFINITION[0].length;

    /** An array of strings containing compatible values of the osname System
     * property. */
    private final static String[] COMPATIBLE_OS = new String[] {"AIX", "HP-UX", "LINUX", "SUNOS"};
   
   
    /** The location of the passwd file. */

    private final static String DEFAULT_PASSWD_LOCATION = "/etc/passwd";
    /**
     * Names resolved relative to the FTP home directory; they are used only when SYSTEM_DIRS
     * yields no non-empty value.
     */
    private final static String[] DEFAULT_SYSTEM_DIRS = new String[] {"bin", "etc", "lib"};



    /**
     * Values written into IS_SYSTEM_FILE: TRUE for the system phase and FALSE for the user phase.
     */
    public final static Short FIELD_TRUE = new Short((short) 1);
    public final static Short FIELD_FALSE = new Short ((short) 0);

    /**
     * The trailing colon makes the match exact on the user name, so a line for a user such as
     * "ftpadmin" does not match.
     */
    private final static String FTP = "ftp:";
    private final static String COLON_DELIMITER = ":";
    private final String COLLECTOR_NAME = this.getClass().getName();
    private final String COLLECTOR_MESSAGE_CATALOG = COLLECTOR_NAME + "Messages";
    private final static String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    private final static String EXECUTE_METHOD_NAME = "executeV2()";

    /**
     * Defaults for MAX_RETURN and MAX_SCAN; a value of 0 for either parameter turns that limit off
     * in executeV2.
     */
    public final static int MAX_OUTPUT_RECORDS = 3000;
    public final static int MAX_PROCESSED_FILES = 100000;

    /**
     * Compared against the lower-cased path, so "/AFS/..." also counts as an AFS path.
     */
    private final static String PREF_AFS = "/afs";
	
    public String[] getCompatibleOS() {
	return COMPATIBLE_OS;
    }

    public int getReleaseNumber() {
	return RELEASE;
    }

    public String getDescription() {
	return DESCRIPTION;
    }

    public Vector getParameters() {
	Vector params = new Vector();
	for (int i = 0; i < PARAMETERS.length; i++) {
	    params.add(PARAMETERS[i]);
	}
	return params;
    }

    /**
     * Builds fresh table objects on each call, adding columns in TABLE_DEFINITION order; executeV2
     * takes its header rows from these.
     */
    public CollectorTable[] getTables() {
	CollectorTable[] tables = new CollectorTable[TABLENAME.length];
	for (int i = 0; i < TABLENAME.length; i++) {
	    tables[i] = new CollectorTable(TABLENAME[i]);
	}
	for (int i = 0; i < TABLENAME.length; i++) {
	    for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
		tables[i].addColumn(TABLE_DEFINITION[i][j]);
	    }
	}
	return tables;
    }


    /**
     * Forces a record to NOF_COLS slots and puts the flag in the last one. A 5-element record is
     * copied into a new 6-slot array with the flag at index 5. A 7-element record loses its
     * seventh value, and its sixth is overwritten. A 6-element record is modified in place and
     * returned as the same array.
     */
    Object[] extendrecord(Object[] existingrecord, Short extVal) {
	entry(this, "extendrecord(Object[])");
	Object[] extended;
	if (existingrecord.length != NOF_COLS) {
	    int copylen = existingrecord.length < NOF_COLS ? existingrecord.length : NOF_COLS;
	    extended = new Object[NOF_COLS];
	    System.arraycopy(existingrecord, 0, extended, 0, copylen);
	} else {
	    extended = existingrecord;
	}
	extended[NOF_COLS-1] = extVal;
	exit(this, "extendrecord(Object[])");
	return extended;
    }


    /**
     * Each table's data vector starts with a header row of column names. Failures return a single
     * error Message in place of the tables, while a missing FTP user or home directory returns the
     * tables with headers only.
     */
    public Message[] executeV2() {
	BufferedReader input = null;
       log.loggInit();
       log.setAppendToStdout(true);
       log.logCollectorEntryInformation();
       entry(this, "executeV2()");
       ParamParser paramParser = new ParamParser(this);
       Message[] stats = new Message[TABLENAME.length];
       Vector [] columns = new Vector[TABLENAME.length];
       CollectorTable[] tables = getTables();
       //Create columns
       for (int i = 0; i < TABLENAME.length; i++) {
           stats[i] = new Message(TABLENAME[i]);
           columns[i] = tables[i].getColumns();
           String[] headers = new String[columns[i].size()];
           for (int j = 0; j < columns[i].size(); j++) {
               headers[j] = ((CollectorTable.Column) columns[i].elementAt(j)).getName();
   	    }
           stats[i].getDataVector().addElement(headers);
       }
	try {
	    String ftphome = null;
	    Vector afs_files= new Vector();
	    
	    // With required set to true, an absent IS_SYSTEM or IS_USER raises the missing-parameter
	    // error, so the default of true is never reached for them.
	    boolean systemflag=paramParser.getBoolParameter(PARAM_IS_SYSTEM,true,true);
	    boolean userflag=paramParser.getBoolParameter(PARAM_IS_USER,true,true);
	    int scannedFiles = 0;
	    int returnFiles = 0;
	    // 0 means unlimited; values pass through Integer.decode, so "0x100" is read as 256.
	    int maxScan = paramParser.getIntParameter(PARAM_MAX_SCAN, MAX_PROCESSED_FILES, false);
	    int maxReturn = paramParser.getIntParameter(PARAM_MAX_RETURN, MAX_OUTPUT_RECORDS, false);
	    Vector sys_dir = paramParser.getMultiStringParam(PARAM_SYSTEM_DIRS,DEFAULT_SYSTEM_DIRS);
	    // Each filter is the parameter's values joined by commas, or null when none were given.
	    String perm_filter = paramParser.getCommaStringsParam(PARAM_PERM);
	    String owner_filter = paramParser.getCommaStringsParam(PARAM_OWNER);
	    String group_filter = paramParser.getCommaStringsParam(PARAM_GROUP);
	    Vector excludedirs = paramParser.getMultiStringParam(PARAM_EXCLUDE_DIRS, null);
	    boolean scan_local = paramParser.getBoolParameter(PARAM_SCAN_LOCAL,true,false);
	    boolean scan_remote = paramParser.getBoolParameter(PARAM_SCAN_REMOTE,true,false);
	    
	    if (!scan_local && !scan_remote) {
		return new Message[] {errorMessage("HCVHC0015E",COMMON_MESSAGE_CATALOG, "Both the {0} and {1} parameters have been set to 0 (false). At least one must be set to 1 (true).",new Object[]{PARAM_SCAN_LOCAL, PARAM_SCAN_REMOTE})};
	    }
	    
	   
	    File passwd = new File(DEFAULT_PASSWD_LOCATION);
	    if (!passwd.exists()) {
		return new Message[] {errorMessage("HCVHC0003E", COMMON_MESSAGE_CATALOG,"File {0} does not exist.",new Object[]{DEFAULT_PASSWD_LOCATION})};
	    } else {
		try {
		    input= new BufferedReader(new InputFixableStreamReader(new FileInputStream(passwd),'?'));
		} catch(Exception e) {
		    log.error("executeV2() "+e.getMessage());
		    return new Message[] {errorMessage("HCVHC0001E", COMMON_MESSAGE_CATALOG,"An error occurred opening the file {0}.",new Object[]{DEFAULT_PASSWD_LOCATION})};	
		}
		
		String line;
		// Takes the text between the last two colons, which is the home field of a seven-field
		// passwd line. For "ftp:x:14:50:FTP:/var/ftp:/sbin/nologin" it gives "/var/ftp". Only the
		// first matching line is used.
		while ((line=input.readLine())!=null) {
		    if (line.startsWith(FTP)) {
			int dir_end = line.lastIndexOf(COLON_DELIMITER);
			int dir_start = line.lastIndexOf(COLON_DELIMITER,dir_end-1);
			ftphome=line.substring(dir_start+1,dir_end);
			break;
		    }
		}
	    }
	    // A missing ftp entry or home directory is not an error: the caller gets header-only
	    // tables.
	    if (ftphome == null || ftphome.equals("")) {
		log.debug("HCVUA0032W " + COLLECTOR_MESSAGE_CATALOG +" FTP user not present in " + DEFAULT_PASSWD_LOCATION + " file.");
		return stats;
	    }
	    File ftpHomeDir = new File(ftphome);
	    if (!ftpHomeDir.exists()) {
		log.debug("HCVHC0011W " + COMMON_MESSAGE_CATALOG + ". File " + ftphome + " does not exist.");
		return stats;
	    }
	    if (systemflag && ftphome!=null) {
		// The home directory is counted once against both budgets, whether or not the filters let
		// getAttributes return a record for it.
		Object[] addrecord =  UnixFile.getAttributes(new File(ftphome),perm_filter, owner_filter, group_filter, scan_local, scan_remote);
		scannedFiles++;
		returnFiles++;
		if (addrecord != null) {
		    String filename =(String) addrecord[0];
		    if (scan_remote &&  filename.toLowerCase().startsWith(PREF_AFS)) afs_files.add(filename);
		    stats[0].getDataVector().addElement(extendrecord(addrecord,FIELD_TRUE));
		}
		// Canonical absolute paths of the exclusions that exist, passed to getAttributesRecursive
		// so those subtrees are skipped while scanning system directories.
		Vector exclude_dir = new Vector();
		String suffix;
		String filepath;
		for (int i = 0; i < excludedirs.size(); i++) {
		    suffix=(String) excludedirs.get(i);
		    filepath = ftphome;
		    // Joins home and suffix with exactly one slash: "/var/ftp/" + "/pub" and "/var/ftp" +
		    // "pub" both give "/var/ftp/pub". If only one side has the slash, the two are
		    // concatenated as they are. The same rule is repeated for every join below.
		    if (ftphome.endsWith("/") && suffix.startsWith("/")) {
			filepath += suffix.substring(1);
		    } else {
			if (!ftphome.endsWith("/") && !suffix.startsWith("/")) {
			    filepath += File.separatorChar + suffix;
			} else {
			    filepath += suffix;
			}
		    }
		    File fullpath = new File(filepath);
		    if (!fullpath.exists()) {
			log.debug("HCVHC0011W " + COMMON_MESSAGE_CATALOG + ". File " + filepath + " does not exist.");
		    } else {
			try {
			    exclude_dir.add(fullpath.getCanonicalPath());
			} catch (IOException ioe) {
			    log.debug("HCVHC0023W " + COMMON_MESSAGE_CATALOG + ". An error occurred reading the file " + filepath);
			}
		    } 
		    
		}
		// A system directory is skipped when its name equals an exclude entry as a raw string,
		// before resolution, so "bin" and "/bin" do not match each other here.
		for (int i = 0; i < sys_dir.size(); i++) {
		    boolean skip = false;
		    suffix=(String) sys_dir.get(i);
		    String excString;
		    for (int k = 0; k < excludedirs.size(); k++) {
			excString = (String) excludedirs.get(k);
			if (excString.equals(suffix)) {
			    log.debug( "HCVUA0031W "+COLLECTOR_MESSAGE_CATALOG+". A matching entry for directory " + excString + " in system and exclude directory list.");
			    skip = true;
			    break;
			}
		    }
		    if (skip) continue;
		    filepath = ftphome;
		    if (ftphome.endsWith("/") && suffix.startsWith("/")) {
			filepath += suffix.substring(1);
		    } else {
			if (!ftphome.endsWith("/") && !suffix.startsWith("/")) {
			    filepath += File.separatorChar + suffix;
			} else {
			    filepath += suffix;
			}
		    }
		    
		    File fullpath = new File(filepath);
		    if (!fullpath.exists()) {
			log.debug("HCVHC0011W " + COMMON_MESSAGE_CATALOG + ". File " + filepath + " does not exist.");
		    } else {
			// Remaining budget for this directory: with maxScan 100000 and 1 file already scanned,
			// 99999 remain. A limit of 0 stays 0, which means unlimited. Once a budget is used up,
			// every later directory is skipped by this same test.
			int maxScanLocal = (maxScan == 0) ? 0 : maxScan - scannedFiles;
			int maxReturnLocal = (maxReturn == 0) ?0 : maxReturn - returnFiles;
			if ((maxScan != 0 && maxScanLocal <= 0) || (maxReturn != 0 && maxReturnLocal <= 0)) {
			    continue;
			}
			Collection results = UnixFile.getAttributesRecursive(fullpath,exclude_dir,perm_filter,owner_filter,group_filter,false, scan_local, scan_remote, false, maxScanLocal, maxReturnLocal);
			// The counters are read right after each call, so the next directory's budget includes
			// the work done here.
			scannedFiles += UnixFile.getProcessedFiles();
			returnFiles += UnixFile.getFilesReturn();
			if (results != null) {
			    Iterator iter = results.iterator();
			    while (iter.hasNext()) {
				Object[] file_perms = (Object[]) iter.next();
				String filename =(String) file_perms[0];
				if (scan_remote &&  filename.toLowerCase().startsWith(PREF_AFS)) afs_files.add(filename);
				stats[0].getDataVector().addElement(extendrecord(file_perms,FIELD_TRUE));
			    }
			}
		    }
		}
	    }
	    // The user phase scans the whole home tree with the system and exclude directories as its
	    // exclusion list, so files already reported as system files are not reported again.
	    if (userflag && ftphome!= null) {
		String suffix = null;
		File fullpath = null;
		String filepath;
		//change directories to canonical path for comparison
		for (int i = 0; i < sys_dir.size(); i++) {
		    suffix=(String) sys_dir.get(i);
		    filepath = ftphome;
		if (ftphome.endsWith("/") && suffix.startsWith("/")) {
		    filepath += suffix.substring(1);
		} else {
		    if (!ftphome.endsWith("/") && !suffix.startsWith("/")) {
			filepath += File.separatorChar + suffix;
		    } else {
			filepath += suffix;
		    }
		}
		fullpath = new File(filepath);
		if (fullpath.exists()) {
		    try {
			// Existing system directories are replaced in place by their canonical paths; names
			// that do not resolve stay as their relative suffixes.
			sys_dir.set(i,fullpath.getCanonicalPath());
			} catch (IOException ioe) {
			    log.debug("HCVHC0023W " + COMMON_MESSAGE_CATALOG + ". An error occurred reading the file " + filepath);
			}
		    }
		}
		for (int i = 0; i < excludedirs.size(); i++) {
		    suffix=(String) excludedirs.get(i);
		    filepath = ftphome;
		    if (ftphome.endsWith("/") && suffix.startsWith("/")) {
			filepath += suffix.substring(1);
		    } else {
			if (!ftphome.endsWith("/") && !suffix.startsWith("/")) {
			    filepath += File.separatorChar + suffix;
			} else {
			    filepath += suffix;
			}
		    }
		    
		    fullpath = new File(filepath);
		    if (!fullpath.exists()) {
			// The missing-directory message is logged only when the system phase did not run,
			// because that phase already logged it.
			if (!systemflag) {
			    log.debug("HCVHC0011W " + COMMON_MESSAGE_CATALOG + ". File " + filepath + " does not exist.");
			}
		    } else {
			try {
			    // Exclude directories are appended to sys_dir, so they are skipped in the
			    // home-wide scan as well.
			    sys_dir.add(fullpath.getCanonicalPath());
			} catch (IOException ioe) {
			    log.debug("HCVHC0023W " + COMMON_MESSAGE_CATALOG + ". An error occurred reading the file " + filepath);
			}
		    } 
		}
		int maxScanLocal = (maxScan == 0) ? 0 : maxScan - scannedFiles;
		int maxReturnLocal = (maxReturn == 0) ?0 : maxReturn - returnFiles;
		// The home-wide scan runs only if both budgets still have room, or are unlimited.
		if ((maxScan == 0 || (maxScanLocal > 0)) && (maxReturn == 0 || (maxReturnLocal > 0 ))){
		    Collection results = UnixFile.getAttributesRecursive(new File(ftphome),sys_dir,perm_filter,owner_filter,group_filter,false, scan_local, scan_remote, false, maxScanLocal,maxReturnLocal);
		    scannedFiles += UnixFile.getProcessedFiles();
		    returnFiles += UnixFile.getFilesReturn();
		    if (results != null) {
			// The home directory appears in the recursive results. The first entry matching it is
			// dropped, even when the system phase did not run. The comparison ignores a single
			// trailing character on either side, so "/var/ftp" matches "/var/ftp/".
			boolean ftpHomeDropped  = false;
			
			Iterator iter = results.iterator();
			while (iter.hasNext()) {
			    Object[] data = (Object[]) iter.next();
			    String filename =(String) data[0];
			    if (!ftpHomeDropped) {
				if (ftphome.equals(filename) || ftphome.equals(filename.substring(0,filename.length()-1)) || filename.equals(ftphome.substring(0,ftphome.length()-1))) {
				    ftpHomeDropped = true;
				    continue;
				}
			    }
			    if (scan_remote &&  filename.toLowerCase().startsWith(PREF_AFS)) afs_files.add(filename);
			    stats[0].getDataVector().addElement(extendrecord(data,FIELD_FALSE));
			}
		    }
		}
	    }
	    // Each AfsFileUserRights yields one row per user in its normal rights (column 2) and one
	    // per user in its negative rights (column 3). A user with both kinds of rights gets two
	    // rows.
	    if (afs_files.size()>0) {
		Vector fileAFSrights = null;
		Hashtable ht = null;
		Object[] record = null;
		Enumeration keys = null;
		String filename = null;
		try {
		    fileAFSrights=AfsFileAcl.getFileRights(afs_files);
		    if (fileAFSrights!=null) {
			for (int k = 0; k < fileAFSrights.size(); k++) {
			    AfsFileUserRights fileuserrights = (AfsFileUserRights)fileAFSrights.get(k);
			    ht = fileuserrights.getNormalrights();
			    keys= ht.keys();
			    filename = fileuserrights.getFilename();
			    while (keys.hasMoreElements()) {
				record = new Object[columns[1].size()];
				record[0] = filename;
				record[1] = keys.nextElement();
				record[2] = ht.get(record[1].toString());
				stats[1].getDataVector().addElement(record);
			    }
			    ht = fileuserrights.getNegativerights();
			    keys= ht.keys();
			    while (keys.hasMoreElements()) {
				record = new Object[columns[1].size()];
				record[0] = filename;
				record[1] = keys.nextElement();
				record[3] = ht.get(record[1].toString());
				stats[1].getDataVector().addElement(record);
			    }
			}
		    }
		} catch(Exception e) {
		    log.debug("HCVHC0033W " + COMMON_MESSAGE_CATALOG +"The /usr/afsws/bin/fs command returned the following error message: " + e.getMessage());	
		}
	    }
	} catch (ParamParserException ex) {
	    return paramParser.getError();
	} catch (IOException io) {
	    log.error("executeV2() "+io.getMessage());
	    return new Message[] {errorMessage("HCVHC0002E", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.", new Object[] {DEFAULT_PASSWD_LOCATION})};
	} catch (LocalizedException e) {
	    log.error("executeV2() "+e.getMessage());
	    return new Message[] {errorMessage(e)};
	}  catch (Exception e) {
	    log.error("executeV2() "+e.getMessage());
	    return new Message[] {errorMessage("HCVHC0000E",COMMON_MESSAGE_CATALOG,"The {0} collector encountered an exception in the {1} method.The following exception was not handled: {2}", new Object[] {COLLECTOR_NAME, EXECUTE_METHOD_NAME, e.getClass().getName()})};
	} finally {
	    exit(this, "executeV2()");
	    try {
		if(input!=null) {
		    input.close();
		}
	    } catch (IOException e) {
	    }
	}
	log.debug("end execution "+EXECUTE_METHOD_NAME);

	return stats;
    }


    /**
     * Reads collector parameters with defaults and validation. On bad input it stores an error
     * Message array in errMessage and throws ParamParserException, which executeV2 turns into its
     * return value; only the latest error is kept.
     */
    static class ParamParser {
	private Message[] errMessage;
	private Collector collector;

	ParamParser(Collector coll) {
	    collector = coll;
	}
	Message[] getError() {
	    return errMessage;
	}
	/**
	 * Removes null and empty values, walking backwards so each removal does not shift indexes not
	 * yet visited. For example, ["", "pub"] becomes ["pub"]. The defaults are added only when
	 * nothing is left.
	 */
	Vector getMultiStringParam(String paramName, String[]defaultValues)throws ParamParserException {
	    Vector val = collector.getParameterValues(paramName);
	    for (int i = val.size() - 1; i >= 0; i--) {
		if (val.elementAt(i) == null || val.elementAt(i).equals("")) {
		    val.remove(i);
		}
	    }
	    if (val.isEmpty() && defaultValues != null) {
		for (int i = 0; i < defaultValues.length; i++) {
		    val.add(defaultValues[i]);
		}
	    }
	    return val;
	}
	/**
	 * ["755", "644"] becomes "755,644"; no values gives null rather than an empty string.
	 */
	String getCommaStringsParam(String paramName)throws ParamParserException {
	    Vector val = getMultiStringParam(paramName, null);
	    StringBuffer retval = new StringBuffer();
	    for (int i = 0; i < val.size(); i++) {
		if (retval.length() > 0) {
		    retval.append(',');
		}
		retval.append(val.elementAt(i));
	    }
	    if (retval.length() == 0) {
		return null;
	    }
	    return retval.toString();
	}
	/**
	 * Returns the single value, null when there is none and the parameter is optional, or throws
	 * when there is none and it is required, or when there are two or more.
	 */
	String getStringParam(String paramName, boolean required ) throws ParamParserException {
	    Vector val=getMultiStringParam(paramName,null);
	    if (val.isEmpty()) {
		if (required) {
		    errMessage=new Message[] {collector.errorMessage("HCVHC0008E",COMMON_MESSAGE_CATALOG, "Required parameter {0} is missing.", new Object[] {paramName})};
		    throw new ParamParserException();
		} else 
		    return null;
	    } else {
		if (val.size()>1) {
		    errMessage=new Message[] {collector.errorMessage("HCVHC0010E", COMMON_MESSAGE_CATALOG, "Parameter {0} cannot have more than one value.", new Object[] {paramName})};
		    throw new ParamParserException();
		} else {
		    return (String)val.elementAt(0);
		}
	    }
	}
	int getIntParameter(String paramName, int defaultValue, boolean required) throws ParamParserException {
	    String val=getStringParam(paramName,required);
	    if ( val != null) {
		try {
		    // Integer.decode follows Java literal prefixes, so "010" is read as 8 and "0x1F" as
		    // 31; text that is not a number is reported as an incorrect value.
		    return Integer.decode(val.trim()).intValue();
		} catch (NumberFormatException ex) {
		    errMessage = new Message[] {collector.errorMessage("HCVHC0009E", COMMON_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified. (" + ex.getMessage() + ")", new Object[] {paramName})};
		    throw new ParamParserException();
		}
	    } else {
		return defaultValue;
	    }
	}
	/**
	 * Only 0 and 1 are accepted; "2" fails here, and "yes" fails earlier in getIntParameter.
	 */
	boolean getBoolParameter(String paramName, boolean defaultValue, boolean required) throws ParamParserException {
	    int val= getIntParameter(paramName,defaultValue?1:0,required);
	    switch (val) {
	    case 0: return false;
	    case 1: return true;
	    default:
		errMessage = new Message[] {collector.errorMessage("HCVHC0009E", COMMON_MESSAGE_CATALOG, "Incorrect values for parameter {0} were specified.", new Object[] {paramName})};
		throw new ParamParserException();
	    }
	}
    }

    /**
     * Carries no details; the message to return is held by ParamParser.
     */
    static class ParamParserException extends Exception {}
}
