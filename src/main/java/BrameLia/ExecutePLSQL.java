/*
 * Runs PL/SQL blocks on the connection of a Connections, each through a CallableStatement that is
 * kept until the next block or close.
 */
package BrameLia;

import java.sql.CallableStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutePLSQL {

	Logger log = LoggerFactory.getLogger(getClass());
	private Connections connect;
	private CallableStatement call = null;
	
	
	public ExecutePLSQL(Connections connect) {
		this.connect = connect;
	}
	
	
	public void execute(String block) throws SQLException {
		close();
		this.log.debug("Executing {}", block);
		this.call = this.connect.conn.prepareCall(block);
		this.call.execute();
	}
	
	
	public void close() {
		try {
			if (this.call != null)
				this.call.close();
			this.log.info("Successfully closed callable statement");
		}
		catch (SQLException se) {
			this.log.error("Error closing callable statement: {}", se.getMessage());
		}
	}
}
