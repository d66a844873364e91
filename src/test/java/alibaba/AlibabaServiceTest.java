/*
 * Exercises AlibabaService against a local AlibabaGateway server serving catalogue.json. It checks
 * the rows written to tba_goocls, tba_goocod and tba_goocod_category, the images saved under the
 * Entsoft root, and the text or flag each call returns. Each test starts from Fixture.reset, and
 * Fixture.gateway() also stores the server's credentials as options and adds class 100. Failures
 * arrive as return values, never exceptions: "1" or true means success, and "0", false or a
 * message means failure.
 */
package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import gateway.AlibabaGateway;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockJspWriter;

class AlibabaServiceTest {

	/**
	 * This is set by each test that needs the server; Fixture stops it at the next reset.
	 */
	AlibabaGateway gateway;

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	void getAlibabaSyncsGroups() throws Exception {
		gateway = Fixture.gateway();
		// goocls syncs product groups only, and "1" reports success.
		assertEquals("1", new AlibabaService().getAlibaba("DBA", "goocls"));
		// Numbering follows the existing class 0001. Groups 200 and 300 take 0002 and 0003, and
		// 200's children append four digits: 00020001 and 00020002.
		assertEquals(Arrays.asList(Arrays.asList("100", "", "0001"), Arrays.asList("200", "", "0002"),
				Arrays.asList("201", "200", "00020001"), Arrays.asList("202", "200", "00020002"), Arrays.asList("300", "", "0003")),
				Fixture.rows("select c_clsnum,c_clsmotnum,c_clsinnnum from tba_goocls order by c_clsnum", 3));
	}

