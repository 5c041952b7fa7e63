/*
 * Entry point that loads a properties file into the system properties, opens one shared database
 * connection, and runs the Extractor loop until it returns. The static executors are created by
 * initialize and used through the static execute methods, so initialize must run before any of
 * them; closeEverything releases them and the connection at the end.
 */
package BrameLia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {

	
	/**
	 * Shared by every executor below, so all SQL runs on this one connection.
	 */
	static Connections connect;
	static ExecuteSQL SQLexecutioner;
	static ExecutePLSQL PLSQLexecutioner;
	static ExecuteSQL SQLexecutionerScroll;
	
	
	
	public static ResultSet executeStmt(String stmt) throws SQLException {
		return SQLexecutioner.execute(stmt);
	}
	
	public static ResultSet executeStmtScroll(String stmt) throws SQLException {
		return SQLexecutionerScroll.execute(stmt);
	}
	
	
	
	public static void executePLSQL(String stmt) throws SQLException {
		PLSQLexecutioner.execute(stmt);
	}
		
	public static void closeEverything() throws Exception
	{
		SQLexecutioner.close();
		SQLexecutionerScroll.close();
		PLSQLexecutioner.close();
		connect.closeConnections();
		
		System.out.println("All clean :)");
	}
	
	public static void initialize(String propFilePath) throws IOException, FileNotFoundException
	{
		
		//Property file specified at the command line
		File propFile = new File(propFilePath);
		
		// Create a filereader for the properties file
		FileReader reader = new FileReader(propFile);
		// Create properties from file
		Properties props = new Properties();
		props.load(reader);
		reader.close();
		// Combine system and file properties
		Properties allProps = System.getProperties();
		// File values are added on top of the JVM properties, so a key present in both takes the
		// file's value.
		allProps.putAll(props);
		System.setProperties(allProps);
		
		//Parse property file pathname to get the working directory
		String parentPath = propFile.getAbsoluteFile().getParentFile().getAbsolutePath();
		
		// The stop file sits beside the properties file; creating it ends the Extractor loop.
		String stopPath = Paths.get(parentPath, "extractor.stop").toString();
		//Set stop file name
		System.setProperty("stop_file", stopPath);
		
		String path = Paths.get(parentPath, "logs").toString();
		
		if(!new File(path).isDirectory()) {
			new File(path).mkdir();
		}
		//Set the log file directory
		System.setProperty("log.path", path);
		//Set file separator
		System.setProperty("file.separator", File.separator);
		
		//Connection establishment
		
		String jdbc_driver = System.getProperty("jdbc_driver");
		String db_url = System.getProperty("db_url");
		String sys_user = System.getProperty("sys_user");
		String sys_pass = System.getProperty("sys_pass");
				
		connect = new Connections(jdbc_driver, db_url, sys_user, sys_pass);
		
		SQLexecutioner = new ExecuteSQL(connect, false);
		SQLexecutionerScroll = new ExecuteSQL(connect, true);
		PLSQLexecutioner = new ExecutePLSQL(connect);
	}
	
	//In order to stop the app, we just need to create the extractor.stop file
	
	public static void main(String[] args) throws Exception {

		try {
			// The first argument is the properties file path; an IOException here exits with
			// status 1 before any connection exists.
			initialize(args[0]);
			
			
		} catch (IOException ioexception) {
			System.out.println("Was an existing file argument passed? Error: "+ioexception.getMessage());
			System.exit(1);
		}
		
		//Logger initialization
		
		Logger log = LoggerFactory.getLogger(Runner.class);
		
		// finally closes the executors and connection even when launcher throws, including an
		// InterruptedException from its sleep.
		try {
			Extractor extractor = new Extractor();
			extractor.launcher();
		} finally {
			closeEverything();
			log.info("Everything has been closed successfully. Terminating...");
		}
	}
	
}
