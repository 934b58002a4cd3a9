import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {

	private RecordStore recordStore;
	public String storeName;

	public SaveStore(String name) {
		storeName = name;
	}

	/**
	 * Record ids start at 1. A recordId above the record count appends a new record; otherwise the
	 * record with that id is overwritten.
	 */
	public final boolean writeRecord(int recordId, byte[] data) {
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e) {
		}
		// Returns false only when the store could not be opened; errors during the write still
		// return true.
		if (recordStore == null) {
			return false;
		}
		int i = 0;
		try {
			if (recordId > recordStore.getNumRecords()) {
				recordStore.addRecord(data, 0, data.length);
				i = 0;
			} else {
				for (i = 1; i <= recordStore.getNumRecords(); i++) {
					if (i == recordId) {
						recordStore.setRecord(i, data, 0, data.length);
					}
				}

			}
		} catch (RecordStoreException _ex) {
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException re) {
			re.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns null when the store does not exist or recordId is not in 1..record count.
	 */
	public final byte[] readRecord(int recordId) {
		boolean recordExists = false;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
		} catch (RecordStoreException e) {
		}
		if (recordStore == null) {
			return null;
		}
		byte[] tempData = null;
		try {
			for (int i = 1; i <= recordStore.getNumRecords(); i++) {
				if (i == recordId) {
					tempData = recordStore.getRecord(i);
					recordExists = true;
				}
			}

		} catch (RecordStoreException _ex) {
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException re) {
			re.printStackTrace();
		}
		if (recordExists) {
			return tempData;
		} else {
			return null;
		}
	}
}
