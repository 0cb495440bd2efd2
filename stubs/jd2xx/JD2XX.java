/*
 * Stand-in for the jd2xx library (a JNI binding to FTDI's D2XX driver). No USB device is here:
 * this class plays the FTDI chip in bit-bang mode, the programmer board wired to it as
 * GALProgrammer's constants say, and the GAL in its socket, at the level of logic only. Power,
 * voltages and timings are not modelled.
 *
 * The GAL is a text file named by the system property jd2xx.chip: one line a row, the row number,
 * a space and its bits as 0 and 1. open reads it, close writes the rows back.
 */
package jd2xx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class JD2XX {
	// FTDI pins as the board wires them
	private static final int SDIN = 0, SDOUT = 1, SCLK = 2, SCK2 = 3, STB = 4, RCK2 = 5, SER2 = 6, PV = 7;
	// shift register outputs holding the row address RA0..RA5
	private static final int[] RA_BITS = {0, 5, 4, 3, 2, 1};
	private static final int ERASE_ROW = 63, PES_ROW = 58;

	private File chip;
	private final Map<Integer, String> rows = new TreeMap<>();
	private final Queue<Byte> samples = new ArrayDeque<>();
	private int mask, out, shift, latched;
	private final StringBuilder shifted = new StringBuilder();
	private String reading = "";
	private int readPos;

	public void open(int index) throws IOException {
		String name = System.getProperty("jd2xx.chip");
		if(name == null || !new File(name).isFile())
			throw new IOException("No device (set jd2xx.chip to a chip file)");
		chip = new File(name);
		rows.clear();
		for(String line : Files.readAllLines(chip.toPath())) {
			String[] f = line.trim().split(" ");
			if(f.length == 2)
				rows.put(Integer.parseInt(f[0]), f[1]);
		}
	}

	public void close() throws IOException {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<Integer, String> e : rows.entrySet())
			sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		Files.write(chip.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The rate is ignored in this stub, while the real library passes it to the D2XX driver.
	 */
	public void setBaudRate(int baud) {
	}

	public void setBitMode(int mask, int mode) {
		this.mask = mask & 0xFF;
	}

	/**
	 * The mask is ignored here: every purge drops all pending samples, while the real call clears
	 * only the buffers the mask names.
	 */
	public void purge(int mask) {
		samples.clear();
	}

	public int getBitMode() {
		return pins();
	}

	/** Each byte is sampled just before it is applied; read returns those samples. */
	public int write(byte[] data) {
		for(byte b : data) {
			samples.add((byte)pins());
			apply(b & mask);
		}
		return data.length;
	}

	public byte[] read(int n) {
		byte[] r = new byte[Math.min(n, samples.size())];
		for(int i = 0; i < r.length; i++)
			r[i] = samples.remove();
		return r;
	}

	private int pins() {
		// an erased or never written bit reads 1
		boolean sdout = readPos >= reading.length() || reading.charAt(readPos) == '1';
		return out | ((sdout ? 1 << SDOUT : 0) & ~mask);
	}

	private boolean rose(int now, int bit) { return (now & ~out & (1 << bit)) != 0; }
	private boolean fell(int now, int bit) { return (~now & out & (1 << bit)) != 0; }

	private void apply(int now) {
		boolean pv = (now & (1 << PV)) != 0;
		if(rose(now, SCK2))
			shift = ((shift << 1) | ((now >> SER2) & 1)) & 0xFF;
		if(rose(now, RCK2))
			latched = shift;
		if(rose(now, SCLK)) {
			if(pv)
				shifted.append((now >> SDIN) & 1);
			else
				readPos++;
		}
		if(fell(now, STB) && pv) {
			if(address() == ERASE_ROW)
				rows.keySet().retainAll(Collections.singleton(PES_ROW));
			else
				rows.put(address(), shifted.toString());
		}
		if(rose(now, STB) && !pv) {
			reading = rows.containsKey(address()) ? rows.get(address()) : "";
			readPos = 0;
		}
		if(rose(now, STB) || fell(now, STB))
			shifted.setLength(0);
		out = now;
	}

	private int address() {
		int a = 0;
		for(int i = 0; i < RA_BITS.length; i++)
			a |= ((latched >> RA_BITS[i]) & 1) << i;
		return a;
	}
}
