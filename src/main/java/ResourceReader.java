import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Binary resource reader using indexed offset-table streaming.
 * Reads typed data arrays from a contiguous binary file.
 * Resources are read sequentially from an offset-based table.
 * Data types supported: strings, shorts (1D/2D/3D arrays), images.
 */
public final class ResourceReader {

	public byte[] buffer = null;
	public int readPos;
	public int fileLength;
	public String filePath;
	public DataInputStream input;

	/**
	 * Opens a resource file by path.
	 * 
	 * @param path       Resource file path.
	 * @param fileLength Expected file length.
	 */
	public final void open(String path, int fileLength) {
		// Failures are swallowed; buffer stays null and the next seek or readImage tries to load
		// again.
		try {
			this.fileLength = fileLength;
			this.buffer = null;
			this.filePath = path;
			this.load();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Seeks to a specific resource entry in the offset table.
	 * 
	 * @param entryIndex Index into the OffsetTable.
	 */
	public final void seekEntry(int entryIndex) throws Exception {
		this.seek(OffsetTable.offsets[entryIndex]);
	}

	/**
	 * Reads a 1D short array. First byte indicates the element count.
	 * Supports both signed byte (type=1) and big-endian short (default) encoding modes.
	 */
	public final short[] readShortArray(int type) throws Exception {
		// The count is a signed byte, so at most 127 entries; a count of 0 or less returns null.
		byte count = this.buffer[this.readPos];
		this.readPos++;

		short[] result = null;
		if (count > 0) {
			result = new short[count];
		}

		if (type == 1) {
			for (int i = 0; i < count; i++) {
				result[i] = (short) this.buffer[this.readPos];
				this.readPos++;
			}
		} else {
			for (int i = 0; i < count; i++) {
				// Big-endian: bytes 0x01 0x02 give 258.
				result[i] = (short) ((this.buffer[this.readPos] & 0xFF) << 8
						| this.buffer[this.readPos + 1] & 0xFF);
				this.readPos += 2;
			}
		}

		return result;
	}

	/**
	 * Reads a 2D short array (array of 1D arrays).
	 */
	public final short[][] readShortMatrix(int type) throws Exception {
		byte count = this.buffer[this.readPos];
		this.readPos++;

		short[][] result = null;
		if (count > 0) {
			result = new short[count][];
		}

		for (int i = 0; i < count; i++) {
			result[i] = this.readShortArray(type);
		}

		return result;
	}

	/**
	 * Reads a 3D short array (array of 2D arrays).
	 * Used for map cell data.
	 */
	public final short[][][] readShortCube(int type) throws Exception {
		byte count = this.buffer[this.readPos];
		this.readPos++;

		short[][][] result = null;
		if (count > 0) {
			result = new short[count][][];
		}

		for (int i = 0; i < count; i++) {
			result[i] = this.readShortMatrix(type);
		}

		return result;
	}

	/**
	 * Loads the entire resource file into memory on first access.
	 * Subsequent calls are no-ops.
	 */
	private void load() throws Exception {
		if (this.buffer == null) {
			this.input = new DataInputStream(this.getClass().getResourceAsStream(this.filePath));
			// readFully advances readPos, so it is reset to 0 afterwards.
			this.buffer = this.readFully(this.fileLength, this.input);
			this.readPos = 0;
			this.input.close();
			this.input = null;
			GameEngine.collectGarbage();
		}
	}

	/**
	 * Seeks to an absolute position in the buffer.
	 */
	private void seek(int position) throws Exception {
		this.load();
		this.readPos = position;
	}

	/**
	 * Reads exactly 'length' bytes from the given stream into an array.
	 * Handles partial reads by looping until the full amount is read.
	 */
	private byte[] readFully(int length, InputStream stream) throws Exception {
		byte[] temp = new byte[length];
		int offset = 0;
		int bytesRead = 0;

		// A -1 from read ends the loop; a file shorter than fileLength leaves the tail of the
		// buffer zero.
		while (offset < length && bytesRead >= 0) {
			offset += bytesRead;
			bytesRead = stream.read(temp, offset, length - offset);
		}

		this.readPos += length;
		return temp;
	}

	// ========================
	//  Entry access
	// ========================

	/**
	 * Reads a complete resource entry as a byte array.
	 */
	public final byte[] readData(int entryIndex) throws Exception {
		// Size comes from the next offset, so entryIndex + 1 must exist; the buffer must already
		// be loaded.
		int size = OffsetTable.offsets[entryIndex + 1] - OffsetTable.offsets[entryIndex];
		int offsetPos = OffsetTable.offsets[entryIndex];
		byte[] copied = new byte[size];
		System.arraycopy(this.buffer, offsetPos, copied, 0, size);
		return copied;
	}

	/**
	 * Reads a string entry by index.
	 */
	public static String readString(int entryIndex) {
		String str = null;
		try {
			// Bytes are decoded with the platform's default encoding.
			str = new String(GameEngine.resources.readData(entryIndex));
		} catch (Exception ignored) {
		}
		return str;
	}

	/**
	 * Loads an image from a resource path.
	 */
	public final Image loadImage(String path) {
		Image img = null;
		try {
			InputStream stream = this.getClass().getResourceAsStream(path);
			img = Image.createImage(stream);
			stream.close();
		} catch (Exception ignored) {
		}
		return img;
	}

	/**
	 * Attempts to load an image by resource ID, returns null on failure.
	 */
	public final Image tryLoadImage(int resourceId) {
		Image img = null;
		try {
			img = this.readImage(resourceId);
		} catch (Exception ignored) {
		}
		return img;
	}

	/**
	 * Converts a short array to a byte array (careful: truncates to 8 bits).
	 */
	public static byte[] shortsToBytes(short[] shorts) {
		byte[] result = new byte[shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			// Only the low 8 bits are kept, e.g. 300 becomes 44.
			result[i] = (byte) shorts[i];
		}
		return result;
	}

	/**
	 * Reads an image resource entry and moves the read position past it.
	 */
	public final Image readImage(int resourceId) throws Exception {
		this.load();
		int size = OffsetTable.offsets[resourceId + 1] - OffsetTable.offsets[resourceId];
		int offsetPos = OffsetTable.offsets[resourceId];
		Image img = Image.createImage(this.buffer, offsetPos, size);
		// readPos is left just past the image so the data stored after it can be read next.
		this.readPos = offsetPos + size;
		return img;
	}
}
