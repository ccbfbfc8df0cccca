package unnamed;

public class ChatGroup {
}
