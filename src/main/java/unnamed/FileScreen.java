/*
 * Drives a single screen through several modes for finding, sending, downloading, deleting and
 * photographing files, with the current mode deciding what each key and callback does. Folder
 * listings and a chosen file arrive through onDirectoryListed and onFileChosen, which switch to
 * the list or the send form. Sending starts in uploadFile with a file offer; onStanza then answers
 * the matching server replies, moving from offer accepted to transfer ready to file sent. Photo
 * capture runs a camera player in MODE_TAKE_PHOTO, and onPhotoTaken hands the image to
 * PreviewLoader, which calls showPreview. The shared fields mode, files, currentFile, requestId
 * and browser carry state from one callback to the next.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * One screen that switches between folder browsing, sending, stored-file download prompts, the
 * stored-file list and photo capture or preview. The mode field picks what build, onLeftKey,
 * onFire and the callbacks do, and callbacks change the mode and then redraw through
 * rebuild.
 */
public class FileScreen extends BaseScreen implements StanzaListener, MediaListener, ErrorListener, ScreenListener {

    /**
     * Modes 1 and 10 have no constant. Both constructors accept them and fold them into
     * MODE_FILE_LIST and MODE_TAKE_PHOTO.
     */
    private static final int MODE_FILE_LIST = 0;
    private static final int MODE_SEND_FILE = 2;
    private static final int MODE_STORED_FILE_DOWNLOAD_SINGLE = 4;
    private static final int MODE_STORED_FILE_DOWNLOAD_MULTIPLE = 5;
    private static final int MODE_RECEIVE_FILE_DOWNLOAD = 6;
    private static final int MODE_STORED_FILE_LIST = 7;
    private static final int MODE_TAKE_PHOTO = 8;
    private static final int MODE_PHOTO_PREVIEW = 9;

    /**
     * Holds folder entries in MODE_FILE_LIST and stored files in MODE_STORED_FILE_LIST. Each call
     * to onDirectoryListed replaces it.
     */
    private Vector files;
    /**
     * Holds the file being sent or offered for download. In photo mode, onLeftKey creates it from
     * the captured bytes.
     */
    private FileItem currentFile;
    /**
     * True while the roots are listed. It hides the ".." row and the Back key, and it removes the
     * one-row shift in onFire.
     */
    private boolean atRoot = false;

    /**
     * The recipient. Its normalized jid is used for the offer and the transfer, and its jid and
     * name go into the stored "sent" note.
     */
    private Contact2 contact;

    /**
     * Created by both the send form and the photo preview. Its value goes into the file offer and
     * into the note saved once the file is sent.
     */
    private LabeledTextField descriptionField;
    
    /**
     * Created lazily in onFire or goUp, and created fresh in startPreview. The same object lists
     * directories, captures the photo and sends the file or the photo bytes.
     */
    private ContactFactory browser;
    /**
     * Set to a millisecond timestamp in uploadFile. onStanza only acts on replies that carry this
     * id, and cancelUpload sets it to "0" so that later replies for the cancelled transfer no
     * longer match.
     */
    private String requestId;

    private int mode;

    private ChoiceList fileList;
    private CheckBoxItem downloadItem;
    private CheckBoxItem deleteItem;
    /**
     * previousMode, selectedIndex and savedFiles are filled in onFire when a stored file is
     * opened. returnToPrevious and onRightSelected read them to go back to the list.
     */
    private int previousMode;
    private int selectedIndex;
    /**
     * Holds the same Vector as files, not a copy. An entry removed in onLeftSelected is therefore
     * also gone from the list that returnToPrevious shows.
     */
    private Vector savedFiles;
    
    /**
     * The player and videoControl are only set while a capture runs. releasePlayer closes the
     * player and sets both to null, and the capture paths check for null to see whether the camera
     * is still open.
     */
    private Player player;
    private VideoControl videoControl;
    /**
     * The captured bytes. Their length gives the size shown in the preview and the size sent in
     * the offer, and sendData sends them once the transfer is ready.
     */
    private byte[] photoData;
    /**
     * First holds the full decoded photo. showPreview replaces it with the scaled copy from
     * PreviewLoader.
     */
    private Image previewImage;
    private LabeledTextField filenameField;
    /**
     * -1 means no return mode was given, and returnToPrevious then calls showDelayedScreen(8).
     */
    private int returnMode = -1;
    
    /**
     * Chooses where leaving goes: showSavedChat when true, returnToMainScreen when false.
     */
    private boolean fromMenu = false;

    /**
     * Used for the list modes, where files holds what to show and contact is the recipient of any
     * file chosen later.
     */
    public FileScreen(int mode, Vector files, boolean atRoot, Contact2 contact) {
        this.mode = mode;
        this.files = files;
        this.atRoot = atRoot;
        this.contact = contact;
        // Modes 10 and 1 are not real modes. They fold into MODE_TAKE_PHOTO and MODE_FILE_LIST and
        // mark the screen as opened from the menu, which decides where onRightKey and the error paths
        // return to.
        if (this.mode == 10) {
        	this.mode = MODE_TAKE_PHOTO;
        	fromMenu = true;
        }
        if (this.mode == 1) {
        	this.mode = MODE_FILE_LIST;
        	fromMenu = true;
        }
    }

