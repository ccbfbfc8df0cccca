package unnamed;

import java.util.TimerTask;

/**
 * Timer pulse that rotates through the non-zero poll counters while the main menu is the previous
 * screen, and stops polling otherwise.
 */
public class TickTask extends TimerTask {

	private final QuabedorController host;

	public TickTask(QuabedorController host) {
		this.host = host;
	}

	public void run() {

		try {
			
			boolean pollCountersAvailable = false;

			// Polling only goes on while the main menu is underneath and at least one counter is
			// set; otherwise stopPolling is called.
			if ( host.getPreviousScreen() instanceof MainMenuScreen && 
						QuabedorController.totalPollCount() > 0) {

				int value = 0;
				int index = 0;
				
				if ( QuabedorController.lastPollIndex==-1) {		
					
					// With no slot chosen yet the search starts at 0; otherwise it starts at the
					// stored next index.
					selectPollSlot( value, index);
					
				} else {					
					
					selectPollSlot( value, QuabedorController.lastPollIndex);
				}
		
				if (host.getPreviousScreen() != null) {
					host.getPreviousScreen().refreshPoll();
				}
				
				pollCountersAvailable = true;
			}

			if (pollCountersAvailable) {
				host.repaintCanvas();
			} else {
				host.stopPolling();
			}

		} catch (OutOfMemoryError er) {
			// Running out of memory in the timer thread is passed to the shared handler instead of
			// ending the task silently.
			QuabedorController.handleOutOfMemory();
		}

	}

	// moves lastPollIndex past the next slot with a non-zero counter
	private void selectPollSlot( int value, int index) {
		int usedCounts = 0;
		
		for (int x = 0; x < QuabedorController.pollCounters.length; x++) {
			if ( QuabedorController.pollCounters[x]>0) usedCounts++;
		}
		
		// With a single active counter the index resets to 0, so the next call searches again from
		// the start and finds that counter.
		if ( usedCounts==1 && QuabedorController.lastPollIndex!=0 && QuabedorController.lastPollIndex!=-1) {
			QuabedorController.lastPollIndex = 0;
			return;
		}
		
		// lastPollIndex may be one past the end after the last slot was picked, so it wraps to 0.
		if ( index==QuabedorController.pollCounters.length) {
			index = 0;
		}
		
		// Wraps from the last slot to 0. The counters are written by another thread, so the search
		// stops after one round even if they have all dropped to zero meanwhile.
		int steps = 0;
		while ( value==0 &&  index < QuabedorController.pollCounters.length && index!=-1
				&& steps++ <= QuabedorController.pollCounters.length) {
			
			value = QuabedorController.pollCounters[index];
			
			if ( value==0) {
				if ( index==QuabedorController.pollCounters.length -1 && value==0) {
					index = 0;
				} else {						
					index++;
				}
			} else {
				// Stores the slot after the one found, so the next tick starts its search there.
				QuabedorController.lastPollIndex = index + 1;
			}
	
		}
	}

}
