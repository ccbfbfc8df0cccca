/*
 * Runs a settings form that goes through steps chosen by an integer mode: the Buzz toggle, phone
 * number registration (continent, then country, then local number, then international prefix),
 * gateway registration for chat services, a community overview and email editing. build fills the
 * form for the current mode and ends by calling updateCommands. Key and command handlers either
 * set a new mode and call rebuild, or set this screen as the connection's message listener and
 * send a request. Replies arrive in onStanza, which picks a branch from the reply kind and the
 * current mode, then moves the mode on, updates account state or shows a message. Static fields
 * keep values such as the chosen country code, the country vectors and the current service from
 * one step to the next and across instances of the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Gets server replies through onStanza, and the answers to the dialogs it opens through
 * onLeftSelected, onRightSelected and onTimeout, each with the id of that dialog.
 */
public class AccountSettingsScreen extends BaseScreen implements StanzaListener, ScreenListener {
    /**
     * The current step. build, updateCommands, the key handlers and onStanza all switch on it, so
     * it must be set before rebuild and before the reply to a request arrives.
     */
    private int mode;
    /**
     * The Buzz state shown when the form was built, kept so onLeftKey can tell whether the user
     * changed it.
     */
    private boolean buzzEnabled;

    /**
     * Set in mode 5 from countryCodes, then sent with the prefix request in mode 6 and the phone
     * number in mode 7. It is static, so it survives the rebuilds between those steps.
     */
    private static String selectedCountryCode;
    /**
     * Country names and their codes at matching positions, refilled by onStanza on each country
     * list reply in mode 4.
     */
    private static Vector countryNames;
    private static Vector countryCodes;

    /**
     * Only created in mode 1; onLeftKey case 1 reads it.
     */
    private CheckBoxItem buzzToggle;

    /**
     * The continent list exists only in mode 4 and the country list only in mode 5;
     * getScrollOffset and getScrollTotal use them in those modes alone.
     */
    private ChoiceList continentList;
    private ChoiceList countryList;

    /**
     * Built again in modes 6 and 7. In mode 6 it holds the local number, and in mode 7 the
     * prefixed number the user may edit.
     */
    private LabeledTextField phoneField;
    private LabeledTextField usernameField;
    private LabeledTextField passwordField;
    private LabeledTextField emailField;

    /**
     * Prefix returned by the server for the number from mode 6. A null or empty value keeps the
     * user in mode 6; otherwise it fills the field in mode 7.
     */
    private static String internationalPrefix;
    /**
     * Raw number from mode 6, sent with selectedCountryCode in the prefix request.
     */
    private static String phoneNumber;

    /**
     * When not null, prefills the username field in modes 9 and 10.
     */
    private static String savedUsername;
    /**
     * Value read from the email field in mode 21, with null turned into an empty string before it
     * is compared and sent.
     */
    private static String emailValue;

    /**
     * Value given to the two-argument constructor: the service id in modes 9 and 10, the current
     * email in mode 21.
     */
    private Object initialValue;

    /**
     * Service id such as "aim". It is joined with "." and the server domain to form the gateway
     * address for queries, registration and removal, and it is removed from the registered
     * networks after an unregister.
     */
    private static String currentService;
    /**
     * Display name of currentService, used in titles, progress texts and reply messages.
     */
    private static String serviceName;

    /**
     * Set only by a successful registration reply. onLeftSelected then goes back to the overview
     * instead of just closing.
     */
    private boolean registrationSent = false;
    /**
     * Set by a successful unregister reply and cleared when a new unregister starts. It has the
     * same effect as registrationSent in onLeftSelected.
     */
    private boolean unregistered = false;
    /**
     * Decides the right-key target and the label in the overview, and whether the dialog ids 47 or
     * 48 are used for the unregister question.
     */
    private boolean fromMainMenu = false;

    /**
     * Community ids in the order build adds their check boxes, first the available ones and then
     * the unavailable ones, so onFire can map cursorIndex to an id.
     */
    private Vector communityList;

    /**
     * Id picked in the overview by onFire. onStanza reads it when the registration check reply
     * comes back.
     */
    private String selectedCommunity;

    /**
     * Some entry modes are folded into a working mode, with fromMainMenu set. For example, 18
     * becomes the continent step 4 and 20 becomes the overview 19. Any other value is used as
     * given.
     */
    public AccountSettingsScreen(int mode) {
        this.mode = mode;

        // check if we are starting from the main menu
        if (mode == 10) {
            this.mode = 9;
            fromMainMenu = true;
        } 
        else if (mode == 12) {
            this.mode = 11;
            fromMainMenu = true;
        }
        else if (mode == 17) {
            this.mode = 16;
            fromMainMenu = true;
        }
        else if (mode == 15) {
            this.mode = 13;
            fromMainMenu = true;
        }
        else if (mode == 18) {
            this.mode = 4;
            fromMainMenu = true;
        }
        else if (mode == 20) {
            this.mode = 19;
            fromMainMenu = true;
        }
    }

    /**
     * this(mode) runs the mode mapping first. The value is kept for build, which reads it as a
     * String in modes 9, 10 and 21.
     */
    public AccountSettingsScreen(int mode, Object value) {
        this(mode);
        initialValue = value;
    }

