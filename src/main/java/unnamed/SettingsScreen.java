package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class SettingsScreen extends BaseScreen implements TrackingEndpoints
{
	private ChoiceGroup optionsGroup;
	private TextField intervalField;
	
	public String getTitle()
	{
		return Localization.getMessage(416);
	}
	
	public BaseForm [] getPlaces()
	{
		return places;
	}
	
	public Image getIcon()
	{
		return BaseForm.getMarkerImage(35);
	}
	
	public void show()
	{
		// A single checkbox, so index 0 is the only option.
		optionsGroup = new ChoiceGroup(Localization.getMessage(416), Choice.MULTIPLE, new String [] {Localization.getMessage(59)}, new Image [1]);
		optionsGroup.setSelectedIndex(0, Settings.trackerUpdates);
		
		// The field allows at most 2 digits, and OK also checks the value against the 1..7 range.
		intervalField = new TextField(Localization.getMessage(419), Integer.toString(Settings.trackerInterval), 2, TextField.NUMERIC);

		screenForm = StringUtil.buildForm(screenForm, Localization.getMessage(416), new Item [] {optionsGroup, intervalField}, new Command [] {CommandRegistry.okCommand, CommandRegistry.cancelCommand}, this);
		midlet.pushCurrent(screenForm);
	}
	
	public void commandAction(Command cmd, Displayable s)
	{
		if (cmd == CommandRegistry.okCommand)
		{
			// Invalid input leaves both settings unchanged.
			if (!StringUtil.isInRange(intervalField, 1, 7, false))
			{
				midlet.showAlert(Localization.getMessage(478));
				return;
			}
			
			Settings.trackerUpdates = optionsGroup.isSelected(0);
			Settings.trackerInterval = Integer.parseInt(intervalField.getString());
			// The trackers start or stop their updates with the new settings.
			Settings.trackers.refresh();
			midlet.showMessage(Localization.getMessage(141), Localization.getMessage(142), true);
			
			// Startup step 1 runs again so that the new settings take effect.
			midlet.runStep(1);
		}
		else if (cmd == CommandRegistry.cancelCommand)
			midlet.goBack();
	}
}
