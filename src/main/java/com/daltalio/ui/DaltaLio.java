package com.daltalio.ui;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MapApp;
import unnamed.Settings;

public class DaltaLio extends MIDlet {
   private MapApp engine = new MapApp(this);

   public void startApp() throws MIDletStateChangeException {
      this.engine.start();
   }

   public void pauseApp() {
      this.engine.pause();
      this.notifyPaused();
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      try {
         // Shutdown runs only when save on exit is set and the destroy is conditional; its
         // failure is swallowed so notifyDestroyed always runs.
         if (Settings.saveOnExit && !unconditional) {
            this.engine.shutdown();
         }
      } catch (MIDletStateChangeException e) {
      }

      this.notifyDestroyed();
   }
}
