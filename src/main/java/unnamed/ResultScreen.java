package unnamed;

import java.util.Vector;

/**
 * The text templates. Type 2 is the picker of a text input (chat, message box): the chosen
 * template, or null on Back, goes to the ResultListener, which restores its own screen. Type 1
 * (main menu "Templates") manages them: edit, add and delete, through the text-input box.
 */
public class ResultScreen extends BaseScreen implements InputCallback {

    private static final int CMD_EDIT = 1;
    private static final int CMD_NEW = 2;
    private static final int CMD_DELETE = 3;

    /** Longest template text. */
    private static final int MAX_LENGTH = 250;

    private int type;
    private ResultListener listener;
    private Vector templates;
    private ChoiceList list;
    /** The template being edited in the text-input box, or a new one (index -1). */
    private Template editing;

    public ResultScreen(int type, ResultListener listener) {
        this.type = type;
        this.listener = listener;
    }

    protected void build() {
        setTitle("Templates");

        // Loaded again on every build, so rebuild after a save or delete shows the stored state.
        templates = LocalStore.loadTemplates();
        if (templates == null) {
            templates = new Vector();
        }
        // List positions equal positions in templates; getSelected relies on this.
        String[] texts = new String[templates.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((Template) templates.elementAt(i)).text;
        }
        list = new ChoiceList(getContentWidth(), getContentHeight(), 0, this, ChoiceList.IMPLICIT, font);
        list.setItems(texts);
        if (texts.length == 0) {
            list.setPrompt("There are no templates.", font);
        }
        setContent(list);

        if (type == 1) {
            Command2[] commands = new Command2[3];
            commands[0] = new Command2(CMD_EDIT, "Edit", null, texts.length > 0, false);
            commands[1] = new Command2(CMD_NEW, "New template", null, true, false);
            commands[2] = new Command2(CMD_DELETE, "Delete", null, texts.length > 0, false);
            setCommands(commands);
        } else {
            setLeftLabel(texts.length > 0 ? "Select" : null);
        }
        setRightLabel("Back");
    }

    private Template getSelected() {
        int index = list.getSelectedIndex();
        // An empty list or no selection gives null, which edit and delete ignore.
        if (index >= 0 && index < templates.size()) {
            return (Template) templates.elementAt(index);
        }
        return null;
    }

    protected void onLeftKey() {
        // In type 1 the left key does nothing here; that mode has commands instead.
        if (type != 1) {
            choose(getSelected());
        }
    }

    protected void onFire() {
        if (type == 1) {
            edit(getSelected());
        } else {
            choose(getSelected());
        }
    }

    protected void onRightKey() {
        if (type == 1) {
            controller.returnToMainScreen();
        } else {
            // Back in the picker hands null to the listener.
            choose(null);
        }
    }

    private void choose(Template template) {
        if (listener != null) {
            listener.onResult(template);
        } else {
            // Without a listener the picker just closes.
            controller.closeCurrentScreen();
        }
    }

    protected void onCommand(Command2 command) {
        switch (command.id) {
            case CMD_EDIT:
                edit(getSelected());
                break;
            case CMD_NEW:
                edit(new Template("", ""));
                break;
            case CMD_DELETE: {
                Template template = getSelected();
                if (template != null) {
                    LocalStore.deleteTemplate(template);
                    rebuild();
                }
                break;
            }
            default:
                break;
        }
    }

    private void edit(Template template) {
        if (template == null) {
            return;
        }
        // Remembered until onTextEntered, which the text-input box calls back.
        editing = template;
        controller.showTextBox(null, this, template.index == -1 ? "New template" : "Edit template",
                template.text, MAX_LENGTH, 0, false, null, null, true);
    }

    /**
     * The text of the edited template; null (cancel) or an empty text leaves it unchanged.
     */
    public void onTextEntered(String text) {
        controller.clearTextBox();
        // Whitespace-only text counts as empty, but the text is stored untrimmed.
        if (editing != null && text != null && text.trim().length() > 0) {
            editing.text = text;
            LocalStore.saveTemplate(editing);
            rebuild();
        }
        // Cleared on cancel too, so a later callback cannot change a template that is no longer
        // being edited.
        editing = null;
        controller.setPreviousScreen(this);
    }
}
