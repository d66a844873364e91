/*
 * Checks AlibabaDao_DAE_O's class setup and its period conversion on an emptied database.
 */
package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlibabaDao_DAE_OTest {

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
	}

	@Test
	void processingLevelCreatesTheClassOnce() throws Exception {
		AlibabaDao_DAE_O dao = new AlibabaDao_DAE_O();
		assertTrue(dao.processingLevel());
		assertTrue(dao.processingLevel());
		// Both calls succeed yet leave a single enter_ali row, so processingLevel can run before
		// every import.
		assertEquals(1, Fixture.rows("select c_clsnam from tba_goocls where c_clsnum='enter_ali'", 1).size());
	}

	@Test
	void periodsAreDays() {
		AlibabaDao_DAE_O dao = new AlibabaDao_DAE_O();
		assertEquals("7", dao.getPeriodsForDay("Week"));
		// A period with no known day count comes back unchanged.
		assertEquals("Fortnight", dao.getPeriodsForDay("Fortnight"));
	}
}
