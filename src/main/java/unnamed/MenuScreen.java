/*
 * Draws the intro sequence and the splash on an off-screen buffer, and gives the player the menu
 * and its Forms. AnimationTask, scheduled here every 50 ms, moves state from 0 (intro image) to 1
 * (logo and name) to 2 (splash, menu enabled, music). After "Start Game" sets state 3, it shrinks
 * the splash into the centre and then calls startGame. The constructor loads the music, sound and
 * vibrate flags and the difficulty from a two-record store, and commandAction writes them back
 * when they change.
 */
package unnamed;

import com.lanlenia.games.bombs.full.BombsMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * The state field uses 0 and 1 for the intro frames, 2 for the splash with the menu available, and
 * 3 for the slide-out; AnimationTask and commandAction change it, and drawScreen and paint read
 * it.
 */
public class MenuScreen extends FullCanvas implements CommandListener {
	
	/** Declarations. */
	
	public byte state;
	
	private Command backCommand = new Command( "Back", Command.BACK, 1 );
	
	/**
	 * Both OK commands share a label and a type but are separate objects, so commandAction tells
	 * them apart by reference.
	 */
	private Command difficultyOkCommand = new Command( "OK", Command.BACK, 1 );
	private Command settingsOkCommand = new Command( "OK", Command.BACK, 1 );
	
	private List menuList;
	/**
	 * commandAction matches the selected entry by these exact strings, so renaming one here needs
	 * the same change there.
	 */
	private String menuItems[] = {
		"Start Game", "Difficulty Level", "High Scores", "Settings", "Help", "About", "Quit"
	};
	
	/**
	 * Soft key 1 opens the menu only once this is true, which happens on reaching state 2.
	 */
	public boolean menuEnabled = false;
	
	public Form settingsForm;
	public Form difficultyForm;
	public Form helpForm;
	public Form aboutForm;
	
	public ChoiceGroup settingsChoice;
	public ChoiceGroup difficultyChoice;
	
	public BombsMidlet midlet;
	
	public AnimationTask animator;
	public Timer timer;
	
	public Image splashImage;
	public Image logoImage;
	public Image introImage;
	/**
	 * buffer holds the intro and splash frames, and gameBuffer holds the slide-out frames, which
	 * are drawn by clipping buffer. The splash last drawn in state 2 is therefore what shrinks.
	 */
	public Image buffer;
	public Graphics bufferGraphics;
	public Image gameBuffer;
	public Graphics gameGraphics;
	
	public short screenWidth, screenHeight;
	
	/**
	 * The inset of the slide-out window from each edge, which AnimationTask grows by one fifteenth
	 * of the screen size on each tick.
	 */
	public short slideX = 0;
	public short slideY = 0;
	
	/** Constructor. Create the menu. */
	
