/*
 * Runs the game's lifecycle. The constructor records the one live instance in a static field and
 * loads the high-score screen and the sounds, and startApp shows the menu with its intro.
 * startGame builds the board and drives it with a Timer firing every 50 ms. The static
 * returnToMenu and quit cancel that timer before swapping screens or exiting, so they depend on
 * the constructor having run first.
 */
package com.lanlenia.games.bombs.full;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BoardCanvas;
import unnamed.HighScoreCanvas;
import unnamed.MenuScreen;
import unnamed.WatchdogTask;

/**
*	The MIDlet for the game. Not really much to talk about here.
*/

public class BombsMidlet extends MIDlet {

	//	Declarations.
	
	private static BombsMidlet instance = null;
	
	public BoardCanvas board;
	public WatchdogTask boardTicker;
	
	public HighScoreCanvas scores;
	public Timer timer = null;
	
	/**
	 * The menu loads this from the settings store and writes it back as a single byte when the
	 * player picks a new level.
	 */
	public int difficulty = 0;	//	0 = easy, 1 = medium, 2 = hard.
	
	//	Constructor.
	
	public BombsMidlet() {
	
		// The static quit and returnToMenu reach the running MIDlet only through this field.
		instance = this;
		
		scores = new HighScoreCanvas( this );
		BoardCanvas.loadSounds();
	}
	
	public void startApp() {
	
		Display.getDisplay( this ).setCurrent( new MenuScreen( this, true ) );
	}
	
	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}
	
	public static void quit() {
	
		if( instance.timer != null ) {
		
			instance.timer.cancel();
			
			instance.timer = null;
		}
		
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
	}
	
	public static void returnToMenu() {
	
		if( instance.timer != null ) {
		
			instance.timer.cancel();
			
			instance.timer = null;
		}
		
		instance.board = null;
		instance.boardTicker = null;
		
		System.gc();
		
		Display.getDisplay( instance ).setCurrent( new MenuScreen( instance, false ) );
	}
	
	public void startGame() {
	
		//	Start up the timer and start the animation.
	
		try {
	
			board = new BoardCanvas( this );
		
			boardTicker = new WatchdogTask( board );
			
			timer = new Timer();
		
			// The first tick comes after 50 ms and then every 50 ms, until returnToMenu or quit
			// cancels the timer.
			timer.schedule( boardTicker, 50, 50 );
			
			Display.getDisplay( this ).setCurrent( board );
		}
		catch( Exception e ) {
		
			Alert alert = new Alert( "Exception occured", e.toString(), null, AlertType.ERROR );
			
			alert.setTimeout( Alert.FOREVER );
			
			// The alert stays until dismissed, and then the menu opens without the intro.
			Display.getDisplay( this ).setCurrent( alert, new MenuScreen( this, false ) );
		}
	}
	
}
