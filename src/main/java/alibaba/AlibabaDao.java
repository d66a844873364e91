/*
 * Synchronises product catalogue data between a tenant database and a remote product API. Incoming
 * JSON for product groups and products becomes rows in tba_goocls and tba_goocod, and each product
 * image is downloaded from its URL into a per-product directory, where a thumbnail is also made.
 * In the other direction, rows read from tba_goocod are uploaded: each product's first stored
 * image goes to a photo-bank call, and the URL that call returns is then sent with the product
 * fields to a product-add call. Both upload calls read the app key, app secret and access token
 * through optSesEJB; on error code 401 they refresh the token through apical and retry once. Each
 * database method opens its own connection for the tenant and closes it in a finally block.
 */
package alibaba;

import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Thumbnail;
import common.utils.Utils;

import enterbean.EntAsp;
import enterbean.EntSys;

import enterepknl.OptSesEJBBean;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import salmng.ExceptionHandle;

import sun.misc.BASE64Encoder;

public class AlibabaDao 
{
    /**
     * Shared by every method to record the exception message before it is rethrown or swallowed.
     */
    Logger log = new Logger();
    /**
     * Reads option values: THUMBSIZE for the tenant when making thumbnails, and, with an empty
     * tenant ID, the app key, app secret and access token used by both upload calls.
     */
    OptSesEJBBean optSesEJB = new OptSesEJBBean();
    /**
     * Used only to refresh the access token after a 401 response; the new token is then read back
     * from the options store rather than taken from this call.
     */
    ApiCallService apical = new ApiCallService();
    public AlibabaDao()
    {
        
    }
    