    /**
     * Used for the single-file modes. The mode 10 and mode 1 folding matches the other
     * constructor, but atRoot, files and contact stay at their defaults here.
     */
    public FileScreen(int screenMode, FileItem currentFile) {
        mode = screenMode;
        this.currentFile = currentFile;
        if (mode == 10) {
        	this.mode = MODE_TAKE_PHOTO;
        	fromMenu = true;
        }
        if (mode == 1) {
        	this.mode = MODE_FILE_LIST;
        	fromMenu = true;
        }
    }

    /**
     * Stores the screen that returnToPrevious opens after a download prompt in
     * MODE_STORED_FILE_DOWNLOAD_MULTIPLE.
     */
    public FileScreen(int screenMode, FileItem fileItem, int returnMode) {
    	this(screenMode, fileItem);
    	this.returnMode = returnMode;
    }
    
    /**
     * Sets the soft keys first, because capturePhoto may clear the left label again if the camera
     * fails. It then adds the items for the current mode.
     */
    public void build() {
        setSoftKeys();
        switch (mode) {
        case MODE_FILE_LIST:
            showFolderList();
            break;
        case MODE_SEND_FILE:
            showSendForm();
            break;
        case MODE_STORED_FILE_DOWNLOAD_SINGLE:
        case MODE_STORED_FILE_DOWNLOAD_MULTIPLE:
        case MODE_RECEIVE_FILE_DOWNLOAD:
            showDownloadPrompt();
            break;
        case MODE_STORED_FILE_LIST:
            showFileList();
            break;
        case MODE_TAKE_PHOTO:
        	capturePhoto();
        	break;
        case MODE_PHOTO_PREVIEW:
        	showPhotoPreview();
        	break;
        }
    }

