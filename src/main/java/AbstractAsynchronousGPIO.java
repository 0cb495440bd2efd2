/*
 * writes/reads processed immediatly
 * 
 */

public abstract class AbstractAsynchronousGPIO extends AbstractGPIO {
	/**
	 * Final false: no subclass can report queued, flush-based behaviour.
	 */
	public final boolean isSynchronized() {
		return false;
	}
}
