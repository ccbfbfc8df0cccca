/*
 * A full-screen text editor with OK and Cancel commands, plus optional template and emoticon
 * commands. OK passes the text to the InputCallback and Cancel passes null. The template and
 * emoticon commands remember the previous screen and open a picker. Its choice returns through
 * onResult or onText, which restore that screen, redisplay the box and insert the text at the
 * caret.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class MessageTextBox extends TextBox implements ResultListener, CommandListener {
    private QuabedorController ui;
    private Command okCommand;
    private Command cancelCommand;
    private Command templateCommand;
    private Command emoticonCommand;
    private InputCallback callback;
    private BaseScreen returnScreen;
    private boolean allowTemplate;
    private boolean allowEmoticons;

    public MessageTextBox(String title, String text, int maxSize, int constraints, QuabedorController controller, LabeledTextField textFieldItem, InputCallback listener, boolean allowTemplate,
                          String okText, String cancelText, boolean allowEmoticons) {
        super(title, text, maxSize, constraints);

        ui = controller;
        callback = listener;
        this.allowTemplate = allowTemplate;
        this.allowEmoticons = allowEmoticons;

        if (text != null) {
            setString(text);
        }

        // Set up default commands
        String okLabel = (okText != null) ? okText : "OK";
        String cancelLabel = (cancelText != null) ? cancelText : "Cancel";

        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);

        if (allowTemplate) {
            templateCommand = new Command("Use template", Command.SCREEN, 1);
        }
        
        if (allowEmoticons) {
        	emoticonCommand = new Command("Insert emoticon", Command.SCREEN, 1);
        }

        addCommand(okCommand);
        addCommand(cancelCommand);
        
        if (allowEmoticons) {
        	addCommand(emoticonCommand);        	
        }

        if (allowTemplate) {
            addCommand(templateCommand);
        }

        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (callback != null) {
                this.callback.onTextEntered(getString());
            }
        } else if (command == cancelCommand) {
            if (callback != null) {
                this.callback.onTextEntered(null);
            }
        } else if (command == templateCommand) {
            // The template command exists only when allowTemplate is set, so this check repeats
            // the constructor's condition.
            if (allowTemplate) {
                returnScreen = ui.getPreviousScreen();
                ui.showDialogScreen(2, this);
            }
        } else if (command == emoticonCommand) {
	        	returnScreen = ui.getPreviousScreen();
	        	ui.showSplashScreen(25);
        }

        // Runs after every command, once the branch above has finished.
        ui.showContactList();
    }

    public void onResult(Template template) {
        if (allowTemplate) {
            ui.setPreviousScreen(returnScreen);
            ui.redisplayTextBox();

            if (template != null) {
                insertText(template.text);
            }
        }
    }
    
    /**
     * Inserts at the caret: text hello with the caret at 2 and insert XY gives heXYllo; with the
     * caret at the end, the text is simply appended.
     */
    private void insertText(String template) {
        String text = this.getString();
        int index = this.getCaretPosition();

        if (index == text.length()) {
        	this.setString(text + template);
        } else {
        	String head = text.substring(0, index);
        	String tail = text.substring(index);
        	this.setString(head + template + tail);
        }
    }

	/**
	 * Unlike onResult, this is not gated by a flag, and a null text only restores the screen.
	 */
	public void onText(String text) {
	       ui.setPreviousScreen(returnScreen);
	       ui.redisplayTextBox();
	       
	       if (text != null) {
	    	   insertText(text);
	       }
	}
}
