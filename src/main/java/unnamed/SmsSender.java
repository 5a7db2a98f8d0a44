package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Also a Runnable, so an implementation can be run on its own thread.
 */
public interface SmsSender extends Runnable
{
    public void configure(MapApp controller, int command, String address,
        Object source, TextField addressField, Form inputForm);
}
