package unnamed;

import java.util.Vector;

/**
 * The upload worker of a file transfer. The file reader puts the data chunks into the
 * controller's pending queue (QuabedorController.queueItem); this thread sends them one by one to
 * the pending contact under the transfer's request id, and waits after each chunk until the server
 * asks for the next one (QuabedorController.notifySyncThread) or a short while has passed. It ends
 * when the reader has finished (the pending flag) and the queue is empty, when the connection is
 * gone, or when stopSync() is called.
 */
public class ContactSyncThread extends Thread {

    /** How long to wait for the server before the next chunk is sent anyway. */
    private static final long ACK_TIMEOUT = 5000L;

    /** How long to wait for the reader to queue more data before looking again. */
    private static final long QUEUE_POLL = 500L;

    private QuabedorController host;
    private volatile boolean stopped = false;

    /** Approximate number of file bytes sent, for the progress bar. */
    private long sentBytes = 0;

    public ContactSyncThread(QuabedorController host) {
        this.host = host;
    }

    public void stopSync() {
        // The notify wakes the thread from either of its waits, and both waits check stopped
        // first.
        stopped = true;
        Vector queue = QuabedorController.getPendingQueue(host);
        if (queue != null) {
            synchronized (queue) {
                queue.notify();
            }
        }
    }

    public void run() {
        Vector queue = QuabedorController.getPendingQueue(host);
        if (queue == null) {
            return;
        }
        try {
            while (!stopped) {
                String item = null;
                synchronized (queue) {
                    while (!stopped && queue.isEmpty()
                            && !QuabedorController.isPendingFlag(host)) {
                        // The wait is timed, so the stop and pending flags are looked at again at
                        // least every half second even without a notify.
                        queue.wait(QUEUE_POLL);
                    }
                    // An empty queue here means the pending flag is cleared, so the reader has
                    // finished and every chunk has been sent.
                    if (stopped || queue.isEmpty()) {
                        // stopped, or the reader is done and everything was sent
                        break;
                    }
                    // The chunk is taken while holding the lock. It is sent outside the lock, so
                    // the reader can keep queueing during the send.
                    item = (String) queue.elementAt(0);
                    queue.removeElementAt(0);
                }

                if (!QuabedorController.isConnectedStatic()) {
                    break;
                }
                Contact2 contact = QuabedorController.getPendingContact(host);
                if (contact == null) {
                    break;
                }
                QuabedorController.getServiceConnectionStatic().sendFileData(
                        QuabedorController.getPendingJid(host), contact.jid,
                        QuabedorController.incrementSyncCount(host), item);
                showProgress(item);

                synchronized (queue) {
                    if (!stopped) {
                        // This ends on the server's notify for the next chunk, or after
                        // ACK_TIMEOUT.
                        queue.wait(ACK_TIMEOUT);
                    }
                }
            }
        } catch (InterruptedException e) {
            // ends the upload
        } catch (OutOfMemoryError e) {
            QuabedorController.handleOutOfMemory();
        }
    }

    /**
     * The chunks are Base64 text, so each carries about 3/4 of its length in file bytes; the file
     * size was stored in lastActivity when the upload started.
     */
    private void showProgress(String item) {
        // For example, a 4000-character chunk counts as 3000 file bytes.
        sentBytes += item.length() * 3 / 4;
        long size = host.lastActivity;
        NotificationScreen progress = QuabedorController.progressScreen;
        if (size > 0 && progress != null) {
            // Long arithmetic: with 3000 of 12000 bytes sent this is 25. The Base64 estimate can
            // exceed the size, hence the cap at 100.
            int percent = (int) (sentBytes * 100 / size);
            progress.setProgress(percent > 100 ? 100 : percent);
            host.repaintCanvas();
        }
    }
}
