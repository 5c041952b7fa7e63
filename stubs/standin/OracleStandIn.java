/*
 * Stand-in for an Oracle database server, for running and testing the extractor without one. It is
 * a JDBC driver for URLs jdbc:standin:<folder>; the folder is the database's home and holds all its
 * state: redo.log (the online redo log, one change a line), archived_log.txt (the archived logs'
 * catalog: first_change#, sequence#, name, next_change#, tab-separated; an empty name is a deleted
 * file, read as null), archive/ (the archived files) and directories.properties (the directory
 * objects). It answers only the statements the extractor sends; anything else is ORA-00900. Users
 * and passwords are not checked.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandIn implements Driver {

	private static final String PREFIX = "jdbc:standin:";
	private static final List<String> COLUMNS = Arrays.asList("first_change#", "sequence#", "name", "next_change#");
	private static final Pattern ARCHIVE = Pattern.compile("(?i)alter\\s+system\\s+archive\\s+log\\s+current");
	private static final Pattern QUERY = Pattern.compile(
			"(?i)select\\s+first_change#\\s*,\\s*sequence#\\s*,\\s*name\\s*,\\s*next_change#\\s+from\\s+v\\$archived_log"
			+ "(\\s+order\\s+by\\s+first_change#)?");
	private static final Pattern DIRECTORY = Pattern.compile("(?i)create\\s+or\\s+replace\\s+directory\\s+(\\w+)\\s+as\\s+'([^']*)'");
	private static final Pattern BUILD = Pattern.compile("(?i)begin\\s+dbms_logmnr_d\\.build\\s*\\(\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*,"
			+ "\\s*dbms_logmnr_d\\.store_in_flat_file\\s*\\)\\s*;\\s*end\\s*;");

	static {
		try {
			DriverManager.registerDriver(new OracleStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** What a proxied member does with its arguments. */
	private interface Member {
		Object call(Object[] args) throws SQLException, IOException;
	}

	private Path home;


	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		OracleStandIn database = new OracleStandIn();
		database.home = Paths.get(url.substring(PREFIX.length())).toAbsolutePath();
		try {
			Files.createDirectories(database.home);
		} catch (IOException e) {
			throw new SQLException(e.toString(), e);
		}
		Map<String, Member> members = new HashMap<>();
		members.put("createStatement", args -> database.statement());
		members.put("prepareCall", args -> {
			Map<String, Member> call = new HashMap<>();
			call.put("execute", none -> database.run((String) args[0]) != null);
			return proxy(CallableStatement.class, call);
		});
		return proxy(Connection.class, members);
	}


	private Statement statement() {
		ResultSet[] result = new ResultSet[1];
		Map<String, Member> members = new HashMap<>();
		// Unlike a JDBC Statement, execute here does not close the result set returned by the
		// previous execute.
		members.put("execute", args -> (result[0] = run((String) args[0])) != null);
		members.put("getResultSet", args -> result[0]);
		return proxy(Statement.class, members);
	}


	/**
	 * Runs one statement and returns its rows, or null for a statement that returns none.
	 */
	private ResultSet run(String sql) throws SQLException, IOException {
		String text = sql.trim();
		if (ARCHIVE.matcher(text).matches()) {
			archive();
			return null;
		}
		Matcher matcher = QUERY.matcher(text);
		if (matcher.matches()) {
			List<String[]> logs = catalog();
			if (matcher.group(1) != null)
				logs.sort(Comparator.comparingLong(log -> Long.parseLong(log[0])));
			return rows(logs);
		}
		matcher = DIRECTORY.matcher(text);
		if (matcher.matches()) {
			Properties directories = directories();
			directories.setProperty(matcher.group(1).toUpperCase(), matcher.group(2));
			try (Writer writer = Files.newBufferedWriter(this.home.resolve("directories.properties"))) {
				directories.store(writer, null);
			}
			return null;
		}
		matcher = BUILD.matcher(text);
		if (matcher.matches()) {
			String folder = directories().getProperty(matcher.group(2));
			if (folder == null || !Files.isDirectory(Paths.get(folder)))
				throw new SQLException("ORA-01336: specified dictionary file cannot be opened", "99999", 1336);
			List<String[]> logs = catalog();
			String scn = logs.isEmpty() ? "0" : logs.get(logs.size() - 1)[3];
			// Writes a single line naming the SCN, where DBMS_LOGMNR_D.BUILD writes a full
			// flat-file dictionary.
			Files.write(Paths.get(folder, matcher.group(1)), List.of("LogMiner dictionary built at SCN " + scn));
			return null;
		}
		throw new SQLException("ORA-00900: invalid SQL statement", "42000", 900);
	}


	/**
	 * Archives the online redo log: each change in it takes one SCN and the log switch one more.
	 */
	private void archive() throws IOException {
		List<String[]> logs = catalog();
		String[] last = logs.isEmpty() ? null : logs.get(logs.size() - 1);
		int sequence = last == null ? 1 : Integer.parseInt(last[1]) + 1;
		long firstChange = last == null ? 1 : Long.parseLong(last[3]);
		Path redo = this.home.resolve("redo.log");
		List<String> changes = Files.exists(redo) ? Files.readAllLines(redo) : List.of();
		Path name = Files.createDirectories(this.home.resolve("archive")).resolve("1_" + sequence + ".dbf");
		Files.write(name, changes);
		String row = String.join("\t", Long.toString(firstChange), Integer.toString(sequence), name.toString(),
				Long.toString(firstChange + changes.size() + 1));
		Files.write(this.home.resolve("archived_log.txt"), List.of(row), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		Files.write(redo, new byte[0]);
	}


	private List<String[]> catalog() throws IOException {
		Path file = this.home.resolve("archived_log.txt");
		List<String[]> logs = new ArrayList<>();
		if (Files.exists(file))
			for (String line : Files.readAllLines(file))
				logs.add(line.split("\t"));
		return logs;
	}


	private Properties directories() throws IOException {
		Properties directories = new Properties();
		Path file = this.home.resolve("directories.properties");
		if (Files.exists(file))
			try (Reader reader = Files.newBufferedReader(file)) {
				directories.load(reader);
			}
		return directories;
	}


	private static ResultSet rows(List<String[]> rows) {
		int[] cursor = {-1};
		Member value = args -> {
			int column = COLUMNS.indexOf(((String) args[0]).toLowerCase());
			if (column < 0)
				throw new SQLException("ORA-00904: invalid identifier: " + args[0], "42000", 904);
			if (cursor[0] < 0 || cursor[0] >= rows.size())
				throw new SQLException("No current row");
			String field = rows.get(cursor[0])[column];
			return field.isEmpty() ? null : field;
		};
		Map<String, Member> members = new HashMap<>();
		members.put("next", args -> ++cursor[0] < rows.size());
		members.put("isAfterLast", args -> !rows.isEmpty() && cursor[0] >= rows.size());
		members.put("getString", value);
		// A null field makes getInt and getLong throw NumberFormatException here, whereas JDBC
		// returns 0 for SQL NULL.
		members.put("getInt", args -> Integer.parseInt((String) value.call(args)));
		members.put("getLong", args -> Long.parseLong((String) value.call(args)));
		return proxy(ResultSet.class, members);
	}


	/**
	 * Implements type by the given members; close and isClosed are common to all, and any other
	 * member throws SQLFeatureNotSupportedException.
	 */
	private static <T> T proxy(Class<T> type, Map<String, Member> members) {
		// Each proxy has its own closed flag, so closing a statement leaves its result set
		// reporting open, unlike JDBC, where closing a statement also closes its current result
		// set.
		boolean[] closed = {false};
		return type.cast(Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch (method.getName()) {
			case "close":
				closed[0] = true;
				return null;
			case "isClosed":
				return closed[0];
			}
			Member member = members.get(method.getName());
			if (member == null)
				throw new SQLFeatureNotSupportedException(type.getSimpleName() + "." + method.getName());
			try {
				return member.call(args);
			} catch (IOException e) {
				throw new SQLException(e.toString(), e);
			}
		}));
	}


	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
