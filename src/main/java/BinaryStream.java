/*
 * Reads little-endian bit fields one after another from a boolean array, moving a shared offset
 * past each field. load resets the offset to zero, and the first bit of each field is its least
 * significant bit.
 */
import java.util.Arrays;

class BinaryStream {
	protected boolean[] bits;
	protected int ofs;
	
	public BinaryStream() { bits = null; ofs = 0; }
	public BinaryStream(boolean[] bits) { load(bits); }
	
	public void load(boolean[] bits) { this.bits = bits; ofs = 0; }
	
	public int nextInteger(int bits_cnt) {
		// Bounds are checked before copying, so a failed read leaves ofs unchanged; with no array
		// loaded, bits.length throws NullPointerException.
		if(ofs + bits_cnt > bits.length)
			throw new ArrayIndexOutOfBoundsException();
		
		int rv = bitmap2int(Arrays.copyOfRange(bits, ofs, ofs + bits_cnt));
		
		ofs += bits_cnt;
		
		return rv;
	}
	
	public byte nextByte() { return (byte)nextInteger(8); }
	public byte nextByte(int bits_cnt) { return (byte)nextInteger(bits_cnt); }
	public boolean nextBoolean() { return nextInteger(1) != 0; }
	public boolean nextBoolean(int bits_cnt) { return nextInteger(bits_cnt) != 0; }
	
	/**
	 * E.g. {true, false, true} gives 1 + 4 = 5.
	 */
	private static int bitmap2int(boolean[] bm) {
		int rv = 0;
		int bmp = 1;
		
		for(boolean b: bm){
			rv |= (b ? bmp : 0);
			bmp <<= 1;
		}
		
		return rv;
	}
}
