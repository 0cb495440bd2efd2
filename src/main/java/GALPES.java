/* PES - programming electronic signature */
class GALPES {
	/**
	 * Each field is set once by the constructor, in stream order, from the 64-bit signature.
	 */
	public final int programmedCount;
	public final int programmingAlgorithm;
	public final boolean lowVoltage;
	public final boolean master;
	/**
	 * Unsigned 0 to 255 value compared against the GAL_TYPE constants.
	 */
	public final int GALType;
	public final int vendor;
	public final int eraseTimeMs;
	public final int programmingTimeMs;
	public final double programmingVPP;
	public final double readingVPP;
	public final int checkSum;
	
	/**
	 * Returned by GALTypeFromName for unmatched names and the default type of a bit dislocator.
	 */
	public static final int GAL_TYPE_UNKNOWN = -1;
	public static final int GAL_TYPE_16V8 = 0x00;
	public static final int GAL_TYPE_16V8A = 0x1A;
	public static final int GAL_TYPE_20V8 = 0x20;
	public static final int GAL_TYPE_20V8A = 0x3A;
	public static final int GAL_TYPE_6001 = 0x40;
	public static final int GAL_TYPE_6001B = 0x41;
	public static final int GAL_TYPE_6002B = 0x44;
	public static final int GAL_TYPE_22V10 = 0x48;
	public static final int GAL_TYPE_22V10B = 0x49;
	public static final int GAL_TYPE_18V10 = 0x50;
	public static final int GAL_TYPE_18V10B  = 0x51;
	public static final int GAL_TYPE_26CV12 = 0x58;
	public static final int GAL_TYPE_26CV12B = 0x59;
	public static final int GAL_TYPE_20RA10 = 0x60;
	public static final int GAL_TYPE_20RA10B = 0x61;
	public static final int GAL_TYPE_20XV10 = 0x65;
	public static final int GAL_TYPE_20XV10B = 0x66;
	
	public static final int GAL_VENDOR_LATTICE = 0xA1;
	public static final int GAL_VENDOR_NATIONAL = 0x8F;
	public static final int GAL_VENDOR_ST = 0x20;
	
	/**
	 * Read order defines the layout: 8 bits count, 4 algorithm, 1 low voltage, 2 reserved, 1
	 * master, 8 type, 8 vendor, 2 reserved, 22 algorithm-dependent bits, then an 8-bit checksum,
	 * 64 in all; fewer bits throw ArrayIndexOutOfBoundsException from BinaryStream.
	 */
	public GALPES(boolean[] bits) {
		int[] erase_times = {10, 25, 50, 100, 200, 400, 800, -1};
		int[] programming_times_a5 = {1, 2, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, -1, -1};
		int[] programming_times_old = {100, 80, 10, 40, 100};
		double[] programming_VPP_old = {15.75, 15.75, 16.5, 14.5, 14};
		int[] programming_times_new = {10, 100, 40, 100, 80};
		double[] programming_VPP_new = {16.5, 15.75, 14.5, 14, 15.75};
		
		BinaryStream bs = new BinaryStream(bits);
		
		// Masking with 0xFF makes the signed byte 0 to 255, e.g. byte -1 gives 255.
		programmedCount = bs.nextByte() & 0xFF;
		programmingAlgorithm = bs.nextInteger(4);
		lowVoltage = bs.nextBoolean();
		bs.nextInteger(2); // reserved
		master = bs.nextBoolean();
		GALType = bs.nextByte() & 0xFF;
		vendor = bs.nextByte() & 0xFF;
		bs.nextInteger(2); // reserved
		
		// Only algorithm 5 carries its timings and voltages inside the signature.
		if(programmingAlgorithm == 5) {
			// Index 7 yields -1, as do programming time indexes 14 and 15.
			eraseTimeMs = erase_times[bs.nextInteger(3)];
			programmingTimeMs = programming_times_a5[bs.nextInteger(4)];
			
			// 5 V plus 0.5 V per step; e.g. step 21 gives 15.5 V.
			programmingVPP = 5.0 + (0.5 * bs.nextInteger(5));
			readingVPP = 5.0 + (0.5 * bs.nextInteger(5));
			
			bs.nextInteger(5); // reserved
		} else if(programmingAlgorithm < 5) {
			// Algorithms 0 to 4 index five-entry tables directly, with erase time fixed at 800 ms.
			eraseTimeMs = 800;
			
			// Listed types use the old tables and every other type the new ones; e.g. algorithm 0
			// gives 100 ms at 15.75 V old but 10 ms at 16.5 V new.
			switch(GALType) {
			case GAL_TYPE_16V8:
			case GAL_TYPE_16V8A:
			case GAL_TYPE_20V8:
			case GAL_TYPE_20V8A:
			case GAL_TYPE_6001:
			case GAL_TYPE_6001B:
			case GAL_TYPE_6002B:
				programmingTimeMs = programming_times_old[programmingAlgorithm];
				
				// For the NATIONAL vendor code with algorithm 3 the table voltage is replaced by
				// 15 V.
				if((vendor == GAL_VENDOR_NATIONAL) && (programmingAlgorithm == 3))
					programmingVPP = 15;
				else
					programmingVPP = programming_VPP_old[programmingAlgorithm];
				break;
			default:
				programmingTimeMs = programming_times_new[programmingAlgorithm];
				
				if((vendor == GAL_VENDOR_NATIONAL) && (programmingAlgorithm == 2))
					programmingVPP = 15;
				else
					programmingVPP = programming_VPP_new[programmingAlgorithm];
			}
			
			// Reading voltage is fixed at 12 V for algorithms 0 to 4.
			readingVPP = 12;
			
			// Skips the 22 algorithm-dependent bits so the checksum sits at the same position as
			// for algorithm 5.
			bs.nextInteger(22); // reserved
		} else {
			// Algorithms 6 to 15 leave every timing and voltage at zero.
			eraseTimeMs = 0;
			programmingTimeMs = 0;
			
			programmingVPP = 0;
			readingVPP = 0;
			
			bs.nextInteger(22); // reserved
		}
		
		// Stored as read; the constructor does not compare it with the other bits.
		checkSum = bs.nextByte() & 0xFF;
	}

