package unnamed;

/**
 * A screen registered with ChatManager.setNotifier: it is told about new incoming items
 * through Notifier.alert(int) (1 a new stored message, 2 a chat message, 3 a group chat
 * message) and refreshes its notification counts.
 */
public interface ConnectionListener extends Notifier {
}
