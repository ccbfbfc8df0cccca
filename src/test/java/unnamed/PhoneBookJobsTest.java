package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatservice.ChatService;

/**
 * The phone book jobs (import, add, export, back up, restore, SMS invite, group call), run as a user runs them,
 * against a phone address book file written in target/ (system property pim.addressbook).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookJobsTest {
    private static final File BOOK = new File("target/phonebook-test-addressbook.txt");
    private static ChatService service;

    /**
     * The tests run in name order and share one login, one phone-book store and one address book
     * file, so each one starts from what the one before left: a1 imports, a2 adds Carla, a3
     * exports her, a4 deletes and restores.
     */
    @BeforeClass
    public static void start() throws Exception {
        // One entry per line as last;first;number,kind. Nemo has no number, so a1 expects it not
        // to be offered for import.
        Files.write(BOOK.toPath(), ("Berger;Anna;+4917612345678,mobile;+49301234567,home\n"
                + "Okafor;David;+447700900123,mobile\n"
                + "Lindqvist;Maja;+46701234567,work\n"
                + "Nobody;Nemo;\n").getBytes(StandardCharsets.UTF_8));
        // Set before the app starts. a3 points it at a directory for one step and then sets it
        // back.
        System.setProperty("pim.addressbook", BOOK.getPath());
        service = startService();
        startApp();
        registerAndLogin("pat", "secret1");
    }

    @AfterClass
    public static void stop() {
        ChatService.stop();
    }

    /** The names in the phone-book store, sorted. */
    static List<String> stored() {
        List<String> names = new ArrayList<>();
        ContactRecord[] records = LocalStore.loadPhoneList();
        // A null list from the store counts as no entries.
        for (int i = 0; records != null && i < records.length; i++) {
            names.add(records[i].getName());
        }
        // Sorted, so the checks below can compare against a fixed order.
        Collections.sort(names);
        return names;
    }

    /** Moves the contact list's selection to the group or phone-book entry named {@code name}. */
    static void row(String name) {
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // Twenty presses down, then twenty up, so a row above the start is reached too. The
        // current row is checked before the first press.
        for (int i = 0; i < 40; i++) {
            Object r = ((ContactListView) screen().getFocusedItem()).getSelectedItem();
            // Matches either a group row or a phone-book entry with that name.
            if (r instanceof ItemGroup && name.equals(((ItemGroup) r).name)
                    || r instanceof ContactRecord && name.equals(((ContactRecord) r).getName())) {
                return;
            }
            press(i < 20 ? DOWN : UP);
        }
        throw new AssertionError("no row " + name + " on " + describe());
    }

    /** Opens the phone-book group's menu and picks {@code entry}. */
    static void phoneBookMenu(String entry) {
        row("Phone book");
        press(FIRE);
        choose(entry);
    }

    /** Confirms an info dialog and waits for the contact list. */
    static void okToContactList() {
        press(SOFT_LEFT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    @Test
    public void a1_emptyPhoneBookOffersImportAndImportsTheChosenEntries() {
        press(SOFT_LEFT);
        choose("Invite friends");
        choose("Phone book");
        waitShows("You don't have any contacts in your phone book");
        press(SOFT_LEFT);
        waitShows("Import phone numbers");
        // sorted by name; the entry without a number is not offered
        assertTrue(describe(), shows("Anna Berger | David Okafor | Maja Lindqvist"));
        assertFalse(shows("Nemo"));
        // Entries start checked. FIRE on the second row unchecks David, so only Anna and Maja are
        // imported.
        press(DOWN);
        press(FIRE); // David unchecked
        press(SOFT_LEFT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        assertEquals(Arrays.asList("Anna Berger", "Maja Lindqvist"), stored());
        // Looked up by first and last name. Both of Anna's numbers are kept, in the order of the
        // file.
        ContactRecord anna = QuabedorController.getInstance().getActiveGroupScreen().find(new ContactRecord("Anna", "Berger", null, null));
        assertEquals(Arrays.asList("+4917612345678", "+49301234567"), Arrays.asList(anna.getNumbers()));
    }

    @Test
    public void a2_addEntryNeedsANameAndRefusesADuplicateName() {
        phoneBookMenu("Add phone number");
        waitShows("Add contact");
        // Saving an empty form is refused before anything is stored.
        press(SOFT_LEFT);
        waitShows("First name is empty.");
        press(SOFT_LEFT);
        select("First name");
        type("Carla");
        select("Phone number");
        type("+4915112345");
        press(SOFT_LEFT);
        waitShows("A new contact has been added to your phone book.");
        okToContactList();
        row("Phone book");
        press(RIGHT);
        row("Carla");

        // the same name in other case is the same entry
        phoneBookMenu("Add phone number");
        waitShows("Add contact");
        select("First name");
        type("anna");
        select("Last name");
        type("BERGER");
        select("Phone number");
        type("+4930999");
        press(SOFT_LEFT);
        waitShows("A contact with this name already exists.");
        press(SOFT_LEFT);
        waitFor("the form again", () -> screen() instanceof ContactSyncScreen);
        // Leaves the form without saving, so the store still holds only the first Carla.
        press(SOFT_RIGHT);
        assertEquals(Arrays.asList("Anna Berger", "Carla", "Maja Lindqvist"), stored());
    }

    @Test
    public void a3_exportChosenEntriesToThePhone() throws Exception {
        phoneBookMenu("Export to phone");
        waitShows("Export phone numbers");
        // an address book that can't be opened: the error shows, the list stays
        System.setProperty("pim.addressbook", "target");
        press(SOFT_LEFT);
        waitShows("Cannot read target");
        System.setProperty("pim.addressbook", BOOK.getPath());
        press(SOFT_LEFT);
        waitFor("the list again", () -> screen() instanceof ContactSyncScreen);
        // All three stored entries start checked. One FIRE on each row leaves none checked.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE); // none checked
        press(SOFT_LEFT);
        waitShows("There are no contacts selected.");
        press(SOFT_LEFT);
        waitFor("the list again", () -> screen() instanceof ContactSyncScreen);
        // Back to the middle row, which is Carla in the sorted list.
        press(UP);
        press(FIRE); // Carla
        press(SOFT_LEFT);
        waitShows("exported to your mobile phone");
        okToContactList();
        List<String> book = Files.readAllLines(BOOK.toPath(), StandardCharsets.UTF_8);
        // Carla has no last name, so the line starts with an empty field, and the number gets the
        // kind other.
        assertTrue(book.toString(), book.contains(";Carla;+4915112345,other"));
        // Four original lines plus Carla: only the chosen entry was appended.
        assertEquals(5, book.size());
    }

    @Test
    public void a4_backupThenRestoreAddsTheMissingAndReplacesTheRest() {
        phoneBookMenu("Backup phone book");
        waitShows("It will overwrite any previous backup!");
        press(SOFT_LEFT);
        waitShows("Your phone book contacts have been backed up.");
        okToContactList();
        // The backup holds the three entries stored before the delete.
        assertEquals(3, service.phoneBookBackup("pat").size());

        row("Carla");
        press(FIRE);
        choose("Delete");
        waitShows("Do you want to delete 'Carla'");
        press(SOFT_LEFT);
        // The delete is waited for, not read at once.
        waitFor("Carla deleted", () -> stored().size() == 2);
        // Ids are kept to show that the restore replaces the entries still stored with new
        // records, not just adds Carla back.
        List<Integer> oldIds = new ArrayList<>();
        for (ContactRecord r : LocalStore.loadPhoneList()) {
            oldIds.add(r.recordId);
        }

        phoneBookMenu("Restore phone book");
        waitShows("This will not remove any contacts");
        press(SOFT_LEFT);
        waitShows("Your phone book contacts have been restored.");
        okToContactList();
        assertEquals(Arrays.asList("Anna Berger", "Carla", "Maja Lindqvist"), stored());
        for (ContactRecord r : LocalStore.loadPhoneList()) {
            assertFalse("replaced entry still stored: " + r.getName(), oldIds.contains(r.recordId));
        }
        assertEquals(3, QuabedorController.getInstance().getActiveGroupScreen().size());
    }

    @Test
    public void a5_backupAndRestoreFailuresAreShown() {
        phoneBookMenu("Backup phone book");
        waitShows("It will overwrite any previous backup!");
        // A backup-start stanza with its type set to 4 is handed straight to the screen as the
        // service's reply. The screen shows it as a failure.
        IqStanza error = CallErrorCodes.createBackupStart();
        error.setType(4);
        ((ContactSyncScreen) screen()).onStanza(error, 4);
        waitShows("Failed to backup your phone book.");
        press(SOFT_LEFT);
        waitFor("the backup screen again", () -> screen() instanceof ContactSyncScreen);
        // Leaves the screen so the restore step starts from the contact list.
        press(SOFT_RIGHT);

        phoneBookMenu("Restore phone book");
        waitShows("This will not remove any contacts");
        error = CallErrorCodes.createRestoreRequest();
        error.setType(4);
        ((ContactSyncScreen) screen()).onStanza(error, 4);
        waitShows("Failed to restore the backup of your phone book.");
        press(SOFT_LEFT);
        waitFor("the restore screen again", () -> screen() instanceof ContactSyncScreen);
        press(SOFT_RIGHT);
    }

    @Test
    public void a6_smsInvitationToChosenPhoneBookNumbers() {
        press(SOFT_LEFT);
        choose("Invite friends");
        choose("Phone book");
        waitShows("Invite your phonebook contacts");
        press(SOFT_LEFT);
        choose("Send");
        waitShows("There are no contacts selected.");
        press(SOFT_LEFT);
        waitFor("the list again", () -> screen() instanceof ContactSyncScreen);
        // This list has one row per number. Anna has two rows, so two presses down from her mobile
        // reach Carla.
        press(FIRE); // Anna's mobile
        press(DOWN, 2);
        press(FIRE); // Carla
        press(SOFT_LEFT);
        choose("Send");
        // The invitation asks for the sender's name, and the default is accepted.
        waitShows("Your name");
        press(SOFT_LEFT);
        waitShows("will receive a free text message invitation");
        List<String> numbers = new ArrayList<>();
        for (String[] sms : service.smsSent()) {
            numbers.add(sms[0]);
        }
        // One message per chosen number, in list order.
        assertEquals(Arrays.asList("+4917612345678", "+4915112345"), numbers);
        okToContactList();
    }
}
