package unnamed;

/**
 * A list screen registered with ChatManager.setNotifier: Notifier.alert(int) tells it that a
 * new item was stored (1 a new stored message, 2 a chat message, 3 a group chat message), so it
 * can refresh its commands.
 */
public interface CommandHandler extends Notifier {
}
