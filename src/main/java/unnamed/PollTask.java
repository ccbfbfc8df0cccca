package unnamed;

import java.util.TimerTask;

/**
 * Repeats the ring of an incoming call: run every few seconds by the controller's keep-alive
 * timer, it plays the call tone and vibrates as the settings say, and stops the ring (and itself)
 * once the controller's counter has run out.
 */
public class PollTask extends TimerTask {

    private final QuabedorController host;

    /** The tone player; null means the controller's player. */
    private final FileUtils player;

    public PollTask(QuabedorController host, FileUtils player) {
        this.host = host;
        this.player = player;
    }

    public void run() {
        // The counter goes down on every run. Once it reaches zero, the ring stops and this run
        // plays nothing.
        if (QuabedorController.decrementRingCounter(host) <= 0) {
            host.stopRing();
            return;
        }
        Settings settings = QuabedorController.getSettingsStatic();
        FileUtils tones = player != null ? player : host.getFileUtils();
        // Without settings nothing plays, but the counter still counts down.
        if (settings == null) {
            return;
        }
        // callVolume / callVibration are the call sound volume and vibration length
        if (settings.callVolume > 0 && tones != null) {
            tones.play(settings.callVolume);
        }
        // A zero volume or vibration length turns that part off.
        if (settings.callVibration > 0) {
            host.vibrate(settings.callVibration);
        }
    }
}
