/*
 * Reads and writes ERP options in tba_option, keyed by tenant and name. Each call opens its own
 * connection and closes it in finally. A value is replaced by deleting the old row and then
 * inserting the new one.
 */
package enterepknl;

import common.db.DBManipulation1;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.ejb.EJBException;

/**
 * The ERP's options, one row a tenant and name in tba_option.
 */
public class OptSesEJBBean {

	/** The option's current value, "" when it is unset. */
	public String getOptVal(String tenantID, String name) {
		DBManipulation1 db = null;
		try {
			db = new DBManipulation1("usr", tenantID);
			ArrayList rows = db.execSQL("select c_optcurval from tba_option where c_tenantid=? and c_optnam=?", 1,
					tenantID, name);
			// If several rows match, only the first counts. execSQL has already turned SQL NULL
			// into "".
			return rows.isEmpty() ? "" : ((ArrayList) rows.get(0)).get(0).toString();
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			disConnect(db);
		}
	}

	public void setOptCurVal(String tenantID, String name, String value) {
		DBManipulation1 db = null;
		boolean stored;
		try {
			db = new DBManipulation1("usr", tenantID);
			// The delete's outcome is not checked, because a missing row is the normal case for a
			// new option.
			db.execUpdate("delete from tba_option where c_tenantid=? and c_optnam=?", tenantID, name);
			stored = db.execUpdate("insert into tba_option(c_tenantid,c_optnam,c_optcurval) values(?,?,?)",
					tenantID, name, value);
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			disConnect(db);
		}
		// This is checked only after finally has closed the connection, so the throw leaves
		// nothing open.
		if (!stored) {
			throw new EJBException("option " + name + " was not stored");
		}
	}

	private void disConnect(DBManipulation1 db) {
		try {
			// Catching Exception also covers db being null when the constructor threw.
			db.disConnect();
		} catch (Exception e) {
		}
	}
}
