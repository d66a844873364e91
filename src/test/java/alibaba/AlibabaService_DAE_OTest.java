/*
 * Exercises AlibabaService_DAE_O's import of Alibaba products into tba_goocod, and
 * AlibabaDao_DAE_O's image download, against the local AlibabaGateway server. router() starts the
 * server and copies aibabaCorrespondingField.txt under the Entsoft root, as the example program
 * does. The first test runs without either, to check the refusals made before any call. Every
 * outcome is a returned message string, not an exception.
 */
package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import gateway.AlibabaGateway;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlibabaService_DAE_OTest {

	AlibabaGateway gateway;

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
	}

	/** The gateway stand-in, and the shipped mapping file under the Entsoft root. */
	void router() throws Exception {
		gateway = Fixture.gateway();
		Path mapping = Fixture.root.resolve("Entsoft/aibabaCorrespondingField.txt");
		Files.createDirectories(mapping.getParent());
		try (InputStream in = getClass().getResourceAsStream("/aibabaCorrespondingField.txt")) {
			Files.copy(in, mapping);
		}
	}

	@Test
	void importsNeedAnAccessTokenAndAnId() {
		assertEquals("请先配置阿里巴巴国际站信息", new AlibabaService_DAE_O().importAlibabaProduct());
		assertEquals("请先配置阿里巴巴国际站信息", new AlibabaService_DAE_O().importAlibabaProductById("1"));
		Fixture.option("access_token", "token");
		// Once a token is set, an empty product id is refused before any call is made.
		assertEquals("未获取到产品id", new AlibabaService_DAE_O().importAlibabaProductById(""));
	}

	@Test
	void importAlibabaProductImportsEveryPageAndRetriesAThrottledCall() throws Exception {
		router();
		// Throttles only the first product get, so the import has to retry it.
		gateway.throttleOnce("alibaba.icbu.product.get");
		long start = System.currentTimeMillis();
		assertEquals("同步完成，总数量为：31", new AlibabaService_DAE_O().importAlibabaProduct());
		// The retry waits at least 30 seconds, so this test takes at least that long.
		assertTrue(System.currentTimeMillis() - start >= 30000, "a throttled call is retried after 30 seconds");
		// Imported products land in class enter_ali with c_mrk set to Y.
		assertEquals(31, Fixture.rows("select c_goonum from tba_goocod where c_clsnum='enter_ali' and c_mrk='Y'", 1).size());
		String sql = "select c_goonam,c_ex2,c_salpri1cursys,c_salpri2cursys,c_refsalpri,c_ex6,c_basunt,c_moq,c_fobport from tba_goocod where c_goonum='5001'";
		// Both sale price currency columns take the product's currency.
		assertEquals(Arrays.asList(Arrays.asList("Blue cup", "Blue cup", "USD", "USD", "1.5", "2.5", "Piece", "100", "Ningbo")), Fixture.rows(sql, 9));
		gateway.catalogue.getJSONArray("products").getJSONObject(0).put("subject", "Blue mug");
		// Importing again after a rename updates the existing row in place: the count stays at 31
		// and both name columns change.
		assertEquals("同步完成，总数量为：31", new AlibabaService_DAE_O().importAlibabaProduct());
		assertEquals(Arrays.asList("Blue mug", "Blue mug"), Fixture.rows(sql, 2).get(0));
		assertEquals(31, Fixture.rows("select c_goonum from tba_goocod", 1).size());
	}

	@Test
	void importAlibabaProductByIdImportsThatProductOnly() throws Exception {
		router();
		AlibabaService_DAE_O service = new AlibabaService_DAE_O();
		assertEquals("success", service.importAlibabaProductById("5002"));
		assertEquals(Arrays.asList(Arrays.asList("5002", "Item 2")), Fixture.rows("select c_goonum,c_goonam from tba_goocod", 2));
		// An unknown id comes back as an error message rather than an exception.
		assertEquals("执行异常，错误原因： 阿里巴巴国际站中未找到对应产品", service.importAlibabaProductById("9999"));
	}

	@Test
	void aWrongAppSecretEndsInTheErrorMessage() throws Exception {
		router();
		Fixture.option("albbappsecret", "wrong");
		String result = new AlibabaService_DAE_O().importAlibabaProduct();
		// The message quotes the gateway's JSON reply, which holds code 25, and no product is
		// stored.
		assertTrue(result.startsWith("执行异常，错误原因： {") && result.contains("\"code\":25"), result);
		assertTrue(Fixture.rows("select c_goonum from tba_goocod", 1).isEmpty());
	}

	@Test
	void importproductImgDownloadsIntoTheProductsFolderOnly() throws Exception {
		router();
		// Removing "http:" leaves a scheme-less //host:port URL, which the download has to accept.
		JSONArray images = new JSONArray(Arrays.asList(gateway.address().substring("http:".length()) + "/img/blue-cup.jpg"));
		AlibabaDao_DAE_O dao = new AlibabaDao_DAE_O();
		dao.importproductImg(images, "5001", "");
		assertEquals(160, ImageIO.read(Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/5001/blue-cup.jpg").toFile()).getWidth());
		// A product id of ../escaped must not cause anything to be written outside goocodimg.
		dao.importproductImg(images, "../escaped", "");
		assertFalse(new File(Fixture.root.toFile(), "Entsoft/enterdoc.war/escaped").exists());
	}
}
