/**
 * Callback receiving the fraction of work done, where 1 means finished.
 */
public interface GALProgressEvent {
	public void progressEvent(double progress);
}
