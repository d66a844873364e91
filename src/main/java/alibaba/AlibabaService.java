package alibaba;

import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import enterbean.EntAsp;

import enterepknl.OptSesEJBBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.servlet.jsp.JspWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import salmng.ExceptionHandle;

public class AlibabaService {
    /**
     * Shared error log; each catch block below writes its method name and the exception message
     * here before rethrowing.
     */
    Logger log = new Logger();
    /**
     * Source of stored option values; every request reads its app key, signing secret and current
     * access token from it by key.
     */
    OptSesEJBBean optSesEJB = new OptSesEJBBean();
    /**
     * Used only to refresh the access token after a 401 response; the refreshed token is then read
     * back from the options.
     */
    ApiCallService apical = new ApiCallService();
    /**
     * Persistence layer that saves fetched groups, products and categories and loads products for
     * upload.
     */
    AlibabaDao apcdao = new AlibabaDao();

    /**
     * "goocls" syncs product groups, "goocod" syncs products, and any other value syncs groups
     * first and products only if groups succeeded. Returns "1" when the last response has no
     * error_code, a fixed message for 400 and 403, and otherwise the raw error JSON. Because the
     * method is synchronized, syncs started through the same instance run one after another.
     */
    public synchronized String getAlibaba(String tenantID,String alibaba1){
        String allresponse = "";
        try {
            if("goocls".equals(alibaba1)){
                System.out.println("获取alibaba商品分组列表信息并保存-->开始");
                allresponse = doGoocls(tenantID);
                System.out.println("获取alibaba商品分组列表信息并保存-->结束");
            }else if("goocod".equals(alibaba1)){
            	System.out.println("获取alibaba商品信息并保存-->开始");
                allresponse = doGoocod(tenantID);
                System.out.println("获取alibaba商品信息并保存-->结束");
            }else{
                System.out.println("获取alibaba商品分组列表信息并保存-->开始");
                allresponse = doGoocls(tenantID); 
                System.out.println("获取alibaba商品分组列表信息并保存-->结束");
                // Products are fetched only when the group sync returned no error_code; otherwise
                // the group error flows on to the checks below.
                if(new JSONObject(allresponse).isNull("error_code")){
                    System.out.println("获取alibaba商品信息并保存-->开始");
                    allresponse = doGoocod(tenantID);
                    System.out.println("获取alibaba商品信息并保存-->结束");
                }
            }
            // Any error-free JSON collapses to the plain success marker "1", whichever step
            // produced it. A response that is not JSON throws here and ends in the EJBException
            // below.
            if(new JSONObject(allresponse).isNull("error_code")){
                allresponse = "1";
            }
            if(!"1".equals(allresponse)){
                JSONObject json = new JSONObject(allresponse);
                //错误情况
                if(json.isNull("error_code") != true){
                    String error = json.getString("error_code");
                    //accessToken过期
                    if ("401".equals(error)) {
                        System.out.println("accessToken过期---重新获取accessToken");
                        // On 401 the token is refreshed for the next call, but the 401 error JSON
                        // itself is returned unchanged to the caller.
                        apical.getAccessToken();
                    //签名错误   
                    }else if("400".equals(error)){
                    	System.out.println("alibaba---签名错误");
                    	allresponse = "alibaba---签名错误";
                    //app访问频率超限   
                    }else if("403".equals(error)){
                    	System.out.println("alibaba---app访问频率超限");
                    	allresponse = "alibaba---app访问频率超限";
                    }
                }
            }
            return allresponse;
        } catch (Exception ex) {
            // Every failure, including JSON parse errors and EJBExceptions from the helpers, is
            // logged under this method and rethrown as a new EJBException built from the message.
            System.out.println("ApiCallService.getAlibaba-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "getAlibaba", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //获取alibaba商品分组信息并保存
    private String doGoocls(String tenantID){
        // Syncs the whole product-group tree, starting from a request with groupID -1. Returns
        // either the traversal's last response or a fixed success JSON.
        String allresponse = "";
        try {
            /**设置请求参数**/
            String appKey = optSesEJB.getOptVal("", "albbappkey");
            String appSecret = optSesEJB.getOptVal("", "albbappsecret");
            //默认相对路径param2 版本号
            String urlHead = "https://gw.api.alibaba.com/openapi/";
            String urlPath = "param2/1/com.alibaba.product/alibaba.product.group.getList/" + appKey;

            HashMap params = new HashMap();
            params.put("groupID", "-1");
            params.put("webSite", "alibaba");
            params.put("access_token", optSesEJB.getOptVal("", "access_token"));
            //获取所有数据
            allresponse = getTraversal_Goocls(tenantID,urlHead,urlPath,appSecret,params);
            
            //商品分组列表为空时返回保存成功
            JSONObject json = new JSONObject(allresponse);
            // After a walk that descended, the response checked here is the last one the traversal
            // fetched, not the top-level list. getJSONArray throws when productGroupInfo is
            // absent, which ends in the EJBException below.
            if(json.isNull("error_code") == true){
                JSONArray productGroupInfo = json.getJSONArray("productGroupInfo");
                // An empty group list replaces the raw response with a success JSON whose
                // c_returnName is "1". A non-empty, error-free list is returned as fetched, and
                // getAlibaba treats both as success.
                if(productGroupInfo.length() == 0){
                    allresponse = "{\"c_returnName\":\"1\",\"c_returnValue\":\"商品分组列表信息保存成功\"}";
                }
            }
           
            return allresponse;
        } catch (Exception ex) {
            System.out.println("ApiCallService.doGoocls-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "doGoocls", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    //获取所有商品分组信息数据
    private String getTraversal_Goocls(String tenantID,String urlHead,String urlPath,String appSecretKey,HashMap params){
        // Depth-first walk: fetch the groups under params' groupID, save them, then recurse into
        // each group's id. The returned string is the response of the last request made, so an
        // error_code in it means the walk stopped early.
        String allresponse = "";
        try {
            allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
            JSONObject json = new JSONObject(allresponse);
            //正常无错误
            if(json.isNull("error_code") == true){
                // Children are visited only when the DAO reports that the save succeeded; a false
                // result returns this level's response without descending.
                boolean boon = apcdao.insertGoocls(tenantID, json);
                if(boon == true){
                    JSONArray productGroupInfo = json.getJSONArray("productGroupInfo");
                    for (int i = 0; i < productGroupInfo.length(); i++){
                        JSONObject jsons = productGroupInfo.getJSONObject(i);
                        String id = jsons.getString("id");
                        //编历当前商品分组下面是否有子商品分组有就继续获取数据
                        params.remove("groupID");
                        // The shared map is overwritten before each child request. A recursive
                        // call leaves groupID pointing at its own last child, so the key is reset
                        // on every iteration rather than once.
                        params.put("groupID", id);
                        allresponse =  getTraversal_Goocls(tenantID,urlHead,urlPath,appSecretKey,params);
                        // The first error from any descendant also stops the remaining siblings
                        // and is passed straight up to doGoocls.
                        if(new JSONObject(allresponse).isNull("error_code") != true){
                            break;
                        }
                    }
                }
            //错误情况
            }else{
                String error = json.getString("error_code");
                //accessToken过期
                if ("401".equals(error)) {
                    // A 401 refreshes the token and stores it in the shared map, so every later
                    // request in this walk uses it, then repeats the same request by recursion.
                    // Other error codes are returned as they are.
                    System.out.println("accessToken过期---重新获取accessToken");
                    apical.getAccessToken();
                    OptSesEJBBean optSesEJB = new OptSesEJBBean();
                    // The new token is read back through a fresh option bean after the refresh.
                    String	accessToken = optSesEJB.getOptVal("", "access_token");
                    params.remove("access_token");
                    params.put("access_token", accessToken);
                    allresponse = getTraversal_Goocls(tenantID,urlHead,urlPath,appSecretKey,params);
                }
            }
            return allresponse;
        } catch (JSONException ex) {
            // Only JSONException is caught here; other runtime exceptions reach the caller's
            // catch.
            System.out.println("ApiCallService.getTraversal_Goocls-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "getTraversal_Goocls", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //获取alibaba商品信息并保存
    private String doGoocod(String tenantID){
        // Syncs every product page, starting at page 1 with 20 items per page and categoryID -1.
        // Any error-free final response becomes a fixed success JSON with c_returnName "1".
        String allresponse = "";
        try {
            String appKey = optSesEJB.getOptVal("", "albbappkey");
            String appSecret = optSesEJB.getOptVal("", "albbappsecret");
            String urlHead = "https://gw.api.alibaba.com/openapi/";
            String urlPath = "param2/1/com.alibaba.product/alibaba.product.getList/" + appKey;

            HashMap params = new HashMap();
            params.put("categoryID", "-1");
            params.put("pageNo", "1");
            params.put("pageSize", "20");
            params.put("webSite", "alibaba");
            params.put("access_token", optSesEJB.getOptVal("", "access_token"));
            allresponse = getTraversal_Goocod(tenantID,urlHead,urlPath,appSecret,params);
            JSONObject json = new JSONObject(allresponse);
            //正常无错误
            if(json.isNull("error_code") == true){
                allresponse = "{\"c_returnName\":\"1\",\"c_returnValue\":\"商品信息保存成功\"}";
            }
            
            return allresponse;
        } catch (Exception ex) {
            // This catch also receives the ArithmeticException or NumberFormatException that the
            // paging arithmetic in the traversal can raise, for example with pageSize "0".
            System.out.println("ApiCallService.doGoocod-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "doGoocod", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    //获取所有商品信息数据
    private String getTraversal_Goocod(String tenantID,String urlHead,String urlPath,String appSecretKey,HashMap params){
        // Uses the first page's count, currentPage and pageSize to work out how many pages exist,
        // then fetches and saves each page through getTraversal_GoocodAll. The page-1 response
        // here supplies only those numbers, so page 1 is requested again inside the loop and saved
        // there.
        String allresponse = "";
        try {
            allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
            JSONObject json = new JSONObject(allresponse);
            //正常无错误
            if(json.isNull("error_code") == true){
                String count = json.getString("count");//返回数据的总数
                String currentPage = json.getString("currentPage");//当前页数
                String pageSize = json.getString("pageSize");//每页显示的数量
                // The page count is the ceiling of count/pageSize: integer division truncates, and
                // the float quotient shows whether a remainder was dropped. Example: count 45 and
                // pageSize 20 give icount 2 and fcount 2.25, so icount becomes 3; count 40 gives 2
                // and 2.0, so it stays 2.
                float fcount = Float.parseFloat(count)/Float.parseFloat(pageSize);
                int icount = Integer.parseInt(count)/Integer.parseInt(pageSize);
                //不足一页的向上取整
                if(icount < fcount){
                    icount = icount + 1;
                }
                System.out.println("获取alibaba商品信息并保存-->共" + String.valueOf(icount) + "组数据,每组20条");
                // Pages run from currentPage up to icount inclusive, so with count 45 pages 1, 2
                // and 3 are saved. With count 0, icount is 0, no page is fetched, and the
                // error-free first response is the result.
                for(int i=Integer.parseInt(currentPage);i<icount + 1;i++){
                    // pageNo is the only key changed per page; the same map carries any refreshed
                    // token into later pages.
                    params.remove("pageNo");
                    params.put("pageNo", String.valueOf(i));
                    allresponse = getTraversal_GoocodAll(tenantID,urlHead,urlPath,appSecretKey,params);
                    System.out.println("获取alibaba商品信息并保存-->第" + String.valueOf(i) + "组");
                    // A page that still ends in an error stops the paging, and that error becomes
                    // the result.
                    if(new JSONObject(allresponse).isNull("error_code") != true){
                        break;
                    }
                }
            //错误情况
            }else{
                String error = json.getString("error_code");
                //accessToken过期
                if ("401".equals(error)) {
                    // After a 401 the token is refreshed and page 1 is fetched once more, then the
                    // same paging runs. This second response is read without an error check, so if
                    // it has no count key, getString raises JSONException and the call ends in the
                    // EJBException below.
                    System.out.println("accessToken过期---重新获取accessToken");
                    apical.getAccessToken();
                    OptSesEJBBean optSesEJB = new OptSesEJBBean();
                    String	accessToken = optSesEJB.getOptVal("", "access_token");
                    params.remove("access_token");
                    params.put("access_token", accessToken);
                    allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
                    json = new JSONObject(allresponse);
                    String count = json.getString("count");//返回数据的总数
                    String currentPage = json.getString("currentPage");//当前页数
                    String pageSize = json.getString("pageSize");//每页显示的数量
                    float fcount = Float.parseFloat(count)/Float.parseFloat(pageSize);
                    int icount = Integer.parseInt(count)/Integer.parseInt(pageSize);
                    //不足一页的向上取整
                    if(icount < fcount){
                        icount = icount + 1;
                    }
                    for(int i=Integer.parseInt(currentPage);i<icount + 1;i++){
                        params.remove("pageNo");
                        params.put("pageNo", String.valueOf(i));
                        allresponse = getTraversal_GoocodAll(tenantID,urlHead,urlPath,appSecretKey,params); 
                        System.out.println("获取alibaba商品信息并保存-->第" + String.valueOf(i) + "组");
                        if(new JSONObject(allresponse).isNull("error_code") != true){
                            break;
                        }
                    }
                }
            }
            return allresponse;
        } catch (JSONException ex) {
            System.out.println("ApiCallService.getTraversal_Goocod-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "getTraversal_Goocod", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    //一组数据一组数据的获取并保存 
    private String getTraversal_GoocodAll(String tenantID,String urlHead,String urlPath,String appSecretKey,HashMap params){
        // Fetches the single page named by params' pageNo and saves its products through
        // insertGoocod. The raw response is returned so that the paging loop can stop on an
        // error_code.
        String allresponse = "";
        boolean boon = false;
        try {
            allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
            JSONObject json = new JSONObject(allresponse);
            //正常无错误
            if(json.isNull("error_code") == true){
                boon = apcdao.insertGoocod(tenantID, json);
            //错误情况
            }else{
                String error = json.getString("error_code");
                //accessToken过期
                if ("401".equals(error)) {
                    // A 401 refreshes the token into the shared map and repeats the same page by
                    // recursion, so the retried page is saved if it succeeds.
                    System.out.println("accessToken过期---重新获取accessToken");
                    apical.getAccessToken();
                    OptSesEJBBean optSesEJB = new OptSesEJBBean();
                    String	accessToken = optSesEJB.getOptVal("", "access_token");
                    params.remove("access_token");
                    params.put("access_token", accessToken);
                    allresponse = getTraversal_GoocodAll(tenantID,urlHead,urlPath,appSecretKey,params);
                }
            }
            return allresponse;
        } catch (JSONException ex) {
            System.out.println("ApiCallService.getTraversal_GoocodAll-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "getTraversal_GoocodAll", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //获取alibaba国际站类别信息并保存
    public boolean doInsertCategoryID(String tenantID){
        // Imports the category tree only when getCategoryIDFalg returns false; when it returns
        // true, the method returns true without making any request. The tree is flattened into
        // categoryIDlist and saved in one doUpdateCategory call tagged "category", whose result is
        // returned.
        boolean falg = false;
        try {
            //得到本地数据库类别是否有值(有值就不做更新)
            falg = apcdao.getCategoryIDFalg(tenantID);
            //本地无数据做更新
            if(falg == false){
            	String appKey = optSesEJB.getOptVal("","albbappkey");
            	String appSecret = optSesEJB.getOptVal("","albbappsecret");//签名密钥
            	String urlHead = "https://gw.api.alibaba.com/openapi/";//请求路径
            	String urlPath = "param2/1/com.alibaba.product/alibaba.category.get/" + appKey;//请求路径    		
		            HashMap params = new HashMap();
		            // categoryID 0 requests the top level; each child is later requested by its
		            // own id in getAlibabaCategoryID.
		            params.put("categoryID", "0");
		            params.put("webSite", "alibaba");
		            params.put("access_token",this.optSesEJB.getOptVal("", "access_token"));//accessToken
		            // Flat list with four entries per category, in the order inner number, name,
		            // category id, leaf flag, matching the column names noted beside each add.
		            ArrayList categoryIDlist = new ArrayList();
		            String Clsinnnum = "";
		            String allresponse = ApiCallService.callApiTest(urlHead, urlPath, appSecret, params);
		            JSONObject json = new JSONObject(allresponse);
		            //正常无错误
		            if(json.isNull("error_code") == true){
		                JSONArray categoryInfo = json.getJSONArray("categoryInfo");
		                // Each category at this level gets a position-based inner number, and any
		                // category with childIDs has its subtree appended right after it. The list
		                // therefore ends up in depth-first order, with each parent before its
		                // children.
		                for(int i=0;i<categoryInfo.length();i++){
		                    JSONObject jsons = categoryInfo.getJSONObject(i);
		                    boolean isLeaf = false;
		                    if(jsons.isNull("isLeaf") != true){
		                        isLeaf = jsons.getBoolean("isLeaf");
		                    }
		                    String level = "";
		                    if(jsons.isNull("level") != true){
		                        level = jsons.getString("level");
		                    }
		                    String categoryID = "";
		                    if(jsons.isNull("categoryID") != true){
		                         categoryID = jsons.getString("categoryID");
		                    }
		                    String name = "";
		                    if(jsons.isNull("name") != true){
		                         name = jsons.getString("name");
		                    }
		                  //第一级，名称默认为”目录”
		                   if(i == 0){
		                       // Only the entry at index 0 of the top-level array has its name
		                       // replaced by the fixed label. The others keep the remote name, or
		                       // an empty string when name is null.
		                       name = "目录";
		                   }
		                   // The inner number is the 1-based position, left-padded to four digits:
		                   // index 0 gives "0001", index 11 gives "0012" and index 499 gives
		                   // "0500". From 10000 upward no branch matches, and the previous value
		                   // is reused.
		                   if(i + 1 < 10){
		                       Clsinnnum = "000" + String.valueOf((i + 1));
		                   }else if(i + 1 < 100){
		                       Clsinnnum = "00" + String.valueOf((i + 1));
		                   }else if(i + 1 < 1000){
		                       Clsinnnum = "0" + String.valueOf((i + 1));
		                   }else if(i + 1 < 10000){
		                       Clsinnnum = String.valueOf((i + 1));
		                   }
		                   categoryIDlist.add(Clsinnnum);//c_clsinnnum
		                   categoryIDlist.add(name);//c_clsnam
		                   categoryIDlist.add(categoryID);//c_clsnum
		                   // Leaf categories are flagged "Y" and others "N"; a null isLeaf counts
		                   // as not a leaf.
		                   if(isLeaf == true){
		                       categoryIDlist.add("Y");
		                   }else{
		                       categoryIDlist.add("N");
		                   }
		                   //判断是否有下一级
		                   if(jsons.isNull("childIDs") != true){
		                       JSONArray childIDs = jsons.getJSONArray("childIDs");
		                       if(childIDs.length() > 0){
		                           // The parent's inner number is passed so that children take it
		                           // as a prefix. The returned list is the same object with the
		                           // subtree appended.
		                           categoryIDlist = getAlibabaCategoryID(tenantID,urlHead,urlPath,appSecret,params,Clsinnnum,categoryIDlist,childIDs);
		                       }
		                   }
		                    
		                }
		            //错误情况
		            }else{
		                String error = json.getString("error_code");
		                //accessToken过期
		                if ("401".equals(error)) {
		                    // On 401 the token is refreshed, the top-level request is repeated
		                    // once and the result is flattened exactly as in the branch above. Any
		                    // other error code leaves the list empty.
		                    System.out.println("accessToken过期---重新获取accessToken");
		                    this.apical.getAccessToken();
		                    OptSesEJBBean optSesEJB = new OptSesEJBBean();
		                    String	accessToken = optSesEJB.getOptVal("", "access_token");
		                    params.remove("access_token");
		                    params.put("access_token", accessToken);
		                    allresponse = ApiCallService.callApiTest(urlHead, urlPath, appSecret, params);
		                    json = new JSONObject(allresponse);
		                    //正常无错误
      		              if(json.isNull("error_code") == true){
      		                    JSONArray categoryInfo = json.getJSONArray("categoryInfo");
      		                    for(int i=0;i<categoryInfo.length();i++){
      		                        JSONObject jsons = categoryInfo.getJSONObject(i);
      		                        boolean isLeaf = false;
      		                        if(jsons.isNull("isLeaf") != true){
      		                            isLeaf = jsons.getBoolean("isLeaf");
      		                        }
      		                        String level = "";
      		                        if(jsons.isNull("level") != true){
      		                            level = jsons.getString("level");
      		                        }
      		                        String categoryID = "";
      		                        if(jsons.isNull("categoryID") != true){
      		                             categoryID = jsons.getString("categoryID");
      		                        }
      		                        String name = "";
      		                        if(jsons.isNull("name") != true){
      		                             name = jsons.getString("name");
      		                        }
      		                      //第一级，名称默认为”目录”
      		                       if(i == 0){
      		                           name = "目录";
      		                       }
      		                       if(i + 1 < 10){
      		                           Clsinnnum = "000" + String.valueOf((i + 1));
      		                       }else if(i + 1 < 100){
      		                           Clsinnnum = "00" + String.valueOf((i + 1));
      		                       }else if(i + 1 < 1000){
      		                           Clsinnnum = "0" + String.valueOf((i + 1));
      		                       }else if(i + 1 < 10000){
      		                           Clsinnnum = String.valueOf((i + 1));
      		                       }
      		                       categoryIDlist.add(Clsinnnum);//c_clsinnnum
      		                       categoryIDlist.add(name);//c_clsnam
      		                       categoryIDlist.add(categoryID);//c_clsnum
      		                       if(isLeaf == true){
      		                           categoryIDlist.add("Y");
      		                       }else{
      		                           categoryIDlist.add("N");
      		                       }
      		                       //判断是否有下一级
      		                       if(jsons.isNull("childIDs") != true){
      		                           JSONArray childIDs = jsons.getJSONArray("childIDs");
      		                           if(childIDs.length() > 0){
      		                               categoryIDlist = getAlibabaCategoryID(tenantID,urlHead,urlPath,appSecret,params,Clsinnnum,categoryIDlist,childIDs);
      		                           }
      		                       }
      		                        
      		                    }
  		                }
		                }
		            }
		            // Runs after either branch, so an error other than 401 leads to saving an
		            // empty list.
		            falg = apcdao.doUpdateCategory(categoryIDlist,"category",tenantID);
		            //保存失败
		            if(falg == false){
		                System.out.println("alibaba---保存alibaba国际站的类目信息到本地出错");
		            }
            }
            return falg;
        } catch (Exception ex) {
            // Any exception, including EJBExceptions raised by getAlibabaCategoryID, is logged and
            // rethrown as a new EJBException.
            this.log.writeLog("ERROR", "", "", "ApiCallService", 
                        "doInsertCategoryID", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //获取alibaba商品分组信息并保存
    public boolean doInsertGroupID(String tenantID){
        // Builds the full product-group tree as a flat list, starting from groupID -1, and saves
        // it with doUpdateCategory tagged "group", returning the DAO's result.
        boolean falg = false;
        try {
            String appKey = this.optSesEJB.getOptVal("", "albbappkey");
            String appSecret = this.optSesEJB.getOptVal("", "albbappsecret");
            //默认相对路径param2 版本号
            String urlHead = "https://gw.api.alibaba.com/openapi/";//请求路径
            String urlPath = "param2/1/com.alibaba.product/alibaba.product.group.getList/" + appKey;//请求路径    
            HashMap params = new HashMap();
            params.put("groupID", "-1");
            params.put("webSite", "alibaba");
            params.put("access_token",this.optSesEJB.getOptVal("", "access_token"));
            ArrayList list = new ArrayList();
            // Passing "" as the prefix gives top-level groups plain four-digit inner numbers such
            // as "0001".
            ArrayList groupIDlist = this.getAlibabaGroupID(tenantID,urlHead,urlPath,appSecret,params,"",list);
            falg = this.apcdao.doUpdateCategory(groupIDlist, "group", tenantID);
            //保存失败
            if(falg == false){
                System.out.println("alibaba---保存alibaba国际站的类别信息到本地出错");
            }
            return falg;
        } catch (Exception ex) {
            // The log entry records the method name as doInsertCategoryList, so errors from this
            // method appear under that name.
            this.log.writeLog("ERROR", "", "", "ApiCallService", 
                        "doInsertCategoryList", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //获取alibaba类目信息
    private ArrayList getAlibabaCategoryID(String tenantID,String urlHead,String urlPath,String appSecretKey, 
                                           HashMap params, String Clsinnnum, ArrayList list,JSONArray childIDs){
        // Requests each child category id in turn and appends one four-entry record per child,
        // taking only the first entry of the returned categoryInfo, then recurses into that
        // entry's childIDs. Clsinnnum is this call's own copy, so changes here never reach the
        // caller's value.
        String allresponse = "";
        try {
            for(int i=0;i<childIDs.length();i++){
                String id = childIDs.getString(i);
                // The shared map's categoryID is overwritten for each child. After a recursive
                // call it holds a grandchild's id, so it is set again before every request.
                params.remove("categoryID");
                params.put("categoryID", id);
                allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
                JSONObject json = new JSONObject(allresponse);
                //正常无错误
                if(json.isNull("error_code") == true){
                    JSONArray categoryInfo = json.getJSONArray("categoryInfo");
                    // An empty categoryInfo adds no record for this child.
                    if(categoryInfo.length() > 0){
                        JSONObject jsons = categoryInfo.getJSONObject(0);
                        boolean isLeaf = false;
                        if(jsons.isNull("isLeaf") != true){
                            isLeaf = jsons.getBoolean("isLeaf");
                        }
                        String level = "";
                        if(jsons.isNull("level") != true){
                            level = jsons.getString("level");
                        }
                        String categoryID = "";
                        if(jsons.isNull("categoryID") != true){
                            categoryID = jsons.getString("categoryID");
                        }
                        String name = "";
                        if(jsons.isNull("name") != true){
                            name = jsons.getString("name");
                        }
                        // The first child appends four digits to the parent's number, and each
                        // later child swaps those last four digits for its own position. Example:
                        // parent "0003" gives "00030001" at index 0, "00030002" at index 1 and
                        // "00030010" at index 9, so every level adds four digits.
                        if(i + 1 == 1){
                           Clsinnnum = Clsinnnum + "000" + String.valueOf((i + 1));
                       }else if(i + 1 < 10){
                           Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "000" + String.valueOf((i + 1));
                       }else if(i + 1 < 100){
                           Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "00" + String.valueOf((i + 1));
                       }else if(i + 1 < 1000){
                           Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "0" + String.valueOf((i + 1));
                       }else if(i + 1 < 10000){
                           Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + String.valueOf((i + 1));
                       }
                       list.add(Clsinnnum);//c_clsinnnum
                       list.add(name);//c_clsnam
                       list.add(categoryID);//c_clsnum
                       if(isLeaf == true){
                           list.add("Y");
                       }else{
                           list.add("N");
                       }
                       //判断是否有子分组
                       if(jsons.isNull("childIDs") != true){
                           JSONArray childIDes = jsons.getJSONArray("childIDs");
                           if(childIDes.length() > 0){
                               // The recursion passes this child's full number, so its children
                               // get numbers such as "000300020001".
                               list = getAlibabaCategoryID(tenantID,urlHead,urlPath,appSecretKey,params,Clsinnnum,list,childIDes);
                           }
                       }
                        
                    }
                //错误情况
                }else{
                    String error = json.getString("error_code");
                    //accessToken过期
                    if ("401".equals(error)) {
                        // On 401 the token is refreshed, this child is requested once more and
                        // handled as in the branch above. A second failure adds nothing for this
                        // child, and any other error code also skips it.
                        System.out.println("accessToken过期---重新获取accessToken");
                        apical.getAccessToken();
                        OptSesEJBBean optSesEJB = new OptSesEJBBean();
                        String	accessToken = optSesEJB.getOptVal("", "access_token");
                        params.remove("access_token");
                        params.put("access_token", accessToken);
                        allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
                        json = new JSONObject(allresponse);
                        //正常无错误
                        if(json.isNull("error_code") == true){
                            JSONArray categoryInfo = json.getJSONArray("categoryInfo");
                            if(categoryInfo.length() > 0){
                                JSONObject jsons = categoryInfo.getJSONObject(0);
                                boolean isLeaf = false;
                                if(jsons.isNull("isLeaf") != true){
                                    isLeaf = jsons.getBoolean("isLeaf");
                                }
                                String level = "";
                                if(jsons.isNull("level") != true){
                                    level = jsons.getString("level");
                                }
                                String categoryID = "";
                                if(jsons.isNull("categoryID") != true){
                                    categoryID = jsons.getString("categoryID");
                                }
                                String name = "";
                                if(jsons.isNull("name") != true){
                                    name = jsons.getString("name");
                                }
                                if(i + 1 == 1){
                                    Clsinnnum = Clsinnnum + "000" + String.valueOf((i + 1));
                                }else if(i + 1 < 10){
                                    Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "000" + String.valueOf((i + 1));
                                }else if(i + 1 < 100){
                                    Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "00" + String.valueOf((i + 1));
                                }else if(i + 1 < 1000){
                                    Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "0" + String.valueOf((i + 1));
                                }else if(i + 1 < 10000){
                                    Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + String.valueOf((i + 1));
                                }
                                list.add(Clsinnnum);//c_clsinnnum
                                list.add(name);//c_clsnam
                                list.add(categoryID);//c_clsnum
                                if(isLeaf == true){
                                    list.add("Y");
                                }else{
                                    list.add("N");
                                }
                                //判断是否有子分组
                                if(jsons.isNull("childIDs") != true){
                                    JSONArray childIDes = jsons.getJSONArray("childIDs");
                                    if(childIDes.length() > 0){
                                        list = getAlibabaCategoryID(tenantID,urlHead,urlPath,appSecretKey,params,Clsinnnum,list,childIDes);
                                    }
                                }
                                 
                             }
                        }
                    }
                }
            }
            return list;
        } catch (JSONException ex) {
            // Only JSON errors are caught here; they are logged under this method and rethrown as
            // an EJBException that aborts the whole category import.
            System.out.println("ApiCallService.getAlibabaCategoryID-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "getAlibabaCategoryID", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //获取alibaba商品分组信息
    private ArrayList getAlibabaGroupID(String tenantID,String urlHead,String urlPath,String appSecretKey, 
                                           HashMap params, String Clsinnnum, ArrayList list){
        // Depth-first walk over product groups: each group under params' groupID is appended as
        // inner number, name, id and the constant "Y". A request is then made for that group's own
        // children, so every leaf group also costs one request that returns an empty list.
        String allresponse = "";
        try {
            allresponse = ApiCallService.callApiTest(urlHead,urlPath,appSecretKey,params);
            JSONObject json = new JSONObject(allresponse);
            //正常无错误
            if(json.isNull("error_code") == true){
                JSONArray productGroupInfo = json.getJSONArray("productGroupInfo");
                for (int i = 0; i < productGroupInfo.length(); i++){
                    JSONObject jsons = productGroupInfo.getJSONObject(i);
                    // getString throws JSONException when id, parentID or name is absent, which
                    // aborts the whole walk through the catch below.
                    String id = jsons.getString("id");//商品组编号
                    String parentID = jsons.getString("parentID");//父商品组ID
                    String name = jsons.getString("name");//组名称
                    
                    // Numbering works as in getAlibabaCategoryID: with prefix "" the first group
                    // gets "0001", and under "0002" the third child becomes "00020003".
                    if(i + 1 == 1){
                      Clsinnnum = Clsinnnum + "000" + String.valueOf((i + 1));
                    }else if(i + 1 < 10){
                      Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "000" + String.valueOf((i + 1));
                    }else if(i + 1 < 100){
                      Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "00" + String.valueOf((i + 1));
                    }else if(i + 1 < 1000){
                      Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + "0" + String.valueOf((i + 1));
                    }else if(i + 1 < 10000){
                      Clsinnnum = Clsinnnum.substring(0, Clsinnnum.length() - 4) + String.valueOf((i + 1));
                    }
                    list.add(Clsinnnum);
                    list.add(name);
                    list.add(id);
                    // Groups always carry "Y" in the slot that categories use for their leaf flag.
                    list.add("Y");
                    //编历当前商品分组下面是否有子商品分组有就继续获取数据
                    params.remove("groupID");
                    // groupID is rewritten before each recursion, because the nested walk leaves
                    // it set to its own last id.
                    params.put("groupID", id);
                    list = getAlibabaGroupID(tenantID,urlHead,urlPath,appSecretKey,params,Clsinnnum,list);
                }
            //错误情况
            }else{
                String error = json.getString("error_code");
                //accessToken过期
                if ("401".equals(error)) {
                    // A 401 refreshes the token and repeats this level by recursion with the same
                    // prefix. Other errors return the list as built so far.
                    System.out.println("accessToken过期---重新获取accessToken");
                    apical.getAccessToken();
                    OptSesEJBBean optSesEJB = new OptSesEJBBean();
                    String	accessToken = optSesEJB.getOptVal("", "access_token");
                    params.remove("access_token");
                    params.put("access_token", accessToken);
                    list = getAlibabaGroupID(tenantID,urlHead,urlPath,appSecretKey,params,Clsinnnum,list);
                }
            }
            return list;
        } catch (JSONException ex) {
            System.out.println("ApiCallService.getAlibabaGroupID-->allresponse:" + allresponse);
            log.writeLog("ERROR", "", "", "ApiCallService", 
                        "getAlibabaGroupID", ex.getMessage());
            String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }

    }
    
    //显示本地alibaba类目信息
    public Vector getAlibabaCategorylist(String tenantID,String judgment){
      // Loads the stored tree rows whose c_judgment matches and returns them as a flat Vector of
      // four entries per row. The entries are reordered to inner number, name, id, flag, the
      // layout that showing4param consumes.
      Vector vct_source = new Vector();
      DBManipulation1 dbManipulation = null;
      ArrayList al_Tmp = new ArrayList();
      ArrayList al_Tmp2 = new ArrayList();
      String strSql = "";
      String clsnam = "";
      ArrayList categoryIDlist = new ArrayList();
      try {
          dbManipulation = new DBManipulation1("usr",tenantID);
          //单引号转义，防止拼接SQL被注入
          String safeJudgment = judgment == null ? null : judgment.replace("'", "''");
          strSql = "select c_clsnum,c_clsnam,c_clsinnnum,c_openflag from tba_goocod_category where c_judgment='" + safeJudgment + "'";
          // Each row is read as an ArrayList in select order: index 0 is c_clsnum, 1 is c_clsnam,
          // 2 is c_clsinnnum and 3 is c_openflag.
          al_Tmp = dbManipulation.execSQL(strSql,4);
          for (Iterator it = al_Tmp.iterator(); it.hasNext(); ) {
            al_Tmp2 = (ArrayList)it.next();
            // Entries are appended in the order inner number, name, id, flag, the same order in
            // which the import code builds the lists it saves.
            vct_source.add(al_Tmp2.get(2).toString().trim());
            clsnam = al_Tmp2.get(1).toString().trim();
            if (clsnam != null)
            {
                // Names pass through Utils.specialChar before they reach the page.
                clsnam = Utils.specialChar(clsnam);
            }
            vct_source.add(clsnam);
            vct_source.add(al_Tmp2.get(0).toString().trim());
            vct_source.add(al_Tmp2.get(3).toString().trim());
          }
        return vct_source;
      } catch (Exception ex) {
        this.log.writeLog("ERROR", "", "", "ApiCallService", 
                    "getAlibabaCategoryIDlist", ex.getMessage());
        String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
        throw new EJBException(error);
      } finally {
        try{
          // disConnect runs on every exit. The empty catch also absorbs the NullPointerException
          // raised when the connection object was never created.
          dbManipulation.disConnect();
        }catch(Exception e){}
        
      }

    }
    
    //json对特殊符号的处理
    //参数:str 要处理的字符串
    private String doSpecial(String str){
        // Escapes quote, backslash, forward slash and the short-form control characters with a
        // backslash, so a"b/c becomes a\"b\/c. Other control characters are copied unchanged.
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < str.length(); i++){
            char c = str.charAt(i);
            switch(c){
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    //上传商品至alibaba国际站
    public String doUploadAlibaba(String tenantID,String categoryID,String groupID,String goonums){
        // Checks every product selected by goonums before anything is uploaded. The name (c_ex2)
        // must be non-empty, free of CJK and full-width characters and at most 128 characters
        // long, and the first listed image file must exist on disk. Only when every check passes
        // is the whole list handed to the DAO with the chosen category and group; otherwise a
        // failure message followed by a closing prompt is returned.
        String streturn = "";
        try {
            String goocod_value = "c_goonum,c_ex2,c_gooimg";
            // Columns come back in the order named here, so each row holds goonum, name and image
            // list at indexes 0 to 2.
            ArrayList list = this.apcdao.getGoocod(tenantID,goonums,goocod_value);
            boolean boon = true;
            for(int i=0;i<list.size();i++){
                ArrayList arraylist = (ArrayList) list.get(i);
                String c_goonum = arraylist.get(0).toString();
                String c_ex2 = arraylist.get(1).toString();
                String c_gooimg = arraylist.get(2).toString();
                //验证商品名称不能为空
                if(!("".equals(c_ex2)) && c_ex2 != null){
                    char[] ch=c_ex2.toCharArray();
                    for(int j=0;j<ch.length;j++)   
                    {   
                        char c=ch[j];   
                        Character.UnicodeBlock ub=Character.UnicodeBlock.of(c);    
                        // Any character from the CJK ideograph blocks, CJK punctuation, half- and
                        // full-width forms or general punctuation rejects the name. General
                        // punctuation also covers characters such as curly quotes and the en dash.
                        if(ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS   
                                ||ub==Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS   
                                ||ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A   
                                ||ub==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B   
                                ||ub==Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION   
                                ||ub==Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS  
                                ||ub==Character.UnicodeBlock.GENERAL_PUNCTUATION){
                            streturn = "产品代码为" + c_goonum + "的产品的产品名称不能有中文;";
                            boon = false;
                            break;
                        }
                    }   
                  // The length counts Java chars, so a 129-character name is rejected.
                  if(c_ex2.length() > 128){
                      streturn = "产品代码为" + c_goonum +"的产品名称长度不能超过128个字节;";
                      boon = false;
                      break;
                  }
                }else{
                    streturn = "产品代码为" + c_goonum + "的产品名称不能为空;";
                    boon = false;
                    break;
                }
                //验证商品图片不能为空
                if(!(("").equals(c_gooimg)) && c_gooimg != null){
                    //因为可能商品有多张图片以[;]隔开取第一个
                    if(c_gooimg.indexOf(";") != -1){
                        // Only the first image of a list such as "a.jpg;b.jpg" is checked, here
                        // "a.jpg".
                        c_gooimg = c_gooimg.substring(0,c_gooimg.indexOf(";"));
                    }
                    //判断存在不存在
                    String entsoftpath = EntAsp.getEntsoftPath(tenantID);
                    if (entsoftpath == null)
                    {
                        entsoftpath = "";
                    }
                    else
                    {
                        entsoftpath = entsoftpath.trim();
                    }
                    // The image is looked up under the tenant's install path, in
                    // goocodimg/<product number>/<image file>. A null install path leaves a path
                    // relative to the working directory.
                    String imageUrl = entsoftpath + "Entsoft/enterdoc.war/goocodimg/" + c_goonum + "/" + c_gooimg;
                    File file = new File(imageUrl);
                    if(!file.exists()){
                        streturn = "产品代码为" + c_goonum +"的产品图片文件夹中不存在;";
                        boon = false;
                        break;
                    }
                }else{
                    streturn = "产品代码为" + c_goonum +"的产品图片不能为空;";
                    boon = false;
                    break;
                }
            }
            //所有产品信息验证没问题就插入数据
            if(boon){
                // A single failed check blocks the upload of every selected product.
                streturn = this.apcdao.doUploadAlibaba(tenantID,categoryID,groupID,list);
            }else{
                streturn += "请重新编辑好所有要上传的产品信息再上传!";
            }
            return streturn;
            
        } catch (Exception ex) {
            System.out.println("ApiCallService.doUploadAlibaba-->strJson:" + streturn);
            streturn = "-1";
             log.writeLog("ERROR", "", "", "ApiCallService", 
                         "doUploadAlibaba", ex.getMessage());
             String error = ExceptionHandle.exceptionHandle(3, ex.getMessage());
             throw new EJBException(error);
        } 
        
    }
    
    //转义为action脚本中单引号参数的内容(外层为双引号字符串)
    private static String jsActionArg(String str)
    {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < str.length(); i++)
      {
        char c = str.charAt(i);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
            || c == '_' || c == '-' || c == '.' || c == ' ')
        {
          sb.append(c);
        }
        else
        {
          sb.append(String.format("\\\\u%04x", (int) c));
        }
      }
      return sb.toString();
    }
    
    //输出类目树的脚本
    public static void showing4param(JspWriter out, Vector vct_source, String str)
    {
      try
      {
        // A null Vector writes nothing at all, not even the script tags.
        if (vct_source == null)
        {
          return;
        }
        Vector vct_result = new Vector();
        // Each four-entry row gains a fifth entry, the parent's inner number, made by dropping the
        // last four digits. Example: "00030002" gets parent "0003", while a four-digit number such
        // as "0003" gets "" and is added at the tree root.
        for (int i = 0; i < vct_source.size(); i += 4)
        {
          vct_result.add(vct_source.get(i));
          vct_result.add(vct_source.get(i + 1));
          vct_result.add(vct_source.get(i + 2));
          if (vct_source.get(i).toString().trim().length() > 4)
          {
            String tempstr = vct_source.get(i).toString().trim();
            tempstr = tempstr.substring(0, tempstr.length() - 4);
            vct_result.add(tempstr);
          }
          else
          {
            vct_result.add("");
          }
          vct_result.add(vct_source.get(i + 3));
        }
        // Emits a script that builds the tree through SofeeTree, with str as the caption of the
        // root.
        out.println("<script language=\"javascript\" src=\"../js/SofeeTree.js\"></script>");
        out.println("<script language=\"javascript\">");
        out.println("var tree = new SofeeTree('" + str + "',null,null,'../image/root.gif','../image/root.gif');");
        // Clicking the root passes 'root' as id, name and number, with flag N.
        out.println("tree.action=\"javascript:setalibabashow('N','this','root','root','root');\";");
        for (int i = 0; i < vct_result.size(); i += 5)
        {
          String strmothernum = vct_result.get(i).toString().trim();
          String strnam = vct_result.get(i + 1).toString().trim();
          strnam = Utils.specialChar(strnam);
          // strnam is used as the item caption and strnamc inside the click action, where any
          // &#39; entity in the converted name gets two backslashes in front of it.
          String strnamc = strnam.replace("&#39;", "\\\\&#39;");
          // Only the remote id is escaped with jsActionArg; the inner number and flag are written
          // as read.
          String strnum = jsActionArg(vct_result.get(i + 2).toString().trim());
          String strroot = vct_result.get(i + 3).toString().trim();
          String isLeaf = vct_result.get(i + 4).toString().trim();
          if (!strroot.equals(""))
          {
            // Each item becomes a script variable named a_ plus its inner number, for example
            // a_00030002.
            out.println("var a_" + strmothernum + "=new SofeeTreeItem('" + strnam + "');");
            out.println("a_" + strmothernum + ".action=\"javascript:setalibabashow('" + isLeaf + "','this','" + strnum + "','" + strnamc + "','" + strmothernum + "');\";");
            // An item with a parent is attached, through an eval of the built add call, to the
            // object findroot returns for the parent's number.
            out.println("var theRoot=findroot(\"" + strroot + "\");");
            out.println("eval(theRoot+\".add(a_" + vct_result.get(i) + ")\");");
          }
          else
          {
            out.println("var a_" + strmothernum + "=new SofeeTreeItem('" + strnam + "');");
            out.println("a_" + strmothernum + ".action=\"javascript:setalibabashow('" + isLeaf + "','this','" + strnum + "','" + strnamc + "','" + strmothernum + "');\";");
            // Items without a parent number go straight onto the tree root.
            out.println("tree.add(a_" + strmothernum + ");");
          }
        }
        out.println("document.write(tree);");
        out.println("</script>");
      }
      catch (Exception e)
      {
        // Errors are only printed to the console, so any script already written stays in the page.
        System.out.println("The \"ApiCallService.showing4param(out,vct_source,str)\" thow error:" + e.getMessage());
      }
    }
}
