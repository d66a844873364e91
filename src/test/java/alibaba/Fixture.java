package alibaba;

import common.db.DBManipulation1;

import enterepknl.OptSesEJBBean;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * The ERP around the library: its settings pointed at a temporary folder, the shipped schema in the
 * SQL Anywhere stand-in, emptied for each test.
 */
final class Fixture {

	static Path root;
	private static boolean created;

	static void reset() throws Exception {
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
			for (String table : new String[] { "tba_goocls", "tba_goocod", "tba_goocod_category", "tba_option" }) {
				db.execUpdate("delete from " + table);
			}
		} finally {
			db.disConnect();
		}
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
			if (!db.execUpdate(sql, values)) {
				throw new IllegalStateException(sql);
			}
		} finally {
			db.disConnect();
		}
	}
}
