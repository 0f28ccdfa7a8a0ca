/*
 * Serves four kinds of request on its own thread: passage, search, daily verse and reading plan.
 * Each request method only stores a query or marker in a volatile field; run polls those fields,
 * builds the URL, and assigns fetch's result to passageText, dailyVerseText or devotionalText on
 * the owner, which waits for that write. Passage and search both deliver into passageText. A
 * non-OK status or an IOException yields errorText.
 */
package com.welrirel.bible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Loops continuously, checking four request fields. A field that is not "" is reset to "" and
 * triggers a fetch, and the result is written into the owner's matching field.
 */
public final class PassageFetcher extends Thread {
	
	/**
	 * Ends with "passage=", so the encoded reference is appended directly.
	 */
	private String passageUrl = "http://www.gnpcb.org/esv/share/get/?key=YOUR_API_KEY&action=doPassageQuery&output-format=plain-text&include-passage-horizontal-lines=0&include-heading-horizontal-lines=0&include-footnotes=0&include-short-copyright=0&passage=";
	private String dailyVerseUrl = "http://www.gnpcb.org/esv/share/get/?key=YOUR_API_KEY&action=getDailyVerse&output-format=plain-text&include-passage-horizontal-lines=0&include-heading-horizontal-lines=0&include-footnotes=0&include-short-copyright=0";
	private String readingPlanUrl = "http://www.gnpcb.org/esv/share/get/?key=YOUR_API_KEY&action=doReadingPlanQuery&output-format=plain-text&include-passage-horizontal-lines=0&include-heading-horizontal-lines=0&include-footnotes=0&include-short-copyright=0";
	/**
	 * Ends with "q=", so the encoded search words are appended directly.
	 */
	private String searchUrl = "http://www.gnpcb.org/esv/share/get/?key=YOUR_API_KEY&action=doQuery&output-format=plain-text&include-passage-horizontal-lines=0&include-heading-horizontal-lines=0&include-footnotes=0&include-short-copyright=0&q=";
	
	// What fetch returns when a request fails; the owner leaves it unsaved.
	static final String errorText = "Error. Try Again.";
	
	private boolean running;
	
	/**
	 * In each of these four fields, "" means nothing is pending.
	 */
	private volatile String passageQuery;
	private volatile String dailyVerseRequested;
	private volatile String readingPlanRequested;
	private volatile String searchQuery;
	
	private BibleReaderME owner;
	
	public PassageFetcher(BibleReaderME o) {
		owner = o;
		passageQuery = "";
		dailyVerseRequested = "";
		readingPlanRequested = "";
		searchQuery = "";
		running = true;
	}

	public final void run() {
		String url = "";
    	// Polls without sleeping; fields are checked in a fixed order each pass.
    	while (running == true) {    		
    		if (passageQuery != "") {
    			url = passageUrl + encodeQuery(passageQuery);
    			// Each field is cleared before its fetch, so a request that the owner makes as soon
    			// as it sees the result is not wiped out.
    			passageQuery = "";
    			
    			owner.passageText = fetch(url);
    		}
    		if (dailyVerseRequested != "") {
    			dailyVerseRequested = "";
    			
    			owner.dailyVerseText = fetch(dailyVerseUrl);
    		}
    		if (readingPlanRequested != "") {
    			readingPlanRequested = "";
    			
    			owner.devotionalText = fetch(readingPlanUrl);
    		}
    		// If a passage and a search are both pending, both write passageText, and the search,
    		// fetched later, wins.
    		if (searchQuery != "") {
    			url = searchUrl + encodeQuery(searchQuery);
    			searchQuery = "";
    			
    			owner.passageText = fetch(url);
    		}
    	}
	}

	public final void requestPassage(String query) {
		// Overwrites any passage query the loop has not yet taken.
		passageQuery = query;
	}
	
	public final void requestSearch(String query) {
		searchQuery = query;
	}
	
	// Only marks the request; the fetch runs on this thread.
	public final void requestDailyVerse() {
		dailyVerseRequested = dailyVerseUrl;
	}
	
	public final void requestReadingPlan() {
		// Only a non-"" marker matters; run uses readingPlanUrl directly.
		readingPlanRequested = readingPlanUrl;
	}

	private static String fetch(String url) {
		
		try {
			HttpConnection c = HttpFetcher.open(url);
			
			byte[] buf;
			InputStream is;
			
			if (c.getResponseCode() == HttpConnection.HTTP_OK)	{ 
				// HttpConnection reports -1 when the length is unknown, which picks the
				// byte-by-byte branch.
				int len = (int)c.getLength() ;
				is = c.openInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if (len >= 0) {
					byte[] chunk = new byte[512];
					int remaining = len;
					// Reads at most the declared length in 512-byte chunks and stops early at end
					// of stream; for a length of 1300 the reads are 512, 512 and 276.
					while (remaining > 0) {
						int readnum = is.read(chunk, 0, Math.min(chunk.length, remaining));
						if (readnum == -1) {
							break;
						}
						bos.write(chunk, 0, readnum);
						remaining -= readnum;
					}
				}
				else {
					int b ;
					
					while ((b = is.read()) != -1) {
						bos.write(b) ;
					}
				}
				buf = bos.toByteArray();
				is.close();
				c.close();
				
				// Decoded with the platform's default encoding.
				return new String(buf, 0, buf.length);
			}
			else {
				System.out.println("couldn't get url");
				c.close();
			}
			
		}
		catch(IOException ioe) {
			System.out.println("Got an Exception!");
			ioe.printStackTrace() ;
		}
		
		return errorText;
	}
	
	//replace space with '+'
	private static String encodeQuery(String s) {
		// Only spaces change: "love one another" becomes "love+one+another", and other characters
		// pass through.
		return s.replace(' ', '+');
	}
}
