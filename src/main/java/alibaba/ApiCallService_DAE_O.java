package alibaba;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Calls the ICBU router.
 */
public class ApiCallService_DAE_O {

	/**
	 * Adds sign, the uppercase hex HMAC-MD5 keyed with the app secret over each parameter's name
	 * and value sorted by name (sign_method "hmac"), posts the form as callApiTest does and parses
	 * the reply.
	 */
	public static JSONObject callApi(String url, String appSecret, Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			text.append(entry.getKey()).append(entry.getValue());
		}
		params.put("sign", CommonUtil.hmacHex("HmacMD5", appSecret, text.toString()));
		return JSON.parseObject(ApiCallService.callApiTest(url, "", null, params));
	}
}
