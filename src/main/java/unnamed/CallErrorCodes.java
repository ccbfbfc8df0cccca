package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Builds every stanza the client sends and reads every stanza it receives (also called
 * BuzzRules and ResponseRules in older code). Text and attribute values are stored unescaped;
 * {@link Response#toString()} escapes them when the stanza is written.
 * <p>
 * Replies are recognised by the fixed id of the request ("Quabedor_..."), which the server
 * echoes, or by their payload element. Standard XMPP is used where the request is a standard one.
 * The service's own requests all use a namespace below <code>urn:talkwave.example:</code>
 * (short <code>ns:</code> in the table):
 *
 * <pre>
 * request (builder)                        sent                                                          answer
 * ---------------------------------------- ------------------------------------------------------------- -------------------------------------------------------------
 * STANDARD
 * login (createLogin)                      iq set Quabedor_Login  query jabber:iq:auth                    result / error not-authorized (7)
 *                                          {username,password,resource}
 * sign-up (createRegistration)             iq set Quabedor_Register  query jabber:iq:register             result / error conflict (8)
 *                                          {username,password,email?}
 * roster get (createRosterRequest)         iq get Quabedor_Roster  query jabber:iq:roster                 result query jabber:iq:roster {item jid name subscription ask
 *                                                                                                        {group}*}*; pushes: iq set, same query
 * roster set (createRosterItem,            iq set Quabedor_Roster_Set  query jabber:iq:roster             result
 *   createBulkContacts)                    {item jid name [subscription=remove] {group}*}+
 * presence (createPresence)                presence [to] [type] {priority,show,status=capabilities}      presences
 * send contacts (createRosterExchange)     iq set Quabedor_RosterX to=contact                              incoming rosterx in iq set or message:
 *                                          query http://jabber.org/protocol/rosterx {item action=add...}  x|query rosterx {item action=add|modify|delete jid name {group}*}
 * room join (createJoin, room)             presence to=room@conference.D/nick  x muc {password?}          MUC presences: x muc#user {item, status code=201...};
 *                                                                                                        error presence (service-unavailable 2, registration-required 6,
 *                                                                                                        not-authorized 7; the join's x muc element echoed)
 * room leave (createGroupLeave)            presence type=unavailable to=room@conference.D
 * room invite (createRoomInvites)          message to=room@conference.D  x muc#user {invite to=jid}*      incoming: message from=room  x muc#user {invite from}
 * room info (createRoomInfoRequest)        iq get Quabedor_RoomInfo to=room@conference.D                  result query disco#items {item jid=room@../nick name=nick}*
 *                                          query http://jabber.org/protocol/disco#items
 * room users (createRoomUsersRequest)      iq get Quabedor_RoomUsers, same                                same
 * room create/configure                    iq set Quabedor_Room_Create (null password: instant room) or     result
 *   (createRoomConfig)                     Quabedor_Room_Config to=room@conference.D  query muc#owner
 *                                          x jabber:x:data type=submit {field var=... value}
 * services (createServiceListRequest)      iq get Quabedor_Services to=D  query disco#items               result {item jid=msn.D ...}*: the enabled communities
 * gateway register (createGatewayRegistration) iq set Quabedor_Gateway_Register to=svc.D                   result / error (legacy code 406 = bad credentials)
 *                                          query jabber:iq:register {username,password}
 * gateway unregister (createGatewayRemoval) iq set Quabedor_Gateway_Unregister query jabber:iq:register    result / error
 *                                          {remove}
 * gateway query (createGatewayQuery)       iq get Quabedor_Gateway_Query  query jabber:iq:register        result query {registered?, username|user}
 * avatar (createAvatarRequest)             iq get Quabedor_Avatar to=jid  vCard vcard-temp                result vCard vcard-temp
 * privacy (createPrivacyListRequest)       iq get Quabedor_Privacy  query jabber:iq:privacy               result
 * presence probe (createPresenceQuery)     presence type=probe to=jid                                      presence
 * presence of a type (createPresenceType)  presence type=TYPE to=jid
 * connection test (createPing)             iq get Quabedor_Ping  ping urn:xmpp:ping                        result
 * server ping (isServerQuery)              incoming iq get  ping urn:xmpp:ping                             createQueryResult: empty iq result with the same id
 * features (isFeatureInfo)                 incoming stream:features {any feature elements}
 * chat states, delay                       message body + http://jabber.org/protocol/chatstates; delay urn:xmpp:delay (see Message)
 *
 * SERVICE (ns: = urn:talkwave.example:)
 * call (createServiceRequest,              iq set Quabedor_Call_N to=D  dial ns:call from=ownJid           result dial ns:call {action=accept|reject|cancel, number, peer,
 *   createGroupCall)                       {party jid type}+   (type: protocol, "tel", "voicemail")        source, user, module, voice, callback, noaccesspoint (true|false)}
 * call answer (createCallResponse)         iq set id=call id (incoming call iq id / set-up answer id)      empty result
 *                                          call ns:call action=accept|reject|cancel peer source
 *                                          {party jid type}+
 * incoming call (isCallRequest)            from the server: iq set  call ns:call action=request peer source  answered by createCallResponse
 *                                          [number] [voice] [callback] [noaccesspoint] (true|false)
 * peer's answer (isCallResponse)           from the server: iq result  call ns:call action=accept|cancel     -
 *                                          peer source (id = the call's id)
 * group chat (createJoin, group chat)      iq set Quabedor_GroupChat to=conference.D                        result (group chat room created, user joined)
 *                                          groupchat ns:groupchat room nick
 * room search (createRoomSearch)           iq get Quabedor_Rooms to=conference.D  rooms ns:rooms search     result rooms total=n {room name occupants capacity locked}*
 *                                          max offset hideprivate
 * settings get (createSettingsRequest)     iq get Quabedor_Settings_Get  settings ns:account jid            result settings {allowbuzz True|False}
 * settings set (createSetting)             iq set Quabedor_Settings_Set  settings ns:account {FIELD value}  result
 * phone get/set (createPhoneNumber)        iq get Quabedor_Phone_Get / set Quabedor_Phone_Set             result phone number=registered number ("" = none)
 *                                          phone ns:account [number] [country] (set number="" removes it)
 * countries (createCountriesRequest)       iq get Quabedor_Countries  countries ns:account continent       result countries {country code name}*
 * number prefix (createPrefixRequest)      iq get Quabedor_Prefix  prefix ns:account country number        result prefix {text: number with international prefix, "" unknown}
 * email get (createEmailRequest)           iq get Quabedor_Email_Get  email ns:account                     result email {text}
 * email set (createEmail)                  iq set Quabedor_Email_Set  email ns:account user {text}         result
 * credits (createCreditsRequest)           iq get Quabedor_Credits  credits ns:account                     result credits {text: balance}
 * version (createVersion)                  iq get Quabedor_Version  client ns:client version build         result client [update version url]   (no update: up to date)
 *                                          manufacturer model names=long|short
 * names probe (createNamesRequest)         iq get Quabedor_Names  names ns:client feature                  result names short=true|false
 * device report (createReport)             iq set Quabedor_Report to=D  report ns:client maxid count color  result messages (the newer
 *                                          colors pending                                                 server messages, as below)
 * roster version (createRosterVersionRequest) iq get Quabedor_RosterVersion roster ns:rosterver            result roster version
 * server messages (createServerMessagesRequest) iq get Quabedor_Messages messages ns:messages              result messages {message id revision label {text}}*
 * call requests (createCallRequestsRequest) iq get Quabedor_CallRequests  requests ns:requests             result requests {request id jid type time {text}}* (time: XEP-0082)
 * call responses (createCallResponsesRequest) iq get Quabedor_CallResponses  responses ns:requests         result responses {response id jid time outdated=true|false}*
 * call request seen (createCallRequestAck) iq set Quabedor_CallRequest_Ack  requests ns:requests {request id} result
 * buzz (createBuzz)                        message type=headline to=jid  body  x ns:buzz type              incoming: message type=headline  x ns:buzz id type (kind)
 * buzz read (createReadReceipt)            message to=D  read ns:receipt id                                incoming: message  read ns:receipt jid (the reader)
 * buddy status (createBuddyList)           iq get Quabedor_Buddies  buddies ns:status {buddy name}+       result buddies {buddy name {text: status}}*
 * status text                              incoming: message  status ns:status {text}
 * profile get (createProfileRequest)       iq get Quabedor_ProfileSettings_Get | Quabedor_ProfileWizard_Get result profile {FIELD text}* / error item-not-found (10)
 *                                          | Quabedor_OtherProfile[FromSearch|FromRequest|FromChatRoom]
 *                                          profile ns:profile jid
 * profile set (createProfile)              iq set Quabedor_Profile_Set  profile ns:profile mode {FIELD text}* result
 * contact search (createContactSearch)     iq get Quabedor_Search  search ns:search {name, set rsm {max,       result search [status] {item jid name}* set rsm {first index, count}
 *                                          after?}}                                                       / error item-not-found (10)
 * SMS invite (createSmsInvites)            iq set Quabedor_Invite  invite ns:invite name lang {phone}+      result / error {text}
 * languages (createLanguagesRequest)       iq get Quabedor_Invite_Lang (Quabedor_Invite_Lang_PL for 14)     result languages {language code {text: name}}*
 *                                          languages ns:invite
 * backup start (createBackupStart)         iq set Quabedor_Backup_Start  backup ns:backup                   result = "send the phone book"
 * backup (createContactsUpload)            iq set Quabedor_Backup  backup ns:backup {contact first last {phone type {text}}*}*  result / error
 * restore (createRestoreRequest)           iq get Quabedor_Restore  restore ns:backup                       result restore {contact first last {phone type {text}}*}*
 * file list (createFileListRequest)        iq get Quabedor_Files  files ns:file                             result files {file name size time sender {text: description}}*
 * file offer (createFileOffer)             iq set Quabedor_File_Offer  file ns:file action=offer from to    result file request status=accepted
 *                                          name size request {text: description}
 * file transfer (createFileTransfer)       iq set Quabedor_File_Transfer  file ns:file action=transfer      result file request status=ready|pending|sent
 *                                          from to request
 * file download (createFileDownload)       iq get Quabedor_File_Download  file ns:file action=download name result file url
 * file delete (createFileDelete)           iq set Quabedor_File_Delete  file ns:file action=delete name    result
 * file data (createFileData)               iq set Quabedor_File_Data  file ns:file action=data from to      result file request status=pending|sent
 *                                          request index {text: Base64 chunk}
 * file notices                             incoming message  file ns:file action=received|saved [status=error] name time sender {text}
 * </pre>
 * Error replies carry the standard error element (type, condition, text); {@link #getErrorCode}
 * maps the condition to a small number, {@link #getLegacyErrorCode} gives the legacy numeric code.
 */
public class CallErrorCodes {

    /**
     * Every service namespace below is built on this prefix, so changing it changes every service
     * request and every reader that matches on those namespaces.
     */
    private static final String NS_BASE = "urn:talkwave.example:";

    private static final String NS_CALL = NS_BASE + "call";

    private static final String NS_GROUPCHAT = NS_BASE + "groupchat";

    private static final String NS_ROOMS = NS_BASE + "rooms";

    private static final String NS_ACCOUNT = NS_BASE + "account";

    private static final String NS_CLIENT = NS_BASE + "client";

    private static final String NS_ROSTER_VERSION = NS_BASE + "rosterver";

    private static final String NS_MESSAGES = NS_BASE + "messages";

    private static final String NS_REQUESTS = NS_BASE + "requests";

    private static final String NS_RECEIPT = NS_BASE + "receipt";

    private static final String NS_STATUS = NS_BASE + "status";

    private static final String NS_PROFILE = NS_BASE + "profile";

    private static final String NS_SEARCH = NS_BASE + "search";

    private static final String NS_INVITE = NS_BASE + "invite";

    private static final String NS_BACKUP = NS_BASE + "backup";

    private static final String NS_FILE = NS_BASE + "file";

    private static final String NS_AUTH = "jabber:iq:auth";

    private static final String NS_REGISTER = "jabber:iq:register";

    private static final String NS_ROSTER = "jabber:iq:roster";

    private static final String NS_ROSTERX = "http://jabber.org/protocol/rosterx";

    private static final String NS_MUC = "http://jabber.org/protocol/muc";

    private static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";

    private static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";

    private static final String NS_DATA = "jabber:x:data";

    private static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";

    private static final String NS_VCARD = "vcard-temp";

    private static final String NS_PRIVACY = "jabber:iq:privacy";

    private static final String NS_PING = "urn:xmpp:ping";

    private static final String NS_RSM = "http://jabber.org/protocol/rsm";

    /** Error conditions; the index is the number returned by getErrorCode. */
    private static final String[] CONDITIONS = { null, "bad-request", "service-unavailable", "internal-server-error",
            "feature-not-implemented", "not-acceptable", "registration-required", "not-authorized", "conflict",
            "forbidden", "item-not-found", "not-allowed", "jid-malformed", "remote-server-not-found",
            "recipient-unavailable", "resource-constraint", "gone", "redirect", "payment-required",
            "remote-server-timeout", "subscription-required", "undefined-condition", "unexpected-request" };

    /** Legacy numeric codes of the conditions above, same order. */
    private static final int[] LEGACY_CODES = { 0, 400, 503, 500, 501, 406, 407, 401, 409, 403, 404, 405, 400, 404,
            404, 500, 302, 302, 402, 504, 407, 500, 400 };

    /** Error types; the index is the number returned by getErrorType. */
    private static final String[] ERROR_TYPES = { null, "cancel", "continue", "modify", "auth", "wait" };

    /** 1: long element and feature names, 2: short ones (reported with the client version). */
    private static int mode = 1;

    private CallErrorCodes() {
    }

    /**
     * Selects long (1) or short (2) feature names; the choice is reported to the server with the
     * client version.
     */
    public static void setMode(int newMode) {
        // Any value other than 2 is reported as long names by createVersion; the field is static,
        // so the choice holds for every later caller.
        mode = newMode;
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    private static IqStanza iq(int type, String id, String to) {
        // Type codes as used in this class: 1 get, 2 set, 3 result, 4 error (see isResultType and
        // isFileError).
        IqStanza iq = new IqStanza(type);

        // A null id leaves the stanza with whatever id it was constructed with; createGroupCall
        // builds its id on that one.
        if (id != null) {
            iq.setId(id);
        }

        // Without a to attribute the iq is handled by the server of the own account, as XMPP
        // defines.
        if (to != null) {
            iq.setTo(to);
        }

        return iq;
    }

    private static Response element(String name, String xmlns) {
        Response r = new Response(name);

        // With a null namespace no xmlns attribute is written, so in the XML the element takes its
        // parent's default namespace.
        if (xmlns != null) {
            r.setAttribute("xmlns", xmlns);
        }

        return r;
    }

    /** Adds a child with the given text (nothing for null) and returns it. */
    private static Response addText(Response parent, String name, String text) {
        // Null text adds no child and returns null, so callers that use the result must check it
        // (createContactsUpload does); an empty string still adds an empty element.
        if (text == null) {
            return null;
        }

        Response child = new Response(name);
        child.setText(text);
        return parent.addChild(child);
    }

    /** The first child with the given name and namespace, or null. */
    private static Response payload(Response stanza, String name, String xmlns) {
        // Null-safe, so readers can chain lookups on a stanza that lacks the outer element.
        if (stanza == null) {
            return null;
        }

        return stanza.getChild(name, xmlns);
    }

    private static boolean hasId(Response stanza, String id) {
        // The id argument must not be null; a stanza without an id never matches.
        return (stanza != null) && id.equals(stanza.getId());
    }

    private static boolean isResultType(IqStanza iq) {
        // Only type 3 counts; an error answer (4) with the same id does not.
        return (iq != null) && (iq.getType() == 3);
    }

    private static String domain() {
        return QuabedorController.getServerDomain();
    }

    private static String roomJid(String room) {
        // Any '@' marks the name as a full room jid, which is used unchanged; a plain name such as
        // "lounge" becomes "lounge@conference." followed by the server domain.
        if (room.indexOf('@') != -1) {
            return room;
        }

        return room + "@conference." + domain();
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }

        // Cuts at the first '/', e.g. "a@b/c" gives "a@b"; a jid without a resource is returned
        // unchanged.
        int idx = jid.indexOf('/');
        return (idx == -1) ? jid : jid.substring(0, idx);
    }

    private static String node(String jid) {
        if (jid == null) {
            return null;
        }

        int idx = jid.indexOf('@');
        return (idx == -1) ? bare(jid) : jid.substring(0, idx);
    }

    private static String resource(String jid) {
        if (jid == null) {
            return null;
        }

        int idx = jid.indexOf('/');
        return (idx == -1) ? null : jid.substring(idx + 1);
    }

    private static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }

        // Surrounding spaces are trimmed first, so " 42 " gives 42; null or non-numeric text gives
        // the default instead of throwing.
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isTrue(String s) {
        // Accepts "true" in any case and "1", with spaces trimmed; "yes" or "on" count as false.
        return (s != null) && (s.trim().toLowerCase().equals("true") || s.trim().equals("1"));
    }

    /** All children with the given name. */
    private static Vector children(Response parent, String name) {
        Vector v = new Vector();

        // Only direct children are searched and their namespace is not checked; a null parent
        // gives an empty Vector, never null.
        if (parent != null) {
            Vector all = parent.getChildren();

            for (int i = 0; i < all.size(); i++) {
                Response child = (Response) all.elementAt(i);

                if (child.getName().equals(name)) {
                    v.addElement(child);
                }
            }
        }

        return v;
    }

    private static String text(Response r) {
        if (r == null) {
            return null;
        }

        // Trimmed, so readers see "" for whitespace-only text but null when the element or its
        // text is missing.
        String t = r.getText();
        return (t == null) ? null : t.trim();
    }

    // ------------------------------------------------------------------------------------------
    // errors
    // ------------------------------------------------------------------------------------------

    private static Response errorOf(Response stanza) {
        return (stanza == null) ? null : stanza.getChild("error");
    }

    /**
     * The error condition as a number (index in CONDITIONS: 2 service-unavailable,
     * 6 registration-required, 7 not-authorized, 8 conflict, 9 forbidden, 10 item-not-found,
     * 11 not-allowed, 12 jid-malformed ...); a legacy code attribute is mapped when no condition
     * element is given; 0 for none.
     */
    public static int getErrorCode(Response stanza) {
        // A stanza without an error element gives 0, so 0 can be tested as "no error".
        Response error = errorOf(stanza);

        if (error == null) {
            return 0;
        }

        Vector all = error.getChildren();

        for (int i = 0; i < all.size(); i++) {
            Response child = (Response) all.elementAt(i);

            // Starts at 1 because index 0 is null. The first child naming a known condition wins;
            // the text child and unknown elements are skipped. The returned index is compared by
            // callers (7, 8, 10), so CONDITIONS must keep its order and LEGACY_CODES must stay
            // index-aligned with it.
            for (int c = 1; c < CONDITIONS.length; c++) {
                if (CONDITIONS[c].equals(child.getName())) {
                    return c;
                }
            }
        }

        // A missing or non-numeric code gives 0, which no entry from index 1 on matches, so the
        // result is then 0.
        int legacy = parseInt(error.getAttribute("code"), 0);

        // Several conditions share a legacy code and the lowest index wins: 404 gives 10
        // (item-not-found), 400 gives 1, 302 gives 16, 407 gives 6.
        for (int c = 1; c < LEGACY_CODES.length; c++) {
            if (LEGACY_CODES[c] == legacy) {
                return c;
            }
        }

        return 0;
    }

    /**
     * The error type as a number: 1 cancel, 2 continue, 3 modify, 4 auth, 5 wait; 0 for none.
     */
    public static int getErrorType(Response stanza) {
        Response error = errorOf(stanza);

        if (error != null) {
            String type = error.getAttribute("type");

            // A missing type attribute matches no entry and yields 0.
            for (int i = 1; i < ERROR_TYPES.length; i++) {
                if (ERROR_TYPES[i].equals(type)) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * The legacy numeric error code (e.g. 406): the code attribute, or the code of the condition;
     * 0 for none.
     */
    public static int getLegacyErrorCode(Response stanza) {
        Response error = errorOf(stanza);

        if (error == null) {
            return 0;
        }

        // The attribute wins when it parses to a non-zero number; "0" or non-numeric text falls
        // back to the condition.
        int legacy = parseInt(error.getAttribute("code"), 0);

        if (legacy != 0) {
            return legacy;
        }

        // The code of the condition, e.g. conflict (8) gives 409; index 0 maps to 0, so a bare
        // error element gives 0.
        return LEGACY_CODES[getErrorCode(stanza)];
    }

    /**
     * The human-readable error text, or null.
     */
    public static String getErrorText(Response stanza) {
        Response error = errorOf(stanza);

        if (error == null) {
            return null;
        }

        // The text child is tried first; an empty one is treated like a missing one.
        String t = text(error.getChild("text"));

        if (t == null || t.length() == 0) {
            // legacy errors carry the text directly
            t = text(error);
        }

        // Empty text is reported as null, so callers need only one check.
        return (t == null || t.length() == 0) ? null : t;
    }

    // ------------------------------------------------------------------------------------------
    // builders: standard requests
    // ------------------------------------------------------------------------------------------

    /**
     * Legacy login (jabber:iq:auth) with resource.
     */
    public static IqStanza createLogin(String user, String password, String resource) {
        // Type 2 is a set; the fixed id is how isLogin and isSessionStart recognise the answer. A
        // null user, password or resource leaves that field out.
        IqStanza iq = iq(2, "Quabedor_Login", null);
        Response query = iq.addChild(element("query", NS_AUTH));
        addText(query, "username", user);
        addText(query, "password", password);
        addText(query, "resource", resource);
        return iq;
    }

    /**
     * In-band registration of a new account (jabber:iq:register); the email is optional.
     */
    public static IqStanza createRegistration(String user, String password, String email) {
        IqStanza iq = iq(2, "Quabedor_Register", null);
        Response query = iq.addChild(element("query", NS_REGISTER));
        addText(query, "username", user);
        addText(query, "password", password);

        // An empty email is treated like none, so no empty email element is sent.
        if (email != null && email.length() > 0) {
            addText(query, "email", email);
        }

        return iq;
    }

    public static IqStanza createRosterRequest() {
        // The answer and later pushes are both recognised by isRoster through the query payload,
        // not by this id.
        IqStanza iq = iq(1, "Quabedor_Roster", null);
        iq.addChild(element("query", NS_ROSTER));
        return iq;
    }

    private static Response rosterItem(String jid, String name, int subscription, String[] groups) {
        Response item = new Response("item");
        item.setAttribute("jid", jid);

        // Subscription 4 is the removal: only jid and subscription=remove are written, and name
        // and groups are dropped even when given.
        if (subscription == 4) {
            item.setAttribute("subscription", "remove");
            return item;
        }

        // Empty names and groups are skipped, so "" cannot be used to clear a name or a group.
        if (name != null && name.length() > 0) {
            item.setAttribute("name", name);
        }

        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                if (groups[i] != null && groups[i].length() > 0) {
                    addText(item, "group", groups[i]);
                }
            }
        }

        return item;
    }

    /**
     * Roster set of one item: adds, renames or regroups it; subscription 4 removes it.
     */
    public static IqStanza createRosterItem(String jid, String name, int subscription, String[] groups) {
        IqStanza iq = iq(2, "Quabedor_Roster_Set", null);
        Response query = iq.addChild(element("query", NS_ROSTER));
        // The id Quabedor_Roster_Set is shared with createBulkContacts, so the answers of the two
        // cannot be told apart by id.
        query.addChild(rosterItem(jid, name, subscription, groups));
        return iq;
    }

    /**
     * Roster set of several items (group changes).
     */
    public static IqStanza createBulkContacts(String[] jids, String[] names, String[][] groups) {
        IqStanza iq = iq(2, "Quabedor_Roster_Set", null);
        Response query = iq.addChild(element("query", NS_ROSTER));

        // jids must not be null. names and groups may be null or shorter; missing entries give an
        // item without name or groups. Subscription 0 never removes.
        for (int i = 0; i < jids.length; i++) {
            String name = (names != null && i < names.length) ? names[i] : null;
            String[] g = (groups != null && i < groups.length) ? groups[i] : null;
            query.addChild(rosterItem(jids[i], name, 0, g));
        }

        return iq;
    }

    /**
     * Presence. Type codes as in PresenceStanza (2 available, 3 unavailable, 5 subscribe,
     * 6 unsubscribe, 7 subscribed, 8 unsubscribed); show 0 online, 2 away, 4 busy. An available
     * presence carries the priority and the capability list (QuabedorController.statusText) as
     * status.
     */
    public static PresenceStanza createPresence(int type, String to, String priority, int show) {
        PresenceStanza p = new PresenceStanza(type);

        if (to != null) {
            p.setTo(to);
        }

        // Only an available presence (2) carries show, priority and the capability status; every
        // other type is sent without them.
        if (type == 2) {
            p.setShow(show);

            if (priority != null) {
                p.setPriority(priority);
            }

            // Read when the presence is built, so a later change of the status text needs a new
            // presence.
            if (QuabedorController.statusText != null) {
                p.setStatus(QuabedorController.statusText);
            }
        }

        return p;
    }

    /**
     * Presence probe for a contact.
     */
    public static PresenceStanza createPresenceQuery(String jid) {
        PresenceStanza p = new PresenceStanza(4);
        p.setTo(jid);
        return p;
    }

    /**
     * Presence of the given type name ("subscribed", "unavailable", ...; null or "available" for
     * an available presence) to the jid.
     */
    public static Response createPresenceType(String jid, String type) {
        PresenceStanza p = new PresenceStanza(2);
        p.setTo(jid);

        // Any other name is written as the type attribute unchecked; null and "available" keep the
        // stanza as built with code 2.
        if (type != null && !type.equals("available")) {
            p.setAttribute("type", type);
        }

        return p;
    }

    /**
     * Roster item exchange (XEP-0144): suggests the contacts to another user.
     */
    public static IqStanza createRosterExchange(Contact2[] items, Contact2 to) {
        // to must not be null; the iq is addressed to the contact, not to the server.
        IqStanza iq = iq(2, "Quabedor_RosterX", to.getAddress());
        Response x = iq.addChild(element("query", NS_ROSTERX));

        // Every item gets action add together with its name and groups; items must not hold null
        // entries.
        for (int i = 0; i < items.length; i++) {
            Response item = rosterItem(items[i].jid, items[i].name, 0, items[i].groups);
            item.setAttribute("action", "add");
            x.addChild(item);
        }

        return iq;
    }

    /**
     * Joins a group chat (groupChat true: the service's ad-hoc group chat, answered by an iq
     * result, see isGroupChatCreated) or a chat room (MUC join presence, with the password if
     * one is given).
     */
    public static Response createJoin(String room, String nick, boolean groupChat, String password) {
        // The group chat iq goes to the conference service itself and carries the room name as
        // given, without roomJid.
        if (groupChat) {
            IqStanza iq = iq(2, "Quabedor_GroupChat", "conference." + domain());
            Response g = iq.addChild(element("groupchat", NS_GROUPCHAT));
            g.setAttribute("room", room);
            g.setAttribute("nick", nick);
            return iq;
        }

        PresenceStanza p = new PresenceStanza(2);
        // The nick becomes the resource of the room jid, which is how a MUC join is addressed.
        p.setTo(roomJid(room) + "/" + nick);
        Response x = p.addChild(element("x", NS_MUC));
        // A null password adds nothing and leaves an empty muc element, which still marks the
        // presence as a room join; hasPassword reads this element back from an error presence.
        addText(x, "password", password);
        return p;
    }

    /**
     * Leaves a chat room.
     */
    public static PresenceStanza createGroupLeave(String room) {
        PresenceStanza p = new PresenceStanza(3);
        p.setTo(roomJid(room));
        return p;
    }

    /**
     * Invites users (jids; a bare name gets the server domain) to a group chat room (MUC
     * mediated invitation).
     */
    public static Message createRoomInvites(String[] names, String room) {
        Message m = new Message(roomJid(room), null);
        Response x = m.addChild(element("x", NS_MUC_USER));

        for (int i = 0; i < names.length; i++) {
            Response invite = x.addChild(new Response("invite"));
            String jid = names[i];

            // Only a bare name is completed, and with the server domain rather than the conference
            // one: "bob" becomes "bob@" followed by the domain.
            if (jid.indexOf('@') == -1) {
                jid = jid + "@" + domain();
            }

            invite.setAttribute("to", jid);
        }

        return m;
    }

    /**
     * Room information (occupants) before joining a room.
     */
    public static IqStanza createRoomInfoRequest(String room) {
        IqStanza iq = iq(1, "Quabedor_RoomInfo", roomJid(room));
        iq.addChild(element("query", NS_DISCO_ITEMS));
        return iq;
    }

    /**
     * The user list of a room.
     */
    public static IqStanza createRoomUsersRequest(String room) {
        IqStanza iq = iq(1, "Quabedor_RoomUsers", roomJid(room));
        iq.addChild(element("query", NS_DISCO_ITEMS));
        return iq;
    }

    /**
     * Configures a room just created: without a password it is accepted as an instant room,
     * with one it is made password protected.
     */
    public static IqStanza createRoomConfig(String ownJid, String room, String password) {
        // An empty password is not a secret: it takes the configure id but submits an empty form.
        boolean secret = (password != null) && (password.length() > 0);
        // null: the controller's instant-room unlock (answered as created); else the screen's configure step
        IqStanza iq = iq(2, (password != null) ? "Quabedor_Room_Config" : "Quabedor_Room_Create", roomJid(room));
        Response query = iq.addChild(element("query", NS_MUC_OWNER));
        Response x = query.addChild(element("x", NS_DATA));
        x.setAttribute("type", "submit");

        // Without fields the submit form is empty, which under the MUC standard accepts the
        // default configuration and unlocks the room as it is.
        if (secret) {
            // FORM_TYPE comes first, as data forms require; the next two fields turn protection on
            // and set the secret.
            addField(x, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
            addField(x, "muc#roomconfig_passwordprotectedroom", "1");
            addField(x, "muc#roomconfig_roomsecret", password);
        }

        return iq;
    }

    private static void addField(Response x, String var, String value) {
        Response field = x.addChild(new Response("field"));
        field.setAttribute("var", var);
        // A null value leaves the field without a value element.
        addText(field, "value", value);
    }

    /**
     * The services (communities) of the server.
     */
    public static IqStanza createServiceListRequest() {
        // Disco items of the server domain; isBlockList recognises the answer by this id.
        IqStanza iq = iq(1, "Quabedor_Services", domain());
        iq.addChild(element("query", NS_DISCO_ITEMS));
        return iq;
    }

    /**
     * Registers with a gateway (community).
     */
    public static IqStanza createGatewayRegistration(String gateway, String user, String password) {
        // gateway is the jid of the service. The register namespace is the same as for sign-up but
        // the id differs, so isRegistration ignores this answer.
        IqStanza iq = iq(2, "Quabedor_Gateway_Register", gateway);
        Response query = iq.addChild(element("query", NS_REGISTER));
        addText(query, "username", user);
        addText(query, "password", password);
        return iq;
    }

    /**
     * Cancels the registration with a gateway.
     */
    public static IqStanza createGatewayRemoval(String gateway) {
        IqStanza iq = iq(2, "Quabedor_Gateway_Unregister", gateway);
        Response query = iq.addChild(element("query", NS_REGISTER));
        // The empty remove element is the whole request; no credentials are sent.
        query.addChild(new Response("remove"));
        return iq;
    }

    /**
     * Asks a gateway whether (and under which name) the user is registered.
     */
    public static IqStanza createGatewayQuery(String gateway) {
        IqStanza iq = iq(1, "Quabedor_Gateway_Query", gateway);
        iq.addChild(element("query", NS_REGISTER));
        return iq;
    }

    /**
     * The vCard of a contact (for the avatar); the own user name is not needed by the request.
     */
    public static IqStanza createAvatarRequest(String jid, String ownUser) {
        // The resource is cut off, so the vCard is asked of the account, not of one of its
        // connections.
        IqStanza iq = iq(1, "Quabedor_Avatar", bare(jid));
        iq.addChild(element("vCard", NS_VCARD));
        return iq;
    }

    public static IqStanza createPrivacyListRequest() {
        IqStanza iq = iq(1, "Quabedor_Privacy", null);
        iq.addChild(element("query", NS_PRIVACY));
        return iq;
    }

    /**
     * Connection check: a ping to the server.
     */
    public static IqStanza createPing() {
        IqStanza iq = iq(1, "Quabedor_Ping", domain());
        iq.addChild(element("ping", NS_PING));
        return iq;
    }

    /**
     * The empty result answering a server query (ping).
     */
    public static IqStanza createQueryResult(String to, String id) {
        // The id must be the one of the query being answered and to must be its sender; no payload
        // is added.
        IqStanza iq = iq(3, id, to);
        return iq;
    }

    // ------------------------------------------------------------------------------------------
    // builders: service requests
    // ------------------------------------------------------------------------------------------

    private static IqStanza service(int type, String id, String to, String name, String xmlns) {
        IqStanza iq = iq(type, id, to);
        // The payload becomes the first child, which first() relies on.
        iq.addChild(element(name, xmlns));
        return iq;
    }

    /** The payload element of an outgoing iq built by service(). */
    private static Response first(IqStanza iq) {
        // Valid only for iqs built by service(): an iq without children throws
        // ArrayIndexOutOfBoundsException here.
        return (Response) iq.getChildren().elementAt(0);
    }

    private static void addParties(Response parent, String[] jids, String[] types) {
        if (jids == null) {
            return;
        }

        for (int i = 0; i < jids.length; i++) {
            Response party = parent.addChild(new Response("party"));
            party.setAttribute("jid", jids[i]);

            // types may be null or shorter than jids; a party without a matching entry gets no
            // type attribute.
            if (types != null && i < types.length && types[i] != null) {
                party.setAttribute("type", types[i]);
            }
        }
    }

    /**
     * Call set-up to one target; the type is the target's protocol, "tel" for a phone number or
     * "voicemail".
     */
    public static IqStanza createServiceRequest(String target, String type, String ownJid) {
        // One-element arrays, so a single call uses the same dial format and id scheme as a group
        // call.
        return createGroupCall(new String[] {target }, new String[] {type }, ownJid);
    }

    /**
     * Call set-up to several targets (group call).
     */
    public static IqStanza createGroupCall(String[] targets, String[] types, String ownJid) {
        // The null id keeps the stanza's own id, which the next step prefixes; the result starts
        // with "Quabedor_Call_", as isCallSetup expects.
        IqStanza iq = service(2, null, domain(), "dial", NS_CALL);
        // each set-up gets its own id; a cancel of this call (createCallResponse) carries it
        iq.setId("Quabedor_Call_" + iq.getId());
        Response dial = first(iq);
        dial.setAttribute("from", ownJid);
        addParties(dial, targets, types);
        return iq;
    }

    /**
     * Answer to a call: action "accept", "reject" or "cancel" for the call with the given id,
     * from the given parties (jid and module).
     */
    public static IqStanza createCallResponse(String[] from, String peer, String source, String callId, String action,
            String[] modules) {
        // The iq carries the call's id instead of a fixed one, so the server can match the answer
        // to the call; a null callId leaves the stanza's own id.
        IqStanza iq = service(2, callId, domain(), "call", NS_CALL);
        Response call = first(iq);
        call.setAttribute("action", action);

        if (peer != null) {
            call.setAttribute("peer", peer);
        }

        if (source != null) {
            call.setAttribute("source", source);
        }

        // The modules go out as the type attribute of each party, index by index.
        addParties(call, from, modules);
        return iq;
    }

    /**
     * Room search on the conference service, a page of max rooms from offset.
     */
    public static IqStanza createRoomSearch(String search, int max, int offset, boolean hidePrivate) {
        IqStanza iq = service(1, "Quabedor_Rooms", "conference." + domain(), "rooms", NS_ROOMS);
        Response rooms = first(iq);

        // An empty search is left out rather than sent as an empty attribute.
        if (search != null && search.length() > 0) {
            rooms.setAttribute("search", search);
        }

        // max and offset are sent in decimal; offset 20 with max 10 asks for the third page.
        rooms.setAttribute("max", String.valueOf(max));
        rooms.setAttribute("offset", String.valueOf(offset));
        rooms.setAttribute("hideprivate", hidePrivate ? "true" : "false");
        return iq;
    }

    /**
     * The account settings (e.g. allowbuzz) of the user.
     */
    public static IqStanza createSettingsRequest(String ownJid) {
        IqStanza iq = service(1, "Quabedor_Settings_Get", null, "settings", NS_ACCOUNT);
        first(iq).setAttribute("jid", ownJid);
        return iq;
    }

    /**
     * Sets one account setting, e.g. allowbuzz = "True".
     */
    public static IqStanza createSetting(String field, String value) {
        IqStanza iq = service(2, "Quabedor_Settings_Set", null, "settings", NS_ACCOUNT);
        // The field name becomes the element name, so it must be a valid XML name such as
        // "allowbuzz".
        addText(first(iq), field, value);
        return iq;
    }

    /**
     * Gets ("get") or sets ("set") the registered phone number; an empty number removes it. The
     * email is not used by any caller; the country is the code chosen from the country list.
     */
    public static IqStanza createPhoneNumber(String action, String number, String email, String country) {
        // Any action other than "set" builds a get.
        boolean set = "set".equals(action);
        IqStanza iq = service(set ? 2 : 1, set ? "Quabedor_Phone_Set" : "Quabedor_Phone_Get", null, "phone", NS_ACCOUNT);
        Response phone = first(iq);

        if (set) {
            // On a set the number attribute is always present and null is sent as "", which
            // removes the number; a get sends no number.
            phone.setAttribute("number", (number == null) ? "" : number);
        }

        if (email != null) {
            phone.setAttribute("email", email);
        }

        if (country != null) {
            phone.setAttribute("country", country);
        }

        return iq;
    }

    /**
     * The countries of a continent ("AFR", "ANT", "ASI", "EUR", "NAM", "OCE", "SAM").
     */
    public static IqStanza createCountriesRequest(String continent) {
        IqStanza iq = service(1, "Quabedor_Countries", null, "countries", NS_ACCOUNT);
        first(iq).setAttribute("continent", continent);
        return iq;
    }

    /**
     * Asks the server to put the international prefix of the country before the number.
     */
    public static IqStanza createPrefixRequest(String country, String number) {
        IqStanza iq = service(1, "Quabedor_Prefix", null, "prefix", NS_ACCOUNT);
        Response prefix = first(iq);
        // Both attributes are always sent, "" for null.
        prefix.setAttribute("country", (country == null) ? "" : country);
        prefix.setAttribute("number", (number == null) ? "" : number);
        return iq;
    }

    /**
     * The email setting.
     */
    public static IqStanza createEmailRequest() {
        return service(1, "Quabedor_Email_Get", null, "email", NS_ACCOUNT);
    }

    /**
     * Sets the email of the user.
     */
    public static IqStanza createEmail(String user, String email) {
        IqStanza iq = service(2, "Quabedor_Email_Set", null, "email", NS_ACCOUNT);
        Response e = first(iq);
        e.setAttribute("user", user);
        // The email is element text, stored unescaped and escaped when the stanza is written.
        e.setText(email);
        return iq;
    }

    /**
     * The call credit balance of the call account.
     */
    public static IqStanza createCreditsRequest() {
        return service(1, "Quabedor_Credits", null, "credits", NS_ACCOUNT);
    }

    /**
     * Reports the client version and device; the answer tells whether an update exists.
     */
    public static IqStanza createVersion(String version, String build, String manufacturer, String model) {
        IqStanza iq = service(1, "Quabedor_Version", null, "client", NS_CLIENT);
        Response client = first(iq);
        client.setAttribute("version", version);
        client.setAttribute("build", build);

        if (manufacturer != null) {
            client.setAttribute("manufacturer", manufacturer);
        }

        if (model != null) {
            client.setAttribute("model", model);
        }

        // Only mode 2 reports short names; every other value reports long ones.
        client.setAttribute("names", (mode == 2) ? "short" : "long");
        return iq;
    }

    /**
     * Asks whether the server uses the short feature names of the named variant (e.g. "nm1").
     */
    public static IqStanza createNamesRequest(String feature) {
        IqStanza iq = service(1, "Quabedor_Names", null, "names", NS_CLIENT);
        first(iq).setAttribute("feature", feature);
        return iq;
    }

    /**
     * Reports the highest id and the count of the server messages the phone stores, and the
     * display of the device.
     */
    public static IqStanza createReport(String domain, int maxId, int count, Display display,
            Vector pending) {
        // Sent to the domain passed in, not to domain().
        IqStanza iq = service(2, "Quabedor_Report", domain, "report", NS_CLIENT);
        Response report = first(iq);
        report.setAttribute("maxid", String.valueOf(maxId));
        report.setAttribute("count", String.valueOf(count));

        // Without a display both colour attributes are left out; pending reports only the number
        // of elements in the Vector.
        if (display != null) {
            report.setAttribute("color", display.isColor() ? "true" : "false");
            report.setAttribute("colors", String.valueOf(display.numColors()));
        }

        report.setAttribute("pending", String.valueOf((pending == null) ? 0 : pending.size()));
        return iq;
    }

    /**
     * The roster version, compared with the stored one to decide whether the stored contacts
     * can be used.
     */
    public static IqStanza createRosterVersionRequest() {
        return service(1, "Quabedor_RosterVersion", null, "roster", NS_ROSTER_VERSION);
    }

    /**
     * The server messages.
     */
    public static IqStanza createServerMessagesRequest() {
        return service(1, "Quabedor_Messages", null, "messages", NS_MESSAGES);
    }

    /**
     * The pending call and chat requests of other users.
     */
    public static IqStanza createCallRequestsRequest() {
        return service(1, "Quabedor_CallRequests", null, "requests", NS_REQUESTS);
    }

    /**
     * The answers to the user's own call requests.
     */
    public static IqStanza createCallResponsesRequest() {
        return service(1, "Quabedor_CallResponses", null, "responses", NS_REQUESTS);
    }

    /**
     * Marks a call request as seen.
     */
    public static IqStanza createCallRequestAck(String requestId) {
        IqStanza iq = service(2, "Quabedor_CallRequest_Ack", null, "requests", NS_REQUESTS);
        Response request = first(iq).addChild(new Response("request"));
        request.setAttribute("id", requestId);
        return iq;
    }

    /**
     * Sends a buzz of the given kind ("call", "chat", ...) with a text to a contact.
     */
    public static Message createBuzz(String to, String text, String kind) {
        Message m = new Message(to, text);
        // Type 6 goes out as headline (see the table); the buzz namespace is built from NS_BASE
        // here.
        m.setType(6);
        Response x = m.addChild(element("x", NS_BASE + "buzz"));

        if (kind != null) {
            x.setAttribute("type", kind);
        }

        return m;
    }

    /**
     * Tells the server that the buzz with the given id has been read.
     */
    public static Message createReadReceipt(String buzzId) {
        // Addressed to the server domain, not to the buzz sender; only the id names the buzz.
        Message m = new Message(domain(), null);
        Response read = m.addChild(element("read", NS_RECEIPT));
        read.setAttribute("id", buzzId);
        return m;
    }

    /**
     * The status texts of several buddies.
     */
    public static IqStanza createBuddyList(String[] names) {
        IqStanza iq = service(1, "Quabedor_Buddies", null, "buddies", NS_STATUS);
        Response buddies = first(iq);

        // names must not be null; one buddy element per name, in order.
        for (int i = 0; i < names.length; i++) {
            Response buddy = buddies.addChild(new Response("buddy"));
            buddy.setAttribute("name", names[i]);
        }

        return iq;
    }

    /**
     * A profile: the own one (ids Quabedor_ProfileSettings_Get for type 6, Quabedor_ProfileWizard_Get
     * for type 7) or another user's (Quabedor_OtherProfileFromSearch for 2, ...FromRequest for 3,
     * ...FromChatRoom for 4, Quabedor_OtherProfile otherwise).
     */
    public static IqStanza createProfileRequest(String jid, boolean own, int type) {
        String id;

        // The type is tested before own: types 2, 3, 4, 6 and 7 pick their id whatever own says;
        // own decides only for other types.
        if (type == 6) {
            id = "Quabedor_ProfileSettings_Get";
        } else if (type == 7) {
            id = "Quabedor_ProfileWizard_Get";
        } else if (type == 2) {
            id = "Quabedor_OtherProfileFromSearch";
        } else if (type == 3) {
            id = "Quabedor_OtherProfileFromRequest";
        } else if (type == 4) {
            id = "Quabedor_OtherProfileFromChatRoom";
        } else if (own) {
            id = "Quabedor_ProfileSettings_Get";
        } else {
            id = "Quabedor_OtherProfile";
        }

        IqStanza iq = service(1, id, null, "profile", NS_PROFILE);
        // The bare jid is sent, so a jid with a resource asks for the same profile.
        first(iq).setAttribute("jid", bare(jid));
        return iq;
    }

    /**
     * Contact search by name, one page of 10; mode 1 asks for the page after the given name.
     */
    public static IqStanza createContactSearch(String name, int mode, String after) {
        // mode here is the parameter, not the static names mode.
        IqStanza iq = service(1, "Quabedor_Search", null, "search", NS_SEARCH);
        Response search = first(iq);
        // The name element is always present, "" for null.
        addText(search, "name", (name == null) ? "" : name);
        Response set = search.addChild(element("set", NS_RSM));
        // The page size is fixed at 10; getPageInfo and getResultCode read the page position from
        // the answer.
        addText(set, "max", "10");

        // Only mode 1 with a non-null after asks for a later page; anything else asks for the
        // first page.
        if (mode == 1 && after != null) {
            addText(set, "after", after);
        }

        return iq;
    }

    /**
     * Free SMS invitations to the phone numbers, signed with the name, in the language.
     */
    public static IqStanza createSmsInvites(String name, String[] phones, String lang) {
        IqStanza iq = service(2, "Quabedor_Invite", null, "invite", NS_INVITE);
        Response invite = first(iq);

        if (name != null) {
            invite.setAttribute("name", name);
        }

        if (lang != null) {
            invite.setAttribute("lang", lang);
        }

        // phones must not be null; null entries are skipped.
        for (int i = 0; i < phones.length; i++) {
            addText(invite, "phone", phones[i]);
        }

        return iq;
    }

    /**
     * The invitation languages; the invite screen mode 14 gets the id Quabedor_Invite_Lang_PL,
     * others Quabedor_Invite_Lang, so that the answer returns to the right screen.
     */
    public static IqStanza createLanguagesRequest(int inviteMode) {
        return service(1, (inviteMode == 14) ? "Quabedor_Invite_Lang_PL" : "Quabedor_Invite_Lang", null, "languages",
                NS_INVITE);
    }

    /**
     * Starts a phone book backup; the result asks for the phone book (createContactsUpload).
     */
    public static IqStanza createBackupStart() {
        return service(2, "Quabedor_Backup_Start", null, "backup", NS_BACKUP);
    }

    /**
     * The phone book backup.
     */
    public static IqStanza createRestoreRequest() {
        return service(1, "Quabedor_Restore", null, "restore", NS_BACKUP);
    }

    /**
     * The files in the online file store.
     */
    public static IqStanza createFileListRequest() {
        return service(1, "Quabedor_Files", null, "files", NS_FILE);
    }

    private static IqStanza fileRequest(int type, String id, String action) {
        // All file requests share the file payload and differ only in action and id; isFileAnswer
        // matches their answers through the id prefix Quabedor_File_.
        IqStanza iq = service(type, id, null, "file", NS_FILE);
        first(iq).setAttribute("action", action);
        return iq;
    }

    /**
     * Offers a file to a contact; the request id comes back in the answers.
     */
    public static IqStanza createFileOffer(String ownJid, String to, String name, String size, String description,
            String requestId) {
        IqStanza iq = fileRequest(2, "Quabedor_File_Offer", "offer");
        Response file = first(iq);
        file.setAttribute("from", ownJid);
        file.setAttribute("to", to);
        file.setAttribute("name", name);
        file.setAttribute("size", size);
        file.setAttribute("request", requestId);
        file.setText(description);
        return iq;
    }

    /**
     * Starts the transfer of an accepted file offer.
     */
    public static IqStanza createFileTransfer(String ownJid, String to, String requestId) {
        IqStanza iq = fileRequest(2, "Quabedor_File_Transfer", "transfer");
        Response file = first(iq);
        file.setAttribute("from", ownJid);
        file.setAttribute("to", to);
        file.setAttribute("request", requestId);
        return iq;
    }

    /**
     * One Base64 chunk of the file being uploaded in the transfer with this request id (the
     * upload worker, ContactSyncThread); the server answers "pending" when it wants the next one
     * and "sent" once it has the whole file.
     */
    public static IqStanza createFileData(String ownJid, String to, String requestId, int index, String data) {
        IqStanza iq = fileRequest(2, "Quabedor_File_Data", "data");
        Response file = first(iq);
        file.setAttribute("from", ownJid);
        file.setAttribute("to", to);
        file.setAttribute("request", requestId);
        // The chunk index is sent in decimal and names the chunk carried as text.
        file.setAttribute("index", String.valueOf(index));
        file.setText(data);
        return iq;
    }

    /**
     * The download address of a stored file.
     */
    public static IqStanza createFileDownload(String name) {
        IqStanza iq = fileRequest(1, "Quabedor_File_Download", "download");
        first(iq).setAttribute("name", name);
        return iq;
    }

    /**
     * Deletes a stored file.
     */
    public static IqStanza createFileDelete(String name) {
        IqStanza iq = fileRequest(2, "Quabedor_File_Delete", "delete");
        first(iq).setAttribute("name", name);
        return iq;
    }

    // ------------------------------------------------------------------------------------------
    // readers: session, roster, presence, messages
    // ------------------------------------------------------------------------------------------

    /**
     * A server query the client answers with an empty result (ping).
     */
    public static boolean isServerQuery(IqStanza iq) {
        // iq must not be null; only a get with a ping payload matches, so a ping result is never
        // answered again.
        return (iq.getType() == 1) && (payload(iq, "ping", NS_PING) != null);
    }

    /**
     * A top-level stream:features element.
     */
    public static boolean isFeatureInfo(Response element) {
        // Stanza types are excluded first, so an iq, message or presence never counts as a
        // features element.
        if (element == null || element instanceof IqStanza || element instanceof Message
                || element instanceof PresenceStanza) {
            return false;
        }

        // Both the prefixed and the plain name are accepted, depending on how the parser reports
        // the stream prefix.
        return element.getName().equals("stream:features") || element.getName().equals("features");
    }

    /**
     * The names of the advertised features (the child elements), and the names of the
     * mechanisms or methods listed inside them.
     */
    public static String[] getFeatures(Response features) {
        Vector names = new Vector();
        Vector all = features.getChildren();

        // features must not be null. Starttls plus mechanisms holding PLAIN and DIGEST-MD5 give
        // {"starttls", "mechanisms", "PLAIN", "DIGEST-MD5"}; empty inner texts are skipped.
        for (int i = 0; i < all.size(); i++) {
            Response child = (Response) all.elementAt(i);
            names.addElement(child.getName());
            Vector inner = child.getChildren();

            for (int j = 0; j < inner.size(); j++) {
                String t = text((Response) inner.elementAt(j));

                if (t != null && t.length() > 0) {
                    names.addElement(t);
                }
            }
        }

        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    private static Response namesElement(Response element) {
        if (element == null) {
            return null;
        }

        // Accepts the names element itself or a stanza carrying it.
        if (element.getName().equals("names") && NS_CLIENT.equals(element.getAttribute("xmlns"))) {
            return element;
        }

        return payload(element, "names", NS_CLIENT);
    }

    /**
     * The answer to the names probe (createNamesRequest).
     */
    public static boolean isNamesResult(Response element) {
        return namesElement(element) != null;
    }

    public static boolean usesShortNames(Response element) {
        Response names = namesElement(element);
        // "true" in any case or "1" means short names; a missing attribute means long ones.
        return (names != null) && isTrue(names.getAttribute("short"));
    }

    public static boolean isLogin(IqStanza iq) {
        // Matched by id or by the auth query, so an auth query counts even under another id.
        return hasId(iq, "Quabedor_Login") || (payload(iq, "query", NS_AUTH) != null);
    }

    /**
     * The successful login result: the session is established.
     */
    public static boolean isSessionStart(IqStanza iq) {
        // Only a result starts the session; an error answer to the login is still isLogin.
        return isResultType(iq) && isLogin(iq);
    }

    /**
     * The answer to the sign-up (not to a gateway registration).
     */
    public static boolean isRegistration(IqStanza iq) {
        // Id only: a gateway registration uses the same register namespace under another id and
        // must not match.
        return hasId(iq, "Quabedor_Register");
    }

    public static boolean isRoster(IqStanza iq) {
        // Payload only, so both the answer to createRosterRequest and pushes (iq set) match.
        return payload(iq, "query", NS_ROSTER) != null;
    }

    public static boolean isRosterVersion(IqStanza iq) {
        return hasId(iq, "Quabedor_RosterVersion") || (payload(iq, "roster", NS_ROSTER_VERSION) != null);
    }

    public static String getRosterVersion(IqStanza iq) {
        Response roster = payload(iq, "roster", NS_ROSTER_VERSION);
        return (roster == null) ? null : roster.getAttribute("version");
    }

    private static Response exchangeOf(Response stanza) {
        Response x = payload(stanza, "query", NS_ROSTERX);
        // query is tried before x; either element is accepted.
        return (x != null) ? x : payload(stanza, "x", NS_ROSTERX);
    }

    /**
     * Roster item exchange (XEP-0144) in an iq.
     */
    public static boolean hasExchangeItems(IqStanza iq) {
        return exchangeOf(iq) != null;
    }

    /**
     * The items (elements) of a roster item exchange in an iq.
     */
    public static Vector getExchangeItems(IqStanza iq) {
        return children(exchangeOf(iq), "item");
    }

    /**
     * Roster item exchange (XEP-0144) in a message.
     */
    public static boolean hasMessageItems(Message message) {
        return exchangeOf(message) != null;
    }

    public static Vector getMessageItems(Message message) {
        return children(exchangeOf(message), "item");
    }

    /**
     * A status text sent in a message.
     */
    public static boolean isStatusUpdate(Message message) {
        return payload(message, "status", NS_STATUS) != null;
    }

    public static String getStatusText(Message message) {
        Response status = payload(message, "status", NS_STATUS);
        // An empty status element gives "", not null, so a cleared status differs from no status.
        return (status == null) ? null : ((status.getText() == null) ? "" : status.getText());
    }

    /**
     * A notice that a contact has read the user's buzz.
     */
    public static boolean isReadReceipt(Message message) {
        return payload(message, "read", NS_RECEIPT) != null;
    }

    /**
     * The reader of the buzz: the jid attribute, or the bare sender.
     */
    public static String getReceiptJid(Message message) {
        Response read = payload(message, "read", NS_RECEIPT);

        if (read == null) {
            return null;
        }

        String jid = read.getAttribute("jid");
        // Without a jid attribute the sender's bare jid is taken as the reader.
        return (jid != null) ? jid : bare(message.getFrom());
    }

    private static Response inviteOf(Message message) {
        Response x = payload(message, "x", NS_MUC_USER);
        // Only the first invite element is read.
        return (x == null) ? null : x.getChild("invite");
    }

    /**
     * A mediated invitation to a group chat room.
     */
    public static boolean isGroupInvite(Message message) {
        return inviteOf(message) != null;
    }

    /**
     * The room jid (room@conference.domain) of an invitation.
     */
    public static String getInviteRoom(Message message) {
        // The room relays the invite, so the sender is the room; its resource is dropped.
        return bare(message.getFrom());
    }

    /**
     * The jid of the user who sent an invitation (the room only relays it).
     */
    public static String getInviter(Message message) {
        Response invite = inviteOf(message);
        return (invite == null) ? null : bare(invite.getAttribute("from"));
    }

    /**
     * The room id (the room name) of an invitation or of a group chat message.
     */
    public static String getRoomId(Message message) {
        return node(message.getFrom());
    }

    private static Response mucUserOf(PresenceStanza presence) {
        return payload(presence, "x", NS_MUC_USER);
    }

    /**
     * A presence from a chat room (MUC).
     */
    public static boolean isRoomPresence(PresenceStanza presence) {
        // Either MUC namespace marks a room presence.
        if (mucUserOf(presence) != null || payload(presence, "x", NS_MUC) != null) {
            return true;
        }

        // An error presence from a room may carry neither element, so the conference part of the
        // sender decides.
        String from = presence.getFrom();
        return (from != null) && (from.indexOf("@conference.") != -1);
    }

    /**
     * The room name of a room presence.
     */
    public static String getRoomName(PresenceStanza presence) {
        return node(presence.getFrom());
    }

    /**
     * The first MUC status code other than 110 (self-presence) (201: room created), -1 for none.
     */
    public static int getStatusCode(PresenceStanza presence) {
        // A missing muc#user element gives an empty list and -1. Non-numeric codes read as -1 and
        // are skipped; codes 110 and 201 give 201, 110 alone gives -1.
        Vector statuses = children(mucUserOf(presence), "status");

        for (int i = 0; i < statuses.size(); i++) {
            int code = parseInt(((Response) statuses.elementAt(i)).getAttribute("code"), -1);

            // 110 only marks the user's own presence; the codes that matter (201) come with it
            if (code != -1 && code != 110) {
                return code;
            }
        }

        return -1;
    }

    /**
     * Whether the (error) presence carries the password the user sent with the join.
     */
    public static boolean hasPassword(PresenceStanza presence) {
        Response x = payload(presence, "x", NS_MUC);
        // Only the presence of the password element is checked, not its value.
        return (x != null) && (x.getChild("password") != null);
    }

    public static boolean isVCard(IqStanza iq) {
        // Avatar answers are excluded, so a vCard goes either to the avatar path or to this one,
        // never both.
        return !isAvatarResult(iq) && (payload(iq, "vCard", NS_VCARD) != null);
    }

    public static boolean isAvatarResult(IqStanza iq) {
        return hasId(iq, "Quabedor_Avatar");
    }

    // ------------------------------------------------------------------------------------------
    // readers: calls
    // ------------------------------------------------------------------------------------------

    /** The call element (incoming call, call answer) or the dial element (set-up answer). */
    private static Response callOf(Response stanza) {
        Response call = payload(stanza, "call", NS_CALL);
        // call is tried before dial, so a stanza carrying both reads the call element.
        return (call != null) ? call : payload(stanza, "dial", NS_CALL);
    }

    private static String callAttribute(Response stanza, String name) {
        Response call = callOf(stanza);
        return (call == null) ? null : call.getAttribute(name);
    }

    /**
     * An incoming call request.
     */
    public static boolean isCallRequest(IqStanza iq) {
        // iq must not be null. The action is not checked: a set carrying accept or cancel also
        // matches, and isCallResponse tells those apart.
        return (iq.getType() == 2) && (payload(iq, "call", NS_CALL) != null);
    }

    /**
     * An answer to a call (accept, reject or cancel), from the peer or echoed.
     */
    public static boolean isCallResponse(IqStanza iq) {
        Response call = payload(iq, "call", NS_CALL);
        // A missing action also counts as an answer; only action request is excluded, and the iq
        // type is not checked.
        return (call != null) && !"request".equals(call.getAttribute("action"));
    }

    /**
     * The answer to a call set-up (createServiceRequest, createGroupCall).
     */
    public static boolean isCallSetup(IqStanza iq) {
        String id = iq.getId();
        // The prefix covers every set-up id built by createGroupCall; a dial payload matches even
        // without it.
        return ((id != null) && id.startsWith("Quabedor_Call_")) || (payload(iq, "dial", NS_CALL) != null);
    }

    /**
     * "request", "accept", "reject" or "cancel".
     */
    public static String getCallAction(IqStanza iq) {
        return callAttribute(iq, "action");
    }

    public static String getCallPeer(IqStanza iq) {
        return callAttribute(iq, "peer");
    }

    /**
     * Where the call comes from, e.g. "widget".
     */
    public static String getCallSource(IqStanza iq) {
        return callAttribute(iq, "source");
    }

    /**
     * The number to dial, null if none.
     */
    public static String getCallNumber(IqStanza iq) {
        String number = callAttribute(iq, "number");
        // An empty number is reported as null.
        return (number == null || number.length() == 0) ? null : number;
    }

    /**
     * The user the call is placed for (a jid or a number).
     */
    public static String getCallUser(IqStanza iq) {
        return callAttribute(iq, "user");
    }

    /**
     * The module that handles the call (sent back with a cancel).
     */
    public static String getCallModule(IqStanza iq) {
        return callAttribute(iq, "module");
    }

    public static boolean isVoiceCall(IqStanza iq) {
        // "true" in any case or "1" means yes; a missing attribute or call element means no, as
        // for callback and noaccesspoint.
        return isTrue(callAttribute(iq, "voice"));
    }

    public static boolean isCallback(IqStanza iq) {
        return isTrue(callAttribute(iq, "callback"));
    }

    /**
     * No local voice access point: the call is charged as an international one.
     */
    public static boolean isNoLocalAccessPoint(IqStanza iq) {
        return isTrue(callAttribute(iq, "noaccesspoint"));
    }

    /**
     * The answer to the group chat creation / join.
     */
    public static boolean isGroupChatCreated(IqStanza iq) {
        return hasId(iq, "Quabedor_GroupChat") || (payload(iq, "groupchat", NS_GROUPCHAT) != null);
    }

    /**
     * The room (its name) the service made for a group chat, from the creation answer; null if none.
     */
    public static String getGroupChatRoom(IqStanza iq) {
        Response g = payload(iq, "groupchat", NS_GROUPCHAT);
        // node() keeps only the part before '@', so a full room jid and a plain room name give the
        // same result.
        return (g == null) ? null : node(g.getAttribute("room"));
    }

    // ------------------------------------------------------------------------------------------
    // readers: rooms
    // ------------------------------------------------------------------------------------------

    public static boolean isRoomInfo(IqStanza iq) {
        // Id only: the room users answer carries the same disco query under another id and does
        // not match.
        return hasId(iq, "Quabedor_RoomInfo");
    }

    /**
     * The room user list (loadRoomUsers).
     */
    public static boolean isRoomUsersResult(IqStanza iq) {
        return hasId(iq, "Quabedor_RoomUsers");
    }

    /**
     * The nicknames of the occupants listed in a room's disco#items answer, null if none.
     */
    public static String[] getRoomMembers(IqStanza iq) {
        Vector items = children(payload(iq, "query", NS_DISCO_ITEMS), "item");

        // Null rather than an empty array when the room lists no items.
        if (items.size() == 0) {
            return null;
        }

        String[] names = new String[items.size()];

        for (int i = 0; i < names.length; i++) {
            Response item = (Response) items.elementAt(i);
            String nick = item.getAttribute("name");

            if (nick == null) {
                nick = resource(item.getAttribute("jid"));
            }

            names[i] = nick;
        }

        return names;
    }

    public static boolean isRoomCreatedResult(IqStanza iq) {
        return hasId(iq, "Quabedor_Room_Create");
    }

    public static boolean isRoomConfiguredResult(IqStanza iq) {
        return hasId(iq, "Quabedor_Room_Config");
    }

    public static boolean isRoomListResult(IqStanza iq) {
        return hasId(iq, "Quabedor_Rooms") || (payload(iq, "rooms", NS_ROOMS) != null);
    }

    /**
     * One attribute of all rooms found: 1 name, 2 occupants, 3 capacity, 4 locked; null if no
     * rooms were found.
     */
    public static String[] getRoomAttribute(IqStanza iq, int which) {
        Vector rooms = children(payload(iq, "rooms", NS_ROOMS), "room");

        if (rooms.size() == 0) {
            return null;
        }

        // which must be 1 to 4: 0 looks up a null attribute name and higher values throw
        // ArrayIndexOutOfBoundsException.
        String[] names = { null, "name", "occupants", "capacity", "locked" };
        String[] values = new String[rooms.size()];

        for (int i = 0; i < values.length; i++) {
            String value = ((Response) rooms.elementAt(i)).getAttribute(names[which]);

            if (value == null) {
                // A missing locked attribute reads "false"; other missing attributes read "".
                value = (which == 4) ? "false" : "";
            }

            values[i] = value;
        }

        return values;
    }

    /**
     * The number of rooms matching the search.
     */
    public static int getRoomCount(IqStanza iq) {
        Response rooms = payload(iq, "rooms", NS_ROOMS);
        // The total attribute wins; without a parsable one the rooms on this page are counted, so
        // 7 room elements give 7.
        return (rooms == null) ? 0 : parseInt(rooms.getAttribute("total"), children(rooms, "room").size());
    }

    // ------------------------------------------------------------------------------------------
    // readers: account, client
    // ------------------------------------------------------------------------------------------

    /**
     * Answers QuabedorController handles whichever screen is listening.
     */
    public static boolean isServerResponse(IqStanza iq) {
        // Each check matches by id or payload; a new answer meant for the listening screen needs
        // its check added here.
        return isRoomInfo(iq) || isSmsInvite(iq) || isLanguageList(iq) || isServerMessages(iq) || isCallRequests(iq)
                || isCallResponses(iq) || isCredits(iq) || isProfileGet(iq) || isProfileSave(iq) || isOtherProfile(iq);
    }

    /**
     * The answer to an account setting change.
     */
    public static boolean isSettingSaved(IqStanza iq) {
        return hasId(iq, "Quabedor_Settings_Set");
    }

    public static boolean isBuzzSettingsResponse(IqStanza iq) {
        return hasId(iq, "Quabedor_Settings_Get");
    }

    /**
     * A setting of the settings answer, "True"/"true" meaning true.
     */
    public static boolean getBooleanField(IqStanza iq, String field) {
        Response settings = payload(iq, "settings", NS_ACCOUNT);
        // "True", "true" and "1" read as true; a missing field or settings element reads as false.
        return (settings != null) && isTrue(settings.getChildText(field));
    }

    /**
     * The answer to a phone number get or set.
     */
    public static boolean isPhoneNumber(IqStanza iq) {
        // Answers to both the get and the set match.
        return hasId(iq, "Quabedor_Phone_Get") || hasId(iq, "Quabedor_Phone_Set")
                || (payload(iq, "phone", NS_ACCOUNT) != null);
    }

    /**
     * The registered phone number, "" or null for none.
     */
    public static String getPhoneNumber(IqStanza iq) {
        Response phone = payload(iq, "phone", NS_ACCOUNT);

        if (phone == null) {
            return null;
        }

        String number = phone.getAttribute("number");
        // The attribute wins even when empty; only without it is the trimmed element text used.
        return (number != null) ? number : text(phone);
    }

    /**
     * The answer to the country list or to the prefix request.
     */
    public static boolean isPhoneList(IqStanza iq) {
        return hasId(iq, "Quabedor_Countries") || hasId(iq, "Quabedor_Prefix")
                || (payload(iq, "countries", NS_ACCOUNT) != null) || (payload(iq, "prefix", NS_ACCOUNT) != null);
    }

    /**
     * Adds the names and codes of the listed countries to the two vectors.
     */
    public static void loadCountries(IqStanza iq, Vector names, Vector codes) {
        // names and codes grow together, one element each per country, so equal indices belong
        // together; a missing code adds null.
        Vector countries = children(payload(iq, "countries", NS_ACCOUNT), "country");

        for (int i = 0; i < countries.size(); i++) {
            Response country = (Response) countries.elementAt(i);
            String name = country.getAttribute("name");

            // The name comes from the attribute, otherwise from the trimmed text.
            if (name == null) {
                name = text(country);
            }

            names.addElement(name);
            codes.addElement(country.getAttribute("code"));
        }
    }

    /**
     * The number with its international prefix, "" or null if the number was not recognised.
     */
    public static String parseInternationalPrefix(IqStanza iq) {
        // Trimmed text; a missing prefix element gives null.
        return text(payload(iq, "prefix", NS_ACCOUNT));
    }

    public static boolean isEmailResponse(IqStanza iq) {
        return hasId(iq, "Quabedor_Email_Get");
    }

    public static String getEmail(IqStanza iq) {
        return text(payload(iq, "email", NS_ACCOUNT));
    }

    /**
     * The answer to an email change.
     */
    public static boolean isEmailResult(IqStanza iq) {
        return hasId(iq, "Quabedor_Email_Set");
    }

    public static boolean isCredits(IqStanza iq) {
        return hasId(iq, "Quabedor_Credits") || (payload(iq, "credits", NS_ACCOUNT) != null);
    }

    /**
     * The credit balance, -1 if none is given.
     */
    public static int getCredits(IqStanza iq) {
        // A missing element or non-numeric text gives -1.
        return parseInt(text(payload(iq, "credits", NS_ACCOUNT)), -1);
    }

    /**
     * The answer to the version report (without an update the version is up to date).
     */
    public static boolean isUpdate(IqStanza iq) {
        // Matches every version answer, with or without an update; getVersion then tells whether
        // one exists.
        return hasId(iq, "Quabedor_Version") || (payload(iq, "client", NS_CLIENT) != null);
    }

    private static Response updateOf(IqStanza iq) {
        Response client = payload(iq, "client", NS_CLIENT);
        return (client == null) ? null : client.getChild("update");
    }

    /**
     * The version of the available update, null if there is none.
     */
    public static String getVersion(IqStanza iq) {
        Response update = updateOf(iq);
        return (update == null) ? null : update.getAttribute("version");
    }

    /**
     * The download address of the available update, null if there is none.
     */
    public static String getUpdateUrl(IqStanza iq) {
        Response update = updateOf(iq);
        return (update == null) ? null : update.getAttribute("url");
    }

    /**
     * The answer to the service list: the enabled communities.
     */
    public static boolean isBlockList(IqStanza iq) {
        // Id only, so other disco answers do not match.
        return hasId(iq, "Quabedor_Services");
    }

    /**
     * The jids of the enabled communities (e.g. "msn.talkwave.example").
     */
    public static Vector getBlockList(IqStanza iq) {
        Vector items = children(payload(iq, "query", NS_DISCO_ITEMS), "item");
        Vector jids = new Vector();

        for (int i = 0; i < items.size(); i++) {
            String jid = ((Response) items.elementAt(i)).getAttribute("jid");

            // Items without a jid are skipped.
            if (jid != null) {
                jids.addElement(jid);
            }
        }

        return jids;
    }

    /**
     * The answer to a gateway registration, unregistration or registration query.
     */
    public static boolean isRegistrationResult(IqStanza iq) {
        String id = iq.getId();
        // The prefix covers the register, unregister and query ids of the gateway requests.
        return (id != null) && id.startsWith("Quabedor_Gateway_");
    }

    public static boolean isAlreadyRegistered(IqStanza iq) {
        Response query = payload(iq, "query", NS_REGISTER);
        // Only the presence of the registered element counts, not its content.
        return (query != null) && (query.getChild("registered") != null);
    }

    /**
     * The registered user name under the given tag ("username", or "user" for MSN).
     */
    public static String extractUsername(IqStanza iq, String tag) {
        Response query = payload(iq, "query", NS_REGISTER);
        return (query == null) ? null : text(query.getChild(tag));
    }

    public static boolean isSmsInvite(IqStanza iq) {
        return hasId(iq, "Quabedor_Invite");
    }

    public static boolean isLanguageList(IqStanza iq) {
        // Both ids built by createLanguagesRequest match.
        return hasId(iq, "Quabedor_Invite_Lang") || hasId(iq, "Quabedor_Invite_Lang_PL");
    }

    /**
     * The invitation languages, each a String[] {code, name}.
     */
    public static Vector getLanguages(IqStanza iq) {
        Vector items = children(payload(iq, "languages", NS_INVITE), "language");
        Vector languages = new Vector();

        for (int i = 0; i < items.size(); i++) {
            Response language = (Response) items.elementAt(i);
            String name = text(language);

            // The text is preferred, with a name attribute as fallback; the code may be null.
            if (name == null || name.length() == 0) {
                name = language.getAttribute("name");
            }

            languages.addElement(new String[] {language.getAttribute("code"), name });
        }

        return languages;
    }

    // ------------------------------------------------------------------------------------------
    // readers: profiles, search
    // ------------------------------------------------------------------------------------------

    /**
     * The answer to the own profile request.
     */
    public static boolean isProfileGet(IqStanza iq) {
        return hasId(iq, "Quabedor_ProfileSettings_Get") || hasId(iq, "Quabedor_ProfileWizard_Get");
    }

    public static boolean isProfileSave(IqStanza iq) {
        return hasId(iq, "Quabedor_Profile_Set");
    }

    /**
     * The answer to another user's profile request.
     */
    public static boolean isOtherProfile(IqStanza iq) {
        String id = iq.getId();
        // The prefix covers all four ids built by createProfileRequest for other users.
        return (id != null) && id.startsWith("Quabedor_OtherProfile");
    }

    /**
     * The answer to a contact search (result or error), also when pushed.
     */
    public static boolean isSearchResult(IqStanza iq) {
        // The payload also matches pushed results that do not carry the search id.
        return hasId(iq, "Quabedor_Search") || (payload(iq, "search", NS_SEARCH) != null);
    }

    private static Response rsmOf(Response query) {
        return payload(query, "set", NS_RSM);
    }

    /**
     * The result status of a search page: the status attribute if given, otherwise 0 when more
     * results follow and 1 for the last page.
     */
    public static int getResultCode(Response query, int count) {
        if (query == null) {
            // No search element counts as the last page.
            return 1;
        }

        // A parsable status attribute wins over the page count.
        int status = parseInt(query.getAttribute("status"), -1);

        if (status != -1) {
            return status;
        }

        int[] page = getPageInfo(query);
        // first counts from 1, so first - 1 results precede this page: first 11, count 10, total
        // 25 gives 20 < 25, so 0 (more); first 21, count 5 gives 25, so 1. Without a set the total
        // is 0 and the result is 1.
        return ((page[0] - 1) + count < page[1]) ? 0 : 1;
    }

    /**
     * {index of the first result on this page (counted from 1), total number of results}.
     */
    public static int[] getPageInfo(Response query) {
        Response set = rsmOf(query);
        int first = 1;
        int total = 0;

        if (set != null) {
            Response firstItem = set.getChild("first");

            if (firstItem != null) {
                // The RSM index counts from 0, hence the +1; a missing index gives 1.
                first = parseInt(firstItem.getAttribute("index"), 0) + 1;
            }

            // A missing or non-numeric count gives a total of 0.
            total = parseInt(set.getChildText("count"), 0);
        }

        return new int[] {first, total };
    }

    // ------------------------------------------------------------------------------------------
    // readers: server messages, call requests
    // ------------------------------------------------------------------------------------------

    public static boolean isServerMessages(IqStanza iq) {
        return hasId(iq, "Quabedor_Messages") || (payload(iq, "messages", NS_MESSAGES) != null);
    }

    public static boolean isCallRequests(IqStanza iq) {
        // A requests payload counts unless the id is the acknowledgement's, which is built with
        // the same element.
        return hasId(iq, "Quabedor_CallRequests") || (payload(iq, "requests", NS_REQUESTS) != null
                && !hasId(iq, "Quabedor_CallRequest_Ack"));
    }

    public static boolean isCallResponses(IqStanza iq) {
        return hasId(iq, "Quabedor_CallResponses") || (payload(iq, "responses", NS_REQUESTS) != null);
    }

    private static Response callRequest(IqStanza iq, int index) {
        Vector requests = children(payload(iq, "requests", NS_REQUESTS), "request");
        // An index out of range gives null, so the getters below then return null.
        return (index >= 0 && index < requests.size()) ? (Response) requests.elementAt(index) : null;
    }

    /**
     * The message of the index-th call request.
     */
    public static String getCallMessage(IqStanza iq, int index) {
        return text(callRequest(iq, index));
    }

    /**
     * The kind ("call", "chat", ...) of the index-th call request.
     */
    public static String getCallType(IqStanza iq, int index) {
        Response request = callRequest(iq, index);
        return (request == null) ? null : request.getAttribute("type");
    }

    // ------------------------------------------------------------------------------------------
    // readers: files, backup
    // ------------------------------------------------------------------------------------------

    private static Response fileOf(Response stanza) {
        return payload(stanza, "file", NS_FILE);
    }

    private static String fileStatus(Response stanza) {
        Response file = fileOf(stanza);
        return (file == null) ? null : file.getAttribute("status");
    }

    /**
     * An answer about a file offer, transfer, download or deletion (handled by the file screen).
     */
    public static boolean isFileAnswer(IqStanza iq) {
        String id = iq.getId();
        // "Quabedor_Files" does not start with "Quabedor_File_", so the file list answer is not
        // matched here; isFileError checks it separately.
        return (fileOf(iq) != null) || ((id != null) && id.startsWith("Quabedor_File_"));
    }

    /**
     * A failed file operation: an error answer to a file request, or a file notice with
     * status "error".
     */
    public static boolean isFileError(Response stanza) {
        // A status of error counts for any stanza, message notices included.
        if ("error".equals(fileStatus(stanza))) {
            return true;
        }

        if (stanza instanceof IqStanza) {
            IqStanza iq = (IqStanza) stanza;
            // Type 4 is an error answer; only errors to file requests or to the file list count.
            return (iq.getType() == 4) && (isFileAnswer(iq) || isFileStoreResponse(iq));
        }

        return false;
    }

    public static boolean isFileOfferAccepted(IqStanza iq) {
        return "accepted".equals(fileStatus(iq));
    }

    public static boolean isTransferReady(IqStanza iq) {
        return "ready".equals(fileStatus(iq));
    }

    public static boolean isTransferPending(IqStanza iq) {
        return "pending".equals(fileStatus(iq));
    }

    public static boolean isFileSent(IqStanza iq) {
        return "sent".equals(fileStatus(iq));
    }

    /**
     * The request id a file answer refers to.
     */
    public static String getRequestId(IqStanza iq) {
        Response file = fileOf(iq);
        return (file == null) ? null : file.getAttribute("request");
    }

    /**
     * The answer to a download request: the address to fetch the file from.
     */
    public static boolean isFallbackUrl(IqStanza iq) {
        // Any file payload with a url attribute counts, whatever its action.
        return getFallbackUrl(iq) != null;
    }

    public static String getFallbackUrl(IqStanza iq) {
        Response file = fileOf(iq);
        return (file == null) ? null : file.getAttribute("url");
    }

    public static boolean isFileDeleted(IqStanza iq) {
        // Only a result counts; an error with the same id is left to isFileError.
        return isResultType(iq) && hasId(iq, "Quabedor_File_Delete");
    }

    public static boolean isFileStoreResponse(IqStanza iq) {
        return hasId(iq, "Quabedor_Files") || (payload(iq, "files", NS_FILE) != null);
    }

    /**
     * A notice that a contact has sent the user a file (stored in the online file store).
     */
    public static boolean isFileReceived(Message message) {
        Response file = fileOf(message);
        return (file != null) && "received".equals(file.getAttribute("action"));
    }

    /**
     * A notice about a file the user sent being saved by the recipient.
     */
    public static boolean isFileSaved(Message message) {
        Response file = fileOf(message);
        return (file != null) && "saved".equals(file.getAttribute("action"));
    }

    /**
     * {name, time, text, sender jid} of a file notice.
     */
    public static String[] getFileInfo(Message message) {
        Response file = fileOf(message);

        if (file == null) {
            // Without a file element all four entries are null.
            return new String[4];
        }

        String sender = file.getAttribute("sender");

        // Without a sender attribute the bare sender of the message is used.
        if (sender == null) {
            sender = bare(message.getFrom());
        }

        // a file sent without a description reads as an empty one
        String text = text(file);
        return new String[] {file.getAttribute("name"), file.getAttribute("time"), (text == null) ? "" : text, sender };
    }

    /**
     * The answer to the backup start: the server asks for the phone book.
     */
    public static boolean isBackupStarted(IqStanza iq) {
        // Only the result starts the backup; an error answer does not.
        return isResultType(iq) && hasId(iq, "Quabedor_Backup_Start");
    }

    public static boolean isBackupResponse(IqStanza iq) {
        // Both backup ids match, results and errors alike.
        return hasId(iq, "Quabedor_Backup") || hasId(iq, "Quabedor_Backup_Start");
    }

    public static boolean isRestoreResponse(IqStanza iq) {
        return hasId(iq, "Quabedor_Restore") || (payload(iq, "restore", NS_BACKUP) != null);
    }

    // ------------------------------------------------------------------------------------------
    // model objects
    // ------------------------------------------------------------------------------------------

    private static String[] groupsOf(Response item) {
        Vector groups = children(item, "group");

        // Null, not an empty array, when the item has no groups; a group element without text
        // gives a null entry.
        if (groups.size() == 0) {
            return null;
        }

        String[] names = new String[groups.size()];

        for (int i = 0; i < names.length; i++) {
            names[i] = text((Response) groups.elementAt(i));
        }

        return names;
    }

    private static Contact2 contactOf(Response item) {
        // ask and subscription are passed on as received, null when absent.
        return new Contact2(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("ask"),
                item.getAttribute("subscription"), 0, groupsOf(item));
    }

    /**
     * The contacts of a roster result or push.
     */
    public static Contact2[] getRosterItems(IqStanza iq) {
        Vector items = children(payload(iq, "query", NS_ROSTER), "item");
        // An empty array, not null, when the roster has no items, unlike most readers here.
        Contact2[] contacts = new Contact2[items.size()];

        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = contactOf((Response) items.elementAt(i));
        }

        return contacts;
    }

    /**
     * The contacts of the roster item exchange items with the given action ("add" when none is
     * given), null if there are none.
     */
    public static Contact2[] getItems(Vector items, String action) {
        Vector found = new Vector();

        for (int i = 0; i < items.size(); i++) {
            Response item = (Response) items.elementAt(i);
            String itemAction = item.getAttribute("action");

            // An item without an action counts as add, as the roster exchange standard defines.
            if (itemAction == null) {
                itemAction = "add";
            }

            // Items without a jid are skipped.
            if (itemAction.equals(action) && item.getAttribute("jid") != null) {
                Contact2 contact = new Contact2(item.getAttribute("jid"), item.getAttribute("name"), null, null, 0,
                        groupsOf(item));
                found.addElement(contact);
            }
        }

        // Null, not an empty array, when nothing matches.
        if (found.size() == 0) {
            return null;
        }

        Contact2[] contacts = new Contact2[found.size()];
        found.copyInto(contacts);
        return contacts;
    }

    /**
     * The profile of a profile answer; fields not given stay empty.
     */
    public static ProfileData getProfile(IqStanza iq) {
        Response p = payload(iq, "profile", NS_PROFILE);

        if (p == null) {
            // A missing profile element gives an empty profile rather than null.
            return new ProfileData();
        }

        return new ProfileData(p.getChildText("day"), p.getChildText("month"), p.getChildText("year"),
                p.getChildText("gender"), p.getChildText("country"), p.getChildText("region"), p.getChildText("city"));
    }

    /**
     * Saves the own profile (mode: the profile screen mode it was edited in).
     */
    public static IqStanza createProfile(ProfileData profile, int profileMode) {
        IqStanza iq = service(2, "Quabedor_Profile_Set", null, "profile", NS_PROFILE);
        Response p = first(iq);
        p.setAttribute("mode", String.valueOf(profileMode));
        // Null fields are left out rather than sent empty.
        addText(p, "day", profile.day);
        addText(p, "month", profile.month);
        addText(p, "year", profile.year);
        addText(p, "gender", profile.gender);
        addText(p, "country", profile.country);
        addText(p, "region", profile.region);
        addText(p, "city", profile.city);
        return iq;
    }

    /**
     * The users found by a contact search (SearchResult), null if the answer has no result list.
     */
    public static Vector getContacts(IqStanza iq) {
        Response search = payload(iq, "search", NS_SEARCH);

        // Null only without a search element; a search without items gives an empty Vector.
        if (search == null) {
            return null;
        }

        Vector items = children(search, "item");
        Vector results = new Vector();

        for (int i = 0; i < items.size(); i++) {
            Response item = (Response) items.elementAt(i);
            results.addElement(new SearchResult(item.getAttribute("jid"), item.getAttribute("name")));
        }

        return results;
    }

    /**
     * The files of the online file store (FileItem, with size, description and sender).
     */
    public static Vector getFiles(IqStanza iq) {
        Vector items = children(payload(iq, "files", NS_FILE), "file");
        Vector files = new Vector();

        for (int i = 0; i < items.size(); i++) {
            Response item = (Response) items.elementAt(i);
            long size = 0;

            // A missing or non-numeric size leaves 0.
            try {
                size = Long.parseLong(item.getAttribute("size"));
            } catch (Exception e) {
            }

            FileItem file = new FileItem(item.getAttribute("name"), false, null, size, text(item));
            file.sender = item.getAttribute("sender");
            files.addElement(file);
        }

        return files;
    }

    /**
     * The pending call requests: jid, time as stamp, the server id as extra; null if none.
     */
    public static ListItem[] getCallRequests(IqStanza iq) {
        return entries(children(payload(iq, "requests", NS_REQUESTS), "request"));
    }

    /**
     * The answers to the user's call requests: jid, time as stamp, the server id as extra,
     * outdated as read; null if none.
     */
    public static ListItem[] getCallResponses(IqStanza iq) {
        return entries(children(payload(iq, "responses", NS_REQUESTS), "response"));
    }

    private static ListItem[] entries(Vector items) {
        // Null, not an empty array, when there are no items.
        if (items.size() == 0) {
            return null;
        }

        ListItem[] entries = new ListItem[items.size()];

        for (int i = 0; i < entries.length; i++) {
            Response item = (Response) items.elementAt(i);
            // The jid is cut to its bare form; outdated is read with isTrue and is false when
            // absent, as on every request entry.
            entries[i] = new ListItem(0, bare(item.getAttribute("jid")), null, item.getAttribute("time"),
                    item.getAttribute("id"), isTrue(item.getAttribute("outdated")));
        }

        return entries;
    }

    /**
     * The server messages (CustomContent: id, revision, label, text).
     */
    public static Vector getServerMessages(IqStanza iq) {
        Vector items = children(payload(iq, "messages", NS_MESSAGES), "message");
        Vector messages = new Vector();

        for (int i = 0; i < items.size(); i++) {
            Response item = (Response) items.elementAt(i);
            // A missing or non-numeric id or revision gives 0.
            messages.addElement(new CustomContent(parseInt(item.getAttribute("id"), 0),
                    parseInt(item.getAttribute("revision"), 0), item.getAttribute("label"), text(item), null));
        }

        return messages;
    }

    /**
     * The phone book backup: one contact element per record, with its numbers and their types.
     */
    public static IqStanza createContactsUpload(ContactRecord[] records) {
        IqStanza iq = service(2, "Quabedor_Backup", null, "backup", NS_BACKUP);
        Response backup = first(iq);

        // records must not be null; first and last names may be null.
        for (int i = 0; i < records.length; i++) {
            Response contact = backup.addChild(new Response("contact"));
            contact.setAttribute("first", records[i].getFirstName());
            contact.setAttribute("last", records[i].getLastName());
            String[] numbers = records[i].getNumbers();
            int[] types = records[i].getNumberTypes();

            for (int j = 0; j < numbers.length; j++) {
                // Null numbers are skipped, and a type is written only when the type array reaches
                // this index.
                Response phone = addText(contact, "phone", numbers[j]);

                if (phone != null && j < types.length) {
                    phone.setAttribute("type", String.valueOf(types[j]));
                }
            }
        }

        return iq;
    }

    /**
     * The restored phone book, null if the answer holds none.
     */
    public static ContactRecord[] extractContacts(IqStanza iq) {
        Vector items = children(payload(iq, "restore", NS_BACKUP), "contact");

        // Null when the answer holds no contacts.
        if (items.size() == 0) {
            return null;
        }

        ContactRecord[] records = new ContactRecord[items.size()];

        for (int i = 0; i < records.length; i++) {
            Response contact = (Response) items.elementAt(i);
            Vector phones = children(contact, "phone");
            String[] numbers = new String[phones.size()];
            int[] types = new int[phones.size()];

            for (int j = 0; j < numbers.length; j++) {
                Response phone = (Response) phones.elementAt(j);
                numbers[j] = text(phone);
                // A missing or non-numeric type gives 0; numbers and types stay index-aligned.
                types[j] = parseInt(phone.getAttribute("type"), 0);
            }

            records[i] = new ContactRecord(contact.getAttribute("first"), contact.getAttribute("last"), numbers, types);
        }

        return records;
    }
}
