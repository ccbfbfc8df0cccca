package unnamed;

import java.util.TimerTask;

/**
 * Run once, a minute after the roster has been applied: reports the custom content the phone
 * already has to the server (QuabedorController.reportCustomContent), so the server sends only what
 * is new.
 */
public class ContentReportTask extends TimerTask {

    private final QuabedorController host;

    public ContentReportTask(QuabedorController host) {
        this.host = host;
    }

    public void run() {
        // Nothing is reported while offline, and the task runs only once.
        if (QuabedorController.isConnectedStatic()) {
            QuabedorController.reportCustomContentOf(host);
        }
    }
}
