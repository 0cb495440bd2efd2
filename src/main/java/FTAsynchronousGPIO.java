/*
 * Drives a JD2XX device in asynchronous bit-bang mode, sending each byte at once and keeping a
 * copy of it. inb merges that copy on the output pins with the levels from getBitMode on the other
 * pins, so output bits read back as last written.
 */
import java.io.IOException;

import jd2xx.JD2XX;

public class FTAsynchronousGPIO  extends AbstractAsynchronousGPIO {
	private JD2XX jd;
	protected byte last_written = 0;
	protected byte output_mask;
	
	public FTAsynchronousGPIO(JD2XX jd, byte output_mask) throws IOException {
		this.jd = jd;
		
		// asynchronous bit banging mode
		this.jd.setBitMode(output_mask, 1);
		
		this.output_mask = output_mask;
		
		// purge RX and TX buffers
		this.jd.purge(3);
	}
	
	@Override
	public void outb(byte d) throws IOException {
		byte[] data = {d};
		
		// A short write is reported as disconnection and last_written keeps its old value.
		if(jd.write(data) != 1)
			throw new IOException("Disconnected");
		
		last_written = d;
	}

	@Override
	public byte inbOutputs() {
		return last_written;
	}

	@Override
	public byte inb() throws IOException {
		byte last_val = (byte)jd.getBitMode();
		
		// E.g. mask 0x0F, last written 0x05, pins 0xA0 give 0x05 | 0xA0 = 0xA5.
		return (byte)((last_written & output_mask) | (last_val & (~output_mask)));
	}
}
