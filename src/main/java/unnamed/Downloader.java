/*
 * Runs a background thread that takes queued work and fetches it over HTTP, either directly
 * through HttpConnection or through a ProxyConnection when a proxy setting is present. A work item
 * is either a DownloadItem or a plain URL string. enqueue and enqueueUrl add items under this
 * object's monitor and notify it. run waits on the same monitor, removes the first item, marks it
 * as current and downloads it outside the lock. Results go to the item's setData or to the
 * listener. Cookies and the byte and request counters are static, so every Downloader instance
 * shares them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

public class Downloader extends Thread implements TrackingEndpoints
{
   /**
    * Guarded by this object's monitor: enqueue, enqueueUrl, clearQueue and the removal in run all
    * hold it.
    */
   public RequestQueue queue = new RequestQueue();
   /**
    * Set by shutdown and read through the synchronized isStopped, so the run loop sees the change
    * once the monitor is released.
    */
   public boolean stopped;
   public Setting proxy;
   public String currentUrl;
   /**
    * The item being downloaded, or null between items. enqueue compares new items against it so
    * the one in progress is not queued again.
    */
   public Object current;
   /**
    * Receives the results of plain-string items; DownloadItem results go to the item itself.
    */
   public PendingStore listener;
   /**
    * Supplies the bytes of CacheEntry parts while its disabled flag is off.
    */
   public CacheStore loader;
   /**
    * Each entry is "host cookie": the lowercased host, one space, then the name=value text.
    * addCookies matches on the part before the space, and removeCookies matches on the "host "
    * prefix.
    */
   private static Vector cookies = new Vector();
   /**
    * Running totals across all instances; requestCount grows before each request is sent, so
    * failed requests are counted too.
    */
   public static int totalBytesDownloaded, totalBytesUploaded, requestCount;
   /**
    * True while parts of an item are being fetched; the canvas is repainted on every change of
    * this flag.
    */
   public boolean busy;
   public static Canvas canvas;

   public Downloader(Setting proxy)
   {
      this.proxy = proxy;
   }

   /**
    * Loops until shutdown. Waiting and dequeuing happen under the monitor, but the network work
    * happens after it is released, so enqueue and shutdown are never blocked by a slow download.
    */
   public void run()
   {
      Object item = null;
      try
      {
         while (!isStopped())
         {
            synchronized (this)
            {
               // A notify from enqueue or shutdown wakes the thread, and removeFirst() may still
               // return null, which is handled below. A shutdown before the wait skips it.
               if (queue.isEmpty() && !stopped)
               {
                  try
                  {
                     wait();
                  } catch (InterruptedException e)
                  {
                  }
               }

               item = queue.removeFirst();
               if (item != null)
               {
                  // Only DownloadItem objects and strings are ever added by enqueue and
                  // enqueueUrl, so the cast covers every other case.
                  this.currentUrl = item instanceof DownloadItem ? ((DownloadItem) item).getText() : (String) item;
                  this.current = item;
               } else
               {
                  this.currentUrl = null;
                  this.current = null;
               }
            }

            if (item != null)
            {
               try
               {
                  // A failure on one item is logged and the loop moves on to the next item.
                  download(item);
               } catch (Exception e)
               {
                  Log.logException(e, false, "Exception while downloading");
               }

               this.currentUrl = null;
               this.current = null;
            }
         }
      } catch (Exception e)
      {
         // Only an exception escaping the loop itself ends the thread; after that, nothing drains
         // the queue.
         Log.logException(e, true, "Exception while downloading");
         this.currentUrl = null;
         this.current = null;
      }
   }

   /**
    * A URL may hold several parts separated by '|'. Each part is fetched into its own slot of
    * data, and the whole array is delivered at the end, so "a|b" yields data[0] for a and data[1]
    * for b.
    */
   public void download(Object item)
   {
      byte[][] data = null;
      String url = null;
      // errors is -1 outside the part loop and 0 inside it, which tells the catch block whether
      // the failure happened while parts were being fetched. i is the index of the part being
      // fetched when the failure happened.
      int i = 0, errors = -1;
      boolean loadCached = false, cache = false;
      try
      {
         if (item instanceof DownloadItem)
         {
            cache = item instanceof CacheEntry;
            // A cache entry is read from the loader while the loader is not disabled; if that read
            // fails, the entry's network URL is used instead.
            if (cache && loader != null && !loader.disabled)
            {
               loadCached = true;
               url = ((CacheEntry) item).getCacheUrl();
            } else
            {
               url = ((DownloadItem) item).getText();
            }
         } else if (item instanceof String)
         {
            url = (String) item;
         }

         if (url == null)
         {
            Log.logDebug("URL is null, not downloading anything.");
            return;
         }

         String[] part = StringUtil.split(url, '|');
         data = new byte[part.length][];
         // From here until the reset after the loop, a failure counts as a partial download.
         errors = 0;
         for (i = 0; i < part.length; i++)
         {
            // An empty part, as in "a||b", aborts the item with i at that part's index.
            if (part[i].length() == 0) throw new Exception("Empty URL");
            if (loadCached)
            {
               try
               {
                  data[i] = loader.readTile(part[i]);
                  continue;
               } catch (Exception e)
               {
                  Log.logException(e, false, "Error loading file");
                  url = ((DownloadItem) item).getText();
                  // The network URL replaces the cached one, and downloading continues at the same
                  // index with loadCached now off; data gets one slot per network part.
                  part = StringUtil.split(url, '|');
                  data = new byte[part.length][];
                  loadCached = false;
               }
            }

            // Offline mode stops only network fetches of cache entries; a part already read from
            // the loader has continued above.
            if (Settings.offline && cache)
            {
               throw new Exception("Working offline");
            }

            // busy is set once, when the first network fetch starts, and cleared after the loop or
            // in the catch block.
            if (!busy)
            {
               busy = true;
               if (canvas != null) canvas.repaint();
            }

            // A FormData item is sent whole so its method, body and cookies are used; the split
            // parts decide only how many times it is sent.
            if (item instanceof FormData)
            {
               if (proxy == null)
               {
                  data[i] = downloadHttp(item);
               } else
               {
                  data[i] = downloadViaProxy(item, proxy);
               }
            } else
            {
               if (proxy == null)
               {

                  data[i] = downloadHttp(part[i]);
               } else
               {
                  data[i] = downloadViaProxy(part[i], proxy);
               }
            }
         }
         // Reset before delivery, so an exception thrown by setData or store lands in the
         // reset/remove branch instead of being treated as partial data.
         errors = -1;
         busy = false;
         if (canvas != null) canvas.repaint();
         if (item instanceof DownloadItem)
         {
            ((DownloadItem) item).setData(data);
         } else if (listener != null)
         {
            listener.store(url, data);
         }
      } catch (Exception e)
      {
         busy = false;
         if (canvas != null) canvas.repaint();
         Log.logException(e, false, "Error downloading");
         // Partial data is delivered only if at least one part came before the failing one. For
         // example, "a|b|c" failing on b gives i=1, so the array is delivered with data[0] filled
         // and data[1] and data[2] null. A failure on the first part resets the item instead.
         if (errors != -1 && i != 0 && data != null)
         {
            if (item instanceof DownloadItem)
            {
               ((DownloadItem) item).setData(data);
            } else if (listener != null)
            {
               listener.store(url, data);
            }
         } else
         {
            if (item instanceof DownloadItem)
            {
               ((DownloadItem) item).reset();
            } else if (listener != null)
            {
               listener.remove(url);
            }
         }
      }

      if (canvas != null) canvas.repaint();
   }

   /**
    * Sends one request and returns the whole response body. The steps run in order: open, set
    * headers, count the request, write any body, check the status, store cookies, then read the
    * response.
    */
   public static byte[] downloadHttp(Object item) throws Exception
   {
      String url = item instanceof String ? (String) item : ((FormData) item).getText();
      if (item instanceof String)
         Log.logDebug("Downloading " + url);
      else
         Log.logDebug("Uploading " + url);

      HttpConnection hc = null;
      InputStream is = null;
      OutputStream os = null;
      try
      {
         // A '$' in the stored URL becomes '|', because '|' itself separates URLs; the proxyPreset
         // suffix is appended to every request.
         hc = (HttpConnection) Connector.open(StringUtil.replace(url, "$", "|") + Settings.proxyPreset);
         // FormData supplies its own method; plain URLs are always fetched with GET.
         hc.setRequestMethod(item instanceof FormData ? ((FormData) item).getMethod() : HttpConnection.GET);

         // Include referer for this host
         if (url.startsWith("http://journeys.example"))
         {
            hc.setRequestProperty("Referer", "http://journeys.example");
         }

         // Spoof user-agent
         if (Settings.userAgentEnabled)
         {
            hc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
            hc.setRequestProperty("Profile", "nds.nokia.com/uaprof/N6600r100.xml");
            hc.setRequestProperty("X-WAP-Profile", "nds.nokia.com/uaprof/N6600r100.xml");
         }

         // Catch the carrier's adaptation attempts before they happen (using this header)
         hc.setRequestProperty("Cache-Control", "No-Transform");

         // set request properties
         byte[] data = null;
         if (item instanceof FormData)
         {
            FormData fd = (FormData) item;
            hc.setRequestProperty("Content-Type", fd.getContentType());
            data = fd.getBody();
            // The length header comes from the body array, which is written unchanged further
            // down.
            hc.setRequestProperty("Content-Length", Integer.toString(data.length));

            // Cookies are sent only for form data with useCookies set, and only cookies stored for a
            // matching domain.
            if (fd.useCookies) addCookies(hc, url);
         }
         requestCount++;

         // write the data
         if (item instanceof FormData)
         {
            os = hc.openOutputStream();
            os.write(data);
            os.flush();
            Log.logDebug("Uploaded " + data.length + " bytes");
            totalBytesUploaded += data.length;
         } else // Optionally open an empty request body
         {
            // The output stream for a plain request is opened and flushed with no bytes, and only
            // when this setting is on.
            if (Settings.sendEmptyBody)
            {
               os = hc.openOutputStream();
               os.flush();
            }
         }

         // Any status of 400 or above aborts with the same message text. For example, 500 gives
         // "Not Found (error code 500)". download catches it.
         if (hc.getResponseCode() >= HttpConnection.HTTP_BAD_REQUEST)
         {
            throw new Exception("Not Found (error code " + hc.getResponseCode() + ")");
         }

         // Store cookies from the response when requested
         if (item instanceof FormData && ((FormData) item).useCookies)
         {

            storeCookies(hc);
         }

         // Get a input stream to read the data from
         is = hc.openInputStream();

         // HttpConnection.getLength returns -1 when the server gives no length, which selects the
         // byte-by-byte branch below.
         int length = (int) hc.getLength();

         // If response length is unknown, read byte by byte
         if (length <= 0)
         {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            length = 0;
            while (true)
            {
               int num = is.read();
               if (num == -1) break;
               else
               {
                  bs.write(num);
                  length++;
               }
            }
            totalBytesDownloaded += length;
            data = bs.toByteArray();
            bs.close();
         } else
         {
            data = new byte[length];
            int off = 0, num = 0;
            // Stops when the buffer is full or read returns -1. A read of 0 simply repeats. If the
            // stream ends early, the array keeps its declared size with zero bytes at the end, and
            // only off is added to the total. For example, a declared 1000 with 600 received adds
            // 600 to the total.
            while (off != length && num != -1)
            {
               num = is.read(data, off, length - off);
               if (num > 0) off += num;
            }
            totalBytesDownloaded += off;
         }
         Log.logDebug("Downloaded " + length + " bytes");
         return data;
      } finally
      {
         // Each close has its own try, so a failing close neither hides the returned data nor
         // replaces an exception already in flight.
         if (is != null) try
         {
            is.close();
         } catch (IOException e)
         {
         }
         if (os != null) try
         {
            os.close();
         } catch (IOException e)
         {
         }
         if (hc != null) try
         {
            hc.close();
         } catch (IOException e)
         {
         }
      }
   }

   private static void addCookies(Object hc, String url) throws Exception
   {
      String address = StringUtil.hostOf(url);
      boolean found = false;
      StringBuffer all = new StringBuffer();
      String cookie;
      int space, count = cookies.size();

      for (int i = 0; i < count; i++)
      {
         cookie = (String) cookies.elementAt(i);

         // Get domain
         space = cookie.indexOf(' ');
         if (address.endsWith(cookie.substring(0, space)))
         {
            found = true;
            all.append(cookie.substring(space + 1));
            all.append("; ");
         }
      }
      // With no match, no Cookie header is set at all.
      if (!found) return;

      if (hc instanceof HttpConnection)
      {
         ((HttpConnection) hc).setRequestProperty("Cookie", all.toString());
      } else
      {
         ((ProxyConnection) hc).addHeader("Cookie", all.toString());
      }
   }

   /**
    * Walks the header fields by index until the key is null. The match on "set-cookie" ignores
    * case, and each value is cut at its first ';' to drop attributes. For example, "id=7; path=/"
    * becomes "host id=7". Entries are always appended, so a cookie received twice is stored twice.
    */
   private static void storeCookies(HttpConnection hc) throws Exception
   {
      String host = hc.getHost();
      if (host == null) return;

      String key, value, cookie;
      int i = 0;
      while (true)
      {
         key = hc.getHeaderFieldKey(i);
         if (key == null) break;
         value = hc.getHeaderField(i);
         if (key.toLowerCase().equals("set-cookie"))
         {
            int semicolon = value.indexOf(';');
            cookie = semicolon >= 0 ? value.substring(0, semicolon) : value;
            cookies.addElement(host.toLowerCase() + ' ' + cookie);
         }
         i++;
      }

   }

   /**
    * A null host clears every cookie. Otherwise, entries whose stored host is exactly host are
    * dropped by building a new Vector that replaces the old one.
    */
   public static void removeCookies(String host)
   {
      if (host == null)
      {
         cookies.removeAllElements();
      } else
      {
         int i, count = cookies.size();
         Vector v = new Vector();
         String cookie;
         for (i = 0; i < count; i++)
         {
            cookie = (String) cookies.elementAt(i);
            if (!cookie.startsWith(host + ' ')) v.addElement(cookie);
         }
         cookies = v;
      }
   }

   private static void storeProxyCookies(ProxyConnection hc) throws Exception
   {
      String host = hc.getHost();
      if (host == null) return;

      Vector headers = hc.getCookies();
      int i, count = headers.size();
      String header, value, cookie;
      // Every header returned by getCookies is stored as a cookie, with text up to the first ':'
      // cut off.
      for (i = 0; i < count; i++)
      {
         header = (String) headers.elementAt(i);
         // When there is no ':', indexOf gives -1, so the whole header is kept.
         value = header.substring(header.indexOf(':') + 1);
         value = value.trim();
         int semicolon = value.indexOf(';');
         cookie = semicolon >= 0 ? value.substring(0, semicolon) : value;
         cookies.addElement(host.toLowerCase() + ' ' + cookie);
      }
   }

   /**
    * Does the same work as downloadHttp through a ProxyConnection. Headers and body must be set
    * before sendRequest, and the response is copied one byte at a time into a buffer.
    */
   public static byte[] downloadViaProxy(Object item, Setting proxy) throws Exception
   {
      String url = item instanceof String ? (String) item : ((FormData) item).getText();
      if (item instanceof String)
         Log.logDebug("Downloading " + url + " using proxy");
      else
         Log.logDebug("Uploading " + url + " using proxy");

      ProxyConnection hc = null;
      InputStream is;
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      try
      {
         requestCount++;
         hc = new ProxyConnection(proxy);

         // Write the POST data
         if (item instanceof FormData)
         {
            FormData fd = (FormData) item;
            hc.addHeader("Content-Type", fd.getContentType());
            byte[] data = fd.getBody();
            hc.addHeader("Content-Length", Integer.toString(data.length));
            // The body is handed over before sendRequest(), which receives the URL and method.
            hc.setBody(data);

            if (fd.useCookies) addCookies(hc, url);
         }
         // Open the connection
         hc.sendRequest(StringUtil.replace(url, "$", "|") + Settings.proxyPreset, (item instanceof FormData ? ((FormData) item).getMethod() : HttpConnection.GET));
         is = hc.getInputStream();
         // Same status rule as downloadHttp: any code of 400 or above aborts.
         if (hc.getResponseCode() >= HttpConnection.HTTP_BAD_REQUEST) throw new Exception("Not Found (Error code " + hc.getResponseCode() + ")");

         // Store cookies from the response when requested
         if (item instanceof FormData && ((FormData) item).useCookies)
         {
            storeProxyCookies(hc);
         }

         // A length of 0 or less is treated as unknown, and the stream is read to its end.
         int length = hc.getContentLength(), num;
         if (length <= 0)
         {
            length = 0;
            while ((num = is.read()) != -1)
            {
               bs.write(num);
               length++;
            }
         } else
         {
            // With a known length, at most that many bytes are read; an early end of stream ends
            // the data there, and only the bytes read are counted.
            for (int i = 0; i < length && (num = is.read()) != -1; i++)
            {
               bs.write(num);
            }
            length = bs.size();
         }
         totalBytesDownloaded += length;
         Log.logDebug("Downloaded " + length + " bytes");
         return bs.toByteArray();
      } finally
      {
         if (bs != null) try
         {
            bs.close();
         } catch (IOException e)
         {
         }
         if (hc != null) try
         {
            hc.close();
         } catch (IOException e)
         {
         }
      }
   }

   /**
    * download reads proxy again for every part, so a change takes effect from the next part
    * fetched.
    */
   public synchronized void setProxy(Setting value)
   {
      this.proxy = value;
   }

   public synchronized boolean isStopped()
   {
      return this.stopped;
   }

   /**
    * Clears pending work, then sets the flag and wakes a waiting run. An item already being
    * downloaded finishes first, and the loop ends at its next isStopped check.
    */
   public synchronized void shutdown()
   {
      clearQueue();
      this.stopped = true;
      notify();
   }

   public synchronized void clearQueue()
   {
      queue.clear();
   }

   /**
    * Skips the item if it equals the one being downloaded (only when its text is non-null) or if
    * an equal item is already queued. notify wakes run if it is waiting.
    */
   public synchronized void enqueue(DownloadItem item)
   {
      String url = item.getText();
      if (url != null && item.equals(this.current))
      {
         return;
      }

      // Has this item been queued before? If so, don't queue again
      if (queue.find(item) != null) return;

      Log.logDebug("Enqueuing " + (url != null ? url : "(null)"));
      queue.add(item);
      this.notify();
   }

   /**
    * Unlike enqueue, this does not search the queue, so the same URL can sit in it more than once.
    */
   public synchronized void enqueueUrl(String url)
   {
      if (url.equals(this.current)) return;
      Log.logDebug("Enqueuing " + (url != null ? url : "(null)"));
      queue.add(url);
      this.notify();
   }
}
