package unnamed;

/**
 * A file: an entry of the phone's file browser, a file to upload, or a file offered by a
 * contact (then sender and the message-store record id are set).
 */
public class FileItem {
	public String name;

	/**
	 * True for a folder of the file browser.
	 */
	public boolean directory;

	/**
	 * Folder the file is in (file browser), or null.
	 */
	public String path;

	/**
	 * Size in bytes.
	 */
	public long size;

	public String description;

	/**
	 * Jid (or user name) of the contact who sent the file, or null.
	 */
	public String sender;

	/**
	 * Record id of the received file in the message store (type 6), -1 for none.
	 */
	public int id = -1;

	public FileItem(String name, boolean directory, String path, long size, String description) {
		// The name is never null. The other text fields may be.
		this.name = name != null ? name : "";
		this.directory = directory;
		this.path = path;
		this.size = size;
		this.description = description;
	}

	/**
	 * The received file of a message-store row (types 6 and 7): file id and size from the row,
	 * the description from the stored message text.
	 */
	public static FileItem fromListItem(ListItem item) {
		// The description is read from the message store each time a row is turned into a
		// FileItem.
		String text = LocalStore.getMessageText(item.category, item.id);
		FileItem fileItem = new FileItem(item.fileName, false, null, item.fileSize, text);
		fileItem.sender = item.jid;
		// The file keeps the message-store record id of its row, so it can be looked up there
		// again.
		fileItem.id = item.id;
		return fileItem;
	}
}
