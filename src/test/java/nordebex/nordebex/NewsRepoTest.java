/*
 * Covers NewsRepo through its public calls alone: the markers an empty table returns, one sequence
 * of writes whose effects are read back, and six fixed date pairs.
 */
package nordebex.nordebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules NewsRepo's javadoc gives, and its Gregorian to Jalali conversion. */
@RunWith(RobolectricTestRunner.class)
public class NewsRepoTest {
	NewsRepo nr = new NewsRepo(RuntimeEnvironment.getApplication());

	/**
	 * Rows built here all fall in sid 9, pgid 453 and start unread; the caller picks cdate and
	 * image.
	 */
	static News news(int id, String cdate, byte[] image) {
		News n = ScreensTest.news(id, 9, 453, 1, "title " + id, "body", 0);
		n.cdate = cdate;
		n.image = image;
		return n;
	}

	@Test
	public void emptyTableGivesItsMarkers() {
		assertEquals(Arrays.asList("-1"), nr.getAllids());
		assertEquals("0", nr.getlastupdate());
		News missing = nr.getNewsById(5);
		assertEquals(0, missing.id);
		assertNull(missing.title);
	}

	@Test
	public void writesKeepTheirRules() {
		assertEquals(1, nr.insert(news(1, "1700000000", null)));
		assertEquals(-1, nr.insert(news(1, "1700000099", null)));
		nr.insert(news(2, "1700000300", new byte[]{2}));
		nr.insert(news(3, "1700000200", new byte[]{3}));
		// The newest cdate wins, not the last insert: id 3 came after id 2 but is older.
		assertEquals("1700000300", nr.getlastupdate());

		News changed = news(1, "1700000100", null);
		changed.title = "changed";
		nr.update(changed);
		nr.updateread(1);
		News stored = nr.getNewsById(1);
		assertEquals("changed", stored.title);
		assertEquals("1700000100", stored.cdate);
		assertEquals(1, stored.read);

		// Ids 2 and 3 have images and id 1 has none, so -1 returns two entries. With 1, the first
		// entry is id 2's image, whose only byte is 2; 0 returns none.
		assertEquals(2, nr.getimagewithsidandpgid(9, 453, -1).size());
		assertEquals(2, nr.getimagewithsidandpgid(9, 453, 1).get(0)[0]);
		assertEquals(0, nr.getimagewithsidandpgid(9, 453, 0).size());

		nr.delete(2);
		assertEquals(Arrays.asList("1", "3"), nr.getAllids());
	}

	@Test
	public void gregorianToJalaliGivesCorrectDates() {
		assertEquals("1405/9/26", nr.GregorianToJalali(2026, 12, 17));
		// Mar 20 and 21 2026 straddle the Jalali new year, and 1403/12/30 needs the 30th day of
		// Esfand, which only a leap Jalali year has.
		assertEquals("1404/12/29", nr.GregorianToJalali(2026, 3, 20));
		assertEquals("1405/1/1", nr.GregorianToJalali(2026, 3, 21));
		assertEquals("1403/12/30", nr.GregorianToJalali(2025, 3, 20));
		assertEquals("1402/12/11", nr.GregorianToJalali(2024, 3, 1));
		assertEquals("1378/12/10", nr.GregorianToJalali(2000, 2, 29));
	}
}
