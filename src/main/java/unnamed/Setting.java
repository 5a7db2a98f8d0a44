package unnamed;

/**
 * The HTTP proxy: host, port, user and password.
 */
public class Setting
{
	public String host;
	public int port;
	public String user;
	public String password;
}
