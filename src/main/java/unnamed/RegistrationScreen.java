/*
 * A multi-mode account screen: the static mode decides which form build lays out and which labels
 * setSoftKeys shows, and the left, right and fire handlers check input, switch mode and call
 * rebuild. The start menu leads to one account form whose wording and fields depend on the static
 * newAccount flag, and each forgot-password link opens one of four phone modes that later return
 * to the mode they came from. Input errors on the account and login forms appear as alerts with
 * this screen as listener, and the answers to those alerts arrive in onLeftSelected,
 * onRightSelected and onTimeout. Because mode and newAccount are static, every instance reads and
 * writes the same values.
 */
package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class RegistrationScreen extends BaseScreen implements ServerConnection, ScreenListener {

    /**
     * Wrapped instruction text at the top of each form except the start menu.
     */
    private WrappedTextItem messageBox;
    /**
     * Only the fields a form uses are created by its build method; the rest stay null or keep
     * whatever an earlier build assigned, so handlers may only touch the fields of the current
     * mode.
     */
    private LabeledTextField usernameField,
            passwordField,
            repeatPasswordField,
            phoneField,
            emailField;
    /**
     * Stored account read by the account and login forms: title holds the username, subtitle the
     * password, and flag is the inverse of the save-password checkbox.
     */
    private TextItem savedAccount;
    /**
     * The first three act as menu links selected with fire; savePasswordBox is a real checkbox on
     * the account form.
     */
    private CheckBoxItem registerLink,
            loginLink,
            forgotPasswordLink,
            savePasswordBox;
    /**
     * Static, so it outlives a rebuild; set by the start menu or setNewAccount and read by the
     * account form, by onLeftKey's checks and by setLoginCredentials.
     */
    private static boolean newAccount;
    // 1: start menu, 2 and 8: account form, 3: login, 4 to 7: account details by phone
    private static int mode;

    /**
     * Assigning through this still writes the shared static field, so creating a screen changes
     * the mode for every instance.
     */
    public RegistrationScreen( int mode ) {
        this.mode = mode;
    }

    public void build() {
        // A mode outside 1 to 8 adds no items, and setSoftKeys then leaves the labels as they
        // were.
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
        setTitle( TextUtil.formatTitle( titleFont, width, "Registration" ) );
        messageBox = new WrappedTextItem( 0, 20, 2, 0, 2, 2, this, "Please enter your mobile phone number to receive your account details as a text message.", valueFont );
        addItem( messageBox );

        // The input constraints come from TextUtil; the field takes up to 32 characters and starts
        // with a plus sign, matching the international format that onLeftKey asks for.
        int inputFlags = TextUtil.getPhoneNumberConstraints();
        phoneField = new LabeledTextField( 0, 20, 6, 0, 2, 2, this, font, inputFlags, 32, "Phone number", titleFont );
        phoneField.setValueText( "+" );
        addItem( phoneField );
    }


    /**
     * The start menu has no title and no left soft key; its three entries are acted on only
     * through onFire.
     */
    private void buildStartMenu() {
        registerLink = new CheckBoxItem( 0, 20, 1, 0, 2, 2, this, font, controller.getFileUtils().getImage("nimbuzzonline"), null, null, "Register as new user" );
        addItem( registerLink );
        loginLink = new CheckBoxItem( 0, 20, 1, 0, 2, 2, this, font, controller.getFileUtils().getImage("nimbuzzonline"), null, null, "Login as existing user" );
        addItem( loginLink );
        // The link uses an underlined copy of the regular font's face and size.
        forgotPasswordLink = new CheckBoxItem( 0, 20, 12, 0, 4, 2, this, Font.getFont( font.getFace(), Font.STYLE_UNDERLINED, font.getSize() ), null, null, null, "Forgot your password?" );
        forgotPasswordLink.setLink( true );
        addItem( forgotPasswordLink );
    }



    private void buildRegistrationForm() {
        setTitle( TextUtil.formatTitle( titleFont, width, "Registration" ) );

        String text;
        // The wording tells the user whether the entered name will create an account or log in to
        // an existing one.
        if( newAccount ) {
            text = "Choose a username and a password to create a NEW account.";
        } else {
            text = "Enter the username and password of your EXISTING account.";
        }

        messageBox = new WrappedTextItem( 0, 20, 2, 0, 2, 2, this, text, valueFont );
        addItem( messageBox );

        // Constraint 0 puts no input restriction on the username; both name and password allow 32
        // characters.
        usernameField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, font, 0, 32, "Username", titleFont );
        addItem( usernameField );
        passwordField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 32, "Password", titleFont );
        addItem( passwordField );

        // The repeat and email fields exist only for a new account, which is why each check in
        // onLeftKey that uses them is guarded by newAccount.
        if( newAccount ) {
            repeatPasswordField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 32, "Repeat password", titleFont );
            addItem( repeatPasswordField );
            emailField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, font, TextField.EMAILADDR, 60, "Email (optional)*", titleFont );
            addItem( emailField );

            addItem( new WrappedTextItem( 0, 20, 4, 0, 2, 2, this, "Please enter your email address if you want to be able to use password recovery in the future.", valueFont ) );
        }

        // Checked by default; a stored account below overrides this with the inverse of its flag.
        savePasswordBox = new CheckBoxItem( 0, 20, 8, 2, 2, 2, this, font, 1, "Save password" );
        savePasswordBox.setChecked( true );
        addItem( savePasswordBox );

        // Prefills the form from storage, so an existing user reopening this form sees the current
        // credentials and can submit them unchanged.
        savedAccount = LocalStore.loadAccount();
        if( savedAccount != null ) {
            usernameField.setValueText( savedAccount.title );
            passwordField.setValueText( savedAccount.subtitle );
            savePasswordBox.setChecked( !savedAccount.flag );
        }


        // A new account has nothing to recover, so the link is only offered for an existing one.
        if( !newAccount ) {
            forgotPasswordLink = new CheckBoxItem( 0, 20, 12, 0, 4, 2, this, Font.getFont( font.getFace(), Font.STYLE_UNDERLINED, font.getSize() ), null, null, null, "Forgot your password?" );
            forgotPasswordLink.setLink( true );
            addItem( forgotPasswordLink );
        }
    }

    /**
     * Asks only for the password; onLeftKey compares it with the stored account's subtitle rather
     * than sending it anywhere.
     */
    private void buildLoginForm() {
        setTitle( TextUtil.formatTitle( titleFont, width, "Login" ) );

        savedAccount = LocalStore.loadAccount();
        messageBox = new WrappedTextItem( 0, 20, 2, 0, 2, 2, this, "Please enter your password to log in.", valueFont );
        addItem( messageBox );

        passwordField = new LabeledTextField( 0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 32, "Password", titleFont );
        addItem( passwordField );

        forgotPasswordLink = new CheckBoxItem( 0, 20, 12, 0, 4, 2, this, Font.getFont( font.getFace(), Font.STYLE_UNDERLINED, font.getSize() ), null, null, null, "Forgot your password?" );
        forgotPasswordLink.setLink( true );
        addItem( forgotPasswordLink );
    }


    public void setSoftKeys() {
        // Each label pair matches what onLeftKey and onRightKey do in that mode, so the two
        // switches have to be changed together.
        switch ( mode ) {
            case 1:
                setLeftLabel( null );
                setRightLabel( "Exit" );
                break;
            case 2:
            case 8:
                setLeftLabel( "OK" );
                setRightLabel( "Cancel" );
                break;
            case 3:
                setLeftLabel( "OK" );
                setRightLabel( "Exit" );
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                setLeftLabel( "Send" );
                setRightLabel( "Back" );
                break;
        }
    }

    public void paint(Graphics g) {
    }


    /**
     * Returns false, so this screen consumes no key here itself.
     */
    public boolean handleKey( int keyCode, int gameAction ) {
        return false;
    }


    public void onCommand( Command2 item ) {
    }


    /**
     * The answers of this screen's own alerts (a validation message): each closes the alert and
     * shows this form again, whatever the mode.
     */
    public void onLeftSelected( int code ) {
        controller.closeCurrentScreen();
    }

    public void onRightSelected( int code ) {
        controller.closeCurrentScreen();
    }

    public void onTimeout( int code ) {
        controller.closeCurrentScreen();
    }

    /**
     * Validates the entered values and acts on them depending on the
     * current mode: starting a session with the entered account,
     * checking the password, or requesting the account details by phone.
     */
    public void onLeftKey() {
        switch ( mode ) {
            case 2:
            case 8:
                // Fields are checked in screen order and the first empty one gets focus; its label
                // travels as the exception message, so an empty password produces "Password is
                // empty.".
                try {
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
                    controller.showProgress( 3, null, message + " is empty.", this );
                    return;
                }

                // Only a new username has its characters checked; an existing one is sent as
                // typed.
                try {
                    if ( newAccount && !TextUtil.isValidUsername( usernameField.getValue() ) ) {
                        focusItem( usernameField );
                        throw new Exception( "Username" );
                    }
                } catch ( Exception e ) {
                    String message = e.getMessage();
                    controller.showProgress( 3, null, message + " contains invalid characters."
                            , this );
                    return;
                }

                // On a mismatch focus goes to the first password field, so the user retypes both.
                if ( newAccount && !( repeatPasswordField.getValue().equals( passwordField.getValue() ) ) ) {
                    focusItem( passwordField );
                    controller.showProgress( 3, null, "Sorry, but the passwords you entered "
                            + "are not identical. Please try again."
                            , this );
                    return;
                }

                // email stays null unless a new account has a non-blank address; a non-blank
                // invalid address stops the submit instead of being dropped.
                String email = null;
                if ( newAccount && emailField != null )  {
                    if ( emailField.getValue().trim().length() > 0 ) {
                        if ( !TextUtil.isValidEmail(emailField.getValue().trim() ) ) {
                            focusItem( emailField );
                            controller.showProgress( 3, null, "Sorry, but the email address you entered "
                                    + "is not valid."
                                    , this );
                            return;
                        } else {
                            email = emailField.getValue().trim();
                        }
                    }
                }

                // The username is passed both as title and as the third argument; the last
                // argument is true when the password should not be saved.
                TextItem account = new TextItem( usernameField.getValue(),
                        passwordField.getValue(), usernameField.getValue(),
                        email, !savePasswordBox.isChecked() );

                // With nothing stored, the entered account is handed to the controller and a
                // connection is started.
                if ( savedAccount == null ) {
                    // no account stored yet
                    controller.setLoginCredentials( account, newAccount );
                    controller.connect( this, true );
                } else if ( savedAccount.title.equals( usernameField.getValue() ) &&
                        savedAccount.subtitle.equals( passwordField.getValue() ) &&
                        controller.isConnected()   ) {
                    // entering same credentials while being logged in, no changes.
                    LocalStore.saveAccount( account );
                    controller.returnToMainScreen();
                } else {
                    // otherwise the connection is closed and a new session is started
                    controller.setLoginCredentials( account, newAccount );

                    // The new credentials are set first, then the current session is torn down:
                    // reconnect marked pending, main menu cleared, service connection closed,
                    // state set to disconnected, and the contact list shown under a connecting
                    // progress whose listener is the controller.
                    controller.setSuppressConnecting(true);
                    controller.setReconnectPending( true );
                    controller.clearMainMenu();
                    controller.getServiceConnection().disconnect();

                    controller.setConnected( false, true );
                    controller.showContactList();
                    controller.startProgress( 1, null, null, "Connecting to the Talkwave server...", controller, null );
                }
                break;
            case 3:
                // Login mode checks the password against the stored one locally and only connects
                // on a match.
                if( passwordField.getValue().length() == 0 ) {
                    controller.showProgress( 3, null, "Please enter your password.", this );
                } else if( !passwordField.getValue().equals( savedAccount.subtitle ) ) {
                    controller.showProgress( 3, null, "Sorry, that was the wrong password. Please try again.", this );
                } else {
                    controller.connect( this , true );
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Phone errors use showErrorMessage instead of an alert, so they are not answered
                // through this screen's alert handlers.
                String phone = phoneField.getValue().trim();
                if( TextUtil.isBlank(  phone ) ) {
                    controller.showErrorMessage( "Please enter your mobile phone number.", true );
                    return;
                }
                else if( !TextUtil.isValidPhone( phone ) ) {
                    controller.showErrorMessage( "The phone number must be in a valid international format.", true );
                    return;
                }
                else {
                    // Returns to the form that opened the phone mode (4 to 1, 5 to 3, 6 to 8, 7 to
                    // 2), the same targets as Back in onRightKey, before the confirmation is shown
                    // and the request is made.
                    if( mode == 4 ) {
                        mode = 1;
                    } else if( mode == 6 ) {
                        mode = 8;
                    } else if( mode == 7 ){
                        mode = 2;
                    } else {
                        mode = 3;
                    }
                    rebuild();

                    controller.showErrorMessage( "You will receive a text message with your account information shortly.", false );

                    // The recovery request gets this screen and the trimmed number as entered.
                    new PasswordRecovery( this ).requestPasswordSms( phone );
                }
                break;
        }
    }


    public void onRightKey() {
        // Modes 1 and 3 quit the application; Cancel in mode 2 returns to the main screen when
        // connected and to the start menu otherwise, while mode 8 always returns; each phone mode
        // goes back to where it came from.
        switch ( mode ) {
            case 1:
            case 3:
                Quabedor.quitApp();
                break;
            case 2:
                if ( controller.isConnected() ) {
                    controller.returnToMainScreen();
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
                controller.returnToMainScreen();
                break;
        }
    }

    /**
     * Link buttons exist only in some modes, so each one is null-checked before isFocused. The
     * first activated link decides the next mode.
     */
    public void onFire() {
        // Register and login both lead to mode 2 and differ only in newAccount; each
        // forgot-password link picks a phone mode that records its origin (menu 4, login 5, mode 8
        // 6, mode 2 7).
        switch ( mode ) {
            case 1:
                if ( registerLink != null && registerLink.isFocused() ) {
                    newAccount = true;
                    mode = 2;
                    rebuild();
                }
                else if ( loginLink != null && loginLink.isFocused() ) {
                    newAccount = false;
                    mode = 2;
                    rebuild();
                }
                else if ( forgotPasswordLink != null && forgotPasswordLink.isFocused() ) {
                    mode = 4;
                    rebuild();
                }
                break;
            case 2:
            case 8:
                if ( forgotPasswordLink != null && forgotPasswordLink.isFocused() ) {
                    if( mode == 8 ) {
                        mode = 6;
                    } else {
                        mode = 7;
                    }
                    rebuild();
                }
                break;
            case 3:
                if ( forgotPasswordLink != null && forgotPasswordLink.isFocused() ) {
                    mode = 5;
                    rebuild();
                }
                break;
        }
    }


    /**
     * Lets a caller choose the new or existing account wording before this screen is built in mode
     * 2 or 8.
     */
    public static void setNewAccount( boolean newAccount )
    {
        RegistrationScreen.newAccount = newAccount;
    }

    public void onPhoneAccepted( String message ) {
    }

    /**
     * The message argument is ignored and a fixed text is shown as an error.
     */
    public void showNotRegistered( String message ) {
        controller.showErrorMessage( "The phone number you entered is not registered with Talkwave. Please try again, register a new account, or contact info@talkwave.example.", true );
    }

    /**
     * As above, the passed message is ignored in favour of a fixed text.
     */
    public void showConnectionFailed( String message  ) {
        controller.showErrorMessage( "Urgh, the connection attempt to the Talkwave server failed.", true );
    }
}
