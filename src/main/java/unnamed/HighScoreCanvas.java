/*
 * Keeps three best times for each of the three difficulties in nine parallel name and score slots,
 * and stores them in a record store as alternating name and score records. The constructor loads
 * the slots or seeds a new store. offerScore inserts a better time and opens a name form, whose OK
 * command writes back the current difficulty's slots. paint lists that difficulty's slots, and any
 * key returns to the screen passed to offerScore or showScores.
 */
package unnamed;

import com.lanlenia.games.bombs.full.BombsMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener {
	public final String recordName = "Bombs HighScore";
	/**
	 * Slots 0-2, 3-5 and 6-8 belong to difficulties 0, 1 and 2.
	 */
	public final int entryCount = 9;
	public String[] names;
	public int[] scores;
	private Command okCommand = new Command("OK",Command.BACK,1);
	public BombsMidlet midlet;
	public Displayable returnScreen = null;
	public int editIndex;
	public TextField nameField;
	
	public HighScoreCanvas(BombsMidlet midlet) {
		this.midlet = midlet;
		names = new String[entryCount];
		scores = new int[entryCount];
		// Entries not read from the store keep the values a new store starts with.
		for (int i = 0;i < entryCount;i++) {
			scores[i] = 999;
			names[i] = "NEW";
		}
		RecordStore highScoreStore = null;
		try {
			highScoreStore = RecordStore.openRecordStore(recordName, true);
			// A new store gets 18 records added in name, score order, so record IDs start at 1 and
			// slot i uses ID 2i+1 for its name and 2i+2 for its 4-byte score. The one stream
			// holding 999 serves every score record.
			if (highScoreStore.getNumRecords() == 0) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				dataStream.writeInt(999);
				String initialName = "NEW";
				for (int i = 0;i < entryCount;i++) {
					highScoreStore.addRecord(initialName.getBytes(),0,initialName.getBytes().length);
					highScoreStore.addRecord(byteStream.toByteArray(),0,4);
				}
			} else {
				for (int i = 0;i < entryCount;i++) {
					// For example, slot 0 reads name ID 1 and score ID 2, and slot 8 reads IDs 17
					// and 18.
					ByteArrayInputStream byteStream = new ByteArrayInputStream(highScoreStore.getRecord(i * 2 + 2));
					DataInputStream dataStream = new DataInputStream(byteStream);
					scores[i] = dataStream.readInt();
					names[i] = new String(highScoreStore.getRecord(i * 2 + 1));					
				}
			}
		} catch (Exception e) {
			// Failures are only printed; slots read before the failure keep their stored values
			// and the rest keep the defaults.
			System.out.println(e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (highScoreStore != null) {
					highScoreStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}
	public void showNotify() {
		repaint();
	}
	/**
	 * nameField and editIndex must have been set by offerScore. An empty name is stored as a
	 * single space. Only the current difficulty's three slots are written, because offerScore may
	 * have shifted all three; for difficulty 2 these are slots 6 to 8, record IDs 13 to 18.
	 */
	public void commandAction(Command c,Displayable s) {
		if (c == okCommand) {
			RecordStore highScoreStore = null;
			try {
				if (nameField.getString().length() > 0) {
					names[editIndex] = nameField.getString();
				} else {
					names[editIndex] = " ";
				}
			
				highScoreStore = RecordStore.openRecordStore(recordName, true);
				int difficultyEntryCount = 3;
				int startIndex = midlet.difficulty * difficultyEntryCount;
				int endIndex = startIndex + difficultyEntryCount;
				for (int i = startIndex;i < endIndex;i++) {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream(byteStream);
					dataStream.writeInt(scores[i]);
					highScoreStore.setRecord(i * 2 + 2,byteStream.toByteArray(),0,4);
					highScoreStore.setRecord(i * 2 + 1,names[i].getBytes(),0,names[i].getBytes().length);
				}
			
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			} finally {
				try {
					if (highScoreStore != null) {
						highScoreStore.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}
			Display.getDisplay(midlet).setCurrent(this);
		}
	}
	/**
	 * Draws a 2-pixel frame, the title, the difficulty name and a rule, then the current
	 * difficulty's three entries 12 pixels apart, for example "1-NEW" on the left with "999 secs"
	 * on the right.
	 */
	public void paint(Graphics g) {
		final int borderSize = 2;
		final int margin = 3;
		g.setColor(255,255,255);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0,0,0);
		g.fillRect(0,0,getWidth(),borderSize);
		g.fillRect(0,borderSize,borderSize,getHeight());
		g.fillRect(getWidth() - borderSize,0,borderSize,getHeight());
		g.fillRect(0,getHeight() - borderSize,getWidth(),borderSize);
		Font titleFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		g.setFont(titleFont);
		g.drawString("--High Scores--",getWidth() / 2,margin,Graphics.TOP | Graphics.HCENTER);
		int y = margin + titleFont.getHeight();
		switch (midlet.difficulty) {
			case 0:
				g.drawString("Easy", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				g.drawString("Medium", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2:
				g.drawString("Hard", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
				break;
		}
		y += titleFont.getHeight();
		g.fillRect(borderSize,y,getWidth(), borderSize);
		y += borderSize + 1;
		Font highScoreFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		g.setFont(highScoreFont);
		int difficultyEntryCount = 3;
		int startIndex = midlet.difficulty * difficultyEntryCount;
		int endIndex = startIndex + difficultyEntryCount;
		for (int i = startIndex;i < endIndex;i++) {
			g.drawString("" + (i - startIndex + 1) + "-" + names[i],borderSize + 1,y,Graphics.TOP | Graphics.LEFT);
			g.drawString("" + scores[i] + " secs",getWidth()-borderSize-1,y,Graphics.TOP | Graphics.RIGHT);
			y += 12;
		}
	}	
	/**
	 * Finds the first slot in the current difficulty with a strictly larger time, so an equal time
	 * does not enter. Lower entries shift down one place and the last is dropped. For example,
	 * times 40, 60, 999 and a time of 50 give 40, 50, 60 with slot 1 awaiting a name. If no slot
	 * is beaten, the display is left unchanged.
	 */
	public void offerScore(int time,Displayable returnScreen) {
		this.returnScreen = returnScreen;
		int difficultyEntryCount = 3;
		int startIndex = midlet.difficulty * difficultyEntryCount;
		int endIndex = startIndex + difficultyEntryCount;
		for (int i = startIndex;i < endIndex;i++) {
			if (time < scores[i]) {
				for (int j = endIndex - 1; j > i; j--) {
					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
				}
				editIndex = i;
				scores[i] = time;
				Form nameForm = new Form("New High Score!");
				// The label shows the rank and time, for example "No.2 50 secs"; names are limited
				// to 10 characters.
				nameField = new TextField("No." + (i - startIndex + 1) + " " + time + " secs","",10,TextField.ANY);
				nameForm.append(nameField);
				nameForm.addCommand(okCommand);
				nameForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(nameForm);
				return;
			}
		}
	}
	public void showScores(Displayable returnScreen) {
		this.returnScreen = returnScreen;
		Display.getDisplay(midlet).setCurrent(this);
	}
	public void keyPressed(int keyCode) {
		// Any key leaves the table for the screen stored by offerScore or showScores.
		Display.getDisplay(midlet).setCurrent(returnScreen);
	}
}
