/*
 * Reads the pool_db record store through RecordStorage and checks which field each record fills.
 * It also checks that an oversized record stops the reading and refuses writes. Each test writes
 * back what it changed.
 */
package ObneTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The records of pool_db as the game writes them, and RecordStorage's reading of them. */
public class RecordStorageTest extends OnThePhone {

	/**
	 * Uses a fresh RecordStorage for every read, so the fields show the store as it is now.
	 */
	private static String[] readAll() {
		final RecordStorage store = new RecordStorage();
		store.open();
		return store.readAll();
	}

	@Test
	public void theListRecordsTakeOneSlotAValueAndTheOthersFollow() throws Exception {
		final String[] fields = readAll();
		assertEquals("0", fields[0]);
		assertEquals("records 2 and 3: the unlock flags, then the cups", "1", fields[14]);
		assertEquals("4", fields[20]);
		assertEquals("" + PoolGame.soundEffects, fields[21]);
		assertEquals(Phone.get("nameOneSaved"), fields[24]);
		assertEquals("" + Phone.get("cupBit"), fields[27]);
		final RecordStorage store = new RecordStorage();
		store.open();
		// Record 8 lands in field 25. P TWO is written into it afterwards for the tests that
		// follow.
		store.writeRecord(8, "ZED");
		assertEquals("ZED", readAll()[25]);
		store.writeRecord(8, "P TWO");
	}

	@Test
	public void aRecordLongerThanTheBufferEndsTheReadingAndTakesNoMoreWrites() throws Exception {
		final RecordStore raw = RecordStore.openRecordStore("pool_db", false);
		final byte[] saved = raw.getRecord(10);
		// 150 bytes, more than RecordStorage's buffer holds, replace record 10.
		final byte[] tooLong = new byte[150];
		java.util.Arrays.fill(tooLong, (byte) '7');
		raw.setRecord(10, tooLong, 0, tooLong.length);
		final String[] fields = readAll();
		assertEquals(Phone.get("nameOneSaved"), fields[24]);
		// Fields read before the long record keep their values, and field 27 is left null once
		// reading stops.
		assertNull(fields[27]);
		final RecordStorage store = new RecordStorage();
		store.open();
		store.writeRecord(10, "1");
		// The write is refused, so the record keeps its 150 bytes.
		assertEquals(150, raw.getRecordSize(10));
		// Puts the saved bytes of record 10 back.
		raw.setRecord(10, saved, 0, saved.length);
	}
}
