/*
 * Builds one form screen whose content and key handling are chosen by the integer mode given to
 * the constructor: mode 3 is a username search form, mode 4 a list of search results, modes 2, 9
 * and 10 an editor for the own profile, and modes 5 to 8 a read-only profile. build() picks the
 * layout from the mode, and onLeftKey, onRightKey, onFire, onCommand and setSoftKeys switch on the
 * same value, so a new mode must be added to each of them. The data field holds a ProfileData in
 * the profile modes and a Vector of SearchResult in mode 4. A search goes searchUsers, then
 * startSearch, which registers this screen for replies, then onStanza, then showSearchResults,
 * which turns the reply into paging numbers and asks the controller to open a mode 4 screen. The
 * search term is kept in a static field so that it outlives the screen that set it and
 * loadMoreResults can ask for the next page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ContactScreen2 shows a contact's public profile, the profile editor,
 * the user search and the search results.
 */

public class ContactScreen2 extends BaseScreen
    implements StanzaListener, ScreenListener
{

    /**
     * Chosen at construction; onRightKey switches it from 4 to 3 to turn the results list back
     * into the search form.
     */
    private int mode;
    
    //fields for the user search and for editing the own profile
    private LabeledTextField usernameField;
    private LabeledTextField countryField;
    private LabeledTextField cityField;
    private LabeledTextField regionField;
    private LabeledTextField dayField;
    private LabeledTextField monthField;
    private LabeledTextField yearField;
    private CheckBoxItem maleRadio;
    private CheckBoxItem femaleRadio;
    private CheckBoxItem unspecifiedRadio;
    
    /**
     * Cast to ProfileData in modes 2 and 5 to 10 and to a Vector of SearchResult in mode 4; the
     * search form in mode 3 does not read it.
     */
    private Object data;
    
    //vars for searchresults
    private boolean hasMoreResults = false;
    /**
     * Non-null only after showContactResults; while set, the scroll methods take their values from
     * it instead of from the base screen.
     */
    private ChoiceList resultsList;
    /**
     * Static, so every instance sees the term last set by searchUsers; loadMoreResults reuses it
     * for the next page.
     */
    private static String lastSearchTerm;
    /**
     * Paging numbers used only for the prompt of the results list: the position of the first shown
     * result, the position of the last one and the total.
     */
    private int resultOffset = 0;
    private int resultShown = 0;
    private int resultTotal = 0;
    
    /**
     * Set by onFire just before the popup menu opens, and read by onCommand when a menu entry is
     * chosen.
     */
    private Contact2 selectedContact; //used in a search result
    
    public ContactScreen2(int mode, Object data, boolean moreResults)
    {
    	// Used when no paging numbers are known, so all three start at zero.
    	this(mode, data, moreResults, 0, 0, 0);
    }

    /**
     * Only stores the arguments; no items exist until build() runs.
     */
    public ContactScreen2(int mode, Object data, boolean moreResults, int resultOffset, int resultShown, int resultTotal)
    {
        this.mode = mode;
        this.data = data;
        this.hasMoreResults = moreResults;
        this.resultOffset = resultOffset;
        this.resultShown = resultShown;
        this.resultTotal = resultTotal;
    }

    public void build()
    {
    	// A mode that no case lists adds no items, but setSoftKeys still runs for it.
    	switch(mode)
    	{
			case 3: {
				showUserSearch();
				break;
			}
			case 4: {
				showContactResults();
				break;
			}
			case 2:
			case 9:
			case 10:
			{
				showEditProfile();
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8: {
				showPublicProfile();
				break;
			}
    	}
        setSoftKeys();
    }
    
    /**
     * Shows the public profile from contact, with additional fields from the ProfileData
     */
    private void showPublicProfile()
    {
    	// data must hold a ProfileData whose contact is non-null, because its name becomes the
    	// title.
    	ProfileData profile = (ProfileData) data;
    	String title = profile.contact.name;
    	setTitle(TextUtil.formatTitle(titleFont, width, title));
    	
    	WrappedTextItem label;
    	WrappedTextItem value;

    	//start day, month, year
        String birthday = "-";
    	
    	// The date is shown only when day, month and year are all present; the month text is
    	// parsed and given to getMonthName as a zero-based index, so day "5", month "3", year
    	// "1990" becomes "5-" + getMonthName(2) + "-1990".
    	if (!TextUtil.isEmpty(profile.day) && !TextUtil.isEmpty(profile.month) && !TextUtil.isEmpty(profile.year))
    	{
    		int month;
			// A month that is not a number throws here, and the birthday stays "-".
			try {
				month = Integer.parseInt(profile.month);
	    		birthday = profile.day + "-" + FileUtils.getMonthName(month - 1) + "-" + profile.year;
			} catch (NumberFormatException e) {
				//do nothing
			}
    	}
    	// Each field is added as a label item followed by a value item, and the order of addItem
    	// calls is the order on screen.
    	label = new WrappedTextItem(0, 20, 4, 
                0, 
                2, 
                2, this, "Birthday", labelFont);
        addItem(label);

        value = new WrappedTextItem(0, 20, 2, 
                0, 2, 2, this, birthday, valueFont);
        addItem(value);
        
        String gender = "-";
        if (!TextUtil.isEmpty(profile.gender))
        {
        	// The stored gender code is turned into display text only when present; otherwise "-"
        	// is shown.
        	gender = ProfileData.genderLabel(profile.gender);
        }
        
    	label = new WrappedTextItem(0, 20, 6, 
                0, 
                2, 
                2, this, "Gender", labelFont);
        addItem(label);

        value = new WrappedTextItem(0, 20, 2, 
                0, 2, 2, this, gender, valueFont);
        addItem(value);

    	String country = "-";
        if (!TextUtil.isEmpty(profile.country))
        {
        	country = profile.country;
        }
    	label = new WrappedTextItem(0, 20, 6, 
                0, 
                2, 
                2, this, "Country", labelFont);
        addItem(label);

        value = new WrappedTextItem(0, 20, 2, 
                0, 2, 2, this, country, valueFont);
        addItem(value);

    	String state = " - ";
        if (!TextUtil.isEmpty(profile.region))
        {
        	state = profile.region;
        }
    	label = new WrappedTextItem(0, 20, 6, 
                0, 
                2, 
                2, this, "Region/State/Province", labelFont);
        addItem(label);

        value = new WrappedTextItem(0, 20, 2, 
                0, 2, 2, this, state, valueFont);
        addItem(value);

    	String city = " - ";
        if (!TextUtil.isEmpty(profile.city))
        {
        	city = profile.city;
        }
    	label = new WrappedTextItem(0, 20, 6, 
                0, 
                2, 
                2, this, "City", labelFont);
        addItem(label);

        value = new WrappedTextItem(0, 20, 2, 
                0, 2, 2, this, city, valueFont);
        addItem(value);
    }

    /**
     * Shows the profile editor, used for editing and for registering the own profile.
     */
    private void showEditProfile()
    {
    	String title;
    	title = "My profile";
    	setTitle(TextUtil.formatTitle(titleFont, width, title));
    	
        FormItem item;

        // data must hold a ProfileData, and every field below starts with its current value.
        ProfileData profile = ((ProfileData) data);
        
        item = new WrappedTextItem(0, 20, 4, 
                0, 
                2, 
                2, this, "Your birthday", labelFont);
        addItem(item);

        //day of birth
        dayField = new LabeledTextField(0, 
                20, 4, 
                2, 2, 2, this, font, 2, 2, "Day  (1-31)", titleFont);
        dayField.setValueText(profile.day);
        addItem(dayField);

        monthField = new LabeledTextField(0, 
                20, 2, 
                2, 2, 2, this, font, 2, 2, "Month (1-12)", titleFont);
        monthField.setValueText(profile.month);
        addItem(monthField);

        yearField = new LabeledTextField(0, 
                20, 2, 
                2, 2, 2, this, font, 2, 4, "Year", titleFont);
        yearField.setValueText(profile.year);
        addItem(yearField);

        item = new WrappedTextItem(0, 20, 6, 
                0, 
                2, 
                2, this, "Gender", labelFont);
        addItem(item);
        
        //gender
        unspecifiedRadio = new CheckBoxItem(
                0, 20, 1, 
                0, 2, 2, this, valueFont, 2, "Don't specify");
        unspecifiedRadio.setChecked(ProfileData.isUnspecified(profile.gender));
        addItem(unspecifiedRadio);

        maleRadio = new CheckBoxItem(
                0, 20, 1, 
                0, 2, 2, this, valueFont, 2, "Male");
        maleRadio.setChecked(ProfileData.isGender(profile.gender, true));
        addItem(maleRadio);

        femaleRadio = new CheckBoxItem(
                0, 20, 1, 
                0, 2, 2, this, valueFont, 2, "Female");
        femaleRadio.setChecked(ProfileData.isGender(profile.gender, false));
        addItem(femaleRadio);

        //country
        countryField = new LabeledTextField(
                0, 20, 2, 
                2, 2, 2, this, font, 0, 60, "Country", titleFont);
        countryField.setValueText(profile.country);
        addItem(countryField);
        
        //state
        regionField = new LabeledTextField(
                0, 20, 2, 
                2, 2, 2, this, font, 0, 60, "Region/State/Province", titleFont);
        regionField.setValueText(profile.region);
        addItem(regionField);
        
        //city
        cityField = new LabeledTextField(
                0, 20, 2, 
                2, 2, 2, this, font, 0, 60, "City", titleFont);
        cityField.setValueText(profile.city);
        addItem(cityField);

    }
    
    private void showUserSearch()
    {
    	setTitle(TextUtil.formatTitle(titleFont, width, "User search"));
    	
        FormItem item;
        
        item = new WrappedTextItem(0, 20, 6, 
                0, 
                2, 
                2, this, 
                "Please enter (part of) the username you're searching for.", valueFont);

        addItem(item);

        // Free text, constraint 0, limited to 32 characters.
        usernameField = new LabeledTextField(0, 
                20, 2, 
                0, 2, 2, this, font, 0, 32, "Username", titleFont);

        addItem(usernameField);
    }

    private void showContactResults()
    {
    	setTitle(TextUtil.formatTitle(titleFont, width, "Contacts found"));
    	
    	// data must hold a Vector of SearchResult.
    	Vector results = (Vector) data;
        Image onlineImg = controller.getFileUtils().getImage("nimbuzzonline");

        resultsList = new ChoiceList(width, height,
                4, this, onlineImg, onlineImg, valueFont);

        //setup hint
        if (resultShown == resultTotal && results.size() == 1)
        {
        	resultsList.setPrompt(Messages.format(1,
        			new String[] {Integer.toString(resultOffset), 
        				Integer.toString(resultShown)}), valueFont);
        	
        }
        else if (resultShown < resultTotal || (resultShown == resultTotal && results.size() > 1))
        {
        	resultsList.setPrompt(Messages.format(3,
        			new String[] {Integer.toString(resultOffset), 
        			Integer.toString(resultShown),
        			Integer.toString(resultTotal)}), valueFont);
        }
        
        addItem(resultsList);
        
        // Names are copied in Vector order, so a list index in onFire maps straight to the same
        // SearchResult.
        String[] items = new String[results.size()];
        
        SearchResult sr;
        int resultsSize = results.size();

        for (int i=0; i<resultsSize; i++)
        {
            sr = (SearchResult) results.elementAt(i);

            items[i] = (sr.name);
        }

        resultsList.setItems(items);
    }

    public void paint(Graphics g)
    {
    }

    public boolean handleKey(int key, int type)
    {
        return false;
    }
    
    public void onCommand(Command2 cmd)
    {
    	/*
    	 * Only have menu for search results
    	 */
		switch(mode) {
			// Only the search results popup sends commands; in every other mode they are ignored.
			case 4: {
		    	switch (cmd.type)
		    	{
		    		case 2:
		    		{
		    			// Type 2 is the "Add to contact list" entry built in onFire.
		    			controller.inviteContact(selectedContact.jid);
						return;
		    		}
		    		case 3:
		    		{
		    			// Type 3 is "View user profile"; the contact is handed to the controller
		    			// before its profile is requested.
		    			controller.setProfileContact(selectedContact);
		    			controller.loadProfile(selectedContact.jid, 2);
		    			return;
		    		}
		    		default:
		    			return;
		    	}
			}
			default:
				break;
		}
    }

    public void onLeftKey()
    {
    	switch(mode)
    	{
        	case 2:
        	case 9:
			case 10: {
				// Date checks come first; saveProfile runs only once the date is empty or valid.
				validateAndSaveDate();
				break;
			}
			case 3: {
				searchUsers();
				break;
			}
			case 4: {
				// The left key acts only while more pages exist, matching the "More..." label from
				// setSoftKeys.
				if (hasMoreResults)
				{
					loadMoreResults();
				}
				break;
			}
			// Modes 6 and 8 are the ones labelled "Add"; each opens its screen first and then
			// invites the shown contact. Modes 5 and 7 have no left action.
			case 6:{
				ProfileData profile = (ProfileData) data;
				controller.showSavedContact();
				controller.inviteContact(profile.contact.jid);
				break;
			}
			case 8:{
				ProfileData profile = (ProfileData) data;
				controller.showPendingChat();
				controller.inviteContact(profile.contact.jid);
				break;
			}
    	}
    }
    
    private void validateAndSaveDate() 
    {
    	String day = dayField.getValue();
    	String month = monthField.getValue();
    	String year = yearField.getValue();
    	// Leaving all three fields empty is accepted, so no birthday is saved. Any other mix is
    	// trimmed and checked as a date, so a single empty field is checked as an empty string.
    	if (TextUtil.isEmpty(day) && TextUtil.isEmpty(month) && TextUtil.isEmpty(year))
    	{
    		saveProfile();
    	}
    	else if (TextUtil.isValidDate(day.trim(), month.trim(), year.trim()))
    	{
    		saveProfile();
    	}
    	else
    	{
    		controller.showErrorMessage("Sorry, but the date you entered is invalid.", true);
    	}
	}

	private void saveProfile() 
    {
    	// The fields' untrimmed text is saved; gender comes from the male and female boxes only,
    	// so the "Don't specify" box adds nothing.
    	ProfileData profile = new ProfileData(dayField.getValue(), 
    			monthField.getValue(), 
                yearField.getValue(), 
                ProfileData.genderFrom(maleRadio.isChecked(),
                femaleRadio.isChecked()), 
                countryField.getValue(), 
                regionField.getValue(), 
                cityField.getValue());

        // The code tells the controller which mode saved: 5 for mode 2, 7 for mode 9 and 6 for
        // mode 10.
        int returnCode = 5;
        
		switch(mode) {
        	case 9:{
        		returnCode = 7;
        		break;
        	}
        	case 10:{
        		returnCode = 6;
        		break;
        	}
        }
    	controller.saveProfile(profile, returnCode);
	}

	private void searchUsers()
    {
        // A term of only spaces is rejected, but a valid term is stored and sent untrimmed.
        if (usernameField.getValue().trim().equals(""))
        {
        	controller.showErrorMessage("Please enter a search term.", true);
        }
        else
        {
    		lastSearchTerm = usernameField.getValue();
    		// Search mode 0 with no cursor asks for the first page.
    		startSearch(lastSearchTerm, 0, null);
        }
    }

    // Back from the own profile (2, 10), the search form (3) and a profile opened from the
    // contact list (5) goes to the main screen they were opened from.
    public void onRightKey()
    {
    	switch(mode)
    	{
    		case 2: {
    			controller.returnToMainScreen();
    			break;
    		}
    		case 3: {
    			controller.returnToMainScreen();
    			break;
    		}
			// Back from the results reuses this screen: clearing resultsList sends scrolling back
			// to the base screen, and the mode is set before rebuild so the search form is laid
			// out.
			case 4: {
				resultsList = null;
				mode = 3;
				rebuild();
				break;
			}
			case 5: {
				controller.returnToMainScreen();
				break;
			}
    		case 6: {
    			controller.showSavedContact();
    			break;
    		}
    		case 7:{
    			controller.showInviteScreen();
        		break;
        	}
			case 8:{
				controller.showPendingChat();
				break;
			}
    		case 9:{
    			controller.returnToMainScreen();
        		break;
        	}
        	case 10: {
        		controller.returnToMainScreen();
        		break;
        	}
    	}
    }

    public void onFire()
    {
    	switch(mode)
    	{
			// Mode 3 is listed here too, but enforceGenderChoice changes nothing in that mode.
			case 2:
			case 3:
			case 9:
			case 10: {
				enforceGenderChoice();
				break;
			}
			case 4: {
		        // The controller gets a reference to this screen before the menu for a result
		        // opens.
		        controller.setProfileScreen(this);
		        
				if (resultsList != null)
				{
			        // The selected index points into data, because showContactResults filled the
			        // list in Vector order.
			        int selIndex = resultsList.getSelectedIndex();
			        Vector results = ((Vector) data);
			        SearchResult searchResult = (SearchResult) 
			                results.elementAt(selIndex);
			
			        //fake contact
					selectedContact = new Contact2(searchResult.jid, null, null, "none", 8, null);
					
					// The add entry always gets true as its fourth argument, while the view entry
					// gets the result of comparing the contact's network with "quabedor".
					boolean isQuabedor = selectedContact.network.equals("quabedor");
					Command2[] cmds = new Command2[2]; 
	
					//different menu for contact from search results
					cmds[0] = new Command2(2, "Add to contact list", null, true, false);
					cmds[1] = new Command2(3, "View user profile", null, isQuabedor, false);

		            this.showPopup(PopupMenu.create(cmds, this, this, selectedContact.name));
				}
				break;
			}
    	}
    }

    private void enforceGenderChoice()
    {
    	switch(mode)
    	{
			case 2:
			case 9:
			case 10:{
				keepSingleSelected(maleRadio, femaleRadio, unspecifiedRadio);
		    	break;
		    }
    	}
    }
    
    /**
     * The focused box counts as the one just fired: the other two are unchecked and its own state
     * is left alone. If no box has focus nothing changes; null boxes are skipped.
     */
    private void keepSingleSelected(CheckBoxItem item1, CheckBoxItem item2, CheckBoxItem item3)
    {
        // these behave like radiobuttons
        if (item1 != null && item1.isFocused())
        {
            if (item2 != null)
                item2.setChecked(false);
            if (item3 != null)
                item3.setChecked(false);
        }
        else if (item2 != null && item2.isFocused())
        {
            if (item1 != null)
                item1.setChecked(false);
            if (item3 != null)
                item3.setChecked(false);
        }
        else if (item3 != null && item3.isFocused())
        {
            if (item1 != null)
                item1.setChecked(false);
            if (item2 != null)
                item2.setChecked(false);
        }
    }

    public void setSoftKeys()
    {
    	switch(mode)
    	{
			case 2:
			case 9:
			case 10: {
				this.setLeftLabel("OK");
		    	this.setRightLabel("Cancel");
		    	break;
		    }
			case 3: {
				this.setLeftLabel("Search");
		    	this.setRightLabel("Back");
		        break;
		    }
			// A null label clears the left key, so it shows only while more pages can be loaded.
			case 4: {
				if (hasMoreResults)
				{
					this.setLeftLabel("More...");
				}
				else
				{
					this.setLeftLabel(null);
				}
				this.setRightLabel("Back");
				break;
			}
			// Read-only profiles in modes 5 and 7 offer only Back, and onLeftKey does nothing for
			// them.
			case 5:
			case 7: {
				this.setRightLabel("Back");
		        break;
		    }
			case 6:
			case 8: {
				this.setRightLabel("Back");
		        this.setLeftLabel("Add");
		        break;
		    }
    	}
    }

    /*-------------------------------------------------*
    /* Screen scrolling code. override to scroll items
    /* in the results list.
    /*-------------------------------------------------*/
    
    protected int getScrollOffset()
    {
        // The results list is built with the full screen width and height, so it does its own
        // scrolling and the scroll bar must follow it rather than the form.
        if (resultsList != null)
        {
            return resultsList.getScrollOffset();
        }
        else
        {
            return super.getScrollOffset();
        }
    }

    protected int getScrollTotal()
    {
        if (resultsList != null)
        {
            return resultsList.getScrollTotal();
        }
        else
        {
            return super.getScrollTotal();
        }
    }
    
    public void keyReleased(int x, int y)
    {
        super.keyReleased(x, y);
    }

    private void loadMoreResults()
    {
		// The name of the last result on the page is sent as the cursor, with search mode 1, so
		// the next page starts after it.
		Vector results = (Vector) data;
		
		// this gets the last item in the list
		if (results != null)
		{
			SearchResult res = (SearchResult) results.elementAt(results.size()-1);
			if (res != null)
			{
				String after = res.name;
				startSearch(lastSearchTerm, 1, after);
			}
		}
		
    }

	public void startSearch(String name, int mode, String after) 
	{
        // The progress screen is opened with id 1 and this screen as its listener; onRightSelected
        // and onTimeout react to that id.
        controller.startProgress(1, null, null, "Searching contacts...",
                this, null);
        
        // The listener is set before the request is sent, so the reply comes to onStanza.
        controller.getServiceConnection().setMessageListener(this);
		controller.getServiceConnection().sendContactSearch(name, mode, after);
	}
    
	public void onStanza(Response response, int requestId) 
	{
		// Replies that are not IQ stanzas are ignored.
		if (!(response instanceof IqStanza))
		{
			return;
		}
		
		IqStanza iqResponse = (IqStanza) response;
		
 		// Request id 4 is handled as a failure: a search-type reply is mapped by errorMessageFor,
 		// and any other reply uses its error text or a generic message.
 		if (requestId == 4)
 		{
			String error = null;
			
			if (CallErrorCodes.isSearchResult(iqResponse))
			{
				error = errorMessageFor(iqResponse);
			}
			else
			{
				error = CallErrorCodes.getErrorText(iqResponse);
				if (error == null)
				{
					error = "Oops, an unknown error occurred.";
				}
			}
			
			if (error!= null)
			{
				controller.showErrorMessage(error, true);
			}
		}
		else if (CallErrorCodes.isSearchResult(iqResponse))
		{
			showSearchResults(iqResponse);
		}
	}

	public void showSearchResults(IqStanza iqResponse)
	{
        Vector contacts = CallErrorCodes.getContacts(iqResponse);
        int resultOffset = 0;
		int resultShown = 0;
		int resultTotal = 0;
        boolean hasMoreResults = false;
        
    	if (contacts != null) {
    		Response query = iqResponse.getQuery();
    		// Status codes 0 and 4 mean more results can be fetched.
    		int statusCode = CallErrorCodes.getResultCode(query, contacts.size());
			switch(statusCode) {
				case 0:
				case 4: {
			        hasMoreResults = true;
			        break;
				}
			}
			
			if (contacts.size() > 0) {
				// The page info gives the one-based offset and the total; with offset 21 and 10
				// contacts, the last shown position is 20 + 10 = 30.
				int[] resultInfo = CallErrorCodes.getPageInfo(query);
				resultOffset = resultInfo[0];
				resultShown = (resultOffset - 1) + contacts.size();
				resultTotal = resultInfo[1];
			}
        }
    	// The current screen is closed before either the results or the error appears.
    	controller.closeCurrentScreen();
        if (contacts != null && contacts.size() > 0)
        {
            // Mode 4 opens with the contact Vector as its data and the paging numbers computed
            // above.
            controller.showProfileWizardFull(4, contacts, 
            		false, hasMoreResults, resultOffset, resultShown, resultTotal);
        }
        else
        {
        	controller.showErrorMessage("No contacts found.", false);
        }
	}	

	/**
	 * Returns the error text for a failed search.
	 * Error code 10 means that no contacts were found.
	 */
	private String errorMessageFor(IqStanza iqResponse)
    {
    	String error = null;

    	// Closes the current screen as a side effect before onStanza shows the returned text.
    	controller.closeCurrentScreen();

	    if (CallErrorCodes.getErrorCode(iqResponse) == 10)
	    {
            error = "No contacts found.";
	    }
	    else
	    {
	        error = CallErrorCodes.getErrorText(iqResponse);
	        if (error == null)
	        {
	            error = "Oops, an unknown error occurred.";
	        }
	    }
    	
    	return error;
    }

	public void onLeftSelected(int command)
	{
		// Command 49 closes the current screen.
		if (command == 49)
        {
			this.controller.closeCurrentScreen();
        }
	}
	
	public void onRightSelected(int command)
	{
		// Cancelling the progress with id 1 removes the listener first, so a late reply no longer
		// reaches onStanza, then closes it.
		if (command == 1)
		{
			controller.getServiceConnection().setMessageListener(null);
			controller.closeCurrentScreen();
		}
	}
	
	public void onTimeout(int command)
	{
		// A timeout of the search progress is handled the same way as a cancel.
		if (command == 1)
		{
			controller.getServiceConnection().setMessageListener(null);
			controller.closeCurrentScreen();
		}
	}
}
