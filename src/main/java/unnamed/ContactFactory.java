package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.control.VideoControl;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Works with the phone itself: reads and writes the phone's address book (JSR-75 PIM), browses
 * the file system (JSR-75 FileConnection), takes photos, and reads the file or photo of an
 * accepted file offer into the upload queue. Every job runs on a thread of its own, because the
 * phone may ask the user for permission first; the results come back through the ErrorListener:
 * <ul>
 * <li>start(): the address book entries that have a number, onContactsRead(Option[]);</li>
 * <li>listRoots() / listDirectory(): onDirectoryListed(3 for the roots, 1 for a folder, Vector of
 * FileItem); a listDirectory() on a file chooses it, onFileChosen(2, FileItem);</li>
 * <li>capture(VideoControl): the snapshot, onPhotoTaken(byte[]);</li>
 * <li>sendFile() / sendData(byte[]): onTaskFinished() once every chunk is queued;</li>
 * <li>addContacts(Option[]): onTaskFinished() once the entries are written;</li>
 * <li>any failure: handleException(Exception), a SecurityException when access was refused.</li>
 * </ul>
 */
public class ContactFactory implements Runnable {

    /** The listener events: listing of the file system roots, of a folder, and a chosen file. */
    private static final int EVENT_ROOTS = 3;
    private static final int EVENT_FOLDER = 1;
    private static final int EVENT_FILE = 2;

    /**
     * Job ids select the branch of the switch in run().
     */
    private static final int JOB_READ_CONTACTS = 1;
    private static final int JOB_ADD_CONTACTS = 2;
    private static final int JOB_LIST_ROOTS = 3;
    private static final int JOB_LIST_DIRECTORY = 4;
    private static final int JOB_CAPTURE = 5;
    private static final int JOB_SEND_FILE = 6;
    private static final int JOB_SEND_DATA = 7;

    private static final String FILE_PREFIX = "file:///";

    /**
     * File bytes per upload chunk. A multiple of 3, so that only the last chunk's Base64 text
     * ends with padding.
     */
    private static final int CHUNK_SIZE = 3 * 1024;

    /** How long to wait before offering a chunk again while the upload queue is full. */
    private static final long QUEUE_FULL_WAIT = 200L;

    private ErrorListener listener;
    private QuabedorController controller;

    /** The jobs not yet picked up by their thread: Object[] {Integer job, parameter}. */
    private Vector jobs = new Vector();

    /** The current folder as a file URL ending with "/", null at the list of roots. */
    private String currentPath;

    /** URL of the file last chosen with listDirectory(), the one sendFile() reads. */
    private String chosenFile;

    /** Cleared by setActive(false) or stop(): a running upload stops queueing. */
    private volatile boolean active = true;

    /** The file connection in use, closed by stop(). */
    private FileConnection connection;

    public ContactFactory(ErrorListener listener) {
        this.listener = listener;
    }

