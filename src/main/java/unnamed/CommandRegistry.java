package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Global commands shared by every screen. initCommands must run before any screen uses them, or
 * the fields stay null.
 */
public class CommandRegistry extends Localization
{
	public static Command cancelCommand; 
	public static Command backCommand;
	public static Command infoCommand;
	public static Command settingsCommand;
	public static Command startCommand;
	public static Command searchCommand;
	public static Command exportCommand;
	public static Command importCommand;
	public static Command openCommand;
	public static Command sendCommand;
	public static Command activateCommand;
	public static Command addCommand;
	public static Command editCommand;
	public static Command deleteCommand;
	public static Command copyCommand;
	public static Command okCommand;
	public static Command addAtCommand;
	public static Command resetCommand;
	public static Command renameCommand;
	public static Command moveUpCommand;
	public static Command moveDownCommand;
	public static Command shareCommand;
	public static Command gotoCommand;
	public static Command mapCommand;
	public static Command zoomInCommand;
	public static Command zoomOutCommand;
	public static Command helpCommand;	
	public static Command sortCommand;
	public static Command filterCommand;
	public static Command selectAllCommand;
	public static Command clearCommand;
	public static Command aboutCommand;
	public static Command exitCommand;
	public static Command refreshCommand;
	public static Command saveAsCommand;
	public static Command loadCommand;
	public static Command uploadCommand;
	public static Command downloadCommand;
	public static Command connectCommand;
	public static Command disconnectCommand;

	/**
	 * The lower the priority number, the earlier a command appears within its type. The 2001+
	 * values push the transfer commands to the end.
	 */
	public static void initCommands()
	{
		// Cancel and Back are both BACK type; their priorities 100 and 101 decide which one the
		// device binds to its back key.
		cancelCommand = new Command(Localization.getMessage(350), Command.BACK, 100);
		backCommand = new Command(Localization.getMessage(351), Command.BACK, 101);
		infoCommand = new Command(Localization.getMessage(352), Command.OK, 2);
		settingsCommand = new Command(Localization.getMessage(353), Command.ITEM, 3);
		startCommand = new Command(Localization.getMessage(180), Command.SCREEN, 4);
		renameCommand = new Command(Localization.getMessage(252), Command.SCREEN, 5);
		aboutCommand = new Command(Localization.getMessage(80), Command.SCREEN, 6);
		// searchCommand is declared with EXIT type, so the device may place it where an exit
		// command normally goes.
		searchCommand = new Command(Localization.getMessage(365), Command.EXIT, 7);
		exportCommand = new Command(Localization.getMessage(366), Command.SCREEN, 8);
		importCommand = new Command(Localization.getMessage(367), Command.SCREEN, 9);
		openCommand = new Command(Localization.getMessage(368), Command.SCREEN, 10);
		sendCommand = new Command(Localization.getMessage(369), Command.SCREEN, 11);
		activateCommand = new Command(Localization.getMessage(370), Command.SCREEN, 12);
		
		selectAllCommand = new Command(Localization.getMessage(386), Command.SCREEN, 13);
		exitCommand = new Command(Localization.getMessage(387), Command.SCREEN, 14);
		addCommand = new Command(Localization.getMessage(371), Command.SCREEN, 15);
		
		clearCommand = new Command(Localization.getMessage(385), Command.SCREEN, 16);
		editCommand = new Command(Localization.getMessage(372), Command.SCREEN, 17);
		deleteCommand = new Command(Localization.getMessage(373), Command.SCREEN, 18);
		copyCommand = new Command(Localization.getMessage(374), Command.SCREEN, 19);
		addAtCommand = new Command(Localization.getMessage(376), Command.SCREEN, 20);
		// The reset command has priority 35, placing it after the zoom commands even though it is
		// created earlier.
		resetCommand = new Command(Localization.getMessage(489), Command.SCREEN, 35);
		
		moveUpCommand = new Command(Localization.getMessage(377), Command.SCREEN, 21);
		moveDownCommand = new Command(Localization.getMessage(378), Command.SCREEN, 22);
		
		shareCommand = new Command(Localization.getMessage(379), Command.SCREEN, 23);
		gotoCommand = new Command(Localization.getMessage(380), Command.SCREEN, 24);
		mapCommand = new Command(Localization.getMessage(381), Command.SCREEN, 25);	
		
		zoomInCommand = new Command(Localization.getMessage(442), Command.SCREEN, 33);
		zoomOutCommand = new Command(Localization.getMessage(443), Command.SCREEN, 34);

		helpCommand = new Command(Localization.getMessage(382), Command.SCREEN, 26);
		sortCommand = new Command(Localization.getMessage(383), Command.SCREEN, 27);
		filterCommand = new Command(Localization.getMessage(384), Command.SCREEN, 28);
		
		refreshCommand = new Command(Localization.getMessage(388), Command.SCREEN, 29);
		saveAsCommand = new Command(Localization.getMessage(389), Command.SCREEN, 30);
		// OK has SCREEN type, not OK type, so it sorts with the other screen commands at priority
		// 31.
		okCommand = new Command(Localization.getMessage(375), Command.SCREEN, 31);
		loadCommand = new Command(Localization.getMessage(390), Command.SCREEN, 32);
		
		uploadCommand = new Command(Localization.getMessage(396), Command.SCREEN, 2001);
		downloadCommand = new Command(Localization.getMessage(397), Command.SCREEN, 2002);
		connectCommand = new Command(Localization.getMessage(398), Command.SCREEN, 2003);
		disconnectCommand = new Command(Localization.getMessage(399), Command.SCREEN, 2004);

	}

}
