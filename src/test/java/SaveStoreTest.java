import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveStoreTest
{
	@Test
	public void writtenValuesReadBackThroughTheRecordStore()
	{
		Common host = new Common(null);
		host.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(host);
		String[] values = { "20000", "", "0,1,2", "true" };
		SaveStore.open("savestore-test");
		assertTrue(SaveStore.writeData(values));
		SaveStore.open("savestore-test");
		assertArrayEquals(values, SaveStore.readData());
	}
}
