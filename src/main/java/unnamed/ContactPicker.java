package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public class ContactPicker implements CommandListener, FormListener 
{
	public MapApp navigator;
	public boolean cancelled;
	public String[] labels, values;
	public List contactList;
	public TextField textField;
	public String title;
	
	public void init(MapApp navigator)
	{
		this.navigator = navigator;
	}
	
	public void pickNumber(TextField textField, String title)
	{
		this.textField = textField;
		this.title = title;
		cancelled = false;
		
		navigator.pushCurrent(null);
		BaseScreen.showDetail(this, Localization.getMessage(79), Localization.getMessage(134));
		// callSerially runs the contact scan on the UI event thread, after the wait screen has
		// been requested.
		navigator.display.callSerially(new Runnable()
		{
			// Captured so the anonymous Runnable can register the picker as the list's command
			// listener.
			private CommandListener listener = ContactPicker.this;
			
			public void run()
			{
				Vector names = new Vector();
				Vector phoneNumbers = new Vector();
				
				ContactList cl = null;
				try
				{
					// Open the contact list
					cl = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);

					// Enumerate contacts
					for (Enumeration e = cl.items(); e.hasMoreElements(); )
					{
						Contact c = (Contact)e.nextElement();
	
						// Make sure it has a phone number
						if (!cl.isSupportedField(Contact.TEL))
							continue;
						int numberCount = c.countValues(Contact.TEL);
						
						// Extract name
						String name = "";
						
						// Nickname?
						if (cl.isSupportedField(Contact.NICKNAME))
						{
							try
							{
								name = c.getString(Contact.NICKNAME, 0);
							}
							catch (Exception e2)
							{
							}
						}
						
						// If not, use formatted name
						if (name.length() == 0 && cl.isSupportedField(Contact.FORMATTED_NAME))
						{
							try
							{
								name = c.getString(Contact.FORMATTED_NAME, 0);
							}
							catch (Exception e2)
							{
							}
						}

						// If not, use organization
						if (name.length() == 0 && cl.isSupportedField(Contact.ORG))
						{
							try
							{
								name = c.getString(Contact.ORG, 0);
							}
							catch (Exception e2)
							{
							}
						}
	
						// Loop over all phone numbers and create an entry
						for (int i = 0; i < numberCount; i++)
						{
							// Get the phone number at the current index
							try
							{
								String number = c.getString(Contact.TEL, i);
								if (number.length() == 0)
									continue;
									
								// Place the detailed type of the phone number in the displayed name if there is a name
								String theName = name.length() == 0 ? number : name;
								// The type suffix is added only when a contact has several
								// numbers, with the first matching attribute winning.
								if (numberCount > 1)
								{
									int flags = c.getAttributes(Contact.TEL, i);
									if ((flags & Contact.ATTR_PREFERRED) != 0)
										theName += " (default)";
									else if ((flags & Contact.ATTR_SMS) != 0)
										theName += " (SMS)";
									else if ((flags & Contact.ATTR_MOBILE) != 0)
										theName += " (mobile)";
									else if ((flags & Contact.ATTR_HOME) != 0)
										theName += " (home)";
									else if ((flags & Contact.ATTR_FAX) != 0)
										theName += " (fax)";
									else if ((flags & Contact.ATTR_PAGER) != 0)
										theName += " (pager)";
									else if ((flags & Contact.ATTR_OTHER) != 0)
										theName += " (other)";
								}
								
								// Append to list
								names.addElement(theName);
								phoneNumbers.addElement(number);
							}
							catch (Exception e2)
							{
							}
						}
					}

					// Convert the vectors to arrays
					labels = StringUtil.toStringArray(names);
					values = StringUtil.toStringArray(phoneNumbers);
					
					// labels and values are sorted together so each index still pairs a name with
					// its number.
					StringUtil.sortPairs(labels, values);

					// Display
					contactList = new List(title, List.IMPLICIT, labels, null);
					if (Settings.customItemSupported)
						contactList.setSelectCommand(CommandRegistry.selectItemCommand);
					else
						contactList.addCommand(CommandRegistry.selectItemCommand);
					contactList.addCommand(CommandRegistry.backCommand);
					contactList.setCommandListener(listener);
					// When Back was pressed during the wait screen, the list is built but not
					// shown.
					if (!cancelled)
						navigator.display.setCurrent(contactList);
				}
				catch (Exception e)
				{
					Log.logException(e, false, "Error opening contact list");
					navigator.goBack();
					return;
				}
				finally
				{
					try
					{
						// When openPIMList failed, cl is null and the NullPointerException is
						// swallowed here.
						cl.close();
					}
					catch (Exception e2)
					{
					}
				}
			}
		});
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c == CommandRegistry.backCommand)
		{
			// If this is the wait screen, set flag to ignore thread when it finishes (since it may
			// be a modal text box, and we want to ignore results in that case)
			if (d == BaseScreen.detailForm)
				cancelled = true;
			navigator.goBack();
		}
		else if (c == List.SELECT_COMMAND || c == CommandRegistry.selectItemCommand)
		{
			int itemNo = contactList.getSelectedIndex();
			if (itemNo < 0)
				return;
			// values is indexed by list row, which relies on the list being built from the sorted
			// labels.
			textField.setString(values[itemNo]);
			navigator.goBack();
		}
	}
}
