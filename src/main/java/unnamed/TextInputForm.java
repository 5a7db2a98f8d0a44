/*
 * Builds a form from inherited items under a localized title, and its refresh copies the text
 * field into textField before laying out again.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public class TextInputForm extends BaseForm
{
   public String text;

   public TextInputForm()
   {
      super(9, Localization.getMessage(447) + ' ' + Settings.appTitle, 34);
      this.items = new Item[]
      {
         nameItem, infoField, detailField, textField, labelField, hintField, statusField
      };
      text = "";
   }

   public void refreshItems()
   {
      super.refreshItems();

      // text starts as an empty string, so the field is never set to null by this class.
      textField.setText(text);
      layoutItems();
   }
}
