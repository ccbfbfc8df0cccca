package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class RegistrationScreen extends BaseScreen implements ServerConnection, ItemListener {

    private WrappedTextItem messageBox;
    private LabeledTextField usernameField,
            passwordField,
            repeatPasswordField,
            phoneField,
            emailField;
    private TextItem savedAccount;
    private ButtonItem registerLink,
            loginLink,
            forgotPasswordLink,
            savePasswordBox;
    /**
     * Static and set only by setNewAccount or the start menu links, so a later form reuses the
     * last choice until it is changed.
     */
    private static boolean newAccount;
    // 1: start menu, 2 and 8: account form, 3: login, 4 to 7: account details by phone
    private static int mode;

    /**
     * Writes the shared static mode, so constructing a second screen changes which form the first
     * one builds on its next rebuild.
     */
    public RegistrationScreen( int mode ) {
        this.mode = mode;
    }

    /**
     * Builds only the items for the current mode and then matches the soft keys to it. A mode
     * outside 1 to 8 adds no items and leaves the soft keys unchanged.
     */
    public void init() {
        switch ( mode ) {
            case 1:
                buildStartMenu();
                break;
            case 2:
            case 8:
                buildRegistrationForm();
                break;
            case 3:
                buildLoginForm();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                buildPhoneForm();
                break;
        }
        setSoftKeys();
    }


    private void buildPhoneForm() {
        setTitle( TextUtil.titleFor( labelFont, screen, "Registration" ) );
        messageBox = new WrappedTextItem( 0, 20, 2, 0, 2, 2, this, "Please enter your mobile phone number to receive your account details as a text message.", valueFont );
        addItem( messageBox );

        int inputFlags = TextUtil.phoneInputFlags();
        phoneField = new LabeledTextField( 0, 20, 6, 0, 2, 2, this, valueFont, inputFlags, 32, "Phone number", labelFont );
        // Starts the field with "+" so the number is typed in international form, which
        // isValidPhone checks on submit.
        phoneField.setText( "+" );
        addItem( phoneField );
    }


    private void buildStartMenu() {
        registerLink = new ButtonItem( 0, 20, 1, 0, 2, 2, this, valueFont, Main.getIconSet().getIcon("nimbuzzonline"), null, null, "Register as new user" );
        addItem( registerLink );
        loginLink = new ButtonItem( 0, 20, 1, 0, 2, 2, this, valueFont, Main.getIconSet().getIcon("nimbuzzonline"), null, null, "Login as existing user" );
        addItem( loginLink );
        // The underlined variant of the value font marks this button as a text link rather than a
        // menu entry.
        forgotPasswordLink = new ButtonItem( 0, 20, 12, 0, 4, 2, this, Font.getFont( valueFont.getFace(), Font.STYLE_UNDERLINED, valueFont.getSize() ), null, null, null, "Forgot your password?" );
        forgotPasswordLink.setLink( true );
        addItem( forgotPasswordLink );
    }



    private void buildRegistrationForm() {
        setTitle( TextUtil.titleFor( labelFont, screen, "Registration" ) );

        String text;
        // The text follows the static flag, so it reflects the register or login choice made on
        // the start menu.
        if( newAccount ) {
            text = "Choose a username and a password to create a NEW account.";
        } else {
            text = "Enter the username and password of your EXISTING account.";
        }

        messageBox = new WrappedTextItem( 0, 20, 2, 0, 2, 2, this, text, valueFont );
        addItem( messageBox );

        usernameField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, valueFont, 0, 32, "Username", labelFont );
        addItem( usernameField );
        passwordField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, valueFont, TextField.PASSWORD, 32, "Password", labelFont );
        addItem( passwordField );

        // Repeat-password and email fields exist only for a new account. submit reads
        // repeatPasswordField only when newAccount is set, so an existing-account form never
        // touches a null field.
        if( newAccount ) {
            repeatPasswordField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, valueFont, TextField.PASSWORD, 32, "Repeat password", labelFont );
            addItem( repeatPasswordField );
            emailField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, valueFont, TextField.EMAILADDR, 60, "Email (optional)*", labelFont );
            addItem( emailField );

            WrappedTextItem email = new WrappedTextItem( 0, 20, 4, 0, 2, 2, this, "Please enter your email address if you want to be able to use password recovery in the future.", valueFont );
            addItem( email );
            // Only addItem needs the item, so the local reference is dropped right away.
            email = null;
        }

        savePasswordBox = new ButtonItem( 0, 20, 8, 2, 2, 2, this, valueFont, 1, "Save password" );
        savePasswordBox.setChecked( true );
        addItem( savePasswordBox );

        // A stored account prefills both fields. The stored flag holds "don't save password", so
        // the checkbox shows its inverse.
        savedAccount = QuabedorStore.loadAccount();
        if( savedAccount != null ) {
            usernameField.setText( savedAccount.title );
            passwordField.setText( savedAccount.subtitle );
            savePasswordBox.setChecked( !savedAccount.flag );
        }


        // The recovery link appears only on the existing-account form; a new user has no password
        // to recover.
        if( !newAccount ) {
            forgotPasswordLink = new ButtonItem( 0, 20, 12, 0, 4, 2, this, Font.getFont( valueFont.getFace(), Font.STYLE_UNDERLINED, valueFont.getSize() ), null, null, null, "Forgot your password?" );
            forgotPasswordLink.setLink( true );
            addItem( forgotPasswordLink );
        }
    }

    private void buildLoginForm() {
        setTitle( TextUtil.titleFor( labelFont, screen, "Login" ) );

        // Loaded here because the login check in submit compares against savedAccount.subtitle.
        // With no stored account that check would dereference null.
        savedAccount = QuabedorStore.loadAccount();
        messageBox = new WrappedTextItem( 0, 20, 2, 0, 2, 2, this, "Please enter your password to log in.", valueFont );
        addItem( messageBox );

        passwordField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, valueFont, TextField.PASSWORD, 32, "Password", labelFont );
        addItem( passwordField );

        forgotPasswordLink = new ButtonItem( 0, 20, 12, 0, 4, 2, this, Font.getFont( valueFont.getFace(), Font.STYLE_UNDERLINED, valueFont.getSize() ), null, null, null, "Forgot your password?" );
        forgotPasswordLink.setLink( true );
        addItem( forgotPasswordLink );
    }


    /**
     * Mode 1 has no left key because its choices are made through the link buttons.
     */
    public void setSoftKeys() {
        switch ( mode ) {
            case 1:
                setLeftSoftKey( null );
                setRightSoftKey( "Exit" );
                break;
            case 2:
            case 8:
                setLeftSoftKey( "OK" );
                setRightSoftKey( "Cancel" );
                break;
            case 3:
                setLeftSoftKey( "OK" );
                setRightSoftKey( "Exit" );
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                setLeftSoftKey( "Send" );
                setRightSoftKey( "Back" );
                break;
        }
    }

    public void paint(Graphics g) {
    }


    public boolean handleKey( int key, int type ) {
        boolean handled = false;


        return handled;
    }


    public void onEvent( MenuItem item ) {
    }


    /**
     * All three soft key handlers only return to the main screen, whatever the mode.
     */
    public void onLeftSoftKey( int code ) {
        Main.showMainScreen();
    }

    public void onRightSoftKey( int code ) {
        Main.showMainScreen();
    }

    public void onSoftKeyAction( int code ) {
        Main.showMainScreen();
    }

    /**
     * Validates the entered values and acts on them depending on the
     * current mode: starting a session with the entered account,
     * checking the password, or requesting the account details by phone.
     */
    public void submit() {
        // Each validation failure shows an alert, focuses the offending field and returns, so
        // nothing is stored or started until every check passes.
        switch ( mode ) {
            case 2:
            case 8:
                try {
                    // Emptiness is reported through the exception message, which names the field:
                    // for example "Password" gives "Password is empty."
                    if( usernameField.getValue().length() == 0 ) {
                        focusItem( usernameField );
                        throw new Exception( "Username" );
                    } else if( passwordField.getValue().length() == 0 ) {
                        focusItem( passwordField );
                        throw new Exception( "Password" );
                    } else if( newAccount && repeatPasswordField.getValue().length() == 0 ) {
                        focusItem( repeatPasswordField );
                        throw new Exception( "Repeat password" );
                    }
                } catch ( Exception e ) {
                    String message = e.getMessage();
                    Main.showAlert( 3, null, message + " is empty.", this );
                    return;
                }

                try {
                    // Character rules apply only when creating an account; an existing username is
                    // taken as entered.
                    if ( newAccount && !TextUtil.isValidUsername( usernameField.getValue() ) ) {
                        focusItem( usernameField );
                        throw new Exception( "Username" );
                    }
                } catch ( Exception e ) {
                    String message = e.getMessage();
                    Main.showAlert( 3, null, message + " contains invalid characters."
                            , this );
                    return;
                }

                // On a mismatch the focus goes to the first password field, not the repeat field.
                if ( newAccount && !( repeatPasswordField.getValue().equals( passwordField.getValue() ) ) ) {
                    focusItem( passwordField );
                    Main.showAlert( 3, null, "Sorry, but the passwords you entered "
                            + "are not identical. Please try again."
                            , this );
                    return;
                }

                String email = null;
                // The email is optional. It is trimmed before it is checked and stored, and it
                // stays null when left blank.
                if ( newAccount && emailField != null )  {
                    if ( emailField.getValue().trim().length() > 0 ) {
                        if ( !TextUtil.isValidEmail(emailField.getValue().trim() ) ) {
                            focusItem( emailField );
                            Main.showAlert( 3, null, "Sorry, but the email address you entered "
                                    + "is not valid."
                                    , this );
                            return;
                        } else {
                            email = emailField.getValue().trim();
                        }
                    }
                }

                // The last argument stores "don't save password", the inverse of the checkbox.
                // loadAccount maps it back to the same meaning.
                TextItem account = new TextItem( usernameField.getValue(),
                        passwordField.getValue(), usernameField.getValue(),
                        email, !savePasswordBox.isChecked() );

                // There are three outcomes: a first account starts a session directly; the same
                // credentials while logged in only re-save; anything else drops the current
                // connection and reconnects.
                if ( savedAccount == null ) {
                    // no account stored yet
                    Main.startSession( account, newAccount );
                    Main.showScreen( this, true );
                } else if ( savedAccount.title.equals( usernameField.getValue() ) &&
                        savedAccount.subtitle.equals( passwordField.getValue() ) &&
                        Main.isLoggedIn()   ) {
                    // entering same credentials while being logged in, no changes.
                    QuabedorStore.saveAccount( account );
                    Main.returnToLogin();
                } else {
                    // otherwise the connection is closed and a new session is started
                    Main.getServerConnection().close();
                    Main.startSession( account, newAccount );

                    Main.setRegistering(true);
                    Main.setLoginPending( true );
                    Main.startConnection();

                    Main.setBusy( false, true );
                    Main.prepareDisplay();
                    Main.showProgress( 1, null, null, "Connecting to the Talkwave server...", Main, null );
                }
                break;
            case 3:
                if( passwordField.getValue().length() == 0 ) {
                    Main.showAlert( 3, null, "Please enter your password.", this );
                } else if( !passwordField.getValue().equals( savedAccount.subtitle ) ) {
                    Main.showAlert( 3, null, "Sorry, that was the wrong password. Please try again.", this );
                } else {
                    Main.showScreen( this , true );
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                String phone = phoneField.getValue().trim();
                if( TextUtil.isBlank(  phone ) ) {
                    Main.showMessage( "Please enter your mobile phone number.", true );
                    return;
                }
                else if( !TextUtil.isValidPhone( phone ) ) {
                    Main.showMessage( "The phone number must be in a valid international format.", true );
                    return;
                }
                else {
                    // After a phone request the screen goes back to the form that led here: 4 to
                    // 1, 5 to 3, 6 to 8 and 7 to 2. goBack uses the same mapping, so Send and Back
                    // end on the same form.
                    if( mode == 4 ) {
                        mode = 1;
                    } else if( mode == 6 ) {
                        mode = 8;
                    } else if( mode == 7 ){
                        mode = 2;
                    } else {
                        mode = 3;
                    }
                    // The form is rebuilt before the request is sent, so phoneField is replaced.
                    // The number is read into phone beforehand.
                    rebuild();

                    Main.showMessage( "You will receive a text message with your account information shortly.", false );

                    new PasswordRecovery( this ).requestPasswordSms( phone );
                }
                break;
        }
    }


    /**
     * Modes 2 and 8 differ only in where Back leads. Mode 8 always returns to login; mode 2
     * returns to login only while logged in and otherwise goes to the start menu.
     */
    public void goBack() {
        switch ( mode ) {
            case 1:
            case 3:
                Quabedor.refreshApp();
                break;
            case 2:
                if ( Main.isLoggedIn() ) {
                    Main.returnToLogin();
                }
                else {
                    mode = 1;
                    rebuild();
                }
                break;
            case 4:
                mode = 1;
                rebuild();
                break;
            case 5:
                mode = 3;
                rebuild();
                break;
            case 6:
                mode = 8;
                rebuild();
                break;
            case 7:
                mode = 2;
                rebuild();
                break;
            case 8:
                Main.returnToLogin();
                break;
        }
    }

    /**
     * Link buttons exist only in some modes, so each one is null-checked before isActivated. The
     * first activated link decides the next mode.
     */
    public void navigate() {
        switch ( mode ) {
            case 1:
                if ( registerLink != null && registerLink.isActivated() ) {
                    newAccount = true;
                    mode = 2;
                    rebuild();
                }
                else if ( loginLink != null && loginLink.isActivated() ) {
                    newAccount = false;
                    mode = 2;
                    rebuild();
                }
                else if ( forgotPasswordLink != null && forgotPasswordLink.isActivated() ) {
                    mode = 4;
                    rebuild();
                }
                break;
            case 2:
            case 8:
                if ( forgotPasswordLink != null && forgotPasswordLink.isActivated() ) {
                    // The phone form records its origin as mode 6 or 7, so Back and Send can
                    // return to form 8 or 2.
                    if( mode == 8 ) {
                        mode = 6;
                    } else {
                        mode = 7;
                    }
                    rebuild();
                }
                break;
            case 3:
                if ( forgotPasswordLink != null && forgotPasswordLink.isActivated() ) {
                    mode = 5;
                    rebuild();
                }
                break;
        }
    }


    public static void setNewAccount( boolean newAccount )
    {
        RegistrationScreen.newAccount = newAccount;
    }

    public void onPhoneAccepted( String message ) {
    }

    /**
     * The message argument is ignored; a fixed text is shown instead.
     */
    public void showNotRegistered( String message ) {
        Main.showMessage( "The phone number you entered is not registered with Talkwave. Please try again, register a new account, or contact info@talkwave.example.", true );
    }

    public void showConnectionFailed( String internal  ) {
        Main.showMessage( "Urgh, the connection attempt to the Talkwave server failed.", true );
    }
}
