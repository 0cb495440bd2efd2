/**
 * Builds an int with one set bit per given index and exposes it as a Number; pack({0, 2}) gives 5,
 * duplicates add nothing, and indexes wrap modulo 32 by Java shift rules.
 */
public class BitMaskGenerator extends Number {
	protected int mask;
	
	public static int pack(int[] bits) {
		int rv = 0;
		
		for(int b: bits)
			rv |= (1 << b);
		
		return rv;
	}
	
	public static int pack(int b) {
		return (1 << b);
	}
	
	public BitMaskGenerator(int[] bits) { mask = pack(bits); }
	public BitMaskGenerator(int bit) { mask = pack(bit); }
	
	public double doubleValue() {
		return mask;
	}

	public float floatValue() {
		return mask;
	}

	public int intValue() {
		return mask;
	}

	public long longValue() {
		return mask;
	}
}
