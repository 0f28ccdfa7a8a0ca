/*
 * Checks that Help's Back returns to where Help opened: the selector before any passage, the
 * reading view after one. Passage from the selector then opens the Bookmark Menu with no text
 * loaded.
 */
package com.welrirel.bible;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class HelpTest extends MidletTest {

	@Test
	public void helpGoesBackToSelectionBeforeAPassageAndToTheReadingViewAfter() throws Exception {
		select(mainMenu, 0);
		Displayable selector = await(PassageSelector.class);
		choose(selector, "Help");
		choose(await("Help"), "Back");
		await(selector);
		choose(selector, "Passage");
		await("Bookmark Menu");
		assertEquals("", midlet.passageText);

		PassageCanvas canvas = selectPassage("43FF3F16F18F");
		choose(canvas, "Help");
		choose(await("Help"), "Back");
		await(canvas);
	}
}
