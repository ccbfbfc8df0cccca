/*
 * Builds and drives one screen whose items, soft-key labels and key handling all switch on the
 * integer mode. build sends each mode to a builder that adds items, updateCommands sets the left
 * and right labels, and onLeftKey, onRightKey and onFire act on the entered data through the
 * controller and its service connection. Some handlers change mode and rebuild, so one instance
 * can walk from network choice (2) to address entry (3) and back, or from a language list (13, 15)
 * back to an invitation form (12, 14). Contact lists are shown by position, so candidateContacts
 * or contacts must keep the order used to fill contactList until a selection is read. The static
 * selectedNetwork and enabledNetworks are shared by every instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ContactScreen shows contact information and subscription requests,
 * changes aliases, adds contacts, sends contacts to other users and
 * lets the user choose contacts for messages, chats, calls, invitations
 * and file transfers.
 */

public class ContactScreen extends BaseScreen implements ErrorListener, ScreenListener
{
    /**
     * Selects which items build creates, which labels updateCommands sets and how each key handler
     * reacts; handlers change it for multi-step flows, e.g. 2 to 3, 3 back to 2, and 13 or 15 back
     * to 12 or 14.
     */
    private int mode;
    /**
     * The contact the screen is about: the requester in mode 1, the one described in mode 4, the
     * one whose details are sent in mode 5, or the sender in mode 6.
     */
    private Contact2 contact;
    /**
     * Contacts passed in by the caller; modes 6, 10 and 11 list them in array order, and modes 6
     * and 11 map list positions straight back to this array.
     */
    private Contact2[] contacts;
    /**
     * Told onAction(1, returnIndex) after a subscription request is accepted or denied; may be
     * null, in which case goBack picks the next screen itself.
     */
    private ContactCallback resultListener;
    /**
     * Set once the roster exchange of mode 5 is sent, so that the callbacks of the following
     * dialog return to the main screen instead of only closing the dialog.
     */
    private boolean contactsSent;
    private LabeledTextField aliasField;
    private LabeledTextField addressField;
    /**
     * The contacts behind contactList, in the same order as its items, so selection flag i refers
     * to element i; stays null when nothing was loaded, and callers test that before building a
     * list.
     */
    private Vector candidateContacts;
    private ChoiceList contactList;
    private CheckBoxItem ownNetworkItem;
    private CheckBoxItem gtalkItem;
    private CheckBoxItem msnItem;
    private CheckBoxItem aimItem;
    private CheckBoxItem icqItem;
    private CheckBoxItem yahooItem;
    private CheckBoxItem skypeItem;
    private CheckBoxItem xmppItem;
    /**
     * Static, so the network chosen for mode 3 outlives rebuilds and is shared by all instances;
     * submitAddContact keeps the earlier value when no network item has focus.
     */
    private static String selectedNetwork;
    /**
     * Registered networks as last read by submitAddContact; every reader treats null like a list
     * without the network.
     */
    private static Vector enabledNetworks;
    /**
     * When true, goBack returns straight to the main screen instead of a delayed screen; not
     * consulted when a listener handles an incoming request.
     */
    private boolean directBack = false;
    /**
     * Mode-specific data: a String[] of recipients for mode 14, or a Vector of String[] pairs of
     * code at index 0 and name at index 1 for modes 13 and 15.
     */
    private Object payload;

    private LabeledTextField nameField;
    private LabeledTextField phoneField;
    /**
     * Code sent with SMS invitations; null until initDefaultLanguage runs or a language is picked
     * in mode 13 or 15, and kept across rebuilds so a chosen language is not reset.
     */
    private String languageCode;
    private String languageName;
    private CheckBoxItem otherLanguageLink;
    private ChoiceList languageList;
    /**
     * Phone and name typed before the language request, restored when the invitation form is built
     * again so the user does not retype them.
     */
    private String savedPhone;
    private String savedName;
    private CheckBoxItem profileItem;
    /**
     * Recipient numbers for mode 14, copied from payload once so they survive payload being
     * replaced by the language list.
     */
    private String[] recipients;
    /**
     * Handed to the listener and to showDelayedScreen by goBack; -1 means none was given, and
     * goBack then uses screen 8.
     */
    private int returnIndex = -1;

    public ContactScreen(int mode, Contact2 contact, ContactCallback listener) {
        this(mode, contact, null, listener);
    }

    public ContactScreen(int mode, Contact2 contact, ContactCallback listener, boolean directBack) {
        this(mode, contact, null, listener, directBack);
    }

    /**
     * Sets returnIndex after delegating, because the delegated constructors leave it at -1.
     */
    public ContactScreen(int mode, Contact2 contact, ContactCallback listener, int returnIndex) {
        this(mode, contact, listener);
        this.returnIndex = returnIndex;
    }

    public ContactScreen(int mode, Contact2 contact, Contact2[] contacts,
            ContactCallback listener) {
        this(mode, contact, contacts, listener, false);
    }

    /**
     * Every constructor except the payload one ends here; the chain fills in null contacts and
     * false for directBack where callers leave them out.
     */
    public ContactScreen(int mode, Contact2 contact, Contact2[] contacts,
            ContactCallback listener, boolean directBack) {
        this.mode = mode;
        this.contact = contact;
        this.contacts = contacts;
        this.resultListener = listener;
        this.directBack = directBack;
    }

    /**
     * For modes that work from payload alone; contact, contacts and the listener stay null, so
     * only builders that read none of them can run, such as the invitation and language screens.
     */
    public ContactScreen(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    /**
     * Gives a presence label only for subscription 3 or 1; e.g. subscription 3 with presence 2
     * gives "away", while subscription 2 gives "unknown" whatever the presence, as do presence
     * values outside 0 to 5.
     */
    private String contactStatusText() {
        String txt = "unknown";

        if (contact.subscription == 3
                || contact.subscription == 1) {
            // Status is only shown for these subscription types
            switch (contact.getPresenceType()) {
                case 0:
                    txt = "unknown";
                    break;
                case 1:
                    txt = "online";
                    break;
                case 2:
                    txt = "away";
                    break;
                case 3:
                    txt = "not available";
                    break;
                case 4:
                    txt = "do not disturb";
                    break;
                case 5:
                    txt = "offline";
                    break;
                default:
                    break;
            }
        }

        return txt;
    }

    /**
     * Uses the same subscription gate as contactStatusText, which reads the screen's contact
     * rather than the location, then takes the label from this location: types 2 and 7 decide by
     * show, e.g. type 7 with show 3 gives "not available" and show 0 gives "online", while type 3
     * gives "offline" and any other type "unknown".
     */
    private String locationStatusText(ContactLocation cl) {
        String txt = "unknown";
        if (contact.subscription == 3
                || contact.subscription == 1) {
            // Status is only shown for these subscription types
            switch (cl.presenceType) {
                case 2:
                case 7:
                    if (cl.show == 2) {
                        txt = "away";
                    }
                    else if (cl.show == 3) {
                        txt = "not available";
                    }
                    else if (cl.show == 4) {
                        txt = "do not disturb";
                    }
                    else {
                        txt = "online";
                    }
                    break;
                case 3:
                    txt = "offline";
                    break;
                default:
                    txt = "unknown";
                    break;
            }
        }

        return txt;
    }

    /**
     * Routes each mode to its builder and then sets the soft-key labels; a mode value not listed,
     * such as 16, adds no items but still runs updateCommands.
     */
    public void build() {
        if (mode == 1) {
            showSubscriptionRequest();
        } else if (mode == 2) {
            showAddContact();
        } else if (mode == 3) {
            submitAddContact();
        } else if (mode == 4) {
            showContactInfo();
        } else if (mode == 5) {
            showSendContacts();
        } else if (mode == 6) {
            showContactsReceived();
        } else if (mode == 7) {
            showChooseContactsForMessage();
        } else if (mode == 8) {
            showChooseContactsForChat();
        } else if (mode == 9) {
            showChooseContactsForCall();
        } else if (mode == 10) {
            showGroupChatParticipants();
        } else if (mode == 11) {
            showInviteToGroupChat();
        } else if (mode == 12) {
            showInviteFriend();
        } else if (mode == 13 ||
                mode == 15) {
            showLanguages();
        } else if (mode == 14) {
            showInviteFriends();
        } else if (mode == 17
            || mode == 18
            || mode == 19) {
            showChooseContactsForSend();
        }

        updateCommands();
    }

    /**
     * Shows the requester's jid and the request text; the profile link is added only for the own
     * network, and onFire checks the same network again before opening the profile.
     */
    private void showSubscriptionRequest() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Subscription"));
        WrappedTextItem wti = new WrappedTextItem(0, 20, 4,
                0, 2, 2, this, contact.jid, theme);
        addItem(wti);
        wti = new WrappedTextItem(0, 20, 4,
                0, 2, 2, this, "wants to add you to his/her contact list.", textStyle);
        addItem(wti);
        // Users of the own network get a link to their profile
        if (contact.network.equals("quabedor")) {
            this.profileItem = new CheckBoxItem(0, 20, 6,
                0, 4, 2, this, Font.getFont(textStyle.getFace(), Font.STYLE_UNDERLINED,
                        textStyle.getSize()),
                    null, null, null, "View user profile");
            profileItem.setLink(true);
            addItem(profileItem);
        }
    }

