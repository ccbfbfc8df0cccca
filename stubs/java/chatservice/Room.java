// Stand-in chat service (not the product): one chat room or group chat at conference.talkwave.example.
package chatservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Room {
    public final String name;
    public String title;
    public String description = "";
    public String owner;
    public String password;
    public String subject;
    /** Listed in the room list and search; private group chats are not. */
    public boolean listed = true;
    /** Kept when the last occupant leaves (chat rooms); group chats go away when empty. */
    public boolean persistent = true;
    /** A private group chat (as opposed to a public chat room). */
    public boolean groupChat;
    public int maxUsers = 50;
    public final long created = System.currentTimeMillis();
    /** nick -> session. */
    public final Map<String, Session> occupants = new LinkedHashMap<String, Session>();
    /** Bare JIDs invited (a group chat admits only its members and the invited). */
    public final Set<String> invited = new LinkedHashSet<String>();
    /** The last group messages, replayed to who joins. */
    public final List<XmlElement> history = new ArrayList<XmlElement>();

    public Room(String name) {
        this.name = name.toLowerCase();
        this.title = name;
    }

    public String jid() {
        return name + "@" + ChatService.CONFERENCE;
    }

    public String nickOf(Session s) {
        for (Map.Entry<String, Session> e : occupants.entrySet()) if (e.getValue() == s) return e.getKey();
        return null;
    }

    public boolean isLocked() {
        return password != null && password.length() > 0;
    }
}
