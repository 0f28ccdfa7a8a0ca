/*
 * Reads Bible passages from a remote text service: menus and a selector pick a reference, a
 * background fetcher thread downloads the text, and a canvas shows it. commandAction routes every
 * command through one ordered if-else chain keyed on the source screen and the command. Loading is
 * a handshake through shared volatile fields: the caller sets passageText (or the verse or
 * devotional field) to "", asks the fetcher, then sleeps in 500 ms steps until the fetcher thread
 * writes a result. Bookmarks and the last daily verse persist as string records, and the book,
 * chapter and verse fields drive chapter stepping through the static tables.
 */
package com.welrirel.bible;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Listens for commands on every screen it builds and for edits to the search field.
 */
public class BibleReaderME extends MIDlet implements CommandListener, ItemStateListener {

	//Display forms and lists
	protected Display display;
	private Form bibleForm;
	private Form helpForm;
	private Form searchForm;
	private TextField queryField;
	/**
	 * Current reference, such as "Gen 3 16"; it is the query for loads, the canvas title and the
	 * text saved by Add BM.
	 */
	protected String passageRef;
	private List mainMenu;
	/**
	 * Replaced by a fresh List on each showBookmarks call.
	 */
	private List bookmarkMenu;
	
	//Commands
	private Command menuCommand = new Command("Menu", Command.SCREEN, 1);
	private Command mainCommand = new Command("Main", Command.SCREEN, 0);
	private Command exitCommand = new Command("Exit", Command.SCREEN, 1);
	private Command getCommand = new Command("Get", Command.SCREEN, 1);
	private Command nextChapterCommand = new Command("Next Ch", Command.SCREEN, 1);
	private Command prevChapterCommand = new Command("Prev Ch", Command.SCREEN, 1);
	/**
	 * The only BACK-type command; the other commands are SCREEN type.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 0);
	/**
	 * Despite its label, commandAction answers this command by opening the bookmark list.
	 */
	private Command passageCommand = new Command("Passage", Command.SCREEN, 5);
	private Command helpCommand = new Command("Help", Command.SCREEN, 1);
	private Command submitCommand = new Command("Submit", Command.SCREEN, 1);
	private Command addBookmarkCommand = new Command("Add BM", Command.SCREEN, 1);
	private Command deleteBookmarkCommand = new Command("Del BM", Command.SCREEN, 2);
	private Command clearBookmarksCommand = new Command("Clr All BM", Command.SCREEN, 3);
	private Command textSizeCommand = new Command("Set Text Size", Command.SCREEN, 3);
	private Command largeTextCommand = new Command("Large Text", Command.SCREEN, 3);
	private Command medTextCommand = new Command("Medium Text", Command.SCREEN, 3);
	private Command smallTextCommand = new Command("Small Text", Command.SCREEN, 3);
	
	/**
	 * commandAction reads its bookIndex, chapter and verse fields and writes its step field.
	 */
	private PassageSelector bookChapterSelector;

	protected Alert loadingAlert;
	
	/**
	 * Holds one record per bookmark, each the bytes of a reference string.
	 */
	protected RecordStore bookmarksStore;
	/**
	 * Holds the saved daily verse texts; the newest record is read back on the same day.
	 */
	protected RecordStore dailyVerseStore;
	
	protected PassageFetcher fetcher;
	protected Calendar calendar;

	protected PassageCanvas passageCanvas;
	/**
	 * Written by the fetcher thread for passages and searches; volatile so the polling loops here
	 * see the new value.
	 */
	protected volatile String passageText = "";
	protected volatile String dailyVerseText;
	protected volatile String devotionalText;
	
	//Bible book names, chapter numbers and abbreviations
	protected static final String[] bookNames = {"Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua",
		"Judges", "Ruth", "1 Samuel", "2 Samuel", "1 Kings", "2 Kings", "1 Chronicles",  "2 Chronicles", 
		"Ezra", "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "Song of Solomon", "Isaiah",
		"Jeremiah", "Lamentations", "Ezekiel", "Daniel", "Hosea", "Joel", "Amos", "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi", 
		"Matthew", "Mark", "Luke", "John", "Acts", "Romans", "1 Corinthians", "2 Corinthians", "Galatians", "Ephesians", 
		"Philippians", "Colossians", "1 Thessalonians", "2 Thessalonians", "1 Timothy", "2 Timothy", "Titus", 
		"Philemon", "Hebrews", "James", "1 Peter", "2 Peter", "1 John", "2 John", "3 John", "Jude", "Revelation"};

