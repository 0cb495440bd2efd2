/*
 * Defines an 8-bit port on which every bit change is a read-modify-write: setBit, clearBit, or and
 * and take inbOutputs, change it and pass it to outb, while getBit tests inb. inbOutputs falls
 * back to inb, so subclasses that track written values override it to start from those instead of
 * pin levels.
 */
import java.io.IOException;

public abstract class AbstractGPIO {
	public abstract boolean isSynchronized();
	
	public abstract void outb(byte d) throws IOException;
	public abstract byte inb() throws IOException;
	
	public byte inbOutputs() throws IOException {
		return inb();
	}
	
	/**
	 * Sends the current output value again unchanged, adding one more identical port state.
	 */
	public void outb() throws IOException { outb(inbOutputs()); }
	
	public void setBit(int bit) throws IOException { outb((byte)(inbOutputs() | (1 << bit))); }
	public void setBit(int bit, boolean val) throws IOException { if(val) setBit(bit); else clearBit(bit); }
	public void clearBit(int bit) throws IOException { outb((byte)(inbOutputs() & (~(1 << bit)))); }
	public boolean getBit(int bit) throws IOException { return (inb() & (1 << bit)) != 0; }
	
	public void or(byte bits) throws IOException { outb((byte)(inbOutputs() | bits)); }
	public void and(byte bits) throws IOException { outb((byte)(inbOutputs() & bits)); }
}