    /** Create a new form. */
    public void build() {
        String title;
        String text;
        // Modes with no case here, such as 11 and 16, add no items, but updateCommands still sets
        // their labels.
        switch (mode) {
            case 1:
                title = "Buzz settings";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                text = "The Buzz is a notification from a friend that wants you to start Talkwave if you are offline.";
                addItem(new WrappedTextItem(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, text,
						font));
                buzzToggle = new CheckBoxItem(
                        0, 20, 4, 
                        0, 2, 2, 
                        this, font, 1,
                        "Activate");
                addItem(buzzToggle);
                // The flag the server last reported (off until then).
                buzzEnabled = controller.getAccount().allowBuzz;
                // buzzEnabled holds the state shown at build time. onLeftKey sends a request
                // only if the checkbox differs from it.
                buzzToggle.setChecked(buzzEnabled);
                break;
            case 2:
            // Also used for mode 13, which onRightKey treats apart from mode 2 when going back.
            case 13:
                title = "Phone number";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                // When a phone number is registered, the commands become Change and Remove, set in
                // updateCommands. Otherwise Yes starts the registration flow through onLeftKey.
                if (instance.getAccount().phoneRegistered) {
                    text = "The phone number displayed below has been registered:";
                    addItem(new WrappedTextItem(
                            0, 20, 4, 
                            0, 2, 2,  
                            this, text,
							font));
                    text = instance.getAccount().registeredPhone;
                    addItem(new WrappedTextItem(
                            0, 20, 4, 
                            0, 2, 2,  
                            this, text,
							titleFont));
                    text = "If the displayed phone number is not the phone number "
                        + "you're actually using, you can change or remove it here.";
                    addItem(new WrappedTextItem(
                            0, 20, 4, 
                            0, 2, 2,  
                            this, text,
							font));
                } else {
                    text = "In order to use the Call or Buzz feature, please enter your phone number now.";
                    addItem(new WrappedTextItem(
                            0, 20, 4, 
                            0, 2, 2,
                            this, text,
							font));
                }
                break;
            case 4:
                title = "Phone number";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                continentList = new ChoiceList(
                        width,
                        height,
                        4, 
                        this, // listener
                        3, 
                        font);
                addItem(continentList);
                continentList.setPrompt("Please select the continent where your country is located:", font);
                // The order of these names must match the index-to-code table in onLeftKey case
                // 4. For example, index 3 "Europe" is sent as "EUR".
                String[] continents = new String[] { "Africa", "Antarctica", "Asia", "Europe", "North America", "Oceania", "South America" };
                continentList.setItems(continents);
                // The first entry is preselected so onLeftKey always has an index to map to a
                // code.
                continentList.setSelected(0, true);
                break;
            case 5:
                title = "Phone number";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                countryList = new ChoiceList(
                        width, 
                        height,
                        4, 
                        this, // listener
                        3, 
                        font);
                addItem(countryList);
                countryList.setPrompt("Please select your country:", font);
                // countryNames and countryCodes are parallel static vectors filled from the server
                // reply while in mode 4. The index chosen here is used in onLeftKey to read the
                // code at the same position.
                String[] countries = new String[countryNames.size()];
                // Copies the names into an array because setItems takes String[]. The list shows
                // them in the order of the server reply.
                int csize = countryNames.size();
                for (int i = 0; i < csize; i++) {
                    countries[i] =
                        (String) countryNames.elementAt(i);
                }
                countryList.setItems(countries);
                countryList.setSelected(0, true);
                break;
            case 6:
                title = "Phone number";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                text = "Please enter your mobile phone number just as you would do when dialing the number within your country.";
                addItem(new WrappedTextItem(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, text,
						font));
                // The PHONENUMBER constraint limits input to dialable characters, and 25 is the
                // maximum length.
                phoneField = new LabeledTextField(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, font, TextField.PHONENUMBER, 25, "Phone number",
						titleFont);
                addItem(phoneField);
                break;
            case 7:
                title = "Phone number";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                text = "Based on your input we determined the international prefix. You can adjust it here, if needed.";
                addItem(new WrappedTextItem(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, text,
						font));
                phoneField = new LabeledTextField(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, font, TextField.PHONENUMBER, 25, "Phone number",
						titleFont);
                addItem(phoneField);
                // Prefills the field with the prefix from the mode 6 reply, so the user confirms
                // or edits the full number before it is registered.
                phoneField.setValueText(internationalPrefix);
                break;
            case 9:
            case 10:
                // The screen must be created with a service id as its value. onStanza mode 19 does
                // this through showObjectScreen with the selected community.
                currentService = (String) initialValue;
                serviceName = Contact2.getNetworkName(currentService);

                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                serviceName + " registration"));

                text = "Please enter your "
                    + serviceName
                    + " account information to register.";
                addItem(new WrappedTextItem(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, text,
						font));
                // Username allows any text up to 100 characters. The password field below uses the
                // PASSWORD constraint and allows up to 50.
                usernameField = new LabeledTextField(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, font, TextField.ANY, 100, "Username",
						titleFont);
                addItem(usernameField);
                passwordField = new LabeledTextField(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, font, TextField.PASSWORD, 50, "Password",
						titleFont);
                addItem(passwordField);
                if (savedUsername != null) {
                    usernameField.setValueText(savedUsername);
                }
                break;

