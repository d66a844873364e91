/*
 * Stores products fetched from the Alibaba international site API in the local tables tba_goocls
 * and tba_goocod, and each database method opens and closes its own DBManipulation1 connection.
 * processingLevel makes sure the 'enter_ali' class row exists. disposeGoocod maps product JSON to
 * columns through getAlibabaInternationalSiteCorrespondingField, which reads a colon-separated
 * mapping file, and then inserts or updates the row for the goods number. Values spliced into SQL
 * pass through escapeSql. importproductImg downloads image URLs into a per-goods folder, and
 * isInsideFolder rejects any path that resolves outside its base folder.
 */
package alibaba;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.db.DBManipulation1;
import common.log.Logger;

import enterbean.EntAsp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 阿里巴巴国际站商品数据的数据库处理
 */
public class AlibabaDao_DAE_O {
	Logger log = new Logger(); // 输出日志实例
	
	/**
	 * 判断是否存在同步分类，不存在的进行添加
	 * @return
	 */
	public boolean processingLevel(){
		boolean result =  false ;
		DBManipulation1 mDBM=null ;
		try {
			mDBM = new DBManipulation1("usr","DBA");
			String sql = "select 1 from tba_goocls where c_clsnum = 'enter_ali'";
			// execSQL returns the matching rows, so an empty list means the class row is absent.
			ArrayList  gooclsArray = mDBM.execSQL(sql, 1);
			if(gooclsArray.size() == 0) {
				sql = "insert into tba_goocls (c_clsnum,c_clsmotnum,c_clsinnnum,c_clsnam,c_shareflag) values ('enter_ali', '', '"+"enter_ali"+"', '阿里巴巴国际站', 'Y' );";
				result = mDBM.execUpdate(sql);
			}else {
				result = true ;
			}
		}catch (Exception e) {
			log.writeLog("ERROR", "", "", "AlibabaDao_DAE_O", "processingLevel", e.getMessage());
		}finally {
			try {
				// If the constructor threw, mDBM is still null here, and the NullPointerException
				// is swallowed by the empty catch.
				mDBM.disConnect() ;
			} catch (Exception  e) {}
		}
		return result ;
	}
	/**
	 * 将product数据转化为商品档案SQL，并执行  ，需要将对应字段进行相应调整
	 * @param productData  商品档案
	 * @param goonum  用于保存的编号
	 * @return
	 */
	public String disposeGoocod(JSONObject productData,String goonum){
		DBManipulation1 mDBM=null ;
		String result = "";
		String sql = "";
		String oldGooimg = "";
		try {
			mDBM = new DBManipulation1("usr","DBA");
			// Expects the wrapper of the product.get response; a missing key throws
			// NullPointerException, which is caught below and returned as an error string.
			JSONObject product = productData.getJSONObject("alibaba_icbu_product_get_response").getJSONObject("product");
			// The two lists are parallel: index i in "enter" is a local column and index i in
			// "ali" is the value taken from the product.
			HashMap<String,ArrayList<String>> correspondingField = getAlibabaInternationalSiteCorrespondingField(product);
			ArrayList<String> enterField = correspondingField.get("enter");
			ArrayList<String> aliField = correspondingField.get("ali");
			
			sql = "select c_gooimg from tba_goocod where c_goonum = '"+escapeSql(goonum)+"'";
			ArrayList  goocodArray = mDBM.execSQL(sql, 1);
			// Whether a row already exists for the goods number decides between insert and update.
			if(goocodArray.size() == 0) {			
				StringBuffer enterFieldBuffer = new StringBuffer();
				StringBuffer aliFieldBuffer  = new StringBuffer();
				for(int i=0;i < enterField.size();i++) {
					enterFieldBuffer.append(enterField.get(i)+",");
				}
				for(int i=0;i < aliField.size();i++) {
					aliFieldBuffer.append("'" + escapeSql(aliField.get(i))+"',");
				}
				
				// deleteCharAt strips the trailing comma; e.g. enter [c_a, c_b] with ali ["x",
				// "y"] yields "(c_goonum, c_clsnum, c_mrk, c_a,c_b) values ('id', 'enter_ali',
				// 'Y', 'x','y')". An empty mapping makes deleteCharAt(-1) throw, which ends in the
				// error result.
				sql = "insert into tba_goocod (c_goonum, c_clsnum, c_mrk, "+enterFieldBuffer.deleteCharAt(enterFieldBuffer.length()-1)+") "
						+ "values ('"+escapeSql(goonum)+"', 'enter_ali', 'Y', "+ aliFieldBuffer.deleteCharAt(aliFieldBuffer.length()-1)+");";
			}else {
				StringBuffer correspondingFieldStr = new StringBuffer();
				for(int i = 0 ;i < enterField.size();i++) {
					correspondingFieldStr.append(enterField.get(i)+" = '"+ escapeSql(aliField.get(i))+"',");
				}
				// Pairs the columns by index as in the insert branch, e.g. "c_a = 'x',c_b = 'y'".
				sql = "update tba_goocod set c_clsnum = 'enter_ali', "+correspondingFieldStr.deleteCharAt(correspondingFieldStr.length()-1)+" where c_goonum = '"+escapeSql(goonum)+"'";
				oldGooimg = ((ArrayList) goocodArray.get(0)).get(0).toString();
			}
			
			boolean executeStatus = mDBM.execUpdate(sql);
			if(executeStatus) {
				// Both insert and update report this text, and callers treat any result without
				// "异常" as success.
				result = "更新成功";
			}else {
				result = "执行异常，错误原因：sql执行失败  "+sql;
			}
		}catch (Exception e) {
			log.writeLog("ERROR", "", "", "AlibabaDao_DAE_O", "importGoocls", e.getMessage());
			result = "执行异常，错误原因："+e.toString();
		}finally {
			try {
				mDBM.disConnect() ;
			} catch (Exception  e) {}
		}
			
		return result ;
	};
	