	/**
	 * Parallel to chapterCounts: index i is the same book in both, 66 entries each.
	 */
	protected static final String[] bookAbbreviations = {"Gen", "Ex", "Lev", "Num", "Deut", "Jos", "Judg", 
			"Ruth", "1 Sam", "2 Sam", "1 Kin", "2 Kin", "1 Chron",  "2 Chron", "Ezra", "Neh", "Esth", 
		"Job", "Ps", "Prov", "Ecc", "Song", "Isa", "Jer", "Lam", "Eze", "Dan", "Hos", "Joel", "Amos", 
		"Oba", "Jon", "Mic", "Nah", "Hab", "Zeph", "Hag", "Zech", "Mal", "Matt", "Mark", "Luke", "John", "Acts",
		"Rom", "1 Cor", "2 Cor", "Gal", "Eph", "Phil", "Col", "1 Thes", "2 Thes", "1 Tim", "2 Tim", 
		"Tit", "Philem", "Heb", "James", "1 Pet", "2 Pet", "1 John", "2 John", "3 John", "Jude", "Rev"};

	/**
	 * Index 65 holds the last book's 22 chapters; chapter stepping stops there.
	 */
	protected static final int[] chapterCounts = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13,
			10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 
			16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

	/**
	 * Zero-based index into bookAbbreviations and chapterCounts.
	 */
	protected int bookIndex;
	protected int chapterNumber;
	/**
	 * 0 means the whole chapter; buildReference then leaves the verse out.
	 */
	protected int verseNumber;
	