    public void setController(QuabedorController controller) {
        this.controller = controller;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Reads the phone's address book.
     */
    public void start() {
        runJob(JOB_READ_CONTACTS, null);
    }

    /**
     * A new, empty address book entry with the given names, to be filled with addValue and
     * written by addContacts.
     */
    public Option createContact(String firstName, String lastName) {
        return new Option(firstName, lastName);
    }

    /**
     * Writes the entries to the phone's address book.
     */
    public void addContacts(Option[] contacts) {
        runJob(JOB_ADD_CONTACTS, contacts);
    }

    public void listRoots() {
        runJob(JOB_LIST_ROOTS, null);
    }

    public void listDirectory() {
        runJob(JOB_LIST_DIRECTORY, currentPath);
    }

    /**
     * Moves to a folder or file: ".." is the parent folder, a file URL is taken as it is, any
     * other name is relative to the current folder.
     */
    public synchronized void changeDirectory(String path) {
        if ("..".equals(path)) {
            // Going up from a root folder, or at the roots, shows the list of roots (null).
            currentPath = isAtTopLevel() ? null : parentOf(currentPath);
        } else if (path.startsWith(FILE_PREFIX) || currentPath == null) {
            currentPath = path.startsWith(FILE_PREFIX) ? path : FILE_PREFIX + path;
        } else {
            currentPath = currentPath + path;
        }
    }

    /**
     * True at the list of roots or in a root folder, where going up shows the roots.
     */
    public synchronized boolean isAtTopLevel() {
        if (currentPath == null) {
            return true;
        }
        String rest = currentPath.substring(FILE_PREFIX.length());
        int slash = rest.indexOf('/');
        return slash == -1 || slash == rest.length() - 1;
    }

    public void capture(VideoControl videoControl) {
        runJob(JOB_CAPTURE, videoControl);
    }

    /**
     * Queues the chosen file for the upload of an accepted file offer.
     */
    public void sendFile() {
        // An upload started after a stop() runs again.
        active = true;
        runJob(JOB_SEND_FILE, chosenFile);
    }

    /**
     * Queues the data (a photo) for the upload of an accepted file offer.
     */
    public void sendData(byte[] data) {
        active = true;
        runJob(JOB_SEND_DATA, data);
    }

    /**
     * Stops a running upload and closes the open file.
     */
    public void stop() {
        active = false;
        closeConnection();
    }

    private void runJob(int job, Object parameter) {
        // One thread per job, and each thread takes the oldest waiting job. Jobs can therefore run
        // at the same time, and each thread ends after one job.
        jobs.addElement(new Object[] {new Integer(job), parameter});
        new Thread(this).start();
    }

    public void run() {
        Object[] job;
        synchronized (jobs) {
            // An empty queue, which only happens when run() is called other than through runJob,
            // ends the thread.
            if (jobs.isEmpty()) {
                return;
            }
            job = (Object[]) jobs.elementAt(0);
            jobs.removeElementAt(0);
        }
        Object parameter = job[1];
        try {
            switch (((Integer) job[0]).intValue()) {
            case JOB_READ_CONTACTS:
                listener.onContactsRead(readContacts());
                break;
            case JOB_ADD_CONTACTS:
                writeContacts((Option[]) parameter);
                listener.onTaskFinished();
                break;
            case JOB_LIST_ROOTS:
                readRoots();
                break;
            case JOB_LIST_DIRECTORY:
                readDirectory((String) parameter);
                break;
            case JOB_CAPTURE:
                listener.onPhotoTaken(((VideoControl) parameter).getSnapshot(getPhotoFormat()));
                break;
            case JOB_SEND_FILE:
                readFile((String) parameter);
                break;
            case JOB_SEND_DATA:
                byte[] data = (byte[]) parameter;
                // A null stream makes queueChunks slice the array itself.
                queueChunks(null, data, data.length);
                break;
            }
        } catch (Exception e) {
            // stop() closes the file under a running reader: no error then
            if (active || !(e instanceof IOException)) {
                listener.handleException(e);
            }
        }
    }

    /**
     * The entries of the address book that have a phone number. The name comes from the NAME
     * field (given and family name), or from FORMATTED_NAME as the first name; the number types
     * are the TEL attributes.
     */
    private Option[] readContacts() throws Exception {
        // The list is opened read-only and is closed in the finally block even when reading fails.
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        Vector result = new Vector();
        try {
            boolean hasName = list.isSupportedField(Contact.NAME);
            boolean hasFormattedName = list.isSupportedField(Contact.FORMATTED_NAME);
            Enumeration items = list.items();
            while (items.hasMoreElements()) {
                Contact contact = (Contact) items.nextElement();
                int numbers = contact.countValues(Contact.TEL);
                // Entries without a phone number are skipped.
                if (numbers == 0) {
                    continue;
                }
                String firstName = null;
                String lastName = null;
                if (hasName && contact.countValues(Contact.NAME) > 0) {
                    String[] name = contact.getStringArray(Contact.NAME, 0);
                    firstName = nameAt(name, Contact.NAME_GIVEN);
                    lastName = nameAt(name, Contact.NAME_FAMILY);
                }
                // FORMATTED_NAME is used only when NAME gave neither a given nor a family name.
                if (firstName == null && lastName == null && hasFormattedName
                        && contact.countValues(Contact.FORMATTED_NAME) > 0) {
                    firstName = contact.getString(Contact.FORMATTED_NAME, 0);
                }
                Option option = new Option(firstName, lastName);
                for (int i = 0; i < numbers; i++) {
                    option.addNumber(contact.getString(Contact.TEL, i), contact.getAttributes(Contact.TEL, i));
                }
                result.addElement(option);
            }
        } finally {
            list.close();
        }
        Option[] entries = new Option[result.size()];
        result.copyInto(entries);
        return entries;
    }

    private static String nameAt(String[] name, int index) {
        // An index beyond the array, as on phones with fewer name parts, gives null.
        return (name != null && index < name.length) ? name[index] : null;
    }

    /**
     * Adds the entries to the address book, the numbers with their types as TEL attributes.
     */
    private void writeContacts(Option[] contacts) throws Exception {
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        try {
            for (int i = 0; i < contacts.length; i++) {
                Option option = contacts[i];
                Contact contact = list.createContact();
                if (list.isSupportedField(Contact.NAME)) {
                    // The array has the size the phone supports; name parts beyond it are left
                    // out.
                    String[] name = new String[list.stringArraySize(Contact.NAME)];
                    if (Contact.NAME_GIVEN < name.length) {
                        name[Contact.NAME_GIVEN] = option.getFirstName();
                    }
                    if (Contact.NAME_FAMILY < name.length) {
                        name[Contact.NAME_FAMILY] = option.getLastName();
                    }
                    contact.addStringArray(Contact.NAME, Contact.ATTR_NONE, name);
                } else if (list.isSupportedField(Contact.FORMATTED_NAME)) {
                    contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, option.getDisplayName());
                }
                String[] numbers = option.getNumbers();
                int[] types = option.getNumberTypes();
                for (int j = 0; j < numbers.length; j++) {
                    // The types must have at least as many entries as the numbers.
                    contact.addString(Contact.TEL, types[j], numbers[j]);
                }
                // Each entry is committed on its own, so a failure keeps the entries already
                // written.
                contact.commit();
            }
        } finally {
            list.close();
        }
    }

