package com.welrirel.bible;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Opens HTTP URLs and follows 301, 302, 303 and 307 responses by hand.
 */
public final class HttpFetcher {

	/**
	 * Opens the specified HTTP URL. Any redirects are automatically followed.
	 * @param url the URL to open
	 * @return the connection of the last request made
	 * @throws IOException if an error occurs opening the connection
	 */
	public static HttpConnection open(final String url) 
	throws IOException {
		return openFollowingRedirects (url, null);
	}
	
	private static HttpConnection openFollowingRedirects(String url,
	        final RedirectHandler redirectHandler)
	throws IOException {
		HttpConnection con = null;
		// Each redirect's connection is closed before the next URL is opened. Any other status
		// ends the loop, and that connection is returned still open.
		while (url != null) {
			con = (HttpConnection)Connector.open(url);
			con.setRequestProperty("Connection", "close");
			switch (con.getResponseCode ()) {
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_TEMP_REDIRECT:
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_SEE_OTHER:
					// A missing Location header ends the loop.
					url = con.getHeaderField ("Location");
					// A relative location is resolved against the current host
					if (url != null && url.startsWith ("/")) {
						final StringBuffer buf = new StringBuffer ();
						buf.append ("http://");
						buf.append (con.getHost ());
						buf.append (':');
						buf.append (con.getPort ());
						buf.append (url);
						url = buf.toString ();
					}
					con.close ();
					break;
				default:
					url = null;
			}
		}
		return con;
	}
}