    private void showAddContact() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Add contact"));
        WrappedTextItem wti = new WrappedTextItem(0, 20, 4,
                0, 2, 2, this, "Please select the community to which the new contact belongs:", textStyle);
        addItem(wti);

        // May be null; each optional network below is added whenever its community is enabled,
        // with a greyed icon when it is missing from this registered list.
        Vector networks = controller.getRegisteredNetworks();

        // The own-network and "gtalk" items are always added; the others depend on
        // isCommunityEnabled.
        ownNetworkItem = new CheckBoxItem(0, 20, 4,
                0, 2, 2, this, font, controller.getFileUtils().getImage("nimbuzzonline"),
                null, null, "Chatora");
        addItem(ownNetworkItem);

        gtalkItem = new CheckBoxItem(0, 20, 0,
                0, 2, 2, this, font, controller.getFileUtils().getImage("gtalkonline"),
                null, null, Contact2.getNetworkName("gtalk"));
        addItem(gtalkItem);

        boolean xmppEnabled = networks != null && networks.indexOf("xmpp") != -1;
        if (controller.isCommunityEnabled("xmpp")) {
            Image xmppImage = null;
            if (xmppEnabled) {
                xmppImage = controller.getFileUtils().getImage("xmpponline");
            }
            else {
                xmppImage = controller.getFileUtils().getImage("xmpponline");
                xmppImage = TextUtil.toGrayscale(xmppImage);
            }
            xmppItem = new CheckBoxItem(0, 20, 0,
                    0, 2, 2, this, textStyle, xmppImage,
                    null, null, Contact2.getNetworkName("jabber"));
            addItem(xmppItem);
        }

        boolean msnEnabled = networks != null && networks.indexOf("live") != -1;
        if (controller.isCommunityEnabled("live")) {
            Image msnImage = null;
            if (msnEnabled) {
                msnImage = controller.getFileUtils().getImage("msnonline");
            }
            else {
                msnImage = controller.getFileUtils().getImage("msnonline");
                msnImage = TextUtil.toGrayscale(msnImage);
            }
            msnItem = new CheckBoxItem(0, 20, 0,
                    0, 2, 2, this, textStyle, msnImage,
                    null, null, Contact2.getNetworkName("msn"));
            addItem(msnItem);
        }

