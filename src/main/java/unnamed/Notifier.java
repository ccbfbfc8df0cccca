package unnamed;

/**
 * Told about newly received messages: 1 normal message, 2 chat message, 3 group chat message.
 */
public interface Notifier {
    /**
     * kind is one of the three codes above; no other value is defined.
     */
    void alert(int kind);
}
