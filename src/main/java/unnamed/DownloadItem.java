/*
 * Implemented by screens that MapUpdateThread queues on Settings.mapLoader by their text.
 */
package unnamed;

public interface DownloadItem {
   String getText();

   void setData(byte[][] data);

   void reset();
}
