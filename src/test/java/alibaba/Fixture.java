/*
 * Gives each test a fresh ERP setup: a new temporary Entsoft root, an emptied database and, on
 * request, a running AlibabaGateway whose credentials are stored as options. reset must run before
 * gateway(), because reset stops the previous server and clears tba_option, which gateway() then
 * fills. rows and update each open and close their own connection per call.
 */
package alibaba;

import common.db.DBManipulation1;

import enterepknl.OptSesEJBBean;

import gateway.AlibabaGateway;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The ERP around the library: its settings pointed at a temporary folder, the shipped schema in the
 * SQL Anywhere stand-in, emptied for each test.
 */
final class Fixture {

	static Path root;
	/**
	 * This flag is static so schema.sql runs once per JVM: the tables persist across resets, which
	 * only delete their rows.
	 */
	private static boolean created;
	private static AlibabaGateway gateway;

	static void reset() throws Exception {
		if (gateway != null) {
			gateway.stop();
			gateway = null;
		}
		// A new folder each time, so images written by one test never show up in the next.
		root = Files.createTempDirectory("entsoft");
		System.setProperty("entsoft.path", root + "/");
		System.setProperty("jboss.path", root + "/jboss/");
		DBManipulation1 db = new DBManipulation1("usr", "DBA");
		try {
			if (!created) {
				try (InputStream in = Fixture.class.getResourceAsStream("/schema.sql")) {
					for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
						if (!sql.isBlank()) {
							db.execUpdate(sql);
						}
					}
				}
				created = true;
			}
			// Only these four tables are emptied; any other table made by schema.sql keeps its
			// rows.
			for (String table : new String[] { "tba_goocls", "tba_goocod", "tba_goocod_category", "tba_option" }) {
				db.execUpdate("delete from " + table);
			}
		} finally {
			db.disConnect();
		}
	}

	/**
	 * The gateway stand-in on the test catalogue, the settings and options pointed at it, and
	 * tba_goocls holding one top-level class, as an ERP's does.
	 */
	static AlibabaGateway gateway() throws Exception {
		// A new server is built per call from the file, so changes a test makes to
		// gateway.catalogue end with that test.
		gateway = new AlibabaGateway(Paths.get(Fixture.class.getResource("/catalogue.json").toURI()).toString());
		gateway.start(0);
		System.setProperty("alibaba.gateway", gateway.address());
		option("albbappkey", gateway.appKey);
		option("albbappsecret", gateway.appSecret);
		option("access_token", gateway.accessToken);
		option("refresh_token", gateway.refreshToken);
		// Class 100 at 0001 is the reason synced groups are numbered from 0002.
		update("insert into tba_goocls(c_clsnum,c_clsmotnum,c_clsinnnum,c_clsnam,c_shareflag) values('100','','0001','Existing','Y')");
		return gateway;
	}

	static String option(String name) {
		return new OptSesEJBBean().getOptVal("", name);
	}

	static void option(String name, String value) {
		new OptSesEJBBean().setOptCurVal("", name, value);
	}

	static ArrayList rows(String sql, int columns, Object... values) throws Exception {
		DBManipulation1 db = new DBManipulation1("usr", "DBA");
		try {
			return db.execSQL(sql, columns, values);
		} finally {
			db.disConnect();
		}
	}

	static void update(String sql, Object... values) throws Exception {
		DBManipulation1 db = new DBManipulation1("usr", "DBA");
		try {
			// execUpdate reports failure by returning false, so the SQL is thrown here to make the
			// test fail.
			if (!db.execUpdate(sql, values)) {
				throw new IllegalStateException(sql);
			}
		} finally {
			db.disConnect();
		}
	}
}
