/*
 * Boots the MIDlet, reads each resource pack fully into memory when constructed, and serves
 * entries from shared static tables keyed by the pack name with a leading slash. Packs are either
 * walked in stored order through openPack, nextStream or advance, and closePack, which share one
 * stream, index and current id, or read at a single entry by id through openEntry. Settings are
 * kept in record stores as a single record each, and clearRefs releases and nulls arrays of loaded
 * objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet
{
	/**
	 * Scratch state left by the last openEntry call; entryOffset is first the search counter, then
	 * the entry's byte offset.
	 */
	static byte[] entryData;
	static int entryOffset;
	static int foundIndex;
	static short[] entryIds;
	static DataInputStream packStream;
	static Game instance = null;
	static Config config = null;
	/**
	 * Cursor for the sequential walk: packIndex and currentId track the entry the shared
	 * packStream is positioned at.
	 */
	static int packIndex;
	static Hashtable packData;
	static Hashtable packIds = new Hashtable();
	static Hashtable packOffsets = new Hashtable();
	static Hashtable packSizes = new Hashtable();
	static String currentPack;
	static short currentId;
	static short[] currentIds;
	static int[] currentSizes;
	
	/**
	 * instance must be set before loadPack, which reads resources through instance.getClass();
	 * gr1.pak may be absent, so its failure is ignored.
	 */
	public Game() throws Exception
	{
		instance = this;
		packData = new Hashtable();
		loadPack("lev.pak");
		loadPack("obj.pak");
		loadPack("menu.pak");
		loadPack("gr.pak");
		loadPack("gr0.pak");
		try
		{
			loadPack("gr1.pak");
		}
		catch (Exception e)
		{
		}
		config = new Config();
		Display.getDisplay(this).setCurrent(config);
		config.startThread();
	}
	
	public void destroyApp(boolean unconditional)
	{
		try
		{
			Config.saveSettings();
			// Set only if saveSettings did not throw.
			Config.exitCode = 9;
		}
		catch (Exception ex)
		{
		}
	}
	
	public void pauseApp()
	{
	}
	
	public void startApp()
	{
		setActive(true);
	}
	
	/**
	 * loadStage is reset to 0 whether activating or not, but checkState runs only on activation.
	 */
	static void setActive(boolean active)
	{
		Config.loadingMenu = active;
		if (active)
		{
			Config.checkState();
		}
		Config.loadStage = 0;
	}
	
	/**
	 * Music stops and settings are saved before the platform is told the MIDlet is done; instance
	 * is cleared last.
	 */
	static void quit()
	{
		AudioCanvas.stopMusic(0);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	// Pack layout: entry count, then per entry (id, size, offset) as ints, then the entry data.
	static void loadPack(String res) throws Exception
	{
		res = "/" + res;
		DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(res));
		int recordCount = dis.readInt();
		short[] ids = new short[recordCount];
		int[] offsets = new int[recordCount];
		int[] entrySizes = new int[recordCount];
		int sizes = 0;
		for (int i1 = 0; i1 < recordCount; i1++)
		{
			// Ids are stored as ints but kept as shorts.
			ids[i1] = (short) dis.readInt();
			// The sum of entry sizes is the length of the data block that follows the header.
			sizes += (entrySizes[i1] = dis.readInt());
			offsets[i1] = dis.readInt();
		}
		byte[] records = new byte[sizes];
		readFully(dis, records, 0, sizes);
		// Offsets are stored relative to the file start; make them relative to the data block.
		sizes = 4 + recordCount * 4 + recordCount * 4 + recordCount * 4;
		// With 3 entries the header is 4 + 3 * 12 = 40 bytes, so a stored offset of 40 becomes 0.
		for (int i1 = 0; i1 < recordCount; i1++)
		{
			offsets[i1] -= sizes;
		}
		packData.put(res, records);
		packIds.put(res, ids);
		packOffsets.put(res, offsets);
		packSizes.put(res, entrySizes);
		dis.close();
	}
	
	/**
	 * The stream starts at byte 0 of the data block, so entries must be consumed in stored order;
	 * a pack with no entries throws here on currentIds[0].
	 */
	static void openPack(String name) throws Exception
	{
		currentPack = name;
		String res = "/" + name;
		currentIds = (short[]) packIds.get(res);
		currentSizes = (int[]) packSizes.get(res);
		packIndex = 0;
		currentId = currentIds[packIndex];
		packStream = new DataInputStream(new ByteArrayInputStream((byte[]) packData.get(res)));
	}
	
	static void closePack() throws Exception
	{
		packStream.close();
		packStream = null;
		currentIds = null;
		currentSizes = null;
	}
	
	/**
	 * Only the id advances, not the stream, so the caller must already have read the previous
	 * entry in full; past the end currentId keeps the last id.
	 */
	static DataInputStream nextStream() throws Exception
	{
		packIndex++;
		if (packIndex < currentIds.length)
		{
			currentId = currentIds[packIndex];
		}
		return packStream;
	}
	
	/**
	 * Linear search by id; if the id is absent foundIndex stays -1 and the offsets lookup throws
	 * ArrayIndexOutOfBoundsException. The stream runs to the end of the data block, not just to
	 * the end of this entry.
	 */
	static DataInputStream openEntry(String res, int id) throws Exception
	{
		res = "/" + res;
		entryIds = (short[]) packIds.get(res);
		foundIndex = -1;
		for (entryOffset = 0; entryOffset < entryIds.length; entryOffset++)
		{
			if (id != entryIds[entryOffset])
			{
				continue;
			}
			foundIndex = entryOffset;
			break;
		}
		entryOffset = ((int[]) packOffsets.get(res))[foundIndex];
		entryData = (byte[]) packData.get(res);
		return new DataInputStream(new ByteArrayInputStream(entryData, entryOffset, entryData.length - entryOffset));
	}
	
	/**
	 * Skips the whole current entry unread; stepping past the last entry throws, which is caught
	 * to chain gr0.pak to gr1.pak to gr2.pak, while any other pack is left closed.
	 */
	static void advance() throws Exception
	{
		try
		{
			packStream.skip(currentSizes[packIndex]);
			packIndex++;
			currentId = currentIds[packIndex];
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
			// End of the current pack reached: continue with the next graphics pack.
			closePack();
			if (currentPack.equals("gr0.pak"))
			{
				openPack("gr1.pak");
			}
			else if (currentPack.equals("gr1.pak"))
			{
				openPack("gr2.pak");
			}
		}
	}
	
	static void readFully(DataInputStream dis, byte[] dst, int startOffset, int length) throws Exception
	{
		dis.readFully(dst, startOffset, length);
	}
	
	/**
	 * A length of zero or less yields null rather than an empty array.
	 */
	static int[] readIntArray(DataInputStream dis) throws Exception
	{
		int[] array = null;
		short length = dis.readShort();
		if (length > 0)
		{
			array = new int[length];
			for (int i1 = 0; i1 < length; i1++)
			{
				array[i1] = dis.readInt();
			}
		}
		return array;
	}
	
	static String[] readStrings(DataInputStream dis) throws Exception
	{
		String[] out = null;
		short length = dis.readShort();
		out = new String[length];
		for (int i1 = 0; i1 < length; i1++)
		{
			out[i1] = dis.readUTF();
		}
		return out;
	}
	
	/**
	 * Only the first enumerated record is read, and the store must already exist; the stream wraps
	 * a byte array, so it stays readable after the store closes.
	 */
	static DataInputStream readRecord(String storeName) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(storeName, false);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		byte[] buf = records.nextRecord();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
		store.closeRecordStore();
		return dis;
	}
	
	/**
	 * Overwrites the first enumerated record; in an empty store nextRecordId throws, and the
	 * record is added instead.
	 */
	static void writeRecord(String storeName, ByteArrayOutputStream bos) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bos.toByteArray(), 0, bos.size());
		}
		catch (Exception ex)
		{
			store.addRecord(bos.toByteArray(), 0, bos.size());
		}
		store.closeRecordStore();
	}
	
	/**
	 * opt picks the element type: 0 strings, 1 Resource (released), 2 Actor and 3 MenuWidget
	 * (disposed); other values do nothing.
	 */
	static void clearRefs(Object obj, int opt)
	{
		int i1 = 0;
		if (obj == null)
		{
			return;
		}
		switch (opt)
		{
		case 0:
			String[] strings = (String[]) obj;
			for (i1 = strings.length; --i1 >= 0;)
			{
				strings[i1] = null;
			}
			break;
		case 1:
			Resource[] resources = (Resource[]) obj;
			for (i1 = resources.length; --i1 >= 0;)
			{
				if (resources[i1] != null)
				{
					resources[i1].release();
				}
				resources[i1] = null;
			}
			break;
		case 2:
			Actor[] actors = (Actor[]) obj;
			for (i1 = actors.length; --i1 >= 0;)
			{
				if (actors[i1] != null)
				{
					actors[i1].dispose();
				}
				actors[i1] = null;
			}
			break;
		case 3:
			MenuWidget[] menus = (MenuWidget[]) obj;
			for (i1 = menus.length; --i1 >= 0;)
			{
				if (menus[i1] != null)
				{
					menus[i1].dispose();
				}
				menus[i1] = null;
			}
			break;
		}
	}
	
	/**
	 * Corners are min then max for each box, and the tests are strict, so touching edges do not
	 * count: (0,0,10,10) against (10,0,20,10) fails on 10 > 10.
	 */
	static boolean overlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		return x2 > x3 && y2 > y3 && x4 > x1 && y4 > y1;
	}
}