    /**
     * 批量插入产品看板分类
     * @param tenantID
     * @param json
     * @return
     * @throws EJBException
     */
    public boolean insertGoocls(String tenantID,JSONObject json)
    {
        // Returns true whenever it returns normally; every failure, including an entry of
        // productGroupInfo without id, parentID or name (getString throws), ends as an
        // EJBException carrying the handled message.
        DBManipulation1 dbManipulation=null;
        ArrayList al_Tmp = new ArrayList();
        ArrayList al_Tmp2 = new ArrayList();
        boolean boon = true;
        String strSql = "";
        try 
        {
            // If this constructor throws, dbManipulation stays null, and the NullPointerException
            // from disConnect in the finally block is absorbed by its empty catch.
            dbManipulation = new DBManipulation1("usr", tenantID);
            //json数据
            JSONArray productGroupInfo = json.getJSONArray("productGroupInfo");
            for(int i=0;i<productGroupInfo.length();i++)
            {
                JSONObject jsons = productGroupInfo.getJSONObject(i);
                String id = jsons.getString("id");//分类id
                String parentID = jsons.getString("parentID");//分类父id
                String name = jsons.getString("name");//分类名称
                // Groups already present are skipped, so running the same payload again inserts
                // nothing and leaves existing names, parents and numbers as they are.
                strSql = "select c_clsnum from tba_goocls where c_clsnum='"+sqlText(id)+"'";
                al_Tmp =dbManipulation.execSQL(strSql , 1);
                Iterator it = al_Tmp.iterator();
                if(!it.hasNext())
                {
                    // A parent of "-1" marks a top-level group; it is stored as an empty parent so
                    // the numbering query below finds no parent row and takes its top-level
                    // branch.
                    if("-1".equals(parentID))
                    {
                        parentID="";
                    }
                    id=Utils.specialReal(id);
                    id = Utils.pasteStr(id);
                    parentID=Utils.specialReal(parentID);
                    parentID = Utils.pasteStr(parentID);
                    name=Utils.specialReal(name);
                    name = Utils.pasteStr(name);
                    strSql = " insert into tba_goocls(c_clsnum,c_clsmotnum,"
                        +"c_clsnam,c_shareflag) "
                        + "select '"+id+"','"+parentID+"',"
                        + "'"+name+"','Y'";

                    // The insert must run before numbering: the query below finds the new row by
                    // its id and excludes it when it looks for siblings.
                    dbManipulation.execUpdate(strSql);
                    //自动生成產品看板分類的序號
                    strSql="select gl.c_clsnum," +
                    		"(if (select count(1) from tba_goocls where c_clsnum=gl.c_clsmotnum)>0" +
                    		" then (if (select count(1) from tba_goocls where c_clsmotnum=gl.c_clsmotnum and c_clsnum<>gl.c_clsnum)>0" +
                    		" then (select max(c_clsinnnum)+1 from tba_goocls where c_clsmotnum=gl.c_clsmotnum)" +
                    		" else (select c_clsinnnum*10000+1 from tba_goocls where c_clsnum=gl.c_clsmotnum) endif)" +
                    		" else (select max(c_clsinnnum)+1 from tba_goocls where c_clsinnnum<00010001) endif) " +
                    		"from tba_goocls as gl where isnull(gl.c_clsnum,'')='"+id+"'";
                    // Two columns are read back: the group id and the computed number.
                    al_Tmp =dbManipulation.execSQL(strSql , 2);
                    it = al_Tmp.iterator();
                    if(it.hasNext())
                    {
                        al_Tmp2 = (ArrayList)it.next();
                        String c_clsnum = al_Tmp2.get(0).toString().trim();
                        String c_clsinnnum = al_Tmp2.get(1).toString().trim();
                        // The arithmetic result can come back with a fractional part; only the
                        // digits before the dot are kept, e.g. "10001.0" becomes "10001".
                        if(c_clsinnnum.indexOf(".")>-1)
                        {
                            c_clsinnnum = c_clsinnnum.substring(0, c_clsinnnum.indexOf("."));
                        }
                        // Left-pads the number to a multiple of four digits: "10001" (length 5,
                        // remainder 1) becomes "00010001", and "3" becomes "0003". A length that
                        // is already a multiple of four is left unchanged.
                        if(c_clsinnnum.length()%4==1)
                        {
                            c_clsinnnum = "000"+c_clsinnnum ;
                        }
                        else if(c_clsinnnum.length()%4==2)
                        {
                            c_clsinnnum = "00"+c_clsinnnum ;
                        }
                        else if(c_clsinnnum.length()%4==3)
                        {
                            c_clsinnnum = "0"+c_clsinnnum ;
                        }
                        // The number is stored as a string, so the leading zeros added above are
                        // kept.
                        strSql = "update tba_goocls set c_clsinnnum='"+sqlText(c_clsinnnum)+"' where c_clsnum='"+sqlText(c_clsnum)+"'";
                        dbManipulation.execUpdate(strSql);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.insertGoocls-->strSql:"+strSql);
            log.writeLog("ERROR", "", "", "AlibabaDao", "insertGoocls", ex.getMessage());
            boon = false;
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
        finally
        {
            try
            {
              dbManipulation.disConnect();
            }
            catch(Exception e){}
        }
        return boon;
    }
    
    /**
     * 批量插入产品看板
     * @param tenantID
     * @param json
     * @return
     * @throws EJBException
     */
    public boolean insertGoocod(String tenantID,JSONObject json)
    {
        DBManipulation1 dbManipulation=null;
        ArrayList al_Tmp = new ArrayList();
        boolean boon = true;
        String strSql = "";
        // Inserts are collected here and run together after the loop. A failure on any entry,
        // whether bad JSON or an image download error, therefore leaves no new product row,
        // although images already downloaded stay on disk.
        ArrayList alSql = new ArrayList();
        try 
        {
            dbManipulation = new DBManipulation1("usr", tenantID);
            //json数据
            JSONArray productInfos = json.getJSONArray("productInfos");
            // One timestamp, with milliseconds after a colon, is shared by every row created in
            // this call.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String datetime = formatter.format(new Date());
            for(int i=0;i<productInfos.length();i++)
            {
                JSONObject jsons = productInfos.getJSONObject(i);
                String id = jsons.getString("productID");//产品id
                // Existence is checked only against the database. Because the inserts run after
                // the loop, two entries with the same productID in one payload both pass this
                // check.
                strSql = "select c_goonum from tba_goocod where c_goonum='"+sqlText(id)+"'";
                al_Tmp =dbManipulation.execSQL(strSql , 1);
                Iterator it = al_Tmp.iterator();
                if(!it.hasNext())
                {
                    String c_clsnum = "";//产品看板分类
                    // Optional fields: isNull is true for a missing key and for JSON null, and in
                    // both cases the column stays an empty string.
                    if(!jsons.isNull("groupID"))
                    {
                        c_clsnum = jsons.getString("groupID");
                    }
                    
                    String c_ex2 = "";//产品看板名称(简称)
                    String c_goonam = "";//产品看板名称
                    if(!jsons.isNull("subject"))
                    {
                        c_ex2 = jsons.getString("subject");
                        c_goonam = jsons.getString("subject");
                    }
                    
                    String c_gooimg = "";//图片
                    if(!jsons.isNull("image"))
                    {
                        JSONObject image = jsons.getJSONObject("image");
                        if(!image.isNull("images"))
                        {
                            //多张图片的文件名用";"隔开进行存储
                            JSONArray images = image.getJSONArray("images");
                            // Each image URL is downloaded now. The name stored can differ from
                            // the last path segment of the URL when a file of that name already
                            // exists, so names join as e.g. "a.jpg;b(1).jpg"; the trailing ";" is
                            // removed below.
                            for(int k = 0;k<images.length();k++)
                            {
                                String gooimgURL = images.getString(k);//图片链接
                                String patd = "goocodimg";//图片保存地址
                                String fileName = gooimgURL.substring(gooimgURL.lastIndexOf("/")+1,gooimgURL.length());//图片名称
                                String localURL = "Entsoft/enterdoc.war/"+patd+"/"+id+"/"+fileName;//图片路径
                                fileName = doUpdateImage(tenantID,fileName,gooimgURL,patd,localURL,id);
                                c_gooimg +=fileName+";";
                            }
                            if(c_gooimg.length()>0)
                            {
                                c_gooimg = c_gooimg.substring(0, c_gooimg.length()-1);
                            }
                        }
                    }
                    
                    String c_salpri1cursys = "";//售价1的货币单位
                    String c_salpri2cursys = "";//售价2的货币单位
                    String c_refsalpri = "";//销售价1
                    String c_ex6 = "";//销售价2
                    String c_basunt = "";//基本单位
                    String c_moq = "";//最小订单量
                    String c_periods = "";//供货周期(天)
                    String c_fobport = "";//交货港口
                    if(!jsons.isNull("internationalTradeInfo"))
                    {
                        JSONObject internationalTradeInfo =jsons.getJSONObject("internationalTradeInfo");
                        // Both currency columns take the same fobCurrency value; the minimum price
                        // goes to c_refsalpri and the maximum to c_ex6.
                        if(!internationalTradeInfo.isNull("fobCurrency"))
                            {
                               c_salpri1cursys = internationalTradeInfo.getString("fobCurrency");
                               c_salpri2cursys = internationalTradeInfo.getString("fobCurrency");
                            }
                        if(!internationalTradeInfo.isNull("fobMinPrice"))
                        {
                            c_refsalpri = internationalTradeInfo.getString("fobMinPrice");
                        }
                        if(!internationalTradeInfo.isNull("fobMaxPrice"))
                        {
                            c_ex6 = internationalTradeInfo.getString("fobMaxPrice");
                        }
                        if(!internationalTradeInfo.isNull("fobUnitype"))
                        {
                            c_basunt = internationalTradeInfo.getString("fobUnitype");
                        }
                        if(!internationalTradeInfo.isNull("minOrderQuantity"))
                        {
                            c_moq = internationalTradeInfo.getString("minOrderQuantity");
                        }
                        if(!internationalTradeInfo.isNull("supplyPeriodType"))
                        {
                            //这里供货周期单位是文字需要转为天数
                            c_periods = internationalTradeInfo.getString("supplyPeriodType");
                        }
                        if(!internationalTradeInfo.isNull("deliveryPort"))
                        {
                            c_fobport = internationalTradeInfo.getString("deliveryPort");
                        }
                    }
                    //转换供货周期单位
                    if("Day".equals(c_periods))
                    {
                        c_periods = "1";//1天
                    }
                    else if("Week".equals(c_periods))
                    {
                        c_periods = "7";//1周
                    }
                    else if("Month".equals(c_periods))
                    {
                        c_periods = "30";//1个月
                    }
                    else if("Quarter".equals(c_periods))
                    {
                        c_periods = "90";//1个季度
                    }
                    else if("Year".equals(c_periods))
                    {
                        c_periods = "365";//1年
                    }
                    // Every value goes through the same two Utils steps that sqlText applies
                    // before it is placed between single quotes.
                    id=Utils.specialReal(id);
                    id = Utils.pasteStr(id);
                    c_clsnum=Utils.specialReal(c_clsnum);
                    c_clsnum = Utils.pasteStr(c_clsnum);
                    c_ex2=Utils.specialReal(c_ex2);
                    c_ex2 = Utils.pasteStr(c_ex2);
                    c_goonam=Utils.specialReal(c_goonam);
                    c_goonam = Utils.pasteStr(c_goonam);
                    c_gooimg=Utils.specialReal(c_gooimg);
                    c_gooimg = Utils.pasteStr(c_gooimg);
                    c_salpri1cursys=Utils.specialReal(c_salpri1cursys);
                    c_salpri1cursys = Utils.pasteStr(c_salpri1cursys);
                    c_salpri2cursys=Utils.specialReal(c_salpri2cursys);
                    c_salpri2cursys = Utils.pasteStr(c_salpri2cursys);
                    c_refsalpri=Utils.specialReal(c_refsalpri);
                    c_refsalpri = Utils.pasteStr(c_refsalpri);
                    c_ex6=Utils.specialReal(c_ex6);
                    c_ex6 = Utils.pasteStr(c_ex6);
                    c_basunt=Utils.specialReal(c_basunt);
                    c_basunt = Utils.pasteStr(c_basunt);
                    c_moq=Utils.specialReal(c_moq);
                    c_moq = Utils.pasteStr(c_moq);
                    c_periods=Utils.specialReal(c_periods);
                    c_periods = Utils.pasteStr(c_periods);
                    c_fobport=Utils.specialReal(c_fobport);
                    c_fobport = Utils.pasteStr(c_fobport);
                    datetime=Utils.specialReal(datetime);
                    datetime = Utils.pasteStr(datetime);
                    // c_mrk is always 'Y' for rows created here; c_ex2 and c_goonam both hold the
                    // subject.
                    strSql = " insert into tba_goocod(c_goonum,c_clsnum,c_ex2,c_goonam,"
                        +"c_gooimg,c_salpri1cursys,c_salpri2cursys,c_refsalpri,c_ex6,c_basunt,c_moq,c_periods,"
                        +"c_fobport,c_mrk,c_credat) "
                        + " values('"+id+"','"+c_clsnum+"'," + "'"+c_ex2+"','"+c_goonam+"'," 
                        + "'"+c_gooimg+"'"
                        + ",'"+c_salpri1cursys+"','"+c_salpri2cursys+"','"+c_refsalpri+"'," 
                        + "'"+c_ex6+"','"+c_basunt+"'"
                        + ",'"+c_moq+"','"+c_periods+"','"+c_fobport+"','Y','"+datetime+"')";

                    alSql.add(strSql);
                }
            }
            // Nothing is executed when every entry already existed or the array was empty.
            if(alSql.size()>0)
            {
                dbManipulation.execUpdate(alSql);
            }
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.insertGoocod-->alSql:"+alSql);
            log.writeLog("ERROR", "", "", "AlibabaDao", "insertGoocod", ex.getMessage());
            boon = false;
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
        finally
        {
            try
            {
              dbManipulation.disConnect();
            }
            catch(Exception e){}
        }
        return boon;
    }
    
    /**
     * 功能：复制图片到服务器上
     * 
     * @param tenantID
     * @param fileName--图片名称
     * @param gooimgURL--图片路径链接
     * @param patd--图片保存路径
     * @return 
     * @throws EJBException
     */
    @SuppressWarnings("all")
    private String doUpdateImage(String tenantID,String fileName,String gooimgURL,String patd,String localURL,String c_goonum)
    {
        // Downloads the image into memory and writes it to a staging directory under the deploy
        // image path. It then moves the file into a per-product directory under the tenant path,
        // with the name made unique there, and makes a thumbnail. The final name is returned and
        // is what insertGoocod stores; any failure except a thumbnail failure becomes an
        // EJBException.
        try
        {
           //jboss路径
            String jbosspath =EntSys.getJbossPath();
            // A null base path is treated as empty, so the directories below resolve relative to
            // the process working directory.
            if(jbosspath==null)
            {
                jbosspath="";
            }
            else
            {
                jbosspath=jbosspath.trim();
            }
            //系统盘路径
            String entsoftpath=EntAsp.getEntsoftPath(tenantID);
            if(entsoftpath==null)
            {
                entsoftpath="";
            }
            else
            {
                entsoftpath =entsoftpath.trim();
            }
            //entsoft.war下图片路径
            File fi=new File(jbosspath+"EnterCRM/server/default/deploy/entsoft.war/image/"+patd+"/");
            if(!fi.exists())
            {
                fi.mkdirs();
            }
            String strRoot = jbosspath+"EnterCRM/server/default/deploy/entsoft.war/image/"+patd+"/";
            URL url=new URL(gooimgURL);
            HttpURLConnection conn=(HttpURLConnection) url.openConnection();  
            conn.setRequestMethod("GET"); 
            // Allows five seconds to connect.
            conn.setConnectTimeout(5000);
            InputStream inStream=conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];  
            int len =0;
            // The whole response body is buffered in memory before anything is written to disk.
            while( (len = inStream.read(buffer)) != -1 ){  
                outStream.write(buffer, 0, len);  
            }  
            inStream.close();  
            byte[] btImg = outStream.toByteArray();
            // An empty body writes nothing, and the name taken from the URL is returned unchanged.
            if(null!=btImg&&btImg.length>0)
            {
                // Makes the name unique in the staging directory, e.g. "a.jpg" becomes "a(1).jpg"
                // when "a.jpg" is already there.
                fileName= getFileName(strRoot,fileName);
                File files = new File(strRoot+fileName);      
                FileOutputStream fops = new FileOutputStream(files);  
                fops.write(btImg);  
                fops.flush();  
                fops.close();
                File file = new File(strRoot + fileName);
                if (!file.exists()) 
                {
                    file.mkdirs();
                }
                //Entsoft.war下图片路径
                File dirReal =new File(entsoftpath+"Entsoft/enterdoc.war/"+patd+"/"+c_goonum);
                if(!dirReal.exists())
                {
                    dirReal.mkdirs();
                }
                String fileRealRoot = entsoftpath+"Entsoft/enterdoc.war/"+patd+"/"+c_goonum+"/";
                // The name is made unique again in the product directory, so the final name can
                // differ from the staging name; this final name is the one returned.
                fileName= getFileName(fileRealRoot,fileName);
                File fileReal = new File(entsoftpath+"Entsoft/enterdoc.war/"+patd+"/"+c_goonum+"/"+fileName);
                Files.move(file.toPath(), fileReal.toPath()); // 把file对象中的文件移动到fileReal中
                file.delete(); // 删除file对象中的文件
                //生成缩略图jpg
                String path = "";// 文件路经
                int thumbSize = 90;// 缩略图大小
                // THUMBSIZE falls back to "90" when the option is null, and the value is passed as
                // both dimensions to resizeFix.
                thumbSize = Utils.emptyStrToInteger(Utils.nullToDefault(optSesEJB.getOptVal(tenantID, "THUMBSIZE"),"90"));
                String ext = "";// 扩展名                
                ext = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                if(ext==null)
                {
                    ext="";
                }
                else
                {
                    ext=ext.trim();
                }
                ext=ext.toLowerCase();
                // The thumbnail name keeps the extension inside the base name: "photo.png" gives
                // "photo_png.jpg", and a name with no dot, "photo", gives "photo_.jpg".
                String destFilename = (fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."))) + "_" + ext + ".jpg";// 缩略图名称                
                path = entsoftpath+"Entsoft/enterdoc.war/"+patd+"/"+c_goonum+"/";// 文件路经
                File srcFile = new File(path + fileName);
                if(srcFile.exists())
                {
                    try 
                    {
                        File destFile = new File(path + destFilename);
                        // An existing thumbnail is not regenerated. A thumbnail failure is only
                        // printed; the stored image and the returned name are unaffected.
                        if (!destFile.exists()) 
                        {
                            Thumbnail thum = new Thumbnail(path, fileName);
                            destFilename = thum.resizeFix(thumbSize, thumbSize);
                        }
                    } catch (Exception ex) 
                    {
                        System.out.println(entsoftpath+"盘--转缩略图出错，产品编号是："+c_goonum);
                    }
                }
            }
            else
            {
               System.out.println("没有从该连接获得内容");
            }
            return fileName;
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.doUpdateImage-->fileName:"+fileName);
            log.writeLog("ERROR", "", "", "AlibabaDao", "doUpdateImage", ex.getMessage());
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
    }
    
    /**
     * 文件夹中存在重複的文件时加上(1)
     * @param strRoot
     * @param fileName
     * @return
     */
    private String getFileName(String strRoot,String fileName)
    {
        // Returns the name unchanged when no such file exists in strRoot. Otherwise it tries
        // suffixes (1) to (999) before the last dot and stops at the first free one; if all are
        // taken, the (999) name is returned even though it exists. A name with no dot throws from
        // substring, which ends as an EJBException.
        try
        {
            File files = new File(strRoot + fileName);
            if (files.exists()) 
            {
                for(int i=1;i<1000;i++)
                {
                    String nam ="";
                    String houz ="";
                    if(i==1)
                    {
                        nam= fileName.substring(0,fileName.lastIndexOf("."));
                        houz =fileName.substring(fileName.lastIndexOf("."),fileName.length());
                    }
                    else
                    {
                        // Strips the previous suffix before adding the next: with "a(1).jpg" and i
                        // = 2, the base is "a", giving "a(2).jpg".
                        nam = fileName.substring(0,fileName.lastIndexOf("("+(i-1)+")."));
                        houz =fileName.substring(fileName.lastIndexOf("."),fileName.length());
                    }
                    fileName = nam+"("+i+")"+houz;
                    File fi=new File(strRoot + fileName);
                    if(!fi.exists())
                    {
                        break;
                    }
                }
    
            }
            return fileName;
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.getFileName-->fileName:"+fileName);
            log.writeLog("ERROR", "", "", "ApiCallService", "getFileName", ex.getMessage());
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
    }
     
    /**
     * 查询对应的产品看板数据
     * 返回结果：arrayList，每个元素为一行记录，按goocod_value中字段的顺序存放各字段的值
     * 
     * @param tenantID
     * @param goonums ---产品id
     * @param goocod_value --产品表字段
     * @return
     * @throws EJBException
     */
    public ArrayList getGoocod(String tenantID,String goonums,String goocod_value)
    {
        ArrayList arrayList = new ArrayList();
        DBManipulation1 dbManipulation=null;
        ArrayList al_Tmp = new ArrayList();
        ArrayList al_Tmp2 = new ArrayList();
        String strSql = "";
        try
        {
            dbManipulation = new DBManipulation1("usr", tenantID);
            // goocod_value is a comma-separated column list concatenated directly into the SQL.
            // Each trimmed entry must contain only letters, digits, underscores or dots; otherwise
            // an IllegalArgumentException is thrown, which ends as an EJBException.
            String[] goocod_num = goocod_value.split(",");
            for(int i=0;i<goocod_num.length;i++)
            {
                if(!goocod_num[i].trim().matches("[A-Za-z0-9_.]+"))
                {
                    throw new IllegalArgumentException("goocod_value:"+goocod_value);
                }
            }
            // The limit of -1 keeps trailing empty entries, so "P1,P2," becomes 'P1','P2','' in
            // the IN list.
            String[] goonum_arr = goonums.split(",", -1);
            StringBuffer inList = new StringBuffer();
            for(int i=0;i<goonum_arr.length;i++)
            {
                if(i>0)
                {
                    inList.append(",");
                }
                inList.append("'").append(sqlText(goonum_arr[i])).append("'");
            }
            goonums = inList.toString();
            strSql = "select "+goocod_value+" from tba_goocod where c_goonum in ("+goonums+")";
            // The second argument is the number of selected columns, and each result row copies
            // that many values in column-list order. No ORDER BY is given, so rows come in the
            // order the database returns them.
            al_Tmp = dbManipulation.execSQL(strSql, goocod_num.length);
            for(Iterator it = al_Tmp.iterator();it.hasNext();)
            {
                ArrayList al = new ArrayList();
                al_Tmp2 = (ArrayList)it.next();     
                for(int i =0 ;i<goocod_num.length;i++)
                {
                    al.add(al_Tmp2.get(i));
                }
                arrayList.add(al);
            }
            return arrayList;
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.getGoocod-->strSql:"+strSql);
            log.writeLog("ERROR", "", "", "ApiCallService", "getGoocod", ex.getMessage());
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
        finally
        {
            try
            {
              dbManipulation.disConnect();
            }
            catch(Exception e){}
        }
    }
    
    /**
     * 修改产品看板分类对照表数据
     * 
     * @param categoryIDlist---查询产品看板分类数据
     * @param judgment
     * @param tenantID
     * @return
     * @throws EJBException
     */
    public boolean doUpdateCategory(ArrayList categoryIDlist,String judgment,String tenantID)
    {
        // Returns the result of the last execUpdate, so it is false for an empty list.
        boolean falg =false;
        ArrayList arrlist2 = new ArrayList();
        DBManipulation1 dbManipulation=null;
        ArrayList al_Tmp = new ArrayList();
        ArrayList al_Tmp2 = new ArrayList();
        String strSql = "";
        ArrayList arlSql = new ArrayList();
        try
        {
            dbManipulation = new DBManipulation1("usr", tenantID);
            
            // The list is flat, in groups of four: inner number, name, class number and open flag,
            // e.g. ["0001","Tools","G1","Y"]. A size that is not a multiple of four causes an
            // index error, which becomes an EJBException after the statements for earlier groups
            // have run.
            for(int i=0;i<categoryIDlist.size();i+=4)//4个字段为一个循环
            {
                strSql = "select c_clsnum from tba_goocod_category where c_clsnum='"+sqlText(categoryIDlist.get(i+2))+"' and c_judgment='"+sqlText(judgment)+"'";
                al_Tmp =dbManipulation.execSQL(strSql , 1);
                Iterator it = al_Tmp.iterator();
                // A row with the same class number and judgment is deleted and inserted again,
                // which replaces it. Judgment scopes the key, so one class number can have one row
                // for each judgment value.
                if(it.hasNext())
                {
                    strSql = "delete tba_goocod_category where c_clsnum='"+sqlText(categoryIDlist.get(i+2))+"' and c_judgment='"+sqlText(judgment)+"'";
                    falg = dbManipulation.execUpdate(strSql);
                    strSql = "insert into tba_goocod_category(c_clsnum,c_clsnam,c_clsinnnum,c_openflag,c_judgment)"
                            +" values('"+sqlText(categoryIDlist.get(i+2))+"','"+sqlText(categoryIDlist.get(i+1))
                            +"','"+sqlText(categoryIDlist.get(i))+"','"+sqlText(categoryIDlist.get(i+3))+"','"+sqlText(judgment)+"') ";
                    falg = dbManipulation.execUpdate(strSql);
                }
                else
                {
                    strSql = "insert into tba_goocod_category(c_clsnum,c_clsnam,c_clsinnnum,c_openflag,c_judgment)"
                            +" values('"+sqlText(categoryIDlist.get(i+2))+"','"+sqlText(categoryIDlist.get(i+1))
                            +"','"+sqlText(categoryIDlist.get(i))+"','"+sqlText(categoryIDlist.get(i+3))+"','"+sqlText(judgment)+"') ";
                    falg = dbManipulation.execUpdate(strSql);
                }
            }
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.doUpdateCategory-->strSql:"+strSql);
            log.writeLog("ERROR", "", "", "AlibabaDao", "doUpdateCategory", ex.getMessage());
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
        finally
        {
            try
            {
              dbManipulation.disConnect();
            }
            catch(Exception e){}
        }
        return falg;
    }
    
    /**
     * 批量上产品到阿里国际站
     * @param tenantID
     * @param categoryID --alibaba的产品分类
     * @param groupID --alibaba的看板分类
     * @param list
     * @return
     */
    public String doUploadAlibaba(String tenantID,String categoryID,String groupID,ArrayList list)
    {
        // Returns "1" or "0". Each element of list is a row of product code, name and
        // ";"-separated image names. Products are uploaded in order, and processing stops at the
        // first failure; products already uploaded stay uploaded. An empty list returns "0", and
        // exceptions are logged and turned into "0" rather than rethrown.
        String streturn="0";
        try
        {
            for(int i=0;i<list.size();i++)
            {
                ArrayList arraylist = (ArrayList)list.get(i);
                String c_goonum = arraylist.get(0).toString();
                String c_goonam= arraylist.get(1).toString();//简称
                String c_gooimg = arraylist.get(2).toString();//图片名称
                // Only the first of the ";"-separated image names is uploaded.
                if(c_gooimg.indexOf(";")!=-1)
                {
                    c_gooimg = c_gooimg.substring(0, c_gooimg.indexOf(";"));//如果有多张图片只取第一张上传
                }
                String images =getImageUrl(tenantID,c_goonum,c_gooimg);
                // An empty URL means the local file was missing, the photo upload failed, or no
                // URL came back; the whole batch stops here with "0".
                if("".equals(images))
                {
                    streturn="0";
                    return streturn;
                }
                // The credentials are read with an empty tenant ID, not with tenantID.
                String appKey = optSesEJB.getOptVal("", "albbappkey");
                String appSecret = optSesEJB.getOptVal("", "albbappsecret");
                String urlHead = "https://gw.api.alibaba.com/openapi/";
                String urlPath = "param2/1/com.alibaba.product/alibaba.product.add/"+appKey;
                
                HashMap params = new HashMap();
                params.put("productType", "sourcing");// 产品类型。B2B采购/供应产品类型为sourcing。
                params.put("categoryID", categoryID);//产品类目ID
                params.put("groupID", groupID);//产品分组ID
                params.put("subject", c_goonam);//英文标题
                
                // Wraps the single URL as the image parameter, e.g. u becomes {images:["u"]}.
                images = "{images:"+"[\""+images+"\"]}";//图片信息
                params.put("image", images);
                params.put("language", "ENGLISH");//语言类型
                params.put("webSite", "alibaba");//跳转的站点：alibaba
                params.put("access_token", optSesEJB.getOptVal("", "access_token"));//阿里传过来的授权码
                String allresponse = ApiCallService.callApiTest(urlHead,urlPath, appSecret, params);//调用接口code

                JSONObject json = new JSONObject(allresponse);
                // Checks the response in order: productID means success, errorMsg means failure,
                // error_code is handled below. A response with none of these keys leaves streturn
                // as it was and moves on to the next product.
                if(!json.isNull("productID"))
                {
                    System.out.println("本地产品代码:"+c_goonum+",上传到alibaba国际站的商品代码:"+json.getString("productID"));
                    streturn="1";//1为成功
                }
                else if(!json.isNull("errorMsg"))
                {
                    String errorMsg = json.getString("errorMsg");
                    System.out.println("上传商品数据到alibaba国际站:"+errorMsg);
                    streturn="0";
                    return streturn;
                }
                else if(!json.isNull("error_code"))
                {
                    String error = json.getString("error_code");
                    // Only 401 triggers a token refresh and a single retry, and the retry result
                    // is judged by the same productID and errorMsg checks.
                    if("401".equals(error))//过期---重新获取token
                    {
                        System.out.println("accessToken过期---重新获取accessToken");
                        apical.getAccessToken();//重新获取access_token
                        OptSesEJBBean optSesEJB =new OptSesEJBBean();
                        String accessToken=optSesEJB.getOptVal("", "access_token");//从数据库上获取
                        params.remove("access_token");
                        params.put("access_token", accessToken);
                        allresponse = ApiCallService.callApiTest(urlHead,urlPath, appSecret, params);//调用接口code
                        json = new JSONObject(allresponse);
                        if(!json.isNull("productID"))
                        {
                            System.out.println("本地产品代码:"+c_goonum+",上传到alibaba国际站的商品代码:"+json.getString("productID"));
                            streturn="1";
                        }
                        else if(!json.isNull("errorMsg"))
                        {
                            String errorMsg = json.getString("errorMsg");
                            System.out.println("上传商品数据到alibaba国际站:"+errorMsg);
                            streturn="0";
                            return streturn;
                        }
                    }
                    // Reached for any other error code, or when the retry still has no productID;
                    // in both cases the batch stops with "0".
                    if(json.isNull("productID"))//其他错误或重新上传仍失败
                    {
                        streturn="0";
                        return streturn;
                    }
                }
                
            }
            return streturn;
         }
         catch(Exception ex)
         {
             log.writeLog("ERROR", "", "", "ApiCallService", "doUploadAlibaba", ex.getMessage());
             ExceptionHandle.exceptionHandle(3, ex.getMessage());
             streturn="0";
         }
        return streturn;
    }
    
    /**
     * 得到阿里巴巴图片的路绝链接
     * @param tenantID
     * @param c_goonum
     * @param imageName
     * @return
     */
    private String getImageUrl(String tenantID,String c_goonum,String imageName)
    {
        // Returns an empty string when the local file is missing, when the call fails or returns
        // no URL, or when any exception occurs; exceptions are only logged, so the caller sees the
        // empty string.
        String url="";
        try
        {
            String appKey = optSesEJB.getOptVal("", "albbappkey");
            String appSecret = optSesEJB.getOptVal("", "albbappsecret");
            String urlHead = "https://gw.api.alibaba.com/openapi/";
            String urlPath = "param2/1/com.alibaba.product/alibaba.photobank.photo.add/"+appKey;
            HashMap params = new HashMap();
            params.put("name", imageName);

           //系统盘路径
            String entsoftpath=EntAsp.getEntsoftPath(tenantID);
            if(entsoftpath==null)
            {
                entsoftpath="";
            }
            else
            {
                entsoftpath =entsoftpath.trim();
            }
            // This path follows the layout doUpdateImage writes with patd "goocodimg": the tenant
            // path, then the product code, then the image name.
            String imageUrl = entsoftpath+"Entsoft/enterdoc.war/goocodimg/"+c_goonum+"/"+imageName;
            File file = new File(imageUrl);
            if(file.exists())
            {
                BASE64Encoder encoder = new BASE64Encoder();//编码
                BufferedImage bi = ImageIO.read(file);  
                // Redraws the image onto an RGB canvas with a white background, because JPEG has
                // no alpha channel; transparent pixels end up white.
                BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);//jpg没有透明层，透明处填白色
                rgb.createGraphics().drawImage(bi, 0, 0, Color.WHITE, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                ImageIO.write(rgb, "jpg", baos);  
                byte[] bytes = baos.toByteArray();
                // The JPEG bytes are sent Base64-encoded in the request parameters.
                params.put("imageBytes", encoder.encodeBuffer(bytes));
                params.put("webSite", "alibaba");//跳转的站点：alibaba
                params.put("access_token", optSesEJB.getOptVal("", "access_token"));//阿里传过来的授权码
                String allresponse = ApiCallService.callApiTest(urlHead,urlPath, appSecret, params);//调用接口code
                JSONObject json = new JSONObject(allresponse);
                // Success means no error_code. The image field holds a JSON object as a string,
                // which is parsed to read its url.
                if(json.isNull("error_code"))
                {
                    if(!json.isNull("image"))
                    {
                        String image = json.getString("image");
                        JSONObject images =new JSONObject(image);
                        if(!images.isNull("url"))
                        {
                            url = images.getString("url");//上传后图片的链接
                        }
                    }
                }
                else
                {
                    String error = json.getString("error_code");
                    if("401".equals(error))//过期---重新获取token
                    {
                        System.out.println("accessToken过期---重新获取accessToken");
                        apical.getAccessToken();//重新获取access_token
                        OptSesEJBBean optSesEJB =new OptSesEJBBean();
                        String accessToken=optSesEJB.getOptVal("", "access_token");//从数据库上获取
                        params.remove("access_token");
                        params.put("access_token", accessToken);
                        allresponse = ApiCallService.callApiTest(urlHead,urlPath, appSecret, params);//调用接口code
                        json = new JSONObject(allresponse);
                        if(!json.isNull("image"))
                        {
                            JSONObject images =new JSONObject(json.getString("image"));
                            if(!images.isNull("url"))
                            {
                                url = images.getString("url");//上传后图片的链接
                            }
                        }
                    }
                }
            }            
        }
        catch(Exception ex)
        {
            log.writeLog("ERROR", "", "", "ApiCallService", "getImageUrl", ex.getMessage());
        }
        return url;
    }
    
    /**
     * Turns any value into SQL text: String.valueOf makes null into "null", then the same two
     * Utils steps used by the insert code are applied before the value is placed between single
     * quotes.
     */
    private String sqlText(Object value)
    {
        String text = String.valueOf(value);
        text = Utils.specialReal(text);
        return Utils.pasteStr(text);
    }
    
    /**
     * 是否已有产品分类对照数据
     * @param tenantID
     * @return
     * @throws EJBException
     */
    public boolean getCategoryIDFalg(String tenantID)
    {
        // True when at least one tba_goocod_category row has judgment 'category', such as the rows
        // doUpdateCategory writes when called with judgment "category".
        boolean falg =false;
        DBManipulation1 dbManipulation=null;
        ArrayList al_Tmp = new ArrayList();
        String strSql = "";
        try
        {
            dbManipulation = new DBManipulation1("usr", tenantID);
            strSql = "select c_clsnum from tba_goocod_category where c_judgment='category'";
            al_Tmp =dbManipulation.execSQL(strSql , 1);
            Iterator it = al_Tmp.iterator();
            if(it.hasNext())
            {
                falg=true;
            }
            else
            {
                falg=false;
            }
        }
        catch(Exception ex)
        {
            System.out.println("AlibabaDao.getCategoryIDFalg-->strSql:"+strSql);
            log.writeLog("ERROR", "", "", "AlibabaDao", "getCategoryIDFalg", ex.getMessage());
            String error=ExceptionHandle.exceptionHandle(3, ex.getMessage());
            throw new EJBException(error);
        }
        finally
        {
            try
            {
              dbManipulation.disConnect();
            }
            catch(Exception e){}
        }
        return falg;
    }
}
