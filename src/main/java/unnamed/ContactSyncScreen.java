/*
 * Drives one phone-book screen whose mode, fixed at construction, decides what build adds to the
 * form, which soft keys buildMenu shows and what onLeftKey does. Import and export show a
 * multi-select list with one row per contact. Call invite and SMS invite expand each record into
 * one row per number and keep parallel number and label arrays, which collectSelected reads
 * through the list's selection flags. Add shows three text fields. Backup and restore register the
 * static instance as message listener so that server replies arrive in onStanza. Message dialogs
 * report back through onLeftSelected, where the shared contactsChanged flag decides between
 * returning to the main screen and closing this screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Screen for importing, exporting, calling, inviting, backing up and restoring
 * phone book contacts, and for adding a contact.
 */
public class ContactSyncScreen extends BaseScreen implements StanzaListener, ErrorListener, ScreenListener {
    /**
     * Points to the most recently constructed screen. Backup and restore register it as the
     * message listener, and several result dialogs name it as their listener, so creating a newer
     * screen redirects those callbacks to the newer one.
     */
    private static ContactSyncScreen instance;

    /** Import phone contacts */
    private static final int CONTACT_IMPORT = 1;
    /** Export phone book contacts to the phone */
    private static final int CONTACT_EXPORT = 2;
    /** Select contacts to call */
    private static final int CONTACT_INVITE = 3;
    /** Backup phone book to the server */
    private static final int CONTACT_BACKUP = 4;
    /** Restore phone book from the server */
    private static final int CONTACT_RESTORE = 5;
    /** Add contact */
    private static final int CONTACT_ADD = 6;
    /** Edit contact */
    private static final int CONTACT_EDIT = 7;
    /** Send phone book contacts an sms invite */
    private static final int SMS_INVITE = 8;

    /**
     * Holds one of the mode constants above and is set once in the constructor. build, buildMenu,
     * onLeftKey and onCommand all switch on it. A value that matches no constant gives an empty
     * form and sets no soft-key labels.
     */
    private int mode;

    /** True, if the set of contacts was changed. */
    private boolean contactsChanged = false;
    /**
     * Set only by the import constructor and already sorted by display name. Index i matches row i
     * of the import list, which importSelected relies on when it reads contacts[i] for a set flag.
     */
    private Option[] contacts;
    /**
     * The active group screen taken from the controller at construction. Its find is used by
     * addContactToPhoneBook and by the add mode to detect an existing matching entry before a
     * contact is stored.
     */
    private SortedItemList phoneBook;

    /** Phone numbers listed, in the order of <code>contactLabels</code>. */
    private String[] contactNumbers;
    /**
     * Parallel to contactNumbers. Each row is "display name (number)", one per number, not one per
     * contact.
     */
    private String[] contactLabels;
    /**
     * Rebuilt by collectSelected in list order from the rows whose flag is set. The numbers go to
     * the group call or the invite alert; the parallel labels are used only for the confirmation
     * text.
     */
    private String[] selectedNumbers;
    private String[] selectedLabels;

    // contact editing
    private LabeledTextField firstNameField;
    private LabeledTextField lastNameField;
    private LabeledTextField phoneField;

    /**
     * Stays null unless build found contacts for import, export, invite or SMS invite. buildMenu,
     * onLeftKey, onCommand and both scroll methods test it for null to recognise an empty screen.
     */
    private ChoiceList contactList;
    /**
     * For export there is one list row per record. For invite and SMS invite there is one row per
     * number. Backup sends the whole array to the server.
     */
    private ContactRecord[] importedRecords;

    /**
     * Creates the screen in the given mode.
     */
    public ContactSyncScreen(int mode) {
        // Runs first in every constructor, because the other two constructors chain here, so the
        // static field always refers to the newest screen.
        instance = this;
        this.mode = mode;
        this.phoneBook = controller.getActiveGroupScreen();
    }

    /**
     * Creates the screen in the given mode with the phone book contacts.
     */
    public ContactSyncScreen(int mode, ContactRecord[] importedRecords) {
        this(mode);
        this.importedRecords = importedRecords;
    }

    /**
     * Constructor for import
     */
    public ContactSyncScreen(Option[] contacts) {
        // Chaining first sets mode and phoneBook before the sorted contacts are stored.
        this(CONTACT_IMPORT);
        // An empty or null array becomes null, which makes build show the "no contacts" text
        // instead of a list.
        this.contacts = sortContacts(contacts);
    }

