/*
 * A thread that batches update requests for a fixed set of screens. requestUpdate marks work as
 * pending and wakes the loop. Unless the request is forced, the loop then waits 3 seconds of quiet
 * and starts the wait again if a notify arrives sooner. Each loaded screen then has its update
 * thread woken and is queued on Settings.mapLoader when its text is new or changed, or when the
 * screen is ready.
 */
package unnamed;

public class MapUpdateThread extends Thread {
   private boolean stopped;
   private boolean pending;
   private boolean forced;
   private BaseScreen[] sources;
   /**
    * lastSent[i] is the text last queued for sources[i].
    */
   private String[] lastSent;

   public MapUpdateThread(BaseScreen[] sources) {
      this.lastSent = new String[sources.length];
      this.sources = sources;
   }

   public void run() {
      while(!this.stopped) {
         while(!this.stopped && !this.pending) {
            try {
               synchronized(this) {
                  if (!this.stopped && !this.pending) this.wait();
               }
            } catch (InterruptedException e) {
            }
         }

         if (this.stopped) {
            return;
         }

         try {
            if (!this.forced) {
               // wait for the requests to settle; a new request restarts the wait
               long t0 = System.currentTimeMillis();
               synchronized(this) {
                  this.wait(3000L);
               }

               if (System.currentTimeMillis() - t0 < 3000L) {
                  continue;
               }
            }

            // Cleared before the sources are read, so a request made while they are reloaded
            // starts another pass.
            this.pending = false;
            for(int i = 0; i < this.sources.length; ++i) {
               BaseScreen ds = this.sources[i];
               if (ds.loaded) {
                  try {
                     // A failing wake is ignored so the other sources are still processed.
                     ds.updateThread.wake();
                  } catch (Exception e) {
                  }

                  String text = ((DownloadItem)ds).getText();
                  // Queued when nothing was sent yet, when the screen is ready, or when its text
                  // changed; null text is never queued.
                  if (text != null && (this.lastSent[i] == null || ds.ready || !this.lastSent[i].equals(text))) {
                     this.lastSent[i] = text;
                     Settings.mapLoader.enqueue((DownloadItem)ds);
                  }
               }
            }
         } catch (InterruptedException e) {
         }
      }

   }

   public synchronized void requestUpdate(boolean force) {
      this.forced = force;
      this.pending = true;
      this.notify();
   }

   public synchronized void requestStop() {
      this.stopped = true;
      this.notify();
   }
}
