package unnamed;

import java.util.Vector;

/**
 * Callbacks of ContactFactory, the helper that browses the phone's file system, reads and
 * writes the phone's address book and takes photos.
 */
public interface ErrorListener {
    /** The task failed (a SecurityException when access was refused). */
    void handleException(Exception e);

    /** The phone's address book entries were read. */
    void onContactsRead(Option[] entries);

    /** The task started working. */
    void noOp();

    /**
     * A directory listing is ready.
     *
     * @param eventId 3 when the listing is the file system roots
     */
    void onDirectoryListed(int eventId, Vector vector);

    /** A file was chosen. */
    void onFileChosen(int eventId, FileItem resultData);

    /** The task is finished (file sent, contacts exported). */
    void onTaskFinished();

    /** Data is ready (a photo taken). */
    void onPhotoTaken(byte[] bytes);
}
