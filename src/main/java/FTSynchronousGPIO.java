/*
 * Queues outputs for a JD2XX device in synchronous bit-bang mode and sends them in one write on
 * flushOutput, then reads back one input byte per byte sent into a FIFO that inb consumes. Because
 * outb only queues, inb has data only after flushOutput; flushInput drops samples not yet taken.
 */
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import jd2xx.JD2XX;

public class FTSynchronousGPIO extends AbstractSynchronizedGPIO {
	private JD2XX jd;
	protected byte output_mask;
	protected List<Byte> queued_out;
	protected Queue<Byte> queued_inp;
	
	public FTSynchronousGPIO(JD2XX jd, byte output_mask) throws IOException {
		queued_out = new ArrayList<Byte>();
		queued_inp = new ArrayDeque<Byte>();
		
		this.jd = jd;
		
		// synchronous bit banging mode
		this.jd.setBitMode(output_mask, 4);
		
		this.output_mask = output_mask;
		
		// purge RX and TX buffers
		this.jd.purge(3);
	}
	
	@Override
	public void outb(byte d) {
		queued_out.add(d);
		
		updateLastWritten(d);
	}

	@Override
	public byte inb() {
		// Throws NoSuchElementException when nothing is queued, e.g. before any flushOutput.
		return queued_inp.remove();
	}

	@Override
	public void flushOutput() throws IOException {
		int l = queued_out.size();
		
		if(l == 0)
			return;
		
		byte[] data = new byte[l];
		
		for(int i = 0; i < l; i++)
			data[i] = queued_out.get(i);
		
		if(jd.write(data) != l)
			throw new IOException("Disconnected");
		
		// Expects exactly l bytes back, one per written byte; a shorter read counts as
		// disconnection.
		byte[] readed = jd.read(l);
		
		if(readed.length != l)
			throw new IOException("Disconnected");
		
		for(int i = 0; i < l; i++)
			queued_inp.add(readed[i]);
		
		// Cleared only after a complete exchange, so an exception leaves the queued bytes in
		// place.
		queued_out.clear();
	}
	
	@Override
	public void flushInput() throws IOException {
		queued_inp.clear();
	}
}
