package alibaba;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Signing and reading of the open API gateway's calls.
 */
public class CommonUtil {

	/**
	 * The gateway's _aop_signature: uppercase hex HMAC-SHA1, keyed with the app secret, over the
	 * url path followed by each parameter's name and value, sorted.
	 */
	public static String signatureWithParamsAndUrlPath(String urlPath, Map<String, String> params,
			String appSecret) {
		List<String> pairs = new ArrayList<String>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(entry.getKey() + entry.getValue());
			}
		}
		Collections.sort(pairs);
		StringBuilder text = new StringBuilder(urlPath);
		for (String pair : pairs) {
			text.append(pair);
		}
		return hmacHex("HmacSHA1", appSecret, text.toString());
	}

	/** Uppercase hex of the HMAC of text, keyed with secret. */
	static String hmacHex(String algorithm, String secret, String text) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The response body, read as UTF-8. */
	public static String parserResponse(HttpMethod method) throws IOException {
		return new String(method.getResponseBody(), StandardCharsets.UTF_8);
	}
}
