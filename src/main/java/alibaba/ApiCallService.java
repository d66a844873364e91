/*
 * Sends form-encoded POST requests to the gateway and keeps an OAuth2 access token and refresh
 * token up to date. callApiTest builds the request from a parameter map, optionally signs it, and
 * returns the parsed response text. getAccessToken trades the saved refresh token for a new access
 * token, and falls back to getRefreshToken when the gateway answers invalid_request. Both token
 * methods read and save tokens through the shared optSesEJB field, and they log any failure and
 * rethrow it as an EJBException.
 */
package alibaba;

import common.log.Logger;

import enterbean.EntSys;

import enterepknl.OptSesEJBBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

import salmng.ExceptionHandle;

public class ApiCallService {

	/**
	 * Created directly with new and shared by both token methods, which read and write the keys
	 * refresh_token and access_token through it.
	 */
	OptSesEJBBean optSesEJB = new OptSesEJBBean();
	Logger log = new Logger();

	public static String callApiTest(String urlHead,String urlPath, String appSecretKey,
			Map<String, String> params) {
		HttpClient httpClient = new HttpClient();
		// The gateway URL comes from urlHead joined with urlPath, but the signature below is
		// computed over urlPath alone.
		PostMethod method = new PostMethod(EntSys.getAlGatewayUrl(urlHead+urlPath));
		method.setRequestHeader("Content-type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				method.setParameter(entry.getKey(), entry.getValue());
			}
		}
		// A null key sends the request unsigned; both token methods pass null and send
		// client_secret as an ordinary parameter.
		if (appSecretKey != null) {
			// 设置签名参数
			method.setParameter("_aop_signature",CommonUtil.signatureWithParamsAndUrlPath(urlPath, params,
					appSecretKey));

		}
		// Stays empty if executeMethod throws, so new JSONObject in the token methods then throws
		// and their catch blocks run.
		String response="";
		try {
			// 执行
			int status = httpClient.executeMethod(method);
			if (status >= 300 || status < 200) {
				response = method.getResponseBodyAsString();
			}
			response = CommonUtil.parserResponse(method);
		} catch (HttpException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			method.releaseConnection();
		}
		return response;
	}
	
	public void getAccessToken(){
		try{
			String appKey = EntSys.getAlAppKey();
			String appSecret = EntSys.getAlAppSecret();
			String urlHead="https://gw.api.alibaba.com/openapi/";
			String urlPath = "param2/1/system.oauth2/getToken/"+appKey;
			Map<String, String> params = new HashMap<String, String>();
			String redirect_uri = "http://localhost:12315";
			params.put("grant_type", "refresh_token");		
			params.put("client_id", appKey);
			params.put("redirect_uri", redirect_uri);
			params.put("client_secret",appSecret);
			params.put("refresh_token", optSesEJB.getOptVal("", "refresh_token"));
			String result = callApiTest(urlHead,urlPath, null, params);
				JSONObject json = new JSONObject(result);
			// isNull is true both when error is absent and when it is JSON null, so either case
			// counts as success.
			if(json.isNull("error")){
				String access_token=json.get("access_token").toString().trim();
				this.optSesEJB.setOptCurVal("", "access_token", access_token);
			}else{
				// Only invalid_request leads to a full token renewal; any other error is thrown and
				// leaves the stored tokens untouched.
				if("invalid_request".equals(json.get("error"))){
					System.out.println("refresh_token过期--重新获取refresh_token,access_token");
					// A successful renewal overwrites both stored tokens, and getAccessToken does
					// not retry the exchange afterwards.
					this.getRefreshToken();
				}else{
					throw new EJBException(json.toString());
				}
			}
		} catch (Exception ex) {
			this.log.writeLog("ERROR", "", "", "ApiCallService", "getAccessToken", ex.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			// The EJBException thrown above is also an Exception, so it is caught here too, logged
			// and wrapped a second time.
			throw new EJBException(error);
		}
	}
	public void getRefreshToken(){
		try{
			String appKey=EntSys.getAlAppKey();
			String appSecret=EntSys.getAlAppSecret();
			String urlHead="https://gw.api.alibaba.com/openapi/";
			String urlPath="param2/1/system.oauth2/postponeToken/"+appKey;
			Map<String, String> params = new HashMap<String, String>();
			String redirect_uri = "http://localhost:12315";
			params.put("client_id", appKey);
			params.put("redirect_uri", redirect_uri);
			params.put("client_secret",appSecret);
			params.put("refresh_token", this.optSesEJB.getOptVal("", "refresh_token"));
			params.put("access_token", this.optSesEJB.getOptVal("", "access_token"));
			String result = callApiTest(urlHead,urlPath, null, params);
			JSONObject json = new JSONObject(result);
			// json.get throws if refresh_token is missing, so an error reply reaches the catch
			// before any token is stored. If only access_token is missing, the new refresh token
			// has already been saved.
			String refresh_token=json.get("refresh_token").toString().trim();
			this.optSesEJB.setOptCurVal("", "refresh_token",refresh_token);
			String access_token=json.get("access_token").toString().trim();
			this.optSesEJB.setOptCurVal("", "access_token", access_token);
		} catch (Exception ex) {
			this.log.writeLog("ERROR", "", "", "ApiCallService", "getRefreshToken", ex.getMessage());
			String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
			throw new EJBException(error);
		}
		
	}
}
