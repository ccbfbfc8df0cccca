package unnamed;

/**
 * Told about the entry chosen in a PopupMenu.
 */
public interface MediaListener {
    /**
     * An entry of the menu was chosen (FIRE, the left soft key, or RIGHT on an entry with a
     * submenu).
     */
    void onItemSelected(Command2 command);
}
