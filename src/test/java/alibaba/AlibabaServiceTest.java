package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockJspWriter;

class AlibabaServiceTest {

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	void categoryListShowsAsTree() throws Exception {
		new AlibabaDao().doUpdateCategory(new ArrayList(Arrays.asList("0001", "Kitchen's", "1", "N", "00010001", "Cups", "3", "Y")),
				"category", "DBA");
		Vector list = new AlibabaService().getAlibabaCategorylist("DBA", "category");
		assertEquals(Arrays.asList("0001", "Kitchen&#39;s", "1", "N", "00010001", "Cups", "3", "Y"), list);
		StringWriter page = new StringWriter();
		AlibabaService.showing4param(new MockJspWriter(page), list, "Alibaba");
		String script = page.toString();
		assertTrue(script.contains("var a_0001=new SofeeTreeItem('Kitchen&#39;s');"), script);
		assertTrue(script.contains("setalibabashow('N','this','1','Kitchen\\\\&#39;s','0001')"), script);
		assertTrue(script.contains("tree.add(a_0001);"), script);
		assertTrue(script.contains("var theRoot=findroot(\"0001\");\neval(theRoot+\".add(a_00010001)\");"), script);
	}

	@Test
	void uploadRefusesProductsThatAlibabaWouldNot() throws Exception {
		Path image = Fixture.root.resolve("Entsoft/enterdoc.war/goocodimg/p1/cup.jpg");
		Files.createDirectories(image.getParent());
		Files.write(image, new byte[] { 1 });
		String[][] products = { { "p1", "蓝色杯子", "cup.jpg" }, { "p2", "x".repeat(129), "cup.jpg" }, { "p3", "", "cup.jpg" },
				{ "p4", "Cup", "" }, { "p5", "Cup", "gone.jpg;cup.jpg" } };
		for (String[] product : products) {
			Fixture.update("insert into tba_goocod(c_goonum,c_ex2,c_gooimg) values(?,?,?)", (Object[]) product);
		}
		AlibabaService service = new AlibabaService();
		String again = "请重新编辑好所有要上传的产品信息再上传!";
		assertEquals("产品代码为p1的产品的产品名称不能有中文;" + again, service.doUploadAlibaba("DBA", "3", "200", "p1"));
		assertEquals("产品代码为p2的产品名称长度不能超过128个字节;" + again, service.doUploadAlibaba("DBA", "3", "200", "p2"));
		assertEquals("产品代码为p3的产品名称不能为空;" + again, service.doUploadAlibaba("DBA", "3", "200", "p3"));
		assertEquals("产品代码为p4的产品图片不能为空;" + again, service.doUploadAlibaba("DBA", "3", "200", "p4"));
		assertEquals("产品代码为p5的产品图片文件夹中不存在;" + again, service.doUploadAlibaba("DBA", "3", "200", "p5"));
	}
}
