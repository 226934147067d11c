package unnamed;

import java.util.TimerTask;

public class AnimationTask extends TimerTask {
	
	/** Declarations. */
	
	public MenuScreen canvas;
	/**
	 * Counted in milliseconds, on the assumption that a tick comes every 50 ms.
	 */
	public int elapsed;
	
	/** Constructor. */
	
	public AnimationTask( MenuScreen canvas ) {
	
		this.canvas = canvas;
		
		elapsed = 0;
	}
	
	/** Advance the intro screens and the slide-out transition. */
	
	public void run() {
	
		//	Increment the elapsed time.
		
		elapsed += 50;
	
		switch( canvas.state ) {
		
			case 0:
			
				//	Check the timing, and if it's due, make it screen 1.
				
				if( elapsed >= 1000 ) {
				
					//	Go to phase 1 of the splash.
					
					canvas.state = 1;
					
					//	Redraw the stuff.
					
					canvas.drawScreen();
				}
			
				// The checks use the total time from the start, so the logo shows from 1000 ms to
				// 2000 ms.
				break;
			
			case 1:
			
				//	Check the timing, and if it's due, put the splash up permanently.
			
				if( elapsed >= 2000 ) {
				
					//	Enable the menu and play the music.
					
					canvas.state = 2;
					
					canvas.menuEnabled = true;
					
					canvas.drawScreen();
					
					BoardCanvas.playSound( 2, 0 );
				}
			
				break;
			
			case 3:
			
				//	Increment the correct amounts.
				
				if( canvas.slideX >= canvas.screenWidth / 2 ) {
				
					//	Stop the music and start the game.
					
					BoardCanvas.stopSound( 2 );
					
					// This cancels the menu timer, which also stops this task, so startGame runs
					// only once.
					canvas.timer.cancel();
				
					canvas.midlet.startGame();
				}
				else {
			
					// Each step adds 1/15 of the size, so the slide ends after about 8 ticks,
					// since 8/15 is more than one half.
					canvas.slideX += canvas.screenWidth / 15;
					canvas.slideY += canvas.screenHeight / 15;
					
					
					canvas.drawScreen();
				}
		}

	}
	
}
