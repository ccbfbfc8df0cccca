package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatservice.ChatService;

/**
 * Files, the online file store and photos, run as a user runs them: alice in the MIDlet, bob as a peer; the
 * phone's file system (MicroEmulator's JSR-75 root under user.home) holds two folders with a file each.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileJobsTest {
    /**
     * The tests run in name order and share this service, bob's connection, alice's session and
     * both file stores. Test c finds the photo.png that test b kept, and tests d and f expect the
     * notes.txt that test a sent to bob.
     */
    private static ChatService service;
    private static Peer bob;
    private static File root;
    private static byte[] notes;
    private static int offers = 0;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("files").toFile();
        // MicroEmulator's JSR-75 file system resolves its root under user.home, so this must be
        // set before startApp launches the emulator.
        System.setProperty("user.home", home.getPath());
        // the phone claims a camera; MicroEmulator has no capture player for it
        System.setProperty("supports.video.capture", "true");
        root = new File(home, ".microemulator/filesystem");
        new File(root, "c/docs").mkdirs();
        new File(root, "c/music").mkdirs();
        new File(root, "e").mkdirs();
        // 7000 bytes of a..z repeating. The send screen shows this as 6 kB (7000 / 1024 = 6,
        // remainder dropped), and test f's 100-byte limit refuses it.
        notes = new byte[7000];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = (byte) ('a' + i % 26);
        }
        Files.write(new File(root, "c/docs/notes.txt").toPath(), notes);
        // The song is 17 bytes when offered in test g, which overwrites it with the 7000 notes
        // bytes after choosing it.
        Files.write(new File(root, "c/music/song.mp3").toPath(), "not really a song".getBytes());
        service = startService();
        service.addUser("alice", "secret1");
        service.addUser("bob", "secret2");
        service.befriend("alice", "bob");
        bob = new Peer("bob", "secret2", false);
        startApp();
        loginAs("alice", "secret1");
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
        ChatService.stop();
    }

    /** Main menu, Messages, Send file, bob, then down to the file through the folders. */
    private static void chooseFile(String folder, String file) {
        press(SOFT_LEFT);
        choose("Messages");
        choose("Send file");
        waitShows("send a file to");
        select("bob");
        press(SOFT_LEFT);
        waitShows("e/");
        select("c/");
        waitShows(folder);
        select(folder);
        waitShows(file);
        select(file);
        waitShows("File size");
    }

    /** bob sends alice a file the way the client does: offer, transfer, the bytes. */
    private static void bobSends(String name, byte[] data, String description) throws Exception {
        // The counter keeps each offer's request id unique across tests (b1, b2, ...). The o, t
        // and d prefixes give each step its own iq id, so each await matches only that step's
        // reply.
        String req = "b" + (++offers);
        String ns = "xmlns='urn:talkwave.example:file'";
        bob.send("<iq type='set' id='o" + req + "'><file " + ns + " action='offer' to='alice@talkwave.example' name='" + name
                + "' size='" + data.length + "' request='" + req + "'>" + description + "</file></iq>");
        // The service answers with double-quoted attributes, hence the escaped quotes. Waiting for
        // each reply keeps offer, transfer and data in order.
        bob.await("id=\"o" + req + "\"");
        bob.send("<iq type='set' id='t" + req + "'><file " + ns + " action='transfer' request='" + req + "'/></iq>");
        bob.await("id=\"t" + req + "\"");
        // The whole file goes as one Base64 chunk with index 1.
        bob.send("<iq type='set' id='d" + req + "'><file " + ns + " action='data' request='" + req + "' index='1'>"
                + Base64.getEncoder().encodeToString(data) + "</file></iq>");
        // The send counts as done once the file shows up in alice's store.
        waitFor(name + " in alice's store", () -> service.files("alice").contains(name));
    }

    private static String sentNotes() {
        StringBuilder sb = new StringBuilder();
        // Texts of the messages in folder 2, one per line. The result is an empty string when that
        // folder holds none, whether the vector is null or empty.
        Vector<?> items = LocalStore.loadMessages(2);
        for (int i = 0; items != null && i < items.size(); i++) {
            sb.append(LocalStore.getMessageText(2, ((ListItem) items.elementAt(i)).id)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void a_sendFileFromTheMessagesMenu() throws Exception {
        chooseFile("docs/", "notes.txt");
        assertTrue(shows("File size: 6 kB"));
        select("Description");
        type("the notes");
        press(SOFT_LEFT);
        waitShows("The file has been sent.");
        assertArrayEquals(notes, service.fileData("bob", "notes.txt"));
        bob.await("action=\"received\"");
        assertTrue(sentNotes().contains("You have sent the file 'notes.txt'.\n\nDescription:\nthe notes"));
        press(SOFT_LEFT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    /** Moves the selection of the message list on show to the row of that file, then presses FIRE. */
    private static void selectRow(String fileName) throws Exception {
        Field l = MessageListScreen.class.getDeclaredField("messageList");
        Field f = ConversationList.class.getDeclaredField("items");
        l.setAccessible(true);
        f.setAccessible(true);
        waitFor("the message list", () -> screen() instanceof MessageListScreen);
        ConversationList list = (ConversationList) l.get(screen());
        // At most ten rows are tried. The row under the selection is read again after each DOWN,
        // and an empty or not yet filled list counts as no match.
        for (int i = 0; i < 10; i++) {
            Vector<?> rows = (Vector<?>) f.get(list);
            ListItem row = rows == null || rows.isEmpty() ? null : (ListItem) rows.elementAt(list.getSelectedIndex());
            if (row != null && fileName.equals(row.fileName)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no row " + fileName);
    }

    /** Moves the contact list's selection down to bob, or to the last row. */
    private static void contactRow() {
        // At most six presses. If bob is not among the first rows, the selection ends on another
        // row, which test h checks for.
        for (int i = 0; i < 6 && !(((ContactListView) screen().getFocusedItem()).getSelectedItem() instanceof Contact2); i++) {
            press(DOWN);
        }
    }

    /** Back to the contact list after a test that stopped half way. */
    private static void home() {
        if (!(screen() instanceof MainMenuScreen)) {
            QuabedorController.getInstance().returnToMainScreen();
        }
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    @Test
    public void b_receivedFileIsDownloadedOrDeletedFromTheFilesFolder() throws Exception {
        home();
        bobSends("photo.png", "png bytes".getBytes(), "from bob");
        // The first notice is stored before bob offers the second file.
        waitFor("the file notice stored", () -> LocalStore.countUnread(6) == 1);
        // sent without a description
        bobSends("old.txt", "old".getBytes(), "");
        // Both offers are counted before the right soft key opens the Files folder.
        waitFor("both file notices counted", () -> QuabedorController.pollCounters[5] == 2);
        press(SOFT_RIGHT);
        waitFor("the Files folder", () -> screen() instanceof MessageListScreen);
        selectRow("photo.png");
        waitShows("Download file to your phone");
        select("Download file to your phone");
        QuabedorController app = QuabedorController.getInstance();
        waitFor("the browser question", () -> app.fallbackUrl != null && screen() instanceof NotificationScreen);
        assertTrue(app.fallbackUrl.endsWith("/files/alice/photo.png"));
        bob.await("action=\"saved\"");
        press(SOFT_LEFT);
        // Accepting the browser question hands the download URL to platformRequest, which the
        // harness records.
        waitFor("the browser opened", () -> PLATFORM_REQUESTS.contains(app.fallbackUrl));
        selectRow("old.txt");
        select("Delete file from your online file store");
        waitShows("Do you want to delete old.txt");
        press(SOFT_LEFT);
        waitShows("The file has been deleted from your online file store.");
        assertEquals("[photo.png]", service.files("alice").toString());
        press(SOFT_LEFT);
    }

    @Test
    public void c_onlineFileStoreListsDownloadsAndDeletes() throws Exception {
        home();
        bobSends("store.txt", "kept".getBytes(), "from bob");
        QuabedorController app = QuabedorController.getInstance();
        // Cleared so the wait below sees this download's URL, not the one test b left.
        app.fallbackUrl = null;
        press(SOFT_LEFT);
        choose("Online file store");
        waitShows("From: bob");
        assertTrue(shows("store.txt"));
        press(FIRE);
        waitShows("Download file to your phone");
        // The store's first entry is either photo.png, kept by test b, or store.txt. The URL must
        // name whichever one is shown.
        String name = shows("File name: photo.png") ? "photo.png" : "store.txt";
        select("Download file to your phone");
        waitFor("the browser question", () -> app.fallbackUrl != null && screen() instanceof NotificationScreen);
        assertTrue(app.fallbackUrl.endsWith("/files/alice/" + name));
        press(SOFT_RIGHT);
        // Deletes every file from the top of the list and checks the service's count after each.
        // With two files, left runs 1 then 0.
        for (int left = service.files("alice").size() - 1; left >= 0; left--) {
            waitShows("File store");
            press(SOFT_LEFT);
            waitShows("from your online file store?");
            press(SOFT_LEFT);
            waitShows("The file has been deleted from your online file store.");
            assertEquals(left, service.files("alice").size());
            press(SOFT_LEFT);
        }
        press(SOFT_RIGHT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        press(SOFT_LEFT);
        choose("Online file store");
        waitShows("No files in your online file store.");
        press(SOFT_LEFT);
    }

    /** A camera stand-in: the VideoControl a capture player would give, its snapshot a small PNG. */
    private static VideoControl camera(byte[] snapshot) {
        // Only getSnapshot and the four size methods answer. Any other call returns null, which
        // Proxy turns into a NullPointerException for a primitive result.
        return (VideoControl) Proxy.newProxyInstance(VideoControl.class.getClassLoader(), new Class<?>[] { VideoControl.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getSnapshot":
                        return snapshot;
                    case "getSourceWidth": case "getSourceHeight": case "getDisplayWidth": case "getDisplayHeight":
                        return 64;
                    default:
                        return null;
                    }
                });
    }

    private static byte[] png() throws Exception {
        // A blank 64 x 48 PNG. Only its bytes matter: they must arrive unchanged.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void d_photoToAContactShowsTheCameraErrorAndSendsASnapshot() throws Exception {
        home();
        press(SOFT_LEFT);
        choose("Messages");
        choose("Send photo");
        waitShows("send a photo to");
        select("bob");
        press(SOFT_LEFT);
        waitShows("Your camera's resolution is now set to the default values");
        press(SOFT_RIGHT);
        // MicroEmulator has no capture player: the screen shows its own error and offers no "Capture"
        waitShows("doesn't allow taking photos");
        FileScreen photo = (FileScreen) screen();
        press(FIRE);
        // Without a capture player FIRE does nothing, and the same screen keeps its error.
        assertTrue(screen() == photo && shows("doesn't allow taking photos"));
        // the phone's camera, as a capture player would hand it over, and the "Capture" key it then has
        byte[] snapshot = png();
        Field vc = FileScreen.class.getDeclaredField("videoControl");
        vc.setAccessible(true);
        // The private videoControl field gets the proxy, and the left soft key is labelled as it
        // would be with a camera.
        vc.set(photo, camera(snapshot));
        photo.setLeftLabel("Capture");
        press(SOFT_LEFT);
        waitShows("Photo preview");
        select("Filename");
        type("my photo");
        press(SOFT_LEFT);
        // 'my photo' is refused as a file name, and the preview returns after the notice.
        waitShows("The file name contains invalid characters");
        press(SOFT_LEFT);
        waitShows("Photo preview");
        select("Filename");
        type("holiday");
        // a description whose first line is shorter than the ellipsis
        select("Description");
        type("Hi\nat the beach");
        press(SOFT_LEFT);
        waitShows("The file has been sent.");
        // The name typed without extension is sent as holiday.jpg.
        assertTrue(sentNotes().contains("'holiday.jpg'.\n\nDescription:\nHi\nat the beach"));
        // notes.txt is the file test a sent. Test f expects this same list.
        assertEquals("[notes.txt, holiday.jpg]", service.files("bob").toString());
        assertArrayEquals(snapshot, service.fileData("bob", "holiday.jpg"));
        press(SOFT_LEFT);
    }

    @Test
    public void e_cameraTestInTheSettingsShowsItsError() throws Exception {
        home();
        press(SOFT_LEFT);
        choose("Settings");
        choose("Application settings");
        choose("Camera");
        waitShows("Test resolution");
        select("Test resolution");
        waitShows("An error occurred while taking the photo");
        press(SOFT_LEFT);
        waitShows("Test resolution");
        press(SOFT_RIGHT);
    }

    @Test
    public void f_refusedOfferShowsTheServiceErrorAndSendsNothing() throws Exception {
        home();
        String sent = sentNotes();
        // A 100-byte limit against the 7000-byte notes makes the service refuse the offer. The
        // property is cleared in finally so later tests send under the usual limit.
        System.setProperty("chatservice.maxFile", "100");
        try {
            chooseFile("docs/", "notes.txt");
            press(SOFT_LEFT);
            waitShows("The file is too large.");
        } finally {
            System.clearProperty("chatservice.maxFile");
        }
        press(SOFT_LEFT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // A refused offer adds no sent-file note.
        assertEquals(sent, sentNotes());
        assertEquals("[notes.txt, holiday.jpg]", service.files("bob").toString());
    }

    @Test
    public void g_transferErrorStopsTheUpload() throws Exception {
        home();
        chooseFile("music/", "song.mp3");
        // the file grows after it was chosen: the service gets more bytes than were offered
        Files.write(new File(root, "c/music/song.mp3").toPath(), notes);
        press(SOFT_LEFT);
        waitShows("The file data is corrupt.");
        assertFalse(service.files("bob").contains("song.mp3"));
        press(SOFT_LEFT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }

    @Test
    public void h_foldersGoDownAndBackUpToTheRoots() throws Exception {
        home();
        chooseFile("docs/", "notes.txt");
        press(SOFT_RIGHT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
        // the contact's own menu: the controller lists the roots
        contactRow();
        // If bob was not reached, the 'All' group is opened and searched again.
        if (!(((ContactListView) screen().getFocusedItem()).getSelectedItem() instanceof Contact2)) {
            press(FIRE);
            choose("Open 'All'");
            contactRow();
        }
        press(FIRE);
        choose("Send file");
        waitShows("e/");
        // The roots have no Back entry.
        assertFalse(shows("Back"));
        select("c/");
        waitShows("docs/");
        select("docs/");
        waitShows("notes.txt");
        // Inside a folder the left soft key goes up one level, here to c/.
        press(SOFT_LEFT);
        waitShows("music/");
        assertTrue(shows(".."));
        select("..");
        waitShows("e/");
        assertFalse(shows(".."));
        // At the roots the left soft key leaves the list unchanged.
        press(SOFT_LEFT);
        assertTrue(shows("e/"));
        press(SOFT_RIGHT);
        waitFor("the contact list", () -> screen() instanceof MainMenuScreen);
    }
}