	public MenuScreen( BombsMidlet midlet, boolean introduction ) {
	
		this.midlet = midlet;
	
		// With the intro, the timer walks the states from 0 to 2; without it, as after a game, the
		// splash and menu come up at once.
		if( introduction ) {
		
			state = 0;
		}
		else {
		
			state = 2;
		}
	
		try {
		
			//	Load the splash screen images.
			
			logoImage = Image.createImage( "/images/s_ms.png" );
			introImage = Image.createImage( "/images/jamba.png" );
			splashImage = Image.createImage( "/images/bombs_splash.png" );
			
			//	Create double buffering screens.

			screenHeight = (short)getHeight();
			screenWidth = (short)getWidth();

			buffer = Image.createImage( screenWidth, screenHeight );
			bufferGraphics = buffer.getGraphics();
			gameBuffer = Image.createImage( screenWidth, screenHeight );
			gameGraphics = gameBuffer.getGraphics();
			
			//	Open RMS and get settings and difficulty.
			
			RecordStore record = RecordStore.openRecordStore( "settings", true );
			
			// Any count other than two, including a newly created empty store, means the layout is
			// unknown, so the store is deleted and rebuilt. A fresh store numbers its records from
			// 1, which makes the two adds below records 1 and 2, as the reads and setRecord calls
			// expect.
			if( record.getNumRecords() != 2 ) {
			
				//	Store the default settings.
			
				record.closeRecordStore();
			
				RecordStore.deleteRecordStore( "settings" );
				
				record = RecordStore.openRecordStore( "settings", true );
				
				//	Default the settings to music, sound and vibrate enabled.
				
				byte settingsData[] = new byte[ 1 ];
				
				//	Bit 1: Music. Bit 2: Sound. Bit 3: Vibrate.
				
				settingsData[ 0 ] = 0x07;
				
				record.addRecord( settingsData, 0, settingsData.length );
				
				//	Default the difficulty to easy.
				
				settingsData[ 0 ] = 0x00;
				
				record.addRecord( settingsData, 0, settingsData.length );
			}
			else {
			
				//	Get the settings data.
				
				byte settingsData[] = record.getRecord( 1 );
				
				// Each flag is one bit of record 1: for example, 0x05 turns music and vibrate on
				// and sound off.
				BoardCanvas.musicEnabled = ( settingsData[ 0 ] & 0x01 ) == 0x01;
				BoardCanvas.soundEnabled = ( settingsData[ 0 ] & 0x02 ) == 0x02;
				BoardCanvas.vibrationEnabled = ( settingsData[ 0 ] & 0x04 ) == 0x04;
				
				//	Get difficulty data.
				
				settingsData = record.getRecord( 2 );
				
				// Record 2 holds the difficulty index, 0 to 2, in the same order as
				// difficultyItems.
				midlet.difficulty = settingsData[ 0 ];
			}
			
			record.closeRecordStore();
			
			//	Create the difficulty item.
			
			difficultyForm = new Form( "Difficulty" );
			
			String difficultyItems[] = { "Easy", "Medium", "Hard" };
			
			difficultyChoice = new ChoiceGroup( "", Choice.EXCLUSIVE, difficultyItems, null );
			
			difficultyForm.append( difficultyChoice );
			difficultyForm.addCommand( difficultyOkCommand );
			difficultyForm.setCommandListener( this );
			
			//	Create the settings choice group.
			
			settingsForm = new Form( "Settings" );
			
			String settingsItems[] = { "Music", "Sound", "Vibrate" };
			
			// Multiple choice whose indices 0, 1 and 2 line up with the music, sound and vibrate
			// bits.
			settingsChoice = new ChoiceGroup( "", Choice.MULTIPLE, settingsItems, null );
			
			settingsForm.append( settingsChoice );
			settingsForm.addCommand( settingsOkCommand );
			settingsForm.setCommandListener( this );
			
			//	Create the help.
			
			helpForm = new Form( "Help" );
			
			helpForm.append( "Try to uncover the location of all the bombs in the game as fast as possible without setting one off. Use the 2, 4, 6, 8 to move the pointer and 5 to uncover the square. Use 1 to flag squares." );
			helpForm.addCommand( backCommand );
			helpForm.setCommandListener( this );
			
			//	Create the about.
			
			aboutForm = new Form( "About" );
			
			aboutForm.append( "Bombs\n1.0.3\nBombs is a product of Northwind Studios. For more information, questions or feedback please email info@northwind.example.\nCopyright Northwind Studios 2002. All Rights Reserved.\nWarning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program, or any portion of it, may result in severe civil and criminal penalties, and will be prosecuted to the maximum extent possible under the law." );
			aboutForm.addCommand( backCommand );
			aboutForm.setCommandListener( this );
			
			//	Create the menu.
			
			menuList = new List( "Menu", List.IMPLICIT, menuItems, null );
			
			menuList.addCommand( backCommand );
			menuList.setCommandListener( this );
			
			//	Create the animation.
			
			timer = new Timer();
			animator = new AnimationTask( this );
			
			// The task keeps running in state 2 with nothing to do, and it carries out the
			// slide-out once state becomes 3. It cancels this timer itself when the slide ends.
			timer.schedule( animator, 50, 50 );
			
			//	Play the music if it's menu.
			
			if( state == 2 ) {
			
				// When the intro runs, AnimationTask enables the menu and starts the music
				// instead, at 2000 ms.
				menuEnabled = true;
				
				BoardCanvas.playSound( 2, 0 );
			}
			
			//	Draw the current state to the buffer.
			
			drawScreen();
		}
		catch( Exception e ) {
		
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the commands from the list and the three Forms. The first three branches match
	 * commands by identity, and the last handles only selections from the list.
	 */
	public void commandAction( Command command, Displayable displayable ) {
	
		//	Check for back.
		
		if( command == backCommand ) {
		
			Display.getDisplay( midlet ).setCurrent( this );
		}
		
		//	Check for an ok from the difficulty form.
		
		else if( command == difficultyOkCommand ) {
		
			// The store is written only when the level actually changes. If the write fails, the
			// new level still holds in memory for this run.
			if( difficultyChoice.getSelectedIndex() != midlet.difficulty ) {
		
				midlet.difficulty = difficultyChoice.getSelectedIndex();
			
				//	Save the difficulty.
				
				try {
			
					RecordStore record = RecordStore.openRecordStore( "settings", true );
				
					//	Set the difficulty record.
					
					byte difficultyData[] = new byte[ 1 ];
					
					difficultyData[ 0 ] = (byte)midlet.difficulty;
					
					record.setRecord( 2, difficultyData, 0, 1 );
					
					record.closeRecordStore();
				}
				catch( Exception e ) {
				
				}
			}
			
			Display.getDisplay( midlet ).setCurrent( menuList );
		}
		
		//	Check for an ok from the settings screen.
		
		else if( command == settingsOkCommand ) {
		
			//	Save the audio and vibration states.
			
			if( settingsChoice.isSelected( 0 ) != BoardCanvas.musicEnabled || settingsChoice.isSelected( 1 ) != BoardCanvas.soundEnabled || settingsChoice.isSelected( 2 ) != BoardCanvas.vibrationEnabled ) {
			
				//	Set the states.
				
				BoardCanvas.musicEnabled = settingsChoice.isSelected( 0 );
				BoardCanvas.soundEnabled = settingsChoice.isSelected( 1 );
				BoardCanvas.vibrationEnabled = settingsChoice.isSelected( 2 );
				
				//	Save the settings.
				
				try {
				
					RecordStore record = RecordStore.openRecordStore( "settings", true );
				
					//	Set the settings record.
					
					byte settingsData[] = new byte[ 1 ];
					
					// The byte is rebuilt from the three flags with the same bit layout the
					// constructor reads; for example, music and sound on with vibrate off gives
					// 0x03.
					settingsData[ 0 ] = 0x00;
					
					if( BoardCanvas.musicEnabled ) {
					
						settingsData[ 0 ] |= 0x01;
					}
					
					if( BoardCanvas.soundEnabled ) {
					
						settingsData[ 0 ] |= 0x02;
					}
					
					if( BoardCanvas.vibrationEnabled ) {
					
						settingsData[ 0 ] |= 0x04;
					}
					
					record.setRecord( 1, settingsData, 0, 1 );
					
					record.closeRecordStore();
					
					// The menu music follows the new setting at once, and this runs only after the
					// store write succeeds.
					if( !BoardCanvas.musicEnabled ) {
					
						BoardCanvas.stopSound( 2 );
					}
					else {
					
						BoardCanvas.playSound( 2, 0 );
					}
				}
				catch( Exception e ) {
				
					e.printStackTrace();
				}
			}
		
			Display.getDisplay( midlet ).setCurrent( menuList );
		}
		
		// Check for commands from the menu.
		
		else if( displayable == menuList && command == List.SELECT_COMMAND ) {
		
			String option = menuList.getString( menuList.getSelectedIndex() );
			
			if( option.equals( "Start Game" ) ) {
			
				// Showing this canvas and setting state 3 lets the next timer tick start the
				// slide-out. AnimationTask then calls startGame once the inset reaches half the
				// screen width.
				Display.getDisplay( midlet ).setCurrent( this );
				
				state = 3;
			}
			else if( option.equals( "Difficulty Level" ) ) {
			
				// Preselects the stored level, so pressing OK without a change leaves the store
				// untouched.
				difficultyChoice.setSelectedIndex( midlet.difficulty, true );
			
				Display.getDisplay( midlet ).setCurrent( difficultyForm );
			}
			else if( option.equals( "High Scores" ) ) {
			
				midlet.scores.showScores( this );
			}
			else if( option.equals( "Settings" ) ) {
			
				//	Set the choice group selection.
			
				settingsChoice.setSelectedIndex( 0, BoardCanvas.musicEnabled );
				settingsChoice.setSelectedIndex( 1, BoardCanvas.soundEnabled );
				settingsChoice.setSelectedIndex( 2, BoardCanvas.vibrationEnabled );
				
				Display.getDisplay( midlet ).setCurrent( settingsForm );
			}
			else if( option.equals( "Help" ) ) {
			
				Display.getDisplay( midlet ).setCurrent( helpForm );
			}
			else if( option.equals( "About" ) ) {
			
				Display.getDisplay( midlet ).setCurrent( aboutForm );
			}
			else if( option.equals( "Quit" ) ) {
			
				// The animation timer is stopped here because quit cancels only the MIDlet's own
				// game timer.
				timer.cancel();
			
				BombsMidlet.quit();
			}
		}
	}
	
	public void drawScreen()
	{		
		//	Check what screen we are in.
		
		switch( state ) {
		
			case 0:
			
				bufferGraphics.setColor( 255, 255, 255 );
				
				bufferGraphics.fillRect( 0, 0, screenWidth, screenHeight );
			
				bufferGraphics.drawImage( introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
				
				break;
		
			case 1:
			
				//	Draw the logo and draw the company name.
				
				Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
				Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
				
				bufferGraphics.setFont( largeFont );
				
				bufferGraphics.setColor( 255, 255, 255 );
				
				bufferGraphics.fillRect( 0, 0, screenWidth, screenHeight );

				bufferGraphics.setColor( 0, 0, 0 );
			
				// Centres the logo, the name line and the small line as one block. For a
				// 128-pixel-high screen with a 40-pixel logo and font heights of 15 and 12, the
				// block is 67 tall and top is 64 - 33 = 31. The name then starts at 71 and the
				// small line at 86.
				int top = ( screenHeight / 2 ) - ( ( logoImage.getHeight() + largeFont.getHeight() + smallFont.getHeight() ) / 2 );
			
				bufferGraphics.drawImage( logoImage, screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP );
				
				top += logoImage.getHeight();
				
				bufferGraphics.drawString( "Northwind Studios", screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP );
				
				top += largeFont.getHeight();
				
				bufferGraphics.setFont( smallFont );
			
				bufferGraphics.drawString( "presents", screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP );
			
				break;
			
			case 2:
				
				//	Draw the splash screen.
				
				bufferGraphics.setColor( 0, 0, 0 );
				
				bufferGraphics.fillRect( 0, 0, screenWidth, screenHeight );
				
				bufferGraphics.drawImage( splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
				
				break;
				
			case 3:
			
				//	Slide out.
			
				gameGraphics.setColor( 255, 255, 255 );
			
				gameGraphics.fillRect( 0, 0, screenWidth, screenHeight );
				
				// Once the inset reaches half the screen, no part of the splash would be visible,
				// so a loading message is drawn instead. For a 128-pixel width the inset steps by
				// 8 and reaches 64 after eight ticks.
				if( slideX >= screenWidth / 2 || slideY >= screenHeight / 2 ) {
				
					//	Draw the loading message.
					
					gameGraphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
				
					// The clip is reset because the previous frames left it narrowed to the
					// shrinking window.
					gameGraphics.setClip( 0, 0, screenWidth, screenHeight );
					
					gameGraphics.setColor( 0, 0, 0 );
				
					gameGraphics.drawString( "Loading", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM );
				
					gameGraphics.drawString( "Please Wait...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP );
				}
				else {
				
					// Only the centred window, inset by slideX and slideY on every side, shows the
					// splash from buffer; the rest stays white.
					gameGraphics.setClip( slideX, slideY, screenWidth - ( slideX * 2 ), screenHeight - ( slideY * 2 ) );
					 
					gameGraphics.drawImage( buffer, 0, 0, Graphics.LEFT | Graphics.TOP );
				}
				
				break;
		}
		
		// drawScreen only fills a buffer; the repaint request makes paint copy it to the screen.
		repaint();
	}
	
	public void paint( Graphics g ) {
	
		// Copies the buffer that drawScreen filled for the current state: gameBuffer during the
		// slide-out and buffer otherwise.
		switch( state ) {
		
			case 3:
			
				g.drawImage( gameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP );
			
			break;
			
			default:

				g.drawImage( buffer, 0, 0, Graphics.LEFT | Graphics.TOP );
			
			break;
		}
	}
	
	public void keyPressed( int keyCode ) {
		
		//	Take action on the key.
		
		switch( keyCode ) {
		
			// KEY_SOFTKEY1 comes from FullCanvas, and other keys are ignored on this screen.
			case KEY_SOFTKEY1:
			
				//	Only take action if the menu is enabled.
				
				if( menuEnabled ) {
			
					Display.getDisplay( midlet ).setCurrent( menuList );
				}
			
				break;
		}
		
	}
}
