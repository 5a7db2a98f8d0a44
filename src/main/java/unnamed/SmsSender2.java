/*
 * Sends one SMS, with its settings given by configure and the send done in run on whatever thread
 * runs it. The mode chooses the address and the text: a negative mode sends the payload string as
 * plain text, mode 0 sends to port 4627, and mode 1 builds labelled lines. On success or failure
 * it reports to the owner with showMessageAndReturn, and it always closes the connection.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender2 extends Localization implements SmsSender
{
	private MapApp owner;
	/**
	 * Negative: plain text message
	 * 0: message sent to port 4627
	 * 1: message with subject and body
	 */
	private int mode;
	private String phone;
	/**
	 * For a negative mode:
	 * Text Body
	 * Otherwise:
	 * [first, second, optional name]
	 */
	private Object payload;
	private TextField inputField;
	private Form form;

	public void configure(MapApp owner, int mode, String phone, Object payload, TextField inputField, Form form)
	{
		this.owner = owner;
		this.mode = mode;
		this.phone = phone;
		this.payload = payload;
		this.inputField = inputField;
		this.form = form;
	}
	
	public void run()
	{
		String address = "sms://" + phone;
		if (mode == 0)
		{
			// Only mode 0 targets a port; the other modes go to the plain number.
			address += ":4627";
		}
		Log.logDebug("Sending SMS to " + address);
		MessageConnection smsconn = null;
		try
		{
			smsconn = (MessageConnection)Connector.open(address);
			TextMessage txtmessage = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
			if (mode < 0)
			{
				txtmessage.setPayloadText(getMessage(124) + " " + (String)payload);
				smsconn.send(txtmessage);
				// The input field is cleared only after a successful send.
				inputField.setString("");
				owner.showMessageAndReturn(getMessage(80), getMessage(122) + " " + phone + ".", form);
			}
			else
			{
				String[] fields = (String[])payload;
				String text = new String();
				if (mode == 0)
				{
					// With fields {"12","34","Home"} this gives 12 34 "Home"; the name is added
					// only when a third non-null field exists.
					text = fields[0] + " " + fields[1];
					if (fields.length >= 3 && fields[2] != null)
						text += " \"" + fields[2] + '"';
				}
				else if (mode == 1)
				{
					// Mode 1 puts the optional name first, then each field on its own labelled
					// line; any other positive mode sends empty text.
					if (fields.length >= 3 && fields[2] != null)
						text += "Name: \"" + fields[2] + "\" ";
					text += getMessage(18) + " " + fields[0] + '\n';
					text += getMessage(19) + " " + fields[1] + '\n';
				}
				txtmessage.setPayloadText(text);
				smsconn.send(txtmessage);
				// A null return target is passed here, while the failure path returns to form.
				owner.showMessageAndReturn(getMessage(277), getMessage(486) + " " + phone + ".", null);
			}
		}
		catch (Exception ex)
		{
			Log.logException(ex, false, "Error sending SMS");
			if (mode < 0)
				owner.showMessageAndReturn(getMessage(80), getMessage(123), form);
			else
				owner.showMessageAndReturn(getMessage(277), getMessage(487), form);
		}
		finally
		{
			if (smsconn != null)
			{
				try
				{
					smsconn.close();
				}
				catch (Exception ex)
				{
					//Exceptions should not happen during cleanup.
				}
			}
		}
	}
}
