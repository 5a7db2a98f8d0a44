package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Pending form submission identified by key, which is also its URL; the body is built from params
 * in insertion order, using the encoding as an index into CONTENT_TYPES.
 */
public class FormData implements DownloadItem
{
	/**
	 * Indexed by encoding: 0 is URL-encoded, 1 is multipart, 2 is plain text. Any other value
	 * makes getContentType throw ArrayIndexOutOfBoundsException.
	 */
	private static final String [] CONTENT_TYPES = new String []
	{
		"application/x-www-form-urlencoded",
		"multipart/form-data",
		"text/plain"
	};
	
	private int encoding;
	private String boundary;
	private String method;
	private String key;
	public boolean useCookies;
	
	public Vector params;
	
	public FormData(String key, String method, int encoding)
	{
		this.key = key;
		this.method = method;
		this.encoding = encoding;
		params = new Vector();
	}
	
	public String getText()
	{
		return key;
	}
	
	public void addParam(String name, String value)
	{
		params.addElement(new Param(name, value));
	}
	
	public String getContentType()
	{
		String type = CONTENT_TYPES[encoding];
		// The boundary is created lazily and then reused, so the header and the body produced by
		// getBody carry the same boundary whichever is called first.
		if (encoding == 1)
		{
			if (boundary == null)
				boundary = StringUtil.randomBoundary();
			
			type += "; boundary=" + boundary;
		}
		return type;
	}
	
	/**
	 * The HTTP method, such as "POST".
	 */
	public String getMethod()
	{
		return method;
	}
	
	public byte[] getBody() throws IOException
	{
		int count = params.size();
		if (count == 0)
			return new byte[0];
		
		// Also created for non-multipart encodings so that a later getContentType call agrees with
		// it.
		if (boundary == null)
			boundary = StringUtil.randomBoundary();
		
		if (encoding == 1)
		{
			String crlf = "\r\n";
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < count; ++i)
			{
				Param item = (Param) params.elementAt(i);
				boolean isText = item.value instanceof String;
				
				StringBuffer part = new StringBuffer();
				part.append("--").append(boundary).append(crlf);
				part.append("Content-Disposition: form-data; name=\"").append(item.name).append('"');
				
				if (!isText)
					part.append("; filename=\"").append(item.fileName).append('"');
				
				part.append(crlf);
				
				if(!isText)
					part.append("Content-Type: ").append(item.contentType).append(crlf);
				
				part.append(crlf);
				
				// getBytes uses the platform default charset for headers and text values alike.
				out.write(part.toString().getBytes());
				if (isText)
					out.write(((String) item.value).getBytes());
				else
					out.write((byte []) item.value);
				out.write(crlf.getBytes());
			}
			
			// The closing delimiter has no trailing CRLF; with one text param "a"="b" the body
			// ends "b\r\n--<boundary>--".
			out.write("--".getBytes());
			out.write(boundary.getBytes());
			out.write("--".getBytes());
			
			return out.toByteArray();
		}
		else
		{
			// Non-multipart encodings, including text/plain, are sent as name=value pairs joined
			// by '&'. Only values are URL-encoded.
			StringBuffer body = new StringBuffer();
			for (int i = 0; i < count; ++i)
			{
				Param item = (Param) params.elementAt(i);
				if (i > 0)
					body.append('&');
				
				body.append(item.name);
				body.append('=');
				// A non-String value contributes only "name=" and is dropped from this encoding.
				if (item.value instanceof String)
					body.append(StringUtil.urlEncode((String) item.value));
			}
			return body.toString().getBytes();
		}
	}

	/**
	 * Equality depends only on a non-null key; two forms with null keys are never equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FormData))
			return false;
		
		return ((FormData) obj).key != null && ((FormData) obj).key.equals(key);
	}
	
	public void setData(byte [][] result)
	{
		Settings.mapLoader.listener.store(key, result);
	}
	
	public void reset()
	{
		Settings.mapLoader.listener.remove(key);
	}
	
	private static class Param
	{
		public Param(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
		
		public String name;
		public Object value;
		public String contentType;
		public String fileName;
	}
}
