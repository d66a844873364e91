/*
 * Checks how AlibabaDao.insertGoocls numbers Alibaba product groups into tba_goocls next to a
 * class that already exists.
 */
package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlibabaDaoTest {

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	void insertGooclsNumbersTopLevelChildAndSibling() throws Exception {
		Fixture.update("insert into tba_goocls(c_clsnum,c_clsmotnum,c_clsinnnum,c_clsnam,c_shareflag) values('100','','0001','Existing','Y')");
		new AlibabaDao().insertGoocls("DBA", new JSONObject("{productGroupInfo:[{id:200,parentID:-1,name:'Tools'},"
				+ "{id:201,parentID:200,name:'Saws'},{id:202,parentID:200,name:'Drills'}]}"));
		// Inner numbers take four digits per level. The existing 0001 makes top-level group 200
		// become 0002. Its children 201 and 202 become 00020001 and 00020002, with 200 as their
		// parent number.
		assertEquals(Arrays.asList(Arrays.asList("100", "", "0001"), Arrays.asList("200", "", "0002"),
				Arrays.asList("201", "200", "00020001"), Arrays.asList("202", "200", "00020002")),
				Fixture.rows("select c_clsnum,c_clsmotnum,c_clsinnnum from tba_goocls order by c_clsnum", 3));
	}
}
