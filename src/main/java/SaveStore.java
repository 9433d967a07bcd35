/*
 * Saves and loads a string array in record 1 of one record store held in a static field. open sets
 * that store. writeData writes a count byte and then each string with writeUTF, adding the record
 * when the store is empty and overwriting record 1 otherwise; readData reads the same layout back.
 * Both methods close the store when done, so open must be called before each read or write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stores a list of strings in the first record of a record store.
 */
public final class SaveStore
{
	private static SaveStore instance;
	private static RecordStore recordStore;

	private SaveStore()
	{
	}

	/**
	 * If opening fails, the method returns null and the store already in the static field is kept.
	 */
	public static SaveStore open(String name)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(name, true);
			if (instance == null)
			{
				instance = new SaveStore();
			}
			return instance;
		}
		catch (Exception e)
		{
			System.out.println(">---------openRecordStore():m_Instance is null!!!");
			return null;
		}
	}

	public static boolean writeData(String[] values)
	{
		if (recordStore == null)
		{
			System.out.println(">---------WriteData():m_recordStore is null!!!");
			return false;
		}
		ByteArrayOutputStream bytes = null;
		DataOutputStream out = null;
		boolean written = false;
		try
		{
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			int length = values.length;
			// Only the low 8 bits of the count are kept, and readData reads the count signed, so
			// arrays longer than 127 do not read back.
			out.writeByte(length);
			for (int i = 0; i < length; i++)
			{
				out.writeUTF(values[i]);
			}
			byte[] data = bytes.toByteArray();
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				// A new record store numbers its first record 1, so this overwrites the record
				// added earlier.
				recordStore.setRecord(1, data, 0, data.length);
			}
			bytes.close();
			out.close();
			recordStore.closeRecordStore();
			written = true;
		}
		catch (Exception e)
		{
			System.out.println(">-----------WriteData(): " + e.getMessage());
		}
		finally
		{
			try
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
				if (bytes != null)
				{
					bytes.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return written;
	}

	public static String[] readData()
	{
		if (recordStore == null)
		{
			return null;
		}
		try
		{
			// An empty store is closed and gives null, the same result as a failed read.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.closeRecordStore();
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;
		String[] result = null;
		try
		{
			bytes = new ByteArrayInputStream(recordStore.getRecord(1));
			in = new DataInputStream(bytes);
			// A negative count throws NegativeArraySizeException, which is caught below and leaves
			// the result null.
			byte count = in.readByte();
			String[] values = new String[count];
			for (int i = 0; i < count; i++)
			{
				values[i] = in.readUTF();
			}
			bytes.close();
			in.close();
			recordStore.closeRecordStore();
			result = values;
		}
		catch (Exception e)
		{
			System.out.println(">---------readData():Exception: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
				if (bytes != null)
				{
					bytes.close();
				}
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}
}
