/*
 * A Runnable that a MapApp configures with a mode, an address, a payload and form fields before
 * running it.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public interface SmsSender extends Runnable
{
    public void configure(MapApp controller, int mode, String address,
        Object payload, TextField addressField, Form inputForm);
}
