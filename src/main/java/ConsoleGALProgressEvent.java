/**
 * Overwrites one console line with the percentage until progress reaches 1, then prints
 * completion.
 */
class ConsoleGALProgressEvent implements GALProgressEvent {
	public void progressEvent(double progress) {
		if(progress < 1) {
			System.out.print("Done " + (progress * 100) + "%        \r");
			System.out.flush();
		} else {
			System.out.println("All done!                        ");
		}
	}
}
