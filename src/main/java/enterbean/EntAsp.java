package enterbean;

/**
 * Paths of the ERP's installation.
 */
public class EntAsp {

	/** The root under which Entsoft/enterdoc.war/ lives; one for every tenant here. */
	public static String getEntsoftPath(String tenantID) {
		return EntSys.getSetting("entsoft.path");
	}
}
