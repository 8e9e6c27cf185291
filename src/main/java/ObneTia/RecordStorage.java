package ObneTia;

import javax.microedition.rms.RecordStore;

/*
 * Record-store wrapper for persistent game data ("pool_db").
 *
 * Records 1-3 hold comma-terminated lists of integers; the other records
 * are plain strings.
 *
 * Public API:
 *   open / isEmpty   — lifecycle
 *   writeRecord      — update existing record by ID
 *   appendRecord     — add new record at end
 *   readAll          — load all records into String[34]
 */
public final class RecordStorage {

  /* ---- state -------------------------------------------------------------
   *  store   open RMS handle; null before open()
   *  buf     100-byte scratch buffer used by writeRecord()
   */
  private RecordStore store = null;
  /**
   * Shared by all instances. A record longer than 100 bytes makes getRecord throw, and then
   * nothing is written.
   */
  private static byte[] buf = new byte[100];

  /*
   * writeRecord() - idempotent record update.
   * Reads the existing record and skips the write if the value hasn't changed.
   */
  public final void writeRecord(int id, String data) {

    // Any failure is swallowed, so the caller cannot tell whether the record was written.
    try {
    	int length = store.getRecord(id, buf, 0);
        byte[] newData = data.getBytes();
        String existing = new String(buf, 0, length);
        String incoming = new String(newData, 0, newData.length);

        // Writes only when the bytes differ, which avoids needless writes to the store.
        if (!existing.equals(incoming)) {
        	store.setRecord(id, newData, 0, newData.length);
        }
    } catch (Exception e) { }

  }

  public final void open() {

    try {
      // true creates the store if it is absent. On failure, store stays null and later calls fail
      // silently.
      store = RecordStore.openRecordStore("pool_db", true);
    } catch (Exception e) { }

  }

  public final void appendRecord(String data) {

    byte[] newData = data.getBytes();
    try {
      store.addRecord(newData, 0, newData.length);
    } catch (Exception e) { }

  }

  /*
   * parseInts() - splits a comma-terminated list of integers (at most 20)
   * and returns an array holding exactly the parsed values.
   */
  private static int[] parseInts(String data) {
	int[] ints = new int[20];
	String next = "";
	int pos = 0;
	int count = 0;

    while (true) {
    	char c = data.charAt(pos++);
    	// Each value must end with a comma, and more than 20 values runs past ints.
    	if (c == ',') {
    		ints[count] = Integer.valueOf(next);
    		count++;
    		next = "";
    		// Parsing stops once at most one character remains after a comma, so a trailing
    		// character is never read.
    		if (pos >= data.length() - 1) {
    			break;
    		}
    	} else {
    		next += c;
    	}
    }
    int[] result = new int[count];
    int i = 0;
    // Assumes at least one value was parsed. With count 0, the copy would write result[0] into an
    // empty array.
    do {
      result[i] = ints[i];
    } while (i++ < count - 1);
    return result;
  }

  public final boolean isEmpty() {
	try {
      if (store.getNumRecords() == 0) {
        return true;
      }
      return false;
    } catch (Exception e) {
      return true;
    }
  }

  /*
   * readAll() - load every record into a 34-element String[] in record order.
   *
   * Records 1, 2 and 3 contain comma-separated values; parseInts() splits
   * them and each value becomes its own entry. Other records are copied
   * as they are.
   */
  public final String[] readAll() {

    // Record IDs start at 1.
    int recordId = 1;
    byte field = 0;
    byte[] data = new byte[100];
    String[] allData = new String[34];

    int length;

    try {
	    do {
	      // Each record must fit in 100 bytes. An exception ends the loop and leaves the remaining
	      // entries null.
	      length = store.getRecord(recordId, data, 0);
	      if (recordId != 1 && recordId != 2 && recordId != 3) {
	    	  allData[field++] = new String(data, 0, length);
	      } else {
	          String saveData = new String(data, 0, length);
	          int[] ints = parseInts(saveData);
	          // Each value from records 1-3 takes its own slot, so later records shift by the
	          // number of values parsed.
	          for (int x = 0; x < ints.length; x++) {
	        	  allData[field++] = "" + ints[x];
	          }
	      }
	      recordId++;
	    } while (recordId <= store.getNumRecords());
    } catch (Exception e) { }

    return allData;

  }

}
