package unnamed;

/**
 * Runs a ContactSyncScreen job off the UI thread, so that its progress screen can paint. Task 1
 * imports the selected phone contacts into the phone book and then shows the main screen; if the
 * import fails part way, the screen is shown again with an error message.
 */
public class ImportTask implements Runnable {

    private ContactSyncScreen screen;
    private int task;

    public ImportTask(ContactSyncScreen screen, int task) {
        this.screen = screen;
        this.task = task;
    }

    public void run() {
        // Any other task code does nothing.
        if (task == 1) {
            QuabedorController controller = QuabedorController.getInstance();
            if (screen.importSelected()) {
                // This runs on the worker thread; on success the main screen is shown before the
                // progress screen is closed.
                controller.returnToMainScreen();
                controller.closeCurrentScreen();
            } else {
                // Closing the progress screen first puts the contact screen back under the error
                // message.
                controller.closeCurrentScreen();
                controller.showErrorMessage("Oops. An error occurred while importing the contacts.", false);
            }
        }
    }
}
