package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlibabaService_DAE_OTest {

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	void importsNeedAnAccessTokenAndAnId() {
		assertEquals("请先配置阿里巴巴国际站信息", new AlibabaService_DAE_O().importAlibabaProduct());
		assertEquals("请先配置阿里巴巴国际站信息", new AlibabaService_DAE_O().importAlibabaProductById("1"));
		Fixture.option("access_token", "token");
		assertEquals("未获取到产品id", new AlibabaService_DAE_O().importAlibabaProductById(""));
	}
}
