/*
 * Takes one test snapshot on a background thread with the resolution chosen on the settings screen
 * and reports the resulting photo size, or shows an error dialog routed to the listener. Whatever
 * the outcome, the camera player is closed and both camera references on the owner are cleared, so
 * the owner must have set up cameraVideoControl before starting it.
 */
package unnamed;

import javax.microedition.media.MediaException;

class SnapshotThread extends Thread {
	
	private final SettingsScreen owner;
	private final SettingsScreen listener;
	
	
	SnapshotThread( SettingsScreen me, SettingsScreen listener) {
		owner = me;
		this.listener = listener;
	}

	public void run() {
		
		String enc = owner.getSelectedResolution();
		// An empty selection is replaced by an encoding parameter for the default format; null is
		// passed to getSnapshot unchanged.
		if ( enc!=null && enc.equals( "")) {
			enc = "encoding=" + FileUtils.defaultEncoding();
		}
			
		try {
			
			// checking the size of the photos
			int sz = owner.cameraVideoControl.getSnapshot( enc).length;
				
			// convert it to readable text
			String okSize = TextUtil.formatSize( sz);
				
			owner.controller.showErrorMessage( "The photos will have a size of approximately " + okSize + " kB.", false );
				
		} catch (MediaException e) {
				
			owner.controller.showProgress( 40, null, "Oops. An error occurred while taking the photo. It's possible that the configured resolution is not supported. Please check your camera settings.", listener);
			return;
			
		} catch (SecurityException sex) {
			owner.controller.showProgress( 40, null, "Chatterly didn't get permission to take a photo.", listener);
			return;
		} catch (RuntimeException rex) {
			// e.g. no video control: the preview notice must not stay on screen
			owner.controller.showProgress( 40, null, "Oops. An error occurred while taking the photo. It's possible that the configured resolution is not supported. Please check your camera settings.", listener);
			return;
		}  finally {
							
			// Runs after the early returns in the catch blocks too, so the player is released on
			// every path.
			if ( owner.cameraPlayer!=null) {
				owner.cameraPlayer.close();
			}
			
			owner.cameraPlayer = null;
			owner.cameraVideoControl = null;			
		}
		
	}
}