    /**
     * Adds nothing when files is null. In that case the title and list stay empty.
     */
    private void showFileList() {
        if (files != null) {
            fileList = new ChoiceList(width, height, 2, this, controller.getFileUtils().getImage("file"), null, font);
            setTitle(TextUtil.formatTitle(titleFont, width, "File store"));
            String otherParty = "";
            // labels[i] always comes from files[i]. The ChoiceList's selected index can therefore
            // index files directly in onFire, onLeftKey and onLeftSelected.
            String[] labels = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                FileItem fItem = (FileItem) files.elementAt(i);
                otherParty = "";
                if (fItem != null && fItem.sender != null && !fItem.sender.equals("")) {
                    otherParty = senderName(fItem);
                    if (! TextUtil.isEmpty(otherParty)) {
                        otherParty = "From: " + otherParty + "\n";
                    }
                }
                // An example label is "From: name\nreport.pdf". When the sender is empty, only the
                // file name is shown.
                labels[i] = otherParty + fItem.name;
                otherParty = null;
            }
            fileList.setItems(labels);
            addItem(fileList);
        }
    }
    
    /**
     * For a bare sender such as "user1", it appends "@" and the server domain before looking up
     * the contact. If no contact matches, it returns the raw sender without the domain.
     */
    private String senderName(FileItem fItem) {
        String otherParty = fItem.sender;
        if (otherParty.indexOf("@") == -1) {
            otherParty = otherParty + "@" + QuabedorController.getServerDomain();
        }
        String displayName;
        Contact2 sender = app.findContact(otherParty);
        if (sender != null) {
            displayName = sender.name;
        } else {
            displayName = fItem.sender;
        }
        return displayName;
    }

    private void showDownloadPrompt() {
        setTitle(TextUtil.formatTitle(titleFont, width, "File download"));
        String otherParty = "";
        if (! TextUtil.isEmpty(currentFile.sender)) {
            otherParty = senderName(currentFile);
        }
        String displayName = "";
        if (otherParty != null && !otherParty.equals("")) {
            displayName = otherParty;
        }
        int fileNameSpacing = 0;
        // The single prompt shows a "From:" line. The multiple and receive modes show a full
        // sentence instead, which always names the sender even if the name is empty.
        if (mode != MODE_STORED_FILE_DOWNLOAD_MULTIPLE && mode != MODE_RECEIVE_FILE_DOWNLOAD) {
            if (displayName != null && !displayName.equals("")) {
                WrappedTextItem fromExplanation = new WrappedTextItem(0, 20, 6, 0,
                    2, 2, this, "From: " + displayName, font);
                addItem(fromExplanation);
            } else {
            	// With no "From:" line, the file name line takes the spacing of 6 that the missing
            	// line would have used.
            	fileNameSpacing = 6;
            }
        } else {
        	otherParty = "You received a file from " + displayName + ".";
        	WrappedTextItem print = new WrappedTextItem(0, 20, 6, 0,
                    2, 2, this, otherParty, font);
            addItem(print);
        }
        WrappedTextItem fileExplanation = new WrappedTextItem(0, 20, fileNameSpacing, 0,
                2, 2, this, "File name: " + currentFile.name + "", font);
        addItem(fileExplanation);
        // Integer division rounds down, so 1500 bytes shows as "1 kB" and 900 bytes as "0 kB".
        String size = Long.toString(currentFile.size / 1024l);
        fileExplanation = new WrappedTextItem(0, 20, 0, 0,
                2, 2, this, "File size: " + size + " kB", font);
        addItem(fileExplanation);
        if (currentFile.description != null && !currentFile.description.equals("")) {
            fileExplanation = new WrappedTextItem(0, 20, 0, 0,
                2, 2, this, "Description: " + currentFile.description, font);
            addItem(fileExplanation);
        }
        // These two checkboxes act as links rather than toggles. onFire checks which one has focus
        // to choose between downloading and asking to delete.
        downloadItem = new CheckBoxItem(0, 20, 4, 0, 4,
            2, this, Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()),
            null, null, null,"Download file to your phone");
        downloadItem.setLink(true);
        addItem(downloadItem);
        deleteItem = new CheckBoxItem(0, 20, 0, 0, 4,
            2, this, Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()),
            null, null, null,"Delete file from your online file store");
        deleteItem.setLink(true);
        addItem(deleteItem);
        WrappedTextItem warningLabel = new WrappedTextItem(0, 20, 4, 0, 2,
            2, this, "Downloading files can affect your data usage.", font);
        addItem(warningLabel);
        warningLabel = null;
        fileExplanation = null;
    }

    /**
     * Shows the chosen file's name and size, then the description field whose value uploadFile
     * sends.
     */
    private void showSendForm() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Send file"));
        WrappedTextItem fileExplanation = new WrappedTextItem(0, 20, 6, 0,
            2, 2, this, "File name: " + currentFile.name + "", font);
        addItem(fileExplanation);
        String size = Long.toString(currentFile.size / 1024l);
        fileExplanation = new WrappedTextItem(0, 20, 4, 0, 2,
            2, this, "File size: " + size + " kB", font);
        addItem(fileExplanation);
        fileExplanation = new WrappedTextItem(0, 20, 8, 0, 2,
            2, this, "Enter a name for the file or a personal message (optional).", font);
        addItem(fileExplanation);
        descriptionField = new LabeledTextField(0, 20, 4, 0, 2,
            2, this, font, 0, 200, "Description", titleFont);
        addItem(descriptionField);
        WrappedTextItem warningLabel = new WrappedTextItem(0, 20, 8, 2, 2,
            2, this, "Sending files can affect your data usage.", font);
        addItem(warningLabel);
        warningLabel = null;
        fileExplanation = null;
    }

    private void showFolderList() {
        setTitle(TextUtil.formatTitle(titleFont, width, "File list"));
        // Below the root, the first row is "..", so list rows are shifted by one compared with
        // files. onFire subtracts 1 to match.
        if (!atRoot) {
            // The ".." row is added before the entries, which is why onFire reads row 0 as going
            // up a level.
            CheckBoxItem upDir = new CheckBoxItem(0, 20, 1, 0, 2,
                2, this, font, null, null, null, "..");
            addItem(upDir);
        }
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                FileItem fItem = (FileItem) files.elementAt(i);
                CheckBoxItem fileHolder = new CheckBoxItem(0, 20, 1, 0, 2,
                    2, this, font, null, null, null, fItem.name);
                addItem(fileHolder);
                fileHolder = null;
                fItem = null;
            }
        }
    }
    
    /**
     * Opens the camera, scales the viewfinder to fit the screen, centres it and starts it.
     */
    private void capturePhoto() {
    	setTitle(TextUtil.formatTitle(titleFont, width, "Take photo"));
    	try {
    		try {
    			// If the image capture locator fails, it tries the video locator. A failure there
    			// reaches the outer catch.
    			player = Manager.createPlayer("capture://image");
    		} catch (Exception e) {
    			player = Manager.createPlayer("capture://video");
    		}
    		player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
        	// Without a VideoControl there is no viewfinder to show. The player is released and a
        	// message with code 40 is shown; onLeftSelected handles its result 40 by leaving the
        	// screen.
        	if (videoControl == null) {
        		releasePlayer();
        		app.showProgress(40, null, "Sorry, but your phone doesn't allow taking photos from a 3rd party application like Quabedor.", this);
        		return;
        	}
        	videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, app.getDisplayCanvas());
        	// Scale down to fit the screen
        	int w = videoControl.getSourceWidth();
        	int h = videoControl.getSourceHeight();
        	// Example with a 240x320 screen and a 640x480 source: the targets are 224 and 304, the
        	// scale factors are 350 and 633, so the smaller, 350, is used and the display is set
        	// to 224x168. A source that already fits keeps its size.
        	try {
        		int targetW = width - 16;
        		int targetH = height - 16;
        		int scaleFactor1000W = targetW * 1000 / w;
        		int scaleFactor1000H = targetH * 1000 / h;
        		if (scaleFactor1000W < 1000 || scaleFactor1000H < 1000) {
	        		if (scaleFactor1000W < scaleFactor1000H) {
	        			int w2 = w * scaleFactor1000W / 1000;
	        			int h2 = h * scaleFactor1000W / 1000;
	        			videoControl.setDisplaySize(w2, h2);
	        		} else {
	        			int w2 = w * scaleFactor1000H / 1000;
	        			int h2 = h * scaleFactor1000H / 1000;
	        			videoControl.setDisplaySize(w2, h2);
	        		}
        		}
        	} catch (MediaException e) {
        		// Unsupported
        	}
        	
        	// The display size is read back because setDisplaySize may have thrown and been
        	// skipped. In the example, x is (240-224)/2 = 8 and y is yOffset + (320-168)/2 =
        	// yOffset + 76.
        	w = videoControl.getDisplayWidth();
        	h = videoControl.getDisplayHeight();
        	int x = (width - w) / 2;
        	int y = yOffset + (height - h) / 2;
        	videoControl.setDisplayLocation(x, y);
        	if (player != null) {
        		player.start();
        	}
        	videoControl.setVisible(true);
    	} catch (OutOfMemoryError e) {
    		QuabedorController.handleOutOfMemory();
    	} catch (Exception e) {
    		// Any camera setup failure replaces the viewfinder with a message and clears
    		// "Capture", so onLeftKey cannot trigger a capture with no player.
    		WrappedTextItem textItem = new WrappedTextItem(Graphics.HCENTER, 20, 4, 0, 2,
                    2, this, "Sorry, but your phone doesn't allow taking photos from a 3rd party application like Quabedor.", font);
    		addItem(textItem);
    		textItem = null;
    		setLeftLabel(null);
    	}
    }
    
    /**
     * Adds nothing when previewImage is null, so the screen then has only its title.
     */
    private void showPhotoPreview() {
    	setTitle(TextUtil.formatTitle(titleFont, width, "Photo preview"));
    	if (previewImage != null) {
    		// Passes the screen centre, width / 2, as the image position.
    		int x = width / 2;
    		
    		IconLabel centeredItem = new IconLabel(x, 17, 6, 4, 2, 0, this, previewImage);
    		addItem(centeredItem);
    		centeredItem = null;
    		String size = Long.toString(photoData.length / 1024);
            WrappedTextItem fileExplanation = new WrappedTextItem(0, 20, 6, 0, 2,
                2, this, "File size: " + size + " kB", font);
            addItem(fileExplanation);

            // The default name is "NIM" followed by the current millisecond time. onLeftKey then
            // adds an extension taken from the camera setting.
            String defaultName = "NIM" + System.currentTimeMillis();
            filenameField = new LabeledTextField(0, 20, 6, 0, 2,
                2, this, font, 0, 200, "Filename", titleFont);
            filenameField.setValueText(defaultName);
            addItem(filenameField);

            WrappedTextItem explanation = new WrappedTextItem(0, 20, 8, 0, 2,
                2, this, "Enter a name for the file or a personal message (optional).", font);
            addItem(explanation);
            explanation = null;

            descriptionField = new LabeledTextField(0, 20, 4, 0, 2, 2, this, font, 0, 200, "Description", titleFont);
            addItem(descriptionField);
            
            WrappedTextItem warningLabel = new WrappedTextItem(0, 20, 8, 2, 2,
                    2, this, "Sending files can affect your data usage.", font);
                addItem(warningLabel);
    	}
    }

	/**
	 * Sets the labels for the current mode. Each callback that changes mode and rebuilds gets the
	 * matching keys from here.
	 */
	public void setSoftKeys() {
        switch (mode) {
        case MODE_FILE_LIST:
            if (! atRoot) {
                setLeftLabel("Back");
            } else {
                setLeftLabel(null);
            }
            setRightLabel("Cancel");
            break;

        case MODE_SEND_FILE:
            setLeftLabel("Send");
            setRightLabel("Back");
            break;

        case MODE_STORED_FILE_DOWNLOAD_SINGLE:
        case MODE_STORED_FILE_DOWNLOAD_MULTIPLE:
        case MODE_RECEIVE_FILE_DOWNLOAD:
            setLeftLabel(null);
            setRightLabel("Back");
            break;

        // With an empty list, Delete is not set. onLeftKey also ignores an empty list.
        case MODE_STORED_FILE_LIST:
            if (files != null && files.size() > 0) {
                setLeftLabel("Delete");
            }
            setRightLabel("Back");
            break;
            
        case MODE_TAKE_PHOTO:
        	setLeftLabel("Capture");
            setRightLabel("Back");
        	break;
        	
        case MODE_PHOTO_PREVIEW:
        	setLeftLabel("Send");
            setRightLabel("Back");
        	break;            
        }
    }

    public void paint(Graphics graphics) {
    }

    public void onCommand(Command2 event) {
    }

    public boolean handleKey(int keyCode, int action) {
        return false;
    }

	/**
	 * The action depends on the mode: go up a folder, send, ask to delete, capture, or check the
	 * photo name and then send.
	 */
	public void onLeftKey() {
        switch (mode) {
        case MODE_FILE_LIST:
            if (! atRoot) {
                goUp();
            }
            break;

        case MODE_SEND_FILE:
            uploadFile();
            break;

        case MODE_STORED_FILE_LIST:
            if (fileList != null) {
                // The selected index matches files because showFileList built the labels in the
                // same order. Confirming the prompt with code 7 reaches onLeftSelected with result
                // 7.
                int selected = fileList.getSelectedIndex();
                if (files != null && files.size() > 0) {
                    FileItem curItem = (FileItem) files.elementAt(selected);
                    app.showProgress(7, null, "Do you want to delete " + curItem.name + " from your online file store?", this);
                }
            }
            break;
            
        case MODE_TAKE_PHOTO:
            if (videoControl != null) {
            	startPreview();
            }
            break;
        	
        case MODE_PHOTO_PREVIEW:
        	// An empty or invalid name stops the send and shows an error, so no offer is made.
        	if (TextUtil.isEmpty(filenameField.getValue())) {
        		app.showErrorMessage("The filename field is empty.", true);
        		return;
        	}
        	if (! TextUtil.isValidFileName(filenameField.getValue())) {
        		app.showErrorMessage("The file name contains invalid characters. Whitespace, ', \", &, /, :, <, > and @ are not allowed", true);
        		return;
        	}
        	String filename = filenameField.getValue();
        	// Example: with the name "NIM123", the extension comes from the configured camera
        	// resolution string, or from the default photo format when none is set, which gives
        	// "NIM123.<extension>".
        	String path = controller.getSettings().cameraResolution;
            if (path == null || path.equals("")) {
                path = FileUtils.getDefaultPhotoFormat();
            }
            String fExtension = FileUtils.getExtension(path);
            String fullFilename = filename + "." + fExtension;
            // The size is the byte count, the same way uploadFile sends currentFile.size.
            currentFile = new FileItem(fullFilename, false, null, photoData.length, descriptionField.getValue());
            uploadFile();
        	break;
        }
	}
	
	/**
	 * Records the size in lastActivity, shows the progress screen, then sends the offer. The reply
	 * arrives in onStanza, which matches it through requestId.
	 */
	private void uploadFile() {
		app.lastActivity = currentFile.size;
        app.showScreenFor(51, this);
        // A new id is made for each upload, so replies to an earlier offer fail the requestId
        // check in onStanza.
        requestId = System.currentTimeMillis() + "";
        // The listener is registered before the offer goes out, so the server's reply is routed to
        // this screen's onStanza.
        controller.getServiceConnection().setMessageListener(this);
        controller.getServiceConnection().sendFileOffer(
            Contact2.normalizeJid(contact.jid),
            currentFile.name,
            currentFile.size + "",
            descriptionField.getValue(),
            requestId);
	}
	
	/**
	 * Shows the progress with code 38 before capturing. showPreview, or onPhotoTaken when no data
	 * comes back, closes it with closeCurrentScreen.
	 */
	private void startPreview() {
		app.showProgress(38, null, "Preparing the photo preview ...", this);
		browser = new ContactFactory(this);
        browser.setController(app);
        browser.capture(videoControl);
	}

    /**
     * Mostly leaves the screen. The download prompts instead go back through returnToPrevious, and
     * the camera mode first releases the player.
     */
    public void onRightKey() {
        switch (mode) {
        case MODE_FILE_LIST:
        case MODE_SEND_FILE:
            // A listing still running in the browser is stopped before leaving the file list or
            // the send form.
            if (browser != null) {
                browser.stop();
            }
            if (fromMenu) {
            	app.showSavedChat();
            } else {
            	app.returnToMainScreen();
            }
            break;

        case MODE_STORED_FILE_DOWNLOAD_SINGLE:
        case MODE_STORED_FILE_DOWNLOAD_MULTIPLE:
        case MODE_RECEIVE_FILE_DOWNLOAD:
            returnToPrevious();
            break;
            
        case MODE_STORED_FILE_LIST:
            if (fromMenu) {
            	app.showSavedChat();
            } else {
            	app.returnToMainScreen();
            }
            break;
            
        case MODE_TAKE_PHOTO:
        	releasePlayer();
            if (fromMenu) {
            	app.showSavedChat();
            } else {
            	app.returnToMainScreen();
            }
        	break;
        	
        case MODE_PHOTO_PREVIEW:
            if (fromMenu) {
            	app.showSavedChat();
            } else {
            	app.returnToMainScreen();
            }
        	break;            
        }
    }
    
    /**
     * Synchronized, because both onRightKey/handleException and the capture callback release the player. Stop
     * failures are ignored so that close and the nulling always happen.
     */
    private synchronized void releasePlayer() {
    	if (player != null) {
    		if (player.getState() == Player.STARTED) {
    			try {
    				player.stop();
    			} catch (MediaException e) {
    			}
    		}
    		player.close();
    		player = null;
    	}
    	// videoControl is cleared even when player is already null, so the null checks in
    	// onLeftKey, onFire and onPhotoTaken all see the camera as closed.
    	videoControl = null;
    }

    /**
     * Opens a folder or goes up in the file list, opens a stored file's prompt, captures a photo,
     * or starts a download or delete from the prompt.
     */
    public void onFire() {
        if (mode == MODE_FILE_LIST) {
            app.showProgress(38, null, "Reading file system...", app);
            int cursorIndex = this.cursorIndex;
            // Below the root, cursor 0 is the ".." row and calls goUp. Cursor 3 reads files[2],
            // because of the one-row shift.
            if (atRoot || cursorIndex != 0) {
                String folderName;
                String prefix;
                if (! atRoot) {
                    FileItem fItem = (FileItem) files.elementAt(cursorIndex - 1);
                    folderName = fItem.name;
                    // Below the root, the entry's path and name are joined to form the folder to
                    // open. At the root, the entry's path alone is used.
                    prefix = fItem.path;
                    folderName = prefix + folderName;
                    fItem = null;
                    prefix = null;
                } else {
                    FileItem fItem = (FileItem) files.elementAt(cursorIndex);
                    folderName = fItem.path;
                    fItem = null;
                }
                // The browser is created once and kept. Its listing replaces this screen's content
                // through onDirectoryListed.
                if (browser == null) {
                    browser = new ContactFactory(this);
                }
                browser.changeDirectory(folderName);
                browser.listDirectory();
            } else {
                goUp();
            }
        } else if (mode == MODE_STORED_FILE_LIST) {
            if (fileList != null && files != null && files.size() > 0) {
            	selectedIndex = fileList.getSelectedIndex();
                currentFile = (FileItem) files.elementAt(selectedIndex);
                // Marks the stored file as read before its prompt is shown.
                LocalStore.setMessageRead(6, currentFile.id, true);
                previousMode = mode;
                savedFiles = files;
                // Saves the list state, then switches to the single prompt. returnToPrevious and
                // onRightSelected restore it from previousMode and savedFiles.
                mode = MODE_STORED_FILE_DOWNLOAD_SINGLE;
                rebuild();
            }
        } else if (mode == MODE_TAKE_PHOTO && videoControl != null) {
        	startPreview();
        } else if (isTransferMode()) {
            // The prompt is left before the progress opens, so that closing the progress later
            // shows the screen that was below the prompt.
            if (downloadItem != null && downloadItem.isFocused()) {
                returnToPrevious();
                app.showProgress(1, null, "Start downloading file...", this);
                controller.getServiceConnection().setMessageListener(this);
                controller.getServiceConnection().sendFileDownload(currentFile.name);
            } else if (deleteItem != null && deleteItem.isFocused()){
            	app.showProgress(7, null, "Do you want to delete " + currentFile.name + " from your online file store?", this);
            }
        }
    }

    /**
     * Moves one level up, or lists the roots when the browser is already at the top level.
     */
    private void goUp() {
        if (browser == null) {
            // The listing came from another screen's browser: its entries hold the folder shown.
            browser = new ContactFactory(this);
            // For an empty listing, it uses ".." as the starting directory.
            browser.changeDirectory(files != null && files.size() > 0 ? ((FileItem) files.elementAt(0)).path : "..");
        }
        if (browser.isAtTopLevel()) {
            browser.listRoots();
        } else {
            browser.changeDirectory("..");
            browser.listDirectory();
        }
    }

    /**
     * SecurityException in camera mode leaves the screen entirely. Any other SecurityException
     * only shows a permission message. Other errors are handled by mode.
     */
    public void handleException(Exception e) {
    	if (e instanceof SecurityException && mode == MODE_TAKE_PHOTO) {
            releasePlayer();
            if (fromMenu) {
            	app.showSavedChat();
            } else {
            	app.returnToMainScreen();
            }
            app.closeCurrentScreen();
    		return;
    	}
    	if (e instanceof SecurityException) {
    		app.showErrorMessage("Quabedor didn't get permission to read the file system of your phone in order to select a file.", false);
    		return;
    	}
        // A failed send stops the transfer sync and any listing, then closes the progress screen.
        if (mode == MODE_SEND_FILE) {
            controller.stopContactSync();
            if (browser != null) {
                browser.stop();
            }
            app.closeCurrentScreen();
        } else if (mode == MODE_TAKE_PHOTO) {
        	releasePlayer();
        	if (e instanceof SecurityException) {
        		app.showProgress(40, null, "Quabedor didn't get permission to take a photo.", this);
        	} else {
        		app.showProgress(40, null, "Oops. An error occurred while taking the photo. It's possible that the configured resolution is not supported. Please check your camera settings.", this);
        	}
        }  else {
            app.showErrorMessage(e.getMessage(), true);
        }
    }

    public void onContactsRead(Option[] selection) {
    }

    public void noOp() {
    }

	public void onPhotoTaken(byte[] data) {
		// The player is stopped before the data is handled and always released at the end, so the
		// camera is freed whether or not a photo came back.
		// the user may have left (releasePlayer) while the snapshot was being taken
		if (videoControl != null) {
			videoControl.setVisible(false);
		}
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
		// The mode is switched before the image is decoded, so that the rebuild in showPreview, or
		// the one just below, builds the preview layout.
		mode = MODE_PHOTO_PREVIEW;
		photoData = data;
		if (photoData != null) {
			previewImage = Image.createImage(photoData, 0, photoData.length);
			// Scale the preview to fit the screen
			new PreviewLoader(this).start();
		} else {
			rebuild();
			app.closeCurrentScreen();
		}
		releasePlayer();
	}

	/** The captured photo, for PreviewLoader. */
	Image getPreviewImage() {
		return previewImage;
	}

	/**
	 * PreviewLoader hands back the photo scaled to the screen: the preview is rebuilt with it and
	 * the "Reading..." progress (kind 38) is closed.
	 */
	void showPreview(Image scaled) {
		previewImage = scaled;
		rebuild();
		app.closeCurrentScreen();
	}

    /**
     * operation 3 is treated as a root listing. Any listing returns the screen to MODE_FILE_LIST
     * and closes the progress opened in onFire.
     */
    public void onDirectoryListed(int operation, Vector result) {
        boolean atRoot = false;
        if (operation == 3) {
        	atRoot = true;
        }
        mode = MODE_FILE_LIST;
        files = result;
        if (atRoot) {
            this.atRoot = true;
        } else {
            this.atRoot = false;
        }
        rebuild();
        app.closeCurrentScreen();
    }

    /**
     * Switches to the send form for the chosen file and closes the progress screen that was on
     * top.
     */
    public void onFileChosen(int fileStore, FileItem fileItem) {
        currentFile = fileItem;
        mode = MODE_SEND_FILE;
        rebuild();
        app.closeCurrentScreen();
    }

    /**
     * Handles server replies to this screen's requests. id 4 carries file errors, and id 3 carries
     * the steps of a transfer and the result of a delete.
     */
    public void onStanza(Response stanza, int id) {
        if (stanza instanceof IqStanza) {
            IqStanza iq = (IqStanza) stanza;
            if (id == 4) {
                if (CallErrorCodes.isFileError(iq)) {
                    String errorMessage = CallErrorCodes.getErrorText(iq);
                    // Only in send mode does an error also take the user out of this screen before
                    // the message appears.
                    if (mode == MODE_SEND_FILE) {
                        if (fromMenu) {
                        	app.showSavedChat();
                        } else {
                        	app.returnToMainScreen();
                        }
                    }
                    if (errorMessage == null) {
                    	errorMessage = "Oops, an unknown error occurred.";
                    }
                    app.showErrorMessage(errorMessage, true);
                    controller.stopContactSync();
                }
            } else if (id == 3) {
                if (CallErrorCodes.isFileOfferAccepted(iq)) {
                    String handle = CallErrorCodes.getRequestId(iq);
                    // The transfer request is sent only for this screen's current offer. A reply
                    // after cancelUpload fails the check because requestId is then "0".
                    if (requestId.equals(handle)) {
                        controller.getServiceConnection().setMessageListener(this);
                        controller.getServiceConnection().sendFileTransfer(
                            Contact2.normalizeJid(contact.jid),
                            requestId);
                    }
                } else if (CallErrorCodes.isTransferReady(iq)) {
                    String handle = CallErrorCodes.getRequestId(iq);
                    if (requestId.equals(handle)) {
                        // The sync is started before the data goes out. In send mode browser sends
                        // the chosen file, and in photo mode it sends the captured bytes.
                        controller.startContactSync(requestId, contact);
                        browser.setController(app);
                        if (mode == MODE_SEND_FILE) {
                            browser.sendFile();
                        }
                        if (mode == MODE_PHOTO_PREVIEW) {
                        	browser.sendData(photoData);
                        }
                    }
                    handle = null;
                } else if (CallErrorCodes.isTransferPending(iq)) {
                    // A pending transfer only wakes the sync thread, and the screen state does not
                    // change.
                    controller.notifySyncThread();
                } else if (CallErrorCodes.isFileSent(iq)) {
                    // File has been sent: close the progress screen and store a note about it
                    if (fromMenu) {
                    	app.showSavedChat();
                    } else {
                    	app.returnToMainScreen();
                    }
                    app.closeCurrentScreen();
                    // The note is stored for the recipient. The trimmed description is added only
                    // when it has text.
                    ListItem item = new ListItem(0, contact.jid, contact.name, null, true);
                    String message = "You have sent the file '" + currentFile.name + "'.";
                    if (descriptionField != null && descriptionField.getValue() != null && descriptionField.getValue().trim().length() > 0) {
                        String description = descriptionField.getValue().trim();
                        message += "\n\nDescription:\n" + description + "";
                    }
                    LocalStore.saveMessage(2, item, message);
                    item = null;
                    message = null;
                    app.showErrorMessage("The file has been sent.", false);
                } else if (CallErrorCodes.isFallbackUrl(iq)) {
                    String fallbackUrl = CallErrorCodes.getFallbackUrl(iq);
                    app.fallbackUrl = fallbackUrl;
                    app.showScreenFor(52, app);
                    fallbackUrl = null;
                } else if (CallErrorCodes.isFileDeleted(iq)) {
                    app.showErrorMessage("The file has been deleted from your online file store.", false);
                }
            }
            iq = null;
        }
    }

    /**
     * Used to leave a download prompt. The single prompt returns to the stored list, or to the
     * main screen once that list is empty.
     */
    private void returnToPrevious() {
        if (mode == MODE_STORED_FILE_DOWNLOAD_SINGLE) {
            files = savedFiles;
            // Example: deleting the only stored file leaves savedFiles empty, so currentFile and
            // files are cleared and the main screen is shown.
            if (files != null && files.size() > 0) {
                mode = previousMode;
                rebuild();
            } else {
                currentFile = null;
                files = null;
                app.returnToMainScreen();
            }
        } else if (mode == MODE_STORED_FILE_DOWNLOAD_MULTIPLE) {
        	if (returnMode == -1) {
        		app.showDelayedScreen(8);
        	} else {
        		app.showDelayedScreen(returnMode);
        	}
        } else if (mode == MODE_RECEIVE_FILE_DOWNLOAD) {
            app.returnToMainScreen();
        }
    }

    /**
     * Handles the left answer of a dialog. In the download modes result is not checked and the
     * answer always deletes the file; in the stored list result 7 deletes the file; in camera mode
     * result 40 leaves the screen.
     */
    public void onLeftSelected(int result) {
        if (isTransferMode()) {
            // The local list entry is removed before the server delete, using the index saved in
            // onFire, so the list shown afterwards no longer has it.
            if (mode == MODE_STORED_FILE_DOWNLOAD_SINGLE && savedFiles != null) {
            	savedFiles.removeElementAt(selectedIndex);
            }
            // the progress shows before the request goes out, so that a quick answer replaces it
            returnToPrevious();
            app.showProgress(1, null, "The file is being deleted from your online file store.", this);
            controller.getServiceConnection().setMessageListener(this);
            controller.getServiceConnection().sendFileDelete(currentFile.name);
        } else if (mode == MODE_STORED_FILE_LIST && result == 7) {
            if (fileList != null) {
                int selected = fileList.getSelectedIndex();
                if (files != null) {
                    FileItem file = (FileItem) files.elementAt(selected);
                    // The entry is removed locally, the delete request is sent, and the list is
                    // rebuilt without it while the progress is shown.
                    files.removeElementAt(selected);
                    app.showProgress(1, null, "The file is being deleted from your online file store.", this);
                    controller.getServiceConnection().setMessageListener(this);
                    controller.getServiceConnection().sendFileDelete(file.name);
                    rebuild();
                }
            }
        } else if (mode == MODE_TAKE_PHOTO && result == 40) {
        	if (fromMenu) {
	        	app.showSavedChat();
	        } else {
	        	app.returnToMainScreen();
	        }
        } 
    }

    /**
     * Handles the right answer of a dialog. A send or photo upload is cancelled, and a prompt goes
     * back. The dialog is closed in every case.
     */
    public void onRightSelected(int type) {
        if (mode == MODE_SEND_FILE) {
            controller.stopContactSync();
            requestId = "0";
            if (browser != null) {
                browser.setActive(false);
            }
        } else if (mode == MODE_STORED_FILE_DOWNLOAD_SINGLE) {
            // Unlike returnToPrevious, this restores only the mode, so files keeps what it held
            // when the prompt was opened.
            mode = previousMode;
            rebuild();
        } else if (mode == MODE_STORED_FILE_DOWNLOAD_MULTIPLE || mode == MODE_RECEIVE_FILE_DOWNLOAD) {
        	returnToPrevious();
        } else if (mode == MODE_PHOTO_PREVIEW) {
        	cancelUpload();
        }
        app.closeCurrentScreen();
    }

	/**
	 * A timeout during a send or photo upload cancels it before the screen is closed.
	 */
	public void onTimeout(int type) {
		if (mode == MODE_SEND_FILE) {
			cancelUpload();
		}
		if (mode == MODE_PHOTO_PREVIEW) {
			cancelUpload();
		}
		controller.closeCurrentScreen();
	}
	
	/**
	 * Stops the transfer sync and deactivates the browser. Setting requestId to "0" makes onStanza
	 * ignore any later reply for the cancelled transfer.
	 */
	private void cancelUpload() {
		controller.stopContactSync();
        requestId = "0";
        if (browser != null) {
            browser.setActive(false);
        }
	}

    /**
     * Sets the pending flag and stops any browser work still running.
     */
    public void onTaskFinished() {
        app.setPendingFlag(true);
        if (browser != null) {
            browser.stop();
        }
    }

    /**
     * True for the three download prompt modes, which share a layout and the same onFire and
     * onLeftSelected handling.
     */
    private boolean isTransferMode() {
        return mode == MODE_STORED_FILE_DOWNLOAD_SINGLE ||
            mode == MODE_STORED_FILE_DOWNLOAD_MULTIPLE ||
            mode == MODE_RECEIVE_FILE_DOWNLOAD;
    }

    /**
     * The stored-file list scrolls inside its ChoiceList, so the scroll position is read from that
     * list and not from the screen.
     */
    protected int getScrollOffset() {
        if (mode == MODE_STORED_FILE_LIST) {
            if (fileList != null) {
                return fileList.getScrollOffset();
            } else {
                return 0;
            }
        } else {
            return super.getScrollOffset();
        }
    }

    protected int getScrollTotal() {
        if (mode == MODE_STORED_FILE_LIST) {
            if (fileList != null) {
                return fileList.getScrollTotal();
            } else {
                return 0;
            }
        } else {
            return super.getScrollTotal();
        }
    }
    
    /**
     * Going back is refused while the photo preview is shown. The right key there leaves through
     * onRightKey instead.
     */
    public boolean isBackAllowed() {
    	if (mode == MODE_PHOTO_PREVIEW) {
    		return false;
    	}
    	return true;
    }

}
