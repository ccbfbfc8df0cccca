package unnamed;

import com.quabedor.Quabedor;

/**
 * Started after the web client has been requested from the platform. Many phones open the browser
 * only once the MIDlet has ended, so after a short pause (to let the request reach the platform)
 * the application is closed.
 */
public class WebLauncher extends Thread {

    /** Pause before the application closes. */
    private static final long EXIT_DELAY = 2000L;

    private final QuabedorController host;

    public WebLauncher(QuabedorController host) {
        this.host = host;
    }

    public void run() {
        try {
            // An interrupted pause is ignored; the application still quits, only sooner.
            Thread.sleep(EXIT_DELAY);
        } catch (InterruptedException e) {
        }
        // Always reached, so the application ends whether or not the browser opened.
        Quabedor.quitApp();
    }
}
