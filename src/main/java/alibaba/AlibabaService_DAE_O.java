/*
 * Syncs products from the Alibaba international site's open API into local storage through
 * AlibabaDao_DAE_O. The constructor loads the app key, secret and stored access token. Each
 * request builds a parameter map with the method name, fixed version, language, format, sign
 * method and timestamp, and passes it with the secret to ApiCallService_DAE_O.callApi.
 * importAlibabaProduct pages through the product list, and getProductAndSave fetches each
 * product's detail, converts its id through getProductIdDecrypt and hands the data to
 * disposeGoocod; importAlibabaProductById first resolves a single id. Results are strings:
 * "success", "7" for throttling, or messages containing "异常", which callers test for.
 */
package alibaba;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.log.Logger;

import enterbean.EntSys;

import enterepknl.OptSesEJBBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 阿里巴巴国际站数据同步服务
 */
public class AlibabaService_DAE_O {
	
	Logger log = new Logger(); // 输出日志实例
	/**
	 * Supplies the stored access token in the constructor.
	 */
	OptSesEJBBean optSesEJB = new OptSesEJBBean();
	AlibabaDao_DAE_O aliDao = new AlibabaDao_DAE_O();
	private String url ="";
	private String appKey = "";
	private String appSecret = "";
	private String accessToken = "";
	private String v = "";
	private String language = "";
	private String format = "";
	private String signMethod = "";
	public AlibabaService_DAE_O() {
		appKey = EntSys.getAlAppKey();
		appSecret = EntSys.getAlAppSecret();
		// The token is read once per instance, so a changed token takes effect only in a new
		// instance.
		accessToken = optSesEJB.getOptVal("","access_token");
		v = "2.0";
		language = "ENGLISH";
		format = "json";
		signMethod = "hmac";
		url = "https://gw.api.taobao.com/router/rest";
	}
	
	
	/**
	 * 批量同步阿里巴巴国际站商品
	 * @return 
	 */
	public synchronized String importAlibabaProduct() {
		if(accessToken.equals("")) {
			return "请先配置阿里巴巴国际站信息";
		}
		System.out.println("同步alibaba国际站，开始时间："+new Date());
		// Starting at 1 makes the loop run at least once; the first page then replaces it with the
		// real total.
		int totalItem = 1;
		JSONObject currentProductObject = null;
		try {
			int currentPage = 0;
			int pageSize = 30;
			//商品列表遍历
			while (currentPage * pageSize < totalItem) {
				// Pages are 1-based, so the counter is advanced before the fetch.
				currentPage = currentPage +1;
				currentProductObject = getProductList(pageSize,currentPage);
				// null means callApi threw inside getProductList.
				if(currentProductObject == null) {
					return "执行异常，错误原因：商品列表获取失败";
				}else if(currentProductObject.getJSONObject("error_response") == null){
					// The total is refreshed from every page response.
					totalItem = currentProductObject.getJSONObject("alibaba_icbu_product_list_response").getInteger("total_item");
					JSONArray currentProductArray = currentProductObject.getJSONObject("alibaba_icbu_product_list_response").getJSONObject("products").getJSONArray("alibaba_product_brief_response");
					//本页商品获取
					for(int i = 0 ; i < currentProductArray.size();i++) {
						String productId = currentProductArray.getJSONObject(i).getString("product_id");
						String currentProductResult  = getProductAndSave(productId);
						// Any other failed product stops the whole sync, and products saved
						// earlier stay saved.
						if(!"success".equals(currentProductResult)) {
							//获取商品出现异常，并且因为频繁查询出现无法获取的暂停情况
							if("7".equals(currentProductResult)) {
								// Code 7 means the request was throttled. Waits 30 seconds, as for a
								// throttled page, then decrementing i retries the same product.
								Thread.sleep(30000);
								i = i -1 ;
							}else {
								//获取商品出现异常，最终进行处理
								return  currentProductResult ;
							}
						}
					}
				}else if(currentProductObject.getJSONObject("error_response").getInteger("code") == 7) {
					try {
						Thread.sleep(30000);
						// Decrementing the page makes the next iteration fetch the same page again
						// after the wait.
						currentPage = currentPage - 1;
					} catch (InterruptedException e) {
						log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "importAlibabaProduct",e.getMessage());
						return "执行异常，错误原因："+e;
					}
				}else {
					//商品列表获取出现异常，并且不是因为频繁查询出现无法获取的暂停情况
					return  "执行异常，错误原因： "+currentProductObject.getJSONObject("error_response").toString();
				}
			}
	    }  catch (Exception e) {
			log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "importAlibabaProduct",e.getMessage());
	    	return "执行异常，错误原因："+e;
	    }finally {
	    	System.out.println("同步alibaba国际站，结束时间："+new Date());
	    }
		// Reports the total_item from the API, not a count of products saved.
		return "同步完成，总数量为："+ totalItem;
	}
	
	/**
	 * 通过id同步商品信息
	 * @param id id
	 * @return
	 */
	public synchronized String importAlibabaProductById(String id) {
		if(accessToken.equals("")) {
			return "请先配置阿里巴巴国际站信息";
		}
		if(id.isEmpty()) {
			return "未获取到产品id";
		}
		//id与产品id转换
		String productId = getProductIdbyId(id);
		if(productId.indexOf("异常")>=0) {
			return productId;
		}
		//商品详情获取
		String productResult = getProductAndSave(productId);
		if("success".equals(productResult)) {
			return "success";
		}else {
			return productResult;
		}
	}
	
	/**
	 * 获取商品列表数据
	 * @param pageSize 查询条数
	 * @param currentPage 当前分页
	 * @return
	 */
	private JSONObject getProductList(int pageSize,int currentPage) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();  
	    	params.put("method", "alibaba.icbu.product.list");
	        params.put("app_key", appKey);
	        params.put("v", v);
	        params.put("session", accessToken);
	        params.put("language", language);
	        params.put("format", format);
	        params.put("sign_method",signMethod);
	        // Page numbers are sent as strings because every parameter is a String.
	        params.put("current_page", currentPage+"");//当前页数
	        params.put("page_size", pageSize+"");//每页条数
	        // A new formatter per call avoids sharing SimpleDateFormat, and the timestamp uses the
	        // JVM's default time zone.
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String now = df.format(new Date());
	        params.put("timestamp", now);
			JSONObject productList = ApiCallService_DAE_O.callApi(url, appSecret, params);
			return productList;
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "getProductList",e.getMessage());
		}
		// On any exception the caller receives null and reports a list fetch failure.
		return null;
	}
	
	/**
	 * 商品信息通过阿里巴巴id进行处理和存档
	 * @param productId 阿里巴巴id
	 * @return
	 */
	private String getProductAndSave(String productId) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("method", "alibaba.icbu.product.get");
	        params.put("app_key", appKey);
	        params.put("v", v);
	        params.put("session", accessToken);
	        params.put("language", language);
	        params.put("format", format);
	        params.put("sign_method",signMethod);
	        params.put("product_id", productId);
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String now = df.format(new Date());
	        params.put("timestamp", now);
	        JSONObject currentData = ApiCallService_DAE_O.callApi(url,appSecret, params);
	        // A response without error_response counts as success.
	        if(currentData.getJSONObject("error_response") == null) {
	        	// The id from the API goes through the decrypt method, and the decrypted value
	        	// becomes the local goods number passed to disposeGoocod.
	        	String productIdDecrypt = getProductIdDecrypt(productId);
	        	if(productIdDecrypt.indexOf("异常") >= 0) {
	        		return productIdDecrypt ;
	        	}else {
	        		String importStatus = aliDao.disposeGoocod(currentData,productIdDecrypt);
	        		if(importStatus.indexOf("异常")>=0) {
	        			return importStatus ;
	        		}else {
	        			return "success";
	        		}
	        	}
	        }else {
	        	if(currentData.getJSONObject("error_response").getInteger("code") == 7) {
	        		// "7" marks throttling so the batch caller can wait and retry this product.
	        		return "7";
	        	}else {
	        		return  "执行异常，错误原因： "+currentData.getJSONObject("error_response").toString();
	        	}
	        }
		} catch (Exception e) {
			// Also covers a null response from callApi or a missing key in it.
			log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "getProductAndSave",e.getMessage());
			return  "执行异常，错误原因： "+ e;
		}
	}
	
	/**
	 * 获取解密后的产品ID，用于本地数据库存储
	 * @param productId
	 * @return
	 */
	private String getProductIdDecrypt(String productId) {
		String result = "";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "alibaba.icbu.product.id.decrypt");
        params.put("app_key", appKey);
        params.put("v", v);
        params.put("session", accessToken);
        params.put("language", language);
        params.put("format", format);
        params.put("sign_method",signMethod);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = df.format(new Date());
        params.put("timestamp", now);
        params.put("product_id",productId);
        try {
        	JSONObject currentData = ApiCallService_DAE_O.callApi(url,appSecret, params);
        	if(currentData.getJSONObject("error_response") == null) {
	        		// The decrypted id is read from the id field of the decrypt response.
	        		result = currentData.getJSONObject("alibaba_icbu_product_id_decrypt_response").getString("id");
	        }else {
	        	if(currentData.getJSONObject("error_response").getInteger("code") == 7) {
	        		try {
	    				// On throttling, waits 30 seconds and calls itself again; there is no
	    				// retry limit, so repeated throttling keeps recursing.
	    				Thread.sleep(30000);
	    				result = getProductIdDecrypt(productId);
	    			} catch (InterruptedException e) {
	    				log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "getProductIdDecrypt",e.getMessage());
	    				result = "执行异常，错误原因： "+ e;
	    			}    		
	        	}else {
	        		result = "执行异常，错误原因： "+currentData.getJSONObject("error_response").toString() ;
	        	}
	        }
		}  catch (Exception e) {
			log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "getProductIdDecrypt",e.getMessage());
			result = "执行异常，错误原因： "+ e;
		}
		return result ;
	}
	
	
	/**
	 * 通过id获取产品ID
	 * @param id
	 * @return
	 */
	private String getProductIdbyId(String id) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			// Uses the list method filtered by the "id" parameter to look up a single product.
			params.put("method", "alibaba.icbu.product.list");
	        params.put("app_key", appKey);
	        params.put("v", v);
	        params.put("session", accessToken);
	        params.put("language", language);
	        params.put("format", format);
	        params.put("sign_method",signMethod);
	        params.put("id",id);
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String now = df.format(new Date());
	        params.put("timestamp", now);
			JSONObject productList = ApiCallService_DAE_O.callApi(url, appSecret, params);
			if(productList.getJSONObject("error_response") == null) {
				int totalItem = productList.getJSONObject("alibaba_icbu_product_list_response").getInteger("total_item");
				// Zero matches returns an error string, which the caller detects by its "异常" text.
				if(totalItem == 0) {
					return "执行异常，错误原因： 阿里巴巴国际站中未找到对应产品";
				}
				JSONArray currentProductArray = productList.getJSONObject("alibaba_icbu_product_list_response").getJSONObject("products").getJSONArray("alibaba_product_brief_response");
				//获取单个产品的id，其他的应该不存在
				String productId = currentProductArray.getJSONObject(0).getString("product_id");
				return productId ;
			}else {
				return  "执行异常，错误原因： "+productList.getJSONObject("error_response").toString();
			}
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "AlibabaService_DAE_O", "getProductIdbyId",e.getMessage());
			// Uses getMessage here, whereas the other methods append the whole exception.
			return "执行异常，错误原因： "+e.getMessage();
		}
	}
}
