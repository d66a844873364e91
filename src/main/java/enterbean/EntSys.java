package enterbean;

import enterepknl.OptSesEJBBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The ERP's system settings: entsoft.properties on the class path, where a JVM system property
 * of the same name wins.
 */
public class EntSys {

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = EntSys.class.getResourceAsStream("/entsoft.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getSetting(String name) {
		return System.getProperty(name, settings.getProperty(name, ""));
	}

	/** The app key is the option albbappkey, which AlibabaService and AlibabaDao read too. */
	public static String getAlAppKey() {
		return new OptSesEJBBean().getOptVal("", "albbappkey");
	}

	/** The app secret is the option albbappsecret, which AlibabaService and AlibabaDao read too. */
	public static String getAlAppSecret() {
		return new OptSesEJBBean().getOptVal("", "albbappsecret");
	}

	public static String getJbossPath() {
		return getSetting("jboss.path");
	}

	/** The url with its scheme, host and port replaced by the alibaba.gateway setting, when set. */
	public static String getAlGatewayUrl(String url) {
		String gateway = getSetting("alibaba.gateway");
		return gateway.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", gateway);
	}
}
