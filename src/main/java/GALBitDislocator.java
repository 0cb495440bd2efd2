/*
 * Base for per-chip fuse mappers that turn a flat fuse array into programmer block reads and
 * writes. The static factory picks a subclass by GAL type code, then attaches the programmer and
 * the type. Subclasses call programmer methods and report progress through notifyProgress, which
 * does nothing until a listener is set.
 */
import java.io.IOException;

public abstract class GALBitDislocator {
	protected GALProgrammer programmer;
	private GALProgressEvent progress_event;
	/**
	 * Stays GAL_TYPE_UNKNOWN until the factory or a caller sets it.
	 */
	private int GALType = GALPES.GAL_TYPE_UNKNOWN;

	/*
	 * GALBitDislocator instances should be created by getBitDislocator
	 */
	public GALBitDislocator() {
		programmer = null;
	}
	
	public final void setGALType(int gal_type) { GALType = gal_type; }
	public final int getGALType() { return GALType; }
	
	public final void setProgrammer(GALProgrammer programmer) { this.programmer = programmer; }
	public final void setProgressEvent(GALProgressEvent event) { progress_event = event; };
	public final void notifyProgress(double progress_val) {
		if(progress_event != null)
			progress_event.progressEvent(progress_val);
	}
	
	public abstract void writeFuses(boolean[] fuses) throws IOException;
	public abstract boolean[] readFuses() throws IOException;
	public abstract void eraseFuses() throws IOException;
	public abstract GALPES readPES() throws IOException;
	
	/**
	 * Only the 16V8 and 16V8A codes have mappers; any other code returns null before a programmer
	 * or type is attached.
	 */
	static GALBitDislocator getBitDislocator(int gal_type, GALProgrammer programmer) {
		GALBitDislocator rv = null;
		
		switch(gal_type) {
		
		case GALPES.GAL_TYPE_16V8:
			rv = new GALBitDislocator16V8();
			break;
		case GALPES.GAL_TYPE_16V8A:
			rv = new GALBitDislocator16V8A();
			break;
		
		default:
			return null;
		}
		
		rv.setProgrammer(programmer);
		rv.setGALType(gal_type);
		
		return rv;
	}
}