        boolean yahooEnabled = networks != null && networks.indexOf("yahoo") != -1;
        if (controller.isCommunityEnabled("yahoo")) {
            Image yahooImage = null;
            if (yahooEnabled) {
                yahooImage = controller.getFileUtils().getImage("yahooonline");
            }
            else {
                yahooImage = controller.getFileUtils().getImage("yahooonline");
                yahooImage = TextUtil.toGrayscale(yahooImage);
            }
            yahooItem = new CheckBoxItem(0, 20, 0,
                    0, 2, 2, this, textStyle, yahooImage,
                    null, null, Contact2.getNetworkName("yahoo"));
            addItem(yahooItem);
        }
    }

    /**
     * Builds the form for the network picked in mode 2: it reads which network item has focus,
     * shows that network's icon and name, then adds an address field, a notice that adding is not
     * supported, or a question about registering. updateCommands and onLeftKey follow the same
     * branches, so a change to one needs matching changes in the others.
     */
    private void submitAddContact() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Add contact"));
        String notice = "";
        String domain = null;

        // Items are tested in this fixed order and the first focused one wins; items that were
        // never created are null and are skipped.
        if (ownNetworkItem != null && ownNetworkItem.isFocused()) {
            selectedNetwork = "quabedor";
        }
        else if (aimItem != null && aimItem.isFocused()) {
            selectedNetwork = "aim";
        }
        else if (gtalkItem != null && gtalkItem.isFocused()) {
            selectedNetwork = "gtalk";
        }
        else if (icqItem != null && icqItem.isFocused()) {
            selectedNetwork = "icq";
        }
        else if (msnItem != null && msnItem.isFocused()) {
            selectedNetwork = "msn";
        }
        else if (skypeItem != null && skypeItem.isFocused()) {
            selectedNetwork = "skype";
        }
        else if (yahooItem != null && yahooItem.isFocused()) {
            selectedNetwork = "yahoo";
        }
        else if (xmppItem != null && xmppItem.isFocused()) {
            selectedNetwork = "xmpp";
        }

        String networkName = Contact2.getNetworkName(selectedNetwork);
        // The icon key is the network key plus "online", e.g. "yahoo" gives "yahooonline".
        Image networkImg = controller.getFileUtils().getImage(selectedNetwork + "online");
        // This static snapshot of registered networks is reused by updateCommands and
        // onLeftKey while in mode 3.
        enabledNetworks = controller.getRegisteredNetworks();
        IconLabel il = new IconLabel(2, 20, 4,
                0, 0, 0, this, networkImg, networkName, theme);
        addItem(il);

        if (selectedNetwork.equals("quabedor") ||
                selectedNetwork.equals("gtalk")) {
            // A domain hint is shown only for the own network, because onLeftKey adds the app
            // domain only in that case.
            if (ownNetworkItem.isFocused()) {
                domain = QuabedorController.getServerDomain();
            }

            notice = "Please enter the address of the new "
                    + networkName + " contact.";
            WrappedTextItem wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, notice, textStyle);
            addItem(wti);

            // Only "gtalk" gets a format example; the own network gets the domain note after the
            // field instead.
            String formatHint = null;

            if (selectedNetwork.equals("gtalk")) {
                formatHint = "(e.g. somebody@gmail.com)";
            }

            if (formatHint != null) {
                wti = new WrappedTextItem(0, 20, 0,
                        0, 2, 2, this, formatHint, textStyle);
                addItem(wti);
            }

            // Max length 50; onLeftKey takes its address path only for networks that receive this
            // field here, the own network, "gtalk" and a registered "xmpp".
            addressField = new LabeledTextField(0, 20, 4,
                    0, 2, 2, this, font, 0, 50, "Address", titleFont);
            addItem(addressField);

            if (domain != null) {
                wti = new WrappedTextItem(0, 20, 8,
                        0, 2, 2, this, "NOTE: It's not necessary to enter the '@"
                        + domain + "' part. This will be automatically done for you.", textStyle);
                addItem(wti);
            }
        }
        else {
            // msn counts as available when the "live" community is enabled and registered; the key
            // tested is "live", not "msn".
            boolean msnEnabled = controller.isCommunityEnabled("live")
                    && enabledNetworks != null
                    && enabledNetworks.indexOf("live") != -1;

            // True when the chosen key itself is registered, e.g. a registered "xmpp" falls
            // through to the address field below.
            boolean networkAccountExists = enabledNetworks != null &&
                    enabledNetworks.indexOf(selectedNetwork) != -1;

            if (networkAccountExists ||
                    (selectedNetwork.equals("msn") && msnEnabled)) {
                // These keys get only a notice and no field, so onLeftKey's OK sends the user back
                // to the network choice of mode 2.
                if (selectedNetwork.equals("msn")
                        || selectedNetwork.equals("aim")
                        || selectedNetwork.equals("icq")
                        || selectedNetwork.equals("skype")
                        || selectedNetwork.equals("yahoo")) {
                    notice = "The adding of individual " + networkName + " contacts is not yet supported.";
                    WrappedTextItem wti = new WrappedTextItem(0, 20,
                            4, 0, 2, 2, this, notice, textStyle);
                    addItem(wti);
                }
                else {
                    notice = "Please enter the address of the new "
                            + networkName + " contact.";
                    WrappedTextItem wti = new WrappedTextItem(0, 20,
                            4, 0, 2, 2, this, notice, textStyle);
                    addItem(wti);
                    addressField = new LabeledTextField(0, 20, 4,
                        0, 2, 2, this, font, 0, 50, "Address", titleFont);
                    addItem(addressField);
                }
            }
            else {
                // Networks without an account get a registration question; for keys other than
                // "msn" updateCommands labels the keys Yes and No, and onLeftKey opens the
                // registration screen.
                if (selectedNetwork.equals("msn")) {
                    notice = "Unfortunately you cannot add individual MSN contacts yet. "
                            + "However, you may register with MSN and automatically add your "
                            + "existing MSN contact list to Chatora. Do you want to register now?";
                }
                else {
                    notice = "You can't add this contact, because you are "
                            + "not registered yet to our " + networkName
                            + " service. Do you want to register now?";
                }
                WrappedTextItem wti = new WrappedTextItem(0, 20,
                        4, 0, 2, 2, this, notice, textStyle);
                addItem(wti);
            }
        }
    }

    /**
     * Adds, in this order, an editable alias field, the locations, contact ID, community, groups,
     * subscription text and status; nothing is added when contact is null. Only the alias field is
     * read back, by onLeftKey in mode 4.
     */
    private void showContactInfo() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Contact info"));
        if (contact != null) {
            Vector locations = contact.getLocations();
            String roster = "";
            // Subscription 3 is described as seeing each other, 1 as only seeing the contact, 2 as
            // only being seen; any other value gets the text for neither.
            if (contact.subscription
                    == 3) {
                roster = "You can see when this contact is online and this contact can see when you are online.";
            }
            else if (contact.subscription
                    == 1) {
                roster = "You can see when this contact is online, but this contact can NOT see when you are online.";
            }
            else if (contact.subscription
                    == 2) {
                roster = "This contact can see when you are online, but you can NOT see when this contact is online.";
            }
            else
            {
                roster = "You can NOT see when this contact is online and this contact can NOT see when you are online.";
            }

            aliasField = new LabeledTextField(0, 20,
                    4, 0, 2, 2, this, textStyle, 0, 100,
                    "Alias", theme);
            addItem(aliasField);

            if (contact.getName() != null) {
                aliasField.setValueText(contact.getName());
            }

            // A null locations vector leaves out the whole section, while an empty one shows
            // "(none)".
            if (locations != null) {
                WrappedTextItem wti = new WrappedTextItem(0, 20, 4,
                        0, 2, 2, this, "Locations:", theme);
                addItem(wti);
                int size = locations.size();
                WrappedTextItem lti;
                if (size == 0) {
                    lti = new WrappedTextItem(0, 20, 4,
                            0, 2, 2, this, "(none)", textStyle);
                    addItem(lti);
                }
                else {
                    for (int li = 0; li < size; li++) {
                        ContactLocation currentLocation =
                                (ContactLocation) locations.elementAt(li);
                        String resource = "";

                        // Mobile resources are tested before web ones, so a location with both
                        // gets "Mobile phone"; one with neither shows its raw resource string.
                        if (currentLocation.hasResource(ChatManager.mobileProtocol)
                                || currentLocation.hasResource(ChatManager.midpProtocol)) {
                            resource = "Mobile phone";
                        }
                        else if (currentLocation.hasResource(ChatManager.webProtocol)
                                || currentLocation.hasResource(ChatManager.wapProtocol)) {
                            resource = "Chatora Web";
                        }
                        else {
                            resource = currentLocation.resource;
                        }

                        lti = new WrappedTextItem(0, 20, 4,
                                0, 2, 2, this, "- " + resource + " (" + locationStatusText(currentLocation) +
                                ")", textStyle);
                        addItem(lti);
                    }
                }
            }

            WrappedTextItem wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, "Contact ID:", theme);
            addItem(wti);

            String contactId = null;

            // displayId is preferred, and an empty one falls back to the jid.
            if (contact.displayId.length() > 0) {
                contactId = contact.displayId;
            }
            else {
                contactId = contact.jid;
            }

            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, contactId, textStyle);
            addItem(wti);

            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, "Community:", theme);
            addItem(wti);
            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, contact.community, textStyle);
            addItem(wti);

            wti = new WrappedTextItem(0, 20, 4,
                0, 2, 2, this, "Group(s):", theme);
            addItem(wti);

            // A null groups array shows "(none)"; an empty non-null array shows the heading with
            // no lines under it.
            if (contact.groups != null) {
                for (int i = 0; i < contact.groups.length; i++) {
                    wti = new WrappedTextItem(0, 20, 4,
                            0, 2, 2, this, "- " + contact.groups[i], textStyle);
                    addItem(wti);
                }
            }
            else {
                wti = new WrappedTextItem(0, 20, 4,
                        0, 2, 2, this, "(none)", textStyle);
                addItem(wti);
            }

            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, "Subscription:", theme);
            addItem(wti);
            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, roster, textStyle);
            addItem(wti);

            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, "Status:", theme);
            addItem(wti);
            wti = new WrappedTextItem(0, 20, 4,
                    0, 2, 2, this, contactStatusText(), textStyle);
            addItem(wti);
        } // End if contact not null
    }

    /**
     * Lists the online contacts to which the given contact can be sent; contactsSent is reset so
     * each build starts the send flow anew. When the controller returns null, no list is added.
     */
    private void showSendContacts() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Send contacts"));
        contactsSent = false;
        candidateContacts = controller.getOnlineContacts(false);
        if (candidateContacts != null)
        {
            contactList = new ChoiceList(width, height, 4,
                    this, 1, textStyle);
            addItem(contactList);
            contactList.setPrompt("Select the contact(s) to send to '" + contact.name + "':", textStyle);

            // Remove the contact itself and contacts of networks that
            // cannot receive contacts.
            int i = 0;
            // i advances only when an element is kept, because a removal shifts the next element
            // into position i; e.g. [A on msn, B, C the contact itself] is checked at i = 0, 0, 1
            // and ends as [B].
            while (i < candidateContacts.size()) {
                Contact2 tempContact = (Contact2) candidateContacts.elementAt(i);
                if (tempContact.isSameContact(contact) ||
                        tempContact.network.equals("msn") ||
                        tempContact.network.equals("aim") ||
                        tempContact.network.equals("icq") ||
                        tempContact.network.equals("live") ||
                        tempContact.network.equals("yahoo") ||
                        tempContact.network.equals("skype") ||
                        tempContact.network.equals("hyves")) {
                    candidateContacts.removeElementAt(i);
                }
                else {
                    i++;
                }
            }

            // Names are taken after filtering, so list index i matches candidateContacts element
            // i, which onLeftKey mode 5 relies on.
            String[] contactNames = new String[candidateContacts.size()];
            int size = candidateContacts.size();
            for (int cni = 0; cni < size; cni++) {
                contactNames[cni] = ((Contact2) candidateContacts.elementAt(cni)).name;
            }
            contactList.setItems(contactNames);
        }
    }

    /**
     * Needs a non-null contacts array from the constructor; each line reads "name (jid)".
     */
    private void showContactsReceived() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Contacts received"));
        contactList = new ChoiceList(width, height, 4,
                this, 1, textStyle);
        addItem(contactList);
        contactList.setPrompt("'" + contact.name + "' has sent you the following "
                + "contacts. Do you want to add the selected contacts to your "
                + "contact list?", textStyle);

        // Received contacts are listed in array order and all preselected, and onLeftKey mode
        // 6 indexes contacts by the same position.
        String[] contactString = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            String person = contacts[i].name;
            String jid = contacts[i].jid;
            contactString[i] = person + " (" + jid + ")";
        }
        contactList.setItems(contactString);
        contactList.setAllSelected(true);
    }

    /**
     * loadContacts(0) keeps only online contacts that can receive messages; contacts outside the
     * own network get their community added, e.g. "Ann (community)".
     */
    private void showChooseContactsForMessage() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Choose contacts"));
        loadContacts(0);

        if (candidateContacts != null) {
            contactList = new ChoiceList(width, height, 4,
                    this, 1, textStyle);
            addItem(contactList);
            contactList.setPrompt("Please choose the contacts you want to send a message to:", textStyle);

            int size = candidateContacts.size();
            String[] contactNames = new String[size];
            for (int cni = 0; cni < size; cni++) {
                // This local variable hides the contact field inside the loop only.
                Contact2 contact = (Contact2) candidateContacts.elementAt(cni);

                contactNames[cni] = contact.name;
                if (!contact.network.equals("quabedor")) {
                    contactNames[cni] = contactNames[cni] + " (" + contact.community + ")";
                }
            }
            contactList.setItems(contactNames);
        }
    }

    /**
     * Offers online contacts that TextUtil.filterContacts keeps for the group chat protocol; when
     * none remain, neither a list nor a notice is added, and onLeftKey returns at once.
     */
    private void showChooseContactsForChat() {
        // Group chat contacts
        setTitle(TextUtil.formatTitle(titleFont, width, "Choose contacts"));
        candidateContacts = controller.getOnlineContacts(false);

        if (candidateContacts != null) {
            candidateContacts = TextUtil.filterContacts(candidateContacts, true, new String[]{ChatManager.groupChatProtocol}, true);

            int size = candidateContacts.size();
            if (size > 0) {
                String[] contactNames = new String[size];
                for (int i = 0; i < size; i++) {
                    Contact2 contact = (Contact2) candidateContacts.elementAt(i);

                    contactNames[i] = contact.name;
                    if (!contact.network.equals("quabedor")) {
                        contactNames[i] = contact.name + " (" + contact.community + ")";
                    }
                }

                contactList = new ChoiceList(width, height, 4,
                        this, 1, textStyle);
                addItem(contactList);
                contactList.setPrompt("Please choose the contacts you want to chat with:", textStyle);
                contactList.setItems(contactNames);
            }
        }

    }

    /**
     * Works like showChooseContactsForChat but filters on the two voice protocols and shows a
     * notice when nothing is left; updateCommands shows OK only when candidates remain.
     */
    private void showChooseContactsForCall() {
        // Conference call contacts
        setTitle(TextUtil.formatTitle(titleFont, width, "Choose contacts"));
        candidateContacts = controller.getOnlineContacts(false);

        if (candidateContacts != null) {
            candidateContacts = TextUtil.filterContacts(candidateContacts, true, new String[]{ChatManager.voiceProtocol, ChatManager.voiceRpProtocol}, true);

            int size = candidateContacts.size();

            if (size > 0) {
                String[] contactNames = new String[size];
                for (int i = 0; i < size; i++) {
                    Contact2 contact = (Contact2) candidateContacts.elementAt(i);

                    contactNames[i] = contact.name;
                    if (!contact.network.equals("quabedor")) {
                        contactNames[i] = contactNames[i] + " (" + contact.community + ")";
                    }
                }

                contactList = new ChoiceList(width, height, 4,
                        this, 1, textStyle);
                addItem(contactList);
                contactList.setPrompt("Please choose the contacts you want to talk to:", textStyle);
                contactList.setItems(contactNames);
            }
            else {
                WrappedTextItem wti = new WrappedTextItem(0, 20,
                        8, 0, 2, 2, this,
                        "There are no online participants to set up the conference call with.", textStyle);
                addItem(wti);
            }
        }

    }

    /**
     * A read-only list of the passed contacts; onLeftKey in this mode only shows the pending chat.
     */
    private void showGroupChatParticipants() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Group chat participants"));
        if (contacts != null && contacts.length > 0) {
            WrappedTextItem wti = new WrappedTextItem(0, 20, 8,
                    4, 2, 2, this, "Participants in this group chat:", textStyle);
            addItem(wti);

            for (int i = 0; i < contacts.length; i++) {
                wti = new WrappedTextItem(0, 20, 4,
                        0, 2, 2, this, contacts[i].name, textStyle);
                addItem(wti);
            }
        }
        else {
            WrappedTextItem wti = new WrappedTextItem(0, 20, 8,
                    0, 2, 2, this,
                    "There are no other participants in this group chat.", textStyle);
            addItem(wti);
        }
    }

    /**
     * Lists contacts in array order; onLeftKey mode 11 maps selected positions back to
     * contacts[i].jid, so the array must keep its order while the screen is open.
     */
    private void showInviteToGroupChat() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Choose contacts"));
        String[] contactNames = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            contactNames[i] = contacts[i].name;
        }

        contactList = new ChoiceList(width, height, 4,
                this, 1, textStyle);
        addItem(contactList);
        contactList.setPrompt("Please choose the contacts you want to invite to this group chat:", textStyle);
        contactList.setItems(contactNames);
    }

    /**
     * Builds the single-number invitation form: a phone field, the name field, and the language
     * line with a link to change it.
     */
    private void showInviteFriend() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Invite a friend"));
        String firstNotice = "Invite a friend to join mobile freedom! "
                            + "Enter your friend\u2019s mobile phone number so we can send a "
                            + "free text message on your behalf with a Chatora invitation.";
        String secondNotice = "Text message language";
        WrappedTextItem noticeItem = new WrappedTextItem(0, 20, 4,
                0, 2, 2, this, firstNotice, textStyle);
        addItem(noticeItem);

        int constraints = TextUtil.getPhoneNumberConstraints();
        this.phoneField = new LabeledTextField(0, 20, 4,
                0, 2, 2, this, font, constraints, 25, "Mobile phone number", titleFont);
        // A number saved before the language request is restored; otherwise the field starts as
        // "+".
        if (savedPhone != null) {
            this.phoneField.setValueText(savedPhone);
        }
        else {
            this.phoneField.setValueText("+");
        }
        addItem(phoneField);

        // Name
        addNameField();
        showLanguageChooser(secondNotice);
    }

    /**
     * payload is read only while recipients is null, because in mode 15 payload holds the language
     * list and the return to mode 14 must still find the numbers.
     */
    private void showInviteFriends() {
        if (recipients == null) {
            recipients = (String[]) payload;
        }

        setTitle(TextUtil.formatTitle(titleFont, width, "Invite friends"));
        String firstNotice = "Please enter your name and choose the language in which the "
                           + "invitation will be sent.";
        String secondNotice = "Text message language";
        WrappedTextItem noticeItem = new WrappedTextItem(0, 20, 4,
                0, 2, 2, this, firstNotice, textStyle);
        addItem(noticeItem);
        // Name
        addNameField();
        showLanguageChooser(secondNotice);
    }

    private void showChooseContactsForSend() {
        // Contacts to which one of our contacts wants to send something
        setTitle(TextUtil.formatTitle(titleFont, width, "Choose contacts"));
        String notice = "Please choose the contacts you want to send a message to:";
        // These checks are independent ifs; build only routes modes 17 to 19 here, so
        // exactly one applies.
        if (mode == 18) {
            notice = "Please choose the contact you want to send a photo to:";
            loadContacts(1);
        }
        if (mode == 17) {
            notice = "Please choose the contact you want to send a file to:";
            loadContacts(1);
        }
        if (mode == 19) {
            notice = "Please choose the contact you want to send a voice message to:";
            loadContacts(2);
        }

        // onLeftKey for modes 17 to 19 takes the single entry at getSelectedIndex from this list.
        if (candidateContacts != null) {
            contactList = new ChoiceList(width, height, 4,
                    this, 2, textStyle);
            addItem(contactList);
            contactList.setPrompt(notice, textStyle);

            int size = candidateContacts.size();
            String[] contactNames = new String[size];
            for (int cni = 0; cni < size; cni++) {
                Contact2 contact = (Contact2) candidateContacts.elementAt(cni);

                contactNames[cni] = contact.name;
                if (!contact.network.equals("quabedor")) {
                    contactNames[cni] = contactNames[cni] + " (" + contact.community + ")";
                }
            }
            contactList.setItems(contactNames);
        }
    }

    private void loadContacts(int currentContactType) {
        // 0 and 2 take online contacts that can receive messages,
        // 1 takes contacts that accept files
        candidateContacts = null;
        // Type 1 asks for all contacts, not just online ones; e.g. type 2 asks only for online
        // contacts and then keeps those for which canSendMessage is true.
        boolean onlyOnline = false;
        if (currentContactType == 0) {
            onlyOnline = true;
        }
        else if (currentContactType == 2) {
            onlyOnline = true;
        }

        Vector contactsTemp = controller.getOnlineContacts(onlyOnline);
        // If the size is zero we can stop here
        if (contactsTemp != null && contactsTemp.size() > 0) {
            candidateContacts = new Vector();
            int size = contactsTemp.size();
            // The loop runs size times over the enumeration and skips null entries; a type other
            // than 0, 1 or 2 adds nothing.
            Enumeration enu = contactsTemp.elements();
            for (int i = 0; i < size; i++) {
                Contact2 contact = (Contact2) enu.nextElement();
                if (contact != null) {
                    if (currentContactType == 1 && contact.canReceiveFiles()) {
                        candidateContacts.addElement(contact);
                    }
                    else if ((currentContactType == 0) || (currentContactType == 2)) {
                        if (contact.canSendMessage()) {
                            candidateContacts.addElement(contact);
                        }
                    }
                }
            }
        }
    }

    /**
     * The default language is set only when none is chosen, so a choice from mode 13 or 15
     * survives rebuilds; the text shown is the parameter, ": " and the language name.
     */
    private void showLanguageChooser(String firstNotice) {
        if (languageCode == null) {
            initDefaultLanguage();
        }

        WrappedTextItem wti = new WrappedTextItem(0, 20, 8,
                4, 2, 2, this, firstNotice + ": " + languageName, textStyle);
        addItem(wti);

        this.otherLanguageLink = new CheckBoxItem(0, 20, 4,
                0, 2, 2, this, Font.getFont(textStyle.getFace(), Font.STYLE_UNDERLINED,
                        textStyle.getSize()),
                null, null, null, "Choose another language");
        this.otherLanguageLink.setLink(true);
        addItem(otherLanguageLink);
    }

    /**
     * The field allows 18 characters, and the login title is cut to the same length, e.g. a
     * 25-character title keeps its first 18. A name saved before the language request wins over
     * the title.
     */
    private void addNameField() {
        // Name
        this.nameField = new LabeledTextField(0, 20, 4,
                4, 2, 2, this, font, 0, 18, "Your name", titleFont);
        if (savedName != null) {
            this.nameField.setValueText(savedName);
        }
        else {
            String name = controller.getLoginCredentials().title;
            if (name != null && name.length() > 18) {
                name = name.substring(0, 18);
            }
            this.nameField.setValueText(name);
        }
        addItem(nameField);
    }

    /**
     * Needs payload to be a non-null Vector of String[] pairs; index 1 is shown, and onFire maps
     * the selected index back to the same element to read the code at [0] and the name at [1].
     */
    private void showLanguages() {
        setTitle(TextUtil.formatTitle(titleFont, width, "Languages"));
        Vector languages = (Vector) payload;
        this.languageList = new ChoiceList(width, height, 4, this,
                3, textStyle);
        String[] langNames = new String[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            String[] langIsoName = (String[]) languages.elementAt(i);
            langNames[i] = langIsoName[1];
        }
        languageList.setItems(langNames);
        addItem(languageList);
    }

    /**
     * Sets the soft-key labels for each mode; this method only sets labels and never clears them.
     * Mode 3 follows submitAddContact: e.g. an unregistered "aim" fails the outer test and gets
     * Yes and No for the registration question, "gtalk" gets Back and OK, and "msn" with "live"
     * registered gets only OK.
     */
    public void updateCommands() {
        if (mode == 1) {
            setLeftLabel("Accept");
            setRightLabel("Deny");
        }
        else if (mode == 2) {
            setRightLabel("Cancel");
        }
        else if (mode == 3) {
            boolean msnEnabled = controller.isCommunityEnabled("live")
                    && enabledNetworks != null
                    && enabledNetworks.indexOf("live") != -1;
            if (selectedNetwork.equals("msn") ||
                    selectedNetwork.equals("quabedor") ||
                    selectedNetwork.equals("gtalk") ||
                    (enabledNetworks != null &&
                        enabledNetworks.indexOf(selectedNetwork) != -1)) {
                if (selectedNetwork.equals("msn") && msnEnabled) {
                    setLeftLabel("OK");
                }
                else if (selectedNetwork.equals("msn")
                        || selectedNetwork.equals("aim")
                        || selectedNetwork.equals("icq")
                        || selectedNetwork.equals("skype")
                        || selectedNetwork.equals("yahoo")) {
                    if (enabledNetworks != null && enabledNetworks.indexOf(selectedNetwork) != -1) {
                        setLeftLabel("OK");
                    }
                    else {
                        setRightLabel("Back");
                        setLeftLabel("OK");
                    }
                }
                else { // own network, gtalk or user account available
                    setRightLabel("Back");
                    setLeftLabel("OK");
                }
            }
            else {
                setRightLabel("No");
                setLeftLabel("Yes");
            }
        }
        else if (mode == 4) {
            setRightLabel("Cancel");
            setLeftLabel("OK");
        }
        else if (mode == 5) {
            setRightLabel("Cancel");
            setLeftLabel("OK");
        }
        else if (mode == 6) {
            setRightLabel("Cancel");
            setLeftLabel("OK");
        }
        else if (mode == 7) {
            setRightLabel("Cancel");
            setLeftLabel("Next");
        }
        else if (mode == 8) {
            setRightLabel("Cancel");
            setLeftLabel("OK");
        }
        else if (mode == 9) {
            setRightLabel("Cancel");
            // OK appears only when the call filter left contacts, matching the notice that
            // showChooseContactsForCall adds otherwise.
            if (candidateContacts != null && candidateContacts.size() > 0) {
                setLeftLabel("OK");
            }
        }
        else if (mode == 10) {
            setLeftLabel("OK");
        }
        else if (mode == 11) {
            setRightLabel("Cancel");
            setLeftLabel("OK");
        }
        else if (mode == 12
                || mode == 14) {
            setRightLabel("Back");
            setLeftLabel("Send");
        }
        else if (mode == 13
                || mode == 15) {
            setRightLabel("Back");
        }
        else if (mode == 17
            || mode == 18
            || mode == 19) {
            setRightLabel("Back");
            setLeftLabel("Next");
        }
    }

    public void paint(Graphics g) {
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void onCommand(Command2 c) {
    }

    /**
     * Callback for a dialog shown with this screen as listener: in mode 5 after a successful send
     * the whole flow returns to the main screen, otherwise closeCurrentScreen is called.
     */
    public void onLeftSelected(int gameAction) {
        if (mode == 5) {
            if (contactsSent) {
                controller.returnToMainScreen();
            }
            else {
                controller.closeCurrentScreen();
            }
        }
        else {
            controller.closeCurrentScreen();
        }
    }

    /**
     * Same as onLeftSelected, except that modes 17 to 19 ignore it.
     */
    public void onRightSelected(int gameAction) {
        if (mode == 5) {
            if (contactsSent) {
                controller.returnToMainScreen();
            }
            else {
                controller.closeCurrentScreen();
            }
        }
        // don't allow cancel
        else if (mode == 17
            || mode == 18
            || mode == 19) {
        }
        else {
            controller.closeCurrentScreen();
        }
    }

    /**
     * Acts only for newState 2 or 3, with the same mode 5 split as the selection callbacks.
     */
    public void onTimeout(int newState) {
        if (newState == 2
                || newState == 3) {
            if (mode == 5) {
                if (contactsSent) {
                    controller.returnToMainScreen();
                }
                else {
                    controller.closeCurrentScreen();
                }
            }
            else {
                controller.closeCurrentScreen();
            }
        }
    }

    /**
     * Performs each mode's main action; a failed check shows a message with this screen as
     * listener and returns without changing mode.
     */
    public void onLeftKey() {
        if (mode == 1) {
            // Accepting sends presence codes 7 and 5 around a roster item for the requester, then
            // lets the listener act with returnIndex.
            controller.getServiceConnection().sendPresenceCode(7,
                    contact.jid, "0", 0);
            controller.getServiceConnection().sendRosterItem(contact.jid, null, 0, null);
            controller.getServiceConnection().sendPresenceCode(5,
                    contact.jid, "0", 0);
            if (resultListener != null) {
                resultListener.onAction(1, returnIndex);
            }
        }
        else if (mode == 3) {
            // The same msn test as in submitAddContact and updateCommands; the three must stay in
            // step.
            boolean msnEnabled = controller.isCommunityEnabled("live")
                    && enabledNetworks != null
                    && enabledNetworks.indexOf("live") != -1;

            // xmpp is listed only while it is not registered; a registered xmpp account has the
            // address field and takes the address branch below.
            if (selectedNetwork.equals("msn")
                    || selectedNetwork.equals("aim")
                    || selectedNetwork.equals("icq")
                    || selectedNetwork.equals("skype")
                    || selectedNetwork.equals("yahoo")
                    || selectedNetwork.equals("xmpp") && (enabledNetworks == null || enabledNetworks.indexOf("xmpp") == -1)) {
                // With an account, or msn through "live", OK just returns to the network choice of
                // mode 2; without one, the registration screen opens for that network, with "live"
                // used for msn.
                if (selectedNetwork.equals("msn") && msnEnabled) {
                    mode = 2;
                    rebuild();
                }
                else if (enabledNetworks != null && enabledNetworks.indexOf(selectedNetwork) != -1) {
                    mode = 2;
                    rebuild();
                }
                else {
                    if (selectedNetwork.equals("msn")) {
                        // Start registration service
                        if (controller.isCommunityEnabled("live")) {
                            controller.showObjectScreen(9, "live");
                        }
                    }
                    else {
                        controller.showObjectScreen(9, selectedNetwork);
                    }
                }
            }
            else { // Add the contact by its address

                // An empty or blank address puts the focus back on the field and shows an error.
                if (addressField.getValue().trim().length() == 0) {
                    focusItem(addressField);
                    controller.showProgress(3, null,
                            "Contact ID is empty.", this);
                    return;
                }

                String contactId = null;

                if (ownNetworkItem.isFocused()) {
                    contactId = addressField.getValue().trim();

                    // Strip a domain the user may have entered
                    int atIndex = contactId.indexOf("@");
                    // Anything from the first '@' on is dropped and replaced by the app domain, so
                    // "ann@other" becomes "ann@" plus QuabedorController.getServerDomain().
                    if (atIndex != -1) {
                        contactId = contactId.substring(0, atIndex);
                    }
                    // Build the full jid
                    contactId = contactId + "@" + QuabedorController.getServerDomain();
                }
                else if (gtalkItem.isFocused()) {
                    // Addresses without '@' are refused; with '@', contactId stays null here and
                    // is taken from the trimmed value below.
                    if (addressField.getValue().indexOf("@") == -1) {
                        focusItem(addressField);
                        controller.showProgress(3, null,
                                "No domain has been given (i.e. '@gmail.com').", this);
                        return;
                    }
                }

                // User might have found a way to type some invalid chars
                if (contactId == null) {
                    contactId = addressField.getValue().trim();
                }
                if (!TextUtil.isValidId(contactId)) {
                    focusItem(addressField);
                    controller.showProgress(3, null,
                            "Contact ID contains invalid characters.", this);
                    return;
                }

                boolean othersAccountExists = !selectedNetwork.equals("quabedor")
                        && (!selectedNetwork.equals("gtalk")
                        || enabledNetworks != null
                        && enabledNetworks.indexOf("gtalk") != -1);
                if (othersAccountExists) {
                    // Replace the @ by % to make a valid JID part
                    contactId = contactId.replace('@', '%');
                    contactId = contactId + "@" + selectedNetwork + "." + QuabedorController.getServerDomain();
                }

                // Before adding check that the contact does not already exist,
                // for example in another network.
                Contact2[] contacts = controller.getAllContacts();
                // Each known contact is checked with matchesId; the first match stops the add and
                // names that contact in the message.
                for (int i = 0; i < contacts.length; i++) {
                    if (contacts[i].matchesId(contactId)) {
                        String who = contacts[i].name;
                        controller.showProgress(3,
                                null, "Someone else in your contact "
                                + "list already has the ID '" + who + "'.", this);
                        return;
                    }
                }

                // Only after all checks is presence code 5 sent to the built id, and the screen
                // leaves for the main screen.
                controller.getServiceConnection().sendPresenceCode(5, contactId, null, 0);
                controller.returnToMainScreen();
            }
        }
        else if (mode == 4) {
            // The roster is updated only when the alias changes: an empty field removes an
            // existing name, and a non-empty different value replaces it; an unchanged or
            // still-empty alias sends nothing, and the value is not trimmed.
            String contactName = contact.getName();

            if (aliasField.getValue().length() == 0 && contactName != null) {
                controller.getServiceConnection().sendRosterItem(contact.jid, null /* remove nickname */,
                        0, contact.groups);
                contact.setName(null);
                controller.updateGroupsForContact(contact);
            }
            else if (aliasField.getValue().length() > 0
                    && (contactName == null
                    || !contactName.equals(aliasField.getValue()))) {
                controller.getServiceConnection().sendRosterItem(contact.jid, aliasField.getValue(),
                        0, contact.groups);
                contact.setName(aliasField.getValue());
                controller.updateGroupsForContact(contact);
            }
            controller.returnToMainScreen();
        }
        else if (mode == 5) {
            // contactSelection is sized by the selected count and filled in list order, e.g. flags
            // [true, false, true] give candidates 0 and 2.
            int numberSelected = this.contactList.getSelectedCount();

            if (numberSelected == 0) {
                controller.showProgress(2, null,
                        "There are no contacts selected.", this);
                return;
            }

            boolean[] selection = contactList.getSelectedFlags();
            Contact2[] contactSelection = new Contact2[numberSelected];
            int contactIndex = 0;

            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    contactSelection[contactIndex] = (Contact2) candidateContacts.elementAt(i);
                    contactIndex++;
                }
            }

            controller.getServiceConnection().sendRosterExchange(contactSelection, contact);
            // Set before the confirmation so that its dialog callbacks return to the main screen.
            contactsSent = true;
            controller.showProgress(2,
                    null, "The contact(s) has/have been sent", this);

        }
        else if (mode == 6) {

            // Selected positions index contacts directly, in the order showContactsReceived used;
            // each chosen contact gets a roster item and then presence code 5.
            if (this.contactList.getSelectedCount() == 0) {
                controller.showProgress(2,
                        null, "There are no contacts selected.", this);
                return;
            }

            boolean[] selection = this.contactList.getSelectedFlags();

            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    controller.getServiceConnection().sendRosterItem(
                            this.contacts[i].jid,
                            null,
                            0, this.contacts[i].groups);
                    controller.getServiceConnection().sendPresenceCode(
                            5,
                            this.contacts[i].jid, "0", 0);
                }
            }
            controller.returnToMainScreen();
        }
        else if (mode == 7
                || mode == 8
                || mode == 9) {

            // Covers a chat or call filter that left nothing; mode 9 then has no OK label either.
            if (candidateContacts == null || candidateContacts.size() <= 0) {
                return;
            }

            int numberSelected = contactList.getSelectedCount();

            if (numberSelected == 0) {
                controller.showProgress(3, null,
                        "There are no contacts selected.", this);
                return;
            }

            // Limit the number of invitees of a group call
            if (mode == 9) {
                // One less than the account's maxCallParticipants, e.g. 5 participants allow 4
                // selected contacts, and selecting 5 is refused.
                int maxInvites = controller.getAccount().maxCallParticipants - 1;
                if (numberSelected > maxInvites) {
                    String max = String.valueOf(maxInvites);
                    controller.showProgress(3,
                        null, "There is a maximum of " + max + " contacts "
                        + "that can be invited to a group call.", this);
                    return;
                }
            }

            boolean[] selection = contactList.getSelectedFlags();
            // Selected contacts go into a temporary group in list order, which the chat controller
            // then uses for a message, a group chat or a group call, by mode.
            ChatGroup temporaryGroup = new ChatGroup("Multiple contacts");

            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    temporaryGroup.addItem(candidateContacts.elementAt(i));
                }
            }

            if (mode == 7) {
                controller.getChatController().chatGroup(temporaryGroup);
            }
            else if (mode == 8) {
                controller.getChatController().enterGroupChat(temporaryGroup);
            }
            else if (mode == 9) {
                controller.getChatController().callGroup(temporaryGroup, null, false);
            }

        }
        else if (mode == 10) {
            controller.showPendingChat();
        }
        else if (mode == 11) {

            if (contactList.getSelectedCount() == 0) {
                controller.showProgress(2,
                        null, "There are no contacts selected.", this);
                return;
            }

            // The room comes from the selected chat history entry, which must be a ChatGroup;
            // invitees are the jids at the selected positions of contacts.
            ChatGroup group = (ChatGroup) controller.getChatHistory().getSelected();
            String[] invitees = new String[contactList.getSelectedCount()];
            boolean[] selection = contactList.getSelectedFlags();
            int index = 0;
            for (int i = 0; i < selection.length; i++) {
                if (selection[i]) {
                    invitees[index] = contacts[i].jid;
                    index++;
                }
            }

            controller.getServiceConnection().sendRoomInvites(group.roomId, invitees);
            controller.showPendingChat();
        }
        else if (mode == 12) {
            // The phone is checked before the name, and each failure keeps the form. On success
            // the screen leaves first, then the progress dialog starts, and the controller is made
            // message listener before the request is sent.
            if (phoneField != null && TextUtil.isBlank(phoneField.getValue())) {
                controller.showErrorMessage("Please enter your friend\u2019s mobile phone number", true);
                return;
            }
            if (nameField != null && TextUtil.isBlank(nameField.getValue())) {
                controller.showErrorMessage("Please enter your name", true);
                return;
            }
            // Go back to the application
            controller.returnToMainScreen();
            // Show request please wait
            controller.startProgress(1,
                    null, null, "Your request is being processed...", this, null);

            // Invite
            controller.getServiceConnection().setMessageListener(controller);
            // The invitation carries one trimmed number, the trimmed name and the current
            // languageCode.
            controller.getServiceConnection().sendSmsInvites(new String[]{ phoneField.getValue().trim() }, nameField.getValue().trim(), languageCode);
        }
        else if (mode == 14) {
            // Same as mode 12 but without a phone check, since the numbers come from recipients.
            if (nameField != null && TextUtil.isBlank(nameField.getValue())) {
                controller.showErrorMessage("Please enter your name", true);
                return;
            }
            // Go back to the application
            controller.returnToMainScreen();
            // Show request please wait
            controller.startProgress(1,
                    null, null, "Your request is being processed...", this, null);

            // Invite
            controller.getServiceConnection().setMessageListener(controller);
            // recipients comes from the payload captured on the first showInviteFriends call,
            // and is sent as the recipient array.
            controller.getServiceConnection().sendSmsInvites(recipients, nameField.getValue().trim(), languageCode);
        }
        // Send file to the selected contact
        else if (mode == 17) {
            if (contactList.getSelectedCount() == 0) {
                controller.showProgress(2,
                        null, "There are no contacts selected.", this);
                return;
            }
            // File selection starts with the file system roots from ContactFactory; they come back
            // through onDirectoryListed, which reads the selected contact at that point.
            new ContactFactory(this).listRoots();
        }
        // Send photo to the selected contact
        else if (mode == 18) {
            if (contactList.getSelectedCount() == 0) {
                controller.showProgress(2,
                        null, "There are no contacts selected.", this);
                return;
            }
            // The contact at getSelectedIndex is passed to vector screen 8 for the photo step.
            Contact2 contact2 = (Contact2) candidateContacts.elementAt(contactList.getSelectedIndex());
            controller.showVectorScreen(8, null, false, contact2);
        }
        // Send audioMessage to the selected contact
        else if (mode == 19) {
            if (contactList.getSelectedCount() == 0) {
                controller.showProgress(2,
                        null, "There are no contacts selected.", this);
                return;
            }
            // Only possible once the phone number is registered
            if (controller.getAccount().phoneRegistered) {
                Contact2 contact2 = (Contact2) candidateContacts.elementAt(contactList.getSelectedIndex());
                controller.getChatController().callVoicemail(contact2, false, false);
            }
            else {
                // Otherwise a question is shown with the controller as listener, so the answer is
                // handled there and not on this screen.
                controller.startProgress(43, null, null,
                        "You can't place a call, because you " + "haven't registered your phone number yet." + "\n"
                        + "Do you want to do this now?", controller, null);
            }
        }
    }

    /**
     * Cancels or steps back by mode; modes 13 and 15 return to the invitation form they came from
     * without changing the language.
     */
    public void onRightKey() {
        if (mode == 1) {
            // Denying sends presence codes 8 and 6, then goBack(true) hands control to the
            // listener when there is one.
            controller.getServiceConnection().sendPresenceCode(8,
                    contact.jid, "0", 0);
            controller.getServiceConnection().sendPresenceCode(6,
                    contact.jid, "0", 0);
            goBack(true);
        }
        else if (mode == 2
                || mode == 4
                || mode == 5 || mode == 6
                || mode == 7
                || mode == 8
                || mode == 9) {
            controller.returnToMainScreen();
        }
        else if (mode == 11) {
            controller.showPendingChat();
        }
        else if (mode == 3) { // "No" or "Back" for new contacts
            // Going back to the network choice depends on updateCommands having set a right
            // command for this network; without one the screen stays in mode 3.
            if (getRightLabel() != null) {
                mode = 2;
                rebuild();
            }
        }
        else if (mode == 12
                || mode == 14) {
            controller.returnToMainScreen();
        }
        // Return from send file selected contact
        else if (mode == 17
                || mode == 18
                || mode == 19) {
            controller.returnToMainScreen();
        }
        else if (mode == 13) {
            mode = 12;
            rebuild();
        }
        else if (mode == 15) {
            mode = 14;
            rebuild();
        }
    }

    /**
     * Handles the select key on focused items: the profile link in mode 1, a network item in mode
     * 2, the language link in modes 12 and 14, and the language list in modes 13 and 15.
     */
    public void onFire() {
        if (mode == 1) {
            if (this.profileItem != null && profileItem.isFocused()  && contact.network.equals("quabedor")) {
                controller.loadProfile(
                    contact.jid,
                    3);
                return;
            }
        }
        else if (mode == 2) {
            // build sends mode 3 to submitAddContact, which reads which network item has focus at
            // this moment.
            mode = 3;
            rebuild();
        }
        else if (mode == 12
                || mode == 14) {
            // Field values are saved first, because the form is built anew when the language step
            // returns to mode 12 or 14; the request carries the current mode.
            if (otherLanguageLink != null && otherLanguageLink.isFocused()) {
                // Save current mobile phone number to prevent retype
                if (phoneField != null && phoneField.getValue() != null) {
                    savedPhone = phoneField.getValue();
                }
                if (nameField != null && nameField.getValue() != null) {
                    savedName = nameField.getValue();
                }
                controller.startProgress(1,
                        null, null, "Retrieving available languages...", this, null);

                controller.getServiceConnection().setMessageListener(controller);
                controller.getServiceConnection().sendLanguagesRequest(mode);
            }
        }
        else if (mode == 13
                || mode == 15) {
            Vector languages = (Vector) payload;
            // A missing or empty list leaves the language as it was but still returns to the form;
            // e.g. picking index 2 sets code and name from element 2's [0] and [1].
            if (languages != null && languages.size() > 0 && languageList != null) {
                String[] langIsoName = (String[]) languages.elementAt(languageList.getSelectedIndex());
                languageCode = langIsoName[0];
                languageName = langIsoName[1];
            }
            if (mode == 13) {
                mode = 12;
            }
            else if (mode == 15) {
                mode = 14;
            }
            rebuild();
        }
    }

    /**
     * With a listener and an incoming request only the listener is told; otherwise directBack goes
     * straight to the main screen, and failing that the delayed screen returnIndex, or 8 when it
     * is -1, is shown if any contacts exist, else the main screen.
     */
    private void goBack(boolean incomingRequest) {
        if (resultListener != null && incomingRequest) {
            if (incomingRequest) {
                resultListener.onAction(1, returnIndex);
            }
        }
        else if (directBack) {
            controller.returnToMainScreen();
        }
        else {
            if (QuabedorController.getContactCount() > 0) {
                if (returnIndex == -1) {
                    controller.showDelayedScreen(8);
                }
                else {
                    controller.showDelayedScreen(returnIndex);
                }
            }
            else {
                controller.returnToMainScreen();
            }
        }
    }

    /**
     * While a contact list exists, its scroll values drive the screen's; otherwise BaseScreen's
     * are used, which includes the language list of modes 13 and 15.
     */
    protected int getScrollOffset() {
        if (this.contactList != null) {
            return contactList.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    protected int getScrollTotal() {
        if (this.contactList != null) {
            return contactList.getScrollTotal();
        }
        return super.getScrollTotal();
    }

    /**
     * Maps a two-letter language to a three-letter code and a name, falling back to English;
     * deviceLang is set to "en" here, so the result is "eng" and "English".
     */
    public void initDefaultLanguage() {
        String deviceLang = "en";
        if (deviceLang.equals("en")) {
            this.languageCode = "eng";
            this.languageName = "English";
        }
        else if (deviceLang.equals("it")) {
            this.languageCode = "ita";
            this.languageName = "Italian";
        }
        else if (deviceLang.equals("nl")) {
            this.languageCode = "nld";
            this.languageName = "Dutch";
        }
        else if (deviceLang.equals("pt")) {
            this.languageCode = "por";
            this.languageName = "Portuguese";
        }
        else if (deviceLang.equals("de")) {
            this.languageCode = "deu";
            this.languageName = "German";
        }
        else if (deviceLang.equals("es")) {
            this.languageCode = "spa";
            this.languageName = "Spanish";
        }
        else if (deviceLang.equals("fr")) {
            this.languageCode = "fra";
            this.languageName = "French";
        }
        else {
            this.languageCode = "eng";
            this.languageName = "English";
        }

    }

    /**
     * Only stores the mode; items and labels follow it when build runs next.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Replaces payload, which showInviteFriends reads only while recipients is null, and
     * showLanguages and onFire read as the language Vector.
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Listing callback from the ContactFactory started in onLeftKey mode 17: it closes the current
     * screen, then in mode 17 opens vector screen 0 with the names for the contact still selected
     * in contactList, passing true only when action is 3.
     */
    public void onDirectoryListed(int action, Vector fileNames) {
        controller.closeCurrentScreen();

        if (mode == 17) {
            boolean done = (action == 3);
            if (done) {
                this.controller.showVectorScreen(0, fileNames,
                    true, (Contact2) this.candidateContacts.elementAt(contactList.getSelectedIndex()));
            }
            else {
                this.controller.showVectorScreen(0, fileNames,
                    false, (Contact2) this.candidateContacts.elementAt(contactList.getSelectedIndex()));
            }
        }
    }

    // Doesn't do anything here
    public void onFileChosen(int action, FileItem fileResult) {
    }

    public void onContactsRead(Option[] optionList) {
    }

    public void noOp() {
    }

    public void onPhotoTaken(byte[] data) {
    }

    public void onTaskFinished() {
    }

    public void handleException(Exception e) {
        // A SecurityException gets the permission message; any other exception shows its own
        // message.
        if (e instanceof SecurityException) {
            controller.showErrorMessage("Chatora didn't get permission to read the file"
                + " system of your phone in order to select a file.", false);
            return;
        }
        controller.showErrorMessage(e.getMessage(), true);
    }



    public int getMode() {
        return mode;
    }
}
