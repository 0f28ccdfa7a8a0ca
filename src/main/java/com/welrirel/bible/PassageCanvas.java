package com.welrirel.bible;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Displays the main reading area, displaying lines and blank space
 */
public final class PassageCanvas extends Canvas {
	
	/**
	 * Read by paint for the header, so it must be set before the canvas is shown.
	 */
	public String title;
	private String text;
	
	public Font font;
	
	private Vector lines;
	
	protected int scrollLine;

	private int viewHeight;
	private int lineHeight;

	private int wrapWidth;
	private String verseInput;
	
	//Constructor initializes a blank canvas
	public PassageCanvas() {
		lines = new Vector();
		
		text = "";

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		scrollLine = 0;
		
		// Measured once at construction; paint uses it to decide how many rows fit.
		viewHeight = getHeight();
		lineHeight = font.getHeight();
		
		// Measured in characters, not pixels.
		wrapWidth = 20;
		verseInput = "";
		
	}
	
	//Set the content of the canvas to display a new passage
	public final void setText(String str) {
		text = str;
		wrapText();
		scrollLine = 0;
	}

	//Paint the canvas 
	public final void paint(Graphics g) {
		clearBackground(g);	
		
		g.setColor(0,0,0);
		BibleReaderME.drawHeader(g, title + " (ESV)",getWidth());
		
		g.setColor(0,0,0);
		
		//Draw passage lines 
		for (int i = scrollLine; i - scrollLine < viewHeight/lineHeight - 2 && i < lines.size(); i++) {
			g.drawString((String)lines.elementAt(i),0,(i - scrollLine) * lineHeight + 12, 0);
		}
		
		if (verseInput != "") {
			int inputWidth = font.stringWidth("Verse: " + verseInput) + 20;
			g.setColor(255, 255, 255);
			g.fillRect(2, 15, inputWidth, lineHeight + 4);
			g.setColor(0, 0, 0);
			g.drawRect(2, 15, inputWidth, lineHeight + 4);
			g.drawString("Verse: " + verseInput, 4, 17, 0);
		}
	}
	
	//Clears the Graphics object background to white
	private void clearBackground(Graphics g) {
		g.setColor(255,255,255);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
	
	//take a long string and break it into lines
	private void wrapText() {
		int i = 0;
		
		int verseBreak = 0;
		int strEnd = 0;
		int breakChar = 0;
		
		String str = "";

		//empty Vector to prepare for new batch of lines
		lines.removeAllElements();
		
		// Newlines are flattened because lines break only at spaces and '[' verse markers.
		text = text.replace('\n', ' ');
		
		//break up string into lines to be wrapped
		while (i + wrapWidth < text.length()) {	
			verseBreak = text.indexOf('[', i + wrapWidth - 5);
			strEnd = text.lastIndexOf(' ', (i + wrapWidth - 1));
			// A word too long for a line has no space to break at after i, so it is cut at the
			// wrap width.
			if (strEnd <= i) {
				strEnd = i + wrapWidth;
			}
						
			if (verseBreak > -1 && verseBreak < (i + wrapWidth)) {
				breakChar = verseBreak;
				
				str = text.substring(i, breakChar);

				i += breakChar - i;
			}
			else {
				breakChar = strEnd;
				
				str = text.substring(i, breakChar);
				
				i += breakChar - i;

			}
			
			lines.addElement(str);

		}
		
		str = text.substring(i);
		
		lines.addElement(str);
	}
	
	public final void keyPressed(int key) {
		
		if (getGameAction(key) == Canvas.DOWN) {
			// Scrolling down stops 5 lines before the end.
			if (scrollLine < lines.size() - 5) {
				scrollLine++;
			}
		}
		else if (getGameAction(key) == Canvas.UP) {
			if (scrollLine != 0) {
				scrollLine--;
			}
		}
		else if (getGameAction(key) == Canvas.FIRE) {
			if (verseInput != "") {
				int verseLocation = findVerse(Integer.parseInt(verseInput));
				
				if (verseLocation != -1) {
					scrollLine = verseLocation;
				}
				
				verseInput = "";
			}
		}
		else if (getGameAction(key) == Canvas.RIGHT) {
			if (verseInput == "") {
				int nextVerse = findNextVerse();
					
				if (nextVerse != -1) {
					scrollLine = nextVerse;
				}
			}
			else {
				int verseLocation = findVerse(Integer.parseInt(verseInput));
				
				if (verseLocation != -1) {
					scrollLine = verseLocation;
				}
				
				verseInput = "";
			}
		}
		else if (getGameAction(key) == Canvas.LEFT) {
			int prevVerse = findPreviousVerse();
				
			if (prevVerse != -1) {
				scrollLine = prevVerse;
			}
		}
		else if (key == KEY_STAR) {
			scrollLine = 0;
		}
		else if (key == KEY_POUND) {
			scrollLine = lines.size() - 1;
		}
		else if (key > 0 && Character.isDigit((char)key)) {
			verseInput += (char)key;
		}
		repaint();
	}
	
	private int findNextVerse() {//find next verse after current scroll line
		String line = null;
		
		for (int i = scrollLine + 1; i < lines.size(); i++) {
			line = ((String)lines.elementAt(i));
			
			if (line.indexOf('[') > -1) {
				 return i;
			}
		}
		return -1;
	}
	
	private int findPreviousVerse() {//find previous verse before current scroll line
		String line = null;

		for (int i = scrollLine - 1; i >= 0; i--) {
			line = ((String)lines.elementAt(i));
			
			if (line.indexOf('[') > -1) {
				return i;
			}

		}
		return -1;
	}
	
	private int findVerse(int verse) {//starting from last line, find first instance of verse
		String line = null;
		
		String verseString = String.valueOf(verse);
		
		// Scanning from the end, this returns the highest-index line containing the marker.
		for (int i = lines.size() - 1; i >= 0; i--) {
			line = ((String)lines.elementAt(i));
			
			if ((line.indexOf("[" + verseString + "]")) > -1) {
				return i;
			}
		}
		return -1; //verse number not found
	}
}