	/**
	 * Multi-line report giving type and vendor as hex codes followed by their names.
	 */
	public String toString() {
		return "Programmed count: " + programmedCount + "\n" +
				"Programming algorithm: " + programmingAlgorithm + "\n" +
				"Low voltage: " + lowVoltage + "\n" +
				"Master: " + master + "\n" +
				"GAL type: 0x" + Integer.toHexString(GALType) + " (" + GALName() + ")\n" +
				"Vendor: 0x" + Integer.toHexString(vendor & 0xFF) + " (" + vendorName() + ")\n" +
				"Erase time (ms): " + eraseTimeMs + "\n" +
				"Programming time (ms): " + programmingTimeMs + "\n" +
				"Programming VPP (V): " + programmingVPP + "\n" +
				"Reading VPP (V): " + readingVPP + "\n" +
				"Check sum: 0x" + Integer.toHexString(checkSum);
	}

	public String GALName() {
		switch(GALType) {
		case GAL_TYPE_16V8: 
			return "16V8";
		
		case GAL_TYPE_16V8A:
			return "16V8A/B/C/D/Z/ZD";
			
		case GAL_TYPE_20V8: 
			return "20V8";
			
		case GAL_TYPE_20V8A:
			return "20V8A/B/Z";
			
		case GAL_TYPE_6001: 
			return "6001";
			
		case GAL_TYPE_6001B: 
			return "6001B";
			
		case GAL_TYPE_6002B: 
			return "6002B";
			
		case GAL_TYPE_22V10: 
			return "22V10";
			
		case GAL_TYPE_22V10B: 
			return "22V10B/C/Z";
			
		case GAL_TYPE_18V10: 
			return "18V10";
			
		case GAL_TYPE_18V10B: 
			return "18V10B";
			
		case GAL_TYPE_26CV12: 
			return "26CV12";
			
		case GAL_TYPE_26CV12B: 
			return "26CV12B";
			
		case GAL_TYPE_20RA10: 
			return "20RA10";
			
		case GAL_TYPE_20RA10B: 
			return "20RA10B";
			
		case GAL_TYPE_20XV10: 
			return "20XV10";
			
		case GAL_TYPE_20XV10B: 
			return "20XV10B";
		}
		return "Unknown";
	}
	
	/**
	 * Drops an optional gal prefix in any case and matches the rest case-insensitively, so
	 * Gal16v8a gives 0x1A; unlisted names such as 16V8B give GAL_TYPE_UNKNOWN, and a null name
	 * throws NullPointerException.
	 */
	public static int GALTypeFromName(String GALName) {
		if(GALName.toLowerCase().startsWith("gal"))
			GALName = GALName.substring(3);
		
		switch(GALName.toUpperCase()) {
		case "16V8": return GAL_TYPE_16V8;
		case "16V8A": return GAL_TYPE_16V8A;
		
		case "20V8": return GAL_TYPE_20V8;
		case "20V8A": return GAL_TYPE_20V8A;
		
		case "6001": return GAL_TYPE_6001;
		case "6001B": return GAL_TYPE_6001B;
		
		case "6002B": return GAL_TYPE_6002B;
		
		case "22V10": return GAL_TYPE_22V10;
		case "22V10B": return GAL_TYPE_22V10B;
		
		case "18V10": return GAL_TYPE_18V10;
		case "18V10B": return GAL_TYPE_18V10B;
		
		case "26CV12": return GAL_TYPE_26CV12;
		case "26CV12B": return GAL_TYPE_26CV12B;
		
		case "20RA10": return GAL_TYPE_20RA10;
		case "20RA10B": return GAL_TYPE_20RA10B;
		
		case "20XV10": return GAL_TYPE_20XV10;
		case "20XV10B": return GAL_TYPE_20XV10B;
		}
		return GAL_TYPE_UNKNOWN;
	}
	
	/**
	 * Matches the whole vendor int, which the constructor already limited to 0 to 255.
	 */
	private String vendorName() {
		switch(vendor) {
		case GAL_VENDOR_LATTICE: return "Lattice";
		case GAL_VENDOR_NATIONAL: return "National";
		case GAL_VENDOR_ST: return "ST";
		}
		return "Unknown";
	}
}