            case 19:
                title = "Communities";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));

                Vector available = new Vector();
                Vector unavailable = new Vector();

                // The vector is cleared rather than replaced on rebuild, so its indices start
                // again at 0 and match the items added below.
                if(communityList != null) {
                    communityList.removeAllElements();
                }
                else {
                    communityList = new Vector();
                }

                // partition the IM gateways into available and unavailable ones
                partitionByAvailability("aim", available, unavailable);
                partitionByAvailability("gtalk", available, unavailable);
                partitionByAvailability("hyves", available, unavailable);
                partitionByAvailability("icq", available, unavailable);
                partitionByAvailability("xmpp", available, unavailable);
                partitionByAvailability("live", available, unavailable);
                partitionByAvailability("skype", available, unavailable);
                partitionByAvailability("yahoo",available, unavailable);
                // sort them by alphabet
                Vector enabledVector = sortByName(available);
                Vector disabledVector = sortByName(unavailable);

                // May be null; then no label gets the registered mark. getServiceIcon receives it
                // either way.
                Vector registeredNetworks = controller.getRegisteredNetworks();

                String inactive = " (currently not available)";
                // only the first item gets a top padding
                int topPadding = 1;

                if (enabledVector != null) {
                    int lSize = enabledVector.size();

                    for (int l = 0; l < lSize; l++) {
                        // topPadding is never reset to 1, so only the very first check box of the
                        // form gets padding. For example, with three available ids the second gets
                        // 0 and every unavailable one gets 0 as well. With no available ids, the
                        // first unavailable one keeps 1.
                        if (l != 0 && topPadding == 1) {
                            topPadding = 0;
                        }
                        String community = (String)enabledVector.elementAt(l);
                        // remember the community for the selection
                        if(!communityList.contains(community)) {
                            communityList.addElement(community);
                        }

                        String label = Contact2.getNetworkName(community);

                        // append "(registered)" if a registration exists
                        if(registeredNetworks != null) {
                            // A service is marked as registered when its id appears in the registered
                            // communities vector. A successful unregister removes it from that
                            // vector.
                            if(registeredNetworks.indexOf(community) != -1) {
                                label += " (registered)";
                            }
                        }

                        // Available items show the registered mark when it applies. Unavailable
                        // items below get the inactive suffix instead.
                        CheckBoxItem item = new CheckBoxItem(0, 20, topPadding, 0, 2, 2, this, font, 
                                getServiceIcon(community, registeredNetworks), null, null, label);
                        addItem(item);
                    }
                    // nullify the reference to free memory for the Vector
                    // contents have been copied into other containers already
                    enabledVector = null;
                }
                if (disabledVector != null) {
                    // The same layout as the available loop. These ids come after all available
                    // ones in communityList, which keeps cursorIndex pointing at the matching id.
                    for (int l = 0; l < disabledVector.size(); l++) {
                        if (l != 0 && topPadding == 1) {
                            topPadding = 0;
                        }
                        String community = (String)disabledVector.elementAt(l);
                        // remember the community for the selection
                        if(!communityList.contains(community)) {
                            communityList.addElement(community);
                        }


                        CheckBoxItem item = new CheckBoxItem(
                                0, 20, topPadding, 
                                0, 2, 2, 
                                this, font, getServiceIcon(community, registeredNetworks), null, null, Contact2.getNetworkName(community)+" "+inactive);
                        addItem(item);
                    }
                }

                break;
            case 21:
                title = "Email";
                setTitle(
                        TextUtil.formatTitle(
                                titleFont,
                                width,
                                title));
                text = "The email displayed below is registered. You can change or delete it here.";
                addItem(new WrappedTextItem(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, text,
						font));
                // Falls back to an empty field when no value or a non-String value was given.
                String defaultVal = "";
                if (initialValue != null) {
                    if (initialValue instanceof String) {
                        defaultVal = (String) initialValue;
                    }
                }
                emailField = new LabeledTextField(
                        0, 20, 4, 
                        0, 2, 2,  
                        this, font, TextField.EMAILADDR, 60, "Email",
						titleFont);
                emailField.setValueText(defaultVal);
                addItem(emailField);
                break;
        }
        // Runs last so the labels and commands match the mode the items were built for.
        updateCommands();
    }

    /**
     * An insertion sort of service ids by their display name from Contact2.getNetworkName. It
     * returns a new vector of the String elements and skips any other kind of element. A null
     * input returns null, and an empty vector is returned as it is. Example: input "x","y" with
     * names "B","A" gives ret [x], then "A" is less than "B", so y goes in at 0, giving [y,x].
     */
    public static Vector sortByName(Vector v) {
        if (v != null) {
            Vector ret = null;


            int size = v.size();
            if (size > 0) {
                ret = new Vector(size);
                String name;

                for (int i = 0; i < size; i++) {

                    // origin element content
                    Object element = v.elementAt(i);
                    if(element instanceof String) {
                        name = Contact2.getNetworkName((String)element);

                        // The first element goes in directly because the inner loop needs at least
                        // one element to compare against.
                        if (ret.size() == 0) {
                            ret.addElement(element);
                            continue;
                        } else {
                            int retsize = ret.size();
                            // retsize is read before inserting, and each branch breaks after a
                            // single insert, so every element is added once. A name equal to an
                            // existing one is not less than it, so it moves on and lands after the
                            // earlier ones. compareTo orders by character code, which puts
                            // uppercase names before lowercase ones.
                            for (int k = 0; k < retsize; k++) {
                                String currentItem =
                                    (String) ret.elementAt(k);

                                if (name.compareTo(
                                            Contact2.getNetworkName(currentItem)) < 0) {
                                    ret.insertElementAt(element, k);
                                    break;
                                } else if (k
                                        == retsize - 1) {
                                    ret.addElement(element);
                                    break;
                                }
                            }
                        }
                    }
                }

                // nullify references for the GC
                v = null;
                name = null;

                // return the value
                return ret;
            }
        }
        return v;
    }

    /**
     * Sorts one id into the available or unavailable vector according to
     * instance.isCommunityEnabled. build calls it once per known id.
     */
    private void partitionByAvailability(String communityName, Vector available, Vector unavailable) {
        if (instance.isCommunityEnabled(communityName)) {
            available.addElement(communityName);
        } else {
            unavailable.addElement(communityName);
        }
    }


    /**
     * "live" and "msn" share one icon. Any other id gives null. The registeredNetworks argument is
     * not used.
     */
    public Image getServiceIcon(String serviceName, Vector registeredNetworks) {
        Image icon = null;

        if (serviceName.equals("aim")) {
            icon = controller.getFileUtils().getImage("aimonline");
        } 

        else if (serviceName.equals("icq")) {
            icon = controller.getFileUtils().getImage("icqonline");
        } 

        else if (serviceName.equals("live") || serviceName.equals("msn")) {
            icon = controller.getFileUtils().getImage("msnonline");
        } 

        else if (serviceName.equals("gtalk")) {
            icon = controller.getFileUtils().getImage("gtalkonline");
        } 

        else if (serviceName.equals("yahoo")) {
            icon = controller.getFileUtils().getImage("yahooonline");
        } 

        else if (serviceName.equals("skype")) {
            icon = controller.getFileUtils().getImage("skypeonline");
        }

        else if (serviceName.equals("hyves")) {
            icon = controller.getFileUtils().getImage("hyvesonline");
        }

        else if (serviceName.equals("xmpp")) {
            icon = controller.getFileUtils().getImage("xmpponline");
        }

        return icon;
    }



    /**
     * Only sets soft-key labels and commands. It must run after build, because build ends
     * by calling it for the new mode.
     */
    public void updateCommands() {
        // only the registered phone number page has commands; a later page must not keep them
        setCommands(null);
        // Modes without a case here, such as 11 and 12, keep whatever soft-key labels were last
        // set.
        switch (mode) {
            case 1:
                setRightLabel("Cancel");
                setLeftLabel("OK");
                break;
            case 13:
            case 2:
                // The same flag build checks, so the commands match the text shown. Command ids 3
                // and 4 come back to onCommand, where 3 restarts at the continent step and 4
                // removes the number.
                if (instance.getAccount().phoneRegistered) {
                    Command2[] cmds = {
                        new Command2(3, "Change"),
                        new Command2(4, "Remove") };
                    setCommands(cmds);
                    setRightLabel("Back");
                } else {
                    setRightLabel("No");
                    setLeftLabel("Yes");
                }
                break;
            case 5:
                setRightLabel("Cancel");
                setLeftLabel("OK");
                break;
            case 4:
                setRightLabel("Cancel");
                setLeftLabel("OK");
                break;
            case 6:
            case 21:
                setRightLabel("Cancel");
                setLeftLabel("OK");
                break;
            case 7:
                setRightLabel("Cancel");
                setLeftLabel("OK");
                break;
            case 9:
            case 10:
                setRightLabel("Cancel");
                setLeftLabel("OK");
                break;
            case 19:
                // the overview has no OK (the form shown before it may have left one)
                setLeftLabel(null);
                if(fromMainMenu) {
                    setRightLabel("Done");
                } else {
                    setRightLabel("Back");
                }
                break; 

            // Mode 16 is reached through the constructor's entry mode 17. Yes is handled in
            // onLeftSelected, which goes to the overview.
            case 16: 
                setRightLabel("No");
                setLeftLabel("Yes");
                break; 
        }
    }

    public void paint(Graphics g) {
    }

    /** Central command handler. */
    public void onCommand(Command2 cmd) {
        // Ids 2 and 3 both restart the phone number steps at the continent list, and 1 jumps
        // straight to number entry. Id 4 sends "set" with an empty number. The reply lands in the
        // mode 2 and 13 branch of onStanza, where an empty number counts as a removal.
        switch (cmd.id) {
            case 2:
                /* Switch back to the country list. */
                mode = 4;
                rebuild();
                break;
            case 3:
                /* Switch back to the country list. */
                mode = 4;
                rebuild();
                break;
            case 4:
                /* Remove the phone number registration from the server. */
                instance.startProgress(
                        1,
                        null,
                        null,
                        "Removing your phone number from our server...",
                        this, null);
                // Each request first makes this screen the message listener, so that the reply
                // reaches onStanza.
                instance.getServiceConnection().setMessageListener(this);
                instance.getServiceConnection().sendPhoneNumber("set", "", null, null);
                break;
            case 1:
                /* Prompt the user for his/her mobile phone number. */
                mode = 6;
                rebuild();
                break;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Called with the id of the dialog whose right key was pressed. After an answer of 47 or 48 to
     * the unregister question, it goes back to the overview, and 48 keeps fromMainMenu set. Any
     * other case outside mode 9 closes the current screen.
     */
    public void onRightSelected(int id) {
        if (mode == 9) {
            if(fromMainMenu) {
                mode = 19;
            }
            else {
                mode = 19;
            }
            rebuild();
        } else if (id == 47 || mode == 12) {
            mode = 19;
            rebuild();
        } else if (id == 48 || mode == 12) {
            mode = 19;
            fromMainMenu = true;
            rebuild();
        } else {
            instance.closeCurrentScreen();
        }
    }

    public void onTimeout(int id) {
        // An unregister step that times out reopens info screen 19 or 20, chosen by which dialog was
        // shown.
        if (id == 47 || mode == 11) {
            instance.showInfoScreen(19);
        } else if(id == 48 || mode == 12) {
            instance.showInfoScreen(20);
        } else {
            instance.closeCurrentScreen();
        }
    }

    /**
     * Called with the id of the dialog whose left key was pressed. The checks run in order, so the
     * mode tests for 9, 11 and 12 come before any id test, and an id only counts in the other
     * modes.
     */
    public void onLeftSelected(int id) {
        if (mode == 9) {
            instance.closeCurrentScreen();
            // After a registration or unregister reply, the message is dismissed and the overview
            // is rebuilt. When not started from the main menu, reloadGroups runs first so the
            // changed registration shows up elsewhere.
            if(registrationSent) {
                if(fromMainMenu) {
                    mode = 19;
                }
                else {
                    controller.reloadGroups();
                    mode = 19;
                }
                rebuild();
            } else {
                // check if unregistered and show overview again
                if(unregistered) {
                    if(fromMainMenu) {
                        mode = 19;
                    }
                    else {
                        controller.reloadGroups();
                        mode = 19;
                    }
                    rebuild();
                } else {
                    instance.closeCurrentScreen();
                }
            }
        } 
        else if (mode == 11) {
            instance.closeCurrentScreen();
            // In the unregister modes, only id 3 goes back to the overview; any other id just
            // closes the dialog.
            if (id == 3) {
                mode = 19;
                rebuild();
            }
        }
        else if (mode == 12) {
            instance.closeCurrentScreen();
            if(id == 3) {
                mode = 19;
                fromMainMenu = true;
                rebuild();
            }
        }
        else if (id == 45) {
            if(fromMainMenu) {
                instance.showScreenFor(32, this);
            } else {
                instance.returnToMainScreen();
            }
        } else if (mode == 7) {
            instance.closeCurrentScreen();
        } else if (mode == 16) {
            mode = 19;
            rebuild();
        } else if (id == 3) {
            // Modes 6 and 21 only close the dialog, so the user stays on the form to correct the
            // input. Other modes go back to the main screen.
            if (mode == 6 || mode == 21) {
                instance.closeCurrentScreen();
            } else {
                instance.returnToMainScreen();
            }
        } else if (id == 2) {
            instance.closeCurrentScreen();
        } else {
            // Ids 47 and 48 are the unregister questions opened by onStanza in mode 19. 47 is used
            // when not started from the main menu and 48 when started from it.
            if(id == 47) {
                mode = 11;
            }
            else if(id == 48) {
                mode = 12;
            }
            // Only ids 47 and 48 start an unregister. The mode is set first to 11 or 12, so that
            // the reply is handled by the unregister branch in onStanza. The gateway
            // address is the service id plus the server domain.
            if((id == 47) || (id == 48)) {
                unregistered = false;
                instance.showProgress(1, null, "Cancelling your gateway registration to " + serviceName + "...", this);
                instance.getServiceConnection().setMessageListener(this);
                controller.getServiceConnection().sendGatewayRemoval(currentService + "." + QuabedorController.getServerDomain());
            } else {
                instance.returnToMainScreen();
            }
        }
    }

    /**
     * Non-IQ responses are ignored. The branch is chosen first by loc or by the reply kind from
     * CallErrorCodes, then by the mode the request was sent in.
     */
    public void onStanza(Response r, int loc) {
        if (r instanceof IqStanza) {
            IqStanza iq = (IqStanza) r;

            // react to results
            if (loc == 4) {
                // Error replies: legacy code 406 gets a username or password text, other codes use
                // CallErrorCodes.getErrorText, and a generic text is the last fallback.
                String errMesg = null;

                switch (CallErrorCodes.getLegacyErrorCode(iq)) {
                    case 406:
                        errMesg =
                            "You have entered an invalid username or password. Please try again.";
                        break;
                    default:
                        break;
                }

                if (errMesg == null) {
                    errMesg = CallErrorCodes.getErrorText(iq);
                }

                if (errMesg != null) {
                    instance.showProgress(3, null, errMesg, this);
                } else {
                    instance.showProgress(3, null, "Oops, an unknown error occurred.", this);
                }
            } else if (CallErrorCodes.isSettingSaved(iq)) {
                // In mode 1 a saved setting sends the user back to the main screen with a success
                // message.
                if (mode == 1) {
                    showError("Settings have been successfully updated.");
                } else if (mode == 7) {
                    // In mode 7 this is the reply to the allowbuzz "True" sent after the number
                    // was stored. It marks the phone as registered, adds the voice protocol token
                    // to the status text, sends a presence update, closes the waiting box and
                    // opens dialog 45.
                    instance.getAccount().phoneRegistered = true;
                    QuabedorController.statusText =
                        TextUtil.addToken(
                                " ",
                                QuabedorController.statusText,
                                ChatManager.voiceProtocol);
                    instance.getServiceConnection().sendPresenceCode(
                            2,
                            null,
                            "10",
                            controller.getLoginCredentials().count);
                    instance.closeCurrentScreen();
                    instance.startProgress(
                            45,
                            null,
                            null,
                            "Your phone number has been successfully registered!",
                            this, null);
                }
            } else if (CallErrorCodes.isPhoneList(iq)) {
                if (mode == 4) {
                    // Fresh vectors drop the previous list. 50 is only the starting capacity, so
                    // longer lists still fit.
                    countryNames = new Vector(50);
                    countryCodes = new Vector(50);
                    CallErrorCodes.loadCountries(iq, countryNames, countryCodes);
                    mode = 5;
                    rebuild();
                    // The form is rebuilt for the country step before the waiting box is closed.
                    instance.closeCurrentScreen();
                } else if (mode == 6) {
                    // Mode 6 reply: the prefix for the entered number. Without one the user is
                    // asked to re-enter; with one the form moves to the editable full number of
                    // mode 7.
                    internationalPrefix =
                        CallErrorCodes.parseInternationalPrefix(iq);
                    if (internationalPrefix == null
                            || internationalPrefix.length() <= 0) {
                        instance.showProgress(
                                3,
                                null,
                                "Sorry, we can't recognize this phone number. Please reenter, or check previous entries.",
                                this);
                    } else {
                        mode = 7;
                        rebuild();
                        instance.closeCurrentScreen();
                    }
                }
            } 
            else if (CallErrorCodes.isRegistrationResult(iq)) {
                if (mode == 9 || mode == 10) {
                    // check result here as well and react appropriately
                    String message = null;

                    // Type 3 is the branch the code treats as success, and any other type shows
                    // the failure text. Both paths return, so the mode 19 branch below is never
                    // reached for these modes.
                    if(iq.getType() == 3) {
                        registrationSent = true;
                        // registrationSent lets onLeftSelected return to the overview, rather than
                        // just closing, once the message is dismissed.
                        message = Messages.format(2, new String[] {serviceName, serviceName});

                        instance.showProgress(3, null, message, this);
                    }
                    // in case of an error, indicate it in a message
                    else {
                        message = "Oops, registration failed.";

                        instance.showProgress(3, null, message, this);                
                    }
                    return;
                }     
                
                else if (mode == 11 || mode == 12) {
                    // check result here as well and react appropriately
                    String message = null;

                    if(iq.getType() == 3) {
                        unregistered = true;

                        // remove the community we unregistered from
                        controller.getRegisteredNetworks().removeElement(currentService);

                        message = "You unregistered from " + serviceName + "";

                        instance.showProgress(3, null, message, this);
                    }
                    // in case of an error, indicate it in a message
                    else {
                        message = "Sorry, the cancellation of the registration failed. Please try again.";

                        instance.showProgress(3, null, message, this);                
                    }
                    return;
                }

                else if (mode == 19) {
                    // Reply to the gateway query sent by onFire. An existing account leads to the
                    // unregister question; otherwise the waiting box closes and a registration
                    // form for the selected id opens.
                    if(CallErrorCodes.isAlreadyRegistered(iq)) {
                        // add user-friendly service name
                        serviceName = Contact2.getNetworkName(selectedCommunity);

                        String lookup;
                        // MSN uses the tag user, other services use username
                        if(selectedCommunity.equals("msn")) {
                            lookup = "user";
                        } else {
                            lookup = "username";
                        }

                        // When no username is found, no question is shown and nothing else happens
                        // in this branch.
                        String itemName = CallErrorCodes.extractUsername(iq, lookup);

                        if(itemName != null) {
                            // ask whether to unregister the existing account
                            StringBuffer buf = new StringBuffer();
                            buf.append("You\u2019re already registered with " + serviceName + " and this username:" + "\n\n");
                            buf.append(itemName + "\n\n");
                            buf.append("Do you want to unregister from this service?");

                            // The dialog id chosen here decides which branch handles the answer in
                            // onLeftSelected, onRightSelected and onTimeout.
                            if(fromMainMenu) {
                                instance.startProgress(48, null, null, buf.toString(), this, null);
                            }
                            else {
                                instance.startProgress(47, null, null, buf.toString(), this, null);
                            }
                            buf = null;
                        }
                    }
                    else {
                        // close waiting box
                        instance.closeCurrentScreen();

                        // Entry mode 10 maps to 9 in the new screen's constructor and sets
                        // fromMainMenu there.
                        if(fromMainMenu) {
                            // go to registration form
                            instance.showObjectScreen(10, selectedCommunity);
                        }
                        else {
                            // go to registration form
                            instance.showObjectScreen(9, selectedCommunity);
                        }
                    }
                    return;
                }
            } else if (CallErrorCodes.isPhoneNumber(iq)) {
                // Reply to the "set" sent from mode 7. A non-empty number means it was stored, and
                // Buzz is then turned on. The setting reply then completes the registration in the
                // isSettingSaved branch.
                if (mode == 7) {
                    String text = CallErrorCodes.getPhoneNumber(iq);
                    if (text != null && text.length() > 0) {
                        // send "True" to enable buzzing
                        instance.startProgress(
                                1,
                                null,
                                null,
                                "Sending your Buzz settings to the server...",
                                this, null);
                        String value = "True";
                        instance.getServiceConnection().setMessageListener(this);
                        instance.getServiceConnection().sendSetting(
                                "allowbuzz",
                                value);
                    } else {
                        instance.showProgress(
                                3,
                                null,
                                "Sorry, the phone number registration failed, please try again.",
                                this);
                    }
                } 
                
                // reply from buzz toggle
                else if (mode == 1) {
                    // Reply to the "get" sent when Buzz is switched on. With a number on record,
                    // Buzz is enabled directly; without one, the form switches to the phone number
                    // page so the user can register first.
                    String text = CallErrorCodes.getPhoneNumber(iq);
                    if (text != null && text.length() > 0) {
                        // send "True" to enable buzzing
                        instance.startProgress(
                                1,
                                null,
                                null,
                                "Sending your Buzz settings to the server...",
                                this, null);
                        String value = "True";
                        instance.getServiceConnection().setMessageListener(this);
                        instance.getServiceConnection().sendSetting(
                                "allowbuzz",
                                value);
                    } else {
                        /* Reply to request which phone number is registered... */
                        instance.getAccount().phoneRegistered = false;
                        mode = 2;
                        rebuild();
                        instance.closeCurrentScreen();
                    }
                } else if (mode == 2 |
                        mode == 13) {

                    // Reply to the removal sent by command 4. An empty number confirms it, so the
                    // local state is cleared, the voice token is dropped from the status text,
                    // presence is sent with a count of 0, and Buzz is turned off. A non-empty
                    // reply does nothing here.
                    String text = CallErrorCodes.getPhoneNumber(iq);
                    if (text == null || text.length() == 0) {
                        instance.getAccount().phoneRegistered = false;
                        instance.getAccount().registeredPhone = text;
                        instance.showProgress(
                                3,
                                null,
                                "Your phone number has been unregistered.",
                                this);
                        QuabedorController.statusText =
                            TextUtil.removeToken(
                                    " ",
                                    QuabedorController.statusText,
                                    ChatManager.voiceProtocol);
                        instance.getServiceConnection().sendPresenceCode(
                                2,
                                null,
                                "10",
                                0);
                        instance.getServiceConnection().sendSetting(
                                "allowbuzz",
                                "False");
                    }
                }
            } else if (CallErrorCodes.isEmailResult(iq)) {
                // The reply to sendEmail from mode 21, shown whatever the current mode is.
                instance.showErrorMessage(
                        "The new email setting has been saved.",
                        false);
            }
        }
    }

    /**
     * Returns to the main screen first, so the message dialog opens on top of it rather than on
     * this form.
     */
    private void showError(String text) {
        instance.returnToMainScreen();
        instance.showProgress(3, null, text, this);
    }

    /** Handle the input of the current form. */
    public void onLeftKey() {
        // Sends whatever request the current step needs. The reply is handled in onStanza
        // under the same mode.
        switch (mode) {
            case 1:
                // When the checkbox matches buzzEnabled, nothing is sent. Switching Buzz on needs
                // a registered phone, so it first asks for the number, and the mode 1 reply
                // decides the next step. Switching it off sends "False" directly.
                if (buzzEnabled != buzzToggle.isChecked()) {
                    if (buzzToggle.isChecked()) {
                        /* Request existing value in order to get the phone number. */
                        instance.startProgress(
                                1,
                                null,
                                null,
                                "Retrieving phone number settings from Talkwave...",
                                this, null);
                        instance.getServiceConnection().setMessageListener(this);
                        instance.getServiceConnection().sendPhoneNumber("get", null, null, null);
                    } else {
                        instance.startProgress(
                                1,
                                null,
                                null,
                                "Sending your Buzz settings to the server...",
                                this, null);
                        String value = "False";
                        instance.getServiceConnection().setMessageListener(this);
                        instance.getServiceConnection().sendSetting(
                                "allowbuzz",
                                value);
                    }
                } else {
                    instance.returnToMainScreen();
                }
                break;
            case 2:
            case 13:
                /* Prompt the user for his/her country (continent first) before he/she enters the mobile phone number. */
                mode = 4;
                rebuild();
                break;
            case 21:
                emailValue = emailField.getValue();
                if (emailValue == null) {
                    emailValue = "";
                }
                if (emailValue.trim().equals(initialValue)) {
                    instance.returnToMainScreen();
                    return;
                }
                if (!emailValue.trim().equals("")) {
                    if (!TextUtil.isValidEmail(emailValue)) {
                        focusItem(emailField);
                        instance.showProgress(
                                3,
                                null,
                                "Sorry, but the email address you entered is not valid.",
                                this);
                        return;
                    }
                }
                instance.returnToMainScreen();
                instance.startProgress(
                        1,
                        null,
                        null,
                        "Saving email setting...",
                        this, null);
                instance.getServiceConnection().setMessageListener(this);
                instance.getServiceConnection().sendEmail(emailValue);
                break;
            case 4:
                String countryCode = null;
                // The index follows the order of the continents array in build. An index outside 0
                // to 6 leaves the code null.
                switch (continentList.getSelectedIndex()) {
                    case 0:
                        countryCode = "AFR";
                        break;
                    case 1:
                        countryCode = "ANT";
                        break;
                    case 2:
                        countryCode = "ASI";
                        break;
                    case 3:
                        countryCode = "EUR";
                        break;
                    case 4:
                        countryCode = "NAM";
                        break;
                    case 5:
                        countryCode = "OCE";
                        break;
                    case 6:
                        countryCode = "SAM";
                        break;
                }
                /* Getting country list from the server. */
                instance.startProgress(
                        1,
                        null,
                        null,
                        "Receiving country list from the server...",
                        this, null);
                instance.getServiceConnection().setMessageListener(this);
                instance.getServiceConnection().sendCountriesRequest(countryCode);
                break;
            case 5:
            	// The list index picks the code at the same position in the parallel vector. The
            	// code is also stored in the settings and saved, so it outlasts this screen.
            	selectedCountryCode = (String) countryCodes.elementAt(countryList.getSelectedIndex());
                instance.getSettings().countryCode = selectedCountryCode;
                LocalStore.saveSettings(controller.getSettings());
                mode = 6;
                rebuild();
                break;

            case 6:
                // The reply comes to the mode 6 branch of onStanza, which reads the international
                // prefix.
                phoneNumber = phoneField.getValue();
                /* Send the phone number (plus the user's country) to the server. */
                instance.startProgress(
                        1,
                        null,
                        null,
                        "Adding international prefix to your number...",
                        this, null);
                instance.getServiceConnection().setMessageListener(this);
                instance.getServiceConnection().sendPrefixRequest(selectedCountryCode, phoneNumber);
                break;

            case 7:
                /* Ask the server to really save the entered mobile phone number. */
                instance.getAccount().registeredPhone = phoneField.getValue();
                LocalStore.saveSettings(controller.getSettings());
                instance.startProgress(
                        1,
                        null,
                        null,
                        "Registering your phone number...",
                        this, null);
                instance.getServiceConnection().setMessageListener(this);
                instance.getServiceConnection().sendPhoneNumber(
                        "set",
                        instance.getAccount().registeredPhone,
                        null,
                        selectedCountryCode);
                break;

            case 9:
            case 10:
                // check if both fields are not empty
                registrationSent = false;
                // Exceptions carry the field name into one error path, so an empty username gives
                // "Username is empty.". Username is checked first, so it is the one reported when
                // both are empty, and focus moves to that field before the message.
                try {
                    if (usernameField.getValue().length() == 0) {
                        focusItem(usernameField);
                        throw new Exception("Username");
                    }
                    if (passwordField.getValue().length() == 0) {
                        focusItem(passwordField);
                        throw new Exception("Password");
                    }
                } catch (Exception e) {
                    String err = e.getMessage();

                    instance.showProgress(3, null, err + " is empty.", this);
                    return;
                }

                // send the registration data to the server
                // display waiting box (infinite progressbar)
                instance.startProgress(1, null, null, "Sending "+serviceName+" registration data to the server...", 
                        this, null);
                instance.getServiceConnection().setMessageListener(this);
                // The reply comes back as a registration result and is handled in onStanza for
                // modes 9 and 10.
                instance.getServiceConnection().sendGatewayRegistration(
                        currentService + "." + QuabedorController.getServerDomain(), 
                        usernameField.getValue(), passwordField.getValue());

                break;
        }
    }

    /**
     * Mode 13 always opens screen 32. Other phone modes below 9 open screen 32 when started from
     * the main menu and the main screen otherwise. Modes not listed, such as 11 and 12, do nothing
     * here.
     */
    public void onRightKey() {
        if (mode == 13) {
            instance.showScreenFor(32, this);
        } else if (mode < 9) {
            if(fromMainMenu) {
                instance.showScreenFor(32, this);
            } 
            else {
                instance.returnToMainScreen();
            }
        } else if (mode == 9 || mode == 16) {
            // switch back to the community overview
            if(fromMainMenu) {
                mode = 19;
            }
            else {
                mode = 19;
            }
            rebuild();
        } else if(mode == 19) {
            if(fromMainMenu) {
                instance.showScreenFor(39, null);
            } else {
                instance.returnToMainScreen();
            }
        } else if (mode == 21) {
            instance.returnToMainScreen();
        }
    }

    public void onFire() {
        // In the continent and country lists, fire acts like OK and moves to the next step.
        if (mode == 4 || mode == 5) {
            onLeftKey();
        }
        // handler for the community overview
        else if(mode == 19) {
            // cursorIndex relies on communityList holding entries in the same order as the items
            // added by build.
            String community = (String)communityList.elementAt(cursorIndex);

            // the community is enabled => check for an existing registration on this community
            if(instance.isCommunityEnabled(community)) {

                // Stored for onStanza, which reads it when the query reply arrives. currentService
                // and serviceName are updated too, so a later unregister uses this service.
                selectedCommunity = community;

                // we have a selected community => try to retrieve a user name
                if(selectedCommunity != null) {

                    currentService = selectedCommunity;
                    serviceName = Contact2.getNetworkName(selectedCommunity);

                    instance.startProgress(1, null, null, 
                            "Checking "+serviceName+" registration...", this, null);

                    instance.getServiceConnection().setMessageListener(this);
                    controller.getServiceConnection().sendGatewayQuery(selectedCommunity + "." + QuabedorController.getServerDomain());
                }
            }
            // the community is disabled => try to enable
            else {
                // Each unavailable id opens its own screen. An id without a case here does
                // nothing.
                if(community.equals("gtalk")) {
                    instance.showScreenFor(24, this);
                }
                else if(community.equals("live")) {
                    instance.showScreenFor(34, this);
                }
                else if(community.equals("aim")) {
                    instance.showScreenFor(20, this);
                }
                else if(community.equals("icq")) {
                    instance.showScreenFor(21, this);
                }
                else if(community.equals("skype")) {
                    instance.showScreenFor(23, this);
                }
                else if(community.equals("yahoo")) {
                    instance.showScreenFor(22, this);
                }
                else if(community.equals("hyves")) {
                    instance.showScreenFor(25, this);
                }
                else if(community.equals("xmpp")) {
                    instance.showScreenFor(26, this);
                }
            }
        }
    }

    protected int getScrollOffset() {
        // The lists in modes 4 and 5 scroll on their own, so the scroll bar reads from them. Other
        // modes use the base screen's values.
        if (mode == 4) {
            return continentList.getScrollOffset();
        } else if (mode == 5) {
            return countryList.getScrollOffset();
        } else {
            return super.getScrollOffset();
        }
    }

    protected int getScrollTotal() {
        if (mode == 4) {
            return continentList.getScrollTotal();
        } else if (mode == 5) {
            return countryList.getScrollTotal();
        } else {
            return super.getScrollTotal();
        }
    }
}
