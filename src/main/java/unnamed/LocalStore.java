/*
 * Saves and loads the app's data in MIDP record stores: the account, settings, traffic statistics,
 * messages of several types, quick-message templates, the contact roster, a phone list, visited
 * chat rooms and custom content. Every public method except clearRecordStore is synchronized on
 * the class, opens its store, reads or writes, and closes the store in a finally block, so no
 * store stays open between calls. Each record is built with DataOutputStream in a fixed field
 * order, and the matching load method must read it back in exactly that order. Single-record
 * stores are cleared before each write, while list stores get one record per entry. Failures are
 * mostly swallowed: loaders return null for a missing store, and most savers return false, showing
 * an error through the controller when storage is full.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static and the only fields are constants, so nothing is cached between calls and
 * each call works on the stores as they are at that moment.
 */
public class LocalStore
{


  /**
   * Clears the account store and writes the item as one record of title, subtitle, text and flag,
   * which is the order loadAccount reads. Returns true only after addRecord succeeds. A full store
   * returns false and shows the storage error. Any other failure returns false, including a null
   * title, subtitle or text, because writeUTF throws on null.
   */
  public static synchronized boolean saveAccount( TextItem account )
  {
    RecordStore store = null;
    boolean res = false;
    try
    {
      // Clearing before opening leaves at most one record, so loadAccount can take the first
      // record the enumeration gives.
      clearRecordStore("Quabedor_Account");
      
      // The flag true recreates the store, because clearRecordStore may have deleted it whole.
      store = RecordStore.openRecordStore("Quabedor_Account", true);
      
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      
      try
      {
        dout.writeUTF( account.title );
        dout.writeUTF( account.subtitle );
        dout.writeUTF( account.text );
        dout.writeBoolean( account.flag );
        dout.flush();        
        byte[] newData = bout.toByteArray();
        store.addRecord( newData, 0, newData.length );
        dout.close();
        bout.close(); 
        res = true;
      }
      catch (IOException ioe)
      {
        // the store was already cleared, so a stream error loses the account: report the failure
        res = false;
      }
    }
    catch (RecordStoreFullException e)
    {
      res = false;
      notifyStorageFull("Account");
    }
    catch (Exception e)
    {
      res = false;
    }
    finally
    {
      try
      {
        // The store is null when opening it failed, so only an opened store is closed.
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
        
      }
    }

    return res;
  }
  

  /**
   * Returns null when the account store is missing or any read fails. An existing store with no
   * record gives an item of three empty strings and false rather than null, because the defaults
   * below are kept and the item is still built.
   */
  public static synchronized TextItem loadAccount()
  {
    RecordStore store = null;
    
    String title = "";
    String subtitle = "";
    String text = "";
    boolean flag = false;
    TextItem item = null;
    try
    {
      store = RecordStore.openRecordStore("Quabedor_Account", false);

      // No filter or comparator and no live updates; only the first record is used, so the
      // enumeration order does not matter for a single-record store.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        if( enumeration.hasNextElement() )
        {
          byte[] b = enumeration.nextRecord();
          ByteArrayInputStream bais = new ByteArrayInputStream(b);
          DataInputStream dis = new DataInputStream(bais);
          
          try
          {
            title = dis.readUTF();
            subtitle = dis.readUTF();
            text = dis.readUTF();
            flag = dis.readBoolean();            
          }
          finally
          {
            // Closes the streams even if a read throws; the exception then reaches the catch below
            // and the method returns null.
            dis.close();
            bais.close();
          }
        }
      }
      finally
      {
        // Frees the enumeration's resources on every path, before the store itself is closed.
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      }
    }

