package unnamed;

/**
 * Told by a SettingsScreen when the user has saved changed settings.
 */
public interface SettingsListener {
    /**
     * The settings object was changed; the listener saves it and applies the changes.
     */
    void onSettingsChanged();
}
