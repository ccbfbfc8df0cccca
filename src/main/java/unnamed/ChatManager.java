package unnamed;

import com.quabedor.Quabedor;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Manages the chat session: builds and sends outgoing stanzas and
 * dispatches incoming ones. All inbound stanzas funnel through
 * {@link #handleIncoming(Response)}; all outbound stanzas funnel through
 * {@link #sendPacket(Response)}.
 */
public class ChatManager implements ResultHandler, ScreenListener {

    /**
     * The feature names below are reassigned by setProtocolMode. In mode 2 each takes its short
     * form, for example "voice-v1" becomes "v1".
     */
    public static String voiceProtocol = "voice-v1";

    public static String wapProtocol = "quabedor-wap";

    public static String windowsProtocol = "quabedor-windows";

    public static String midpProtocol = "quabedor-midp";

    public static String groupChatProtocol = "groupchat-v1";

    public static String voiceRpProtocol = "voice-rp-v1";

    public static String webProtocol = "quabedor-web";

    public static String pcProtocol = "quabedor-pc";

    public static String mobileProtocol = "quabedor-mobile";

    public static String midpFeatures = "quabedor-midp groupchat-v1";

    /**
     * Server domain; replaced by the {@code "from"} value passed to
     * {@link #onResult(Hashtable)}.
     */
    private String domain = "talkwave.example";

    /** Connection used while {@link #state} is 1. */
    private PacketConnection connection;

    /** HTTP-bind connection used while {@link #state} is not 1. */
    private BoshConnection fallbackConnection;

    /** Receives connection status notifications. */
    private StatusListener listener;

    /** Receives incoming stanzas. */
    private StanzaListener messageListener;

    /** Notified about newly received messages. */
    private Notifier notifier;

    /** Transport in use: 1 for the direct connection, otherwise HTTP-bind. */
    private int state = 1;

    /** Whether the session is connected. */
    private boolean connected;

    /**
     * Shared by all instances. While set, onError and reconnectIfIdle stay silent; markOnline and
     * onFailure clear it.
     */
    private static boolean pending = false;

    /** Outbound messages queued while the connection was down. */
    private Vector pendingMessages;

    /** Keep-alive timer. */
    private Timer ringTimer;

    /** Connection attempt counter. */
    private static int retryCount = 0;

    /** Protocol mode: 2 selects the short feature names. */
    public static int protocolMode = 0;

    /** The application controller. */
    private static QuabedorController controller;

    /** Peer of the current call request; cleared on cancel. */
    private String currentPeer = null;

    /** Source of the current call request, e.g. "widget". */
    private String source = null;

    /** XMPP stanza id of the most recent incoming call IQ. */
    private String callId;

    /** True if there is no local voice access point available. */
    private boolean accessPointMissing = false;

    /**
     * Set once dialNumber hands a number to the phone. It is cleared when a new numberless call
     * request is taken and when the phone refuses the tel: request.
     */
    private boolean dialed = false;

    /** Primary XMPP server hostname. */
    private String host = "o.talkwave.example";

    /** HTTP-bind URL. */
    private String bindUrl = "http://o.talkwave.example:8080/http-bind/";

    /** Call request IQ awaiting the user's decision. */
    private IqStanza pendingPacket;

    /** Id of the call request this client has cancelled. */
    private String remoteId;

    /** Phone number queued for the next call dialog Accept press. */
    private String pendingNumber;

    /** Peer JID associated with {@link #pendingNumber}. */
    private String pendingPeer;

    /**
     * Chooses the voice confirmation (37) over the call-type ones.
     */
    private boolean isVoice;

    /**
     * When set, the server's feature list is checked for "nm1" before the
     * protocol mode is chosen.
     */
    private static boolean legacyCheck = false;

	/**
     * Instantiates a new chat manager.
     *
     * @param ctrl
     *            the application controller.
     * @param l
     *            the status listener.
     */
    public ChatManager(QuabedorController ctrl, StatusListener l) {
        controller = ctrl;
        listener = l;
        pendingMessages = new Vector();
    }

	/**
     * Sets the listener for incoming stanzas.
     *
     * @param listener
     *            the listener.
     */
    public void setMessageListener(StanzaListener listener) {
        messageListener = listener;
    }

	/**
     * Sets the notifier for new messages.
     *
     * @param notification
     *            the notifier.
     */
    public void setNotifier(Notifier notification) {
        notifier = notification;
    }

    /**
     * Returns the transport in use.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the transport in use.
     */
    public void setState(int newState) {
        state = newState;
    }

	/**
     * Method to set the Protocol.
     */
    private void setProtocolMode(int mode) {
        // These fields are static, so a mode change affects every instance. Modes 0 and 1 use the
        // long names and mode 2 the short ones. Any other value only stores protocolMode and keeps
        // the current names.
        protocolMode = mode;
        switch (protocolMode) {
            case 0:
            case 1:
                voiceProtocol = "voice-v1";
                wapProtocol = "quabedor-wap";
                windowsProtocol = "quabedor-windows";
                midpProtocol = "quabedor-midp";
                groupChatProtocol = "groupchat-v1";
                voiceRpProtocol = "voice-rp-v1";
                webProtocol = "quabedor-web";
                pcProtocol = "quabedor-pc";
                mobileProtocol = "quabedor-mobile";
                midpFeatures = "quabedor-midp groupchat-v1";
                CallErrorCodes.setMode(1);
                break;

            case 2:
                voiceProtocol = "v1";
                wapProtocol = "nwp";
                windowsProtocol = "nw";
                midpProtocol = "nmp";
                groupChatProtocol = "gc1";
                voiceRpProtocol = "vrp1";
                webProtocol = "nwb";
                pcProtocol = "np";
                mobileProtocol = "nm";
                midpFeatures = "nmp gc1";
                CallErrorCodes.setMode(2);
                break;

            default:
                break;
        }

        // Runs for every mode, including unknown ones.
        controller.resetStatusText();
    }

	/**
     * Method to set the PingDelay.
     *
     * @param delay
     *            the delay.
     */
    private void startKeepAlive(int delay) {
        // The previous timer is cancelled first, so each session start leaves only one keep-alive
        // running.
        stopRing();
        ringTimer = new Timer();
        // delay is both the first delay and the period; 30000 pings every 30 s.
        ringTimer.schedule(new KeepAliveTask(this, null), delay, delay);
    }

    private void stopRing() {
        if (ringTimer != null) {
            ringTimer.cancel();
        }
    }

    public void connect() {
        if (!connected) {
            // Mode 0 makes the next feature info choose the protocol names again. retryCount
            // restarts so nextRetry() returns 0 for the first attempt.
            setProtocolMode(0);
            retryCount = 0;
            new SessionStarter(this, null).start(this);
        } else if (listener != null) {
            listener.onConnected();
        }
    }

    public void disconnect() {
        if (state == 1) {
            if (connection != null) {
                connection.close();
            }
        } else {
            if (fallbackConnection != null) {
                fallbackConnection.requestTerminate();
            }
        }
    }

    /**
     * Cancels the keep-alive, sends an unavailable presence and closes the connection.
     */
    public void shutdown() {
        if (ringTimer != null) {
            ringTimer.cancel();
        }

        // The unavailable presence must go out before the connection closes; after the close,
        // deliver would only queue it. It is sent only over the direct transport.
        sendUnavailable();
        disconnect();
    }

    public void sendUnavailable() {
        if (state == 1) {
            sendPresenceCode(3, null, null, 0);
        }
    }

    /**
     * State 2 polls HTTP-bind. States other than 1 and 2 do nothing here or in sendHeartbeat.
     */
    public void ping() {
        if (state == 1) {
            if (connection != null) {
                connection.sendKeepAlive();
            }
        } else if (state == 2) {
            if (fallbackConnection != null) {
                fallbackConnection.poll();
            }
        }
    }

    public String getDomain() {
        return domain;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A null packet is dropped silently. State 1 uses the direct connection; every other state
     * uses HTTP-bind.
     */
    public void sendPacket(Response body) {
        if (body != null) {
            if (state == 1) {
                deliver(body);
            } else {
                sendDirect(body);
            }
        }
    }

    public void sendLogin(String userName, String password) {
        sendPacket(CallErrorCodes.createLogin(userName, password, "Quabedor_MIDP"));
    }

    public void sendRegistration(String user, String password, String email) {
        sendPacket(CallErrorCodes.createRegistration(user, password, email));
    }

    public void sendRosterExchange(Contact2[] items, Contact2 to) {
        sendPacket(CallErrorCodes.createRosterExchange(items, to));
    }

    public void sendRoster() {
        sendPacket(CallErrorCodes.createRosterRequest());
    }

    public void sendSetting(String field, String value) {
        sendPacket(CallErrorCodes.createSetting(field, value));
    }

    public void sendServiceList() {
        sendPacket(CallErrorCodes.createServiceListRequest());
    }

    public void sendContacts(ContactRecord[] contacts) {
        sendPacket(CallErrorCodes.createContactsUpload(contacts));
    }

    public void sendPrivacyList() {
        sendPacket(CallErrorCodes.createPrivacyListRequest());
    }

    public void sendEmailRequest() {
        sendPacket(CallErrorCodes.createEmailRequest());
    }

    public void sendCountriesRequest(String status) {
        sendPacket(CallErrorCodes.createCountriesRequest(status));
    }

    public void sendPrefixRequest(String country, String number) {
        sendPacket(CallErrorCodes.createPrefixRequest(country, number));
    }

    public void sendPhoneNumber(String action, String number, String email, String country) {
        sendPacket(CallErrorCodes.createPhoneNumber(action, number, email, country));
    }

    public void sendCreditsRequest() {
        sendPacket(CallErrorCodes.createCreditsRequest());
    }

    public void sendVersion() {
        String version = Quabedor.getVersion();

        if (version == null || version.length() == 0) {
            version = "0.0.0";
        }

        sendPacket(CallErrorCodes.createVersion(version, "Beta", Quabedor.getManufacturer(), Quabedor.getModel()));
    }

    public void sendQueryResult(String to, String id) {
        sendPacket(CallErrorCodes.createQueryResult(to, id));
    }

    public void sendGroupLeave(String jid) {
        sendPacket(CallErrorCodes.createGroupLeave(jid));
    }

    public void sendGatewayRegistration(String gateway, String user, String password) {
        sendPacket(CallErrorCodes.createGatewayRegistration(gateway, user, password));
    }

    public void sendGatewayRemoval(String gateway) {
        sendPacket(CallErrorCodes.createGatewayRemoval(gateway));
    }

    public void sendRosterItem(String jid, String name, int subscription, String[] groups) {
        sendPacket(CallErrorCodes.createRosterItem(jid, name, subscription, groups));
    }

    public void sendBulkContacts(String[] jids, String[] nicknames, String[][] groups) {
        // an empty group (renamed or deleted) has no roster item to change
        if (jids.length > 0) {
            sendPacket(CallErrorCodes.createBulkContacts(jids, nicknames, groups));
        }
    }

    public void sendCall(String target, String service) {
        String username = controller.getLocalJid();

        // "gtalk" in any case is sent as "google".
        if (service.toLowerCase().equals("gtalk")) {
            service = "google";
        }

        sendPacket(CallErrorCodes.createServiceRequest(target, service, username));
    }

    public void sendVoicemail(Contact2 gr) {
        String username = controller.getLocalJid();
        IqStanza iq;

        // With no contact, the voicemail request targets the user's own JID.
        if (gr == null) {
            iq = CallErrorCodes.createServiceRequest(username, "voicemail", username);
        } else {
            iq = CallErrorCodes.createServiceRequest(gr.jid, "voicemail", username);
        }

        sendPacket(iq);
    }

    public void sendGroupCall(String[] buddies, String[] services) {
        String userName = controller.getLocalJid();

        for (int i = 0; i < services.length; i++) {
            // The caller's array is changed in place.
            if (services[i].toLowerCase().equals("gtalk")) {
                services[i] = "google";
            }
        }

        sendPacket(CallErrorCodes.createGroupCall(buddies, services, userName));
    }

    public void sendAnswer(boolean accept) {
        // The resource is fixed. A login title "bob" gives "bob@<domain>/Quabedor_MIDP".
        String localJid = controller.getLoginCredentials().title + "@" + domain + "/" + "Quabedor_MIDP";
        String action = accept ? "accept" : "reject";
        sendPacket(CallErrorCodes.createCallResponse(new String[] {localJid }, currentPeer, source, callId, action, 
                new String[] {"quabedor" }));

        // After an accept currentPeer is kept, so a later cancel from the same call can still be
        // matched.
        if (!accept) {
            currentPeer = null;
        }
    }

    public void sendBuzz(String first, String second, String third) {
        sendPacket(CallErrorCodes.createBuzz(first, second, third));
    }

    public void sendRosterVersionRequest() {
        sendPacket(CallErrorCodes.createRosterVersionRequest());
    }

    public void sendSettingsRequest() {
        sendPacket(CallErrorCodes.createSettingsRequest(controller.getLocalJid()));
    }

    public void sendGatewayQuery(String value) {
        sendPacket(CallErrorCodes.createGatewayQuery(value));
    }

    public void sendServerMessagesRequest() {
        sendPacket(CallErrorCodes.createServerMessagesRequest());
    }

    public void sendTyping(Contact2 c, String text, int chatState, boolean force) {
        Message msg = new Message(c.getAddress(), text);
        msg.setType(2);

        // The chat state is attached only for an online contact unless forced. For an offline
        // contact, nothing is sent without text.
        if (c.online || force) {
            msg.setChatState(chatState);
        }

        if ((text != null && text.length() > 0) || c.online) {
            sendPacket(msg);
        }
    }

    /**
     * An empty or null message is not sent. The room JID is room@conference.<domain>.
     */
    public void sendGroupChat(String room, String message) {
        if ((message != null) && (message.length() > 0)) {
            Message msg = new Message(room + "@conference." + domain, message);
            msg.setType(3);
            sendPacket(msg);
        }
    }

    /**
     * Sends a chat message to the target.
     */
    public void sendMessageTo(String target, String message) {
        Message msg = new Message(target, message);
        msg.setType(1);
        sendPacket(msg);
    }

    public void sendMultiMessage(String[] targets, String message) {
        Message msg = new Message(targets, message, domain);
        msg.setType(1);
        sendPacket(msg);
    }

    public void sendJoin(String room, String nick, boolean groupChat, String password) {
        sendPacket(CallErrorCodes.createJoin(room, nick, groupChat, password));
    }

    public void sendAvatarRequest(String jid) {
        sendPacket(CallErrorCodes.createAvatarRequest(jid, controller.getLoginCredentials().title));
    }

    public void sendPresenceQuery(String jid) {
        sendPacket(CallErrorCodes.createPresenceQuery(jid));
    }

    public void sendCallRequestAck(String requestId) {
        sendPacket(CallErrorCodes.createCallRequestAck(requestId));
    }

    public void sendPresenceType(String jid, String type) {
        sendPacket(CallErrorCodes.createPresenceType(jid, type));
    }

    public void sendRoomInvites(String room, String[] names) {
        sendPacket(CallErrorCodes.createRoomInvites(names, room));
    }

    public void sendRoomSearch(String search, int max, int offset, boolean hidePrivate) {
        sendPacket(CallErrorCodes.createRoomSearch(search, max, offset, hidePrivate));
    }

    public void sendBuddies(Contact[] buddies) {
        String[] sns = new String[buddies.length];

        for (int i = 0; i < sns.length; i++) {
            sns[i] = buddies[i].name;
        }

        sendPacket(CallErrorCodes.createBuddyList(sns));
    }

    public void sendRoomInfoRequest(String query) {
        sendPacket(CallErrorCodes.createRoomInfoRequest(query));
    }

    public void sendNamesRequest(String service) {
        sendPacket(CallErrorCodes.createNamesRequest(service));
    }

    public void loadRoomUsers(String room) {
        sendPacket(CallErrorCodes.createRoomUsersRequest(room));
    }

    public void acknowledgeBuzz(String buzzId) {
        sendPacket(CallErrorCodes.createReadReceipt(buzzId));
    }

    public void requestFileStore() {
        sendPacket(CallErrorCodes.createFileListRequest());
    }

    public void sendCallRequestsRequest() {
        sendPacket(CallErrorCodes.createCallRequestsRequest());
    }

    public void sendCallResponsesRequest() {
        sendPacket(CallErrorCodes.createCallResponsesRequest());
    }

    /**
     * A missing connection or a failed send queues the packet at the end of pendingMessages, marks
     * the session down and reports the loss. flushPending resends it after the next session start.
     */
    private void deliver(Response p) {
        if (connection == null) {
            pendingMessages.addElement(p);
            connected = false;

            if (listener != null) {
                listener.onConnectionLost(false);
            }

            return;
        }

        try {
            connection.send(p);
        } catch (Exception e) {
            pendingMessages.addElement(p);
            connected = false;

            if (listener != null) {
                listener.onConnectionLost(false);
            }
        }
    }

    /**
     * Unlike deliver, this path does not queue: fallbackConnection must be set whenever state is
     * not 1.
     */
    private void sendDirect(Response p) {
        fallbackConnection.send(p);
    }

    /**
     * Sends keep-alive ping
     */
    public void sendHeartbeat() {
        // Over HTTP there is no socket to write to: the heartbeat is a poll.
        if (state != 1) {
            ping();
            return;
        }

        if (connection == null) {
            connected = false;

            if (listener != null) {
                listener.onConnectionLost(false);
            }

            return;
        }

        try {
            // A single space is an XMPP whitespace keep-alive: the server ignores it, but the
            // write fails on a dead socket.
            connection.write(" ");
        } catch (Exception e) {
            if (listener != null) {
                connected = false;
                listener.onConnectionLost(false);
            }
        }
    }

    public void reconnectIfIdle() {
        // Reports loss only when disconnected and no connect attempt is pending, so a retry
        // already underway is not duplicated.
        if (!connected && !pending && (listener != null)) {
            listener.onConnectionLost(false);
        }
    }

    /**
     * If data was sent while there wasn't a connection available,
     * we attempt to send the data now
     */
    private void flushPending() {
        if (connection != null) {
            try {
                while (pendingMessages.size() > 0) {
                    // Strict FIFO: an element is removed only after its send succeeds, so order is
                    // kept across failures.
                    connection.send((Response) pendingMessages.elementAt(0));
                    pendingMessages.removeElementAt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The message that failed stays first in the queue; reconnecting sends it again.
                connected = false;

                if (listener != null) {
                    listener.onConnectionLost(false);
                }
            }
        }
    }
    
    public void sendPresenceCode(int type, String to, String priority, int show) {
        sendPacket(CallErrorCodes.createPresence(type, to, priority, show));
    }

    /**
     * Method to handle the RawPacket.
     *
     * @param rawData
     *            the rawData.
     */
    private void handleIncoming(Response rawData) {
        // Stanza handling never throws: errors are printed and OutOfMemoryError goes to the
        // controller. A stanza that fails midway is dropped.
        try {
            if (rawData instanceof IqStanza) {
                IqStanza iq = (IqStanza) rawData;

                switch (iq.getType()) {
                    case 1:

                        // Server queries are answered with a result to the same sender and id.
                        if (CallErrorCodes.isServerQuery(iq)) {
                            String jid = iq.getFrom();
                            String id = iq.getId();
                            sendQueryResult(jid, id);
                            break;
                        }

                        break;

                    case 2:

                        // Add Roster Entries to Roster
                        if (CallErrorCodes.isRoster(iq)) {
                            Contact2[] contacts = CallErrorCodes.getRosterItems(iq);

                            if (listener != null) {
                                listener.onRosterPush(contacts);
                            }

                            break;
                        }

                        // Call request
                        if (CallErrorCodes.isCallRequest(iq)) {
                            handleCallPacket(iq);
                            break;
                        }

                        if (CallErrorCodes.hasExchangeItems(iq)) {
                            String from = iq.getFrom();
                            Vector items = CallErrorCodes.getExchangeItems(iq);
                            if (items != null) {
                                // contacts sent by a user of the list (not a gateway) are offered like those in a message
                                handleRoster(controller.findContact(from), from, items);
                            }
                            break;
                        }

                        // Process Search Request
                        if (CallErrorCodes.isSearchResult(iq)) {
                            // Now show the result in the view
                            if (messageListener != null) {
                                messageListener.onStanza(iq, 4);
                            }
                        }

                        break;

                    case 3:

                        // Add Roster Entries to Roster
                        if (CallErrorCodes.isRoster(iq)) {
                            Contact2[] contacts = CallErrorCodes.getRosterItems(iq);

                            if (listener != null) {
                                listener.onRosterResult(contacts);
                            }

                            break;
                        }

                        // Call response
                        if (CallErrorCodes.isCallResponse(iq)) {
                            String response = CallErrorCodes.getCallAction(iq);

                            if (response != null) {
                                if (response.equals("accept")) {
                                    if (messageListener != null) {
                                        messageListener.onStanza(iq, 3);
                                    }
                                } else {
                                    if (response.equals("cancel")) {
                                        String peer = CallErrorCodes.getCallPeer(iq);
                                        // A cancel is acted on only when its peer is not the local
                                        // JID (case-insensitive) and its id is non-null and
                                        // differs from remoteId. remoteId holds the id of a
                                        // request this client cancelled itself, so the echo of its
                                        // own cancel does not stop the ring or re-raise the
                                        // request. The screen closes either way.
                                        if ((peer != null) && !peer.toLowerCase().equals(controller.getLocalJid().toLowerCase()) && ((iq.getId() != null) && !iq.getId().equals(this.remoteId))) {
                                            controller.stopRing();
                                            currentPeer = null;
                                            
                                            String callSource = CallErrorCodes.getCallSource(iq);
                                            controller.handleRequestFor(peer, callSource);
                                        }
                                        controller.closeCurrentScreen();
                                    }
                                }
                            }
                            break;
                        }

                        if (CallErrorCodes.isFileAnswer(iq)) {
                            controller.handleAlertEvent(iq, 3);
                            break;
                        }

                        if (CallErrorCodes.isServerResponse(iq)) {
                            controller.onStanza(rawData, 3);
                            break;
                        }

                        // VCard
                        if (CallErrorCodes.isVCard(iq)) {
                            // Now show the result in the view
                            if (messageListener != null) {
                                messageListener.onStanza(rawData, 3);
                            }

                            break;
                        }

                        if (CallErrorCodes.isAvatarResult(iq)) {
                            // Now show the result in the view
                            if (messageListener != null) {
                                messageListener.onStanza(rawData, 3);
                            }

                            break;
                        }

                        if (CallErrorCodes.isSessionStart(iq)) {
                            // The session is up: keep-alive every 30 000 ms (30 s). The queue
                            // fills only in deliver, which is used for the direct transport, so it
                            // is flushed only in state 1.
                            startKeepAlive(30000);

                            // There's a successful connection established so now
                            // we try to send the data that was queued
                            if (state == 1) {
                                flushPending();
                            }
                        }

                        // Alert the listener
                        if (messageListener != null) {
                            messageListener.onStanza(rawData, 3);
                        }

                        break;

                    case 4:

                        if (CallErrorCodes.isServerResponse(iq)) {
                            controller.onStanza(rawData, 4);
                            break;
                        }

                        if (CallErrorCodes.isFileAnswer(iq)) {
                            controller.handleAlertEvent(iq, 4);
                            break;
                        }

                        // Alert the listener
                        if (messageListener != null) {
                            messageListener.onStanza(rawData, 4);
                        }

                        break;

                    default:
                        break;
                }
            } else if (rawData instanceof Message) {
                Message message = (Message) rawData;
                String text = message.getBody();
                String from = message.getFrom();
                String date = message.getDelayStamp();
                Contact2 contact = null;
                String name = null;

                // The group chat sender is the resource after "/". For
                // "room@conference.<domain>/bob", the contact is "bob@<domain>". A from without
                // "/" leaves contact null. Other types always get a contact, a placeholder if
                // unknown.
                if (message.getType() == 3) {
                    int idx = from.indexOf("/");

                    if (idx != -1) {
                        name = from.substring(idx + 1);
                        String nameWithDomain = name + "@" + domain;
                        contact = controller.findContact(nameWithDomain);

                        if (contact == null) {
                            contact = new Contact2(nameWithDomain, name, null, null, 0, null);
                        }
                    }
                } else {
                    contact = controller.findContact(from);

                    if (contact == null) {
                        contact = new Contact2(from, null, null, null, 0, null);
                    }
                }

                // Status update of a contact
                if (CallErrorCodes.isStatusUpdate(message)) {
                    if (contact != null) {
                        String body = CallErrorCodes.getStatusText(message);

                        if (body != null) {
                            contact.setStatus(body);
                            controller.updateGroupsForContact(contact);
                            controller.getMainMenu().refreshList();
                        }
                    }
                } else if (CallErrorCodes.hasMessageItems(message)) {
                    Vector items = CallErrorCodes.getMessageItems(message);

                    if (items != null) {
                        handleRoster(contact, from, items);
                    }
                } else if (CallErrorCodes.isReadReceipt(message)) {
                    String jid = CallErrorCodes.getReceiptJid(message);

                    if (jid != null) {
                        // Only the first stored item of list 3 with this JID is marked read.
                        Vector list = LocalStore.loadMessages(3);

                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                ListItem li = (ListItem) list.elementAt(i);

                                if (li.jid.equals(jid)) {
                                    LocalStore.setMessageRead(3, li.id, true);
                                    controller.getMainMenu().updateNotifications();
                                    break;
                                }
                            }
                        }
                    }
                } else if (CallErrorCodes.isGroupInvite(message)) {
                    String roomJid = CallErrorCodes.getInviteRoom(message);
                    Contact2 inviter = controller.findContact(CallErrorCodes.getInviter(message));

                    if (inviter != null) {
                        String roomId = CallErrorCodes.getRoomId(message);
                        // joins as a room occupant: the answer is the room's presence (an iq answer would reach whichever screen listens)
                        sendJoin(roomId, controller.getLoginCredentials().title, false, null);
                        // roomJid must contain "@". For "team@conference.<domain>", the group name
                        // is "team".
                        String groupName = roomJid.substring(0, roomJid.indexOf("@"));

                        ChatGroup group = new ChatGroup(groupName);
                        group.roomId = roomId;
                        group.owner = roomJid;

                        controller.showChatScreen(group);
                        controller.getChatHistory().addMessage(group, "GROUP", "" + inviter.nickname + " invited you to this group chat.");
                    }
                } else if (CallErrorCodes.isFileReceived(message)) {
                    controller.handleFileResult(message);
                } else if (CallErrorCodes.isFileSaved(message)) {
                    if (!CallErrorCodes.isFileError(message)) {
                        controller.handleFileSaved(message);
                    }
                } else {
                    switch (message.getType()) {
                        case 1:

                            if (contact != null) {
                                int chatState = message.getChatState();

                                if (chatState != -1) {
                                    contact.online = chatState != -1;
                                    controller.addChatNotice(contact, null, null, chatState);
                                } else {
                                    if (((text != null) && (text.length() > 0))) {
                                        LocalStore.saveMessage(1, new ListItem(0, contact.jid, contact.nickname, date, false), text);

                                        if (notifier != null) {
                                            notifier.alert(1);
                                            controller.handleSessionEvent(3);
                                        }
                                    }
                                }
                            }

                            break;

                        case 2:
                            handleChatMessage(message, text, from, date, contact);
                            break;

                        case 3:

                            if (contact != null) {
                                // Skips the room's echo of this user's own messages: the local JID
                                // starts with the sender's JID (case-insensitive).
                                if (!controller.getLocalJid().toLowerCase().startsWith(contact.jid.toLowerCase())) {
                                    String id = CallErrorCodes.getRoomId(message);
                                    Object group = controller.getChatHistory().findById(id);

                                    if (group != null) {
                                        controller.addChatMessage(group, contact, text, date);

                                        if (((text != null) && (text.length() > 0))) {
                                            notifier.alert(3);
                                            controller.handleSessionEvent(2);
                                        }
                                    }
                                }
                            }

                            break;

                        case 5: {

                            if ((text != null) && (!text.equals(""))) {
                                controller.showErrorMessage(text, true);
                            }

                            break;
                        }

                        case 6: {
                            String str = message.getDelayStamp();
                            String serialId = message.getXId();
                            Contact2 ct = controller.findContact(from);
                            if (ct != null) {
                                ListItem item = new ListItem(0, ct.jid, ct.nickname, str, serialId, false);
                                String profileType = message.getXType();
                                if (profileType != null) {
                                    item.kind = controller.mapProfileType(profileType);
                                }

                                LocalStore.saveMessage(3, item, text);
                                controller.getMainMenu().alert(6);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            } else if (rawData instanceof PresenceStanza) {
                PresenceStanza rawPresence = (PresenceStanza) rawData;

                // Type 1 presences also reach the message listener; all presences reach the status
                // listener.
                if (rawPresence.getType() == 1) {
                    // Alert the listener
                    if (messageListener != null) {
                        messageListener.onStanza(rawPresence, rawPresence.getType());
                    }
                }

                // Notify the listener about this presence!
                if (listener != null) {
                    listener.onPresence(rawPresence);
                }
            } else if (CallErrorCodes.isFeatureInfo(rawData)) {
                // Feature info is acted on only while protocolMode is 0, that is, once after each
                // connect(). With legacyCheck set, a server listing "nm1" (any case) is asked for
                // its names before going online. Any other server is treated as mode 1 at once.
                if (protocolMode == 0) {
                    if (legacyCheck) {
                        boolean contains = false;
                        String[] fts = CallErrorCodes.getFeatures(rawData);

                        if (fts != null) {
                            for (int i = 0; i < fts.length; i++) {
                                if (fts[i].toLowerCase().equals("nm1")) {
                                    contains = true;
                                    break;
                                }
                            }
                        }

                        if (contains) {
                            sendNamesRequest("nm1");
                        } else {
                            setProtocolMode(1);
                            markOnline();
                        }
                    } else {
                        setProtocolMode(1);
                        markOnline();
                    }
                }
            } else if (CallErrorCodes.isNamesResult(rawData)) {
                // In short-name mode the session is restarted so it runs with the new names. Going
                // online then happens through onResult, because protocolMode is no longer 0.
                if (CallErrorCodes.usesShortNames(rawData)) {
                    setProtocolMode(2);
                    new SessionStarter(this, null).restart(this);
                } else {
                    setProtocolMode(1);
                    markOnline();
                }
            }
        } catch (OutOfMemoryError e) {
            QuabedorController.handleOutOfMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleChatMessage(Message message, String text, String from, String date, Contact2 contact) {
        if (contact != null) {
            String nick = Contact2.extractName(from);

            if (nick != null) {
                contact.setFullName(nick);
            }

            int chatState = message.getChatState();
            // Any chat state other than -1 marks the contact online.
            contact.online = chatState != -1;
            controller.addChatNotice(contact, text, date, chatState);

            if (((text != null) && (text.length() > 0))) {
                notifier.alert(2);
                controller.handleSessionEvent(2);
            }
        }
    }

    /**
     * Handles an incoming call request from the server.
     */
    private void handleCallPacket(IqStanza packet) {
        startCall(packet);
    }

    /**
     * Without a local access point, the details are stored and warning 7 is shown. Its Yes dials
     * pendingNumber through onLeftSelected.
     */
    private void startCall(IqStanza packet) {
        pendingPacket = packet;

        // If there is no local voice access point, ask the user
        // whether to proceed
        if (CallErrorCodes.isNoLocalAccessPoint(packet)) {
            prepareCall();
            controller.showProgress(7, null, "Careful!\n\nThere is no local Talkwave Voice access point available yet!\nIf you proceed you will be charged for international minutes by your operator.\n\nProceed Yes/No?", this);
        } else {
            placeCall();
        }
    }

    private void prepareCall() {
        accessPointMissing = CallErrorCodes.isNoLocalAccessPoint(pendingPacket);
        // Kept for the answer or cancel sent later for this request.
        callId = pendingPacket.getAttribute("id");
        currentPeer = CallErrorCodes.getCallPeer(pendingPacket);
        source = CallErrorCodes.getCallSource(pendingPacket);
        // what Yes on the warning (onLeftSelected(7)) dials
        pendingNumber = CallErrorCodes.getCallNumber(pendingPacket);
        pendingPeer = currentPeer;
    }

    /**
     * Precedence: a callback shows a wait screen; a request without a number rings as an incoming
     * call (screen 15); with directDial the number is dialled at once; otherwise the user confirms
     * first. The confirmation is 37 for voice, else 36, 55 or 54 by call type.
     */
    public void placeCall() {
        String number = CallErrorCodes.getCallNumber(pendingPacket);
        accessPointMissing = CallErrorCodes.isNoLocalAccessPoint(pendingPacket);
        callId = pendingPacket.getAttribute("id");
        String peer = CallErrorCodes.getCallPeer(pendingPacket);
        source = CallErrorCodes.getCallSource(pendingPacket);
        isVoice = CallErrorCodes.isVoiceCall(pendingPacket);

        if (CallErrorCodes.isCallback(pendingPacket)) {
            controller.showProgress(3, null, "To start the conversation, Talkwave will call you back. One moment please...", this);
        } else if (number == null) {
            // A second call request is ignored while currentPeer is set. reject and cancel clear
            // currentPeer so the next request can be shown.
            if ((currentPeer == null) && (peer != null)) {
                dialed = false;
                currentPeer = peer;
                Contact2 contact = null;

                // A widget request gets a placeholder contact without a roster lookup, so its
                // screen is always shown.
                if ((source != null) && source.equals("widget")) {
                    contact = new Contact2(peer, null, null, null, 0, null);
                } else {
                    contact = findContact(peer);
                }

                if (contact != null) {
                    controller.showProgress(15, contact, null, this);
                    controller.handleSessionEvent(4);
                } else {
                    // remoteId is recorded before cancelling so the server's echo of this cancel
                    // is ignored by the cancel branch in handleIncoming.
                    if (pendingPacket != null) {
                        remoteId = pendingPacket.getAttribute("id");
                    }
                    cancelCall(currentPeer, source, callId, "quabedor");
                }
            }
        } else if (controller.getSettings().directDial) {
            dialNumber(number, peer);
        } else {
            // We also need to find which contact the call belongs to
            pendingNumber = number;
            pendingPeer = peer;
            Contact2 contact = null;

            if ((source != null) && source.equals("widget")) {
                contact = new Contact2(peer, null, null, null, 0, null);
            } else {
                contact = findContact(pendingPeer);
            }

            // number is non-null here. The confirmation appears only if the peer resolves to a
            // contact; otherwise nothing is shown and pendingNumber waits unused.
            if ((number != null) && (contact != null)) {
                if (isVoice) {
                    controller.showProgress(37, contact, "Call " + number + "?", this);
                } else {
                    int type = 36;

                    if (ChatController.getCallType() == 5) {
                        type = 55;
                    } else if (ChatController.getCallType() == 6) {
                        type = 54;
                    }

                    controller.showProgress(type, contact, "Call " + number + "?", this);
                }
            }
        }
    }

    private void dialNumber(String number, String peer) {
        // A number the service sends without an incoming call request first (no current peer) is
        // dialled as well.
        if ((currentPeer == null) || currentPeer.equals(peer)) {
            currentPeer = null;

            if (!dialed) {
                dialed = true;
                controller.handleSessionEvent(5);

                try {
                    // MIDlet.platformRequest with a tel: URI asks the phone to place the call.
                    // ConnectionNotFoundException means the platform cannot handle it.
                    Quabedor.getInstance().platformRequest("tel:" + number);
                } catch (ConnectionNotFoundException e) {
                    // The phone can't start the call: it may be dialled again, and the user is told.
                    dialed = false;
                    controller.showErrorMessage("Hmm, looks like your phone can\u2019t start the call to " + number + ".", false);
                }
            }
        }
    }

    public Contact2 findContact(String nick) {
        Contact2 contact = controller.findContact(nick);

        if (contact == null) {
            String service = nick.replace('@', '%') + "@msn." + QuabedorController.getServerDomain();
            contact = controller.findContact(service);

            if (contact == null) {
                service = nick.replace('@', '%') + "@live." + QuabedorController.getServerDomain();
                contact = controller.findContact(service);

                if (contact == null) {
                    service = nick.replace('@', '%') + "@gtalk." + QuabedorController.getServerDomain();
                    contact = controller.findContact(service);
                }
            }
        }

        return contact;
    }

    public void onResult(Hashtable data) {
        Object domain = data.get("from");

        if (domain != null) {
            this.domain = (String) domain;
        }

        // While protocolMode is 0, going online waits for the server's feature info in
        // handleIncoming. Once a mode is chosen, for example after the restart in mode 2, a result
        // marks the session online directly.
        if (protocolMode != 0) {
            markOnline();
        }
    }

    private void markOnline() {
        setPending(false);
        connected = true;

        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * Reports loss once: only while connected, and not during a pending attempt. The flag passed
     * is true when no exception was given.
     */
    public void onError(Exception e) {
        if (!isPending() && (listener != null) && connected) {
            connected = false;
            listener.onConnectionLost(e == null);
        }
    }

    public void onPacket(Response packet) {
        if (packet != null) {
            handleIncoming(packet);
        }
    }

    public void onRightSelected(int id) {
        // 15: incoming call, 7: access point warning, 36/37/54/55: call confirmations
        if (id == 15) {
            controller.stopRing();
            sendAnswer(false);
        } else if (((id == 7) && accessPointMissing) || (id == 36) || (id == 37) || (id == 55) || (id == 54)) {
            if (pendingPacket != null) {
                remoteId = pendingPacket.getAttribute("id");
            }

            cancelCall(currentPeer, source, callId, "quabedor");
        }

        controller.closeCurrentScreen();
    }

    public void onTimeout(int id) {
        controller.closeCurrentScreen();
    }

    public void onLeftSelected(int id) {
        if (id == 15) {
            controller.stopRing();

            // An incoming call with no local access point is not answered yet. The user first
            // confirms the charge warning (7), and Yes there dials pendingNumber.
            if (accessPointMissing) {
                controller.showProgress(7, null, "Careful!\n\nThere is no local Talkwave Voice access point available yet!\nIf you proceed you will be charged for international minutes by your operator.\n\nProceed Yes/No?", this);
                return;
            }

            sendAnswer(true);
        } else if (((id == 7) && accessPointMissing) || (id == 36) || (id == 37) || (id == 55) || (id == 54)) {
            // The dialog closes before the dial, so an error the dial shows stays.
            controller.closeCurrentScreen();
            dialNumber(pendingNumber, pendingPeer);
            return;
        }
        controller.closeCurrentScreen();
    }

    public void onBytesReceived(int progress) {
        if (listener != null) {
            listener.onBytesReceived(progress);
        }
    }

    public void onBytesSent(int s) {
        if (listener != null) {
            listener.onBytesSent(s);
        }
    }

    public void onFailure(Exception e) {
        setPending(false);

        if (listener != null) {
            listener.onConnectFailed();
        }
    }

    /**
     * Only one kind is handled per call, in the order add, modify, delete; a response holding
     * several kinds acts on the first found.
     */
    private void handleRoster(Contact2 sender, String from, Vector response) {
        Contact2[] added = CallErrorCodes.getItems(response, "add");
        Contact2[] modified = CallErrorCodes.getItems(response, "modify");
        Contact2[] deleted = CallErrorCodes.getItems(response, "delete");

        if (added != null) {
            // A sender with no "@" ending in ".<server domain>" is a gateway. Its new items are
            // added directly and sent a presence of type 5. Items from a user are offered on
            // screen 6, and only when the sender is a known contact.
            if ((from.indexOf("@") == -1) && from.endsWith("." + QuabedorController.getServerDomain())) {
                // Items already on the roster are skipped, so repeated pushes add nothing twice.
                for (int i = 0; i < added.length; i++) {
                    Contact2 contact = added[i];

                    if (controller.findContact(contact.jid) == null) {
                        controller.getServiceConnection().sendRosterItem(contact.jid, contact.getName(), 0, (String[]) null);
                        controller.getServiceConnection().sendPresenceCode(5, contact.jid, "0", 0);
                    }
                }
            } else {
                if (sender != null) {
                    controller.showContactsScreen(6, sender, added);
                }
            }
        } else if (modified != null) {
            for (int i = 0; i < modified.length; i++) {
                controller.getServiceConnection().sendRosterItem(modified[i].jid, modified[i].getName(), 0, modified[i].groups);
                controller.getServiceConnection().sendPresenceCode(5, modified[i].jid, "0", 0);
            }
        } else if (deleted != null) {
            for (int i = 0; i < deleted.length; i++) {
                // Subscription 4 removes each listed item.
                controller.getServiceConnection().sendRosterItem(deleted[i].jid, (String) null, 4, (String[]) null);
            }
        }
    }

	/**
     * Returns the peer of the current call request.
     *
     * @return the peer.
     */
    public String getCurrentPeer() {
        return currentPeer;
    }

	/**
     * Returns the source of the current call request.
     *
     * @return the source.
     */
    public String getCurrentSource() {
        return source;
    }

	/**
     * Method to start the Thread.
     */
    public void startThread() {
        // The polling thread always runs over the direct transport.
        state = 1;
        new Thread(new PollingTask(this, null)).start();
    }

	/**
     * Sends the first two of the given numbers.
     *
     * @param numbers
     *            the numbers.
     */
    public void sendReport(int[] numbers) {
        try {
            // An array shorter than two throws before anything is sent. That and any other
            // exception here is discarded.
            sendPacket(CallErrorCodes.createReport(getDomain(), numbers[0], numbers[1], controller.getDisplay(), QuabedorController.getPendingContactList()));
        } catch (Exception e) {
        }
    }

	/**
     * Method to send the idle packet.
     */
    public void sendPing() {
        sendPacket(CallErrorCodes.createPing());
    }

	/**
     * Method to send the cancel to the peer.
     *
     * @param peer
     *            the peer of the call.
     * @param source
     *            the source of the call.
     * @param callId
     *            the call id.
     */
    public void cancelCall(String peer, String source, String callId, String module) {
        // The sender is built as in sendAnswer: login title, the current domain and the fixed
        // resource.
        sendCancel(peer, source, callId, controller.getLoginCredentials().title + "@" + domain + "/" + "Quabedor_MIDP", module);
    }

	/**
     * Method to send the cancel.
     *
     * @param peer
     *            the peer of the call.
     * @param source
     *            the source of the call.
     * @param callId
     *            the call id.
     */
    public void sendCancel(String peer, String source, String callId, String sender, String module) {
        sendPacket(CallErrorCodes.createCallResponse(new String[] {sender }, peer, source, callId, "cancel", new String[] {module }));
        // Clearing currentPeer lets the next incoming request be shown.
        currentPeer = null;
    }

    public void sendCancelAll(String peer, String source, String callId, String[] sender, String[] module) {
        sendPacket(CallErrorCodes.createCallResponse(sender, peer, source, callId, "cancel", module));
        currentPeer = null;
    }

    public void sendProfileRequest(String jid, int type) {
        String username = controller.getLocalJid();
        if (jid == null) {
            jid = username;
        }

        // A reference comparison: own is true when jid was null and replaced with the local JID.
        // An equal but separate String counts as not own.
        boolean own = jid == username;

        sendPacket(CallErrorCodes.createProfileRequest(jid, own, type));
        jid = null;
    }

    public void sendProfile(ProfileData p, int mode) {
        sendPacket(CallErrorCodes.createProfile(p, mode));
    }

    public void sendContactSearch(String name, int mode, String after) {
        sendPacket(CallErrorCodes.createContactSearch(name, mode, after));
    }

    public void sendSmsInvites(String[] phones, String name, String lang) {
        sendPacket(CallErrorCodes.createSmsInvites(name, phones, lang));

    }

    public void sendLanguagesRequest(int inviteMode) {
        sendPacket(CallErrorCodes.createLanguagesRequest(inviteMode));

    }

    public void sendFileOffer(String to, String name, String size, String description, String requestId) {
        sendPacket(CallErrorCodes.createFileOffer(controller.getLocalJid(), to, name, size, description, requestId));

    }

    public void sendRoomConfig(String room, String password) {
        sendPacket(CallErrorCodes.createRoomConfig(controller.getLocalJid(), room, password));

    }

    public void sendFileData(String requestId, String to, int index, String data) {
        sendPacket(CallErrorCodes.createFileData(controller.getLocalJid(), to, requestId, index, data));

    }

    public void sendFileTransfer(String to, String requestId) {
        sendPacket(CallErrorCodes.createFileTransfer(controller.getLocalJid(), to, requestId));

    }

    public void sendFileDelete(String name) {
        sendPacket(CallErrorCodes.createFileDelete(name));

    }

    public void sendBackupStart() {
        sendPacket(CallErrorCodes.createBackupStart());

    }

    public void sendFileDownload(String name) {
        sendPacket(CallErrorCodes.createFileDownload(name));

    }

    public void sendRestoreRequest() {
        sendPacket(CallErrorCodes.createRestoreRequest());

    }

    public void sendEmail(String email) {
        sendPacket(CallErrorCodes.createEmail(controller.getLoginCredentials().title, email));

    }

    static boolean isPending() {
        return pending;
    }

    static boolean setPending(boolean pending) {
        return ChatManager.pending = pending;
    }

    static boolean setConnectedOf(ChatManager obj, boolean connected) {
        return obj.connected = connected;
    }

    static PacketConnection getConnectionOf(ChatManager obj) {
        return obj.connection;
    }

    static PacketConnection setConnectionOf(ChatManager obj, PacketConnection connection) {
        return obj.connection = connection;
    }

    static String getHostOf(ChatManager obj) {
        return obj.host;
    }

    static int getStateOf(ChatManager obj) {
        return obj.state;
    }

    static int getRetryCount() {
        return retryCount;
    }

    /**
     * Returns the value before incrementing: 0 on the first call after connect(), with
     * getRetryCount() then 1.
     */
    static int nextRetry() {
        return retryCount++;
    }

    static BoshConnection setFallbackOf(ChatManager obj, BoshConnection fallbackConnection) {
        return obj.fallbackConnection = fallbackConnection;
    }

    static String getBindUrlOf(ChatManager obj) {
        return obj.bindUrl;
    }

    static QuabedorController getController() {
        return controller;
    }

    static StatusListener getListenerOf(ChatManager obj) {
        return obj.listener;
    }

    static StatusListener setListenerOf(ChatManager obj, StatusListener listener) {
        return obj.listener = listener;
    }

    static int setStateOf(ChatManager obj, int state) {
        return obj.state = state;
    }
}
