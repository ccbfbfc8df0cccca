/*
 * Runs the chat view. A MessageList holds the open conversations: direct contacts, group chats and
 * rooms. This screen rebuilds its soft-key menu from whichever conversation is current. Mode 1
 * shows the conversations and mode 2 lists the users of one chat room; onCommand case 5 requests
 * that list, onStanza stores the names and switches to mode 2, and onRightKey or finishNewContact
 * switch back to mode 1. Text from the text box, a template or an emoticon goes through
 * onInputText into the list, then out through the service connection as a direct message to a
 * Contact2 or a group chat message to a ChatGroup or room. In mode 1 the scrollbar methods all
 * measure from below the MessageList header.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ChatScreen extends BaseScreen implements InputCallback, StanzaListener, ResultListener, ScreenListener
{
   /**
    * Selects the view: 1 for the conversations, 2 for the chat room user list. build,
    * refreshCommands, the key handlers and the scroll and layout methods all switch on it.
    */
   private int mode;

   /**
    * Holds every open conversation and tracks which one is current. build creates it once in mode
    * 1 and reuses it afterwards, so conversations survive a trip to mode 2 and back.
    */
   private MessageList messageList;
   /**
    * A new list is built on each mode 2 build to show nameList. Its selected index is used as an
    * index into nameList by onCommand and onFire.
    */
   private ChoiceList choiceList;

   /**
    * Room member names from the last room users result; null until onStanza receives one.
    */
   private String[] nameList;
   /**
    * Room whose users were last requested in onCommand case 5; it is shown in the mode 2 prompt.
    */
   private String roomName;

   public ChatScreen()
   {
      // Mode 1 is the conversation view; messageList is built lazily in build, so most methods
      // here assume build has already run.
      mode = 1;
   }

   /**
    * Matches with Vector.indexOf, so stored objects are compared by equals; messageList must
    * already exist.
    */
   public boolean containsItem(Object item)
   {
      return messageList.getList().indexOf(item) != -1;
   }

   public Vector getItems()
   {
      return messageList.getList();
   }

   public Object getSelected()
   {
      return messageList.getCurrent();
   }

   /**
    * Commands are rebuilt after the add so the menu matches the list as it now stands.
    */
   public void addItem(Object item)
   {
      messageList.add(item);
      refreshCommands();
   }

   /**
    * Returns the first ChatGroup or Contact whose name equals the argument ignoring case; other
    * entry types are skipped. Returns null when nothing matches or the list is empty or null. name
    * must not be null once any entry is compared, because it is lowercased for each compare.
    */
   public Object findByName(String name)
   {
      Object result = null;
      Vector list = messageList.getList();
      int len;

      // The size is read once into len, so the loop expects the list not to change while it runs.
      if ((list != null) && ((len = list.size()) > 0))
      {
         for (int i = 0; i < len; i++)
         {
            Object obj = list.elementAt(i);

            if (obj instanceof ChatGroup)
            {
               ChatGroup group = (ChatGroup)obj;

               if (group.name.toLowerCase().equals(name.toLowerCase()))
               {
                  return group;
               }
            }
            else if (obj instanceof Contact)
            {
               Contact contact = (Contact)obj;

               if (contact.name.toLowerCase().equals(name.toLowerCase()))
               {
                  return contact;
               }
            }
         }
      }

      return result;
   }

   /**
    * Matches a ChatGroup by exact roomId and a Contact by its name ignoring case. Returns the
    * first hit, or null when nothing matches or the list is empty.
    */
   public Object findById(String id)
   {
      Object result = null;
      Vector list = messageList.getList();
      int len;

      if ((list != null) && ((len = list.size()) > 0))
      {
         for (int i = 0; i < len; i++)
         {
            Object obj = list.elementAt(i);

            if (obj instanceof ChatGroup)
            {
               ChatGroup group = (ChatGroup)obj;

               if (group.roomId.equals(id))
               {
                  return group;
               }
            }
            else if (obj instanceof Contact)
            {
               Contact contact = (Contact)obj;

               if (contact.name.toLowerCase().equals(id.toLowerCase()))
               {
                  return contact;
               }
            }
         }
      }

      return result;
   }

   /**
    * Only mode 1 builds a menu from the current conversation. A ChatGroup, or a Contact2 that
    * passes the presence test, gets the full conversation menu. Any other Contact gets the chat
    * room menu. Anything else, including no current item, gets only close and back.
    */
   public void refreshCommands()
   {
      switch (mode)
      {
         case 1:
         {
            Object obj = messageList.getCurrent();
            Command2[] cmds;
            boolean enableEmo = true;

            // A Contact2 whose presence type is 5 gets the conversation menu only when its network
            // equals the named string; otherwise it falls through to the later branches.
            if ((obj instanceof ChatGroup) || ((obj instanceof Contact2) && (((Contact2)obj).getPresenceType() != 5 || ((Contact2)obj).network.equals("skype"))))
            {
               if (obj instanceof Contact2)
               {
                  // len starts at 2 for the close and back entries that always end the menu, and
                  // each optional entry adds one. ci fills the array in the same order, so it ends
                  // exactly at len.
                  int len = 2;
                  int ci = 0;

                  // Calling needs status 2 and at least one of the two voice capabilities.
                  boolean callable = ((Contact2)obj).status == 2 &&
                     (((Contact2)obj).hasCapability(ChatManager.voiceProtocol) ||
                      ((Contact2)obj).hasCapability(ChatManager.voiceRpProtocol));

                  if (callable)
                  {
                     len++;
                  }

                  if (enableEmo)
                  {
                     len += 2;
                  }

                  boolean canReceive = ((Contact2)obj).canSendMessage();
                  boolean sendEnabled = false;
                  // Photo sending needs camera support as well as the ability to send messages,
                  // checked below.
                  boolean enablePictures = main.cameraSupported;

                  if (enablePictures && canReceive)
                  {
                     len++; // picture is only shown if we can send messages
                  }

                  if (canReceive)
                  {
                     sendEnabled = true;
                     len++;
                  }

                  boolean showDisplay = false;

                  // With enableEmo fixed at true, len is at least 4 here, so the separator is
                  // always added. Example: no call, sending allowed, no camera gives 2+2+1 = 5
                  // plus the separator = 6 entries: emoticon, template, send file, separator,
                  // close, back.
                  if (len > 2)
                  {
                     len++;
                     showDisplay = true;
                  }

                  cmds = new Command2[len];

                  if (enableEmo)
                  {
                     cmds[ci++] = new Command2(8, "Send emoticon", null, true, true);
                     cmds[ci++] = new Command2(1, "Send template", null, true, false);
                  }

                  if (callable)
                  {
                     String nick = ((Contact2)obj).nickname;

                     // A null nickname gives the label "Call ". Nicknames of 23 or more characters
                     // are cut to 20 plus "...". So a 25-character nickname shows as 23
                     // characters, while a 22-character one is kept whole.
                     if (nick == null)
                     {
                        nick = "";
                     }
                     else if (nick.length() >= 23)
                     {
                        nick = nick.substring(0, 20) + "...";
                     }

                     cmds[ci++] = new Command2(6, "Call " + nick);
                  }

                  if (sendEnabled)
                  {
                     cmds[ci++] = new Command2(9, "Send file", null, canReceive, false);
                  }

                  if (enablePictures && canReceive)
                  {
                     cmds[ci++] = new Command2(10, "Send photo", null, true, false);
                  }

                  if (showDisplay)
                  {
                     cmds[ci++] = new Command2(); // Separator
                  }

                  cmds[ci++] = new Command2(2, "Close this chat");
                  cmds[ci++] = new Command2(3, "Back to contact list");
               }
               else // ChatGroup
               {
                  // The group menu is a fixed eight entries with no capability checks; onCommand
                  // case 7 checks who can be called.
                  cmds = new Command2[8];

                  int ci = 0;

                  cmds[ci++] = new Command2(8, "Send emoticon", null, true, true);
                  cmds[ci++] = new Command2(1, "Send template");
                  cmds[ci++] = new Command2(7, "Call group");
                  cmds[ci++] = new Command2(4, "Invite user to group chat");
                  cmds[ci++] = new Command2(5, "Show chat participants");
                  cmds[ci++] = new Command2(); // Separator
                  cmds[ci++] = new Command2(2, "Leave group chat");
                  cmds[ci++] = new Command2(3, "Back to contact list");
               }

               setCommands(cmds);

               // The "Chat" label on the right key leads to onRightKey, which opens the text box.
               if (enableEmo)
               {
                  setRightLabel("Chat");
               }
               else
               {
                  setRightLabel(null);
               }
            }
            else if (obj instanceof Contact)
            {
               // Chat room
               cmds = new Command2[6];
               cmds[0] = new Command2(8, "Send emoticon", null, true, true);
               cmds[1] = new Command2(1, "Send template");
               cmds[2] = new Command2(5, "Show room users");
               cmds[3] = new Command2(); // Separator
               cmds[4] = new Command2(2, "Leave room");
               cmds[5] = new Command2(3, "Back to contact list");

               setCommands(cmds);
               setRightLabel("Chat");
            }
            else
            {
               // Two entries only, and no right label, so no text box can be opened for this item.
               cmds = new Command2[2];
               cmds[0] = new Command2(2, "Close this chat");
               cmds[1] = new Command2(3, "Back to contact list");

               setCommands(cmds);
               setRightLabel(null);
            }

            break;
         }

         // In the room users view the left label is cleared and the right key means "Back", which
         // onRightKey handles by returning to mode 1.
         case 2:
            // The left label is cleared because onLeftKey does nothing.
            setLeftLabel(null);
            setRightLabel("Back");
            break;
      }
   }

   public void onInputText(String text)
   {
      // Null or empty text is ignored, so no blank entry is added to the conversation.
      if ((text != null) && (text.length() > 0))
      {
         messageList.addText(text);
      }
   }

   public void addMessage(Object contact, String ts, String orig, String processed)
   {
      // Empty or null orig is dropped. Otherwise only orig is passed on, with null as the fourth
      // argument.
      if ((orig != null) && (orig.length() > 0))
      {
         messageList.addMessage(contact, ts, orig, null);
      }
   }

   public void addMessage(Object contact, String ts, String msg)
   {
      if ((msg != null) && (msg.length() > 0))
      {
         messageList.addMessage(contact, ts, msg);
      }
   }

   public void onTypingState(Contact2 c, int state)
   {
      // The old chat state notices for this contact are removed before any new one is added. So a
      // state other than 12 only clears the notice.
      messageList.removeNotices(c, MessageList.TAG_CHATSTATE);

      if (state == 12) // typing
      {
         messageList.addMessage(c, MessageList.TAG_CHATSTATE, c.nickname + " is typing...");
      }
   }

   public void onContactOnline(Contact2 c)
   {
      // Status notices for the contact, such as "went offline", are removed. Commands are
      // refreshed because the menu depends on presence.
      messageList.removeNotices(c, MessageList.TAG_STATUS);
      refreshCommands();
   }

   public void onContactOffline(Contact2 c)
   {
      // The refresh follows because the call and send entries depend on the contact's presence and
      // status.
      messageList.addMessage(c, MessageList.TAG_STATUS, c.nickname + " went offline");
      refreshCommands();
   }

   public void onGroupJoin(ChatGroup group, Contact2 contact)
   {
      // The member is added before the notice, so the group's member list already includes the
      // user who entered.
      messageList.addMember(group, contact);
      messageList.addMessage(group, MessageList.TAG_GROUP, contact.nickname + " entered");
   }

   public void onRoomJoin(Contact contact, String nick)
   {
      messageList.addMessage(contact, MessageList.TAG_GROUP, nick + " entered");
   }

   public void onGroupLeave(Object group, Contact2 contact)
   {
      // Only a ChatGroup keeps a member list; for any other group object only the "left" notice is
      // added.
      if (group instanceof ChatGroup)
      {
         messageList.removeMember(group, contact);
         messageList.addMessage(group, MessageList.TAG_GROUP, contact.nickname + " left");
      }
      else
      {
         messageList.addMessage(group, MessageList.TAG_GROUP, contact.nickname + " left");
      }
   }

   public void onRoomLeave(Contact contact, String nick)
   {
      messageList.addMessage(contact, MessageList.TAG_GROUP, nick + " left");
   }

   public void build()
   {
      // In mode 1 the list is created only if it is missing. In mode 2 a new ChoiceList is filled
      // from roomName and nameList each time, so nameList should be set before mode 2 is built.
      switch (mode)
      {
         case 1:
            setTitle(TextUtil.formatTitle(titleFont, width, "Chat"));

            if (messageList == null)
            {
               messageList = new MessageList(width, height, this);
            }

            setContent(messageList);
            refreshCommands();
            break;

         case 2:
            setTitle(TextUtil.formatTitle(titleFont, width, "Chat room users"));

            choiceList = new ChoiceList(width, height, 4, this, ChoiceList.IMPLICIT, font);
            setContent(choiceList);
            choiceList.setPrompt("Users in chat room '" + roomName + "'.\nSelect a user to communicate with in private or to add to your contact list.", font);
            choiceList.setItems(nameList);

            refreshCommands();
            break;
      }
   }

   public void rebuild()
   {
      // Reattaches the existing list at the current width without creating one, so build must have
      // run first. Labels and commands are cleared before the content is set, and refreshCommands
      // runs last so the menu matches the current conversation. The message list is shown whatever
      // the mode.
      MessageList ml = messageList;

      ml.setListener(this);
      ml.setWidth(width);
      ml.reset();

      closeMenu();
      setCommands(null);
      setLeftLabel(null);
      setRightLabel(null);
      closeMenu();

      setTitle(TextUtil.formatTitle(titleFont, width, "Chat"));
      setContent(ml);

      showScreen();
      refreshCommands();
   }

   /**
    * Empty; this class adds no drawing of its own.
    */
   public void paint(Graphics g)
   {
   }

   public boolean handleKey(int keyCode, int action)
   {
      // Only LEFT and RIGHT game actions are taken, and not when they come from keys 4 or 6. Those
      // presses, like every other key, return false. In mode 1 the list receives the key; in both
      // modes the commands are refreshed.
      if (((action == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) ||
          ((action == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6))) // Refresh
      {
         if (mode == 1) // the list switches the conversation
         {
            messageList.onKey(keyCode, action);
         }
         refreshCommands();

         return true;
      }

      return false;
   }

   public void onCommand(Command2 command)
   {
      // Command ids match those set in refreshCommands, onFire and showEmoticons. 1 template, 8
      // emoticon, 2 close, 3 back, 4 invite, 5 participants, 6 and 7 calls, 9 file, 10 photo, 11,
      // 12 and 14 room user actions, 50 a chosen emoticon.
      switch (command.id)
      {
         case 1:
         case 8:
            // main.busy is set only for the template dialog; onResult clears it again. Before
            // either choice a Contact2 peer is sent code 12, the code onTypingState treats as
            // typing.
            if (command.id == 1)
            {
               main.busy = true;
            }

            if (messageList.getCurrent() instanceof Contact2)
            {
               controller.getServiceConnection().sendTyping((Contact2)messageList.getCurrent(), null, 12, false);
            }

            if (command.id == 1)
            {
               main.showDialogScreen(2, this);
            }
            else
            {
               showEmoticons(command);
            }

            break;

         case 2:
            // Closing sends code 15 to a Contact2. A group chat or room is left by roomId or room
            // name. The conversation is then removed, and when none remain the main screen is
            // shown instead of refreshing the menu.
            if (messageList.getCurrent() instanceof Contact2)
            {
               controller.getServiceConnection().sendTyping((Contact2)messageList.getCurrent(), null, 15, false);
            }
            else if ((messageList.getCurrent() instanceof Contact) || (messageList.getCurrent() instanceof ChatGroup))
            {
               String name = null;

               if (messageList.getCurrent() instanceof ChatGroup)
               {
                  name = ((ChatGroup)messageList.getCurrent()).roomId;
               }
               else if (messageList.getCurrent() instanceof Contact)
               {
                  name = ((Contact)messageList.getCurrent()).name;
               }

               if (name != null)
               {
                  controller.getServiceConnection().sendGroupLeave(name);
               }
            }

            messageList.removeCurrent();

            if (messageList.getList().size() > 0)
            {
               refreshCommands();
            }
            else
            {
               main.returnToMainScreen();
            }

            break;

         case 3:
         {
            // Code 14 goes to every Contact2 conversation, while group chats and rooms get
            // nothing. The conversations stay in the list when the main screen is shown.
            Vector list = messageList.getList();
            int len = list.size();

            for (int i = 0; i < len; i++)
            {
               if (list.elementAt(i) instanceof Contact2)
               {
                  controller.getServiceConnection().sendTyping((Contact2)list.elementAt(i), null, 14, false);
               }
            }

            main.returnToMainScreen();

            break;
         }

         case 4:
         {
            // Only a ChatGroup can take invites; for other items the command does nothing.
            Object obj = messageList.getCurrent();

            if (obj instanceof ChatGroup)
            {
               ChatGroup cg = (ChatGroup)obj;
               Vector members = cg.getItems();
               Vector contacts = TextUtil.filterContacts(controller.getOnlineContacts(false), true, null, true);
               int len = contacts.size();

               if (len > 0)
               {
                  // The loop runs backwards because removeElement shifts the later elements. Only
                  // quabedor contacts that are not already members and are not the group owner stay
                  // invitable.
                  for (int i = len - 1; i >= 0; i--)
                  {
                     Contact2 c = (Contact2)contacts.elementAt(i);

                     if (!c.network.equals("quabedor") ||
                         ((members != null) && (members.indexOf(c) != -1)) ||
                         c.jid.equals(cg.owner))
                     {
                        contacts.removeElement(c);
                     }
                  }

                  int selectable = contacts.size();

                  // When no one is left to invite, no screen opens and no message is shown.
                  if (selectable > 0)
                  {
                     Contact2[] choice = new Contact2[selectable];

                     contacts.copyInto(choice);

                     main.showContactsScreen(11, null, choice);
                  }
               }
            }

            break;
         }

         case 5:
         {
            Object obj = messageList.getCurrent();

            if (obj instanceof ChatGroup)
            {
               // An empty or missing member list passes null to the contacts screen.
               Vector members = ((ChatGroup)obj).getItems();
               Contact2[] list = null;

               if ((members != null) && (members.size() > 0))
               {
                  list = new Contact2[members.size()];
                  members.copyInto(list);
               }

               main.showContactsScreen(10, null, list);
            }
            else if (obj instanceof Contact)
            {
               // roomName is stored now because the mode 2 prompt is built later, after the result
               // arrives.
               roomName = ((Contact)obj).name;
               main.startProgress(1, null, null, "Retrieving room users...", this, null);
               // This screen takes over as the service listener, so the room users response
               // reaches onStanza, which switches to mode 2.
               controller.getServiceConnection().setMessageListener(this);
               main.getServiceConnection().loadRoomUsers(roomName);
            }

            break;
         }

         case 9:
         {
            // The pending target is stored on the controller before the async task starts. The
            // current and saved screens both point at this chat.
            Object obj = getSelected();

            if (obj instanceof Contact2)
            {
               Contact2 contact = (Contact2)obj;

               if (contact != null)
               {
                  controller.setPendingGroup(contact);
                  main.setCurrentScreen(this);
                  main.setSavedScreen(this); // the file screen goes back to this chat (showSavedChat)
                  main.startAsyncTask();
               }
            }

            break;
         }

         case 10:
         {
            Object obj = getSelected();

            if (obj instanceof Contact2)
            {
               Contact2 contact = (Contact2)obj;

               if (contact != null)
               {
                  main.setCurrentScreen(this);
                  main.setSavedScreen(this); // the photo screen goes back to this chat (showSavedChat)
                  controller.showVectorScreen(10, null, false, contact);
               }
            }

            break;
         }

         case 6:
         {
            Object obj = getSelected();
            Contact2 contact = null;

            if (obj instanceof Contact2)
            {
               contact = (Contact2)obj;
            }

            if (contact != null)
            {
               // Without a registered phone number no call is placed. A prompt is shown instead,
               // with main rather than this screen as its listener.
               if (controller.getAccount().phoneRegistered)
               {
                  controller.getChatController().callContact(contact, true);
               }
               else
               {
                  main.startProgress(46, null, null, "You can't place a call, because you haven't registered your phone number yet.\nDo you want to do this now?", main, null);
               }
            }

            break;
         }

         case 7:
         {
            Object obj = getSelected();

            if (obj instanceof ChatGroup)
            {
               ChatGroup cg = (ChatGroup)obj;
               // One place is kept for the caller. Example: maxCallParticipants 5 allows 4
               // invites, so 5 capable members stop with the message while 4 proceed.
               int maxInvites = controller.getAccount().maxCallParticipants - 1;
               Vector members = TextUtil.filterContacts(cg.getItems(), true,
                                                        new String[] { ChatManager.voiceProtocol, ChatManager.voiceRpProtocol },
                                                        true);

               if (members.size() > maxInvites)
               {
                  String maxPrint = String.valueOf(maxInvites);

                  main.showProgress(3, null,
                                    "There is a maximum of " + maxPrint +
                                    " contacts that can be invited to a group call.",
                                    this);

                  break;
               }

               // An empty capable list means no member has either voice protocol, so an error is
               // shown instead of a call.
               if (members.size() > 0)
               {
                  controller.getChatController().callGroup(cg, null, true);
               }
               else
               {
                  main.showErrorMessage("Nobody in this group chat supports Voxlane calling. " +
                                        "Possibly they have to register their phone number " +
                                        "inside Account Settings.", false);
               }
            }

            break;
         }

         case 11:
         case 12:
         case 14:
         {
            // The ID is the selected nickname lowercased, plus "@" and the server domain; for
            // example "Ann" becomes "ann@" followed by the domain. The first contact whose
            // matchesJid accepts that ID is passed on, or null if none does.
            String id = nameList[choiceList.getSelectedIndex()].toLowerCase() + "@" + QuabedorController.getServerDomain();
            boolean isContact = false;
            Contact2 realContact = null;
            Contact2[] contacts = main.getAllContacts();

            for (int i = 0; i < contacts.length; i++)
            {
               if (contacts[i].matchesJid(id))
               {
                  isContact = true;
                  realContact = contacts[i];
                  break;
               }
            }

            finishNewContact(command.id, isContact, realContact, id);
            break;
         }

         case 50:
         {
            Vector items = ChatOptions.getEmoticons(false);

            // A null emoticon list leaves the command without effect.
            if (items != null)
            {
               // The emoticon text is shown and sent as a chosen template is. The command
               // index selects the entry and must follow the order built in showEmoticons.
               sendEmoticon((String)items.elementAt(command.index));
            }

            break;
         }
      }
   }

   private void finishNewContact(int id, boolean isContact, Contact2 realContact, String jid)
   {
      // Mode returns to 1 in the add and private chat paths, and in the add path only when the add
      // goes ahead. The profile path keeps mode 2 and hands control to loadProfile.
      switch (id)
      {
         case 11:

            // If the ID already belongs to a contact, the add is refused with a message and the
            // screen stays in mode 2.
            if (isContact)
            {
               String alias = realContact.nickname;

               main.showProgress(3, null,
                                 "Someone else in your contact list already has " +
                                 "the ID '" + alias + "'.", this);
            }
            else
            {
               // The add is requested by sending presence code 5 to the ID before returning to the
               // conversations.
               controller.getServiceConnection().sendPresenceCode(5, jid, null, 0);

               mode = 1;
               super.rebuild();
            }

            break;

         case 12:

            if (!isContact)
            {
               // An unknown user gets a new Contact2 carrying only the ID, so the private chat can
               // still open.
               realContact = new Contact2(jid, null, null, null, 0, null);
            }

            addItem(realContact);

            mode = 1;
            // The list is reset before the rebuild so the new conversation shows in the view.
            messageList.reset();
            super.rebuild();

            break;

         case 14:

            if (!isContact)
            {
               realContact = new Contact2(jid, null, null, null, 0, null);
            }

            main.setCurrentScreen(this);
            controller.loadProfile(realContact.jid, 4);

            break;
      }
   }

   private void showEmoticons(Command2 command)
   {
      // With no emoticon list, no submenu opens.
      Vector items = ChatOptions.getEmoticons(false);

      if (items == null)
      {
         return;
      }

      final int size = items.size();
      Command2[] choice = new Command2[size];

      // Entry i of the array matches item i of the emoticon list that case 50 reads. An emoticon
      // whose data is null leaves its slot null. data[0] is the label and data[1] names the image
      // loaded through the file utilities.
      for (int i = 0; i < size; i++)
      {
         String[] data = ChatOptions.getEmoticon(i);

         if (data != null)
         {
            choice[i] = new Command2(50, data[0], controller.getFileUtils().getImage(data[1]), true, false);
         }
      }

      openSubmenu(choice, command, "Choose emoticon");
   }

   // InputCallback implementation

   public void onTextEntered(String message)
   {
      // The chat screen open flag and main.busy are reset first, so they reset even when the text
      // is empty and nothing is sent.
      QuabedorController.setChatScreenOpen(false);
      main.busy = false;

      if ((message != null) && (message.length() > 0))
      {
         String textForServer = message;

         onInputText(message);

         // The text is shown locally first. A direct contact then gets code 11 with the text, and
         // a group chat or room gets sendGroupChat with its roomId or name.
         if (messageList.getCurrent() instanceof Contact2)
         {
            controller.getServiceConnection().sendTyping((Contact2)messageList.getCurrent(), textForServer, 11, false);
         }
         else
         {
            String groupName = null;

            if (messageList.getCurrent() instanceof ChatGroup)
            {
               groupName = ((ChatGroup)messageList.getCurrent()).roomId;
            }
            else if (messageList.getCurrent() instanceof Contact)
            {
               groupName = ((Contact)messageList.getCurrent()).name;
            }

            if (groupName != null)
            {
               controller.getServiceConnection().sendGroupChat(groupName, textForServer);
            }
         }
      }

      // These run on every exit from the text box, including empty input, so the controller always
      // returns to this chat.
      controller.setCurrentScreen(this);
      controller.setPreviousScreen(this);
      main.clearTextBox();
   }

   public void onResult(Template tmpl)
   {
      // Reached when the template dialog returns. The chat for the current conversation is shown
      // again before the template text is added locally. sendTo runs in both cases, with null text
      // when no template was chosen.
      QuabedorController.setChatScreenOpen(false);
      main.busy = false;
      main.showChatScreen(messageList.getCurrent());

      String textForServer = null;

      if (tmpl != null)
      {
         textForServer = tmpl.text;

         onInputText(tmpl.text);
      }

      sendTo(textForServer);
   }

   private void sendTo(String textForServer)
   {
      // Routes by the type of the current conversation: code 11 with the text for a Contact2, a
      // group chat to the roomId for a ChatGroup, a group chat to the name for another Contact.
      // With no current item nothing is sent.
      Object oc = messageList.getCurrent();
      Contact2 c;

      if (oc instanceof Contact2)
      {
         c = (Contact2)oc;

         controller.getServiceConnection().sendTyping(c, textForServer, 11, false);
      }
      else if (oc instanceof ChatGroup)
      {
         ChatGroup cg = (ChatGroup)oc;

         controller.getServiceConnection().sendGroupChat(cg.roomId, textForServer);
      }
      else if (oc instanceof Contact)
      {
         Contact contact = (Contact)oc;

         controller.getServiceConnection().sendGroupChat(contact.name, textForServer);
      }
   }

   public void sendEmoticon(String message)
   {
      // Same path as onResult, for the emoticon text chosen in onCommand case 50.
      QuabedorController.setChatScreenOpen(false);
      main.busy = false;
      main.showChatScreen(messageList.getCurrent());

      String textForServer = null;

      if (message != null)
      {
         textForServer = message;

         onInputText(message);
      }

      sendTo(textForServer);
   }

   public void onLeftKey()
   {
   }

   public void onRightKey()
   {
      // In mode 1 the text box is titled with the nickname, roomId or room name. For a Contact2
      // that fails the presence test no text box opens and nothing is sent; otherwise code 12 is
      // sent first. main.busy stays set until onTextEntered clears it. In mode 2 the key returns
      // to the conversations.
      switch (mode)
      {
         case 1:
         
            String name = null;
            boolean canReceive = true;

            if (messageList.getCurrent() instanceof Contact2)
            {
               Contact2 c = (Contact2)messageList.getCurrent();

               if ((c != null) && ((c.getPresenceType() != 5) || c.network.equals("skype")))
               {
                  controller.getServiceConnection().sendTyping(c, null, 12, false);
               }
               else
               {
                  canReceive = false;
               }

               name = c.nickname;
            }
            else if (messageList.getCurrent() instanceof ChatGroup)
            {
               ChatGroup cg = (ChatGroup)messageList.getCurrent();

               name = cg.roomId;
            }
            else if (messageList.getCurrent() instanceof Contact)
            {
               Contact contact = (Contact)messageList.getCurrent();

               name = contact.name;
            }

            if (canReceive)
            {
               main.busy = true;

               main.showTextBox(null, this, "Chat to " + name + "", null,
                                   250, 0, true, null, null,
                                   ChatOptions.offersEmoticons());
            }

            break;

         case 2:

            mode = 1;
            super.rebuild();
            break;
      }
   }

   public void onFire()
   {
      // Only mode 2 reacts. Fire on a room user opens a popup of actions 11, 12 and 14 titled with
      // that user's name. onCommand reads the same selected index when one is chosen.
      switch (mode)
      {
         case 2:

            Command2[] cmds = new Command2[3];
            int ci = 0;

            cmds[ci++] = new Command2(11, "Add to contact list", null, true, false);
            cmds[ci++] = new Command2(12, "Start private chat", null, true, false);
            cmds[ci++] = new Command2(14, "View user profile", null, true, false);

            showPopup(PopupMenu.create(cmds, this, this, nameList[choiceList.getSelectedIndex()]));

            break;
      }
   }

   protected int getScrollOffset()
   {
      // Values come from the list of the active mode, or 0 while that list has not been built.
      switch (mode)
      {
         case 1:
            if (messageList == null)
            {
               return 0;
            }

            return messageList.getScrollOffset();

         case 2:
            if (choiceList == null)
            {
               return 0;
            }

            return choiceList.getScrollOffset();

         default:
            return super.getScrollOffset();
      }
   }

   protected int getScrollTotal()
   {
      // Same per-mode choice as getScrollOffset, with 0 while the active list is not built.
      switch (mode)
      {
         case 1:
            if (messageList == null)
            {
               return 0;
            }

            return messageList.getScrollTotal();

         case 2:
            if (choiceList == null)
            {
               return 0;
            }

            return choiceList.getScrollTotal();

         default:
            return super.getScrollTotal();
      }
   }

   public void relayout()
   {
      // In mode 1 the list and then its header are laid out, with a repaint after each. Other
      // modes use the base behaviour.
      switch (mode)
      {
         case 1:

            if (messageList != null)
            {
               messageList.layout();
               messageList.repaint();

               if (messageList.getHeader() != null)
               {
                  messageList.getHeader().layout();
                  messageList.repaint();
               }
            }

            break;

         default:

            super.relayout();
      }
   }

   protected int getThumbY()
   {
      int thumbY;

      switch (mode)
      {
         case 1:
         {
            int viewHeight = getViewHeight();

            // The thumb position is the scroll position scaled to the view height, then pushed
            // down below the header. This divides by getScrollTotal, which must not be 0
            // here.
            thumbY = scrollY - getScrollOffset() * viewHeight / getScrollTotal();

            if ((messageList != null) && (messageList.getHeader() != null))
            {
               thumbY += messageList.getHeader().getHeight() + 2;
            }

            // If the thumb would reach past bottomY minus margin minus 1, it moves up one pixel.
            // Example: bottomY 300, margin 2, thumbHeight 40 and thumbY 258 gives 298 > 297, so
            // thumbY becomes 257.
            if (thumbY + thumbHeight > bottomY - margin - 1)
            {
               thumbY--;
            }

            return thumbY;
         }

         default:

            return super.getThumbY();
      }
   }

   public int getThumbSize()
   {
      switch (mode)
      {
         case 1:
         {
            int viewHeight = getViewHeight();
            int h = 0;

            // Thumb height is the view height squared over the scroll total, at least 1, and 0
            // when everything fits. Example: view 200 with total 800 gives 50; total 150 gives 0.
            if ((getScrollTotal() != 0) && (getScrollTotal() > viewHeight))
            {
               h = viewHeight * viewHeight / getScrollTotal();

               if (h < 1)
               {
                  h = 1;
               }
            }

            return h;
         }

         default:

            return super.getThumbSize();
      }
   }

   private int getViewHeight()
   {
      int headerHeight = 0;

      // Without a list or header only the 2-pixel gap is taken off. Example: height 300 with a
      // 20-pixel header gives 278.
      if ((messageList != null) && (messageList.getHeader() != null))
      {
         headerHeight = messageList.getHeader().getHeight();
      }

      int viewHeight;

      // The view height is the content height minus the header height and
      // a 2-pixel gap.
      viewHeight = height - headerHeight - 2;

      return viewHeight;
   }

   protected void paintScrollbar(Graphics g, int x)
   {
      switch (mode)
      {
         case 1:

            // This assumes messageList and its header both exist in mode 1.
            g.drawLine(x, scrollY + messageList.getHeader().getHeight() + 2,
                       x, bottomY - margin);

            break;

         default:

            super.paintScrollbar(g, x);
      }
   }

   public void onLeftSelected(int code)
   {
      // Left selection on a dialog opens the pending chat. Right selection and timeout both close
      // the current screen.
      main.showPendingChat();
   }

   public void onRightSelected(int code)
   {
      main.closeCurrentScreen();
   }

   public void onTimeout(int code)
   {
      main.closeCurrentScreen();
   }
   
   public void onStanza(Response resp, int status)
   {
      // Only IQ responses are handled. Status 4 shows the error text taken from the IQ, or a
      // generic message when there is none. A room users result stores the names and switches to
      // mode 2 only when the list is not null, and the current screen is closed either way. Other
      // stanzas are ignored.
      if (resp instanceof IqStanza)
      {
         IqStanza iq = (IqStanza)resp;
   
         if (status == 4)
         {
            String msg = CallErrorCodes.getErrorText(iq);
   
            if (msg != null)
            {
               main.showErrorMessage(msg, true);
            }
            else
            {
               main.showErrorMessage("Oops, an unknown error occurred.", true);
            }
         }
         else if (CallErrorCodes.isRoomUsersResult(iq))
         {
            nameList = CallErrorCodes.getRoomMembers(iq);
   
            if (nameList != null)
            {
               mode = 2;
               super.rebuild();
            }
   
            main.closeCurrentScreen();
         }
      }
   }
}