    private void readRoots() {
        Vector roots = new Vector();
        Enumeration names = FileSystemRegistry.listRoots();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            roots.addElement(new FileItem(name, true, FILE_PREFIX + name, 0, null));
        }
        // changeDirectory runs on another thread, so the path is reset under the same lock.
        synchronized (this) {
            currentPath = null;
        }
        listener.onDirectoryListed(EVENT_ROOTS, roots);
    }

    /**
     * Lists a folder: its entries have the folder as path, folders end with "/". When the path
     * is a file, the file is chosen instead and the current folder becomes the file's folder.
     */
    private void readDirectory(String path) throws IOException {
        // A null path is the list of roots.
        if (path == null) {
            readRoots();
            return;
        }
        FileConnection file = open(path);
        try {
            listOrChoose(file, path);
        } finally {
            release(file);
        }
    }

    private void listOrChoose(FileConnection file, String path) throws IOException {
        if (file.isDirectory()) {
            Vector entries = new Vector();
            Enumeration names = file.list();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                entries.addElement(new FileItem(name, name.endsWith("/"), path, 0, null));
            }
            listener.onDirectoryListed(EVENT_FOLDER, entries);
        } else if (file.exists()) {
            String folder = parentOf(path);
            FileItem chosen = new FileItem(path.substring(folder.length()), false, folder, file.fileSize(), null);
            synchronized (this) {
                chosenFile = path;
                // The folder becomes current, so the next listDirectory() shows the file's folder
                // again.
                currentPath = folder;
            }
            listener.onFileChosen(EVENT_FILE, chosen);
        } else {
            throw new IOException("Not found: " + path);
        }
    }

    private void readFile(String path) throws IOException {
        if (path == null) {
            throw new IOException("No file chosen");
        }
        FileConnection file = open(path);
        try {
            InputStream in = file.openInputStream();
            try {
                // With a stream the length argument is not used; the array is only the read
                // buffer.
                queueChunks(in, new byte[CHUNK_SIZE], 0);
            } finally {
                in.close();
            }
        } finally {
            release(file);
        }
    }

    /**
     * Hands the bytes, Base64 encoded in chunks of CHUNK_SIZE, to the controller's upload queue,
     * waiting while the queue is full. The bytes are read from in, or, when in is null, are the
     * first length bytes of data. Ends with onTaskFinished() unless the upload was stopped.
     */
    private void queueChunks(InputStream in, byte[] data, int length) throws IOException {
        // Without a controller set, the shared instance takes the upload.
        QuabedorController host = controller != null ? controller : QuabedorController.getInstance();
        int offset = 0;
        while (active) {
            int count;
            if (in == null) {
                // 7000 bytes give chunks of 3072, 3072 and 856, then 0 ends the loop.
                count = Math.min(CHUNK_SIZE, length - offset);
            } else {
                // fill the whole buffer, so that every chunk but the last is CHUNK_SIZE long
                count = 0;
                int read = 0;
                // read() may return fewer bytes than asked, so reading goes on until the buffer is
                // full or the stream ends.
                while (count < data.length && (read = in.read(data, count, data.length - count)) != -1) {
                    count += read;
                }
                // The buffer is refilled from its start for every chunk.
                offset = 0;
            }
            // Empty data or an empty file queues nothing, but still reports onTaskFinished().
            if (count <= 0) {
                break;
            }
            // A full chunk of 3072 bytes gives 4096 Base64 characters.
            String chunk = Base64.encodeInto(data, offset, count, null).toString();
            offset += count;
            // queueItem() returning false means the queue is full. The same chunk is offered again
            // every QUEUE_FULL_WAIT ms until it fits or the upload is stopped.
            while (active && !host.queueItem(chunk)) {
                try {
                    Thread.sleep(QUEUE_FULL_WAIT);
                } catch (InterruptedException e) {
                    // An interrupt counts as a stop, so no finish is reported.
                    active = false;
                }
            }
        }
        if (active) {
            listener.onTaskFinished();
        }
    }

    /**
     * The photo format of the settings ("encoding=jpeg&width=..."), the default one when none
     * is set.
     */
    private String getPhotoFormat() {
        QuabedorController host = controller != null ? controller : QuabedorController.getInstance();
        String format = host.getSettings().cameraResolution;
        // An empty setting counts as none.
        if (format == null || format.equals("")) {
            format = FileUtils.getDefaultPhotoFormat();
        }
        return format;
    }

    private FileConnection open(String path) throws IOException {
        // The connection is kept so that stop() can close it from another thread.
        FileConnection file = (FileConnection) Connector.open(path, Connector.READ);
        synchronized (this) {
            connection = file;
        }
        return file;
    }

    private synchronized void closeConnection() {
        if (connection != null) {
            release(connection);
        }
    }

    /**
     * Closes a file opened by open().
     */
    private synchronized void release(FileConnection file) {
        // The field is cleared only when it still holds this file, so a file opened later by
        // another job stays closable by stop().
        if (connection == file) {
            connection = null;
        }
        try {
            file.close();
        } catch (IOException e) {
            // closing only
        }
    }

    /**
     * "file:///root/folder/" and "file:///root/folder/file.txt" both give "file:///root/".
     */
    private static String parentOf(String path) {
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        return path.substring(0, path.lastIndexOf('/', end - 1) + 1);
    }
}
