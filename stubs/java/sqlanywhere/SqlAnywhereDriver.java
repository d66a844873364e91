/*
 * Stand-in for the SQL Anywhere JDBC driver, on the test class path only: jdbc:sqlanywhere: URLs
 * open an in-memory H2 database in MODE=MSSQLServer, kept for the JVM's life, and the
 * if ... then ... else ... endif expressions of the given SQL become case when ... end.
 */
package sqlanywhere;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlAnywhereDriver implements Driver {

	private static final String PREFIX = "jdbc:sqlanywhere:";
	/** A quoted literal, kept as it is, or an if / endif keyword. */
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\b(endif|if)\\b", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new SqlAnywhereDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String name = url.substring(PREFIX.length()).replaceAll("\\W", "_");
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", info);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("prepare") && args[0] instanceof String) {
						args[0] = rewrite((String) args[0]);
					}
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	static String rewrite(String sql) {
		Matcher m = TOKEN.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String word = m.group(1) == null ? m.group() : m.group(1).equalsIgnoreCase("if") ? "case when" : "end";
			m.appendReplacement(out, Matcher.quoteReplacement(word));
		}
		return m.appendTail(out).toString();
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
