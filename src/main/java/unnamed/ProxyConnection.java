/*
 * Speaks HTTP/1.0 to a proxy over a raw socket that the constructor opens. Callers add headers and
 * a body, then call sendRequest once. It writes the request line with the absolute URL, the
 * headers and the body, then reads the status line and headers. The body is left unread on
 * getInputStream, and close releases both streams and the socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Opens a connection through a gateway using the HTTP proxy protocol.
 */
public class ProxyConnection
{

    private StreamConnection connection;

    private Setting proxy;

    private String host;

    private int responseCode;

    private int contentLength;

    private String contentType;

    private InputStream input;

    private OutputStream output;

    private Vector cookies;

    private String extraHeaders;

    private byte[] body;


    /**
     * Opens a raw socket to the gateway.
     */
    public ProxyConnection(Setting proxy) throws IOException
    {
	this.proxy = proxy;
	extraHeaders = "";
	connection = (StreamConnection) Connector.open("socket://"
	    + proxy.host + ':' + proxy.port);
    }


    public void addHeader(String name, String value)
    {
	// Each header ends with CRLF, and they are all written just before the blank line that ends
	// the request, so they must be added before sendRequest.
	extraHeaders += name + ": " + value + "\r\n";
    }


    public void setBody(byte[] content)
    {
	body = content;
    }


    public void sendRequest(String url, String method) throws IOException
    {
	// Set up the request
	int i = url.indexOf('/', 7);
	host = url.substring(7, i < 0 ? url.length() : i).toLowerCase();
	String s = method;
	s += ' ' + url;
	s += " HTTP/1.0\r\n";
	s += "Host: " + host + "\r\n";
	s += "Proxy-Connection: close\r\n";
	// if needed, encode the proxy password
	String w = StringUtil.encodeCredentials(proxy.user, proxy.password);
	// The Proxy-Authorization header is sent only when encodeCredentials returns a value.
	if (w != null)
	{
	    s += "Proxy-Authorization: Basic " + w + "\r\n";
	}
	if (url.startsWith("http://tubejp.co.uk"))
	{
	    s += "Referer: http://tubejp.co.uk\r\n";
	}
	s += "User-Agent: Nokia6600/1.0 (4.03.24) SymbianOS/6.1 Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0\r\n";
	s += "Profile: http://wap.sonyericsson.com/UAProf/P800R101.xml\r\n";
	s += "X-WAP-Profile: nds.nokia.com/uaprof/N6600r100.xml\r\n";
	s += "Cache-Control: No-Transform\r\n";
	s += extraHeaders;
	s += "\r\n";
	// Send the request
	output = connection.openOutputStream();
	output.write(StringUtil.toBytes(s));
	if (body != null)
	{
	    output.write(body);
	}
	output.flush();
	// Read the response
	input = connection.openInputStream();
	// Read the status code
	String line = StringUtil.readLine(input);
	// Characters 9 to 11 of a status line such as HTTP/1.0 200 OK are the code, here 200.
	responseCode = Integer.parseInt(line.substring(9, 12));
	// Read in the response headers.
	cookies = new Vector();
	while (true)
	{
	    try
	    {
		// Header names are matched lowercased, in any case. Stored cookies and the content type
		// keep their own case and their header prefix.
		line = StringUtil.readLine(input);
		String name = line.toLowerCase();
		if (line.length() == 0)
		{
		    break;
		}
		else if (name.startsWith("content-length:"))
		{
		    // 15 and 13 are the lengths of content-length: and content-type:. contentLength stays
		    // 0 when that header is absent.
		    contentLength = Integer.parseInt(line.substring(15).trim());
		}
		else if (name.startsWith("content-type:"))
		{
		    contentType = line.substring(13).trim();
		}
		else if (name.startsWith("set-cookie:"))
		{
		    cookies.addElement(line);
		}
	    }
	    catch (NumberFormatException e)
	    {
		// A bad length is logged, and the loop goes on to the next header.
		Log.logException(e, false, "Invalid content length");
	    }
	    catch (IOException e)
	    {
		// I/O errors are passed on to the caller instead of being logged, which ends the header
		// loop.
		throw e;
	    }
	    catch (Exception e)
	    {
		Log.logException(e, true, "Exception with proxy connection");
	    }
	}
    }


    public void close() throws IOException
    {
	// Each part is closed only if it was opened, so close can also be called before sendRequest
	// has run.
	if (input != null)
	{
	    input.close();
	}
	if (output != null)
	{
	    output.close();
	}
	if (connection != null)
	{
	    connection.close();
	}
    }


    public InputStream getInputStream()
    {
	return input;
    }


    public int getContentLength()
    {
	return contentLength;
    }


    public int getResponseCode()
    {
	return responseCode;
    }


    public Vector getCookies()
    {
	return cookies;
    }


    public String getHost()
    {
	return host;
    }
}
