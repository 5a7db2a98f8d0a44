package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Detail form with three text lines, pushed into the shared static items on each refresh.
 */
public class DetailsScreen extends BaseForm
{
	public String firstText;
	public String secondText;
	public String thirdText;
	
	public DetailsScreen()
	{
		super(4, "", 1, true);
		
		super.items = new Item [] {
			BaseForm.nameItem,
			BaseForm.firstItem,
			BaseForm.secondItem,
			BaseForm.thirdItem,
			BaseForm.spacerItem,
			BaseForm.footerItem,
			BaseForm.linkItem,
			BaseForm.closeItem,
			BaseForm.iconItem	
		};
		
		firstText = "";
		secondText = "";
		thirdText = "";
	}
	
	public void refreshItems()
	{
		super.refreshItems();
		BaseForm.firstItem.setText(firstText);
		BaseForm.secondItem.setText(secondText);
		BaseForm.thirdItem.setText(thirdText);
		// The texts are set before layout so that item sizes reflect the new content.
		layoutItems();
	}
}
