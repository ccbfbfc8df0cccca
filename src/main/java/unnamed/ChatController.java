/*
 * Handles the user's chat, message and call actions. A selected contact or group goes through
 * prepare and showNextScreen, which choose the next step from the static callType: a message box,
 * a chat screen, a group join or a call setup. Typed text comes back through onTextEntered and is
 * sent according to chatMode. Call and join requests register this object as the connection
 * listener, so their replies reach onStanza. onStanza stores the dial number and call fields and
 * shows a prompt whose id (7, 36, 37, 54 or 55) onLeftSelected and onRightSelected later use to
 * dial or cancel. The static fields are shared by every instance, so setCallType and
 * setSelectedItem must come before prepare.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public class ChatController implements InputCallback, StanzaListener, MediaListener, ScreenListener {
	private QuabedorController controller;
	/**
	 * Picks how later callbacks act: 1 sends a single message, 2 a group message, 3 starts a chat,
	 * 5 marks a contact, group or voice mail call, and 6 marks a call to phone numbers.
	 */
	private int chatMode;
	/**
	 * Static, so an action started from any instance replaces the contact that onTextEntered and
	 * onStanza will use.
	 */
	private static Contact2 targetContact;
	private static ChatGroup targetGroup;
	/**
	 * Copy of the group being joined; its room id is replaced when onStanza receives the creation
	 * reply.
	 */
	private static ChatGroup newGroup;
	/**
	 * Number taken from the last call-setup reply; launchDialer dials it and then sets it to null.
	 */
	private static String dialNumber;
	/**
	 * Set when a call-setup reply brings a number; only then do Yes and No on dialog 7 dial or
	 * cancel.
	 */
	private static boolean pendingCall = false;
	private boolean returnToChat;
	/**
	 * These five fields are copied from the call-setup reply in onStanza and sent back unchanged
	 * by sendCancel.
	 */
	private String callPeer;
	private String callSource;
	private String callId;
	private String callUser;
	private String callModule;
	/**
	 * Chooses prompt 37 rather than 36, 54 or 55 when onStanza asks for confirmation.
	 */
	private boolean voiceCall;
	private boolean groupCall;
	/**
	 * Call targets of the last group call and their types, matched index for index.
	 */
	private String[] groupNumbers;
	private String[] groupNumberTypes;
	protected Contact2 selectedContact;
	protected ChatGroup selectedGroup;
	protected Object selectedItem;
	/**
	 * Read by showNextScreen: 1 chat, 2 message, 3 call, 4 open the contact, 5 own voice mail, 6
	 * voice message to the contact.
	 */
	private static int callType;
	/**
	 * Online locations of the selected contact gathered by prepare; option id 25 + x selects entry
	 * x.
	 */
	private static Vector candidates;
	/**
	 * True when the selected group is the last entry of getContactGroups; showNextScreen then
	 * opens contact screen 7, 8 or 9 instead of acting on the group.
	 */
	protected boolean lastInList;
	
	/**
	 * Resets only the per-instance call state; the static fields keep the values left by earlier
	 * actions.
	 */
	public ChatController() {
		returnToChat = false;
		callPeer = null;
	    callSource = null;
	    callId = null;
	    callUser = null;
	    callModule = null;
	    voiceCall = false;
	    groupCall = false;
	    controller = QuabedorController.getInstance();
	}
	
	/**
	 * The sent copy is stored before sending. Alert 3 has this object as its listener, and
	 * chatMode 1 makes its OK return to the main screen.
	 */
	public void sendContactMessage(Contact2 contact, String message) {
		chatMode = 1;
		LocalStore.saveMessage(LocalStore.MESSAGES_SENT, new ListItem(0, contact.jid, contact.name, null, true), message);
		controller.getServiceConnection().sendMessageTo(contact.jid, message);
		controller.showProgress(3, null, "Your message has been sent.", this);
	}
	
	/**
	 * The stored title depends on the group: a known group name gives "Group <name>", more than
	 * one item gives "Multiple contacts" under id "group", and otherwise the single member's name
	 * and jid are used. An unknown group must therefore hold at least one item.
	 */
	public void sendGroupMessage(ChatGroup group, String message) {
		chatMode = 2;
		Vector v = group.getItems();
		int i = 0;
		String id = "group";
		String title;
		if (controller.findGroupByName(group.name) != null) {
			title = "Group " + group.name;
		}
		else if (v.size() > 1) {
			title = "Multiple contacts";
		}
		else {
			Contact2 contact = (Contact2)v.elementAt(0);
			title = contact.name;
			id = contact.jid;
		}
		LocalStore.saveMessage(LocalStore.MESSAGES_SENT, new ListItem(0, id, title, null, true), message);
		String[] jids = new String[v.size()];
		
		// Collects each member's jid, in list order, for a single sendMultiMessage.
		while (i < jids.length) {
			jids[i] = ((Contact2)v.elementAt(i)).jid;
			i++;
		}
		controller.getServiceConnection().sendMultiMessage(jids, message);
		controller.showProgress(3, null, "Your message has been sent.", this);
	}
	
	/**
	 * The text is entered into the chat history of the shown chat screen and then sent through
	 * sendTyping.
	 */
	public void startChat(Contact2 contact, String message) {
		controller.showChatScreen(contact);
		controller.getChatHistory().onInputText(message);
        controller.getServiceConnection().sendTyping(contact, message, 11, true);
	}
	
	/**
	 * Only the join is sent here. When the creation reply arrives, onStanza sets the room id,
	 * shows the chat and invites the members of targetGroup, which is kept for that step.
	 */
	public void enterGroupChat(ChatGroup groupToJoin) {
		targetGroup = groupToJoin;
		controller.getServiceConnection().setMessageListener(this);
		controller.startProgress(1, null, null, "Entering group chat...", this, null);
        newGroup = new ChatGroup(groupToJoin.name);
        newGroup.setRoomId(groupToJoin.roomId);
        controller.getServiceConnection().sendJoin(newGroup.roomId, controller.getLoginCredentials().title, true, null);
	}
	
	/**
	 * The call only starts when the contact's status is 2; any other status just shows an alert.
	 * The call-setup reply then comes back through onStanza, because this object is registered
	 * as the connection listener.
	 */
	public void callContact(Contact2 contact, boolean fromChat) {
		returnToChat = fromChat;
		groupCall = false;
		chatMode = 5;
		callType = 3; // a call, not voice mail: the call prompt is 36 or 37
		targetContact = contact;
		controller.getServiceConnection().setMessageListener(this);
	
        if (targetContact.status == 2) {
            controller.getServiceConnection().setMessageListener(this);
            controller.startProgress(1, null, null, "Setting up call to '" + contact.name + "'...", this, null);
            controller.getServiceConnection().sendCall(contact.jid, contact.protocol);
        }
        else {
            controller.showProgress(3, null, new StringBuffer().append("'").append(targetContact.name).append("' is not online anymore.").toString(), this);
        }
	}
	
	/**
	 * pstn selects the caller's own voice mail (callType 5), which sends no contact. Otherwise a
	 * voice message is left for the given contact (callType 6).
	 */
	public void callVoicemail(Contact2 contact, boolean fromChat, boolean pstn) {
		returnToChat = fromChat;
		groupCall = false;
		chatMode = 5;
		targetContact = contact;
		// own voice mail (5) or a voice message to the contact (6): picks the call prompt 55 or 54
		callType = pstn ? 5 : 6;
		controller.getServiceConnection().setMessageListener(this);
		controller.startProgress(1, null, null, new StringBuffer().append("Setting up call to '").append("Voice messages").append("'...").toString(), this, null);

		if (pstn) {
			controller.getServiceConnection().sendVoicemail((Contact2) null);
		} else {
			controller.getServiceConnection().sendVoicemail(contact);
		}
	}
	
	/**
	 * Builds two parallel arrays. The group's contacts that pass the voice-protocol filter come
	 * first, as bare jids with their protocol, and the given numbers follow with type "tel". For
	 * example, 2 such contacts and 1 number give length 3, with "tel" at index 2. When both lists
	 * are empty, nothing is sent.
	 */
	public void callGroup(ChatGroup group, String[] numbers, boolean fromChat) {
		returnToChat = fromChat;
		groupCall = true;
		chatMode = 5;
		callType = 3;
		String title = "Calling...";
		controller.startProgress(1, null, title, "Setting up call to group '" + group.name + "'...", this, null);
		controller.getServiceConnection().setMessageListener(this);
		Vector v = TextUtil.filterContacts(group.getItems(), true, new String[]{ChatManager.voiceProtocol, ChatManager.voiceRpProtocol}, true);
		int i = 0;
		int numberOfJid = 0;
		
		if ((v != null) && (v.size() > 0)) {
			numberOfJid = v.size();
		}
		int numberOfPstn = 0;
		
		if ((numbers != null) && (numbers.length > 0)) {
			numberOfPstn = numbers.length;
		}
		int numberOfAll = numberOfJid + numberOfPstn;
		
		if (numberOfAll > 0) {
			String[] jids = new String[numberOfAll];
			String[] types = new String[numberOfAll];
			
			while (i < numberOfJid) {
				Contact2 contact = (Contact2)v.elementAt(i);
				jids[i] = Contact2.toBareJid(contact.jid);
				types[i] = contact.protocol;
				i++;
			}
			i = 0;
			
			while (i < numberOfPstn) {
				jids[numberOfJid + i] = numbers[i];
				types[numberOfJid + i] = "tel";
				i++;
			}
			// Kept so that onRightSelected can send the same lists with sendCancelAll. They are
			// cleared there after use.
			groupNumbers = jids;
			groupNumberTypes = types;
			controller.getServiceConnection().sendGroupCall(jids, types);
		}		
	}
	
	/**
	 * Without a registered phone, prompt 43 is shown with the controller as its listener, so the
	 * answer never reaches this object.
	 */
	public void callNumber(String number) {	
		if (!controller.getAccount().phoneRegistered) {
			controller.startProgress(43, null, null, "You can't place a call, because you haven't registered your phone number yet.\nDo you want to do this now?", controller, null);
		}
		else {
			groupCall = false;
			chatMode = 6;
			callType = 3;
			controller.startProgress(1, null, null, new StringBuffer().append("").append("Setting up call to '").append(number).append("'...").toString(), this, null);
			controller.getServiceConnection().setMessageListener(this);
			controller.getServiceConnection().sendCall(number, "tel");
		}
	}
	
	/**
	 * With a registered phone, a null or empty list does nothing. Each number is typed "tel" and
	 * the lists are kept for a later cancel.
	 */
	public void callNumbers(String[] numbers) {	
		if (!controller.getAccount().phoneRegistered) {
			controller.startProgress(43, null, null, "You can't place a call, because you haven't registered your phone number yet.\nDo you want to do this now?", controller, null);
		}
		else if ((numbers != null) && (numbers.length > 0)) {
			groupCall = true;
			chatMode = 6;
			callType = 3;
			String[] types = new String[numbers.length];
			int i = 0;
			
			while (i < types.length) {
				types[i] = "tel";
				i++;
			}
			String text = "Multiple contacts";
			String title = "Calling...";
			controller.startProgress(1, null, title, new StringBuffer().append("").append("Setting up call to group '").append(text).append("'...").toString(), this, null);
			controller.getServiceConnection().setMessageListener(this);
			groupNumbers = numbers;
			groupNumberTypes = types;
			controller.getServiceConnection().sendGroupCall(numbers, types);
		}
	}
	
	/**
	 * Session event 5 is raised first, then the platform is asked to open a tel: URI; dialNumber
	 * "123" becomes "tel:123". A ConnectionNotFoundException is ignored, so dialNumber is cleared
	 * either way.
	 */
	private void launchDialer() {
		controller.handleSessionEvent(5);
		
		try {
			Quabedor.getInstance().platformRequest(new StringBuffer().append("tel:").append(dialNumber).toString());
		}
		catch (ConnectionNotFoundException e) {}
		dialNumber = null;
	}
	
	/**
	 * The box's input returns through onTextEntered, which in mode 2 sends it to targetGroup.
	 */
	public void chatGroup(ChatGroup groupToChat) {
		chatMode = 2;
		targetGroup = groupToChat;
		controller.showTextBox(null, this, new StringBuffer().append("Group message to ").append(groupToChat.name).append("").toString(), null, 250, 0, true, null, null, ChatOptions.offersEmoticons());
	}
	
	/**
	 * Same path as chatContact, but mode 1 sends one stored message and emoticons are not offered.
	 */
	public void messageContact(Contact2 contactToMessage) {
		chatMode = 1;
		targetContact = contactToMessage;
		controller.showTextBox(null, this, new StringBuffer().append("Message to ").append(contactToMessage.name).append("").toString(), null, 250, 0, true, null, null, false);
	}
	
	public void chatContact(Contact2 contactToChat) {
		chatMode = 3;
		targetContact = contactToChat;
		controller.showTextBox(null, this, new StringBuffer().append("Chat to ").append(contactToChat.name).append("").toString(), null, 250, 0, true, null, null, ChatOptions.offersEmoticons());
	}
	
	/**
	 * Any timeout just closes the current screen.
	 */
	public void onTimeout(int id) {
		controller.closeCurrentScreen();
	}
	
	/**
	 * Cancel (or No) on a call prompt (36, 37, 54, 55), or on dialog 7 while a call is pending,
	 * tells the service the call is cancelled. Group calls send the stored number lists, and
	 * single calls send the fields saved in onStanza.
	 */
	public void onRightSelected(int id) {
		if (((id == 7) && pendingCall) || (id == 36) || (id == 37) || (id == 55) || (id == 54)) {
			if (groupCall) {
				controller.getServiceConnection().sendCancelAll(callPeer, callSource, callId, groupNumbers, groupNumberTypes);
				groupNumbers = null;
				groupNumberTypes = null;
			}
			else {
				controller.getServiceConnection().sendCancel(callPeer, callSource, callId, callUser, callModule);
			}
		}
		// Runs for every id, whether or not a cancel was sent.
		controller.closeCurrentScreen();
	}
	
	/**
	 * OK, Yes or Call. Message modes 1 and 2 always return to the main screen. For call modes,
	 * confirming a call prompt hands over to the dialer through endCall.
	 */
	public void onLeftSelected(int id) {
		if ((chatMode == 1) || (chatMode == 2)) {
			controller.returnToMainScreen();
		}
		else {
			// Dialog 7 dials only in a call mode with a pending call. For example, mode 5, id 7
			// and pendingCall lead to endCall, while id 7 with no pending call returns to the main
			// screen.
			if (((chatMode == 5) || (chatMode == 6)) && (id == 7) && pendingCall) {
				endCall();
			}
			else if ((id == 36) || (id == 37) || (id == 55) || (id == 54)) {
				endCall();
			}
			else controller.returnToMainScreen();
		}
	}
	
	/**
	 * The prompt is closed before the dialer starts. returnToChat is reset, so a later call
	 * returns to the chat only when it sets the flag again.
	 */
	private void endCall() {
		controller.closeCurrentScreen();
		launchDialer();
		
		// Now that dialer has been launched
		if (returnToChat) {
			returnToChat = false;
			controller.showPendingChat();
		}
		else controller.returnToMainScreen();		
	}
	
	/**
	 * Only IqStanza replies are handled, and type 4 is an error reply.
	 */
	public void onStanza(Response response, int type) {
		if (response instanceof IqStanza) {
			IqStanza iq = (IqStanza) response;
			
			// The error text depends on the mode: mode 6 knows two codes, mode 5 one, and other
			// modes take the text from the reply. Anything unmatched gets the generic text; for
			// example, mode 5 with type 1 and code 11 ends up there.
			if (type == 4) {
				String message = null;
				
				if (chatMode == 6) {
					if ((CallErrorCodes.getErrorType(iq) == 1) && (CallErrorCodes.getErrorCode(iq) == 11)) {
						message = "Chatterly Out is currently undergoing internal testing, so only local calling is activated. All functionality will be available once testing is complete!";
					}
					else if ((CallErrorCodes.getErrorType(iq) == 3) && (CallErrorCodes.getErrorCode(iq) == 12)) {
						message = "The number you tried to call is incorrect.";
					}
				}
				else if (chatMode == 5) {
					if ((CallErrorCodes.getErrorType(iq) == 3) && (CallErrorCodes.getErrorCode(iq) == 12)) {
						message = "Sorry, the call can't be completed. Your buddy currently can't receive voice call.";
					}
				}
				else {
					message = CallErrorCodes.getErrorText(iq);						
				}
				
				if (message != null) {
					controller.showErrorMessage(message, true);	
				}
				else {
					controller.showErrorMessage("Oops, an unknown error occurred.", true);
				}
			}
			else {
				// A call-setup reply that carries a dial number stores all the call fields needed
				// by onRightSelected before any prompt is shown. Without a number, only the status
				// (reject, cancel or accept) is reported.
				// The stored number then stays for a Call prompt that is still open.
				if (CallErrorCodes.isCallSetup(iq)) {
					String number = CallErrorCodes.getCallNumber(iq);	
					String status = CallErrorCodes.getCallAction(iq);
					
					if (number != null && number.length() > 0) {
						dialNumber = number;
						pendingCall = true;
						callPeer = CallErrorCodes.getCallPeer(iq);
					  	callSource = CallErrorCodes.getCallSource(iq);
					  	callId = iq.getAttribute("id");
					  	callUser = CallErrorCodes.getCallUser(iq);
					  	callModule = CallErrorCodes.getCallModule(iq);
					  	voiceCall = CallErrorCodes.isVoiceCall(iq);
					  	
					  	// International calls always show the warning prompt 7 first. Yes dials
					  	// (endCall) and No cancels the call, both through pendingCall.
					  	if (CallErrorCodes.isNoLocalAccessPoint(iq)) {
					  		controller.showProgress(7, null, "Careful!\n\nThere is no local Chatterly Voice access point available yet!\nIf you proceed you will be charged for international minutes by your operator.\n\nProceed Yes/No?", this);  
					  	}
					  	else {
					  		// With directDial set, the dialer starts at once and no confirmation
					  		// prompt is shown.
					  		if(controller.getSettings().directDial)
					  		{
						  		endCall();	
					  		}
					  		else
					  		{
					  			Contact2 contact = null;
					  			
					  			// Group calls pass no contact to the prompt. Number calls build
					  			// one from the reply's callUser, and contact calls use
					  			// targetContact.
					  			if (!groupCall) {
						  			if (chatMode != 6) {
						  				contact = targetContact;
						  			}
						  			else {
						  				contact = new Contact2(callUser, null, null, null, 0, null);
						  			}
					  			}
					  			
					  			// Both prompts read like "Call 123?"; only the prompt id differs.
					  			if (voiceCall) {
					  				String dialMessage = new StringBuffer().append("Call ").append(dialNumber).append("?").toString();
					  				controller.showProgress(37, contact, dialMessage, this);
					  			}
					  			else {
					  				String dialMessage = new StringBuffer().append("Call ").append(dialNumber).append("?").toString();
					  				int mode = 36;

					  				// Call types 5 and 6 pick their own prompt ids (55, 54).
					  				// onLeftSelected and onRightSelected accept these ids as call prompts.
					  				if (getCallType() == 5) {
					  					mode = 55;
					  				}
					  				else if (getCallType() == 6) {
					  					mode = 54;
					  				}
					  				controller.showProgress(mode, contact, dialMessage, this);
					  			}	
					  		}
					  	}	
					}
					else if (status != null) {
						// Other statuses, and an accept without callback, show nothing.
						if (status.equals("reject") || status.equals("cancel")) {
					  		// A contact call names its targetContact; a group or number call names the
					  		// reply's peer, by its contact name where it is a contact.
					  		String from = CallErrorCodes.getCallPeer(iq);
					  		Contact2 peer = (groupCall || chatMode == 6) ? controller.findContact(from) : targetContact;
					  		String text = "" + (peer != null ? peer.name : from) + " wasn't able to answer your call.";
					  		controller.showProgress(3, null, text, this);
					  	}
					  	else if (status.equals("accept")) {
					  		if (CallErrorCodes.isCallback(iq)) {
					  			controller.showProgress(3, null, "To start the conversation, Chatterly will call you back. One moment please...", this);
					  		}				
					  	}
					}		
				}
				else if (CallErrorCodes.isGroupChatCreated(iq)) {
					// The members that pass the filter are invited by jid. The room id from the
					// reply is set first, because both showChatScreen and sendRoomInvites use
					// newGroup.
					Vector participants = targetGroup.getItems();
					participants = TextUtil.filterContacts(participants, true, null, true);
					int len = participants.size();
					String[] participantNames = new String[len];
					int i = 0;
					
					while (i < len) {
						participantNames[i] = ((Contact2)participants.elementAt(i)).jid;
						i++;	
					}
					newGroup.setRoomId(CallErrorCodes.getGroupChatRoom(iq));
					controller.showChatScreen(newGroup);
					controller.closeCurrentScreen();
					controller.getServiceConnection().sendRoomInvites(newGroup.roomId, participantNames);								
				}			
			}
		}
	}
	
	/**
	 * Null or empty text sends nothing, and so do modes other than 1 to 3; the box is cleared in
	 * every case.
	 */
	public void onTextEntered(String inputstring) {	
		if ((inputstring != null) && (inputstring.length() > 0)) {
			if (chatMode == 1) {
				sendContactMessage(targetContact, inputstring);
			}
			else if (chatMode == 2) {
				sendGroupMessage(targetGroup, inputstring);
			}
			else if (chatMode == 3) {
				startChat(targetContact, inputstring);
			}
		}
		controller.clearTextBox();
	}
	
	public void prepare() {
		// the contact or group of an earlier action must not win over the one selected now
		clearSelection();
		if (callType == 5) {
			// Own voice mail has no selected item, so a contact for the local jid is built for
			// showNextScreen's call branch.
			selectedContact = new Contact2(controller.getLocalJid(), null, null, "none", 2, null);
		}
		else {
			// Any item that is not a Contact2 is cast to ChatGroup.
			if (selectedItem instanceof Contact2) {
				selectedContact = (Contact2) selectedItem;
				selectedContact.setResource(null);
			}
			else {
				selectedGroup = (ChatGroup) selectedItem;
				Vector vector = controller.getContactGroups();
				int index = vector.indexOf(selectedGroup);
				lastInList = (index == (vector.size() - 1));
			}
		}
		// A location is chosen only for callType 1 or 2, with locations enabled, a contact
		// selected and its status 2. For example, a contact with three locations of which two
		// qualify gets a two-entry popup, while a single one goes straight on with the resource
		// left null.
		if ((callType == 4)||(selectedGroup!=null)||!controller.getSettings().locationEnabled) {
			showNextScreen();
		} else {
			if ((callType == 5) || (callType == 6)) {
				showNextScreen();
			}
			else {
				if (callType == 3) {
					showNextScreen();
				}
				else {
					if (selectedContact.status == 2) {
						candidates = null;
						Vector vector = (selectedContact).getLocations();
						int n = vector.size();
						if(n > 0) {
							candidates = new Vector();
							for(int i = 0; i < n; ++i) {
								collectCandidate(vector, i);
							}
							
							if (candidates.size() > 1) {
								showOptions(candidates.size(), selectedContact);
							}
							else {
								showNextScreen();
							}
						}
						else {
							showNextScreen();	
						}
					}
					else {
						showNextScreen();
					}
				}
			}
		}
	}
	
	/**
	 * Option ids start at 25, so id 26 selects candidates entry 1. Its resource then directs the
	 * next step to that location.
	 */
	public void onOptionSelected(int index) {
		int realIndex = index - 25;
		ContactLocation location = (ContactLocation)candidates.elementAt(realIndex);
		selectedContact.setResource(location.resource);
		showNextScreen();
	}
	
	protected void showNextScreen() {
		switch (callType) {
			case 1 : {
				boolean isContact = false;
				boolean found = false;
				ChatScreen screen = controller.getChatHistory();
				
				// canChat is told whether the chat history already holds the item. An existing
				// chat is reopened; otherwise a new chat box is started.
				if (selectedContact != null) {
					if (screen != null) {
						isContact = screen.containsItem(selectedItem);
					}
					if (selectedContact.canChat(isContact)) {
						if (isContact) {
							controller.showChatScreen(selectedItem);
						} else controller.getChatController().chatContact(selectedContact);
					}
				}
				else if (selectedGroup != null) {
					ChatGroup group = null;
					
					if (screen != null) {
						group = (ChatGroup) screen.findByName(selectedGroup.name);
						found = (group != null);
					}
					// The last entry opens contact screen 8 instead of a group chat.
					if (lastInList) {
						controller.showContactScreen(8, (Contact2)null);
					} else {
						if (found) {
							controller.showChatScreen(group);
						}
						else controller.getChatController().enterGroupChat(selectedGroup);		
					}
				}
				break;
			}
			
			case 2 : {
				if (selectedContact != null) {
					controller.getChatController().messageContact(selectedContact);
				}
				else if (selectedGroup != null) {		
					if (lastInList) {
						controller.showContactScreen(7, (Contact2)null);
					} else controller.getChatController().chatGroup(selectedGroup);
				}
				break;
			}
			
			// Cases 3 and 5 fall through into 6 and share the call branch; isVoiceType then
			// separates voice mail from a normal call.
			case 3 : {
			}
			
			case 5 : {
			}
			case 6 : {
				if (selectedContact != null) {
				    if(controller.getAccount().phoneRegistered)
                    {
					    if (isVoiceType()) {
						    controller.getChatController().callVoicemail(selectedContact, false, callType == 5);
					    }
					    else controller.getChatController().callContact(selectedContact, false);
                    }    
                    else
                    {
                        controller.startProgress(43, null, null, "You can't place a call, because you haven't registered your phone number yet.\nDo you want to do this now?", controller, null);
                    }
				}
				else if (selectedGroup != null) {
					if(lastInList){
							controller.showContactScreen(9, (Contact2)null);
					}
					else{	
						// The limit is one below maxCallParticipants. For example, a limit of 5
						// allows 4 voice contacts, and 5 of them bring the "maximum of 4" alert
						// with no call.
						int maxNumber = controller.getAccount().maxCallParticipants;
						maxNumber--;
						int groupSize = TextUtil.filterContacts(selectedGroup.getItems(), true, new String[]{ChatManager.voiceProtocol, ChatManager.voiceRpProtocol}, true).size();
						
						if (groupSize > maxNumber) {
							String maxSize = String.valueOf(maxNumber);
							String alertMessage = new StringBuffer().append("There is a maximum of ").append(maxSize).append(" contacts that can be invited to a group call.").toString();
							controller.showProgress(3, null, alertMessage, this);
							return;
						}
						else {
							controller.getChatController().callGroup(selectedGroup, null, false);
						}
					}
				}
				break;
			}
			
			// Opens the contact's details, whatever its status.
			case 4 : {
				controller.openContact(selectedContact);
				break;
			}
		}
	}
	
	private boolean isVoiceType() {
		return ((callType == 5) || (callType == 6));
	}
	
	/**
	 * Keeps a location only when presenceType is 2 and show is 0 or 1. For callType 3 it must also
	 * support one of the two voice protocols.
	 */
	private void collectCandidate(Vector vector, int index) {
		ContactLocation location = (ContactLocation) vector.elementAt(index);
		if (location.presenceType == 2) {
			if ((location.show == 0) || (location.show == 1)) {
			    if ((callType != 3) || (location.supports(ChatManager.voiceProtocol) || location.supports(ChatManager.voiceRpProtocol)))
			    {        	
					candidates.addElement(location);
			    }
			}
		}
	}
	
	public void setSelectedItem(Object item) {
		selectedItem = item;
	}
	
	public void clearSelection() {
		selectedGroup = null;
		selectedContact = null;
	}
	
	public Vector getCandidates() {
		return candidates;
	}
	
	/**
	 * Static and read by prepare and showNextScreen, so it must be set before prepare runs.
	 */
	public static void setCallType(int type) {
		callType = type;
	}
	
	/**
	 * Shows the list of available option if more than one contact location
	 * are available. 
	 * 
	 * @param quantity the number of contact locations available
	 * @param contactSelected the contact that the user selected
	 */
    public void showOptions(int quantity, Contact2 contactSelected) {
        // Option x gets id 25 + x. Labels are tested in the order mobile, PC (named by its
        // resource), then web.
        Command2[] optionsToDisplay = new Command2[quantity];
        
        for (int x = 0; x < quantity; x++) {
            ContactLocation contactLocation =  (ContactLocation) controller.getChatController().getCandidates().elementAt(x);      
                
            if (contactLocation.supports(ChatManager.mobileProtocol)
                    || contactLocation.supports(ChatManager.midpProtocol)) {
                 optionsToDisplay[x] = new Command2(25 + x, "To: Mobile phone", controller.getFileUtils().getImage("resourcemobile"), true, false);
            } else if(contactLocation.supports(ChatManager.pcProtocol) || contactLocation.supports(ChatManager.windowsProtocol))
            {
                 optionsToDisplay[x] = new Command2(25 + x, new StringBuffer().append("To: ").append(contactLocation.resource).toString(), controller.getFileUtils().getImage("resourcepc"), true, false);
            }
            else if(contactLocation.supports(ChatManager.wapProtocol) || contactLocation.supports(ChatManager.webProtocol))
            {
                optionsToDisplay[x] = new Command2(25 + x, "To: Chatterly Web", controller.getFileUtils().getImage("resourceweb"), true, false);
                 
            }
        }
        String contactName=new StringBuffer().append("Options-").append(contactSelected.name).append("").toString();
        
        // The popup is attached to the previous screen, which onItemSelected closes and rebuilds.
        controller.getPreviousScreen().showPopup(PopupMenu.create(optionsToDisplay, this, controller.getPreviousScreen(), contactName));
    }
    
    /**
     * handles the options that the user has selected
     */
    public void onItemSelected(Command2 command) {
    	// A non-actionable command closes and rebuilds the menu first; every command is then
    	// passed on as a location choice.
    	if (!command.isActionable()) {
	        controller.getPreviousScreen().closeMenu();
	        controller.getPreviousScreen().rebuild();
    	}
   
        // Every option id (25 and up) picks its location.
        onOptionSelected(command.id);
    }
    
	public static int getCallType() {
		return callType;
	}
}
