package com.welrirel.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BibleReaderMETest extends MidletTest {

	@Test
	public void startsOnMainMenuWithItsSixEntries() {
		// Order matters, since the tests select entries by index: 0 for selection through 5 for
		// the devotional.
		String[] entries = {"Passage Selection", "Passage Display", "Bookmarks", "Search Bible", "Verse of the Day", "Devotional"};
		assertEquals(entries.length, mainMenu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], mainMenu.getString(i));
		}
	}

	@Test
	public void keysPickJohn3Verses16To18() throws Exception {
		// Book 43, chapter 3, verses 16 to 18; the title keeps the app's spaced form, while the
		// text opens with the service's "John 3:16-18" heading.
		PassageCanvas canvas = selectPassage("43FF3F16F18F");
		assertEquals("John 3 16-18", canvas.title);
		assertTrue(shown().startsWith("John 3:16-18 [16] For God so loved the world"));
		assertTrue(shown().contains("[17] For God sent not his Son") && shown().contains("[18] He that believeth on him"));
		// The range stops at its last verse, so no [19] may follow.
		assertFalse(shown().contains("[19]"));
	}

	@Test
	public void selectorClampsBookAndChapterAndStepsTheLastVerse() throws Exception {
		// book 99 is Revelation, up gives Jude, whose one chapter caps 5; the last verse steps from 1 to 3
		PassageCanvas canvas = selectPassage("99FUF5F1FDDF");
		assertEquals("Jude 1 1-3", canvas.title);
		// When nothing matches, the service echoes the requested reference, so this also shows
		// that the title is what the app asks for.
		assertEquals("No passage found for Jude 1 1-3.", shown());
		// a last verse stepped below the first asks for the first alone, and below 0 for the chapter
		assertEquals("John 3 16", selectPassage("43FF3F16FUF").title);
		assertEquals("Gen 50", selectPassage("1FF50F0FUF").title);
	}

	@Test
	public void nextAndPrevChapterLoadTheWholeChapterAcrossBooks() throws Exception {
		// A single verse, Gen 50:2; Next Ch drops the verse and fetches the next book's first
		// chapter, and Prev Ch goes back to all of Genesis 50.
		PassageCanvas canvas = selectPassage("1FF50F2FF");
		assertEquals("Gen 50 2", canvas.title);
		choose(canvas, "Next Ch");
		assertEquals("Ex 1", canvas.title);
		assertTrue(shown().startsWith("Exodus 1 [1] Now these are the names") && shown().contains("[3] Issachar"));
		choose(canvas, "Prev Ch");
		assertEquals("Gen 50", canvas.title);
		assertTrue(shown().startsWith("Genesis 50 [1] And Joseph fell") && shown().contains("[26] So Joseph died"));
	}

	@Test
	public void philemonIsNotPhilippians() throws Exception {
		// The service takes the first book whose name starts with the abbreviation, so the app has
		// to send "Philem" and not a prefix that Philippians also matches.
		PassageCanvas canvas = selectPassage("57FF1F0FF");
		assertEquals("Philem 1", canvas.title);
		assertTrue(shown().startsWith("Philemon 1 [1] Paul, a prisoner of Jesus Christ"));
	}

	@Test
	public void readingViewKeysScrollAndJumpToVerses() throws Exception {
		PassageCanvas canvas = selectPassage("43FF3F0FF");
		press(canvas, "D");
		assertEquals(1, canvas.scrollLine);
		press(canvas, "U");
		assertEquals(0, canvas.scrollLine);
		press(canvas, "R");
		// R jumps forward to the next line holding a verse marker and L back to the top; typing 18
		// then FIRE scrolls to verse 18, * to the first line and # to the last.
		assertTrue(canvas.scrollLine > 0 && ((String) lines().elementAt(canvas.scrollLine)).indexOf('[') > -1);
		press(canvas, "L");
		assertEquals(0, canvas.scrollLine);
		press(canvas, "18F");
		assertTrue(((String) lines().elementAt(canvas.scrollLine)).contains("[18]"));
		press(canvas, "*");
		assertEquals(0, canvas.scrollLine);
		press(canvas, "#");
		assertEquals(lines().size() - 1, canvas.scrollLine);
	}

	@Test
	public void aWordLongerThanALineIsCutAtTheWrapWidth() throws Exception {
		// "Mahershalalhashbaz." and the space before it fill a whole line
		selectPassage("23FF8F0FF");
		// Joining the lines must give back the text unchanged, so wrapping cuts words but never
		// drops or adds characters.
		assertTrue(lines().contains(" Mahershalalhashbaz."));
		String joined = "";
		for (Object line : lines()) {
			joined += line;
		}
		assertEquals(shown(), joined);
	}

	@Test
	public void passageDisplayShowsTheLastPassageAgain() throws Exception {
		// Verse of the Day takes over the shared canvas, yet Passage Display must still bring back
		// Psalm 23.
		choose(selectPassage("19FF23F0FF"), "Main");
		select(mainMenu, 4);
		assertEquals("Daily Verse", midlet.passageCanvas.title);
		select(mainMenu, 1);
		await(midlet.passageCanvas);
		assertEquals("Ps 23", midlet.passageCanvas.title);
		assertTrue(shown().contains("[1] The LORD is my shepherd") && shown().contains("[6] Surely goodness"));
	}

	@Test
	public void searchShowsEveryMatchingVerseOrNoResults() throws Exception {
		// Matching ignores case, each hit is headed by its reference, and the service's line
		// breaks show as spaces.
		assertEquals("John 3:16 [16] For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life. "
				+ "John 3:18 [18] He that believeth on him is not condemned: but he that believeth not is condemned already, because he hath not believed in the name of the only begotten Son of God. ",
				search("Only begotten"));
		assertEquals("Only begotten", midlet.passageCanvas.title);
		assertEquals("No results found.", search("unicorn"));
	}

	static String search(String words) throws Exception {
		select(mainMenu, 3);
		Form form = (Form) await("Search Bible");
		((TextField) form.get(1)).setString(words);
		choose(form, "Submit");
		await(midlet.passageCanvas);
		return shown();
	}

	@Test
	public void bookmarksAreAddedChosenDeletedAndCleared() throws Exception {
		choose(selectPassage("43FF3F16F18F"), "Add BM");
		choose(selectPassage("19FF23F0FF"), "Add BM");
		List bookmarks = bookmarks();
		assertEquals(2, bookmarks.size());
		// The list's order isn't checked, so John's index is found and Psalm 23 must be the other
		// entry.
		int john = bookmarks.getString(0).equals("John 3 16-18") ? 0 : 1;
		assertEquals("Ps 23", bookmarks.getString(1 - john));
		select(bookmarks, john);
		await(midlet.passageCanvas);
		assertEquals("John 3 16-18", midlet.passageCanvas.title);
		assertTrue(shown().contains("[16] For God so loved the world"));

		bookmarks = bookmarks();
		bookmarks.setSelectedIndex(john, true);
		choose(bookmarks, "Del BM");
		// The rebuilt list has the same title as the old one, so await would return the old list
		// at once; waiting for it to leave the display comes first.
		while (midlet.display.getCurrent() == bookmarks) {
			Thread.sleep(50);
		}
		bookmarks = (List) await("Bookmark Menu");
		assertEquals(1, bookmarks.size());
		assertEquals("Ps 23", bookmarks.getString(0));

		choose(bookmarks, "Clr All BM");
		await(mainMenu);
		assertEquals(0, bookmarks().size());
	}

	static List bookmarks() throws Exception {
		select(mainMenu, 2);
		return (List) await("Bookmark Menu");
	}
}