    /**
     * Adds the items for the current mode and then sets the soft keys. It must run after the
     * constructor has stored contacts or importedRecords, since each branch reads them.
     */
    public void build() {
        switch (mode) {
            case CONTACT_IMPORT:
            {
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, "Import phone numbers"));
                if (contacts != null && contacts.length > 0) {
                    contactList = new ChoiceList(width, height, 0, this, 1, font);
                    addItem(contactList);
                    String[] labels = new String[contacts.length];
                    for (int i = 0; i < contacts.length; i++) {
                        labels[i] = contacts[i].getDisplayName();
                    }
                    contactList.setItems(labels);
                    // Because every row starts selected, pressing Import straight away imports
                    // every contact.
                    contactList.setAllSelected(true); // all selected by default 
                } else {
                    addItem(new WrappedTextItem(1, 20, 4, 0, 2, 2, this, "You have no contacts to select.", font));
                }
            }
            break;
            case CONTACT_EXPORT:
            {
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, "Export phone numbers"));
                // Unlike import, no text item is added when there are no records, so the form
                // stays empty. contactList stays null, and buildMenu then hides the left key.
                if (importedRecords != null && importedRecords.length > 0) {
                    contactList = new ChoiceList(width, height, 0, this, 1, font);
                    addItem(contactList);
                    String[] labels = new String[importedRecords.length];
                    for (int i = 0; i < importedRecords.length; i++) {
                        labels[i] = importedRecords[i].getName();
                    }
                    contactList.setItems(labels);
                    contactList.setAllSelected(true); // all selected by default 
                }
            }
            break;

            case CONTACT_INVITE:
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, "Choose contacts to call"));
                populateContactList();
                break;

            case CONTACT_BACKUP:
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, "Backup phone book"));
                addItem(new WrappedTextItem(1, 20, 4, 0, 2, 2, this,
                            "You are about to make a backup of your phone book to the Talkwave server. " +
                            "This backup can be used to restore your phone book if any time in the future on any phone.\n\n" +
                            "It will overwrite any previous backup!", font));
                break;
            case CONTACT_RESTORE:
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, "Restore phone book"));
                addItem(new WrappedTextItem(1, 20, 4, 0, 2, 2, this,
                            "You are about to restore your phone book backup from the Talkwave server. " +
                            "This will not remove any contacts in your current phone book!", font));
                break;

            case CONTACT_ADD:
            case CONTACT_EDIT:
                // Add and edit build the same three empty fields and differ only in the title.
                String title = null;
                if (mode == CONTACT_ADD) {
                    title = "Add contact";
                } else {
                    title = "Edit contact";
                }
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, title));
                firstNameField = new LabeledTextField(0, 20, 4, 0, 2, 2, this, font, TextField.ANY, 50, "First name", titleFont);
                addItem(firstNameField);
                lastNameField = new LabeledTextField(0, 20, 2, 0, 2, 2, this, font, TextField.ANY, 50, "Last name", titleFont);
                addItem(lastNameField);
                // The phone field takes the platform's phone-number constraints from TextUtil and
                // allows 25 characters, against 50 for each name field.
                int inputMode = TextUtil.getPhoneNumberConstraints();
                phoneField = new LabeledTextField(0, 20, 2, 0, 2, 2, this, font, inputMode, 25, "Phone number", titleFont);
                addItem(phoneField);
                break;

            case SMS_INVITE:
                setTitle(TextUtil.formatTitle(FileUtils.titleFont, width, "Invite friends"));
                populateContactList();
                break;
        }
        // The soft keys depend on whether contactList was created, so buildMenu must run after the
        // mode's items are built.
        buildMenu();
    }

    public void buildMenu() {
        switch (mode) {
            case CONTACT_IMPORT:
            case CONTACT_EXPORT:
                // contactList is non-null only when build found contacts. Hiding OK prevents
                // onLeftKey from running against an empty form.
                if (contactList != null) {
                    if (mode == CONTACT_IMPORT) {
                        setLeftLabel("Import");
                    } else {
                        setLeftLabel("Export");
                    }
                } else {
                    setLeftLabel(null);
                }
                setRightLabel("Cancel");
                break;
            case CONTACT_INVITE:
                // Without contacts no left label is set here, so there is nothing to call.
                if (contactList != null) {
                    setLeftLabel("Call");
                }
                setRightLabel("Cancel");
                break;
            case CONTACT_BACKUP:
                setLeftLabel("Backup");
                setRightLabel("Cancel");
                break;

            case CONTACT_RESTORE:
                setLeftLabel("Restore");
                setRightLabel("Cancel");
                break;

            case CONTACT_ADD:
                setLeftLabel("OK");
                setRightLabel("Cancel");
                break;

            case SMS_INVITE:
                if (contactList != null) {
                    // Ids 0 and 1 are the values onCommand switches on. The Command2 built without
                    // arguments sits between Select all and Send.
                    setCommands(new Command2[] {new Command2(0, "Select all"), new Command2(), new Command2(1, "Send") });
                }
                setRightLabel("Back");
                break;
        }
    }

    /**
     * Fills the list with the contacts from the phone book
     */
    private void populateContactList() {
        // Builds one list row per phone number. A record with 2 numbers gives 2 rows, so row
        // indexes line up with contactNumbers and contactLabels, not with importedRecords.
        if (importedRecords != null && importedRecords.length > 0) {
            // Note that SMS invite can reach this method too, so the same per-number rows serve
            // both the call and the text invite.
            contactList = new ChoiceList(width, height, 4, this, 1, font);
            addItem(contactList);
            // Twice the record count is only an initial capacity; the Vector grows when records
            // hold more numbers.
            Vector names = new Vector(importedRecords.length * 2);
            Vector labels = new Vector(importedRecords.length * 2);
            for (int i = 0; i < importedRecords.length; i++) {
                ContactRecord contact = importedRecords[i];
                String[] numbers = contact.getNumbers();
                for (int j = 0; j < numbers.length; j++) {
                    String number = numbers[j];
                    labels.addElement(contact.getName() + " (" + number + ")");
                    names.addElement(number);
                }
            }
            // For example, record A with numbers a1 and a2 plus record B with b1 gives
            // contactNumbers [a1, a2, b1] and contactLabels [A (a1), A (a2), B (b1)], so row 1
            // means number a2.
            contactNumbers = new String[names.size()];
            contactLabels = new String[contactNumbers.length];
            names.copyInto(contactNumbers);
            labels.copyInto(contactLabels);
            // The list receives a separate array with the same rows as contactLabels.
            String[] labelList = new String[labels.size()];
            labels.copyInto(labelList);
            contactList.setItems(labelList);
            if (mode == SMS_INVITE) {
                contactList.setPrompt("Invite your phonebook contacts to join Talkwave. Select the contacts " +
                    "you want to invite and we'll send them a free text message invitation!", font);
            }
        } else {
            addItem(new WrappedTextItem(1, 20, 4, 0, 2, 2, this, "You have no contacts to select.", font));
        }
    }

    //
    // Drawing
    // 
    public void paint(Graphics g) {
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Commands only come from the SMS invite menu. Each case still checks the mode, so these ids
     * do nothing in any other mode.
     */
    public void onCommand(Command2 command) {
        switch (command.id) {

            case 0: // select all
                if (mode == SMS_INVITE && contactList != null) {
                    contactList.setAllSelected(true);
                    controller.repaintCanvas();
                }
                break;
            case 1: // send
                if (mode == SMS_INVITE) {
                    inviteSelected();
                }
                break;
        }
    }

    /**
     * Import the selected contacts.
     * 
     * @return TRUE if all selected contacts were imported.
     */
    boolean importSelected() {
        // Row i maps to contacts[i] because build labelled the rows in that order. The first
        // exception stops the loop and returns false, and contacts added before it stay in the
        // phone book and the local store.
        try {
            boolean[] flags = contactList.getSelectedFlags();
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    addContactToPhoneBook(new ContactRecord(
                                              contacts[i].getFirstName(), contacts[i].getLastName(), contacts[i].getNumbers(),
                                              contacts[i].getNumberTypes()));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean exportSelected() {
        try {
            ContactFactory factory = new ContactFactory(this);
            // toExport is sized by the selected count and filled through n. For example, flags
            // [true, false, true] give a two-element array built from records 0 and 2.
            Option[] toExport = new Option[contactList.getSelectedCount()];
            boolean[] flags = contactList.getSelectedFlags();
            int n = 0;
            // create the model using n counter, which is the selected amount
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    ContactRecord imported = importedRecords[i];
                    Option contact = factory.createContact(imported.getFirstName(), imported.getLastName());
                    String[] numbers = imported.getNumbers();
                    int[] types = imported.getNumberTypes();
                    for (int j = 0; j < numbers.length; j++) {
                        // Numbers and their types are paired by index, so each record's type array
                        // has to be at least as long as its number array.
                        contact.addNumber(numbers[j], types[j]);
                    }
                    toExport[n++] = contact;
                }
            }
            // No success message is shown here; this method only hands the contacts to the factory
            // and returns true when no exception is thrown.
            factory.addContacts(toExport);
            return true;
        } catch (Exception e) {
            // reported like the factory's own errors, so the progress does not stay open
            handleException(e);
            return false;
        }
    }

    /**
     * Sorts the contacts list alphabetically 
     */
    private Option[] sortContacts(Option[] contacts) {
        // Null or empty input returns null rather than an empty array, and build treats that null
        // as having no contacts.
        if (contacts != null && contacts.length > 0) {
            Vector sorted = new Vector(contacts.length);
            for (int i = 0; i < contacts.length; i++) {
                insertSorted(sorted, contacts[i]);
            }
            Option[] newContacts = new Option[sorted.size()];
            sorted.copyInto(newContacts);
            return newContacts;
        }
        return null;
    }

    /**
     * Inserts the contact before the first one whose lowercase display name is not smaller.
     */
    private void insertSorted(Vector sorted, Option contact) {
        boolean inserted = false;
        int size = sorted.size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                String name2 = ((Option)sorted.elementAt(i)).getDisplayName().toLowerCase();
                String name = contact.getDisplayName().toLowerCase();
                // For example, with [ann, carl] already in the list, bob compares greater than ann
                // and less than carl, so it is inserted at index 1. Because ties insert before the
                // existing name, a later contact with the same name lands ahead of the earlier
                // one. Each insert scans from the start, so sorting n contacts takes up to about n
                // squared over two comparisons.
                if (name.compareTo(name2) <= 0) {
                    sorted.insertElementAt(contact, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                sorted.addElement(contact);
            }
        } else {
            sorted.addElement(contact);
        }
    }

    /**
     * Returns true only for a selection of one up to one less than the account's participant
     * limit. Both failure messages open a dialog that names this screen as listener.
     */
    private boolean validateInviteSelection() {
        int count = contactList.getSelectedCount();
        if (count == 0) {
            controller.showProgress(3, null, "There are no contacts selected.", this);
            return false;
        }
        Account settings = controller.getAccount();

        // One group slot is left out of the limit. With maxCallParticipants 5, at most 4 contacts may
        // be selected.
        int maxSize = settings.maxCallParticipants - 1;
        if (count > maxSize) {
            String size = String.valueOf(maxSize);
            controller.showProgress(3, null, "There is a maximum of " + size + " contacts that can be invited to a group call.", this);
            return false;
        }
        return true;
    }

    /**
     * For example, flags [false, true, true] over contactNumbers [a1, a2, b1] give selectedNumbers
     * [a2, b1]. The method reads contactNumbers and contactLabels, which only populateContactList
     * fills, so it needs the invite or SMS invite list.
     */
    private void collectSelected() {
        selectedNumbers = new String[contactList.getSelectedCount()];
        selectedLabels = new String[selectedNumbers.length];
        int cnt = 0;
        boolean flags[] = contactList.getSelectedFlags();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                selectedNumbers[cnt] = contactNumbers[i];
                selectedLabels[cnt] = contactLabels[i];
                cnt++;
            }
        }
    }

    //
    // private methods
    // 
    /**
     * Collects the selected contacts and passes their numbers on for the invite. 
     */
    private void inviteSelected() {
        // Unlike validateInviteSelection, this checks only for an empty selection and applies no
        // upper limit.
        if (contactList.getSelectedCount() == 0) {
            controller.showProgress(3, null, "There are no contacts selected.", this);
            return;
        }
        collectSelected();
        // Alert 14 receives the selected numbers only; the labels collected beside them are not
        // passed on.
        controller.showObjectAlert(14, selectedNumbers);
    }

    /**
     * Backs up the phone book to the server
     */
    private void backupPhoneBook() {
        // With no records nothing is sent, so the progress screen started in onLeftKey gets no
        // server reply.
        if (importedRecords != null && importedRecords.length > 0) {
            // first switch to the connection listener
            controller.getServiceConnection().setMessageListener(instance);
            // The server's answer reaches onStanza. A backup-started response there makes the
            // screen send importedRecords as a second message.
            controller.getServiceConnection().sendBackupStart();
        }
    }

    private void restorePhoneBook() {
        // first switch to the connection listener
        controller.getServiceConnection().setMessageListener(instance);
        // As with backup, the listener is set before the request goes out so that the reply
        // reaches onStanza.
        controller.getServiceConnection().sendRestoreRequest();
    }

    /**
     * Adds a contact or replaces an existing
     */
    private void addContactToPhoneBook(ContactRecord contact) {
        // replace existing contact
        ContactRecord existing = (ContactRecord)phoneBook.find(contact);
        // A match is removed from both the in-memory list and the local store, by its recordId,
        // before the new record is saved. An import or restore therefore replaces an entry instead
        // of duplicating it.
        if (existing != null) {
            phoneBook.remove(existing);
            LocalStore.deletePhoneEntry(existing.recordId);
        }
        // add contact to phone book
        phoneBook.add(contact);
        // store in table
        LocalStore.savePhoneEntry(contact);
    }

    public void onLeftKey() {
        switch (mode) {
            case CONTACT_IMPORT:
            case CONTACT_EXPORT:
                if (contactList != null) {
                    int count = contactList.getSelectedCount();
                    // The empty-selection message uses dialog type 3, the same type the finished
                    // operations use.
                    if (count == 0) {
                        controller.startProgress(3, null, null, "There are no contacts selected.", this, null);
                        return;
                    }
                    if (mode == CONTACT_IMPORT) {
                        // import in a separate thread
                        controller.startProgress(38, null, null, "Importing contacts into Talkwave...", this, null);
                        // Import runs on its own thread while the type 38 progress is shown.
                        // Export below runs on the calling thread.
                        new Thread(new ImportTask(this, 1)).start();
                    } else {
                        controller.startProgress(38, null, null, "Exporting contacts to the phone...", this, null);
                        exportSelected();
                    }
                }
                break;

            case CONTACT_INVITE:
                // Dialog type 7 asks for confirmation. When onLeftSelected later gets result 7 in
                // invite mode, it calls the numbers collected here.
                if (validateInviteSelection()) {
                    collectSelected();
                    // ask for confirmation from user
                    StringBuffer buffer = new StringBuffer("You are about to call the following contacts:\n");
                    for (int i = 0; i < selectedLabels.length; i++) {
                        buffer.append(selectedLabels[i]).append("\n");
                    }
                    buffer.append("\nDo you want to start the group call?");
                    controller.showProgress(7, null, buffer.toString(), this);
                }
                break;

            case CONTACT_BACKUP:
                // The progress opens before the request is sent. If there are no records,
                // backupPhoneBook sends nothing.
                controller.startProgress(38, null, null, "Backing up phone book to the Talkwave server...", this, null);
                backupPhoneBook();
                break;

            case CONTACT_RESTORE:
                controller.startProgress(38, null, null, "Restoring phone book from the Talkwave server...", this, null);
                restorePhoneBook();
                break;

            case CONTACT_ADD:
                try {
                    // The exception only carries the field name into the text, for example "First
                    // name is empty." The last name may be left blank.
                    if (firstNameField.getValue().trim().length() == 0) {
                        focusItem(firstNameField);
                        throw new Exception("First name");
                    }
                    if (phoneField.getValue().trim().length() == 0) {
                        focusItem(phoneField);
                        throw new Exception("Phone number");
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    controller.showProgress(3, null, msg + " is empty.", this);
                    break;
                }
                // The stored values are not trimmed, and the single number is given type 0.
                ContactRecord contact = new ContactRecord(firstNameField.getValue(),
                        lastNameField.getValue(), new String[] {phoneField.getValue() }, new int[] { 0 });
                // check for existing entry
                ContactRecord existing = (ContactRecord)phoneBook.find(contact);
                // Unlike addContactToPhoneBook, an existing match is reported and left unchanged,
                // not replaced.
                if (existing == null) {
                    phoneBook.add(contact);
                    LocalStore.savePhoneEntry(contact);
                    // Setting this makes the later message return to the main screen instead of
                    // just closing this screen.
                    contactsChanged = true;
                    controller.startProgress(3, null, null, "A new contact has been added to your phone book.", instance, null);
                } else {
                    controller.startProgress(3, null, null, "A contact with this name already exists.", instance, null);
                }
                break;
        }
    }

    /**
     * Every mode constant is listed, so any defined mode returns to the main screen; an undefined
     * mode does nothing.
     */
    public void onRightKey() {
        switch (mode) {
            case CONTACT_IMPORT:
            case CONTACT_EXPORT:
            case CONTACT_INVITE:
            case CONTACT_BACKUP:
            case CONTACT_RESTORE:
            case CONTACT_ADD:
            case CONTACT_EDIT:
            case SMS_INVITE:
                controller.returnToMainScreen();
                break;
        }
    }

    public void onFire() {
    }

    protected int getScrollOffset() {
        // While a list is shown, the scroll position and total come from the list instead of the
        // form.
        if (contactList != null) {
            return contactList.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    protected int getScrollTotal() {
        if (contactList != null) {
            return contactList.getScrollTotal();
        }
        return super.getScrollTotal();
    }

    public void onLeftSelected(int result) {
        // Result 3 returns to the main screen after contacts were added, imported, exported,
        // backed up or restored. Otherwise it only closes this screen.
        if (result == 3) {
            if (contactsChanged) {
                controller.returnToMainScreen();
            } else {
                controller.closeCurrentScreen();
            }
        } else if (result == 7 && mode == CONTACT_INVITE) {
            // selectedNumbers were filled by collectSelected in onLeftKey before the confirmation
            // dialog opened.
            controller.getChatController().callNumbers(selectedNumbers);
        }
    }

    public void onRightSelected(int type) {
        // Any right-key choice closes this screen, whatever the dialog type.
        controller.closeCurrentScreen();
    }

    public void onTimeout(int type) {
    }

    //
    // Server communication
    //
    public void onStanza(Response stanza, int requestId) {
        // Responses that are not IQ stanzas are ignored.
        if (stanza instanceof IqStanza) {
            IqStanza response = (IqStanza)stanza;
            // This check comes before the switch, so a backup-started response sends the records
            // whatever its requestId.
            if (CallErrorCodes.isBackupStarted(response)) {
                controller.getServiceConnection().sendContacts(importedRecords);
                return;
            }
            switch (requestId) {
                // For request id 4, a backup or restore response shows a failure text and clears
                // contactsChanged. Any other response shows the error text from CallErrorCodes, or
                // a generic message when there is none.
                case 4:
                if (CallErrorCodes.isBackupResponse(response)) {
                    contactsChanged = false;
                    controller.startProgress(3, null, null, "Failed to backup your phone book.", instance, null);
                }
                else if (CallErrorCodes.isRestoreResponse(response)) {
                    contactsChanged = false;
                    controller.startProgress(3, null, null, "Failed to restore the backup of your phone book.", instance, null);
                } else {
                    // check if there is an error response
                    String errorMessage = null;
                    CallErrorCodes.getErrorText(stanza);
                    if (errorMessage == null) {
                        errorMessage = CallErrorCodes.getErrorText(response);
                    }
                            
                    if (errorMessage != null) {
                        controller.showProgress(3, null, errorMessage, this);
                    } else {
                        controller.showProgress(3, null, "Oops, an unknown error occurred.", this);
                    }
                }
                break;

                case 3:
                if (CallErrorCodes.isBackupResponse(response)) {
                    contactsChanged = true;
                    controller.startProgress(3, null, null, "Your phone book contacts have been backed up.", instance, null);
                } else if (CallErrorCodes.isRestoreResponse(response)) {
                    // Restored records go through addContactToPhoneBook, so entries matching
                    // existing ones replace them. A null extraction still shows the restored
                    // message.
                    contactsChanged = true;
                    // get the contacts to restore
                    ContactRecord[] contacts = CallErrorCodes.extractContacts(response);
                    if (contacts != null) {
                        // restore the numbers
                        for (int i = 0; i < contacts.length; i++) {
                            addContactToPhoneBook(contacts[i]);
                        }
                    }
                    controller.startProgress(3, null, null, "Your phone book contacts have been restored.", instance, null);
                }
                break;
            }
        }
    }

    public void onDirectoryListed(int type, Vector data) {
    }

    public void onFileChosen(int type, FileItem item) {
    }

    public void noOp() {
    }

    public void handleException(Exception e) {
        // A SecurityException gets a fixed permission message. Any other exception shows its own
        // message, which may be null.
        if (e instanceof SecurityException) {
            controller.showErrorMessage("Talkwave didn't get permission to read/write your phone contacts.", false);
        } else {
            controller.showErrorMessage(e.getMessage(), true);
        }
    }

    public void onContactsRead(Option[] contacts) {
    }

    public void onTaskFinished() {
        // Marking the contacts as changed makes the message's left key return to the main screen.
        contactsChanged = true;
        controller.startProgress(3, null, null, "Your Talkwave phone book contacts have been exported to your mobile phone.", instance, null);
    }

    public void onPhotoTaken(byte[] data) {
    }
}
