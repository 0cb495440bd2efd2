/*
 * Maps the 2194-entry fuse array of a 16V8 onto programmer blocks: 32 row blocks of 64 bits taken
 * column-wise from fuses 0 to 2047, block 32 with the 64 fuses from 2056, and block 60 with 82
 * configuration bits placed by cfg_order. cfg_order covers fuses 2048 to 2055 and 2120 to 2193, so
 * every fuse lies in exactly one region and writeFuses and readFuses use the same mapping in
 * opposite directions. eraseFuses goes through block 63, and readPES decodes block 58.
 */
import java.io.IOException;

class GALBitDislocator16V8 extends GALBitDislocator {
	
	// this array shows position in fuses list (length 2194) of cfg bit number n (array index).
	private int[] cfg_order = {
		2128, 2129, 2130, 2131, 2132, 2133, 2134, 2135,
		2136, 2137, 2138, 2139, 2140, 2141, 2142, 2143,
		2144, 2145, 2146, 2147, 2148, 2149, 2150, 2151,
		2152, 2153, 2154, 2155, 2156, 2157, 2158, 2159,
		2048, 2049, 2050, 2051, 2193, 2120, 2121, 2122,
		2123, 2124, 2125, 2126, 2127, 2192, 2052, 2053,
		2054, 2055, 2160, 2161, 2162, 2163, 2164, 2165,
		2166, 2167, 2168, 2169, 2170, 2171, 2172, 2173,
		2174, 2175, 2176, 2177, 2178, 2179, 2180, 2181,
		2182, 2183, 2184, 2185, 2186, 2187, 2188, 2189,
		2190, 2191
	};
	
	protected int getCfgOrder(int cfg_bit) { return cfg_order[cfg_bit]; }
	
	public void writeFuses(boolean[] fuses) throws IOException {
		boolean[][] blocks = new boolean[32][64];
		boolean[] blk32 = new boolean[64];
		boolean[] cfg_bits = new boolean[82];
		
		for(int block_address = 0; block_address < 32; block_address++)
			for(int col = 0; col < 64; col++)
				blocks[block_address][col] = fuses[(col * 32) + block_address];
		
		System.arraycopy(fuses, 2056, blk32, 0, 64);
		
		for(int i = 0; i < 82; i++)
			cfg_bits[i] = fuses[getCfgOrder(i)];
		
		notifyProgress(0);
		
		for(int i = 0; i < 32; ++i) {
			programmer.writeBlock(i, blocks[i]);
			// Progress counts fuses sent out of 2194; after block 0 it is 64/2194, about 0.029.
			notifyProgress((double)((i + 1) * 64) / 2194);
		}
		programmer.writeBlock(32, blk32);
		notifyProgress((double)((32 * 64) + 64) / 2194);
		programmer.writeBlock(60, cfg_bits);
		notifyProgress(1);
	}

	public boolean[] readFuses() throws IOException {
		boolean[][] blocks = new boolean[32][];
		boolean[] fuses = new boolean[2194];
		notifyProgress(0);
		
		for(int block_address = 0; block_address < 32; block_address++) {
			blocks[block_address] = programmer.readBlock(block_address, 64);
			notifyProgress((double)((block_address + 1) * 64) / 2194);
		}
		
		boolean[] blk32 = programmer.readBlock(32, 64);
		notifyProgress((double)((32 * 64) + 64) / 2194);
		boolean[] cfg_bits = programmer.readBlock(60, 82);
		notifyProgress(1);
		
		// Reverses the column-wise split of writeFuses so the returned array uses the same fuse
		// indexes.
		for(int block_address = 0; block_address < 32; block_address++)
			for(int col = 0; col < 64; col++)
				fuses[(col * 32) + block_address] = blocks[block_address][col];
		
		System.arraycopy(blk32, 0, fuses, 2056, 64);
		
		for(int i = 0; i < 82; i++)
			fuses[getCfgOrder(i)] = cfg_bits[i];
		
		return fuses;
	}

	public void eraseFuses() throws IOException {
		notifyProgress(0);
		// A single true bit is clocked into block 63 and held for the erase time instead of the
		// programming time.
		programmer.eraseBlock(63, new boolean[] {true});
		notifyProgress(1);
	}
	
	public GALPES readPES() throws IOException {
		// 64 bits match exactly what the GALPES constructor consumes.
		boolean[] bits = programmer.readBlock(58, 64);
		
		return new GALPES(bits);
	}
}
