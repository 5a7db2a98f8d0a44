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
	public static Command selectItemCommand;
	public static Command menuCommand;
	public static Command exitCommand;
	public static Command callCommand;
	public static Command selectPlaceCommand;
	public static Command openCommand;
	public static Command sendCommand;
	public static Command detailsCommand;
	public static Command addCommand;
	public static Command editCommand;
	public static Command deleteCommand;
	public static Command setStartCommand;
	public static Command okCommand;
	public static Command addAtCommand;
	public static Command sendBySmsCommand;
	public static Command searchCommand;
	public static Command addFavoriteCommand;
	public static Command removeFavoriteCommand;
	public static Command browseCommand;
	public static Command gotoCommand;
	public static Command mapCommand;
	public static Command sendLocationCommand;
	public static Command zoomOutCommand;
	public static Command helpCommand;	
	public static Command sortCommand;
	public static Command filterCommand;
	public static Command selectAllCommand;
	public static Command checkAllCommand;
	public static Command sendSmsCommand;
	public static Command contactsCommand;
	public static Command clearLogsCommand;
	public static Command downloadUpdateCommand;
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
		selectItemCommand = new Command(Localization.getMessage(353), Command.ITEM, 3);
		menuCommand = new Command(Localization.getMessage(180), Command.SCREEN, 4);
		searchCommand = new Command(Localization.getMessage(252), Command.SCREEN, 5);
		sendSmsCommand = new Command(Localization.getMessage(80), Command.SCREEN, 6);
		exitCommand = new Command(Localization.getMessage(365), Command.EXIT, 7);
		callCommand = new Command(Localization.getMessage(366), Command.SCREEN, 8);
		selectPlaceCommand = new Command(Localization.getMessage(367), Command.SCREEN, 9);
		openCommand = new Command(Localization.getMessage(368), Command.SCREEN, 10);
		sendCommand = new Command(Localization.getMessage(369), Command.SCREEN, 11);
		detailsCommand = new Command(Localization.getMessage(370), Command.SCREEN, 12);
		
		selectAllCommand = new Command(Localization.getMessage(386), Command.SCREEN, 13);
		contactsCommand = new Command(Localization.getMessage(387), Command.SCREEN, 14);
		addCommand = new Command(Localization.getMessage(371), Command.SCREEN, 15);
		
		checkAllCommand = new Command(Localization.getMessage(385), Command.SCREEN, 16);
		editCommand = new Command(Localization.getMessage(372), Command.SCREEN, 17);
		deleteCommand = new Command(Localization.getMessage(373), Command.SCREEN, 18);
		setStartCommand = new Command(Localization.getMessage(374), Command.SCREEN, 19);
		addAtCommand = new Command(Localization.getMessage(376), Command.SCREEN, 20);
		// The send-by-SMS command has priority 35, placing it after the zoom commands even though it
		// is created earlier.
		sendBySmsCommand = new Command(Localization.getMessage(489), Command.SCREEN, 35);
		
		addFavoriteCommand = new Command(Localization.getMessage(377), Command.SCREEN, 21);
		removeFavoriteCommand = new Command(Localization.getMessage(378), Command.SCREEN, 22);
		
		browseCommand = new Command(Localization.getMessage(379), Command.SCREEN, 23);
		gotoCommand = new Command(Localization.getMessage(380), Command.SCREEN, 24);
		mapCommand = new Command(Localization.getMessage(381), Command.SCREEN, 25);	
		
		sendLocationCommand = new Command(Localization.getMessage(442), Command.SCREEN, 33);
		zoomOutCommand = new Command(Localization.getMessage(443), Command.SCREEN, 34);

		helpCommand = new Command(Localization.getMessage(382), Command.SCREEN, 26);
		sortCommand = new Command(Localization.getMessage(383), Command.SCREEN, 27);
		filterCommand = new Command(Localization.getMessage(384), Command.SCREEN, 28);
		
		clearLogsCommand = new Command(Localization.getMessage(388), Command.SCREEN, 29);
		downloadUpdateCommand = new Command(Localization.getMessage(389), Command.SCREEN, 30);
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
