/*
 * Runs the extractor's jobs as Runner.main joins them, against the stand-in database of stubs/.
 * Every properties file lies in one folder, so the log that logback opens once per JVM is there.
 */
package BrameLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gives start its own name, so the databases and dict folders never mix, but the stop
 * file, the log and the properties files all lie in the one folder that every test shares.
 */
class RunnerTest {

	/**
	 * Static, so JUnit makes one folder for the whole class rather than one per test.
	 */
	@TempDir
	static Path folder;
	
	
	@AfterEach
	void removeStopFile() throws Exception {
		// The stop file lies in the shared folder, so a file left by one test would end the next
		// test's launcher before its first run.
		Files.deleteIfExists(folder.resolve("extractor.stop"));
	}
	
	
	/**
	 * Gives name a database and dict_dir of its own, recording scn as already extracted, and loads
	 * its properties as Runner.main does.
	 */
	private static Path start(String name, String scn, String driver, String user) throws Exception {
		Path home = folder.resolve(name);
		Files.createDirectories(home.resolve("db"));
		// The SCN is written with no line end, the same exact string form that the tests later
		// compare scnFile.txt against.
		Files.writeString(Files.createDirectories(home.resolve("dict/scn")).resolve("scnFile.txt"), scn);
		Path props = folder.resolve(name + ".properties");
		Files.writeString(props, "jdbc_driver=" + driver + "\ndb_url=jdbc:standin:" + home.resolve("db")
				+ "\nsys_user=sys\nsys_pass=sys\ndict_dir=" + home.resolve("dict") + "\ninterval=1\n"
				+ (user == null ? "" : "user=" + user + "\n"));
		// start writes a user key only when one is given, so this clears any user left as a system
		// property by an earlier call.
		System.clearProperty("user");
		Runner.initialize(props.toString());
		return home;
	}
	
	
	private static Thread launch() {
		Thread launcher = new Thread(() -> {
			try {
				// The launcher is expected to return when it finds the stop file; an interrupt
				// during its sleep is the normal end that runOnce uses.
				new Extractor().launcher();
			} catch (InterruptedException e) {
				// ended after its run
			}
		});
		launcher.start();
		return launcher;
	}
	
	
	/**
	 * Runs launcher until its first sleep, that is through one extraction run, then ends it.
	 */
	private static void runOnce() throws Exception {
		Thread launcher = launch();
		// TIMED_WAITING is taken as the pause after a run; the isAlive check ends the wait if the
		// launcher returns first.
		while (launcher.isAlive() && launcher.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(5);
		launcher.interrupt();
		// join makes sure the run's files are complete before the test asserts on them.
		launcher.join();
	}
	
	
	private static String log() throws Exception {
		// The log is shared by all tests, so a contains check can also match text that an earlier
		// test logged.
		return Files.readString(folder.resolve("logs/extractor.log"));
	}
	
	
	private static List<String> names(Path batch) throws Exception {
		return Files.list(batch).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
	}
	
	
	@Test
	void runCopiesLogsFromRecordedScnAndBuildsDictionary() throws Exception {
		Path home = start("run", "2", "standin.OracleStandIn", null);
		// log 1 covers SCN 1 to 2, already extracted; log 2 takes the three changes, SCN 2 to 6
		Runner.executeStmt("alter system archive log current");
		Files.write(home.resolve("db/redo.log"), List.of("a", "b", "c"));
		runOnce();
		
		// The expected batch starts at 3, one past the recorded SCN 2, not at log 2's first change
		// of 2.
		Path batch = home.resolve("dict/extractor-3_6");
		assertEquals(List.of("2.arc", "dictionary.ora"), names(batch));
		assertEquals(List.of("a", "b", "c"), Files.readAllLines(batch.resolve("2.arc")));
		assertEquals("6", Files.readString(home.resolve("dict/scn/scnFile.txt")));
		assertTrue(log().contains("Rewriting first SCN"));
		
		// a launch without pause: its second run copies only log 4, archived after its first (log 3)
		System.setProperty("interval", "0");
		Thread launcher = launch();
		// Besides scn and extractor-3_6, dict gains one batch folder per run of this launch, so a
		// count of 4 means both runs have made theirs.
		while (Files.list(home.resolve("dict")).count() < 4)
			Thread.sleep(5);
		Files.createFile(folder.resolve("extractor.stop"));
		launcher.join();
		// Logs 3 and 4 each archive an empty redo log, spanning 6 to 7 and 7 to 8, so the second
		// batch is expected as 8_8.
		assertEquals(List.of("4.arc", "dictionary.ora"), names(home.resolve("dict/extractor-8_8")));
	}
	
	
	@Test
	void runSkipsDeletedLogAndKeepsScnsBeyondInt() throws Exception {
		Path home = start("large", "3999999999", "standin.OracleStandIn", null);
		// log 1 covers SCN 4000000000 to 4000000003; the file of log 2 is deleted
		Path kept = Files.writeString(home.resolve("db/1_1.dbf"), "a");
		// The lines are tab-separated first_change#, sequence#, name and next_change#; log 2's
		// empty name reads back as null, a deleted file.
		Files.write(home.resolve("db/archived_log.txt"),
				List.of("4000000000\t1\t" + kept + "\t4000000003", "4000000003\t2\t\t4000000004"));
		runOnce();
		
		// The log the run archives is log 3, spanning 4000000004 to 4000000005. All of these SCNs
		// exceed Integer.MAX_VALUE (2147483647), so they only survive being read as longs.
		assertEquals(List.of("1.arc", "3.arc", "dictionary.ora"), names(home.resolve("dict/extractor-4000000000_4000000005")));
		assertEquals("4000000005", Files.readString(home.resolve("dict/scn/scnFile.txt")));
	}
	
	
	@Test
	void laterLaunchWithNothingNewCreatesNothing() throws Exception {
		Path home = start("later", "100", "standin.OracleStandIn", null);
		Runner.executeStmt("alter system archive log current");
		runOnce();
		
		// Log 1 spans SCN 1 to 2, and any log the run archives starts at 2, which is below the
		// recorded 100. So no batch folder is expected and the SCN stays 100.
		assertEquals(List.of("scn"), names(home.resolve("dict")));
		assertEquals("100", Files.readString(home.resolve("dict/scn/scnFile.txt")));
	}
	
	
	@Test
	void userOwnsCopiesWithMode0760AndUnknownUserIsOnlyLogged() throws Exception {
		// user.name is the account running the JVM, so an owner that exists is given.
		Path home = start("owned", "0", "standin.OracleStandIn", System.getProperty("user.name"));
		runOnce();
		Path batch = home.resolve("dict/extractor-1_2");
		// rwxrw---- is mode 0760; both the batch folder and the copied log are checked.
		assertEquals("rwxrw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(batch)));
		assertEquals("rwxrw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(batch.resolve("1.arc"))));
		
		home = start("unknown", "0", "standin.OracleStandIn", "no_such_account");
		runOnce();
		assertTrue(log().contains("Error finding owner by name no_such_account"));
		// The unknown owner is only logged: the run still records 2, the next change of log 1 (SCN
		// 1 to 2).
		assertEquals("2", Files.readString(home.resolve("dict/scn/scnFile.txt")));
	}
	
	
	@Test
	void stopFileAtStartRunsNothingAndEverythingCloses() throws Exception {
		start("stopped", "0", "standin.OracleStandIn", null);
		Files.createFile(folder.resolve("extractor.stop"));
		new Extractor().launcher();
		
		ResultSet rs = Runner.executeStmtScroll("SELECT FIRST_CHANGE#, SEQUENCE#, NAME, NEXT_CHANGE# FROM V$ARCHIVED_LOG");
		// No rows means that no log was archived, so the launcher ran nothing.
		assertFalse(rs.next());
		Runner.closeEverything();
		assertTrue(Runner.connect.conn.isClosed());
		assertTrue(Runner.SQLexecutionerScroll.stmt.isClosed());
	}
	
	
	@Test
	void startFailuresAreReported() throws Exception {
		// A child JVM lets Runner.main's exit status be read without ending the test JVM; stderr
		// is merged so that the message can be checked.
		Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "BrameLia.Runner", folder.resolve("missing.properties").toString())
				.redirectErrorStream(true).start();
		String out = new String(child.getInputStream().readAllBytes());
		assertEquals(1, child.waitFor());
		assertTrue(out.startsWith("Was an existing file argument passed? Error: "), out);
		
		start("nodriver", "0", "no.such.Driver", null);
		assertNull(Runner.connect.conn);
		assertTrue(log().contains("ClassNotFoundException: java.lang.ClassNotFoundException: no.such.Driver"));
	}
}