    // Reached only when nothing threw, so the item holds either the stored values or the empty
    // defaults.
    item = new TextItem(title, subtitle, text, flag);
    return item;
  }
  



  /**
   * Reads every record of the type's store into ListItems, sorted in descending order of their id
   * field. Returns null when the store is missing, empty or any record fails to parse, so callers
   * cannot tell these cases apart. The fields follow the layout saveMessage writes. The text after
   * the read flag is skipped only for the types that have extra fields behind it, and is left
   * unread for the others.
   */
  public static synchronized Vector loadMessages( int aMessageType )
  {
    RecordStore store = null;

    Vector vec = new Vector();
    try
    {
      // Declared outside the inner try so the finally there can close whichever stream pair is
      // current after any buffer growth.
      DataInputStream dis = null;
      ByteArrayInputStream bais = null;      
      
      // Opening with false throws RecordStoreNotFoundException for a missing store, which the
      // outer catch turns into null.
      store = openStore(aMessageType, false);
      
      // An existing but empty store gives null, the same as a missing store, never an empty
      // Vector.
      // The store is closed here, because the try/finally below that closes it is not reached.
      if (store.getNumRecords() <= 0)
      {
        store.closeRecordStore();
        return null;
      }
      
      try
      {
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        ListItem item;
        try
        {
          String from = "";
          String datetime = "";
          String subject = "";
          String id = "";
          String fileId = "";
          long fileSize = 0;
          int count = 0;
          int kind = -1;
          boolean read = true;
          
          // One buffer serves every record to avoid an allocation per record; it starts at 50
          // bytes and only grows.
          byte[] b = new byte[50];

          bais = new ByteArrayInputStream(b);
          dis = new DataInputStream(bais);
          
          while (enumeration.hasNextElement())
          {
            int recID = enumeration.nextRecordId();

            int size = store.getRecordSize(recID);
            
            // A record larger than the buffer gets a new buffer ten bytes bigger and new streams
            // over it; for example a 120-byte record gives a 130-byte buffer that later records
            // reuse.
            if (size > b.length)
            {
              b = new byte[size + 10];
              bais = new ByteArrayInputStream(b);
              dis = new DataInputStream(bais);              
            }
            
            // Copies the record to the start of the buffer. Bytes past its end may be left from a
            // larger earlier record, but the reads below only consume as many bytes as the
            // record's own length prefixes and fields say.
            store.getRecord(recID, b, 0);
            
            // A ByteArrayInputStream's mark defaults to its start and DataInputStream passes reset
            // through, so every record is parsed from byte zero of the buffer.
            dis.reset();
            
            // Defaults are restored for each record so a value from the previous record never
            // carries over; the count defaults to 1 for every type without a stored count.
            subject = id = from = datetime = fileId = "";
            fileSize = 0;
            read = true;
            count = 1;
            kind = -1;
            
            try
            {
              from = dis.readUTF();
              subject = dis.readUTF();
              datetime = dis.readUTF();
              id = dis.readUTF();
              read = dis.readBoolean();

              // missed calls additionally store the call count,
              // the buzz log a code and incoming files the file id and size
              if( aMessageType == LocalStore.MESSAGES_MISSEDCALL )
              {
                // Skips the message text that saveMessage writes before the type's extra fields.
                dis.readUTF();
                count = dis.readInt();
              }
              else if( aMessageType == LocalStore.MESSAGES_BUZZLOG )
              {
                dis.readUTF();
                kind = dis.readInt();
              }
              else if( aMessageType == LocalStore.MESSAGES_INCOMINGFILE ||
                       aMessageType == LocalStore.MESSAGES_INCOMINGVMAIL )
              {
                dis.readUTF();
                fileId = dis.readUTF();
                fileSize = dis.readLong();                
              }              
            }
            finally
            {
              // Runs even when a read throws, building the item from the fields read so far; the
              // exception then continues past this block and the method returns null.
              item = new ListItem(recID, from, subject, datetime, id, read, count);
              
              if( aMessageType == LocalStore.MESSAGES_BUZZLOG )
              {
                item.kind = kind;
              }
              else if( aMessageType == LocalStore.MESSAGES_INCOMINGFILE ||
                      aMessageType == LocalStore.MESSAGES_INCOMINGVMAIL )
              {
                item.fileName = fileId;
                item.fileSize = fileSize;
              }
              
              // Tags each item with the type it was loaded for, since the record itself does not
              // store it.
              item.category = aMessageType;

              // Does the new item have a higher record id than the i-th item in the current Vector? (if yes, it
              // is inserted before that in order to keep the sort order [descending] when returning the Vector)
              int n = vec.size();
              boolean found = false;
              
              // Example: records with ids 3, 7 and 5 in enumeration order give [3], then [7, 3],
              // then [7, 5, 3]. An item whose id is not greater than any element, including an
              // equal one, is appended at the end.
              if (n != 0)
              {
                for (int i = 0; i < n; i++)
                {
                  ListItem other = (ListItem) vec.elementAt(i);
                  if (item.id > other.id)
                  {
                    vec.insertElementAt(item, i);
                    found = true;
                    break;
                  }
                }
              }

              if (!found)
              {
                vec.addElement(item);
              }
            }
          }
        }
        finally
        {
          // The streams may have been replaced by a larger buffer, so the current pair is closed.
          if( dis != null )
          {
            dis.close();
          }
          
          if( bais != null )
          {
            bais.close();
          }
          
          enumeration.destroy();
        }
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (RecordStoreException e)
        {
        }
      }
      // The store was closed by the finally above before this return.
      return vec;
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  
  
  /**
   * Trims the type's store down to MAX_RECORDS if it holds more, then appends the item as a new
   * record. The record layout is jid, title, time stamp, extra, read flag, text, followed by a
   * count for missed calls, a code for the buzz log, or a file name and size for incoming files
   * and voice mail. Returns true once the record is added. A full store shows the storage error
   * and returns false; any other failure returns false.
   */
  public static synchronized boolean saveMessage( int aMessageType, ListItem item, String text )
  {
    RecordStore store = null;
    
    try
    {
        // check if we already have more then the max. number of records 
        Vector vec = loadMessages(aMessageType);
        // loadMessages returns null for a missing or empty store, in which case there is nothing
        // to trim.
        if (vec != null)
        {
          // record store above the limit?
          int amount = vec.size();
          // Example: 26 stored records give count 2 and two deletions, leaving 24 before the add.
          // With 24 stored, nothing is deleted and the add makes 25, so after repeated saves the
          // store holds 25 records.
          if (amount > LocalStore.MAX_RECORDS)
          {
            // delete the last entries
            int count = amount - LocalStore.MAX_RECORDS;
            
            store = openStore(aMessageType, false);
            
            try
            {
              for (int i = 0; i < count; i++)
              {
                // The Vector is sorted by descending id, so counting back from its end removes the
                // entries with the lowest ids; i = 0 deletes the last element, i = 1 the one
                // before it.
                store.deleteRecord( ((ListItem) vec.elementAt( vec.size() - 1 - i )).id );
              }
            }
            finally
            {
              try
              {
                if (store != null)
                {
                  store.closeRecordStore();
                }
              }
              catch (RecordStoreException e)
              {
              }
            }
          }
        }
      
      // Opened with true so the first message of a type creates its store.
      store = openStore(aMessageType, true);
      
      try
      {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        
        try
        {
          // writeUTF throws on null, so a null jid, title, extra or text makes the method return
          // false without adding a record.
          dout.writeUTF( item.jid );
          dout.writeUTF( item.title );
          
          // if we don't have a datetime for the item, we set it now            
          if (item.rawStamp == null ||
              item.rawStamp.length() <= 0)
          {
            dout.writeUTF( TextUtil.formatTimestamp(System.currentTimeMillis()) );
          }
          else
          {
            dout.writeUTF(item.rawStamp);
          }
          
          dout.writeUTF( item.extra );
          dout.writeBoolean( item.read );
          // The text sits right after the read flag; getMessageText skips the first five fields to
          // reach it.
          dout.writeUTF( text );
          
          // missed calls additionally store the call count,
          // the buzz log a code and incoming files the file id and size
          if( aMessageType == LocalStore.MESSAGES_MISSEDCALL )
          {
            // A new missed-call entry always starts with a count of 1; updateMessageCounter
            // changes it later.
            dout.writeInt( 1 );
          }
          else if( aMessageType == LocalStore.MESSAGES_BUZZLOG )
          {
            dout.writeInt( item.kind );
          }
          else if( aMessageType == LocalStore.MESSAGES_INCOMINGFILE ||
                   aMessageType == LocalStore.MESSAGES_INCOMINGVMAIL )
          {
            dout.writeUTF( item.fileName );
            dout.writeLong( item.fileSize );
          }
          
          dout.flush();
          
          byte[] newData = bout.toByteArray();
          // addRecord assigns a new record id, which loadMessages uses to order this message among
          // the others.
          store.addRecord( newData, 0, newData.length );
        }
        finally
        {
          dout.close();
          bout.close();
        }
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (RecordStoreException e)
        {
        }
      }
      return true;
    }
    catch (RecordStoreFullException e)
    {
      notifyStorageFull("Message");
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  
  /**
   * aRecordId is the store's record id, not the message's own id field. read=true
   * clears the count. Otherwise, for missed calls only, incr -1 decrements, incr 1 increments and
   * refreshes the time, and any other value leaves the count unchanged. The whole record is
   * rewritten in place under the same record id.
   */
  public static synchronized boolean updateMessageCounter( int aMessageType, int aRecordId, boolean read, int incr )
  {
    RecordStore store = null;
    
    try
    {
      store = openStore(aMessageType, false);
      
      try
      {
        // An unknown record id throws from getRecord; the catch below then returns false without
        // writing.
        byte[] b = store.getRecord(aRecordId);
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        String from, text, subject, datetime, messageId, fileid;
        from = subject = datetime = messageId = fileid = "";         
        int count = 1;
        int kind = -1;
        long fileSize = 0L;
        
        try
        {
          from = dis.readUTF();
          subject = dis.readUTF();
          datetime = dis.readUTF();
          messageId = dis.readUTF();
          // The stored read flag is discarded; the read parameter is written in its place.
          dis.readBoolean();
          text = dis.readUTF();

          if( aMessageType == LocalStore.MESSAGES_MISSEDCALL )
          {
            count = dis.readInt();
          }
          else if( aMessageType == LocalStore.MESSAGES_BUZZLOG )
          {
            kind = dis.readInt();
          }
          else if( aMessageType == LocalStore.MESSAGES_INCOMINGFILE ||
                   aMessageType == LocalStore.MESSAGES_INCOMINGVMAIL )
          {
            fileid = dis.readUTF();
            fileSize = dis.readLong();
          }          
        }
        finally
        {
          dis.close();
          bais.close();
        }

        // mark message as read?
        if( read )
        {
          // The count is zeroed for every type, but only the missed-call layout writes it back, so
          // for other types this has no effect on the record.
          count = 0;
        }
        else
        {
          // increment counter?
          if( aMessageType == LocalStore.MESSAGES_MISSEDCALL )
          {
            // Example: a stored count of 2 with incr -1 becomes 1; with incr 1 it becomes 3 and
            // the stored time is replaced by the current time.
            if( incr == -1 )
            {
              // decrement
              count--;
            }
            else if( incr == 1 )
            {
              // increment
              count++;
              // a new incoming call updates the time
              datetime = TextUtil.formatTimestamp(System.currentTimeMillis());
            }
          }
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        
        try
        {
          // Rewrites all fields in the order they were read, so only the read flag, the count and
          // the missed-call time can differ from the old record.
          dout.writeUTF( from );
          dout.writeUTF( subject );
          dout.writeUTF( datetime );
          dout.writeUTF( messageId );
          dout.writeBoolean( read );
          dout.writeUTF( text );
          
          if( aMessageType == LocalStore.MESSAGES_MISSEDCALL )
          {
            dout.writeInt( count );
          }
          else if( aMessageType == LocalStore.MESSAGES_BUZZLOG )
          {
            dout.writeInt( kind );
          }
          else if( aMessageType == LocalStore.MESSAGES_INCOMINGFILE ||
                   aMessageType == LocalStore.MESSAGES_INCOMINGVMAIL )
          {
            dout.writeUTF( fileid );
            dout.writeLong( fileSize );
          }
          
          dout.flush();
          
          byte[] newData = bout.toByteArray();
          // setRecord keeps the record id, so ids held by callers stay valid and the message keeps
          // its position in the order loadMessages builds.
          store.setRecord(aRecordId, newData, 0, newData.length);
        }
        finally
        {
          dout.close();
          bout.close();
        }
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (RecordStoreException e)
        {
        }
      }
      return true;
    }
    catch (RecordStoreFullException e)
    {
      notifyStorageFull("Message");
      return false;
    }
    catch (Exception e)
    {
      // This also covers a missing store, which openStore reports as RecordStoreNotFoundException.
      return false;
    }
}  
  
  
  /**
   * Passes incr 0, which changes no count: read true zeroes a missed-call count and read false
   * keeps it, while every other field is rewritten unchanged.
   */
  public static synchronized boolean setMessageRead( int aMessageType, int aRecordId, boolean read )
  {
    return updateMessageCounter( aMessageType, aRecordId, read, 0 );
  }  
  
  
  /**
   * Returns the text field of the record. Returns null when the store or record is missing or a read
   * fails.
   */
  public static synchronized String getMessageText( int aMessageType, int aRecordId )
  {
    RecordStore store = null;
    
    String text = "";
    try
    {      
      store = openStore(aMessageType, false);
      
      try
      {
        byte[] b = store.getRecord(aRecordId);
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);        
        
        try
        {
          // Skips from, subject, time stamp, message id and read flag in the order saveMessage
          // wrote them, so the next string is the text.
          dis.readUTF();
          dis.readUTF();
          dis.readUTF();
          dis.readUTF();
          dis.readBoolean();
          text = dis.readUTF();
        }
        finally
        {
          dis.close();
          bais.close();
        }
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (RecordStoreException e)
        {
        }
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    return text;
  }
  


  /**
   * Deletes one record by its store record id. Nothing is reported: a missing store, an unknown id
   * or a close failure all end quietly.
   */
  public static synchronized void deleteMessage( int aMessageType, int aRecordId )
  {
    RecordStore store = null;
    
    try
    {
      store = openStore(aMessageType, false);
      
      try
      {
        store.deleteRecord(aRecordId);
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }
  

  
  /**
   * Maps a message type to its store name. Any type not matched, MESSAGES_SUBSREQUEST among them,
   * opens the subscription-request store. With createIfNotExists false, a missing store throws
   * RecordStoreNotFoundException, which callers turn into null, false or no action.
   */
  private static RecordStore openStore( int aMessageType, boolean createIfNotExists ) throws RecordStoreException
  {
    RecordStore store = null;
    if (aMessageType == LocalStore.MESSAGES_INBOX)
    {
      store = RecordStore.openRecordStore("Quabedor_Inbox", createIfNotExists);
    }
    else if (aMessageType == LocalStore.MESSAGES_SENT)
    {
      store = RecordStore.openRecordStore("Quabedor_Sent", createIfNotExists);
    }
    else if (aMessageType == LocalStore.MESSAGES_BUZZLOG)
    {
      store = RecordStore.openRecordStore("Quabedor_BuzzLog", createIfNotExists);
    }
    else if (aMessageType == LocalStore.MESSAGES_MISSEDCALL)
    {
      store = RecordStore.openRecordStore("Quabedor_MissedCall", createIfNotExists);
    }
    else if (aMessageType == LocalStore.MESSAGES_INCOMINGFILE)
    {
      store = RecordStore.openRecordStore("Quabedor_IncomingFile", createIfNotExists);
    }
    else if (aMessageType == LocalStore.MESSAGES_INCOMINGVMAIL)
    {
      store = RecordStore.openRecordStore("Quabedor_IncomingVMail", createIfNotExists);
    }
    else
    {
      store = RecordStore.openRecordStore("Quabedor_SubscriptionRequest", createIfNotExists);
    }
    return store;
  }    
  
  
  /**
   * Maps a type to a store name and clears it. The fallback here is the buzz-log store, while
   * openStore's fallback is the subscription-request store, so an unmatched type reads one store
   * and clears another.
   */
  public static synchronized void clearStoreByType( int aType )
  {
    if (aType == LocalStore.MESSAGES_INBOX)
    {
      clearRecordStore("Quabedor_Inbox");
    }
    else if (aType == LocalStore.MESSAGES_SENT)
    {
      clearRecordStore("Quabedor_Sent");
    }
    else if (aType == LocalStore.MESSAGES_MISSEDCALL)
    {
      clearRecordStore("Quabedor_MissedCall");
    }
    else if (aType == LocalStore.MESSAGES_SUBSREQUEST)
    {
      clearRecordStore("Quabedor_SubscriptionRequest");
    }
    else if (aType == LocalStore.MESSAGES_INCOMINGFILE)
    {
      clearRecordStore("Quabedor_IncomingFile");
    }
    else if (aType == LocalStore.MESSAGES_INCOMINGVMAIL)
    {
      clearRecordStore("Quabedor_IncomingVMail");
    }
    else
    {
      clearRecordStore("Quabedor_BuzzLog");
    }
  }  
  

  /**
   * Returns 0 when the store is missing or empty, since loadMessages then gives null. Example: for
   * missed calls, two unread entries with counts 3 and 1 give 4, while for any other type they
   * give 2.
   */
  public static synchronized int countUnread( int aType )
  {
    int unread = 0;
    Vector msgs = loadMessages(aType);
    if (msgs != null)
    {
      if( msgs.size() != 0 )
      {
        int max = msgs.size();
        for (int i = 0; i < max; i++)
        {
          ListItem li = (ListItem) msgs.elementAt(i);
          if( li.read == false )
          {
            // count the number of missed calls, not number of different
            // callers when counting unread for the missed calls
            if( aType == LocalStore.MESSAGES_MISSEDCALL )
            {
              unread += li.count;              
            }
            else
            {
              unread++;
            }
          }
        }
      }
    }
    
    return unread;
  }
  
  
  // ***********************************************************************************************
  // Settings Store
  // ***********************************************************************************************
  
  public static synchronized boolean saveSettings( Settings aSettings )
  {
    // Writes all settings as one record after clearing the store, so loadSettings finds a single
    // record. A full store shows the storage error and returns false; any other failure returns
    // false.
    RecordStore store = null;

    boolean res = false;
    try
    {
      clearRecordStore("Quabedor_Settings");
      
      store = RecordStore.openRecordStore("Quabedor_Settings", true);
      
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      
      try
      {
        // Each write here has a read in loadSettings at the same position. Adding, removing or
        // reordering a field must be done in both methods, or every later field is read from the
        // wrong bytes.
        dout.writeBoolean( aSettings.hideOffline );        
        dout.writeBoolean( aSettings.sortByCommunity  );
        dout.writeInt( aSettings.callVolume );
        dout.writeInt( aSettings.callVibration );
        dout.writeInt( aSettings.chatVolume );
        dout.writeInt( aSettings.chatVibration );
        dout.writeInt( aSettings.messageVolume );
        dout.writeInt( aSettings.messageVibration );
        // writeUTF throws on null, so userName, password, serverHost, rosterVersion,
        // promptedVersion and cameraResolution must be non-null; otherwise the method returns
        // false and the store is left cleared.
        dout.writeUTF( aSettings.userName );
        dout.writeUTF( aSettings.password );
        dout.writeBoolean( aSettings.autoCollapse );
        dout.writeBoolean( aSettings.locationEnabled );
        dout.writeUTF( aSettings.serverHost );
        dout.writeBoolean( aSettings.secureConnection );
        dout.writeBoolean( aSettings.storeContactList );
        dout.writeUTF( aSettings.rosterVersion );
        dout.writeInt( aSettings.connectionType );
        dout.writeInt( aSettings.appFontSize );
        dout.writeInt( aSettings.menuFontSize );
        dout.writeBoolean( aSettings.connectionTested );
        dout.writeBoolean( aSettings.communityPromptShown );
        dout.writeBoolean( aSettings.directDial );
        dout.writeUTF( aSettings.promptedVersion  );
        dout.writeBoolean( aSettings.profilePromptShown  );
        dout.writeBoolean( aSettings.hideChatRooms );
        dout.writeBoolean( aSettings.hidePhoneBook );
        dout.writeUTF( aSettings.cameraResolution );
        dout.writeBoolean( aSettings.cameraNoticeShown );
        
        dout.flush();
        
        byte[] newData = bout.toByteArray();
        // A single addRecord holds every field, so loadSettings reads one record.
        store.addRecord( newData, 0, newData.length );
        res = true;
      }
      finally
      {
        
        dout.close();
        bout.close();
      }
    }
    catch (RecordStoreFullException e)
    {
      res = false;
      notifyStorageFull("Settings");
    }
    catch (Exception e)
    {
      res = false;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
        
      }
    }
    return res;
  }


  /**
   * Returns null only when the store is missing. An existing store with no record gives a new
   * Settings with its defaults. When a read fails, the catch returns the object with the fields
   * read so far overwritten and the rest at their defaults; for example, a record that ends after
   * serverHost loads the first thirteen fields.
   */
  public static synchronized Settings loadSettings()
  {
    RecordStore store = null;
    
    
    Settings settings = new Settings();
    
    try
    {
      store = RecordStore.openRecordStore("Quabedor_Settings", false);

      // Only the first record is used, which is the only one after saveSettings has cleared the
      // store.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        if( enumeration.hasNextElement() )
        {
          byte[] b = enumeration.nextRecord();
          
          ByteArrayInputStream bais = new ByteArrayInputStream(b);
          DataInputStream dis = new DataInputStream(bais);
          
          try
          {
            settings.hideOffline = dis.readBoolean();
            settings.sortByCommunity = dis.readBoolean();
            settings.callVolume = dis.readInt();
            settings.callVibration = dis.readInt();
            settings.chatVolume = dis.readInt();
            settings.chatVibration = dis.readInt();
            settings.messageVolume = dis.readInt();
            settings.messageVibration = dis.readInt();
            settings.userName = dis.readUTF();
            settings.password = dis.readUTF();
            settings.autoCollapse = dis.readBoolean();
            settings.locationEnabled = dis.readBoolean();
            settings.serverHost = dis.readUTF();
            settings.secureConnection = dis.readBoolean();
            settings.storeContactList = dis.readBoolean();
            settings.rosterVersion = dis.readUTF();
            settings.connectionType = dis.readInt();
            settings.appFontSize = dis.readInt();
            settings.menuFontSize = dis.readInt();
            settings.connectionTested = dis.readBoolean();
            settings.communityPromptShown = dis.readBoolean();
            settings.directDial = dis.readBoolean();
            settings.promptedVersion = dis.readUTF();
            settings.profilePromptShown = dis.readBoolean();
            settings.hideChatRooms = dis.readBoolean();
            settings.hidePhoneBook = dis.readBoolean();
            settings.cameraResolution = dis.readUTF();
            settings.cameraNoticeShown = dis.readBoolean();
          }
          finally
          {
            dis.close();
            bais.close();
          }
        }
      }
      finally
      {
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return settings;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      }
    }
    return settings;
  }
    
      /**
       * Replaces the stored statistics with one record of timestamp, bytes received and bytes sent.
       */
      public static synchronized boolean saveByteCount( Stats aStats )
  {
    // The record is sixteen bytes: an eight-byte timestamp and two four-byte counters, in the
    // order loadByteCount reads them. The store is cleared first so it holds only the latest
    // statistics.
    RecordStore store = null;

    try
    {
      clearRecordStore("Quabedor_ByteCount");

      store = RecordStore.openRecordStore("Quabedor_ByteCount", true);

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      try
      {
        dout.writeLong( aStats.timestamp );
        dout.writeInt( aStats.bytesReceived );
        dout.writeInt( aStats.bytesSent );
        
        byte[] newData = bout.toByteArray();
        store.addRecord( newData, 0, newData.length );
      }
      finally
      {

        dout.close();
        bout.close();
      }
    }
    catch (RecordStoreFullException e)
    {
      // The storage-full message uses the same store label as saveSettings.
      notifyStorageFull("Settings");
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {

      }
    }
    // Reached only when no exception was caught; the finally has already closed the store.
    return true;
  }

  /**
   * Returns null only when the store is missing. An empty store gives a new Stats with its
   * defaults, and a read failure returns the object with the fields read so far filled in.
   */
  public static synchronized Stats loadByteCount()
  {
    RecordStore store = null;


    Stats stat = new Stats();

    try
    {
      store = RecordStore.openRecordStore("Quabedor_ByteCount", false);

      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        if( enumeration.hasNextElement() )
        {
          byte[] b = enumeration.nextRecord();
          ByteArrayInputStream bais = new ByteArrayInputStream(b);
          DataInputStream dis = new DataInputStream(bais);

          try
          {
            stat.timestamp = dis.readLong();
            stat.bytesReceived = dis.readInt();
            stat.bytesSent = dis.readInt();
          }
          finally
          {
            dis.close();
            bais.close();
          }
        }
      }

      finally
      {
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return stat;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      }
    }
    return stat;
  }

  // ***********************************************************************************************
  // Quick Message Templates Store
  // ***********************************************************************************************  
  
  public static synchronized Vector loadTemplates()
  {
    RecordStore store = null;


    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    Vector templates = null;
    
    try
    {
      // A missing store gives null, while an existing store with no records gives an empty Vector.
      // Each Template carries its record id as its index, which saveTemplate and deleteTemplate
      // use to address that record.
      store = RecordStore.openRecordStore("Quabedor_Templates", false);

      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        String name;
        String text;
        Template template;
        // Same growing shared buffer as in loadMessages: records up to 50 bytes reuse it, and a
        // larger one gets a buffer of its size plus ten.
        byte[] b = new byte[50];
        
        bais = new ByteArrayInputStream(b);
        dis = new DataInputStream(bais);
     
        // store the templates in the vector in reverse order
        // so it gets displayed later as the items were added
        
        templates = new Vector(store.getNumRecords());
        
        // Walking forward and putting each record first reverses its order (some devices, the
        // emulator among them, cannot walk backwards from the start). The enumeration itself is
        // created unordered, with a null comparator.
        while( enumeration.hasNextElement() )
        {
          int recID = enumeration.nextRecordId();
     
          int size = store.getRecordSize(recID);
          if (size > b.length)
          {
            b = new byte[size + 10];
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);              
          }
          
          store.getRecord(recID, b, 0);
          
          // Rewinds to the buffer start so each record is parsed from its first byte.
          dis.reset();

          name = dis.readUTF();
          text = dis.readUTF();
            
          template = new Template(name, text, recID);
          
          // Example: records enumerated as A, B, C end up as [C, B, A].
          templates.insertElementAt(template, 0);
        }
      }
      finally
      {
        if( dis != null )
        {
          dis.close();
        }
        
        if( bais != null )
        {
          bais.close();
        }
        
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
        
      }
    }
    return templates;
  }
  
  
  /**
   * An index of -1 appends a new record; any other index overwrites the record with that id, so it
   * must be a record id obtained from loadTemplates. The store is created when missing. A full
   * store shows the storage error and returns false; any other failure, such as an unknown id or a
   * null name or text, returns false.
   */
  public static synchronized boolean saveTemplate( Template aTemplate )
  {
    RecordStore store = null;
    
    try
    {      
      store = RecordStore.openRecordStore("Quabedor_Templates", true);
      
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      
      try
      {
        dout.writeUTF( aTemplate.name );
        dout.writeUTF( aTemplate.text );
        dout.flush();
        
        byte[] newData = bout.toByteArray();
        
        if (aTemplate.index == -1)
        {
          store.addRecord(newData, 0, newData.length);
        }
        else
        {
          store.setRecord(aTemplate.index, newData, 0, newData.length);
        }
      }
      finally
      {
        dout.close();
        bout.close();
      }
    }
    catch (RecordStoreFullException e)
    {
      notifyStorageFull("Template");
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      }
    }
    return true;

  }
  
  
  /**
   * Deletes the record whose id is the template's index. A missing store or unknown id is ignored
   * and nothing is reported.
   */
  public static synchronized void deleteTemplate( Template aTemplate )
  {
    RecordStore store = null;
    
    try
    {
      store = RecordStore.openRecordStore("Quabedor_Templates", false);
      
      try
      {
        store.deleteRecord( aTemplate.index );
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return;
    }
    catch (Exception e)
    {
      return;
    }    
  }
  
  
  public static synchronized void clearTemplates()
  {
    clearRecordStore("Quabedor_Templates");
  }
  
  
  /**
   * Each call opens and closes the store again and its result is ignored. The four templates are
   * appended to whatever is stored, so calling this twice stores them twice; they all have an
   * empty name.
   */
  public static synchronized void saveDefaultTemplates()
  {
    saveTemplate(new Template("", "Hi, what's up?"));
    saveTemplate(new Template("", "Hi, I am chatting using Chatwave on my mobile phone!"));
    saveTemplate(new Template("", "I'm in my car right now. I'll contact you later!"));
    saveTemplate(new Template("", "Please email it to me. Thanks!"));
  }  
    
  // ***********************************************************************************************
  // Contact List Store
  // ***********************************************************************************************  
  
  public static synchronized boolean saveRoster( Contact2[] contacts )
  {
    RecordStore store = null;
     
    try
    {
      // The store is cleared even when the array is null; the method then returns true without
      // recreating the store, so loadRoster returns null.
      clearRecordStore("Quabedor_Roster");

      if( contacts != null )
      {
        Contact2 contact = null;
        
        DataOutputStream dout = null;
        ByteArrayOutputStream bout = null;
        
        store = RecordStore.openRecordStore("Quabedor_Roster", true);
        
        try
        {
          bout = new ByteArrayOutputStream();
          dout = new DataOutputStream(bout);
          
          for( int i = 0; i < contacts.length; i++ )
          {
            contact = contacts[i];
            
            // Empties the shared buffer so each record holds only this contact's bytes;
            // DataOutputStream keeps no buffer of its own, so the pair can be reused for every
            // contact.
            bout.reset();
            
            dout.writeUTF( contact.jid );
            dout.writeUTF( contact.getStatus() );
            // Name and nickname are escaped with the flag false; loadRoster passes the same values
            // back through with the flag true.
            dout.writeUTF( Contact2.escapeField(contact.name, false) );
            dout.writeUTF( Contact2.escapeValue(contact.nickname, false) );
            
            // Groups are stored as a count followed by that many strings; for example ["A", "B"]
            // is written as 2, "A", "B". A null or empty array is written as 0.
            if( contact.groups != null &&
                contact.groups.length != 0)
            {
              dout.writeInt( contact.groups.length );
              
              for( int i2 = 0; i2 < contact.groups.length; i2++ )
              {
                dout.writeUTF( contact.groups[i2] );
              }
            }
            else
            {
              dout.writeInt( 0 );
            }
            
            dout.flush();
            
            byte[] newData = bout.toByteArray();
            store.addRecord(newData, 0, newData.length);
          }
        }
        finally
        {
          if( dout != null )
          {
            dout.close();
          }
          
          if( bout != null )
          {
            bout.close();
          }
          
          try
          {
            if (store != null)
            {
              store.closeRecordStore();
            }
          }
          catch (RecordStoreException e)
          {
          }
        }
      }
    }
    catch (RecordStoreFullException e)
    {
      notifyStorageFull("Contact list");
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
    
    // Also reached when the array was null and nothing was written.
    return true;
  }
  
  
  /**
   * Returns null when the store is missing or any record fails to parse, and a zero-length array
   * when it has no records. Contacts come back in enumeration order, not in the order saveRoster
   * wrote them.
   */
  public static synchronized Contact2[] loadRoster()
  {
    RecordStore store = null;
     
    Contact2[] contacts = null;
    
    try
    {
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      
      store = RecordStore.openRecordStore("Quabedor_Roster", false);

      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        int numRecords = enumeration.numRecords();
        
        // Sized from the enumeration's record count, so each record fills one slot through n.
        contacts = new Contact2[numRecords];
        
        String id, status, name, nickname;
        String[] groups;
        int n = 0;
        
        byte[] b = new byte[50];

        bais = new ByteArrayInputStream(b);
        dis = new DataInputStream(bais);
        
        while (enumeration.hasNextElement())
        {
          int recID = enumeration.nextRecordId();

          int size = store.getRecordSize(recID);
          if (size > b.length)
          {
            b = new byte[size + 10];
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);              
          }
          
          store.getRecord(recID, b, 0);
          
          dis.reset();
          
          id = dis.readUTF();
          status = dis.readUTF();
          name = dis.readUTF();
          nickname = dis.readUTF();
          
          int groupCount = dis.readInt();
          // A stored count of 0 gives null groups rather than an empty array.
          groups = null;
          
          if( groupCount > 0 )
          {
            groups = new String[groupCount];
            
            for( int i = 0; i < groupCount; i++ )
            {
              groups[i] = dis.readUTF();
            }
          }
          
          // Name and nickname were stored escaped. Presence starts unknown (0) and the status
          // text is set back.
          Contact2 contact = new Contact2( id, Contact2.escapeField(name, true), null, null, 0, groups );
          contact.setFullName( Contact2.escapeValue(nickname, true) );
          contact.setStatus( status );
          contacts[n++] = contact;
        }
      }
      finally
      {
        if( dis != null )
        {
          dis.close();
        }
        
        if( bais != null )
        {
          bais.close();
        }
        
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      
      }
    }
    return contacts;
  }  
  
  
  // ***********************************************************************************************
  // Phone List Store
  // ***********************************************************************************************  
  
  public static synchronized boolean savePhoneEntry( ContactRecord aEntry )
  {
    RecordStore store = null;
     
    try
    {
      // Appends one entry without clearing the store. A null entry returns true without opening
      // anything. A full store shows the storage error and returns false; other failures return
      // false.
      if( aEntry != null )
      {
        DataOutputStream dout = null;
        ByteArrayOutputStream bout = null;
        
        store = RecordStore.openRecordStore("Quabedor_PhoneList", true);
             
        try
        {
          bout = new ByteArrayOutputStream();
          dout = new DataOutputStream(bout);
          
          try
          {
            String firstName = aEntry.getFirstName();
            String lastName = aEntry.getLastName();
            String[] numbers;
            int[] types;
            
            // A null first or last name is stored as an empty string, because writeUTF cannot take null.
            if( firstName == null )
            {
              firstName = "";
            }
            if( lastName == null )
            {
              lastName = "";
            }
            
            dout.writeUTF( firstName );
            dout.writeUTF( lastName );
            
            numbers = aEntry.getNumbers();
            types = aEntry.getNumberTypes();
            
            // Types are read with the same index as numbers, so getNumberTypes must return at
            // least as many entries as getNumbers; a null numbers array throws and the method
            // returns false.
            dout.writeInt( numbers.length );
            for( int i = 0; i < numbers.length; i++ )
            {
              // write each number and its type separated by "|"
              dout.writeUTF( numbers[i] + "|" + types[i] );
            }

            dout.flush();
            
            byte[] newData = bout.toByteArray();
            // addRecord returns the new record id, which is stored in the entry so
            // deletePhoneEntry can later remove exactly this record.
            aEntry.recordId = store.addRecord(newData, 0, newData.length);
          }
          finally
          {
            dout.close();
            bout.close();
          }
        }
        finally
        {
          try
          {
            if (store != null)
            {
              store.closeRecordStore();
            }
          }
          catch (RecordStoreException e)
          {
          }
        }
      }
    }
    catch (RecordStoreFullException e)
    {
      notifyStorageFull("Chatwave Phone list");
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
    
    return true;
  }
  
  

  /**
   * Returns null when the store is missing or any record fails to parse, and a zero-length array
   * when it has no records. Each entry gets back the record id it was stored under.
   */
  public static synchronized ContactRecord[] loadPhoneList()
  {
    RecordStore store = null;
     
    ContactRecord[] entries = null;
    
    try
    {
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      
      store = RecordStore.openRecordStore("Quabedor_PhoneList", false);

      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        int numRecords = enumeration.numRecords();
        
        entries = new ContactRecord[numRecords];
        
        String firstName, lastName;
        String[] numbers = null;
        String numberAndType = "";
        int[] types = null;
        int n = 0;
        
        byte[] b = new byte[50];

        bais = new ByteArrayInputStream(b);
        dis = new DataInputStream(bais);
        
        ContactRecord contact = null;
        
        while (enumeration.hasNextElement())
        {
          int recID = enumeration.nextRecordId();

          int size = store.getRecordSize(recID);
          if (size > b.length)
          {
            b = new byte[size + 10];
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);              
          }
          
          store.getRecord(recID, b, 0);
          
          dis.reset();
          
          firstName = dis.readUTF();
          lastName = dis.readUTF();
          
          int numberCount = dis.readInt();
          numbers = null;
          types = null;
          
          // An entry with no numbers is built with null number and type arrays rather than empty
          // ones.
          if( numberCount > 0 )
          {
            numbers = new String[numberCount];
            types = new int[numberCount];
            
            for( int i = 0; i < numberCount; i++ )
            {
              // read a number and its type
              numberAndType = dis.readUTF();
              
              // A string without "|" gives -1 here, so the substring call throws and the whole
              // load returns null.
              int p = numberAndType.indexOf( "|" );
              numbers[i] = numberAndType.substring( 0, p );
              // Splits at the first "|": "0612345678|3" gives number "0612345678" and type 3. A type
              // that is not a number makes the whole load return null.
              types[i] = Integer.parseInt( numberAndType.substring( p + 1 ) );
            }
          }
          
          contact = new ContactRecord( firstName, lastName, numbers, types );
          
          // store also the record id of this record
          contact.recordId = recID;
          
          entries[n++] = contact;
        }
      }
      finally
      {
        if( dis != null )
        {
          dis.close();
        }
        
        if( bais != null )
        {
          bais.close();
        }
        
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      }
    }
    return entries;
  }  
  
  
  /**
   * Deletes one phone entry by record id, as set by savePhoneEntry or loadPhoneList. A missing
   * store or unknown id is ignored.
   */
  public static synchronized void deletePhoneEntry( int aRecordId )
  {
    RecordStore store = null;
    
    try
    {
      store = RecordStore.openRecordStore("Quabedor_PhoneList", false);
      
      try
      {
        store.deleteRecord( aRecordId );
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return;
    }
    catch (Exception e)
    {
      return;
    }    
  }  
  
  
  // ***********************************************************************************************
  // Intern
  // ***********************************************************************************************    
  
  private static void notifyStorageFull( String aStorename )
  {
    // The store label is inserted into a fixed sentence; for example, "Message" gives "The data
    // could not be saved to the Message storage due to insufficient storage memory." The message
    // goes through the controller's single shared instance.
    QuabedorController.getInstance().showErrorMessage("The data could not be saved to the " +
                                               aStorename +
                                               " storage due to insufficient " +
                                               "storage memory.",
                                               true);
  }    


  /**
   * Empties a store by deleting it whole, and falls back to deleting its records one by one when
   * the store cannot be deleted whole but can still be opened. It is not synchronized itself; the
   * synchronized callers in this class hold the class lock while it runs. Every exception is
   * swallowed, so callers never learn whether clearing worked.
   */
  public static void clearRecordStore(String storeName)
  {
    // true means the record-by-record fallback below should run; it is set to false only when the
    // whole-store delete succeeds.
    boolean delete = true;
    RecordStore store = null;

    try
    {
      RecordStore.deleteRecordStore(storeName);
      // Reached only when the store was deleted whole.
      delete = false;
    }
    catch (RecordStoreException rse)
    {

    }
    if (delete == false)
    {
      // the store can still be opened, so its records are deleted one by one
      try
      {
        // After a successful delete, opening with false is expected to throw, leaving the flag
        // false and ending the method. If the store still opens, the flag turns true and its
        // records are deleted below.
        store = RecordStore.openRecordStore(storeName, false);
        store.closeRecordStore();
        delete = true;
      }
      catch (RecordStoreException rse)
      {
      }
    }
    if (delete == true)
    {
      try
      {
        // Also reached when deleteRecordStore threw. For a missing store, this open throws
        // RecordStoreNotFoundException, which is caught, and store stays null.
        store = RecordStore.openRecordStore(storeName, false);

        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

        try
        {
          while (enumeration.hasNextElement())
          {
            int recNo = enumeration.nextRecordId();
            // The enumeration is not kept updated, so deleting the record whose id was just taken
            // does not disturb the rest of the walk.
            store.deleteRecord(recNo);
          }
        }
        finally
        {
          enumeration.destroy();
        }
      }
      catch (RecordStoreNotFoundException e)
      {
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          if (store != null)
          {
            store.closeRecordStore();
          }
        }
        catch (RecordStoreException e)
        {

        }
      }
    }
  }
  
  
  public static synchronized boolean saveChatRooms( Contact[] contacts )
  {
    RecordStore store = null;
     
    try
    {
      // Clears first, then writes one record per room holding only its name. A null array leaves
      // the store cleared and returns true. A null room or name throws and returns false after
      // some rooms may already be written.
      clearRecordStore("Quabedor_VisitedChatRooms");

      if( contacts != null )
      {
        DataOutputStream dout = null;
        ByteArrayOutputStream bout = null;
        
        store = RecordStore.openRecordStore("Quabedor_VisitedChatRooms", true);
             
        try
        {
          bout = new ByteArrayOutputStream();
          dout = new DataOutputStream(bout);
          
          Contact contact = null;
          
          for( int i = 0; i < contacts.length; i++ )
          {
            contact = contacts[i];
            bout.reset();
            
            dout.writeUTF( contact.name );
            dout.flush();
            
            byte[] newData = bout.toByteArray();
            store.addRecord(newData, 0, newData.length);
          }
        }
        finally
        {
          if( dout != null )
          {
            dout.close();
          }
          
          if( bout != null )
          {
            bout.close();
          }
          
          try
          {
            if (store != null)
            {
              store.closeRecordStore();
            }
          }
          catch (RecordStoreException e)
          {
          }
        }
      }
    }
    catch (RecordStoreFullException e)
    {
      notifyStorageFull("Visited chat rooms");
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * Rebuilds each room as a Contact from its stored name only. Returns null when the store is
   * missing or a record fails to parse, and a zero-length array when it has no records.
   */
  public static synchronized Contact[] loadChatRooms()
  {
    RecordStore store = null;
     
    Contact[] rooms = null;
    
    try
    {
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      
      store = RecordStore.openRecordStore("Quabedor_VisitedChatRooms", false);
        
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        int numRecords = enumeration.numRecords();
        
        rooms = new Contact[numRecords];
        
        String name;
        int n = 0;
        
        byte[] b = new byte[50];

        bais = new ByteArrayInputStream(b);
        dis = new DataInputStream(bais);
        
        while (enumeration.hasNextElement())
        {
          int recID = enumeration.nextRecordId();

          int size = store.getRecordSize(recID);
          if (size > b.length)
          {
            b = new byte[size + 10];
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);              
          }
          
          store.getRecord(recID, b, 0);
          
          // Rewinds to the buffer start so each record's name is read from its first byte.
          dis.reset();
          
          name = dis.readUTF();

          rooms[n++] = new Contact( name );
        }
      }
      finally
      {
        if( dis != null )
        {
          dis.close();
        }
        
        if( bais != null )
        {
          bais.close();
        }
        
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      
      }
    }
    return rooms;
  }
  
  
  /**
   * Empties the visited-chat-rooms store through clearRecordStore.
   */
  public static synchronized void clearChatRooms()
  {
    clearRecordStore("Quabedor_VisitedChatRooms");
  }  
  
  
  // ***********************************************************************************************
  // Custom Content store
  // ***********************************************************************************************   
  
  public static synchronized int saveCustomContent( Vector aContentList )
  {
    RecordStore store = null;
    // Returns the highest id among the items written, or -1 when the list is null, empty or holds
    // only null elements. Existing records are not cleared, so saving the same list twice stores
    // each item twice. A full store or other failure returns the maximum reached so far and shows
    // no message.
    int maxId = -1;
     
    try
    {
      if( aContentList != null )
      {
        DataOutputStream dout = null;
        ByteArrayOutputStream bout = null;
        CustomContent item;
        byte[] data;
        
        store = RecordStore.openRecordStore("Quabedor_CustomContent", true);
             
        try
        {
          for( int i = 0; i < aContentList.size(); i++ )
          {
            try
            {
              // An element that is not a CustomContent throws here, and the method returns the
              // maximum id reached so far.
              item = (CustomContent)aContentList.elementAt(i);
              if( item != null )
              {
                int id = item.id;
                bout = new ByteArrayOutputStream();
                dout = new DataOutputStream(bout);
                
                dout.writeInt( id );
                dout.writeInt( item.kind );
                // A null label makes writeUTF throw, ending the save; a null text is written as an
                // empty string instead.
                dout.writeUTF( item.label );
                
                if( item.text != null )
                {
                  dout.writeUTF( item.text );
                }
                else
                {
                  dout.writeUTF( "" );
                }
                
                // Data is stored as a length followed by the raw bytes; for example, 300 bytes are
                // written as the int 300 and then the 300 bytes. A null array and an empty one are
                // both written as 0 and both load back as null.
                if( item.data != null )
                {
                  dout.writeInt( item.data.length );
                  // write the actual data
                  dout.write( item.data );
                }
                else
                {
                  // no data for this entry
                  dout.writeInt( 0 );
                }
                
                data = bout.toByteArray();
                
                store.addRecord(data, 0, data.length);
                
                // Example: items with ids 4, 9 and 2 give 9.
                if( maxId < id )
                {
                  maxId = id;
                }
              }
            }
            finally
            {
              // Dropping both references gives each item fresh streams, so after a full loop the
              // outer finally finds nothing to close.
              bout = null;
              dout = null;
            }
          }
        }
        finally
        {
          if( dout != null )
          {
            dout.close();
          }
          
          if( bout != null )
          {
            bout.close();
          }
          
          try
          {
            if (store != null)
            {
              store.closeRecordStore();
            }
          }
          catch (RecordStoreException e)
          {
          }
        }
      }
    }
    catch (RecordStoreFullException e)
    {
      return maxId;
    }
    catch (Exception e)
    {
      return maxId;
    }
    
    return maxId;
  }
    
  
  
  /**
   * Returns null when the store is missing or any record fails to parse, and an empty Vector when
   * it has no records. Items keep the enumeration order.
   */
  public static synchronized Vector loadCustomContent()
  {
    RecordStore store = null;
     
    Vector content = new Vector();
    
    try
    {
      DataInputStream dis = null;
      ByteArrayInputStream bais = null;      
      
      store = RecordStore.openRecordStore("Quabedor_CustomContent", false);

      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

      try
      {
        int itemId, itemKind, dataLen;
        String label, text;
        byte[] data;
        
        byte[] b = new byte[50];

        bais = new ByteArrayInputStream(b);
        dis = new DataInputStream(bais);
        
        while (enumeration.hasNextElement())
        {
          int recID = enumeration.nextRecordId();

          int size = store.getRecordSize(recID);
          
          if (size > b.length)
          {
            b = new byte[size + 10];
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);              
          }
          
          store.getRecord(recID, b, 0);
          
          // Rewinds to the start of the buffer so the record's id is the first int read.
          dis.reset();
          
          // read a content item
          itemId = dis.readInt();
          itemKind = dis.readInt();
          label = dis.readUTF();
          text = dis.readUTF();
          
          data = null;
          dataLen = dis.readInt();
          // A stored length of 0 leaves data null, matching how saveCustomContent writes both null
          // and empty arrays.
          if( dataLen > 0 )
          {
            data = new byte[dataLen];
            // The whole record is in the buffer, and a ByteArrayInputStream returns all requested
            // bytes it holds, so one read fills the array.
            dis.read( data, 0, data.length );
          }
          
          content.addElement( new CustomContent(itemId, itemKind, label, text, data) );
        }
      }
      finally
      {
        if( dis != null )
        {
          dis.close();
        }
        
        if( bais != null )
        {
          bais.close();
        }
        
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
      
      }
    }
    return content;
  }
  
  
  /**
   * aIdBelow -1 and a null aLabel each disable their test. With neither set, nothing is
   * opened and false is returned. When both are set, the label comparison decides alone, because
   * it overwrites the id result. A match on id means an item id below aIdBelow.
   */
  public static synchronized boolean deleteCustomContent( int aIdBelow, String aLabel )
  {
    RecordStore store = null;
    boolean matchId = aIdBelow != -1;
    boolean matchLabel = aLabel != null;
    
    // Returns false before opening the store when neither test is enabled.
    if( !matchId && !matchLabel )
    {
      return false;
    }

    try
    {
      DataInputStream dis = null;
      ByteArrayInputStream bais = null;
      
      store = RecordStore.openRecordStore("Quabedor_CustomContent", false);
      
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      
      try
      {
        int itemId;
        
        byte[] b = new byte[50];
        
        bais = new ByteArrayInputStream(b);
        dis = new DataInputStream(bais);
        
        while (enumeration.hasNextElement())
        {
          int recID = enumeration.nextRecordId();
          
          int size = store.getRecordSize(recID);
          
          if (size > b.length)
          {
            b = new byte[size + 10];
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);              
          }
          
          store.getRecord(recID, b, 0);
          
          dis.reset();
          
          try
          {
            // read a content item
            itemId = dis.readInt();
            // Skips the kind, which neither test uses.
            dis.readInt();
            String label = null;
            
            // The label is read only when the label test is enabled; the id test needs just the
            // first int.
            if( matchLabel )
            {
              label = dis.readUTF();
            }
            
            boolean delete = false;
            if( matchId )
            {
              // Example: with aIdBelow 10 and no label, items with ids 3 and 12 give true for 3
              // only.
              delete = itemId < aIdBelow;
            }
            
            if( matchLabel )
            {
              // Both labels are normalized and lowercased before comparing; for example, "Ring"
              // and "ring" match.
              aLabel = TextUtil.normalize( aLabel );
              label = TextUtil.normalize( label );
              delete = aLabel.toLowerCase().equals(label.toLowerCase());              
            }
            
            if( delete )
            {
              // The id was already taken from the enumeration, which is not kept updated, so
              // deleting this record does not disturb the rest of the walk.
              store.deleteRecord( recID );
            }
            
          }
          finally
          {
            // Closing a ByteArrayInputStream has no effect, so the same pair is still usable for
            // the next record after this close.
            if( dis != null )
            {
              dis.close();
            }
            
            if( bais != null )
            {
              bais.close();
            }
          }
        }
      }
      finally
      {
        enumeration.destroy();
      }
    }
    catch (RecordStoreNotFoundException e)
    {
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if (store != null)
        {
          store.closeRecordStore();
        }
      }
      catch (RecordStoreException e)
      {
        
      }
    }
    
    // Returns true whenever the store exists and every record was read, even when nothing matched.
    return true;
  }
  
  // MESSAGES_*************
  
  /**
   * Message type for the Inbox messages storage.
   */
  public static final int MESSAGES_INBOX = 1;
  /**
   * Message type for the Sent messages storage.
   */
  public static final int MESSAGES_SENT = 2;
  /**
   * Message type for the Chat subsrequests. These are stored separate.
   */
  public static final int MESSAGES_SUBSREQUEST = 5;
  /**
   * Message type for missed calls; these records store a call count after the text, which
   * countUnread sums.
   */
  public static final int MESSAGES_MISSEDCALL = 4;
  /**
   * Message type for the BuzzLog.
   */
  public static final int MESSAGES_BUZZLOG = 3;
  /**
   * Message type for incoming files; these records store a file name and size after the text.
   */
  public static final int MESSAGES_INCOMINGFILE = 6;
  /**
   * Message type for incoming voice mail, stored with the same extra fields as incoming files.
   */
  public static final int MESSAGES_INCOMINGVMAIL = 7;
  
  /**
   * saveMessage deletes the lowest-id entries when a store holds more than this before an add, so
   * a store settles at one more than this value.
   */
  private static final int MAX_RECORDS = 24;
  
  
}
