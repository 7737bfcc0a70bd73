/*
 * A cache whose files are reported to its FIFO policy each time they load successfully. Writes go
 * to the inherited three-argument writeFile with false.
 */
package com.ixvatro.common.util.storage;

import java.io.File;
import java.io.IOException;

public class TilesCache extends Cache {

	public TilesCache(String name) {
		super(name, new FiFoCachePolicy(), 0);
	}
	
	@Override
	public byte[] loadFile(String filename) throws IOException {
		byte[] result = super.loadFile(filename);
		if (result != null) {
			/* if file could be loaded, update */
			File file = new File(directory, filename);
			// Only files that actually loaded are passed to the policy.
			policy.updateFile(file);
		}
		return result;
	}

	@Override
	public void writeFile(String filename, byte[] data) throws IOException {
		super.writeFile(filename, data, false);
	}	
}
