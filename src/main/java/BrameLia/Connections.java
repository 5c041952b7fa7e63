/*
 * Opens one JDBC connection when constructed, loading the named driver class first, and exposes it
 * through the public conn field until closeConnections closes it. Failures in loading the driver
 * or connecting are only logged, so conn stays null and callers get no exception.
 */
package BrameLia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connections {

	Logger log = LoggerFactory.getLogger(getClass());
	public Connection conn = null;
	
	
	public Connections(String name, String url, String uName, String pWord) {
		establishConnection(name, url, uName, pWord);
	}
	
	
	private void establishConnection(String name, String url, String uName, String pWord) {
		try {
			// Loading the class registers the driver with DriverManager before the URL is
			// resolved.
			Class.forName(name);
			//Connection establishment
			this.log.info("Opening database connection...");
			this.conn = DriverManager.getConnection(url, uName, pWord);
		}
		catch (SQLException se) {
			this.log.error("Error opening database connection: {}", se.getMessage());
		} catch (ClassNotFoundException e) {
			this.log.error("ClassNotFoundException: {}", e.toString());
		}
	}
	
	
	public void closeConnections() {
		try {
			if (this.conn!=null)
				this.conn.close();
			this.log.info("Successfully closed database connection");
		}
		catch(SQLException se) {
			this.log.error("Error closing database connection: {}"
					, se.getMessage());
		}
	}
}