	/**
	 * SQL字符串值中的单引号转义
	 */
	private String escapeSql(String value) {
		// Doubles each single quote so the value stays one SQL literal, e.g. "O'Neil" becomes
		// "O''Neil".
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 将阿里巴巴规格时间转换为对应天数
	 * 
	 */
	public String getPeriodsForDay(String periods) {
		
		// Matching is case-sensitive. An unknown value is returned unchanged, and a null argument
		// throws NullPointerException.
		switch(periods) {
			case "Day"  : periods = "1";
			break ;
			case "Week"  : periods = "7";
			break ;
			case "Month"  : periods = "30";
			break ;
			case "Quarter"  : periods = "90";
			break ;
			case "Year"  : periods = "365";
			break ;
		}
		return periods ;
	}
	
	/**
	 * 商品档案图片下载到对应文件夹中
	 * @param imgArray
	 * @param goonum
	 * @return
	 */
	public String importproductImg(JSONArray imgArray ,String goonum,String oldGooimg){
		// oldGooimg is a semicolon-separated list of file names, and a null value throws here,
		// before the try block.
		String[] GooimgArr = oldGooimg.split(";");
		String entsoftpath = EntAsp.getEntsoftPath("DBA");
		entsoftpath = entsoftpath == null ? "" : entsoftpath.trim();
		// The root path is concatenated directly, so it must end with a separator.
		String imgDirUrl = entsoftpath + "Entsoft/enterdoc.war/goocodimg/"+goonum;
		File imgBaseDir = new File(entsoftpath + "Entsoft/enterdoc.war/goocodimg");
		File imgDir = new File(imgDirUrl);
		// Stops a goods number such as "../x" from creating a folder outside goocodimg; the method
		// then returns "", the same value as success.
		if(!isInsideFolder(imgBaseDir, imgDir)) {
			return "";
		}
		if(!imgDir.exists()) {
			imgDir.mkdirs();
		}
		try {
			for(int i = 0 ; i < imgArray.size(); i++) {
				String currentImgUrl = imgArray.getString(i);
				// Image URLs are expected to be protocol-relative ("//host/path"), so "http:" is
				// prefixed.
				URL url = new URL("http:"+currentImgUrl);
				DataInputStream dataInputStream = new DataInputStream(url.openStream());
				String  fileName = currentImgUrl.substring(currentImgUrl.lastIndexOf("/")+1, currentImgUrl.length()); 		
				if(Arrays.asList(GooimgArr).contains(fileName)) {
				}
				String imgUrl = imgDirUrl + "/" + fileName;
				File imgFile = new File(imgUrl);
				// A second containment check is needed because the file name comes from the remote
				// URL.
				if(!isInsideFolder(imgDir, imgFile)) {
					dataInputStream.close();
					continue;
				}
				FileOutputStream fileOutputStream = new FileOutputStream(imgFile);
				ByteArrayOutputStream output = new ByteArrayOutputStream(); 
				byte[] buffer = new byte[1024]; 
				int length; 
				// The whole image is buffered in memory and then written to the file in one call.
				while ((length = dataInputStream.read(buffer)) > 0) {  
					output.write(buffer, 0, length);  
			    } 
				fileOutputStream.write(output.toByteArray());
				 
				dataInputStream.close(); 
				fileOutputStream.close();
			}
			// An empty string signals success.
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException ends the loop, and files already written stay on disk.
			return "执行异常，错误原因："+e.toString();
		}
	}
	
	/**
	 * 判断目标路径是否位于指定文件夹之内
	 */
	private boolean isInsideFolder(File base, File target) {
		try {
			// The trailing separator prevents sibling prefixes from matching, e.g.
			// "/a/goocodimg2/x" against base "/a/goocodimg"; canonical paths also resolve "..".
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	/**
	 * 阿里巴巴国际站数据与bb2b字段对应关系
	 * @return
	 */
	public HashMap<String,ArrayList<String>> getAlibabaInternationalSiteCorrespondingField(JSONObject product){
		HashMap<String,ArrayList<String>> result = new HashMap<String,ArrayList<String>>();
		ArrayList<String> enter = new ArrayList<String>();
		ArrayList<String> ali = new ArrayList<String>(); 
		String fileName=EntAsp.getEntsoftPath("DBA") + "Entsoft/aibabaCorrespondingField.txt";
        FileReader fileReader;
		try {
			fileReader = new FileReader(fileName);
			BufferedReader bf=new BufferedReader(fileReader);
	        String line;
	        JSONObject values = null;
	        while((line=bf.readLine())!=null) {
	            // Each line has the form "localColumn:ali.path"; a line without a colon throws
	            // ArrayIndexOutOfBoundsException, which is not caught here and reaches the caller.
	            String[] strArr = line.split(":");
	            String aliKey = strArr[1];
	            // The dotted path is walked from product, e.g. "c_x:a.b.c" descends into a, then
	            // b, and reads key c there.
	            String[] aliKeyArr = aliKey.split("\\.");
	            String value = "";
	            values = product;
	            for(int i = 0 ;i<aliKeyArr.length;i++) {
	            	if(i == aliKeyArr.length - 1) {
	            		break;
	            	}
	            	values = values.getJSONObject(aliKeyArr[i]);
	            	if(values == null) {
	            		break;
	            	};
	            }
            	// A missing intermediate object, or a missing final key, leaves the value as "".
            	if(values != null) {
            		String currAliKey = aliKeyArr[aliKeyArr.length - 1];
            		if(values.containsKey(currAliKey)) {
            			value = values.getString(aliKeyArr[aliKeyArr.length - 1]);
            		}
            	}
            	// Both lists are appended even for an empty value so their indexes stay aligned.
            	enter.add(strArr[0]);
        		ali.add(value);
            }
            fileReader.close();
            bf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		result.put("enter", enter);
		result.put("ali", ali);
		return result ;
	}
}
