package common.db;

import common.log.Logger;

import enterbean.EntSys;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A connection to the ERP's database, opened from the settings db.url, db.user and db.password.
 * Values given after the SQL fill its ? parameters in order.
 */
public class DBManipulation1 {

	private Connection conn;
	private Logger log = new Logger();

	/** db and tenantID name the ERP's database and tenant; this host has one database for all. */
	public DBManipulation1(String db, String tenantID) throws SQLException {
		conn = DriverManager.getConnection(EntSys.getSetting("db.url"), EntSys.getSetting("db.user"),
				EntSys.getSetting("db.password"));
	}

	/** The rows, each an ArrayList of the first columns values as strings, SQL NULL as "". */
	public ArrayList execSQL(String sql, int columns, Object... values) throws SQLException {
		ArrayList rows = new ArrayList();
		try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				ArrayList row = new ArrayList();
				for (int i = 1; i <= columns; i++) {
					String value = rs.getString(i);
					row.add(value == null ? "" : value);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** true when the statement ran, false when it failed. */
	public boolean execUpdate(String sql, Object... values) {
		try (PreparedStatement ps = prepare(sql, values)) {
			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.writeLog("ERROR", "", "", "DBManipulation1", "execUpdate", e.getMessage() + " " + sql);
			return false;
		}
	}

	/** Runs the statements in one transaction: true when all ran, false when it was rolled back. */
	public boolean execUpdate(ArrayList sqls) {
		try {
			conn.setAutoCommit(false);
			for (Object sql : sqls) {
				try (PreparedStatement ps = prepare(sql.toString())) {
					ps.executeUpdate();
				}
			}
			conn.commit();
			return true;
		} catch (SQLException e) {
			log.writeLog("ERROR", "", "", "DBManipulation1", "execUpdate", e.getMessage());
			try {
				conn.rollback();
			} catch (SQLException ignored) {
			}
			return false;
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException ignored) {
			}
		}
	}

	public void disConnect() throws SQLException {
		conn.close();
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}
}
