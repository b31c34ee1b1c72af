import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

// ─────────────────────────────────────────────────────────────────────────────
// class GameCanvas
//
// Full-screen game canvas.  Runs the frame loop through
// Display.callSerially(), draws the HUD text and turns key events into the
// key bitmasks read by FantasticFour.
// ─────────────────────────────────────────────────────────────────────────────
public final class GameCanvas extends FullCn
						implements Runnable
{

	/** Reference back to the root game object. */
	FantasticFour game ;

	/** Bitmask of the keys currently held down. */
	static int pendingKeys = 0 ;

	/** Logical key index mapped from the last digit key pressed (-1 = none). */
	int lastKeyIndex = -1 ;

	/** Digit value of last key that was pressed (0-9, -1 if not a digit). */
	int keyDigit = -1 ;

	/** Shared M3G rendering context. */
	static Graphics3D graphics3D ;

	/** Time at which the frame counter was last reset. */
	long lastFpsTime = 0L ;

	/** Number of frames run since lastFpsTime. */
	static int frameCount ;

	/**
	 * When false, use the primary key-map keyMapPrimary[].
	 * When true, use the secondary key-map keyMapAlt[].
	 */
	boolean useAltKeys = false ;

	/** Wall-clock time (ms) of the last new key press. */
	long lastPressTime ;

	/** Newly pressed key bits of the last press, for double-tap detection. */
	int lastKeyMask ;

	/** Set while a double-tapped key stays held. */
	boolean keyRepeat = false ;

	/** Primary key-map: maps scan-code digit [0-9] → logical key index. */
	int keyMapPrimary[] = { -1, 7, 0, 1, 6, -1, 2, 5, 4, 3 }  ;

	/** Secondary (alt) key-map used while useAltKeys is set. */
	int keyMapAlt[] = { 0, 0, 6, 6, 4, 4, 4, 4, 2, 2 }  ;

	/** Text string drawn at the bottom-left of the HUD. */
	String hudLeft = "" ;

	/** Text string drawn at the bottom-right of the HUD. */
	String hudRight = "" ;

	/**
	 * Frames left for the HUD text to slide out.
	 * -1 or above 3 shows the text fully; 0 hides it.
	 */
	int hudTimer = 0 ;

	/** Font used throughout the HUD and general UI text. */
	static Font hudFont = Font.getFont( Font.FACE_SYSTEM,
		Font.STYLE_PLAIN, Font.SIZE_SMALL ) ;

	/** Camera position triple. */
	static int[] cameraPos = { 0, 0, 300 } ;

	/** Camera direction triple. */
	static int[] cameraRot = { 0, 0, -1024 } ;

	/** Wall-clock time (ms) at which the previous frame finished. */
	static long lastTickTime ;

	/**
	 * Main-canvas constructor.
	 *
	 * @param parent  the root FantasticFour midlet (used as Display context)
	 */
	GameCanvas( FantasticFour parent )
	{
		this.game = parent ;
		setFullScreenMode( true )  ;



		// The single Graphics3D context, used by AssetLoader.renderScene.
		graphics3D = Graphics3D.getInstance()  ;
	}

	/**
	 * Standard MIDP paint callback.
	 *
	 * Lets the game draw the current frame, then draws the HUD text
	 * at the bottom of the screen.
	 */
	protected final void paint( Graphics g )
	{


		GameScene.runLoader()  ;



		FantasticFour.paint( g )  ;

		















		g.setColor( 0xffffff )  ;
		g.setFont( hudFont )  ;
		g.setClip( 0, 0, FantasticFour.width, FantasticFour.height )  ;


		// hudTimer -1 keeps the text shown; above 3 it shows fully.
		if ( hudTimer == -1 || hudTimer > 3 )
		{

			g.drawString( hudLeft,
				2,
				( FantasticFour.height - 0 - hudFont.getHeight() ),
				Graphics.LEFT | Graphics.TOP )  ;
			g.drawString( hudRight,
				FantasticFour.width,
				( FantasticFour.height - 0 - hudFont.getHeight() ),
				Graphics.RIGHT | Graphics.TOP )  ;



			int lineH = hudFont.getHeight() + 3  ;
			if ( FantasticFour.state == 5 && !FantasticFour.paused )
			{
				// The separator line is drawn only in state 5 while not paused.
				g.drawRect( 2, ( FantasticFour.height - lineH ),
					( FantasticFour.width - 4 ), 1 )  ;
			}
		}
		else if ( hudTimer != 0 )
		{

			// 1..3 slides the text down, e.g. font height 16 with timer 2 gives 8 px.
			int slideOff = ( ( hudFont.getHeight() * hudTimer ) >> 2 )  ;
			g.drawString( hudLeft,
				2,
				( FantasticFour.height - 0 - slideOff ),
				Graphics.LEFT | Graphics.TOP )  ;
			g.drawString( hudRight,
				FantasticFour.width,
				( FantasticFour.height - 0 - slideOff ),
				Graphics.RIGHT | Graphics.TOP )  ;
		}

		if ( hudTimer > 0 )
		{
			hudTimer--  ;
		}
	}


	final void setHud( String left, String right, int timer )
	{
		this.hudLeft = left  ;
		this.hudRight = right  ;
		this.hudTimer = timer  ;
	}




	final void updateKeys()
	{

		FantasticFour.keyState = pendingKeys  ;


		// Bits down now but not at the previous update, i.e. new presses. keyCode holds the
		// previous snapshot.
		FantasticFour.keyBits = pendingKeys & ( ~FantasticFour.keyCode )  ;


		FantasticFour.keyCode = pendingKeys  ;


		// 0x3ff000 covers the ten digit bits, 0x1000 << 0..9. lastKey is set only on the update a
		// digit is newly pressed.
		if ( ( FantasticFour.keyBits & 0x3ff000 ) != 0 )
		{
			FantasticFour.lastKey = keyDigit  ;
		}
		else
		{
			FantasticFour.lastKey = -1  ;
		}

		// A key pressed again within 300 ms is flagged as a double tap.
		if ( FantasticFour.keyBits != 0 )
		{
			if ( FantasticFour.keyBits == lastKeyMask &&
							System.currentTimeMillis() - lastPressTime < 300L )
			{
				FantasticFour.keyBits |= 0x1000000  ;
				keyRepeat = true  ;
			}
			else
			{
				lastKeyMask = FantasticFour.keyBits  ;
			}

			lastPressTime = System.currentTimeMillis()  ;
		}

		// The double-tap bit stays in keyState only while exactly the tapped keys remain held.
		if ( keyRepeat && FantasticFour.keyState == lastKeyMask )
		{
			FantasticFour.keyState |= 0x1000000  ;
		}
		else
		{
			keyRepeat = false  ;
		}
	}


	final void resetKeys()
	{
		pendingKeys = 0  ;
		lastKeyIndex = -1  ;
	}

	/**
	 * MIDP keyPressed callback (wired via FullCn override).
	 *
	 * Translates platform key-codes to bitmask flags in pendingKeys.
	 * Digit keys set a bit in the 0x3FF000 range so they can be detected
	 * separately from directional/action bits.
	 */
	protected final void KEYPRESSED( int keyCode )
	{
		if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
		{
			// Digit 5 sets 0x1000 << 5 = 0x20000.
			pendingKeys |= 0x1000 << ( keyCode - KEY_NUM0 )  ;

			if ( useAltKeys )
			{
				lastKeyIndex = keyMapAlt[ keyCode - KEY_NUM0 ]  ;
			}
			else
			{
				lastKeyIndex = keyMapPrimary[ keyCode - KEY_NUM0 ]  ;
			}

			keyDigit = keyCode - KEY_NUM0  ;
			return  ;
		}

		keyDigit = -1  ;
		switch ( keyCode )
		{
		case -1:
		case 1:
			// Opposite directions exclude each other: 4/8 and 1/2. Pressing one clears the other.
			pendingKeys &= ~8  ;
			pendingKeys |= 4  ;
			break  ;
		case -4:
		case 5:
			pendingKeys &= ~1  ;
			pendingKeys |= 2  ;
			break  ;
		case -2:
		case 6:
			pendingKeys &= ~4  ;
			pendingKeys |= 8  ;
			break  ;
		case -3:
		case 2:
			pendingKeys &= ~2  ;
			pendingKeys |= 1  ;
			break  ;
		case -5:
			pendingKeys |= 0x800  ;
			break  ;
		case -6:
			pendingKeys |= 0x200  ;
			break  ;
		case -7:
			pendingKeys |= 0x400  ;
			break  ;
		case -8:
			pendingKeys |= 0x2000000  ;
			break  ;
		case KEY_POUND:
			pendingKeys |= 0x400000  ;
			break  ;
		case KEY_STAR:
			pendingKeys |= 0x800000  ;
			break  ;
		}
	}

	/**
	 * MIDP keyReleased callback.
	 * Removes the corresponding bit from pendingKeys.
	 */
	protected final void KEYRELEASED( int keyCode )
	{
		if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
		{
			pendingKeys &= ~( 0x1000 << ( keyCode - KEY_NUM0 ) )  ;
			lastKeyIndex = -1  ;
			keyDigit = -1  ;
			return  ;
		}

		switch ( keyCode )
		{
		case -1:
		case 1:
			pendingKeys &= ~4  ;
			break  ;
		case -4:
		case 5:
			pendingKeys &= ~2  ;
			break  ;
		case -2:
		case 6:
			pendingKeys &= ~8  ;
			break  ;
		case -3:
		case 2:
			pendingKeys &= ~1  ;
			break  ;
		case -5:
			pendingKeys &= ~0x800  ;
			break  ;
		case -6:
			pendingKeys &= ~0x200  ;
			break  ;
		case -7:
			pendingKeys &= ~0x400  ;
			break  ;
		case -8:
			// Equal to ~0x2000000.
			pendingKeys &= 0xfdffffff ;
			break  ;
		case KEY_POUND:
			pendingKeys &= ~0x400000  ;
			break  ;
		case KEY_STAR:
			pendingKeys &= ~0x800000  ;
			break  ;
		}
	}

	/** Called when the canvas is obscured. */
	protected final void hideNotify()
	{
		FantasticFour.pause()  ;
	}

	/** Called when the canvas becomes visible again. */
	protected final void showNotify()
	{
	}

	/** Schedule the next frame tick on the display's event thread. */
	final synchronized void requestFrame()
	{
		Display.getDisplay( game ).callSerially( this )  ;
	}

	/**
	 * One frame of the game loop:
	 *
	 * 1. Record wall-clock start time.
	 * 2. Call FantasticFour.update() — runs the simulation tick.
	 * 3. Call this.repaint() followed by serviceRepaints().
	 * 4. Store the frame delta and update the per-second frame counter.
	 * 5. Wait out the rest of a 40 ms frame, then yield.
	 * 6. Schedule next run() via Display.callSerially(this).
	 */
	public final void run()
	{
		long startTime = System.currentTimeMillis()  ;
		FantasticFour.update()  ;

		repaint()  ;
		serviceRepaints()  ;




		long endTime = System.currentTimeMillis() ;
		// Measured between frame ends, so it includes the wait. advanceAnim moves the playhead by
		// this amount.
		GameScene.frameDelta = endTime - lastTickTime ;
		lastTickTime = endTime ;
		if(lastTickTime - lastFpsTime >= 1000L)
		{
			lastFpsTime = lastTickTime ;
			frameCount = 0 ;
		}
		else
		{
			frameCount++ ;
		}
		
		
		
		/*===time spent on this frame===*/
		long elapsed = endTime - startTime;

		
		/*====cap the loop at one frame per 40 ms====*/
		if( elapsed < 0x28 )
		{
			try
			{
				// wait() needs this object's monitor, otherwise it throws
				// IllegalMonitorStateException.
				synchronized(this)
				{
					// Pads each frame to 40 ms: 15 ms of work waits 25 ms.
					this.wait(0x28 - elapsed) ;
				}
			}
			catch( Exception e )
			{
			}
		}

		
		try
		{
			Thread.yield() ;
		}
		catch (Exception yieldException)
		{

		}

		
			
		// Re-queue on the event thread, so the next tick runs after this paint and the loop
		// continues.
		Display.getDisplay( game ).callSerially( this )  ;
	}
}
