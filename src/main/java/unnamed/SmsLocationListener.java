/*
 * Receives locations by SMS and acts on them. run opens or closes message connections according to
 * the active flag, while start and stop add or remove a push registration on a fixed port.
 * Incoming text or binary payloads are turned into a string. The sender is checked against the SMS
 * filter, and the string is parsed as either a $GPRMC sentence or free text holding an optional
 * quoted name followed by two numbers. Depending on settings, the point becomes a waypoint,
 * centers the map, or both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsLocationListener implements Task, MessageListener, TrackingEndpoints
{
   /**
    * Set by start and cleared by stop. While it is true, startListening opens the connections the
    * push registry knows about.
    */
   private boolean autoStart;
   /**
    * Open message connections with this object as listener; startListening fills it and
    * stopListening empties it.
    */
   private Vector connections;
   private boolean active;

   public SmsLocationListener()
   {
      this.connections = new Vector();
   }

   public void setActive(boolean status)
   {
      this.active = status;
   }

   /**
    * Prefers push connections that have messages waiting, and otherwise uses all registered ones.
    * Connections are tried one by one, so one failure does not stop the rest.
    */
   private void startListening()
   {
      // Listen for SMS messages being pushed by the system
      if (autoStart)
      {
         try
         {
            String[] connectionList = PushRegistry.listConnections(true);
            if (connectionList.length == 0) connectionList = PushRegistry.listConnections(false);
            for (int i = connectionList.length - 1; i >= 0; i--)
            {
               try
               {
                  MessageConnection mc = (MessageConnection) Connector.open(connectionList[i]);
                  mc.setMessageListener(this);
                  Log.logDebug("Started receiving SMS messages on " + connectionList[i]);
                  this.connections.addElement(mc);
               } catch (Exception e)
               {
                  Log.logException(e, false, "Error listening for auto-start messages");
               }
            }
         } catch (Exception e)
         {
            Log.logException(e, false, "Error listening for auto-start messages");
         }
      }

      // When nothing is open, whether because auto-start is off or every push connection failed,
      // the fixed port is opened directly.
      if (this.connections.size() == 0)
      {
         // Listen for SMS messages
         try
         {
            MessageConnection mc = (MessageConnection) Connector.open("sms://:4627");
            mc.setMessageListener(this);
            Log.logDebug("Started receiving SMS messages on sms://:4627");
            this.connections.addElement(mc);
         } catch (Exception e)
         {
            Log.logException(e, false, "Error listening for messages");
         }
      }
   }

   private void stopListening()
   {
      MessageConnection mc;
      // The listener is cleared before closing so no callbacks arrive for a closed connection. A
      // failed close is logged, and the entry is still removed.
      while (!connections.isEmpty())
      {
         mc = (MessageConnection) connections.firstElement();
         if (mc != null)
         {
            try
            {
               mc.setMessageListener(null);
               mc.close();
               mc = null;
            } catch (Exception e)
            {
               Log.logException(e, false, "Error closing message connection");
            }
            connections.removeElementAt(0);
         }
      }
   }

   /**
    * setActive must be called before run, since run only reads the flag to decide between opening
    * and closing connections.
    */
   public void run()
   {
      if (this.active)
      {
         startListening();
      } else
      {
         stopListening();
      }
   }

   /**
    * Registers only if the port is not already in the registry, passing the application's class
    * name and the SMS sender filter. autoStart becomes true even when registration throws.
    */
   public void start()
   {
      if (!this.autoStart)
      {
         // Register auto-start
         try
         {
            String[] cons = PushRegistry.listConnections(false);
            if (cons != null)
            {
               for (int i = 0; i < cons.length; i++)
               {
                  if (cons[i] != null && cons[i].equals("sms://:4627"))
                  {
                     this.autoStart = true;
                     break;
                  }
               }
            }

            if (!this.autoStart)
            {
               PushRegistry.registerConnection("sms://:4627", BaseScreen.midlet.midlet.getClass().getName(), Settings.smsFilter);
               Log.logDebug("Registered auto-start on SMS");
            }
         } catch (Exception e)
         {
            Log.logException(e, false, "Error registering SMS auto-start");
         }
         this.autoStart = true;
      }
   }

   public void stop()
   {
      if (this.autoStart)
      {
         try
         {
            if (PushRegistry.unregisterConnection("sms://:4627"))
            {
               Log.logDebug("Unregistered auto-start on SMS");
            } else
            {
               Log.logDebug("Could not unregister auto-start on SMS");
            }
         } catch (Exception e)
         {
            Log.logException(e, false, "Error unregistering SMS auto-start");
         }
         this.autoStart = false;
      }
   }

   /**
    * Message types other than text and binary are dropped after the sender is logged.
    */
   public void notifyIncomingMessage(MessageConnection conn)
   {
      Message msg = null;
      try
      {
         msg = conn.receive();
      } catch (Exception e)
      {
         Log.logException(e, false, "Error receiving message");
         return;
      }

      Log.logDebug("Received SMS from " + msg.getAddress());

      if (msg instanceof TextMessage)
      {
         final String coordinate = ((TextMessage) msg).getPayloadText();
         parseLocation(msg.getAddress(), coordinate);
      } else if (msg instanceof BinaryMessage)
      {
         String coordinate = StringUtil.bytesToString(((BinaryMessage) msg).getPayloadData());
         parseLocation(msg.getAddress(), coordinate);
      }
   }

   /**
    * For $GPRMC, the part after '*' is dropped and at least 12 comma fields are needed; latitude
    * comes from fields 3 and 4, and longitude from fields 5 and 6. Free text takes the first
    * quoted string as the name, and the first two runs of digits, '.', '+' or '-' as latitude then
    * longitude. For example, "Home" 52.37 4.89 gives name Home, lat 52.37 and lon 4.89.
    */
   private void parseLocation(String sender, String coordinate)
   {
      int i;
      String name = null, lat = null, lon = null;

      // Senders outside the filter of the SMS settings are ignored, as a push registration with
      // that filter would ignore them: '*' matches any characters and '?' one.
      String number = StringUtil.hostOf(sender);
      if (!matches(Settings.smsFilter, 0, number, 0))
      {
         Log.logDebug("SMS from " + number + " ignored by the sender filter");
         return;
      }

      coordinate = coordinate.trim();
      if (coordinate.startsWith("$GPRMC"))
      {
         String[] parts = StringUtil.split(StringUtil.split(coordinate, '*')[0], ',');
         if (parts.length < 12) return;
         if (parts[2].equals("V")) return; // 'V' = void, i.e., not valid
         lat = StringUtil.parseCoordinate(StringUtil.join(parts[3], parts[4]), 6);
         lon = StringUtil.parseCoordinate(StringUtil.join(parts[5], parts[6]), 6);
      } else
      {
         // Extract coordinate
         char[] str = coordinate.toCharArray();
         char ch;
         char[] buf = new char[str.length];
         int count = 0;
         String part;
         boolean quoted = false;
         for (i = 0; i < str.length; i++)
         {
            ch = str[i];
            if (ch == '"')
            {
               quoted = !quoted;
               if (!quoted && name == null)
               {
                  name = new String(buf, 0, count);
                  count = 0;
               }
            } else if ((quoted && name == null) || (ch >= '0' && ch <= '9') || ch == '.' || ch == '+' || ch == '-')
            {
               buf[count++] = ch;
            } else if (count > 0)
            {
               part = new String(buf, 0, count);
               count = 0;
               if (StringUtil.isNumber(part))
               {
                  if (lat == null)
                     lat = part;
                  else if (lon == null) lon = part;
               }
            }
         }
         // Picks up a number that runs to the end of the text. Text still inside an unclosed quote
         // that has not yet formed the name is left out.
         if (count > 0 && lon == null && (!quoted || name != null))
         {
            part = new String(buf, 0, count);
            if (StringUtil.isNumber(part))
            {
               lon = part;
            }
         }
      }

      // Without both numbers nothing happens.
      if (lat == null || lon == null)
      {
         return;
      }
      Log.logDebug("Location received over SMS, name=\"" + (name != null ? name : "(null)") + "\"");

      // GeoPoint takes longitude first; both values are parsed as fixed point with six decimals.
      GeoPoint pos = new GeoPoint(StringUtil.parseFixed(lon, 6), StringUtil.parseFixed(lat, 6));
      // Bit 2 adds a named waypoint and bit 1 centers the map; if only bit 2 is set, the map
      // overlays are refreshed without moving.
      if ((Settings.smsActions & 2) != 0 && name != null)
      {
         Rect vp = BaseScreen.midlet.mapView.view;
         Settings.waypoints.insertSorted(new LocationMessage(name, pos, vp.zoom, vp.layer));
         if ((Settings.smsActions & 1) == 0)
         {
            BaseScreen.midlet.updateOverlays(true, false);
         }
      }
      if ((Settings.smsActions & 1) != 0)
      {
         BaseScreen.midlet.mapView.moveTo(pos, true, false);
      }
   }

   /**
    * Recursive wildcard match. '*' either matches nothing (moving on in the filter) or consumes
    * one character of the number; '?' consumes exactly one. For example, "+31*" matches "+3161"
    * because '*' takes "61". An empty filter matches only an empty number.
    */
   private static boolean matches(String filter, int f, String number, int n)
   {
      if (f == filter.length())
         return n == number.length();
      char ch = filter.charAt(f);
      if (ch == '*')
         return matches(filter, f + 1, number, n) || (n < number.length() && matches(filter, f, number, n + 1));
      return n < number.length() && (ch == '?' || ch == number.charAt(n)) && matches(filter, f + 1, number, n + 1);
   }
}