	@Test
	void getAlibabaSyncsProductsOfEveryPageWithImages() throws Exception {
		gateway = Fixture.gateway();
		// JBoss on another drive than Entsoft, so the downloaded images cannot simply be renamed
		Path jboss = Files.createTempDirectory(Paths.get("/dev/shm"), "jboss");
		System.setProperty("jboss.path", jboss + "/");
		// Gives the second product one image, item2, whose name has no extension.
		gateway.catalogue.getJSONArray("products").getJSONObject(1).put("images", Arrays.asList("item2"));
		assertEquals("1", new AlibabaService().getAlibaba("DBA", "goocod"));
		// 31 rows shows that every page of the catalogue was read, not only the first.
		assertEquals(31, Fixture.rows("select c_goonum from tba_goocod", 1).size());
		// Several images are stored in c_gooimg joined by semicolons, and both c_ex2 and c_goonam
		// hold the subject.
		assertEquals(Arrays.asList(Arrays.asList("201", "Blue cup", "Blue cup", "blue-cup.jpg;blue-cup-side.jpg", "USD", "1.5", "2.5", "Piece", "100", "7", "Ningbo")),
				Fixture.rows("select c_clsnum,c_ex2,c_goonam,c_gooimg,c_salpri1cursys,c_refsalpri,c_ex6,c_basunt,c_moq,c_periods,c_fobport"
						+ " from tba_goocod where c_goonum='5001'", 11));
		File folder = Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/5001").toFile();
		// The downloaded original keeps its 160-pixel width. Thumbnail writes blue-cup_jpg.jpg
		// beside it, scaled to 90 wide.
		assertEquals(160, ImageIO.read(new File(folder, "blue-cup.jpg")).getWidth());
		assertEquals(90, ImageIO.read(new File(folder, "blue-cup_jpg.jpg")).getWidth());
		assertTrue(new File(folder, "blue-cup-side_jpg.jpg").exists());
		assertEquals(Arrays.asList(Arrays.asList("item2")), Fixture.rows("select c_gooimg from tba_goocod where c_goonum='5002'", 1));
		// For item2, which has no extension, the thumbnail name follows Thumbnail's rule and
		// becomes item2_.jpg.
		assertTrue(Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/5002/item2_.jpg").toFile().exists());
		// Checks that blue-cup.jpg is not left in the JBoss image folder, even though that folder
		// sits on another filesystem.
		assertFalse(jboss.resolve("EnterCRM/server/default/deploy/entsoft.war/image/goocodimg/blue-cup.jpg").toFile().exists());
	}

	@Test
	void getAlibabaWithAnyOtherWordSyncsBoth() throws Exception {
		gateway = Fixture.gateway();
		// Any word other than goocls or goocod syncs both. That gives five classes (100 plus
		// groups 200, 201, 202 and 300) and 31 products.
		assertEquals("1", new AlibabaService().getAlibaba("DBA", "all"));
		assertEquals(5, Fixture.rows("select c_clsnum from tba_goocls", 1).size());
		assertEquals(31, Fixture.rows("select c_goonum from tba_goocod", 1).size());
	}

	@Test
	void anExpiredAccessTokenIsRenewedAndTheSyncCompletes() throws Exception {
		gateway = Fixture.gateway();
		// Even with the stored token expired, the sync returns "1", and the option afterwards
		// holds the gateway's new token.
		gateway.expireAccessToken();
		assertEquals("1", new AlibabaService().getAlibaba("DBA", "goocls"));
		assertEquals(5, Fixture.rows("select c_clsnum from tba_goocls", 1).size());
		assertEquals(gateway.accessToken, Fixture.option("access_token"));
	}

	@Test
	void getAlibabaReportsTheGatewaysError() throws Exception {
		gateway = Fixture.gateway();
		// throttleOnce fails only the next group list call. The returned text is "alibaba---"
		// followed by the gateway's message.
		gateway.throttleOnce("alibaba.product.group.getList");
		assertEquals("alibaba---app访问频率超限", new AlibabaService().getAlibaba("DBA", "all"));
		// Under "all", a failed group sync stops before any product is stored.
		assertTrue(Fixture.rows("select c_goonum from tba_goocod", 1).isEmpty());
		// With a wrong secret, the goocod sync returns "alibaba---" followed by the gateway's
		// error text for that call.
		Fixture.option("albbappsecret", "wrong");
		assertEquals("alibaba---签名错误", new AlibabaService().getAlibaba("DBA", "goocod"));
	}

	@Test
	void doInsertCategoryIDStoresTheTreeOnce() throws Exception {
		gateway = Fixture.gateway();
		AlibabaService service = new AlibabaService();
		assertTrue(service.doInsertCategoryID("DBA"));
		// c_judgment keeps the category tree apart from the group tree in the same table.
		String sql = "select c_clsinnnum,c_clsnam,c_clsnum,c_openflag from tba_goocod_category where c_judgment='category' order by c_clsinnnum";
		// The tree starts with root 0001, whose class number is 0. Nodes with children (the root
		// and Home) have c_openflag N, and leaves have Y. Inner numbers grow four digits per
		// level.
		Object tree = Arrays.asList(Arrays.asList("0001", "目录", "0", "N"), Arrays.asList("00010001", "Home", "1", "N"),
				Arrays.asList("000100010001", "Mugs", "3", "Y"), Arrays.asList("000100010002", "Kettles", "4", "Y"),
				Arrays.asList("00010002", "Tools", "2", "Y"));
		assertEquals(tree, Fixture.rows(sql, 4));
		gateway.catalogue.getJSONArray("categories").getJSONObject(1).put("name", "House");
		// After category 1 is renamed and the tree is stored again, the rows stay as they were:
		// the stored tree is not rewritten.
		assertTrue(service.doInsertCategoryID("DBA"));
		assertEquals(tree, Fixture.rows(sql, 4));
	}

	@Test
	void doInsertGroupIDStoresTheGroupTree() throws Exception {
		gateway = Fixture.gateway();
		assertTrue(new AlibabaService().doInsertGroupID("DBA"));
		// Groups keep their Alibaba ids as c_clsnum. Here every group has c_openflag Y, Kitchen
		// included, even though it has children.
		assertEquals(Arrays.asList(Arrays.asList("0001", "Kitchen", "200", "Y"), Arrays.asList("00010001", "Cups", "201", "Y"),
				Arrays.asList("00010002", "Pots", "202", "Y"), Arrays.asList("0002", "Garden", "300", "Y")),
				Fixture.rows("select c_clsinnnum,c_clsnam,c_clsnum,c_openflag from tba_goocod_category where c_judgment='group' order by c_clsinnnum", 4));
	}

	@Test
	void aWrongAppSecretStoresNoCategories() throws Exception {
		gateway = Fixture.gateway();
		Fixture.option("albbappsecret", "wrong");
		// A wrong secret returns false and stores no row in either tree.
		assertFalse(new AlibabaService().doInsertCategoryID("DBA"));
		assertTrue(Fixture.rows("select c_clsnum from tba_goocod_category", 1).isEmpty());
	}

	@Test
	void doUploadAlibabaAddsProductsWithTheirPhotos() throws Exception {
		gateway = Fixture.gateway();
		// Each product gets a 40x30 JPEG in its own goocodimg folder, named in c_gooimg, with its
		// name in c_ex2.
		for (String goonum : new String[] { "u1", "u2" }) {
			File image = Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/" + goonum + "/kettle.jpg").toFile();
			image.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", image);
			Fixture.update("insert into tba_goocod(c_goonum,c_ex2,c_gooimg) values(?,?,?)", goonum, "Kettle " + goonum, "kettle.jpg");
		}
		AlibabaService service = new AlibabaService();
		// The arguments are the tenant, the category id, the group id and a comma-separated list
		// of product numbers.
		assertEquals("1", service.doUploadAlibaba("DBA", "4", "200", "u1,u2"));
		JSONArray products = gateway.catalogue.getJSONArray("products");
		// The new products follow the catalogue's 31 at indexes 31 and 32. They take the gateway's
		// ids 5032 and 5033, the name from c_ex2, and the photo names the gateway gave back.
		assertEquals(JSON.parse("{groupID:200,id:5032,images:['photo1-kettle.jpg'],subject:'Kettle u1',trade:{}}"), products.get(31));
		assertEquals(JSON.parse("{groupID:200,id:5033,images:['photo2-kettle.jpg'],subject:'Kettle u2',trade:{}}"), products.get(32));
		assertEquals("0", service.doUploadAlibaba("DBA", "1", "200", "u1"));
		File png = Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/u3/kettle.png").toFile();
		png.getParentFile().mkdirs();
		// An ARGB PNG carries an alpha channel, unlike the JPEGs, yet its upload still returns
		// "1".
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
		Fixture.update("insert into tba_goocod(c_goonum,c_ex2,c_gooimg) values(?,?,?)", "u3", "Kettle u3", "kettle.png");
		assertEquals("1", service.doUploadAlibaba("DBA", "4", "200", "u3"));
		gateway.throttleOnce("alibaba.product.add");
		// One throttled add makes the whole batch return "0".
		assertEquals("0", service.doUploadAlibaba("DBA", "4", "200", "u1,u2"));
		gateway.expireEveryAccessToken();
		// When every token the gateway issues is already expired, renewing cannot help, and the
		// upload returns "0".
		assertEquals("0", service.doUploadAlibaba("DBA", "4", "200", "u1"));
	}

	@Test
	void categoryListShowsAsTree() throws Exception {
		// doUpdateCategory takes a flat list with four values per node: inner number, name, class
		// number and open flag.
		new AlibabaDao().doUpdateCategory(new ArrayList(Arrays.asList("0001", "Kitchen's", "1", "N", "00010001", "Cups", "3", "Y")),
				"category", "DBA");
		Vector list = new AlibabaService().getAlibabaCategorylist("DBA", "category");
		// The list comes back in the same flat shape, with the apostrophe turned into &#39; as
		// Utils.specialChar does.
		assertEquals(Arrays.asList("0001", "Kitchen&#39;s", "1", "N", "00010001", "Cups", "3", "Y"), list);
		StringWriter page = new StringWriter();
		AlibabaService.showing4param(new MockJspWriter(page), list, "Alibaba");
		String script = page.toString();
		assertTrue(script.contains("var a_0001=new SofeeTreeItem('Kitchen&#39;s');"), script);
		// In the setalibabashow call, the page text shows two backslashes before &#39; in the
		// name.
		assertTrue(script.contains("setalibabashow('N','this','1','Kitchen\\\\&#39;s','0001')"), script);
		assertTrue(script.contains("tree.add(a_0001);"), script);
		// A child is not added directly: findroot looks up its parent's variable by the parent's
		// inner number, and eval calls add on it.
		assertTrue(script.contains("var theRoot=findroot(\"0001\");\neval(theRoot+\".add(a_00010001)\");"), script);
	}

	@Test
	void uploadRefusesProductsThatAlibabaWouldNot() throws Exception {
		Path image = Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/p1/cup.jpg");
		Files.createDirectories(image.getParent());
		// A one-byte file is enough here, because each product is refused by a check on its fields
		// or on whether its image file exists.
		Files.write(image, new byte[] { 1 });
		// Each product breaks one rule. p1 has Chinese characters in its name, p2 a 129-character
		// name and p3 an empty name. p4 has no image, and p5's first image is missing from its
		// folder.
		String[][] products = { { "p1", "蓝色杯子", "cup.jpg" }, { "p2", "x".repeat(129), "cup.jpg" }, { "p3", "", "cup.jpg" },
				{ "p4", "Cup", "" }, { "p5", "Cup", "gone.jpg;cup.jpg" } };
		for (String[] product : products) {
			Fixture.update("insert into tba_goocod(c_goonum,c_ex2,c_gooimg) values(?,?,?)", (Object[]) product);
		}
		AlibabaService service = new AlibabaService();
		String again = "请重新编辑好所有要上传的产品信息再上传!";
		// Each refusal is a single message naming the product number, followed by the shared text
		// held in again.
		assertEquals("产品代码为p1的产品的产品名称不能有中文;" + again, service.doUploadAlibaba("DBA", "3", "200", "p1"));
		assertEquals("产品代码为p2的产品名称长度不能超过128个字节;" + again, service.doUploadAlibaba("DBA", "3", "200", "p2"));
		assertEquals("产品代码为p3的产品名称不能为空;" + again, service.doUploadAlibaba("DBA", "3", "200", "p3"));
		assertEquals("产品代码为p4的产品图片不能为空;" + again, service.doUploadAlibaba("DBA", "3", "200", "p4"));
		assertEquals("产品代码为p5的产品图片文件夹中不存在;" + again, service.doUploadAlibaba("DBA", "3", "200", "p5"));
	}
}
