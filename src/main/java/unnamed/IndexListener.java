/*
 * Callback for index selection and for index changes, passing the previous index.
 */
package unnamed;

public interface IndexListener
{
   public void onIndexSelected(int index);
   public void onIndexChanged(int oldIndex);
}
