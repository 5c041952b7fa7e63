/*
 * Runs plain SQL on the connection of a Connections through one Statement, made on first use and
 * kept until close. A scrollable executor makes a scroll-insensitive, read-only statement, so the
 * caller can ask its results whether the cursor is past the last row.
 */
package BrameLia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteSQL {

	Logger log = LoggerFactory.getLogger(getClass());
	private Connections connect;
	private boolean scrollable;
	Statement stmt = null;
	
	
	public ExecuteSQL(Connections connect, boolean scrollable) {
		this.connect = connect;
		this.scrollable = scrollable;
	}
	
	
	/**
	 * Returns the rows of a query, or null for a statement that returns none.
	 */
	public ResultSet execute(String sql) throws SQLException {
		if (this.stmt == null) {
			if (this.scrollable)
				this.stmt = this.connect.conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			else
				this.stmt = this.connect.conn.createStatement();
		}
		this.log.debug("Executing {}", sql);
		return this.stmt.execute(sql) ? this.stmt.getResultSet() : null;
	}
	
	
	public void close() {
		try {
			if (this.stmt != null)
				this.stmt.close();
			this.log.info("Successfully closed statement");
		}
		catch (SQLException se) {
			this.log.error("Error closing statement: {}", se.getMessage());
		}
	}
}
