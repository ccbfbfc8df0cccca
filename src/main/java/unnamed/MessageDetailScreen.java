/*
 * Shows one stored message, buzz, missed call or voice message notice and lets the user reply,
 * forward, delete or listen. viewState switches between the detail view (1) and a multiple-choice
 * forward picker (2); setting it and calling rebuild makes build produce the other layout, and the
 * right key switches back. Menu commands arrive in onCommand, contact actions set a chat call type
 * and hand the contact to the chat controller, and confirmation dialogs answer through the
 * ScreenListener callbacks. The picker sends replyText, which only the detail view loads, and it
 * can only be reached from that view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageDetailScreen extends BaseScreen implements ScreenListener {

	private int messageType;
	private int viewState;
	private String replyText;
	private ListItem message;
	private Vector contacts;
	private ChoiceList forwardList;
	private boolean inbound;
	private Contact2 selectedContact;
	/**
	 * -1 means no return screen was given; deletion and the back key then go to screen 8.
	 */
	private int returnScreen = -1;
	
	public MessageDetailScreen(int messageType, ListItem message, boolean inbound) {
		this.messageType = messageType;		
		this.message = message;
		// Every instance starts in the detail view, so replyText is loaded before the forward
		// picker can be opened.
		this.viewState = 1;
		this.inbound = inbound;
	}
	
	/**
	 * Used for entries that are not inbound; records which screen id to show after a delete or
	 * back.
	 */
	public MessageDetailScreen( int messageType, ListItem message, int screenId) {
		this( messageType, message,false);
		this.returnScreen = screenId;
	}
		
	private void clearCommands() {
		setCommands( (Command2[]) null );		
	}
	
	public void buildCommands() {
		
		Command2[] cmds = null;
				
		// Each message type gets its own menu: text messages (1) can be replied to and forwarded,
		// sent items (2) forwarded, buzzes (3) only deleted, missed calls (4) replied to; voice
		// messages (7) use soft key labels instead.
		switch ( messageType) {
		
			case 2: {
							
				cmds = new Command2[3];
				
				cmds[0] = new Command2( 2, "Forward" );
				cmds[1] = new Command2();
				cmds[2] = new Command2( 3, "Delete" ); 
	
				// now add the menuitems to the screen
				setCommands( cmds);
				return;
			}
				
			case 1: {
				
				cmds = new Command2[4];
				
				cmds[0] = new Command2( 1, "Reply", null, true, true);
				cmds[1] = new Command2( 2, "Forward");
				cmds[2] = new Command2();
				cmds[3] = new Command2( 3, "Delete");
	
				setCommands( cmds);
				
				return;
			}			
			
			case 3: {
				
				cmds = new Command2[1];				
				cmds[0] = new Command2( 3, "Delete");
				
				setCommands( cmds); 
				
				return;
			}
			
			case 4: {
									
				cmds = new Command2[3];
				
				cmds[0] = new Command2( 1, "Reply", null, true, true);
				cmds[1] = new Command2();
				cmds[2] = new Command2( 3, "Delete");
	
				setCommands( cmds);
				
				return;
			}
			
			// Returns before setCommands, so no menu is set here for a voice message; onLeftKey
			// plays it when the left key is pressed.
			case 7: {
				
				this.setLeftLabel( "Listen");
				setRightLabel( "Back");
	
				return;
			}
				
		}
		
		// Reached only by a type without a case, which clears the menu.
		setCommands( cmds);
	}
	
	public void build() {
		
		String messageTitle = "";
		
		// Buzz entries (type 3) get their own title prefix; every other type is titled as a
		// message.
		if ( messageType==3) {			
			messageTitle = TextUtil.formatTitle( titleFont, width, "Buzz-" + message.title + "");
		} else {			
			messageTitle = TextUtil.formatTitle( titleFont, width, "Message-" + message.title + "");
		}
		
		setTitle( messageTitle);
		
		switch ( viewState) {
		
			case 1: {
				
				WrappedTextItem textItem = 
					new WrappedTextItem( 
						0, 20, 4, 0, 2, 2, this, 
						message.datePart + " " + message.timePart, 
						titleFont
				);
				
				setContent( textItem);
				
				// load the message text
				if ( messageType != 4 && messageType!= 7) {
					replyText = LocalStore.getMessageText( messageType, message.id); 	
				} else if ( messageType == 4) {
					replyText = "'" + message.title + "' tried to call you.";
				} else if ( messageType == 7) {
										
					String durationText = "";
					
					if ( message.fileSize > 0) {						
						// For voice messages the fileSize field is shown as the duration text;
						// zero or less leaves it blank.
						durationText = "" + message.fileSize;
						
					}				
					
					replyText = Messages.format( 5, 
							new String[] { message.title, durationText });
					
				}
				
				// The body item is added only when replyText is non-null, so the date line may
				// stand alone.
				if ( replyText!=null) {
					
					WrappedTextItem bodyItem = 
						new WrappedTextItem( 0, 20, 8, 4, 2, 2,  this, replyText, font );
					setContent( bodyItem);
				}
				
				buildCommands();
				
				break;

			}
			
			case 2: {
				
				contacts = controller.getOnlineContacts( false);
				
				if ( contacts!=null)  {

					forwardList = new ChoiceList( 
						width, height, 4, this, ChoiceList.MULTIPLE, font);				
					setContent( forwardList);				
					
					forwardList.setPrompt( "To whom do you want to forward this message?", font);
					
					
					int ctr = 0;
					
					// Removes the sender and every contact outside the "quabedor" network; ctr
					// moves on only when nothing was removed, so no element is skipped.
					while (ctr<contacts.size()) {
						
						Contact2 contact = (Contact2) contacts.elementAt( ctr);
						
						if (contact.matchesJid( message.jid) || !contact.network.equals( "quabedor")) {
							contacts.removeElementAt(ctr);
						} else {
							ctr++;
						}
					}

					if ( contacts.size() > 0) {
					
						// Option order matches the filtered contacts, and onLeftKey uses that order
						// to map selected flags back to contacts.
						String[] options = new String[ contacts.size()];						
						int size = contacts.size();
						
						for ( int x = 0; x < size; x++) {
							options[x] = ((Contact2) contacts.elementAt( x)).name;
						}
						
						forwardList.setItems( options);
						// Set only when candidates remain, so Send appears only with a non-empty
						// option list.
						setLeftLabel( "Send");
						
					} else {
						
						WrappedTextItem bodyItem = 
							new WrappedTextItem( 0, 20, 8, 0, 2, 2,  this, "There are no contacts you can forward this message to.", font );
						setContent( bodyItem);
						
					}
					
				} else {
					
					WrappedTextItem bodyItem = 
						new WrappedTextItem( 0, 20, 8, 0, 2, 2,  this, "There are no contacts you can forward this message to.", font );
					setContent( bodyItem);
				}
				
				
				
				// The picker has no menu commands; the "Send" label triggers onLeftKey.
				clearCommands();
				
				break;
			}
			
		}
		
		setRightLabel( "Back");
	}

	public void paint(Graphics g) {
		// nothing to do here
	}
	
	public boolean handleKey( int keyCode, int action) {
		return false;
	}

	public void onCommand(Command2 command) {
		
		// Ids 11 to 14 come from the submenu built by addContactCommands; the sender is looked up
		// among known contacts, or a temporary Contact2 is made from the message's jid and title,
		// and it is selected on the chat controller before handleCommand picks the action.
		switch (command.id) {
 
			case 11:
			case 12:
			case 13:
			case 14:

			// get the matching contact
			Contact2 contact = controller.findContact( message.jid);
			if (contact == null) {
				contact = new Contact2( message.jid, message.title, null, null, 0, null);
				
			}
			
			selectedContact = contact;
			
			controller.getChatController().setSelectedItem( selectedContact);
			controller.getChatController().prepare();

			handleCommand( command);

			return;
	
		// Reply does not act directly: it opens the contact action submenu for the sender.
		case 1: {
			
			Contact2 newContact = controller.findContact( message.jid);
			if ( newContact==null) {
				newContact = new Contact2( message.jid, message.title, null, null, 0, null);
			}
			
			addContactCommands( newContact, command);
			
			return;
		}
		
		// Forward switches to the picker; build then loads the contacts and keeps the replyText
		// loaded by the detail view.
		case 2:
			
			viewState = 2;
			rebuild();
			
			return;
			
		// The answer comes back through onLeftSelected or onRightSelected.
		case 3: {
			
			// ask before deleting the message
			controller.showProgress( 7, null, "Do you want to delete this message?", this);
			break;
		}
		}
									
		
	}
	
	
	/**
	 * All four actions are listed; the flag passed with each comes from the contact's canCall,
	 * canChat, canSendMessage and canBuzz results.
	 */
	public void addContactCommands( Contact2 contact, Command2 command) {
		
		boolean supportsOutgoingCall = contact.canCall();
		
		String chatLabel = "Start chat";
		boolean canChat = false;
		
		ChatScreen chatScreen = controller.getChatHistory();
		// The label reads "Continue chat" only when a chat history exists and already holds this
		// contact, and that same result is passed to canChat.
		if ( chatScreen != null) {
			
			canChat = chatScreen.containsItem( contact );
		
			if ( canChat) {
				chatLabel = "Continue chat";
			}
			
		}
		
		boolean supportsOutgoingChat = contact.canChat( canChat);
		boolean supportsOutgoingMessage = contact.canSendMessage();
		boolean supportsOutgoingBuzz = contact.canBuzz();
		
		int nx = 0;
		Command2[] items = new Command2[4];
		
		items[nx++] = new Command2( 11, "Call", null, supportsOutgoingCall, false);
		items[nx++] = new Command2( 12, chatLabel, null, supportsOutgoingChat, false);			
		items[nx++] = new Command2( 13, "Send message", null, supportsOutgoingMessage, false);
		items[nx++] = new Command2( 14, "Buzz", null, supportsOutgoingBuzz, false);

		openSubmenu( items, command, contact.name);
	}
	
	/**
	 * Sets the call type for the chosen action before prepare; sending a message also sets
	 * nextState to 3.
	 */
	protected void handleCommand(Command2 command) {
		 
		switch (command.id) {

			case 11:
				// call
				ChatController.setCallType( 3);
				controller.getChatController().prepare();
				break;
	
			case 12:
				// chat
				ChatController.setCallType( 1);
				controller.getChatController().prepare();
				break;
	
			case 13:
				// send message
				nextState = 3;
				ChatController.setCallType( 2);
				controller.getChatController().prepare();
	
				break;
				
			case 14: 
				// buzz
				ChatController.setCallType( 4);
				controller.getChatController().prepare();
	
				break;
			}
	}
	
	/**
	 * In the picker this returns to the folder screen for this message type, except for buzzes; in
	 * the detail view the current screen is closed.
	 */
	public void onRightSelected(int dialogId) {		
	
		if (viewState == 2 ) {
			if (messageType != 3) {
				controller.showDelayedScreen( messageType);
			}
		} else {
			controller.closeCurrentScreen();
		}		
	}

	/**
	 * Same outcome as onRightSelected, so a dialog that times out acts like one dismissed with the
	 * right key.
	 */
	public void onTimeout( int kind) {				
		
		if (viewState == 2 ) {
			if (messageType != 3) {
				controller.showDelayedScreen( messageType);
			}
		} else {
			controller.closeCurrentScreen();
		}
	}

	/**
	 * Kind 2 (the sent notice) only closes the dialog; any other kind counts as a confirmed delete.
	 */
	public void onLeftSelected(int kind) {
		
		if ( kind == 2) {
			
			if (viewState == 2 ) {
				controller.showDelayedScreen( messageType);
			} else {
				controller.closeCurrentScreen();
			}
			
		} else {
			
			// delete the message from the store
			LocalStore.deleteMessage( messageType, message.id);
			
			// Screen 8 is shown unless a return screen was given.
			if ( returnScreen==-1) {
				controller.showDelayedScreen( 8);
			} else {
				controller.showDelayedScreen( returnScreen);
			}
		}
		
	}

	public void onLeftKey() {
		
		if (viewState == 2 ) {
			
			// Sending with nobody ticked shows a notice of kind 2, which onLeftSelected treats as
			// close only.
			if ( forwardList.getSelectedCount() == 0) {
				
				controller.showProgress( 2, null, "There are no contacts selected.", this);
			} else {
				
				boolean[] selected = forwardList.getSelectedFlags();
				
				// Flag index x is the option index, which equals the contact's index in the
				// filtered contacts vector built in build.
				for (int x = 0; x < selected.length; x++) {
					
					if ( selected[x]) {
						controller.getServiceConnection().sendMessageTo( ((Contact2) contacts.elementAt(x)).jid, replyText);
					}
				}
				
				// display alert
				controller.showProgress( 2, null, "Your message has been sent.", this);
			}
						
		} else if ( viewState==1 && messageType == 7) {
			
			//  the user wants to listen to the voice message, proceed						
			ChatController.setCallType( 5);
			controller.getChatController().prepare();
			
		}
					
	}
	
	public void onRightKey() {
		
		// Back from the picker returns to the detail view instead of leaving the screen.
		if (viewState == 2) {
			viewState = 1;
			rebuild();
		} else {	
			
			// Entries opened as inbound go straight to the main screen.
			if ( inbound) {
				controller.returnToMainScreen();
				return;
			}
			
			if ( returnScreen==-1) {
				controller.showDelayedScreen( 8);
			} else {
				controller.showDelayedScreen( returnScreen);
			}
			
		}
		
	}

	public void onFire() {
	}
	
	
	/**
	 * Back is refused in the detail view and allowed in the forward picker.
	 */
	public boolean isBackAllowed() {
		if (viewState == 1) {			
			return false;
		}
		
		return true;
	}
}
