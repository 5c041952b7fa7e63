/*
 * Periodically archives the current redo log, copies every archived log from a recorded starting
 * SCN onward into a new directory, and writes a LogMiner dictionary file there. launcher reads the
 * starting point from scnFile.txt under dict_dir, then alternates execute with sleeps until the
 * stop file appears. A successful run writes the last copied next_change# back to scnFile.txt for
 * a later launch to continue from. All SQL goes through Runner's static helpers, so
 * Runner.initialize must have run first.
 */
package BrameLia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Extractor {

	/**
	 * Read in launcher, then moved past the last SCN of each successful run.
	 */
	private long firstSCN;
	private File scnfile;
	Logger log = LoggerFactory.getLogger(getClass());
	
	
	/**
	 * Looks for the file named by the stop_file property, which Runner.initialize sets; true tells
	 * the caller to stop. It is checked before each run and again before each sleep, so a stop
	 * file created during a run ends the loop without waiting out the interval.
	 */
	private boolean stopFileExists() {
		
//	CALL WHEN: 
//		(a) Before each extraction run
//		(b) After an extraction run has completed
		
		//stopFile is the file we test on to determine if we should stop the extractor application
		File stopFile = new File(System.getProperty("stop_file"));
		
		if (stopFile.exists()) {
			this.log.info("Stop file detected at: {}", stopFile.getAbsolutePath());
			this.log.info("Exiting");
			return true;
		} else
			this.log.info("No stop file detected at: {}", stopFile.getAbsolutePath());
		
			return false;
	}	
	
	
	public void launcher() throws InterruptedException {

		String dictionary = System.getProperty("dict_dir");
		
		this.scnfile = Paths.get(dictionary, "scn", "scnFile.txt").toFile();
		
	    //reads the scnFile.txt which holds the last scn of the previously extracted archived log files
		//firstSCN is calculated to be the first scn to read from V$ARCHIVED_LOG
		try {
			this.log.info("Reading last extracted log file from {}", this.scnfile.getAbsolutePath());
			BufferedReader br = new BufferedReader(new FileReader(this.scnfile));
			// The file holds the last SCN already covered, so 1000 makes mining start at 1001. A
			// missing, empty or unreadable file is only printed, leaving firstSCN at 0.
			String lastSCN = br.readLine();
			br.close();
			this.firstSCN = Long.parseLong(lastSCN) + 1;
			this.log.info("Recorded first SCN to mine as {}", this.firstSCN);
			
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		
		//Get interval from properties and convert it to milliseconds
				String interval = System.getProperty("interval");
				int intervalInt = Integer.parseInt(interval);
				// Minutes to milliseconds, e.g. an interval of 5 gives 300000.
				long incrementL = intervalInt * 60000;
		
		//runs the extraction periodically until the stop file appears
		while (!stopFileExists()) {
				execute();
				
				if(stopFileExists()) return;
				this.log.debug("Sleeping for {} milliseconds", incrementL);
				Thread.sleep(incrementL);
				}
	}
	
	
	private void execute() {
		
//		1st: Archive log current - switch logfile
//		2nd: Query V$ARCHIVED_LOG
//		3rd: Create the extraction directory in dict_dir
//		4th: Copy all archived logfiles starting at firstSCN into that directory, named by sequence number
//		5th: Rename the directory to include the last scn
//		6th: Point DIRWORK to the directory and build the dictionary file there using DBMS_LOGMNR_D.build
//		7th: Update scnFile.txt
		
		String dictionary = System.getProperty("dict_dir");
		
		//SWITCHING LOGFILES
		try {
		this.log.info("Switching logfile...");
		String sql = "alter system archive log current";
		// Forces the current online redo log to be archived so its changes appear in
		// V$ARCHIVED_LOG; if this fails the whole run is abandoned.
		Runner.executeStmt(sql);
		
		} catch (SQLException e1) {
			this.log.error("Error switching logfile: {}", e1.toString());
			return;
		}

		//QUERYING V$ARCHIVED_LOG
		this.log.info("Querying V$ARCHIVED_LOG...");
		String sql = "SELECT FIRST_CHANGE#, SEQUENCE#, NAME, NEXT_CHANGE# FROM V$ARCHIVED_LOG ORDER BY FIRST_CHANGE#";
		//scrollable result set
		
		try (ResultSet rs = Runner.executeStmtScroll(sql)) {
	
		long firstChange = 0;
		long nextChange = 0;
		String name = null;

		//move the cursor to the archived log containing firstSCN
		while (rs.next()) { 
			firstChange = rs.getLong("first_change#");
			nextChange = rs.getLong("next_change#");
			name = rs.getString("name");
			if (name == null) continue;
			this.log.info("Copying directory {}", name);
			if ((firstChange <= this.firstSCN) && (nextChange >= this.firstSCN)) 
				break;
			}
		
		// Past the last row means nothing to copy, so no directory is created and scnFile.txt is
		// left unchanged.
		if (!rs.isAfterLast()) {
			this.log.info("Located next log file to extract");
			//let's create the directories at this point
			String fTail = "extractor-" + this.firstSCN;
			// Named only by firstSCN at first, because the last SCN is known only after copying.
			Path initDirPath = Paths.get(dictionary , fTail);
			File initDir = initDirPath.toFile();
			

			if (!initDir.exists()) {
				this.log.info("Creating directory {}", initDir.getAbsolutePath());
				Files.createDirectory(initDirPath);
			}
			else this.log.error("Directory {} already exists", initDir.getAbsolutePath());
		
			long lastScn = 0;
			
			// Copies the matching row and every row after it in first_change# order, naming each copy
			// by its sequence number, e.g. 42.arc; a row whose file is gone (null name) is not copied.
			// lastScn ends as the final row's next_change#.
			while (!rs.isAfterLast()) {
				//generate the name for the logfile
				Path arcName =  Paths.get(initDir.toString(), Integer.toString(rs.getInt("sequence#")) + ".arc");
				name = rs.getString("name");
				this.log.info("Processing log file {}", name);
				if (name != null) {
					copyFiletoDir(Paths.get(name), arcName);
					setPermissions(arcName.toFile());
				}
				//update the last scn
				lastScn = rs.getLong("next_change#");
				//move to the next
				rs.next();
			}
			
			this.log.info("Recorded last scn {} for current directory", lastScn);
			// With firstSCN 1001 and a final next_change# of 1300 this gives extractor-1001_1300.
			File newDirName = Paths.get(dictionary, fTail + "_" + Long.toString(lastScn)).toFile();
			
			
			this.log.info("Renaming directory {} to {}", initDir.getAbsolutePath(), newDirName.getAbsolutePath());
			
			initDir.renameTo(newDirName);
			setPermissions(newDirName);
			this.log.info("Establishing internal database directory reference 'DIRWORK' as {}", newDirName.toString());
			// DIRWORK points the database at the renamed directory, so the build below writes
			// dictionary.ora beside the copied logs.
			sql = "create or replace directory DIRWORK as '" + newDirName.toString() + "'";
			Runner.executeStmt(sql);
			
			
			this.log.info("Extracting dictionary file to 'DIRWORK'");
			sql = "begin dbms_logmnr_d.build('dictionary.ora', 'DIRWORK', dbms_logmnr_d.store_in_flat_file); end;";
			Runner.executePLSQL(sql);
			
			
			// Reached only after the copies and dictionary build succeed; an exception above skips
			// it, so the next run starts from the same SCN.
			updateLastSCN(Long.toString(lastScn));
			this.firstSCN = lastScn + 1;
		} 
		else this.log.info("No new log files to copy");
		
	} catch(Exception e) {
		this.log.error(e.toString());
		e.printStackTrace();
	} 
		
		
	}
	
	
	private void updateLastSCN(String lastSCN) throws IOException {
		this.log.info("Rewriting first SCN in {} to {}",  this.scnfile.getAbsolutePath(), lastSCN);
		BufferedWriter bw = new BufferedWriter(new FileWriter(this.scnfile));
		bw.write(lastSCN);
		bw.close();
		
	}
	
	private void copyFiletoDir(Path file, Path path) throws IOException {
		this.log.info("Copying file {} to {}", file.toString(), path.toString());
		// REPLACE_EXISTING lets a rerun into an existing directory overwrite earlier copies.
		Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING);
	}
	
	

	/**
	* This method sets permissions and ownership to the created
	* archive files and directories.
	*/
		private void setPermissions(File file) {
		// Applies only when the user property is set: looks up that account, makes it the owner,
		// then sets mode 0760 (owner rwx, group rw). Each failing step logs and returns, skipping
		// the later steps.
		this.log.info("Setting permissions...");
		String own = System.getProperty("user");
		
 		if(own != null) {
 			// Set permissions
 			Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
 			perms.add(PosixFilePermission.OWNER_READ);
 			perms.add(PosixFilePermission.OWNER_WRITE);
 			perms.add(PosixFilePermission.OWNER_EXECUTE);
 			perms.add(PosixFilePermission.GROUP_READ);
 			perms.add(PosixFilePermission.GROUP_WRITE);
 			// Set file owner
 			UserPrincipal owner;
 	
 			try {
 				owner = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(own);
 				this.log.info("Found owner by name {}", own);
 			} catch (IOException e) {
 				this.log.error("Error finding owner by name {}: {}"
 						, own, e.toString());
 				return;
 			}
 			
 			try {
 				Files.setOwner(file.toPath(), owner);
 				this.log.info("Successfully set owner to {} for {}"
 						, own, file.toString());
 			} catch (IOException e) {
 				this.log.error("Error setting owner to {} for {}: {}"
 						, own, file.toString(), e.toString());
 				return;
 			}
 			
 			try {
 				Files.setPosixFilePermissions(file.toPath(), perms);
 				this.log.info("Successfully set permissions to 0760 for {}"
 						, file.toString());
 			} catch (IOException e) {
 				this.log.error("Error setting permissions for {}: {}"
 						, file.toString(), e.toString());
 				return;
 			}
 		} else {
 			this.log.info("No permissions to be set. User property is null...");
 		}
	}

	
}
