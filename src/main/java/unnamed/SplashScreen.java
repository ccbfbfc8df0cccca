package unnamed;

import java.util.Vector;

/**
 * The emoticon picker of the text-input box (kind 25): the chosen emoticon text, or null on
 * Back, goes back to the open text-input box, which inserts it at the caret.
 */
public class SplashScreen extends BaseScreen {

    private int kind;
    private Vector emoticons;
    private ChoiceList list;

    public SplashScreen(int kind) {
        this.kind = kind;
    }

    protected void build() {
        setTitle("Choose emoticon");
        emoticons = ChatOptions.getEmoticons(false);
        if (emoticons == null) {
            emoticons = new Vector();
        }
        String[] labels = new String[emoticons.size()];
        for (int i = 0; i < labels.length; i++) {
            String[] data = ChatOptions.getEmoticon(i);
            // The label is the first field of the emoticon data when there is some, else the
            // returned text itself. Labels keep the order of emoticons, so a list index picks the
            // text to return.
            labels[i] = data != null ? data[0] : (String) emoticons.elementAt(i);
        }
        list = new ChoiceList(getContentWidth(), getContentHeight(), 0, this, ChoiceList.IMPLICIT, font);
        list.setItems(labels);
        setContent(list);
        setLeftLabel("Select");
        setRightLabel("Back");
    }

    /**
     * The screen id is the kind given at construction.
     */
    public int getScreenId() {
        return kind;
    }

    protected void onLeftKey() {
        int index = list.getSelectedIndex();
        // An empty list or no selection returns null, like Back.
        if (index >= 0 && index < emoticons.size()) {
            returnText((String) emoticons.elementAt(index));
        } else {
            returnText(null);
        }
    }

    protected void onFire() {
        onLeftKey();
    }

    protected void onRightKey() {
        returnText(null);
    }

    private void returnText(String text) {
        MessageTextBox box = QuabedorController.getTextBox();
        // With no text-input box open the picker just closes.
        if (box != null) {
            box.onText(text);
        } else {
            controller.closeCurrentScreen();
        }
    }
}
