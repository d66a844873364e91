/*
 * Runs the library's main calls once, end to end, against a local AlibabaGateway server and the
 * database named by the db settings, printing each result. It first rebuilds target/example and
 * points entsoft.path and jboss.path there. It then loads schema.sql and copies the field mapping
 * file. Next it starts the gateway and stores the gateway's key, secret and tokens as the options
 * EntSys reads. The gateway is stopped in the finally block even when a call throws.
 */
package example;

import alibaba.AlibabaDao_DAE_O;
import alibaba.AlibabaService;
import alibaba.AlibabaService_DAE_O;
import alibaba.ApiCallService;

import common.db.DBManipulation1;

import enterepknl.OptSesEJBBean;

import gateway.AlibabaGateway;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.springframework.mock.web.MockJspWriter;

/**
 * The library used as the ERP's pages use it, against the SQL Anywhere and gateway stand-ins, with
 * the ERP's folders under target/example.
 */
public class AlibabaExample {

	public static void main(String[] args) throws Exception {
		Path root = Paths.get("target/example").toAbsolutePath();
		if (Files.exists(root)) {
			// Deleting in reverse path order removes each file before its folder, so every delete
			// finds its folder already empty.
			Files.walk(root).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// Set as system properties, these win over entsoft.properties in EntSys.getSetting. The
		// trailing slash matters because callers build paths by appending names.
		System.setProperty("entsoft.path", root + "/");
		System.setProperty("jboss.path", root + "/jboss/");
		// The constructor ignores both arguments and connects with db.url, db.user and
		// db.password.
		DBManipulation1 db = new DBManipulation1("usr", "DBA");
		try (InputStream in = AlibabaExample.class.getResourceAsStream("/schema.sql")) {
			// Splitting on every semicolon means no statement in schema.sql may hold one inside a
			// literal. A failing statement is logged by execUpdate, not thrown, and the loop goes
			// on.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.isBlank()) {
					db.execUpdate(sql);
				}
			}
		}
		// Gives tba_goocls one top-level class numbered 0001, as the tests' fixture does, so
		// groups synced later are numbered after it.
		db.execUpdate("insert into tba_goocls(c_clsnum,c_clsmotnum,c_clsinnnum,c_clsnam,c_shareflag) values(?,?,?,?,?)",
				"ERP", "", "0001", "ERP products", "Y");
		db.disConnect();
		Path mapping = root.resolve("Entsoft/aibabaCorrespondingField.txt");
		Files.createDirectories(mapping.getParent());
		try (InputStream in = AlibabaExample.class.getResourceAsStream("/aibabaCorrespondingField.txt")) {
			Files.copy(in, mapping);
		}

		AlibabaGateway gateway = new AlibabaGateway("stubs/catalogue.json");
		// Port 0 lets the server take any free port. address() then gives the base URL that
		// getAlGatewayUrl puts in place of each call's scheme, host and port.
		gateway.start(0);
		System.setProperty("alibaba.gateway", gateway.address());
		System.out.println("gateway stand-in at " + gateway.address());
		// Options are stored under tenant "", the same tenant EntSys reads the key and secret
		// from.
		OptSesEJBBean options = new OptSesEJBBean();
		options.setOptCurVal("", "albbappkey", gateway.appKey);
		options.setOptCurVal("", "albbappsecret", gateway.appSecret);
		options.setOptCurVal("", "access_token", gateway.accessToken);
		options.setOptCurVal("", "refresh_token", gateway.refreshToken);
		try {
			AlibabaService service = new AlibabaService();
			System.out.println("doInsertCategoryID: " + service.doInsertCategoryID("DBA"));
			System.out.println("doInsertGroupID: " + service.doInsertGroupID("DBA"));
			// Autoflush is on so the tree script is written out before the next println.
			MockJspWriter out = new MockJspWriter(new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true));
			for (String tree : new String[] { "category", "group" }) {
				AlibabaService.showing4param(out, service.getAlibabaCategorylist("DBA", tree), tree);
			}
			System.out.println("getAlibaba goocls: " + service.getAlibaba("DBA", "goocls"));
			System.out.println("getAlibaba goocod: " + service.getAlibaba("DBA", "goocod"));
			System.out.println("doUploadAlibaba 7001 into category 3, group 11: " + service.doUploadAlibaba("DBA", "3", "11", "7001"));
			// The token is read back from the option afterwards, which shows that getAccessToken
			// stored the renewed value.
			new ApiCallService().getAccessToken();
			System.out.println("getAccessToken: " + options.getOptVal("", "access_token"));
			System.out.println("processingLevel: " + new AlibabaDao_DAE_O().processingLevel());
			System.out.println("importAlibabaProduct: " + new AlibabaService_DAE_O().importAlibabaProduct());
			System.out.println("importAlibabaProductById 7002: " + new AlibabaService_DAE_O().importAlibabaProductById("7002"));
		} finally {
			gateway.stop();
		}
	}
}