	//Constructor initializes the application
	public BibleReaderME() {
		
		fetcher = new PassageFetcher(this);
		// The fetcher's loop runs for the life of the MIDlet and serves every later load request.
		fetcher.start();
		
		try {
			// Each store is created if absent; any failure is ignored and leaves the store fields
			// null.
			bookmarksStore = RecordStore.openRecordStore("Bookmarks", true);
			dailyVerseStore = RecordStore.openRecordStore("Daily Verse", true);
			RecordStore.openRecordStore("Daily Devotional", true);
		} catch (RecordStoreException e) {}
				
		passageCanvas = new PassageCanvas();
		// The canvas and bibleForm carry the same chapter commands; commandAction reloads into
		// whichever screen sent them.
		passageCanvas.addCommand(nextChapterCommand);
		passageCanvas.addCommand(prevChapterCommand);
		passageCanvas.addCommand(mainCommand);
		passageCanvas.addCommand(helpCommand);
		passageCanvas.addCommand(addBookmarkCommand);
		passageCanvas.setCommandListener(this);
		
		display = Display.getDisplay(this);
		
		bibleForm = new Form("ESV Bible");
		bibleForm.addCommand(nextChapterCommand);
		bibleForm.addCommand(prevChapterCommand);
		bibleForm.addCommand(backCommand);
		bibleForm.addCommand(helpCommand);
		bibleForm.addCommand(addBookmarkCommand);
		bibleForm.setCommandListener(this);
		
		queryField = new TextField("Query: ", "", 50, TextField.ANY);
		searchForm = new Form("Search Bible");
		searchForm.append("Type several words or a phrase: ");
		searchForm.append(queryField);
		searchForm.addCommand(backCommand);
		searchForm.addCommand(submitCommand);
		searchForm.setCommandListener(this);
		searchForm.setItemStateListener(this);
		
		helpForm = new Form("Help");
		helpForm.append("Passage selection: \n\nUse directional buttons to scroll up or down through book " +
				"names and chapter/verse numbers.  Press the 'ok' button to proceed to next item.  " + 
				"You may also use numbers to specify book, chapter and verse.  \n\n" + 
				"Passage display: \n\nUse up and down buttons to scroll up and down the passage one line " +
				"at a time.  Use the left and right buttons to jump from verse to verse.  Use the '*' " + 
				"button to jump to the top of the passage.  Use the '#' button to jump to the bottom.  " +
				"Use the menu options to select the next or previous chapter.  ");
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		
		bookmarkMenu = new List("Bookmark Menu", List.IMPLICIT);
		bookmarkMenu.addCommand(exitCommand);
		bookmarkMenu.addCommand(addBookmarkCommand);
		bookmarkMenu.addCommand(deleteBookmarkCommand);
		bookmarkMenu.addCommand(clearBookmarksCommand);
		bookmarkMenu.setCommandListener(this);
		
		loadingAlert = new Alert("Retrieving text...", "Please wait while your passage is loading.", null, AlertType.INFO);
		// Three seconds, in milliseconds.
		loadingAlert.setTimeout(3000);
		
		// The order of these entries fixes the selected indexes 0 to 5 that commandAction tests.
		mainMenu = new List("BibleReaderME", List.IMPLICIT, 
				new String[]{"Passage Selection", "Passage Display", "Bookmarks", "Search Bible", 
				"Verse of the Day", "Devotional"},null);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		
		bookChapterSelector = new PassageSelector("Book and Chapter Selection");
		bookChapterSelector.addCommand(mainCommand);
		bookChapterSelector.addCommand(passageCommand);
		bookChapterSelector.addCommand(helpCommand);
		bookChapterSelector.setCommandListener(this);
		bookChapterSelector.setReader(this);
		
		calendar = Calendar.getInstance();
		// The daily verse check compares against this calendar's date. It is set once here, so
		// "today" is the day the MIDlet was constructed.
		calendar.setTimeZone(TimeZone.getTimeZone("CST"));
		System.out.println("Day of Month: " + calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	//Begin running the application
	public final void startApp() {

		// The splash shows first; the main menu follows when it times out.
		showSplash(mainMenu);
	}

	public final void pauseApp() {
		
	}
	
	public final void destroyApp(boolean unconditional) {

	}

	//Implement Command Listener
	public final void commandAction(Command c, Displayable d) {
	// Any exception in a branch is printed and the current screen is left as it was.
	try {
		
		// The first matching branch wins, so pairs of screen and command must stay above the
		// generic command checks at the end; Back on the help form, for example, is caught before
		// the catch-all Back.
		if (d == mainMenu && c == exitCommand) { 
			notifyDestroyed(); 
		}
		else if (d == mainMenu && c == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 0) {
			display.setCurrent(bookChapterSelector); 
		}
		else if (d == bookChapterSelector && c == mainCommand) {
			bookChapterSelector.step = 10;
			display.setCurrent(mainMenu);
		}
		else if (d == bookChapterSelector && c != helpCommand && c != passageCommand) {
			bookChapterSelector.step = 10;
			bookIndex = bookChapterSelector.bookIndex;
			chapterNumber = bookChapterSelector.chapter;
			verseNumber = bookChapterSelector.verse;
			loadPassage(passageRef, passageCanvas);
		}
		else if (d == mainMenu && c == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 1) {
			// Shows the last loaded text again without fetching.
			passageCanvas.title = passageRef;
			passageCanvas.setText(passageText);
			display.setCurrent(passageCanvas);
		}
		else if (c == passageCommand || (d == mainMenu && c == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 2)) {
			showBookmarks();
		}
		else if (d == mainMenu && c == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 3) {
			display.setCurrent(searchForm);
		}
		else if (d == mainMenu && c == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 4) {
			
			dailyVerseText = "";
			
			// Any failure in this block leaves dailyVerseText as it is, and the canvas shows that.
			try {
				// Year, month and day of the last save are compared with calendar's, both read in
				// calendar's time zone.
				long dailyVerseModified = dailyVerseStore.getLastModified();
				Calendar verseCalc = Calendar.getInstance(calendar.getTimeZone());
				verseCalc.setTime(new Date(dailyVerseModified));
				
				//reuse the stored verse if it was saved today
				if (dailyVerseStore.getNumRecords() > 0 && verseCalc.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
						&& verseCalc.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
						&& verseCalc.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
					// Record IDs only grow, so the one before the next ID is the verse saved last.
					dailyVerseText = new String(dailyVerseStore.getRecord(dailyVerseStore.getNextRecordID() - 1));
				}
				else {
					dailyVerseText = "";
					
					fetcher.requestDailyVerse();
					// Waits until the fetcher thread replaces the "" set just above.
					while (dailyVerseText == "") {try {Thread.sleep(500);} catch (InterruptedException ie) {}}
					// A failed fetch is shown but not saved, so a later visit tries again.
					if (!dailyVerseText.equals(PassageFetcher.errorText)) {
						byte[] verseBytes = dailyVerseText.getBytes();
						// Stored with the platform's default encoding, matching the new String
						// read at the reuse branch.
						dailyVerseStore.addRecord(verseBytes, 0, verseBytes.length);
					}
				}
				
			} catch (Exception ex) {
			}
			
			passageCanvas.title = "Daily Verse";
			passageCanvas.setText(dailyVerseText);
			passageCanvas.scrollLine = 0;
			
			// Cleared after display; the canvas has already wrapped the text into its lines.
			dailyVerseText = "";
			
			display.setCurrent(passageCanvas);
		}
		else if (d == mainMenu && c == List.SELECT_COMMAND && mainMenu.getSelectedIndex() == 5) {
			
			devotionalText = "";
			
			// The devotional is not cached, so each visit fetches it again.
			fetcher.requestReadingPlan();
			
			while (devotionalText == "") {try {Thread.sleep(500);} catch (InterruptedException ie) {}}
			
			passageCanvas.title = "Daily Devotional";
			passageCanvas.setText(devotionalText);
			passageCanvas.scrollLine = 0;
			
			devotionalText = "";
			
			display.setCurrent(passageCanvas);
		}
		else if (c == helpCommand) {
			display.setCurrent(helpForm);
		}
		else if (d == bookmarkMenu && c == List.SELECT_COMMAND) {
			// A bookmark's text is a reference string, used directly as the query.
			passageRef = bookmarkMenu.getString(bookmarkMenu.getSelectedIndex());
			loadPassage(passageRef, passageCanvas);
		}
		else if (c == addBookmarkCommand) {
			addBookmark();
			// Returns to the screen the command came from.
			display.setCurrent(d);
		} 
		else if (d == bookmarkMenu && c == deleteBookmarkCommand) {
			// The list shows the records in the enumeration's order, so the highlighted index
			// picks the record to delete.
			RecordEnumeration e = bookmarksStore.enumerateRecords(null, null, false);
			for (int i = 0; i < bookmarkMenu.getSelectedIndex(); i++) {
				e.nextRecordId();
			}
			bookmarksStore.deleteRecord(e.nextRecordId());
			// Rebuilds the list so its indexes match the remaining records again.
			showBookmarks();
		}
		else if (d == bookmarkMenu && c == clearBookmarksCommand) {
			clearBookmarks(); 
		}
		else if (c == nextChapterCommand) {
			// Example: Genesis 50 goes to Exodus 1; at index 65, chapter 22, nothing changes and
			// the same chapter reloads.
			if (chapterNumber < chapterCounts[bookIndex]) {
				chapterNumber++;
			}
			else if (bookIndex != 65){
				chapterNumber = 1;
				bookIndex++;
			}
			// The whole chapter is loaded, without the verse of the last selection.
			verseNumber = 0;
			buildReference();
			loadPassage(passageRef, d);
		}
		else if (c == prevChapterCommand) {
			// Example: Exodus 1 goes back to Genesis 50; at Genesis 1 nothing changes.
			if (chapterNumber > 1) {
				chapterNumber--;
			}
			else if (chapterNumber == 1 && bookIndex > 0) {
				bookIndex--;
				chapterNumber = chapterCounts[bookIndex];
			}
			verseNumber = 0;
			buildReference();
			loadPassage(passageRef, d);
		}
		else if (d == helpForm && c == backCommand) {
			// Returns to the canvas only once a passage has been loaded; otherwise to the
			// selector.
			if (passageText != "") {
				display.setCurrent(passageCanvas);
			}
			else {
			display.setCurrent(bookChapterSelector);
			}
		}
		else if (d == searchForm && c == submitCommand) {
			// Search results arrive through passageText, so they replace the current passage text.
			passageText = "";
			fetcher.requestSearch(queryField.getString());
			while (passageText == "") {try {Thread.sleep(500);} catch (InterruptedException ie) {}}
			passageCanvas.title = queryField.getString();
			passageCanvas.setText(passageText);
			display.setCurrent(passageCanvas);
		}
		else if (c == backCommand) { display.setCurrent(mainMenu); }
		else if (c == mainCommand) { display.setCurrent(mainMenu); }
		else if (c == menuCommand) { display.setCurrent(mainMenu); }
		else if (c == exitCommand) { display.setCurrent(mainMenu); }
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
	
	public final void showBookmarks() {
		
		// Built anew on each call, so deleted records drop out of the list.
		bookmarkMenu = new List("Bookmark Menu", List.IMPLICIT);
		bookmarkMenu.addCommand(exitCommand);
		bookmarkMenu.addCommand(addBookmarkCommand);
		bookmarkMenu.addCommand(deleteBookmarkCommand);
		bookmarkMenu.addCommand(clearBookmarksCommand);
		bookmarkMenu.setCommandListener(this);
		
		RecordEnumeration e = null;
		
		try {
			// With no filter or comparator the list follows the store's enumeration order, which
			// the delete branch repeats to map an index to a record.
			e = bookmarksStore.enumerateRecords(null, null, false);
			
			while (e.hasNextElement()) {
				String bookmarkString = new String(e.nextRecord());
				bookmarkMenu.append(bookmarkString, null);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		display.setCurrent(bookmarkMenu);
		
	}
	
	public final void addBookmark() {
		try {
			// Each call adds a new record, so the same reference can be saved more than once; a
			// null passageRef throws here and is only printed.
			bookmarksStore.addRecord(passageRef.getBytes(), 0, passageRef.length());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void clearBookmarks() {
		
		try {
			// Deletes every record one by one; the store itself is kept.
			RecordEnumeration e = bookmarksStore.enumerateRecords(null, null, false);
			
			while (e.hasNextElement()) {
				bookmarksStore.deleteRecord(e.nextRecordId());
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		display.setCurrent(mainMenu);
	}
	
	//Display a graphical splash screen before continuuing
	public final void showSplash(Displayable d) {
		
		Image splashImage = null;
		
		try {
			// If the image is missing, splashImage stays null and the alert shows without it.
			splashImage = Image.createImage("/BibleSplash.png");
		}
		catch(IOException ioe) {
			//Do Nothing
		}
		
		Alert splashAlert = new Alert("BibleReaderME", "", splashImage, null);
		splashAlert.setTimeout(2500);
		// Shows the splash for 2.5 seconds, then switches to d.
		display.setCurrent(splashAlert, d);
	}
	
	//implement ItemStateListener
	public final void itemStateChanged(Item item) {
		if (item == queryField) {
			System.out.println("searchField: " + queryField.getString());
		}
	}
	
	//build a bible reference from object properties
	public final void buildReference() {
		
		// Example: bookIndex 0, chapter 3, verse 16 gives "Gen 3 16"; with verse 0 it gives "Gen
		// 3".
		passageRef = bookAbbreviations[bookIndex] + " " + chapterNumber;
		
		if (verseNumber > 0) {
			passageRef += " " + verseNumber;
		}
	}

	//set the bible reference to the specified string
	public final void setPassage(String ref) {
		passageRef = ref;
	}
	
	//load the content of a passage into the canvas
	public final void loadPassage(String ref, Displayable returnTo) {
		
		// Marks the result as pending; the fetcher writes the text into passageText.
		passageText = "";
		
		fetcher.requestPassage(ref);
		
		while (passageText == "") {try {Thread.sleep(500);} catch (InterruptedException ie) {}}
		
		passageCanvas.title = ref;
		passageCanvas.setText(passageText);
		// The title and text are set before the screen appears, so returnTo shows the new passage.
		display.setCurrent(returnTo);
	}
	
	/**
	 * Draws a 12-pixel header band across width w with the title at the top left; PassageCanvas
	 * calls it from paint.
	 */
	public static void drawHeader(Graphics g, String title, int w) {
		
		//Draw header line
		g.setColor(102, 102, 51);
		g.fillRect(0, 0, w, 12);	
		g.setColor(153, 153, 102);
		g.drawLine(0, 0, w, 0);
		g.setColor(255, 255, 255);
		g.drawString(title, 0, 0, 0);
		g.setColor(153, 153, 102);
		g.drawLine(0, 12, w, 12);
	}
}
