package com.ixvatro.offline.data.io;

/**
 * Reads the unsigned little-endian numbers of the offline data files (a WORD has 2 bytes, a DWORD
 * 4) from a byte buffer. Reading past the buffer's end throws ArrayIndexOutOfBoundsException.
 */
public class DataConverter {

	private static DataConverter instance;

	public static synchronized DataConverter getInstance() {
		if (instance == null)
			instance = new DataConverter();
		return instance;
	}

	public long getDWORD(byte[] buffer, int offset) {
		return (buffer[offset] & 0xFFL) | ((buffer[offset + 1] & 0xFFL) << 8)
				| ((buffer[offset + 2] & 0xFFL) << 16) | ((buffer[offset + 3] & 0xFFL) << 24);
	}

	public int getWORD(byte[] buffer, int offset) {
		return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
	}
}
