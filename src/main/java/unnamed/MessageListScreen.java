/*
 * Lists the stored entries of one folder, chosen by folderType: 1 text, 2 sent, 3 buzz, 4 missed
 * calls, 5 contact requests, 6 file notices, 7 voice messages and 8 all events. build loads the
 * entries into messages, and refreshList shows them in a new ConversationList and rebuilds the
 * menu; filter commands change folderType and rebuild. Delete commands record in deleteAllPending
 * whether one row or the whole folder is meant, and onLeftSelected acts on that flag after the
 * confirmation dialog. The screen also registers as the service connection's notifier so timer
 * pulses refresh its menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageListScreen extends BaseScreen implements CommandHandler, ScreenListener {

	private int folderType;
	private Vector messages;
	private ConversationList messageList;
	/**
	 * True after "Delete all", false after "Delete"; read only in onLeftSelected.
	 */
	private boolean deleteAllPending;
	/**
	 * When true, the back key returns to the main screen before any folder check.
	 */
	private boolean closeOnBack;
	private Contact2 selectedContact;
	
	public MessageListScreen(int type, boolean closeOnBack) {
		this.folderType = type;
		this.closeOnBack = closeOnBack;
		
		// Registering here makes alert receive this screen's timer pulses from the service
		// connection.
		controller.getServiceConnection().setNotifier( this);
	}
	
	public void buildCommands() {
		
		// With entries, the menu holds the filters (except for sent messages) and the delete
		// actions; e.g. an inbox gets Filter by, Show all, a plain Command2, Delete and Delete all
		// in five slots, while sent messages get only the two deletes.
		if (messages != null && messages.size() > 0) {
			
			int ctr = 0;
			
			int maxCount = 2;
			
			// the sent messages (2) can not be filtered
			if ( folderType != 2) {
				maxCount = 5;
			} 
			
			Command2[] commands = new Command2[ maxCount];
			
			if ( folderType != 2) {
				
				commands[ctr++] = new Command2( 4, "Filter by", null, true, true);
				commands[ctr++] = new Command2( 11, "Show all", null, true, false);
				commands[ctr++] = new Command2();
			}
					
			commands[ctr++] = new Command2( 1, "Delete");
			commands[ctr++] = new Command2( 2, "Delete all" );

			setCommands( commands);
		} else {
			
			// the view does not hold any items
			// the user can still change the filter
			
			
			if ( folderType != 8 && folderType != 2) {
			
				// An empty all-events or sent folder gets no menu from here; other empty folders
				// keep the filter options.
				Command2[] cmds = new Command2[2];
				cmds[0] = new Command2( 4, "Filter by", null, true, true);
				cmds[1] = new Command2( 11, "Show all", null, true, false);
				
				setCommands( cmds);
			}

		}
		
	}
	
	public void build() {
		
		String folderName = "";
		String pageTitle = "";
		
		switch ( folderType) {

		case 3:
			pageTitle = "Inbox (buzz messages)";
			break;
			
		case 1:
			pageTitle = "Inbox (text messages)";
			break;
			
		case 8:
			pageTitle = "Inbox (all)";
			break;
			
		case 4:
			pageTitle = "Inbox (missed calls)";
			break;
			
		case 2:
			pageTitle = "Sent messages";
			break;
			
		case 5:
			pageTitle = "Inbox (invitation requests)";
			break;
		case 6:
			pageTitle = "Inbox (File store notifications)";
			break;
			
		case 7:
			
			pageTitle =  "Inbox (voice messages)";
			
			break;

		}

		// An unknown folder type keeps an empty title.
		setTitle( TextUtil.formatTitle( titleFont, width, pageTitle));
		
		// The all-events view asks the controller for its combined items, contact requests come
		// from the pending list, and every other folder loads its own store sorted by time.
		if ( folderType == 8) {
						
			messages = controller.collectStoredItems();
			if (messages == null) messages = new Vector(); // nothing stored: no rows, not the last view's
			
			refreshList();			
			
		} else if ( folderType != 5) {
					
			messages = ListItem.sortChronologically( LocalStore.loadMessages( folderType));
			if (messages == null) messages = new Vector(); // an empty folder shows no rows, not the last filter's
	
			refreshList();
						
		} else {
								
			// retrieve the list of pending contact requests
			Vector lst = QuabedorController.getPendingContactList();
			if ( lst != null) {			
				// With no pending list, messages stays null and refreshList keeps the previous
				// content, adding only commands and the Back label.
				messages = ListItem.toItems( lst);
			} else {
				messages = null;
			}
			
			refreshList();
		}
		
	}

	 

	private void refreshList() {		
		
		if (messages != null) {
			// A new list is built on every refresh rather than the old one being updated.
			messageList = new ConversationList( width, height, this, folderType);
			messageList.setItems( messages);
			setContent( messageList);
		}
		
		buildCommands();
		setRightLabel( "Back");
	}

	public void paint(Graphics g) {
		
		// nothing to draw here
		
	}

	public boolean handleKey(int keyCode, int action) {
		
		return false;
	}

	public void onCommand(Command2 command) {
				
		switch (command.id) {
				
			case 1:
				
				deleteAllPending = false;
				
				// The selected row index is used as the index into messages, since the list was
				// filled from that vector in the same order.
				int index = messageList.getSelectedIndex();
				ListItem item = (ListItem) messages.elementAt(index);
				
				
				String msgConfirm = "Do you want to delete this message?";
				// The prompt follows the row's own category, so in the all-events folder each kind
				// of entry gets its own wording.
				if ( item.category==4) {
					msgConfirm = "Do you want to delete this missed call entry?";
				} else if ( item.category==5) {
					msgConfirm = "Do you want to delete this new contact request?";					
				} else if ( item.category==7) {
					msgConfirm = "Do you want to delete this voice message notification?";
				} else if ( item.category==6) {
					msgConfirm = "Do you want to delete this file store notification? The file itself will NOT be deleted from your online file store! To delete the file, open your file store from the main menu.";
				}
				
				controller.showProgress( 7, null, msgConfirm, this);
				
				break;
			
			case 2:
				
				deleteAllPending = true;
				
				String msgDeleteAllConfirm = "Do you want to delete all messages?";
				if ( folderType == 4) {
					msgDeleteAllConfirm = "Do you want to delete all missed call entries?";
				}  else if ( folderType == 5) {
					msgDeleteAllConfirm = "Do you want to delete all new contact requests?";
				}  else if ( folderType == 7) {
					msgDeleteAllConfirm = "Do you want to delete all voice message notifications?";
				}  else if ( folderType == 6) {
					msgDeleteAllConfirm = "Do you want to delete all file store notifications? The files themselves will NOT be deleted from your online file store! To delete the files, open your file store from the main menu.";
				} else if ( folderType == 8) {
					msgDeleteAllConfirm = "Do you want to delete all the events?";
				}
				
				// The outcome arrives in onLeftSelected, which checks deleteAllPending.
				controller.showProgress( 7, null, msgDeleteAllConfirm, this);
				
				break;
							
			// Filter commands 5 to 10 come from the Filter by submenu and 11 from Show all; each
			// sets the folder and rebuilds, e.g. 9 (Voice messages) sets folder 7.
			case 5: {
				folderType = 1;
				rebuild();
				break;
			}
			case 6:{
				folderType = 3;
				rebuild();
				break;
			}
			case 10:
				folderType = 6;
				rebuild();
				break;
				
				
			case 7:{
				folderType = 5;
				rebuild();
				break;
			}
			case 8:{
				folderType = 4;
				rebuild();
				break;
			}
			case 9: {
				folderType = 7;
				rebuild();
				break;
			}
			case 11: {
				// show all events again
				folderType = 8;
				rebuild();
				break;
			}
			
			case 13:
			case 14:
			case 15:
			case 16:
				
				// As in delete, the row index selects the entry; an unknown sender is wrapped in a
				// temporary Contact2 built from the entry's jid and title before it is selected on
				// the chat controller.
				int row = messageList.getSelectedIndex();
				item = (ListItem) messages.elementAt(row);
				
				Contact2 contact = controller.findContact( item.jid);
				if (contact == null) {
					contact = new Contact2( item.jid, item.title, null, null, 0, null);
					
				}
				
				selectedContact = contact;
				
				controller.getChatController().setSelectedItem( selectedContact);
				controller.getChatController().prepare();

				handleCommand( command);

				break;
			case 4:
						
				
				// The submenu ids match the filter cases above, so a new entry needs a matching
				// case there.
				Command2[] lst = new Command2[ 6];
				int ctr = 0;
				
				lst[ctr++] = new Command2( 9, "Voice messages" );
				lst[ctr++] = new Command2( 5, "Text messages" );
				lst[ctr++] = new Command2( 8, "Missed calls" );
				lst[ctr++] = new Command2( 6, "Buzz messages" );
				lst[ctr++] = new Command2( 10, "Received files" );
				lst[ctr++] = new Command2( 7, "Invitation requests" );

				openSubmenu( lst, command, "Filter by");

				break;
			
		}
	}

	/**
	 * Picks the call type for the chosen contact action, then lets the chat controller act on the
	 * contact selected in onCommand.
	 */
	protected void handleCommand(Command2 command) {
		
		switch (command.id) {

		case 13:
			// call
			ChatController.setCallType( 3);
			controller.getChatController().prepare();
			break;

		case 14:
			// chat
			ChatController.setCallType( 1);
			controller.getChatController().prepare();
			break;

		case 15:
			// send message
			nextState = 3;
			ChatController.setCallType( 2);
			controller.getChatController().prepare();

			break;
			
		case 16: 
			// buzz
			ChatController.setCallType( 4);
			controller.getChatController().prepare();

			break;
		}
	}

	public void alert(int timerId) {
						
		// Pulses for other timers, or arriving while another screen is active, are ignored.
		if ( timerId==1 && isActive()) {			
			// a timer pulse was received for this screen 
			// and the screen is active			
			// repaint the screen
			
			// refresh the commands
			buildCommands();
			controller.repaintCanvas();
		}
	}
	
	public void onRightSelected(int dialogId) {
		controller.closeCurrentScreen();
	}

	public void onTimeout(int kind) {
		controller.closeCurrentScreen();	
	}

	public void onLeftSelected(int kind) {
		
		if (deleteAllPending) {
			
			// Deleting all events clears the five inbox stores one by one, then rejects any
			// contact requests among the listed items and empties the pending list.
			if ( folderType == 8) {
			
				LocalStore.clearStoreByType( LocalStore.MESSAGES_BUZZLOG);
				LocalStore.clearStoreByType( LocalStore.MESSAGES_INBOX );
				LocalStore.clearStoreByType( LocalStore.MESSAGES_INCOMINGFILE);
				LocalStore.clearStoreByType( LocalStore.MESSAGES_INCOMINGVMAIL);
				LocalStore.clearStoreByType( LocalStore.MESSAGES_MISSEDCALL);
				
				deleteAllMessages();
				
			} else if ( folderType != 5) {
			
				// folderType is passed as the store type, so folder numbers must match
				// LocalStore's types.
				LocalStore.clearStoreByType( folderType);
				
				if ( messages!=null) {
					messages.removeAllElements();
				}
				
			} else { // new contact requests
				deleteAllMessages();
			}

		} else {
		
		if (messageList != null && messages != null ) {

			int position = messageList.getSelectedIndex();
			
			ListItem item = (ListItem) messages.elementAt( position);
			
			// Category 5 rows are contact requests; every other category is deleted from the store
			// under its category and id.
			if (item.category != 5) {
				
				LocalStore.deleteMessage( item.category, item.id);
				
			} else {
				
				// the message is a new contact request
				// update the records of the contact
				// and delete the contact request
				
				controller.getServiceConnection().sendPresenceCode( 8, item.jid, "0", 0);
				// A contact request is not stored as a message; it is rejected by updating both
				// records, then dropped from the pending list by its jid (the combined list
				// orders the requests otherwise).
				controller.getServiceConnection().sendPresenceCode( 6, item.jid, "0", 0);
				
				Vector newContacts = QuabedorController.getPendingContactList();
				if ( newContacts!=null) {
					for (int i = 0; i < newContacts.size(); i++) {
						if (((Contact2) newContacts.elementAt( i)).jid.equals( item.jid)) {
							newContacts.removeElementAt( i);
							break;
						}
					}
				}
								
			}
			
			// The row is removed here, and rebuild below reloads the folder from its source
			// afterwards.
			messages.removeElementAt(position);
		}
		}
		
		// rebuild after closing the dialog reloads the entries, so the list reflects the store
		// after the delete.
		messageList.setItems( messages);
		 
		controller.closeCurrentScreen();
		
		buildCommands();
		
		rebuild();
	}

	/**
	 * Sends the same two presence codes as a single reject for each listed contact request, then
	 * empties both the shown entries and the shared pending list; when messages is null nothing is
	 * done, pending list included.
	 */
	private void deleteAllMessages() {
		
		if ( messages != null) {
			
			for (int x = 0; x < messages.size(); x++) {
			
				ListItem item = (ListItem) messages.elementAt( x);
				
				if (item.category == 5) {
					// reject this contact request
					// delete this item                                   
					controller.getServiceConnection().sendPresenceCode( 8, item.jid, "0", 0);
					controller.getServiceConnection().sendPresenceCode( 6, item.jid, "0", 0);
				}
			}
			
			messages.removeAllElements();
			
			Vector pending = QuabedorController.getPendingContactList();
			if ( pending!=null) {
				pending.removeAllElements();
			}
		}		
		
	}

	public void onLeftKey() {
		// nothing to do here
		
	}

	public void onRightKey() {
		
		if ( closeOnBack) {
			controller.returnToMainScreen();
			return;
		}
		
		// Every folder ends at the main screen; only the voice folder also refreshes the main
		// menu's notifications first.
		if (folderType == 1 || 
				folderType == 2 ||
				folderType == 3 
			) {
			controller.returnToMainScreen();
		} 
		
		switch (folderType) {
		
		case 1:
		case 2:
			
			controller.returnToMainScreen();
			
			return;
		
		case 3:
		case 4:				
		case 5:
		case 7:
			
			// leaving the voice messages resets the voicemail alert
			if ( folderType == 7) {
				controller.getMainMenu().updateNotifications();
			}
			
			controller.returnToMainScreen();
			return;
	
		}
		
		controller.returnToMainScreen();

		
	}

	public void onFire() {
		// nothing to do here
		
	}

	/**
	 * Returns 0 until build has created a list.
	 */
	protected int getScrollOffset() {
		if ( messageList==null) return 0;
		return messageList.getScrollOffset();
	}
	
	protected int getScrollTotal() {
		if ( messageList==null) return 0;
		return messageList.getScrollTotal();
	}
	
	/**
	 * Clears the list's items, leaving the list object itself in place.
	 */
	public void release() {
		if ( messageList!=null) {
			messageList.setItems( null);
		}
		
	}
	
}
