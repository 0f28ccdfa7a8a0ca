package com.welrirel.bible;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DailyVerseTest extends MidletTest {

	@Test
	public void verseOfTheDayIsSavedOnceADayUnlessTheFetchFails() throws Exception {
		String verse = service("action=getDailyVerse").replace('\n', ' ');
		RecordStore store = midlet.dailyVerseStore;
		// "today" at the empty store's time, 0: with nothing saved the verse is fetched all the same
		midlet.calendar.setTime(new Date(0));
		assertEquals(verse, visit());
		assertEquals(1, store.getNumRecords());
		assertEquals(verse, new String(store.getRecord(1)).replace('\n', ' '));

		midlet.calendar.setTime(new Date());
		assertEquals(verse, visit());
		assertEquals(1, store.getNumRecords());

		// the same day of the same month a year later is another day
		midlet.calendar.add(Calendar.YEAR, 1);
		assertEquals(verse, visit());
		assertEquals(2, store.getNumRecords());

		// and so is the same day of another month this year; there the service is unreachable
		midlet.calendar.setTime(new Date());
		midlet.calendar.add(Calendar.MONTH, -1);
		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		try {
			assertEquals("Error. Try Again.", visit());
			assertEquals(2, store.getNumRecords());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void requestsLeaveTheFetchToTheFetcherThread() throws Exception {
		// a service that takes the connection and does not answer: only the fetcher may wait for it
		ServerSocket silent = new ServerSocket(0);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "" + silent.getLocalPort());
		midlet.dailyVerseText = "";
		midlet.devotionalText = "";
		try {
			midlet.fetcher.requestDailyVerse();
			midlet.fetcher.requestReadingPlan();
		} finally {
			silent.close();
			System.setProperty("http.proxyPort", port);
		}
		while (midlet.dailyVerseText == "" || midlet.devotionalText == "") {
			Thread.sleep(50);
		}
	}

	static String visit() throws Exception {
		select(mainMenu, 4);
		assertEquals("Daily Verse", midlet.passageCanvas.title);
		return shown();
	}

	@Test
	public void devotionalShowsTodaysReading() throws Exception {
		select(mainMenu, 5);
		await(midlet.passageCanvas);
		assertEquals("Daily Devotional", midlet.passageCanvas.title);
		assertEquals(service("action=doReadingPlanQuery").replace('\n', ' '), shown());
	}
}
