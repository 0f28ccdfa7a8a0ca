/*
 * Lets the user pick a passage on a canvas as book, chapter, first verse and last verse, one field
 * at a time, then hands a reference string to BibleReaderME. The step field holds the current
 * field and paint highlights that field in dark red. keyPressed changes the current field's value:
 * digit keys build numberInput, arrow keys change it by 1, # and * by 5, and FIRE confirms the
 * field. After the last confirmation it calls setPassage and then commandAction on the reader, so
 * setReader must be called first.
 */
package com.welrirel.bible;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This class takes input for the book and chapter to retrieve & passes the info
// to BibleReaderME.
public final class PassageSelector extends Canvas {
    protected int bookIndex;
    protected int chapter;
    protected int verse;
    protected int endVerse;
    /**
     * Current field: 10 book, 11 chapter, 12 first verse, 13 last verse, 20 loading. It starts at
     * 10 and FIRE moves it forward.
     */
    protected int step;
    Font font;
    /**
     * Digits typed for the current field. It is only ever reset to the literal "", so the
     * reference checks against "" tell whether anything has been typed.
     */
    String numberInput = "";
    int bookY;
    int chapterY;
    int verseY;
    BibleReaderME reader;

    public PassageSelector(String title) {
        this();
    }

    public PassageSelector() {
        // Large text is used on screens wider than 100 pixels.
        if (this.getWidth() > 100) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_LARGE);
        } else {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
        }
        this.step = 10;
        if (this.getHeight() / 2 > 30) {
            this.chapterY = this.getHeight() / 2;
        } else {
            this.chapterY = 27;
        }
        this.bookY = this.chapterY - 15;
        this.verseY = this.chapterY + 15;
    }

    public final void setReader(BibleReaderME reader) {
        this.reader = reader;
    }

    public final void paint(Graphics g) {
        drawTitle(g);
        if (step == 20) {
            // loading
            g.setColor(0x99, 0x00, 0x00);
            g.drawString("Loading passage...", 8, 20, 0);
            g.setColor(0x00, 0x00, 0x00);
        } else {
            if (step == 10) {
                g.setColor(0x99, 0x00, 0x00);
                g.drawString("Book: " + BibleReaderME.bookNames[bookIndex], 5,
                        this.bookY, 0);
                g.setColor(0x00, 0x00, 0x00);
                // While a book number is being typed, a white boxed prompt is drawn near the top,
                // sized to the prompt text's width plus 20.
                if (numberInput != "") {
                    int w = this.font.stringWidth("Book number: " + numberInput);
                    g.setColor(0xFF, 0xFF, 0xFF);
                    g.fillRect(2, 15, w + 20, 14);
                    g.setColor(0x00, 0x00, 0x00);
                    g.drawRect(2, 15, w + 20, 14);
                    g.drawString("Book number: " + numberInput, 4, 17, 0);
                }
            } else {
                g.drawString("Book: " + BibleReaderME.bookNames[bookIndex], 5,
                        this.bookY, 0);
            }
            if (this.step == 11) {
                g.setColor(0x99, 0x00, 0x00);
                g.drawString("Chapter: " + this.chapter, 5,
                        this.chapterY, 0);
                g.setColor(0x00, 0x00, 0x00);
            } else {
                g.drawString("Chapter: " + this.chapter, 5,
                        this.chapterY, 0);
            }
            if (this.step == 12) {
                g.setColor(0x99, 0x00, 0x00);
                g.drawString("Verse(s): " + this.verse, 5,
                        verseY, 0);
                g.setColor(0x00, 0x00, 0x00);
            } else {
                g.drawString("Verse(s): " + this.verse, 5,
                        verseY, 0);
            }
            if (this.step == 13) {
                g.setColor(0x99, 0x00, 0x00);
                g.drawString(" - " + this.endVerse, 60, this.verseY, 0);
                g.setColor(0x00, 0x00, 0x00);
            } else {
                g.drawString(" - " + this.endVerse, 60, this.verseY, 0);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // MIDP number keys report their character codes, so the key code is appended directly as a
        // digit.
        if (keyCode > 0 && Character.isDigit((char) keyCode)) {
            // Process number
            numberInput = numberInput + (char)keyCode;
            if (step == 10) {
                // A book number keeps at most two digits, and a third is dropped. For example,
                // "12" then "3" stays "12".
                if (numberInput.length() > 2) {
                    numberInput = numberInput.substring(0, numberInput.length() - 1);
                }
            } else if (step == 11) {
                // The chapter follows each digit at once. A third digit is still parsed, so "123"
                // sets 123 before the clamp below lowers it, and the input then restarts.
                this.chapter = Integer.parseInt(numberInput);
                if (numberInput.length() > 2) {
                    numberInput = "";
                }
            } else if (step == 12) {
                this.verse = Integer.parseInt(numberInput);
            } else if (step == 13) {
                this.endVerse = Integer.parseInt(numberInput);
            }
        } else if (this.getGameAction(keyCode) == Canvas.FIRE) {
            // Select things
            if (step == 10) {
                if (numberInput != "") {
                    // Typed book numbers count from 1, so "12" selects index 11. A value that is
                    // out of range is fixed by the clamps after the branches.
                    bookIndex = Integer.parseInt(numberInput) - 1;
                    numberInput = "";
                } else {
                    numberInput = "";
                    // FIRE with nothing typed confirms the current book and moves to the chapter.
                    step++;
                }
            } else if (step == 11) {
                if (numberInput != "") {
                    this.chapter = Integer.parseInt(numberInput);
                }
                numberInput = "";
                // A chapter left at 0 is treated as the first chapter.
                if (this.chapter == 0) {
                    this.chapter = 1;
                }
                step++;
            } else if (this.step == 12) {
                // The last verse starts equal to the first, so confirming it unchanged yields a
                // single-verse reference.
                this.endVerse = this.verse;
                numberInput = "";
                this.step = 13;
            } else if (step == 13) {
                // With nothing typed, or either verse at 0, the stored values pick the reference:
                // "abbr ch v-e" when the last verse is above the first, else "abbr ch" when the
                // first is 0, or else "abbr ch v".
                // Otherwise the typed digits become the last verse.
                if (numberInput == "" || this.verse == 0 ||
                        this.endVerse == 0) {
                    if (this.endVerse > this.verse) {

                        reader.setPassage(BibleReaderME.bookAbbreviations[bookIndex] + " " +
                                this.chapter + " " + this.verse + "-" + this.endVerse);
                    } else if (this.verse == 0) {
                        reader.setPassage(BibleReaderME.bookAbbreviations[bookIndex] + " " +
                                this.chapter);
                    } else {
                        reader.setPassage(BibleReaderME.bookAbbreviations[bookIndex] + " " +
                                this.chapter + " " + this.verse);
                    }
                } else {
                    this.endVerse = Integer.parseInt(numberInput);
                    reader.setPassage(BibleReaderME.bookAbbreviations[bookIndex] + " " +
                                this.chapter + " " + this.verse + "-" + this.endVerse);
                }
                numberInput = "";
                // No key branch handles step 20, so from here on key presses only reach the clamps
                // and repaint. The loading text is painted before the passage is fetched.
                step = 20;
                repaint();
                serviceRepaints();
                // The Go command is passed straight to the reader's handler. The repaint is
                // flushed before this call, so the loading text shows while the handler runs.
                reader.commandAction(new Command("Go", Command.SCREEN, 1), this);
            }
        } else if (this.getGameAction(keyCode) == Canvas.DOWN
                || this.getGameAction(keyCode) == Canvas.RIGHT) {
            // Down / right
            if (step == 10) {
                bookIndex++;
            } else if (step == 11) {
                this.chapter++;
                numberInput = "";
            } else if (step == 12) {
                this.verse++;
                numberInput = "";
            } else if (step == 13) {
                this.endVerse++;
                numberInput = "";
            }
        } else if (keyCode == KEY_POUND /*35*/) {
            if (step == 10) {
                bookIndex += 5;
            } else if (step == 11) {
                this.chapter += 5;
                numberInput = "";
            } else if (step == 12) {
                this.verse += 5;
                numberInput = "";
            } else if (step == 13) {
                this.endVerse += 5;
                numberInput = "";
            }
        } else if (keyCode == KEY_STAR /*42*/) {
            if (step == 10) {
                bookIndex -= 5;
            } else if (step == 11) {
                this.chapter -= 5;
                numberInput = "";
            } else if (step == 12) {
                this.verse -= 5;
                numberInput = "";
            } else if (step == 13) {
                this.endVerse -= 5;
                numberInput = "";
            }
        } else if (this.getGameAction(keyCode) == Canvas.UP) {
            // Up
            if (step == 10) {
                bookIndex--;
            } else if (step == 11) {
                this.chapter--;
                numberInput = "";
            } else if (step == 12) {
                this.verse--;
                numberInput = "";
            } else if (step == 13) {
                this.endVerse--;
                numberInput = "";
            }
        }
        // The clamps run after every key, including typed input. A book number of 99 ends at index
        // 65, and index 0 is the first of the 66 books.
        if (bookIndex < 0) {
            // Clamp to the first book
            bookIndex = 0;
        } else if (bookIndex > 65) {
            // Clamp to the last book
            bookIndex = 65;
        }

        // The upper bound uses the chapter count of the already clamped book. Chapter 0 is allowed
        // here, and the step 11 FIRE raises it to 1.
        if (chapter < 0) {
            // Chapter may not be negative
            chapter = 0;
        } else if (chapter > BibleReaderME.chapterCounts[bookIndex]) {
            // Chapter too high; set to highest possible.
            chapter = BibleReaderME.chapterCounts[bookIndex];
        }

        if (verse < 0) {
            // Verse may not be negative
            verse = 0;
        }

        repaint();
    }

    /**
     * Clears the whole canvas to white, then draws the shared header. It restores the caller's
     * colour so that paint's later text keeps its colour.
     */
    private void drawTitle(Graphics g) {
        int originalColor = g.getColor();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        BibleReaderME.drawHeader(g, "Passage Selection", this.getWidth());
        g.setColor(originalColor);
    }
}
