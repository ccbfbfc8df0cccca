package unnamed;

/**
 * Answers of a NotificationScreen dialog. Each method gets the kind of the dialog.
 */
public interface ScreenListener {
    /** The left (positive) soft key was pressed. */
    void onLeftSelected(int kind);

    /** The right (negative) soft key was pressed. */
    void onRightSelected(int kind);

    /** The dialog timed out without an answer (TimeoutTask). */
    void onTimeout(int kind);
}
