package alibaba;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import enterbean.EntSys;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Calls the ICBU router.
 */
public class ApiCallService_DAE_O {

	/**
	 * Adds sign, the uppercase hex HMAC-MD5 keyed with the app secret over each parameter's name
	 * and value sorted by name (sign_method "hmac"), posts the form and parses the reply.
	 */
	public static JSONObject callApi(String url, String appSecret, Map<String, String> params) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			text.append(entry.getKey()).append(entry.getValue());
		}
		params.put("sign", CommonUtil.hmacHex("HmacMD5", appSecret, text.toString()));
		PostMethod method = new PostMethod(EntSys.getAlGatewayUrl(url));
		method.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			method.setParameter(entry.getKey(), entry.getValue());
		}
		try {
			new HttpClient().executeMethod(method);
			return JSON.parseObject(CommonUtil.parserResponse(method));
		} finally {
			method.releaseConnection();
		}
	}
}
