package unnamed;

/**
 * Receives the text entered in a MessageTextBox.
 */
public interface InputCallback {
    /**
     * @param text the text entered, or null when the input was cancelled
     */
    void onTextEntered(String text);
}
