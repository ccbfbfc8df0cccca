/*
 * One screen handles several chat-room tasks, chosen by the mode field: listing or searching
 * rooms, showing paged results, creating a room, setting its password and prompting for a room
 * password. build() adds the items for the current mode and buildCommands sets the soft-key
 * labels. onLeftKey starts the request for the mode through the controller's service connection,
 * and onStanza takes the replies, switches mode and calls rebuild. roomName and previousMode are
 * static, so every instance shares them. List results arrive as parallel arrays (names, occupants,
 * capacities, locked flags) and are requested ten rooms at a time from offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ChatRoomScreen extends BaseScreen implements StanzaListener, ScreenListener {
    /**
     * Set by the create, enter and prompt paths and read later by the configure progress text and
     * the mode-8 enter step.
     */
    private static String roomName;
    /**
     * Mode in use before promptPassword switched to 8; onRightKey returns to it.
     */
    private static int previousMode;

    /***
     * The screen's mode: 1 list rooms, 2/3 create room, 4 set room password,
     * 5 search, 6/7 results of listing/searching, 8 password prompt.
     */
    private int mode;

    /**
     * The password entered by the user when creating the room.
     * ("" for a public room: it is configured without one.)
     */
    private String password = "";

    /**
     * The current list of room names.
     */
    private String[] roomNames;

    /**
     * Parallel to roomNames, one entry per room from the same list result: occupant count,
     * capacity, and a locked flag as text.
     */
    private String[] roomOccupants;
    private String[] roomCapacities;
    private String[] roomLocked;

    /**
     * The index of the first room in the room names that is displayed on the current page.
     */
    private int offset;

    /**
     * The total number of rooms returned by the last query.
     */
    private int total;

    /**
     * Indicates whether there are more items to display.
     */
    private boolean hasMore;


    /**
     * Each field is created only by the build of the modes that show it. The results modes still
     * read hidePrivateBox and, in mode 7, searchField, which were built earlier in mode 1 or 5 on
     * this same instance.
     */
    private LabeledTextField nameField;
    private LabeledTextField searchField;
    private LabeledTextField passwordField;
    private LabeledTextField repeatPasswordField;
    private ChoiceList roomList;
    private CheckBoxItem hidePrivateBox;

    public ChatRoomScreen(int theMode) {
        mode = theMode;
    }

    public void build() {
        cursorIndex = -1;
        
        switch (mode) {
            case 1:
                setTitle(TextUtil.formatTitle(titleFont, width, "List chat rooms"));

                addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, "Press 'Search' to retrieve a list of all available public and private chat rooms.", font));
                hidePrivateBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, "Don't show private rooms");
                addItem(hidePrivateBox);
                break;

            case 2:
            case 3:
                setTitle(TextUtil.formatTitle(titleFont, width, "Create chat room"));

                String labelBody;
                if (mode == 2) {
                    labelBody = "Please enter the desired name of the room.";
                } else {
                    labelBody = "To create a new private password-protected chat room, please enter the desired name of the room.";
                }

                addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, labelBody, font));
                nameField = new LabeledTextField(0, 20, 8, 0, 2, 2, this, font, TextField.ANY, 50, "New chat room name", titleFont);
                addItem(nameField);
                break;

            case 4:
                setTitle(TextUtil.formatTitle(titleFont, width, "Create chat room"));
                addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, "Please enter a password to protect your chat room with.", font));
                passwordField = new LabeledTextField(0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD, 25, "Password", titleFont);
                addItem(passwordField);
                repeatPasswordField = new LabeledTextField(0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 25, "Repeat password", titleFont);
                addItem(repeatPasswordField);
                break;

            case 5:
                setTitle(TextUtil.formatTitle(titleFont, width, "Search for chat room"));

                addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, "Please enter (a part of) the topic or name you\u2019re interested in.", font));
                searchField = new LabeledTextField(0, 20, 8, 0, 2, 2, this, font, TextField.ANY, 50, "(Part of) name", titleFont);
                addItem(searchField);
                hidePrivateBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, "Don't show private rooms");
                addItem(hidePrivateBox);
                break;

            case 6:
            case 7:
                setTitle(TextUtil.formatTitle(titleFont, width, "Found chat rooms"));
                Image joinedIcon = controller.getFileUtils().getImage("chatroomjoined");
                Image lockedIcon = controller.getFileUtils().getImage("lock");
                roomList = new ChoiceList(width, height, 4, this, joinedIcon, lockedIcon, true, font);
                addItem(roomList);

                // Shows a 1-based range: offset 10 with 10 names gives 11, 20 and the total. A
                // page with one room gives equal bounds, so a message with only the index and the
                // total is used instead.
                String lowerIndex = String.valueOf(offset + 1);
                String upperIndex = String.valueOf(offset + roomNames.length);
                String totalRooms = String.valueOf(total);

                if (!lowerIndex.equals(upperIndex)) {
                    String[] data = {lowerIndex, upperIndex, totalRooms};
                    roomList.setPrompt(Messages.format(4, data), font);
                } else {
                    String[] data = {lowerIndex, totalRooms};
                    roomList.setPrompt(Messages.format(0, data), font);
                }

                String[] items = new String[roomNames.length];
                for (int i = 0; i < items.length; i++) {
                    // Each row reads name (occupants/capacity), for example lobby (3/20).
                    items[i] = new StringBuffer().append(roomNames[i]).append(" (").append(roomOccupants[i]).append("/").append(roomCapacities[i]).append(")").toString();
                }
                roomList.setItems(items);

                for (int i = 0; i < roomLocked.length; i++) {
                    // The flag is compared with "true" ignoring case; any other text counts as
                    // unlocked.
                    roomList.setLocked(i, roomLocked[i].toLowerCase().equals("true"));
                }

                roomList.setFocused(true);

                // Pages hold 10 rooms, the size requested by sendRoomSearch: offset 10 with total
                // 25 gives 20 < 25, so more pages remain, while offset 20 gives 30 < 25, false.
                hasMore = offset + 10 < total;
                break;

            case 8:
                setTitle(TextUtil.formatTitle(titleFont, width, "Enter password"));

                addItem(new WrappedTextItem(0, 20, 2, 0, 2, 2, this, "This is a private chat room.\nPlease enter the password of this chat room to get access.", font));
                passwordField = new LabeledTextField(0, 20, 8, 0, 2, 2, this, font, TextField.PASSWORD, 25, "Password", titleFont);
                addItem(passwordField);
                break;

            default:
                break;
        }

        buildCommands();
    }

    public void buildCommands() {
        switch (mode) {
            case 1:
                setLeftLabel("Search");
                setRightLabel("Cancel");
                break;

            case 2:
            case 3:
                setLeftLabel("Create");
                setRightLabel("Cancel");
                break;

            case 4:
                setLeftLabel("OK");
                setRightLabel("Cancel");
                break;

            case 5:
                setLeftLabel("Search");
                setRightLabel("Cancel");
                break;

            case 6:
            case 7:
                // The left key is labelled only while further pages remain; onLeftKey also does
                // nothing in these modes without more pages.
                if (hasMore) {
                    setLeftLabel("More...");
                } else {
                    setLeftLabel(null);
                }

                setRightLabel("Back");
                break;

            case 8:
                setLeftLabel("OK");
                setRightLabel("Cancel");
                break;

            default:
                break;
        }
    }

    public void paint(Graphics g) {
    }

    public boolean handleKey(int ch, int action) {
        return false;
    }

    public void onCommand(Command2 commandItem) {
    }

    /**
     * Whatever the action, each of these three ScreenListener callbacks closes the current screen.
     */
    public void onLeftSelected(int action) {
        controller.closeCurrentScreen();
    }

    public void onRightSelected(int action) {
        controller.closeCurrentScreen();
    }

    public void onTimeout(int action) {
        controller.closeCurrentScreen();
    }

    /**
     * requestId 4 shows an error. For a create result, requestId 3 configures the room in mode 2 and moves to
     * the password step in mode 3. A configure result opens the room, and a list result switches
     * to the results modes.
     */
    public void onStanza(Response stanza, int requestId) {
        String errorMessage = null;

        if (stanza instanceof IqStanza) {
            IqStanza iq = (IqStanza) stanza;

            // Request 4 always ends in an error dialog, with a generic text when the stanza yields
            // no error text.
            if (requestId == 4) {
                errorMessage = CallErrorCodes.getErrorText(iq);
                if (errorMessage != null) {
                    controller.showErrorMessage(errorMessage, true);
                } else {
                    controller.showErrorMessage("Oops, an unknown error occurred.", true);
                }
            } else if (CallErrorCodes.isRoomCreatedResult(iq)) {
                if (requestId == 3) {
                    // A public room (mode 2) is configured right away with password, which holds
                    // "" at that point. A private room (mode 3) first switches to the password
                    // step in mode 4.
                    if (mode == 2) {
                        controller.getServiceConnection().sendRoomConfig(controller.getCurrentRoom().name, password);
                    } else {
                        mode = 4;
                        rebuild();
                        controller.closeCurrentScreen();
                    }
                }
            } else if (CallErrorCodes.isRoomConfiguredResult(iq)) {
                // A configured room is opened in chat, recorded as the pending group room and
                // marked joined.
                if (requestId == 3) {
                    Contact room = controller.getCurrentRoom();
                    controller.showChatScreen(room);
                    controller.setPendingGroupRoom(room);
                    room.joined = true;
                    controller.closeCurrentScreen();
                }
            } else if (CallErrorCodes.isRoomListResult(iq)) {
                // A null name list means no rooms were found; the other arrays are read only when
                // names exist.
                String[] newRoomNames = CallErrorCodes.getRoomAttribute(iq, 1);

                if (newRoomNames != null) {
                    roomOccupants = CallErrorCodes.getRoomAttribute(iq, 2);
                    roomCapacities = CallErrorCodes.getRoomAttribute(iq, 3);
                    roomLocked = CallErrorCodes.getRoomAttribute(iq, 4);
                    total = CallErrorCodes.getRoomCount(iq);
                    roomNames = newRoomNames;

                    // A search or its results stay on mode 7, and a plain list goes to 6, so Back
                    // returns to the matching input mode.
                    if (mode == 5 || mode == 7) {
                        mode = 7;
                    } else {
                        mode = 6;
                    }

                    rebuild();
                    controller.closeCurrentScreen();
                } else {
                    controller.showErrorMessage("No chat rooms found.", false);
                }
            }
        }
    }

    public void onLeftKey() {
        String search = "";

        switch (mode) {
            case 1:
            case 5:
                if (mode == 5) {
                    search = searchField.getValue();
                }

                // A new query always starts from the first page.
                offset = 0;

                controller.startProgress(1, null, null, "Searching for chat rooms...", this, null);
                controller.getServiceConnection().setMessageListener(this);
                controller.getServiceConnection().sendRoomSearch(search, 10, offset, (hidePrivateBox.isChecked()));
                break;

            case 2:
            case 3:
                roomName = nameField.getValue();

                // An empty name is rejected before the character check runs.
                if (roomName.length() == 0) {
                    controller.showErrorMessage("Please enter a room name.", true);
                    return;
                } else {
                    if (!TextUtil.isValidFileName(roomName)) {
                        controller.showErrorMessage("The room name contains invalid characters. Whitespace, ', \", &, /, :, <, > and @ are not allowed.", true);
                        return;
                    }

                    createRoom(roomName);
                }

                break;

            case 4:
                String pwd = passwordField.getValue();
                String rpwd = repeatPasswordField.getValue();
                String message = null;

                // The checks run in this order: password empty, repeat empty, mismatch. Each one
                // focuses a field, shows a message and returns without sending anything.
                if (pwd.length() == 0) {
                    focusItem(passwordField);
                    message = "" + "Password" + " is empty.";
                    controller.showProgress(3, null, message, this);
                    return;
                }

                if (rpwd.length() == 0) {
                    focusItem(repeatPasswordField);
                    message = "" + "Repeat password" + " is empty.";
                    controller.showProgress(3, null, message, this);
                    return;
                }

                if (!rpwd.equals(pwd)) {
                    focusItem(passwordField);
                    controller.showProgress(3, null, "Sorry, but the passwords you entered are not identical. Please try again.", this);
                    return;
                }

                password = pwd;
                
                controller.startProgress(1, null, null, "Configuring chat room '" + roomName + "'...", this, null);
                controller.getServiceConnection().sendRoomConfig(controller.getCurrentRoom().name, password);
                break;

            case 6:
            case 7:
                if (hasMore) {
                    if (mode == 7) {
                        search = searchField.getValue();
                    }

                    // The next page starts after the rows shown: offset 0 with 10 names becomes
                    // 10.
                    offset += roomNames.length;

                    controller.startProgress(1, null, null, "Searching for chat rooms...", this, null);
                    controller.getServiceConnection().setMessageListener(this);
                    controller.getServiceConnection().sendRoomSearch(search, 10, offset, (hidePrivateBox.isChecked()));
                }

                break;

            case 8:
                pwd = passwordField.getValue();

                if (pwd.length() == 0) {
                    focusItem(passwordField);
                    message = "" + "Password" + " is empty.";
                    controller.showProgress(3, null, message, this);
                    return;
                }

                // Uses the static roomName set by promptPassword.
                enterRoom(roomName, pwd);
                break;

            default:
                break;
        }
    }

    public void onRightKey() {
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Input modes leave to the main screen; the results modes go back to the mode they
                // came from.
                controller.returnToMainScreen();
                break;

            case 6:
                mode = 1;
                rebuild();
                break;

            case 7:
                mode = 5;
                rebuild();
                break;

            case 8:
                // If the prompt was opened while already in mode 8, there is no earlier mode to
                // return to, so Back leaves to the main screen.
                if (previousMode != 8) {
                    mode = previousMode;
                    rebuild();
                } else {
                    controller.returnToMainScreen();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Selecting a row works in the results modes only.
     */
    public void onFire() {
        switch (mode) {
            case 6:
            case 7:
                String name = roomNames[roomList.getSelectedIndex()];

                Object found = null;
                if (controller.getChatHistory() != null) {
                    found = controller.getChatHistory().findByName(name);
                }
                // A room found in the chat history opens only if it is joined; a found room that
                // is not joined does nothing. A room not found is entered with no password.
                if (found != null) {
                    Contact room = (Contact) found;
                    if (room.joined) {
                        controller.showChatScreen(room);
                    }
                } else {
                    enterRoom(name, null);
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * A scroll position exists only while the results list is shown; every other mode reports 0.
     */
    protected int getScrollOffset() {
    	if (roomList != null && (mode == 7 ||
    					         mode == 6)) {
    		return roomList.getScrollOffset();
    	} else {
    		return 0;
    	}
    }
    
    protected int getScrollTotal() {
    	if (roomList != null && (mode == 7 ||
				         		 mode == 6)) {
    		return roomList.getScrollTotal();
    	} else {
    		return 0;
    	}
    }

    /**
     * Registers the controller, not this screen, as the message listener, so the room-info reply
     * goes to the controller.
     */
    private void createRoom(String name) {
    	roomName = name;
    	
        controller.startProgress(1, null, null, "Creating chat room '" + roomName + "'...", this, null);

        controller.setNewRoomName(roomName);
        Contact room = new Contact(roomName);
        controller.setCurrentRoom(room);
        controller.getServiceConnection().setMessageListener(controller);
        controller.getServiceConnection().sendRoomInfoRequest(room.name);
    }

    /**
     * Follows the same request path as createRoom, but hands the password (null when unknown) to
     * setRoomNameFromInput instead of recording a new room name.
     */
    private void enterRoom(String name, String password) {
    	roomName = name;
    	
        controller.startProgress(1, null, null, "Entering chat room '" + roomName + "'...", this, null);

        Contact room = new Contact(roomName);
        controller.setCurrentRoom(room);
        controller.setRoomNameFromInput(password);
        controller.getServiceConnection().setMessageListener(controller);
        controller.getServiceConnection().sendRoomInfoRequest(room.name);
    }

    /**
     * Enters a room from its row in the contact list's chat-rooms group (the visited rooms): its chat
     * when it is joined, else a join as from the room list (a password prompt then opens over the
     * contact list, see QuabedorController.showTextInput).
     */
    public void enterVisitedRoom(String name) {
        Object found = null;
        if (controller.getChatHistory() != null) {
            // The lookup here goes by id, while onFire looks a room up by name.
            found = controller.getChatHistory().findById(name);
        }
        if (found instanceof Contact && ((Contact) found).joined) {
            controller.showChatScreen(found);
        } else {
            enterRoom(name, null);
        }
    }

    public void promptPassword(String name) {
    	roomName = name;
    	
        // Remembered so that Back in mode 8 can restore the previous mode.
        previousMode = mode;
        mode = 8;
        rebuild();
    }
}
