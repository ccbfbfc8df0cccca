package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by a NotificationScreen that closes by itself (see scheduleTimeout): when the time
 * is up the dialog stops its text scrolling and title animation, and then
 * <ul>
 * <li>kind 18 ("In 10 seconds you will be redirected to Talkwave Web") opens the web client;</li>
 * <li>any other kind is handed to the listener's onTimeout (kind 1: the connection attempt timed
 * out; 2: an information note is closed; 16: the disconnect is complete). A kind 2 note without a
 * listener is closed here.</li>
 * </ul>
 */
public class TimeoutTask extends TimerTask {
    private NotificationScreen screen;

    /**
     * The second argument is not kept.
     */
    public TimeoutTask(NotificationScreen screen, Object unused) {
        this.screen = screen;
    }

    /**
     * Runs on the Timer's thread, not the UI thread.
     */
    public void run() {
        int kind = NotificationScreen.accessKind(screen);
        ScrollableTextBox alert = NotificationScreen.accessAlert(screen);
        if (alert != null) {
            alert.stopScroll(true);
        }

        QuabedorController controller = NotificationScreen.accessController(screen);
        ScreenListener listener = NotificationScreen.accessListener(screen);
        // Kind 18 is handled before the listener, so a listener never sees it.
        if (kind == 18) {
            if (controller != null) {
                controller.openWebSite();
            }
        } else if (listener != null) {
            listener.onTimeout(kind);
        } else if (kind == 2 && controller != null) {
            controller.closeCurrentScreen();
        }
    }
}
