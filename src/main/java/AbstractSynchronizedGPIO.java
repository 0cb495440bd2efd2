import java.io.IOException;

/*
 * present in queue to allow reduce cost of USB calls.
 * as usb not timed correctly accept timing from end of previous transaction. 
 * therefore transactions must be aggregated by program - 
 * 		functions write information in queue
 * 		flush() send all queued information is single transaction
 */

public abstract class AbstractSynchronizedGPIO extends AbstractGPIO {
	/**
	 * Mirror of the last queued output byte, so bit ops work before anything is flushed.
	 */
	protected byte last_written = 0;
	
	public abstract void flushOutput() throws IOException;
	public abstract void flushInput() throws IOException;
	
	protected void updateLastWritten(byte val) { last_written = val; }
	
	@Override public byte inbOutputs() throws IOException {
		return last_written;
	}
	
	/**
	 * Output is flushed before input is cleared, so the samples captured during this flush are
	 * discarded too.
	 */
	public void flush() throws IOException {
		flushOutput();
		flushInput();
	}
	
	public final boolean isSynchronized() {
		return true;
	}
}
