package unnamed;

import java.util.Vector;

/**
 * Chooses the members of a contact-list group (mode 1, after "Add new group" or "Edit group"):
 * every contact with a check box, the members checked. Save writes the changed group lists to
 * the server roster and to the groups in memory.
 */
public class ContactGroupScreen extends BaseScreen {

    private int mode;
    private ChatGroup group;
    private Contact2[] contacts;
    private ChoiceList list;

    public ContactGroupScreen(int mode, ChatGroup group) {
        this.mode = mode;
        this.group = group;
    }

    protected void build() {
        setTitle(group.name);
        contacts = controller.getAllContacts();
        String[] names = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            names[i] = contacts[i].getName();
        }
        list = new ChoiceList(getContentWidth(), getContentHeight(), 0, this, ChoiceList.MULTIPLE, font);
        list.setPrompt("Members of the group:", font);
        list.setItems(names);
        for (int i = 0; i < contacts.length; i++) {
            list.setSelected(i, isMember(contacts[i]));
        }
        setContent(list);
        setLeftLabel("Save");
        setRightLabel("Cancel");
    }

    public int getScreenId() {
        return mode;
    }

    private boolean isMember(Contact2 contact) {
        if (contact.groups != null) {
            for (int i = 0; i < contact.groups.length; i++) {
                if (group.name.equals(contact.groups[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void onLeftKey() {
        boolean[] selected = list.getSelectedFlags();
        // Both lengths bound the loop, so a flag array shorter than the contact array leaves the
        // remaining contacts unchanged.
        for (int i = 0; i < contacts.length && i < selected.length; i++) {
            Contact2 contact = contacts[i];
            boolean member = isMember(contact);
            // Only contacts whose check box differs from their current membership are changed and
            // sent to the server roster.
            if (selected[i] == member) {
                continue;
            }
            // The new list has this group's name at most once, whether the contact joins or
            // leaves.
            contact.groups = changeGroups(contact.groups, selected[i]);
            if (selected[i]) {
                group.addItem(contact);
            } else {
                group.removeContact(contact);
            }
            controller.getServiceConnection().sendRosterItem(contact.jid, contact.getName(), 0,
                    contact.groups);
            controller.updateGroupsForContact(contact);
        }
        // The groups are reloaded once, after every changed contact has been sent.
        controller.reloadGroups();
        controller.returnToMainScreen();
    }

    protected void onRightKey() {
        controller.returnToMainScreen();
    }

    /** The group list with this group added or removed. */
    private String[] changeGroups(String[] groups, boolean add) {
        Vector names = new Vector();
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                // Every copy of this group's name is dropped. It is added back at the end only
                // when the contact is kept, so duplicates collapse to one entry.
                if (!group.name.equals(groups[i])) {
                    names.addElement(groups[i]);
                }
            }
        }
        if (add) {
            names.addElement(group.name);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
