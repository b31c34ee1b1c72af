/*
 * Runs the front-end menus: a language picker, main and options menus, scrolling help and credits,
 * a level intro, an end-of-level score tally, a level picker and a quit screen, all drawn over a
 * spinning 3D logo. The constructor must run first; it caches font widths, builds the camera
 * offset tables and loads the 3D scene. After that, update is called once per frame to move a
 * camera transition on or act on the key bits for the current state, and render draws that state
 * through the static graphics field, which must hold a target before it is called. setState
 * rebuilds a screen's menu items and HUD labels at once. startTransition only records a target
 * screen, which update hands to setState partway through the camera move. All state lives in
 * static fields shared with the game's main class and the scene code.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.World;

public final class MenuScreen
{

	/**
	 * Both fields are static, so the constructor's argument is shared by every static method; game
	 * is only used to quit from state 15.
	 */
	static FantasticFour	game;
	static Graphics graphics;

	MenuScreen(FantasticFour pGame)
	{
		game = pGame;
		// Caches per-character widths of the four fonts for codes 0 to 255 so drawWrappedText can
		// measure lines from arrays instead of font calls; each width is narrowed to a byte.
		for (int i = 0; i < 256; ++i)
		{
			char ch = (char)i;
			smallCharWidths[i] = (byte)smallFont.charWidth(ch);
			smallBoldCharWidths[i] = (byte)smallBoldFont.charWidth(ch);
			charWidths[i] = (byte)font.charWidth(ch);
			boldCharWidths[i] = (byte)boldFont.charWidth(ch);
		}

		// Must run before the mesh is first rotated below, since the spin angles it sets feed
		// preRotate.
		resetOffsets();
		// Cumulative distance tables for the three camera axes; transitions only walk indices 0 to
		// 7. For xOffsets the entries start 10240, 24576, 45056, so at index 0 spinY becomes 425 +
		// 10240/1000 = 435.
		xOffsets = buildTable(2048, 8192, 6144);
		yOffsets = buildTable(1024, 3072, 3072);
		zOffsets = buildTable(1024, 4096, 3072);

		try
		{
			System.gc();
			Thread.sleep(40);
			// The first root object the loader returns is taken as the scene. If any step in this
			// block throws, the error is logged and world or camera may stay null;
			// drawCameraView's own catch then logs the failure each frame.
			world = (World)Loader.load("/f4_logo.m3g")[0];
			light = new Light();
			light.setIntensity(1.25F);
			light.setMode(Light.AMBIENT);
			light.setColor(0xFFFFFF);
			world.addChild(light);
			background = world.getBackground();
			// With colour clearing off, the 3D render draws over the 2D backdrop already painted
			// on the same Graphics instead of erasing it.
			background.setColorClearEnable(false);
			camera = world.getActiveCamera();
			float aFloat[] = new float[4];
			camera.getProjection(aFloat);
			// getTranslation overwrites the first three entries, so only the camera's authored
			// position is kept and stored as the base that drawCameraView adds the offsets to.
			camera.getTranslation(aFloat);
			// Objects are fetched by user ID through World.find, and the casts require those IDs
			// to name a polygon mode and a mesh.
			PolygonMode polygonMode = (PolygonMode)world.find(8);
			polygonMode.setCulling(PolygonMode.CULL_BACK);
			Mesh mesh = (Mesh)world.find(13);
			// Orientation is reset, then rotated about X, Z and Y by spin values in 4096ths of a
			// turn; spinX 3960 gives 3960 * 360 / 4096 = 348.05 degrees.
			mesh.setOrientation(0, 1, 1, 1);
			mesh.preRotate(spinX * 360 / 4096f, 1, 0, 0);
			mesh.preRotate(spinY * 360 / 4096f, 0, 0, 1);
			mesh.preRotate(spinZ * 360 / 4096f, 0, 1, 0);
			cameraX = aFloat[0];
			cameraY = aFloat[1];
			cameraZ = aFloat[2];
		}
		catch (Exception exception)
		{
			GameScene.logError((new StringBuffer()).append("error in loading frontend model of ").append(exception).toString());
		}
		// Leaves the offsets and transition cursors at idle whether or not loading succeeded.
		resetOffsets();
	}

	/**
	 * Builds 20 cumulative offsets with a second-order step: the step grows by growth each entry.
	 * For (1024, 3072, 3072) the entries are 4096, 10240, 19456, ...
	 */
	private static int[] buildTable(int start, int step, int growth)
	{
		int ai[] = new int[20];
		int l = start;
		for (int i1 = 0; i1 < ai.length; i1++)
		{
			l += step;
			step += growth;
			ai[i1] = l;
		}
		return ai;
	}

	/**
	 * Idle pose: camera offsets and spins at rest, and no transition running because frontIndex
	 * and backIndex are both -1.
	 */
	private static void resetOffsets()
	{
		offsetX = 0x10400;
		offsetY = 0xb400;
		offsetZ = 0x37000;
		spinX = 3960;
		spinY = 170;
		spinZ = -115;
		frontIndex = -1;
		backIndex = -1;
		phase = 0;
	}

	/**
	 * Forward transition: blinkTimer 4 makes update spend four frames blinking the selected item
	 * in phase 0 before the camera starts moving.
	 */
	private static void startFrontTransition()
	{
		frontIndex = 0;
		phase = 0;
		blinkTimer = 4;
	}

	/**
	 * Backward transition starts moving at once; blinkTimer 0 means there is no blink.
	 */
	private static void startBackTransition()
	{
		backIndex = 0;
		phase = 0;
		blinkTimer = 0;
	}

	/**
	 * Called once per frame. A running transition owns the frame and returns early, so keys are
	 * ignored until it ends; frontIndex is checked before backIndex.
	 */
	static void update()
	{
		frameCounter++;
		if (frontIndex >= 0)
		{
			// Blink phase counts 4, 3, 2, 1, and reaching 0 switches to movement; drawMenu shows
			// orange while blinkTimer is even and positive.
			if (phase == 0)
			{
				if (--blinkTimer == 0)
					phase = 1;
				return;
			}
			if (phase == 1)
			{
				// Phase 1 moves the camera away from rest by subtracting entries 0 to 7. At index
				// 5 the target screen is shown at once when pendingArg is 0; with pendingArg 1
				// only the menu items are cleared there, and setState waits until index 7 has
				// passed.
				offsetX = 0x10400 - xOffsets[frontIndex];
				offsetY = 0xb400 - yOffsets[frontIndex];
				offsetZ = 0x37000 - zOffsets[frontIndex];
				// spinY follows the X table as 425 + x / 1000; at index 5 that is 425 + 143360 /
				// 1000 = 568.
				spinY = 425 + xOffsets[frontIndex] / 1000;
				if (frontIndex == 5)
					if (pendingArg == 0)
						setState(pendingScreen, pendingParam);
					else
						resetMenu();
				if (++frontIndex > 7)
				{
					if (pendingArg == 1)
						setState(pendingScreen, pendingParam);
					// The return leg restarts at index 5 and adds the same entries, so the camera
					// comes back from the other side of rest as the index counts down; after index
					// 0 resetOffsets snaps it to rest.
					frontIndex = 5;
					phase = 2;
				}
				return;
			}
			if (phase == 2)
			{
				offsetX = 0x10400 + xOffsets[frontIndex];
				offsetY = 0xb400 + yOffsets[frontIndex];
				offsetZ = 0x37000 + zOffsets[frontIndex];
				spinY = 425 - xOffsets[frontIndex] / 1000;
				if (--frontIndex < 0)
					resetOffsets();
			}
			return;
		}
		// Backward transition mirrors the forward one: it adds entries 0 to 5, jumps to index 7
		// and then subtracts entries counting down, switching screen at index 5 and snapping to
		// idle after index 0.
		if (backIndex >= 0)
		{
			if (phase == 0)
			{
				offsetX = 0x10400 + xOffsets[backIndex];
				offsetY = 0xb400 + yOffsets[backIndex];
				offsetZ = 0x37000 + zOffsets[backIndex];
				spinY = 425 - xOffsets[backIndex] / 1000;
				if (++backIndex > 5)
				{
					backIndex = 7;
					phase = 1;
				}
			}
			else
			{
				offsetX = 0x10400 - xOffsets[backIndex];
				offsetY = 0xb400 - yOffsets[backIndex];
				offsetZ = 0x37000 - zOffsets[backIndex];
				spinY = 425 + xOffsets[backIndex] / 1000;
				if (backIndex == 5)
					setState(pendingScreen, pendingParam);
				if (--backIndex < 0)
					resetOffsets();
			}
			return;
		}
		// Any bit of 0x4004 moves the selection up and any bit of 0x100008 moves it down, each
		// wrapping around menuItemCount; this runs in every state before the per-state switch.
		if ((FantasticFour.keyBits & 0x4004) != 0)
		{
			frameCounter = 112;
			if (--selectedIndex < 0)
				selectedIndex = menuItemCount - 1;
		}
		if ((FantasticFour.keyBits & 0x100008) != 0)
		{
			frameCounter = 112;
			if (++selectedIndex == menuItemCount)
				selectedIndex = 0;
		}
		// Per-state input. The 0x20a00 mask acts on the highlighted item and 0x400 leads back.
		// Most menu actions go through startTransition so the screen changes midway through the
		// camera move; a few call setState directly for an instant change.
		switch (state)
		{
		case 0:
			// HUD labels are refreshed every frame so they follow the language under the cursor.
			FantasticFour.canvas.setHud(FantasticFour.selectLabels[selectedIndex], FantasticFour.exitLabels[selectedIndex], -1);
			if ((FantasticFour.keyBits & 0x20a00) != 0)
			{
				FantasticFour.loadLanguage(selectedIndex);
				setState(1, 0);
				FantasticFour.musicDelay = 15;
			}
			// The 0x400 key on the language screen records the time and opens state 15, which
			// quits after four seconds.
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				stateStartTime = System.currentTimeMillis();
				setState(15, 0);
				return;
			}
			break;

		case 1:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
			{
				switch (selectedIndex)
				{
				case 0:
					startFrontTransition();
					startTransition(14, 0, 0);
					break;

				case 1:
					startFrontTransition();
					startTransition(2, 0, 0);
					break;

				case 2:
					startFrontTransition();
					startTransition(3, 0, 0);
					break;

				case 3:
					startFrontTransition();
					startTransition(4, 0, 1);
					break;

				case 4:
					startFrontTransition();
					startTransition(13, 0, 0);
					break;
				}
				return;
			}
			break;

		case 2:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				switch (selectedIndex)
				{
				case 0:
					startFrontTransition();
					// State 7 gets 1 - saveData[0] as its selection and writes 1 - selectedIndex
					// back, so a stored 1 highlights item 0 and confirming item 0 keeps it 1.
					startTransition(7, 1 - FantasticFour.saveData[0], 0);
					break;

				case 1:
					startFrontTransition();
					startTransition(8, FantasticFour.saveData[1], 0);
					break;

				case 2:
					startFrontTransition();
					startTransition(19, 0, 1);
					break;

				case 3:
					startFrontTransition();
					startTransition(17, 0, 0);
					break;
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				// Going back leads to the in-game menu (state 6) once a game has started,
				// otherwise to the main menu; the selection argument highlights the item that
				// opened this screen in each.
				startBackTransition();
				if (FantasticFour.started)
					startTransition(6, 2, 0);
				else
					startTransition(1, 1, 0);
				return;
			}
			break;

		case 3:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
			{
				startFrontTransition();
				// Item 0 or 1 opens state 11 or 12; those states come back here with state - 11 as
				// the selection, so the cursor returns to the same item.
				startTransition(11 + selectedIndex, 0, 1);
			}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				if (FantasticFour.started)
					startTransition(6, 1, 0);
				else
					startTransition(1, 2, 0);
				return;
			}
			break;

		// Confirm opens the credits (state 5) without a transition; going back returns to
		// main-menu item 3, the item that opened this screen.
		case 4:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				setState(5, 0);
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				setState(1, 3);
				return;
			}
			break;

		case 5:
			if ((FantasticFour.keyBits & 0x400) != 0)
				setState(1, 3);
			break;

		case 6:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				switch (selectedIndex)
				{
				case 0:
					// Item 0 and the 0x400 key both resume play through resetGameState.
					resetGameState();
					break;

				case 1:
					startFrontTransition();
					startTransition(3, 0, 0);
					break;

				case 2:
					startFrontTransition();
					startTransition(2, 0, 0);
					break;

				case 3:
					startFrontTransition();
					startTransition(9, 0, 0);
					break;
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				resetGameState();
				return;
			}
			break;

		case 7:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
			{
				// Item 0 stores 1 and restarts the title music; item 1 stores 0, stops the music
				// and disables the sound player. The flag is saved before the transition starts.
				FantasticFour.saveData[0] = 1 - selectedIndex;
				FantasticFour.storeSaveData();
				if (FantasticFour.saveData[0] == 0)
				{
					FantasticFour.soundPlayer.stopMusic();
					FantasticFour.soundPlayer.enabled = false;
				}
				else
				{
					FantasticFour.soundPlayer.enabled = true;
					FantasticFour.soundPlayer.playMusic(FantasticFour.titleTrack[0]);
				}
				startFrontTransition();
				startTransition(2, 0, 0);
			}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				startTransition(2, 0, 0);
				return;
			}
			break;

		case 8:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
			{
				// Stores the selected index directly in saveData[1] and returns to item 1 of the
				// options menu.
				FantasticFour.saveData[1] = selectedIndex;
				FantasticFour.storeSaveData();
				startFrontTransition();
				startTransition(2, 1, 0);
			}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				startTransition(2, 1, 0);
				return;
			}
			break;

		case 9:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				if (selectedIndex == 0)
				{
					startFrontTransition();
					startTransition(6, 3, 0);
				}
				else
				{
					// Item 1 clears started, so state 2 lists its fourth item again and its back
					// route leads to the main menu; musicDelay is set to 15 just as the language
					// screen does.
					FantasticFour.started = false;
					startFrontTransition();
					startTransition(1, 0, 0);
					FantasticFour.musicDelay = 15;
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				startTransition(6, 3, 0);
				return;
			}
			break;

		case 10:
			// Shows the level intro for 20 updates, then starts cutscene type 0 for the current
			// level and hands control back to the game through resetGameState.
			if (++stateTimer >= 20)
			{
				GameScene.pendingLevel = GameScene.currentLevel;
				GameScene.pendingSceneType = 0;
				GameScene.startCutscene();
				resetGameState();
				return;
			}
			break;

		case 11:
		case 12:
			// Scrolls by three quarters of the text area per key press (see scrollBy).
			scrollBy(FantasticFour.height - 70);
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				setState(3, state - 11);
				return;
			}
			break;

		case 13:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				if (selectedIndex == 0)
				{
					startFrontTransition();
					startTransition(1, 4, 0);
				}
				else
				{
					// Item 1 leads to state 15, whose four-second wait is timed from this
					// timestamp.
					stateStartTime = System.currentTimeMillis();
					startFrontTransition();
					startTransition(15, 0, 1);
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				startTransition(1, 4, 0);
				return;
			}
			break;

		case 14:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				switch (selectedIndex)
				{
				case 0:
					// Item 0 resumes from saved slots 4 to 7 and item 1 starts fresh at level 1;
					// both go to the level intro. Item 2 exists only when the lowest cheat flag
					// bit is set, and it opens the level picker in state 20.
					loadSavedGame();
					startFrontTransition();
					startTransition(10, 0, 1);
					break;

				case 1:
					initGame();
					startFrontTransition();
					startTransition(10, 0, 1);
					break;

				case 2:
					initGame();
					startFrontTransition();
					startTransition(20, 0, 1);
					break;
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				startTransition(1, 0, 0);
				return;
			}
			break;

		case 15:
			// Elapsed wall time is measured from stateStartTime, so that field must be set before
			// this state is entered; states 0 and 13 set it first.
			if (System.currentTimeMillis() - stateStartTime > 4000L)
			{
				game.quit();
				return;
			}
			break;

		// Score tally. stateTimer counts 20 updates per step: at 10 the current subState's effect,
		// if any, is applied with a sound, and at 20 the next subState is chosen. For pendingEvent
		// 1 the steps run 4, 5, 6, then 7 to 11 when bonus reaches 4, otherwise straight to 11;
		// for other events they run 1, then 2 if bonus is above 0, then 3.
		case 16:
			if (++stateTimer == 10)
				switch (subState)
				{
				case 1:
					leftCount--;
					FantasticFour.soundPlayer.playSfx(1);
					break;

				case 2:
					bonus--;
					FantasticFour.soundPlayer.playSfx(1);
					break;

				case 5:
					score += GameScene.eventTimer;
					FantasticFour.soundPlayer.playSfx(2);
					break;

				case 6:
					bonus++;
					FantasticFour.soundPlayer.playSfx(2);
					break;

				// A full bonus of four is cashed in over three steps: score times 4, then
				// leftCount plus one, then bonus emptied.
				case 8:
					score *= 4;
					FantasticFour.soundPlayer.playSfx(2);
					break;

				case 9:
					leftCount++;
					FantasticFour.soundPlayer.playSfx(2);
					break;

				case 10:
					bonus = 0;
					break;
				}
			if (stateTimer == 20)
			{
				stateTimer = 0;
				switch (subState)
				{
				case 0:
					if (GameScene.pendingEvent == 1)
						subState = 4;
					else
						subState = 1;
					break;

				case 1:
					// If leftCount reaches 0 after its decrement, the tally ends at once and bonus
					// is not spent.
					if (leftCount == 0)
						checkLevelEnd();
					else if (bonus > 0)
						subState = 2;
					else
						subState = 3;
					break;

				case 2:
					subState = 3;
					break;

				case 3:
					checkLevelEnd();
					break;

				case 4:
					subState = 5;
					break;

				case 5:
					subState = 6;
					break;

				case 6:
					// Here bonus already includes the increment from step 6, so a bonus of 3
					// before the level becomes 4 and the bonus steps follow.
					if (bonus == 4)
						subState = 7;
					else
						subState = 11;
					break;

				case 7:
					subState = 8;
					break;

				case 8:
					subState = 9;
					break;

				case 9:
					subState = 10;
					break;

				case 10:
					subState = 11;
					break;

				case 11:
					checkLevelEnd();
					break;
				}
			}
			break;

		case 17:
			if ((FantasticFour.keyBits & 0x20a00) != 0)
				if (selectedIndex == 0)
				{
					startFrontTransition();
					startTransition(2, 3, 0);
				}
				else
				{
					FantasticFour.resetGame();
					GameScene.currentLevel = 1;
					FantasticFour.storeSaveData();
					FantasticFour.cheatFlags = 0;
					FantasticFour.soundPlayer.enabled = true;
					FantasticFour.soundPlayer.playMusic(FantasticFour.titleTrack[0]);
					startFrontTransition();
					startTransition(18, 0, 1);
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				startBackTransition();
				startTransition(2, 3, 0);
				return;
			}
			break;

		case 18:
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				setState(2, 3);
				return;
			}
			break;

		case 19:
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				setState(2, 2);
				return;
			}
			break;

		case 20:
			// two digit keys select the level to start on
			if (FantasticFour.lastKey != -1)
				if (firstDigit == -1)
				{
					firstDigit = FantasticFour.lastKey;
				}
				else
				{
					// Keys 1 then 3 give level 13 and open its intro; keys 1 then 4 give 14 and
					// keys 0 then 0 give 0, and neither passes the range check.
					GameScene.currentLevel = firstDigit * 10 + FantasticFour.lastKey;
					firstDigit = -1;
					if (GameScene.currentLevel < 14 && GameScene.currentLevel != 0)
					{
						setState(10, 0);
					}
				}
			if ((FantasticFour.keyBits & 0x400) != 0)
			{
				setState(14, 2);
				return;
			}
			break;

		case 21:
			// Scrollable text where confirm leads to the main menu.
			scrollBy(FantasticFour.height - 70);
			if ((FantasticFour.keyBits & 0x20a00) != 0)
			{
				setState(1, 0);
				FantasticFour.musicDelay = 15;
			}
			break;
		}
	}

	/**
	 * Runs when a tally ends. Keeps the best score in saveData[2], then acts on pendingEvent: 1
	 * moves to the next level, playing cutscene type 3 after level 13 and otherwise saving and
	 * showing the next intro. Event 2 plays cutscene type 2 when leftCount is 0, otherwise it puts
	 * the game back in state 6 with levelReady cleared.
	 */
	private static void checkLevelEnd()
	{
		if (FantasticFour.saveData[2] < score)
			FantasticFour.saveData[2] = score;
		switch (GameScene.pendingEvent)
		{
		case 0:
		default:
			break;

		case 1:
			GameScene.currentLevel++;
			if (GameScene.currentLevel == 14)
			{
				GameScene.pendingLevel = GameScene.currentLevel;
				GameScene.pendingSceneType = 3;
				GameScene.startCutscene();
				// Storing here saves the best score; the per-game slots 4 to 7 are not written
				// after the final level.
				FantasticFour.storeSaveData();
				resetGameState();
			}
			else
			{
				saveGame();
				setState(10, 0);
			}
			break;

		case 2:
			if (leftCount == 0)
			{
				GameScene.pendingLevel = GameScene.currentLevel;
				GameScene.pendingSceneType = 2;
				GameScene.startCutscene();
				resetGameState();
			}
			else
			{
				GameScene.levelReady = false;
				FantasticFour.state = 6;
			}
			break;
		}
	}

	/**
	 * New-game values: level 1, leftCount 3, score and bonus 0.
	 */
	private static void initGame()
	{
		GameScene.currentLevel = 1;
		leftCount = 3;
		score = 0;
		bonus = 0;
	}

	/**
	 * Reads the stored save first, then copies slots 4 to 7 into level, leftCount, score and
	 * bonus; saveGame writes the same slots.
	 */
	private static void loadSavedGame()
	{
		FantasticFour.loadSaveData();
		GameScene.currentLevel = FantasticFour.saveData[4];
		leftCount = FantasticFour.saveData[5];
		score = FantasticFour.saveData[6];
		bonus = FantasticFour.saveData[7];
	}

	private static void saveGame()
	{
		FantasticFour.saveData[5] = leftCount;
		FantasticFour.saveData[6] = score;
		FantasticFour.saveData[7] = bonus;
		FantasticFour.saveData[4] = GameScene.currentLevel;
		FantasticFour.storeSaveData();
	}

	/**
	 * Leaves the menus for the game: stops music, clears held keys, picks the HUD label by whether
	 * pendingLevel is set, and switches the main state to 6 with started set.
	 */
	private static void resetGameState()
	{
		FantasticFour.soundPlayer.stopMusic();
		FantasticFour.canvas.resetKeys();
		if (GameScene.pendingLevel != -1)
			FantasticFour.canvas.setHud(FantasticFour.strings[7], FantasticFour.strings[20], -1);
		else
			FantasticFour.canvas.setHud(FantasticFour.strings[44], FantasticFour.strings[20], -1);

		GameScene.healthFull = true;
		FantasticFour.state = 6;
		FantasticFour.started = true;
		GameScene.needsRedraw = true;
	}

	/**
	 * Draws the current state; menu states without their own case fall to default (header, item
	 * list, 3D logo). Any exception is logged so a failed frame does not end the loop.
	 */
	static void render()
	{
		try
		{
			switch (state)
			{
			case 0:
				drawTitleBackground();
				drawMenu();
				drawCameraView();
				break;

			case 4:
				drawHeader();
				drawHeaderText(menuY);
				graphics.setClip(0, 48, FantasticFour.width, FantasticFour.height - 70);
				graphics.setFont(font);
				graphics.setColor(0xffffff);
				// The text starts just above the bottom edge and rises 2 pixels per frame; l is
				// its wrapped line count, used to place the lines below it and to end the scroll.
				// With l 10, font height 15 and screen height 220 it ends at offset 14 * 15 + 172
				// = 382, after 191 frames, then opens the credits.
				int i = FantasticFour.height - 22 - scrollOffset;
				int l = drawWrappedText(FantasticFour.strings[51], font, 5, i, FantasticFour.width - 10, 999, 0, font.getHeight(), 1);
				i += (l + 2) * font.getHeight();
				graphics.drawString("help@support.example", FantasticFour.centerX, i, Graphics.HCENTER | Graphics.TOP);
				i += font.getHeight() << 1;
				graphics.drawString(FantasticFour.version, FantasticFour.centerX, i, Graphics.HCENTER | Graphics.TOP);
				i += font.getHeight();
				scrollOffset += 2;
				if (scrollOffset >= (l + 4) * font.getHeight() + (FantasticFour.height - 48))
					setState(5, 0);
				graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
				break;

			case 5:
				drawHeader();
				drawHeaderText(menuY);
				graphics.setClip(0, 48, FantasticFour.width, FantasticFour.height - 70);
				graphics.setFont(font);
				graphics.setColor(0xffffff);
				// Credits scroll the same way, one entry per font height, and return to main-menu
				// item 3 once all entries plus the text area have passed.
				int j = FantasticFour.height - 22 - scrollOffset;
				for (int j1 = 0; j1 < credits.length; j1++)
				{
					graphics.drawString(credits[j1], FantasticFour.centerX, j, Graphics.HCENTER | Graphics.TOP);
					j += font.getHeight();
				}

				scrollOffset += 2;
				if (scrollOffset >= credits.length * font.getHeight() + (FantasticFour.height - 70))
					setState(1, 3);
				graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
				break;

			case 10:
				drawBackground();
				graphics.drawImage(FantasticFour.loadedImages[6], FantasticFour.centerX, 0, Graphics.HCENTER | Graphics.TOP);
				// Level colour is found through two tables: levelIds maps the level to its id,
				// and levelHeroes maps that id to the hero played, one of the four palette colours. Both
				// tables have 14 entries, so currentLevel must stay in 0 to 13.
				drawBar(78 * GameScene.screenHeight / 220, palette[levelHeroes[levelIds[GameScene.currentLevel]]]);
				graphics.setColor(0xffffff);
				// Strings from index 64 on hold one text per level id.
				drawWrappedText(FantasticFour.strings[64 + levelIds[GameScene.currentLevel]], font, 5, 85 * GameScene.screenHeight / 220, FantasticFour.width - 10, 2, 0, font.getHeight(), 1);
				graphics.drawString(FantasticFour.strings[45], FantasticFour.centerX, 140 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
				// The hero name string is 46 plus the hero index, the same index that picks the
				// palette colour.
				graphics.drawString(FantasticFour.strings[46 + levelHeroes[levelIds[GameScene.currentLevel]]], FantasticFour.centerX, 155 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
				break;

			case 11:
				drawScrollingText(12);
				break;

			case 12:
				drawScrollingText(50);
				break;

			case 15:
				drawLoading();
				break;

			case 16:
				drawBackground();
				// Two white boxes hold score and leftCount, with labels right-aligned left of
				// centre and values left-aligned right of it. A value blinks while its step
				// changes it (score in steps 5 and 8, leftCount in 1 and 9) and is drawn only when
				// bit 1 of frameCounter is set.
				drawBox(6, FantasticFour.width - 36);
				drawBox(34, FantasticFour.width - 36);
				graphics.setColor(0);
				graphics.setFont(boldFont);
				graphics.drawString(FantasticFour.strings[37], FantasticFour.centerX - 2, 11, Graphics.RIGHT | Graphics.TOP);
				graphics.drawString(FantasticFour.strings[38], FantasticFour.centerX - 2, 39, Graphics.RIGHT | Graphics.TOP);
				graphics.setColor(0xff0000);
				if ((subState != 5 && subState != 8) || (frameCounter & 2) != 0)
					graphics.drawString((new StringBuffer()).append("").append(score).toString(), FantasticFour.centerX + 2, 11, Graphics.LEFT | Graphics.TOP);
				if ((subState != 1 && subState != 9) || (frameCounter & 2) != 0)
					graphics.drawString((new StringBuffer()).append("").append(leftCount).toString(), FantasticFour.centerX + 2, 39, Graphics.LEFT | Graphics.TOP);
				graphics.setColor(0xffffff);
				graphics.setFont(font);
				if (subState == 7 || subState == 8 || subState == 9)
					drawWrappedText(FantasticFour.strings[62], font, 5, 165, FantasticFour.width - 10, 2, 0, font.getHeight(), 1);
				else
					drawWrappedText(FantasticFour.strings[61], font, 5, 165, FantasticFour.width - 10, 2, 0, font.getHeight(), 1);
				// Maps each tally step to a caption string shown in a coloured bar; several steps
				// share a caption and step 0 has none.
				int l2 = -1;
				switch (subState)
				{
				case 1:
					l2 = 59;
					break;

				case 2:
					l2 = 56;
					break;

				case 3:
					l2 = 54;
					break;

				case 4:
					l2 = 55;
					break;

				case 5:
					l2 = 55;
					break;

				case 6:
					l2 = 57;
					break;

				case 7:
					l2 = 57;
					break;

				case 8:
					l2 = 58;
					break;

				case 9:
					l2 = 60;
					break;

				case 10:
					l2 = 60;
					break;

				case 11:
					l2 = 63;
					break;

				default:
					break;
				}
				if (l2 != -1)
				{
					drawBar(66, palette[levelHeroes[levelIds[GameScene.currentLevel]]]);
					graphics.setColor(0xffffff);
					graphics.setFont(font);
					drawWrappedText(FantasticFour.strings[l2], smallFont, 5, 70, FantasticFour.width - 10, 2, 0, smallFont.getHeight(), 1);
				}
				graphics.setColor(0);
				// Black disc, then the bonus image drawn up to four times, each time clipped to
				// one quadrant around (centerX, 130), so each piece reveals one more quadrant: top
				// left, top right, bottom left, bottom right. In steps 2 and 6 the quadrants blink
				// and are skipped when bit 1 of frameCounter is clear.
				graphics.fillArc(FantasticFour.centerX - 28, 102, 60, 60, 0, 360);
				if ((subState == 2 || subState == 6) && (frameCounter & 2) == 0)
					break;
				graphics.setClip(0, 0, FantasticFour.centerX, 130);
				if (bonus >= 1)
					graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, Graphics.HCENTER | Graphics.VCENTER);
				graphics.setClip(FantasticFour.centerX, 0, FantasticFour.centerX, 130);
				if (bonus >= 2)
					graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, Graphics.HCENTER | Graphics.VCENTER);
				graphics.setClip(0, 130, FantasticFour.centerX, 130);
				if (bonus >= 3)
					graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, Graphics.HCENTER | Graphics.VCENTER);
				graphics.setClip(FantasticFour.centerX, 130, FantasticFour.centerX, 130);
				if (bonus >= 4)
					graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, Graphics.HCENTER | Graphics.VCENTER);
				graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
				// Black cross lines divide the quadrants once any piece is shown.
				if (bonus >= 1)
				{
					graphics.setColor(0);
					graphics.drawRect(FantasticFour.centerX - 28, 130, 56, 1);
					graphics.drawRect(FantasticFour.centerX, 102, 1, 56);
				}
				break;

			case 18:
				drawHeader();
				graphics.setColor(0xffffff);
				graphics.setFont(font);
				drawWrappedText(FantasticFour.strings[40], smallFont, 5, 70 * GameScene.screenHeight / 220, FantasticFour.width - 10, 2, 0, smallFont.getHeight(), 1);
				break;

			case 19:
				drawHeader();
				int i1 = 0xc0c0ff;
				drawShadowedText((new StringBuffer()).append(FantasticFour.strings[35]).append(" ").toString(), 15, 80 * GameScene.screenHeight / 220, i1, Graphics.LEFT | Graphics.TOP);
				drawNumber(FantasticFour.saveData[2], 6, FantasticFour.width - 15, 80 * GameScene.screenHeight / 220, i1, Graphics.RIGHT | Graphics.TOP);
				break;

			case 20:
				drawHeader();
				graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
				graphics.setFont(font);
				graphics.setColor(0xffffff);
				graphics.drawString(FantasticFour.strings[211], FantasticFour.centerX, 80 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(FantasticFour.strings[212], FantasticFour.centerX, 95 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
				break;

			case 21:
				drawScrollingText(205);
				break;

			default:
				drawHeader();
				drawMenu();
				drawCameraView();
				break;
			}
			// With any cheat flag set, a notice line is drawn at the bottom on every screen except
			// language select and quit.
			if (state != 0 && state != 15 && FantasticFour.cheatFlags != 0)
			{
				graphics.setFont(smallFont);
				graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
				graphics.setColor(0xffffff);
				graphics.drawString(FantasticFour.strings[30], FantasticFour.centerX, FantasticFour.height - 0 - smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
			}
		}
		catch (Exception exception)
		{
			GameScene.logError((new StringBuffer()).append("Draw() error of ").append(exception).toString());
		}
	}

	/**
	 * Draws the 3D logo over the current 2D frame. Camera position is the authored base plus
	 * scaled offsets; at rest offsetX adds 0x10400 / 65536 = 1.015625 on X, offsetZ gives
	 * -(0x37000 / 4096) = -55 on Y and offsetY adds 0xb400 / 65536 = 0.703125 on Z. The mesh
	 * orientation is rebuilt each frame so the spins do not pile up.
	 */
	private static void drawCameraView()
	{
		try{
		GameCanvas.graphics3D.bindTarget(graphics, true, 0);
		GameCanvas.graphics3D.setViewport(0, 0, GameScene.screenWidth, GameScene.screenHeight);
		camera.setTranslation(cameraX + offsetX / 65536f, cameraY + -offsetZ / 4096F, cameraZ + offsetY / 65536f);
		Mesh mesh = (Mesh)world.find(13);
		mesh.setOrientation(0, 1, 1, 1);
		mesh.preRotate(spinX * 360 / 4096f, 1, 0, 0);
		mesh.preRotate(spinY * 360 / 4096f, 0, 0, 1);
		mesh.preRotate(spinZ * 360 / 4096f, 0, 1, 0);
		GameCanvas.graphics3D.render(world);
		GameCanvas.graphics3D.releaseTarget();
		}
		catch (Exception exception)
		{
			// The binding is released on failure too, because bindTarget throws while a target is
			// still bound and every later frame would fail.
			GameCanvas.graphics3D.releaseTarget();
			GameScene.logError((new StringBuffer()).append("show3dMenu() error of ").append(exception).toString());
		}
	}

	private static void drawNumber(int value, int digits, int x, int y, int colour, int anchor)
	{
		String s;
		// Left pads with zeros and keeps the last digits; numbers longer than that lose their
		// leading digits.
		s = (new StringBuffer()).append("0000000000").append(value).toString();
		// For value 1234 and 6 digits the padded string is 00000000001234, and its last six
		// characters give 001234.
		s = s.substring(s.length() - digits);
		drawShadowedText(s, x, y, colour, anchor);
	}

	/**
	 * One-pixel black shadow down and to the right, then the text in its colour, both in the bold
	 * medium font.
	 */
	private static void drawShadowedText(String text, int x, int y, int colour, int anchor)
	{
		graphics.setFont(boldFont);
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(colour);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Coloured band with 3-pixel black rules above and below, scaled from a 220-pixel-high layout.
	 * On the tally screen (state 16) the band is 34 layout pixels tall, elsewhere 44; with
	 * screenHeight 220 the default spans y to y + 50.
	 */
	private static void drawBar(int y, int colour)
	{
		if (state == 16)
			lineSpacing = 0;
		else
			lineSpacing = 10;
		int height = (34 + lineSpacing) * GameScene.screenHeight / 220;
		graphics.setColor(colour);
		graphics.fillRect(0, y + 3, FantasticFour.width, height);
		graphics.setColor(0);
		graphics.fillRect(0, y, FantasticFour.width, 3);
		graphics.fillRect(0, y + 3 + height, FantasticFour.width, 3);
	}

	/**
	 * Black box 24 pixels high, centred horizontally, with a white inside inset by 2 pixels.
	 */
	private static void drawBox(int y, int width)
	{
		graphics.setColor(0);
		graphics.fillRect(FantasticFour.centerX - (width >> 1), y, width, 24);
		graphics.setColor(0xffffff);
		graphics.fillRect(FantasticFour.centerX - (width >> 1) + 2, y + 2, width - 4, 20);
	}

	/**
	 * Switches screen at once: clears the menu, sets the selection, header, scroll and HUD, then
	 * rebuilds the items and HUD labels for the new state. Transition cursors are not touched, so
	 * a transition already running carries on across the switch.
	 */
	static void setState(int screen, int selection)
	{
		resetMenu();
		state = screen;
		selectedIndex = selection;
		menuY = 70;
		headerIndex = -1;
		transitionStep = -4;
		FantasticFour.canvas.setHud("", "", 0);
		resetScroll();
		switch (state)
		{
		case 0:
			addMenuItem(FantasticFour.languageNames[0]);
			addMenuItem(FantasticFour.languageNames[1]);
			addMenuItem(FantasticFour.languageNames[2]);
			addMenuItem(FantasticFour.languageNames[3]);
			addMenuItem(FantasticFour.languageNames[4]);
			FantasticFour.canvas.setHud(FantasticFour.selectLabels[0], FantasticFour.exitLabels[0], -1);
			break;

		case 1:
			addMenuItem(FantasticFour.strings[27]);
			addMenuItem(FantasticFour.strings[3]);
			addMenuItem(FantasticFour.strings[5]);
			addMenuItem(FantasticFour.strings[6]);
			addMenuItem(FantasticFour.strings[9]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], "", -1);
			break;

		case 2:
			addMenuItem(FantasticFour.strings[10]);
			addMenuItem(FantasticFour.strings[31]);
			addMenuItem(FantasticFour.strings[36]);
			// The fourth item exists only before a game starts, and state 2 reaches its handler
			// for index 3 only when the item is present.
			if (!FantasticFour.started)
				addMenuItem(FantasticFour.strings[39]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 3:
			addMenuItem(FantasticFour.strings[24]);
			addMenuItem(FantasticFour.strings[25]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 4:
			FantasticFour.canvas.setHud(FantasticFour.strings[7], FantasticFour.strings[8], -1);
			break;

		case 5:
			FantasticFour.canvas.setHud("", FantasticFour.strings[8], -1);
			break;

		case 6:
			addMenuItem(FantasticFour.strings[7]);
			addMenuItem(FantasticFour.strings[5]);
			addMenuItem(FantasticFour.strings[3]);
			addMenuItem(FantasticFour.strings[13]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 7:
			addMenuItem(FantasticFour.strings[15]);
			addMenuItem(FantasticFour.strings[16]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 8:
			addMenuItem(FantasticFour.strings[32]);
			addMenuItem(FantasticFour.strings[33]);
			addMenuItem(FantasticFour.strings[34]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 9:
			headerIndex = 21;
			addMenuItem(FantasticFour.strings[22]);
			addMenuItem(FantasticFour.strings[23]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 10:
			FantasticFour.canvas.setHud("", "", -1);
			stateTimer = 0;
			break;

		case 11:
		case 12:
			FantasticFour.canvas.setHud("", FantasticFour.strings[8], -1);
			break;

		case 13:
			headerIndex = 21;
			addMenuItem(FantasticFour.strings[22]);
			addMenuItem(FantasticFour.strings[23]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 14:
			addMenuItem(FantasticFour.strings[28]);
			addMenuItem(FantasticFour.strings[2]);
			// The third item appears only with the lowest cheat flag bit set.
			if ((FantasticFour.cheatFlags & 1) != 0)
				addMenuItem(FantasticFour.strings[29]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 15:
			// The quit screen frees the loaded images and loads only the logo from the catalog; a
			// load failure is ignored and leaves the logo slot as it was.
			FantasticFour.clearImages();
			FantasticFour.loadedImages = null;
			try{
				byte abyte0[] = GameScene.loadCatEntry("/Xpngs.cat", "/mformalogo.png");
				FantasticFour.logoImages[0] = Image.createImage(abyte0, 0, abyte0.length);
			}
			catch(Exception e){
				
				break;
			}
			break;

		case 16:
			FantasticFour.canvas.setHud("", "", -1);
			subState = 0;
			// subState 0 is replaced at once: pendingEvent 1 starts the tally at step 4, any other
			// value at step 1.
			if (GameScene.pendingEvent == 1)
				subState = 4;
			else
				subState = 1;
			stateTimer = 0;
			break;

		case 17:
			headerIndex = 39;
			addMenuItem(FantasticFour.strings[22]);
			addMenuItem(FantasticFour.strings[23]);
			FantasticFour.canvas.setHud(FantasticFour.strings[0], FantasticFour.strings[8], -1);
			break;

		case 18:
			FantasticFour.canvas.setHud("", FantasticFour.strings[8], -1);
			break;

		case 19:
			FantasticFour.canvas.setHud("", FantasticFour.strings[8], -1);
			break;

		case 20:
			FantasticFour.canvas.setHud("", FantasticFour.strings[8], -1);
			break;

		case 21:
			FantasticFour.canvas.setHud(FantasticFour.strings[7], "", -1);
			break;
		}
	}

	/**
	 * Black screen with up to three centred lines from strings 206 to 208, starting 5 pixels below
	 * centre and drawn only when the first of them exists.
	 */
	private static void drawLoading()
	{
		int i = FantasticFour.centerY + 5;
		graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, FantasticFour.width, FantasticFour.height);
		graphics.setColor(0xffffff);
		graphics.setFont(FantasticFour.smallFont);
		int j = FantasticFour.smallFont.getHeight();
		if (FantasticFour.strings[206] != null)
		{
			graphics.drawString(FantasticFour.strings[206], FantasticFour.centerX, i, Graphics.HCENTER | Graphics.TOP);
			i += FantasticFour.smallFont.getHeight();
			graphics.drawString(FantasticFour.strings[207], FantasticFour.centerX, i, Graphics.HCENTER | Graphics.TOP);
			i += FantasticFour.smallFont.getHeight();
			graphics.drawString(FantasticFour.strings[208], FantasticFour.centerX, i, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Records where a running transition should land; update applies it with setState at the point
	 * chosen by the transition kind and mode.
	 */
	private static void startTransition(int screen, int selection, int mode)
	{
		transitionStep = 1;
		pendingScreen = screen;
		pendingParam = selection;
		pendingArg = mode;
	}

	/**
	 * Each call allocates a fresh seven-slot item array, the same cap addMenuItem enforces.
	 */
	private static void resetMenu()
	{
		if (menuItems != null)
			menuItems = null;
		menuItems = new String[7];
		menuItemCount = 0;
	}

	/**
	 * Items beyond the seventh are dropped without notice.
	 */
	private static void addMenuItem(String s)
	{
		if (menuItemCount == 7)
			return;
		menuItems[menuItemCount] = s;
		menuItemWidths[menuItemCount] = 0;
		for (int i = 0; i < s.length(); i++)
			menuItemWidths[menuItemCount] += smallFont.charWidth(s.charAt(i));

		menuItemCount++;
	}

	private static void resetScroll()
	{
		scrollOffset = 0;
		scrollMax = 0;
	}

	/**
	 * Moves scrollOffset by three quarters of the given height per press; for 150 the step is 150
	 * - 37 = 113. The result is clamped to 0..scrollMax, with a negative scrollMax (text shorter
	 * than the window) treated as 0.
	 */
	private static void scrollBy(int height)
	{
		int step = height - (height >> 2);
		if (scrollMax < 0)
			scrollMax = 0;
		if ((FantasticFour.keyBits & 4) != 0)
			scrollOffset -= step;
		if ((FantasticFour.keyBits & 8) != 0)
			scrollOffset += step;
		if (scrollOffset < 0)
			scrollOffset = 0;
		if (scrollOffset >= scrollMax)
			scrollOffset = scrollMax;
	}

	private static void drawBackground()
	{
		graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
		graphics.setColor(0x212b5e);
		graphics.fillRect(0, 0, FantasticFour.width, FantasticFour.height - 14);
		graphics.setColor(0x0d1126);
		graphics.fillRect(0, FantasticFour.height - 14, FantasticFour.width, 14);
	}

	static void drawTitleBackground()
	{
		drawBackground();
		graphics.drawImage(FantasticFour.loadedImages[6], FantasticFour.centerX, 0, Graphics.HCENTER | Graphics.TOP);

	}

	private static void drawHeader()
	{
		drawBackground();
		graphics.drawImage(FantasticFour.loadedImages[6], FantasticFour.centerX, 0, Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(FantasticFour.loadedImages[0], 4, 10, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws the header string at y when headerIndex is set and returns the y 37 pixels lower; with
	 * no header y comes back unchanged.
	 */
	private static int drawHeaderText(int y)
	{
		if (headerIndex == -1)
			return y;
		graphics.setFont(boldFont);
		graphics.setColor(0x8dabe8);
		graphics.drawString(FantasticFour.strings[headerIndex], FantasticFour.centerX, y, Graphics.HCENTER | Graphics.TOP);
		y += 37;
		return y;
	}

	/**
	 * Lays items out 25 pixels apart from menuY. Text x comes from ai and the highlight image x
	 * from ai1; both have five entries, and the menus setState builds hold at most five items.
	 */
	private static void drawMenu()
	{
		int i = menuY;
		int ai[] = {
			60, 80, 93, 98, 97
		};
		int ai1[] = {
			46, 59, 67, 77, 79
		};
		drawHeaderText(i - 26);
		if (menuItemCount > 0)
		{
			// The menu backdrop image is clipped to the height of the items present.
			graphics.setClip(ai[0] - 10, menuY - 2, FantasticFour.width, 25 * menuItemCount);
			graphics.drawImage(FantasticFour.loadedImages[1], ai[0] - 10, menuY - 2, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
		for (int j = 0; j < menuItemCount; j++)
		{
			int k = ai[j];
			Font font;
			int l;
			if (j == selectedIndex)
			{
				graphics.drawImage(FantasticFour.loadedImages[5], ai1[j], i - 2, Graphics.LEFT | Graphics.TOP);
				font = MenuScreen.font;
				l = 0xe1efff;
				// During the forward blink the selected item turns orange on even blinkTimer
				// values.
				if (blinkTimer > 0 && (blinkTimer & 1) == 0)
					l = 0xff9b37;
			}
			else
			{
				font = MenuScreen.font;
				l = 0xa7b1bd;
			}
			graphics.setFont(font);
			graphics.setColor(0);
			graphics.drawString(menuItems[j], k + 1, i + 1, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(l);
			graphics.drawString(menuItems[j], k, i, Graphics.LEFT | Graphics.TOP);
			i += 25;
		}

	}

	/**
	 * Draws strings[index] in a window starting 48 pixels down and height - 70 tall, with a scroll
	 * bar at the right. drawWrappedText skips lines scrolled off the top and draws two more lines
	 * than fit. scrollMax is the full text height, (lines + 1) times the font height, less the
	 * window height.
	 */
	private static void drawScrollingText(int index)
	{
		int j = FantasticFour.height - 70;
		int k = smallFont.getHeight();
		drawHeader();
		drawHeaderText(menuY);
		graphics.setColor(0xffffff);
		graphics.setClip(0, 48, FantasticFour.width, j);
		int l;
		scrollMax = (l = drawWrappedText(FantasticFour.strings[index], smallFont, 5, 48 - scrollOffset, FantasticFour.width - 20, j / k + 2, scrollOffset / k, k, 1) + 1) * smallFont.getHeight() - j;
		int i1;
		
		// Thumb length is the window height times the visible fraction of the text, capped at the
		// window: window 150, font 15 and l 20 give 150 * 150 / 15 / 20 = 75. Its top moves by
		// scrollOffset in the same proportion.
		if ((i1 = j * j / smallFont.getHeight() / l) > j)
			i1 = j;
		graphics.setClip(0, 0, FantasticFour.width, FantasticFour.height);
		graphics.setColor(0x064385);
		graphics.drawRect(FantasticFour.width - 8, 48, 6, j);
		int j1 = 48 + scrollOffset * j / (l * smallFont.getHeight());
		graphics.setColor(0x5378b0);
		graphics.fillRect(FantasticFour.width - 6, j1 + 2, 3, i1 - 4);
	}

	// Wraps text at spaces or '\\' markers, skips the first skipLines lines, draws at most maxLines and returns the line count.
	static int drawWrappedText(String text, Font font, int x, int y, int width, int maxLines, int skipLines, int lineHeight, int align)
	{
		// centreX is the midpoint of the full width, taken before width is reduced below.
		int centreX = x + (width >> 1);
		int lineY = y;
		int j2 = 0;
		byte abyte0[];

		// Widths come from the cached table matching the font's size and weight; any size other
		// than small uses the medium tables.
		if (font.getSize() == Font.SIZE_SMALL)
		{
			if (font.isBold())
				abyte0 = smallBoldCharWidths;
			else
				abyte0 = smallCharWidths;
		}
		else
		if (font.isBold())
			abyte0 = boldCharWidths;
		else
			abyte0 = charWidths;
		int k2 = 0;
		graphics.setFont(font);
		// One 'A' width is taken off because the measuring loop checks the limit before adding
		// each character, so a line can run one character past it.
		width -= font.charWidth('A');
		for (; text.length() > 0; j2++)
		{
			int l2 = 0;
			// Alignments 4 and 5 reserve 24 pixels on lines that start within 29 pixels of the
			// top, and shift the centre right by half of that.
			if ((align == 4 || align == 5) && lineY - y < 29)
				l2 = 24;
			int i3 = 0;
			int j3 = 0;
			int k3 = text.length();
			// Measures characters until the width is passed, the text ends or a backslash marker
			// is reached; codes above 255 use the width stored at table index 77.
			for (; i3 < width - l2 && j3 < k3 && text.charAt(j3) != '\\'; j3++)
			{
				char c;
				if ((c = text.charAt(j3)) > 255)
					i3 += abyte0[77];
				else
					i3 += abyte0[c];
			}

			int l3 = l2 >> 1;
			// The rest fits on one line: it is drawn unless it is still being skipped or over the
			// line limit, and the returned count includes this line.
			if (j3 == k3)
			{
				if (skipLines == 0 && align < 3 && maxLines > 0)
					switch (align)
					{
					case 0:
						graphics.drawString(text, x, lineY, Graphics.LEFT | Graphics.TOP);
						break;

					case 1:
					case 4:
						graphics.drawString(text, centreX + l3, lineY, Graphics.HCENTER | Graphics.TOP);
						break;

					case 2:
						graphics.drawString(text, x + width, lineY, Graphics.RIGHT | Graphics.TOP);
						break;
					}
				j2++;
				return j2;
			}
			char c1;
			
			// Steps back to the nearest space or marker, which ends the line and is dropped by the
			// substring below.
			for (; j3 > 0 && (c1 = text.charAt(j3)) != ' ' && c1 != '\\'; j3--);
			// Skipped lines still advance lineY, so text drawn from y minus the scroll offset puts
			// the first visible line in place.
			if (skipLines > 0)
			{
				skipLines--;
			}
			else if (j3 != 0 && align < 3 && maxLines > 0)
			{
				maxLines--;
				switch (align)
				{
				case 0:
					graphics.drawString(text.substring(0, j3), x, lineY, Graphics.LEFT | Graphics.TOP);
					break;

				case 1:
				case 4:
					graphics.drawString(text.substring(0, j3), centreX + l3, lineY, Graphics.HCENTER | Graphics.TOP);
					break;

				case 2:
					graphics.drawString(text.substring(0, j3), x + width, lineY, Graphics.RIGHT | Graphics.TOP);
					break;
				}
			}
			lineY += lineHeight;
			text = text.substring(j3 + 1);
		}

		return j2;
	}

	static String menuItems[];
	static int menuItemWidths[] = new int[7];
	static int headerIndex;
	static int menuItemCount;
	/**
	 * Current screen; update and render both switch on it.
	 */
	static int state;
	/**
	 * Target screen, its selection and its mode for the running transition, set by
	 * startTransition; mode 0 switches at index 5 of the outward move and mode 1 after the move
	 * ends.
	 */
	static int pendingScreen;
	static int pendingArg;
	static int menuY;
	static int selectedIndex;
	static int pendingParam;
	static int transitionStep;
	static int scrollOffset;
	/**
	 * Upper bound for scrollOffset, recomputed by each drawScrollingText call.
	 */
	static int scrollMax;
	/**
	 * Start time for the quit screen's four-second wait.
	 */
	static long stateStartTime;
	/**
	 * Counts updates; bit 1 drives the blinking on the tally screen.
	 */
	static int frameCounter;
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Per-character widths for codes 0 to 255, filled by the constructor.
	 */
	static byte smallCharWidths[] = new byte[256];
	static byte smallBoldCharWidths[] = new byte[256];
	static byte charWidths[] = new byte[256];
	static byte boldCharWidths[] = new byte[256];
	/**
	 * First digit typed on the level picker, or -1 when none is pending.
	 */
	static int firstDigit = -1;
	static int leftCount;
	static int score;
	static int bonus;
	/**
	 * Tally step in state 16; stateTimer times each step and also the level intro in state 10.
	 */
	static int subState;
	static int stateTimer;
	static World world;
	static Camera camera;
	static Light light;
	static Background background;
	/**
	 * Authored camera position read at load; drawCameraView adds the offsets to it.
	 */
	static float cameraX;
	static float cameraY;
	static float cameraZ;
	/**
	 * Transition cursors into the offset tables, with -1 meaning that kind of transition is not
	 * running; phase selects the current leg.
	 */
	static int frontIndex;
	static int backIndex;
	static int phase;
	static int blinkTimer;
	/**
	 * Camera offsets in fixed point (offsetX and offsetY per 65536, offsetZ per 4096) and mesh
	 * spins in 4096ths of a turn.
	 */
	static int offsetX;
	static int offsetY;
	static int offsetZ;
	static int spinX;
	static int spinY;
	static int spinZ;
	static int xOffsets[];
	static int yOffsets[];
	static int zOffsets[];
	/**
	 * Bar colour for each hero index 0 to 3, picked through levelHeroes.
	 */
	static int palette[] = {
		0x2583b2, 0xc11624, 0x6ea5cc, 0xc07217
	};
	static byte levelHeroes[] = {
		2, 2, 1, 0, 2, 1, 3, 0, 1, 3, 
		0, 1, 3, 2
	};
	/**
	 * Identity except entries 5 and 6, which are swapped, so levels 5 and 6 take each other's text
	 * and hero.
	 */
	static byte levelIds[] = {
		0, 1, 2, 3, 4, 6, 5, 7, 8, 9, 
		10, 11, 12, 13
	};
	/**
	 * Extra bar height in layout pixels; drawBar sets it on each call.
	 */
	static int lineSpacing = 10;
	/**
	 * Credit lines scrolled by render state 5; empty strings are spacer lines.
	 */
	static String credits[] = {
		"", "Lead Programmer", "Dana Whitfield", "", "3D Programmer", "Marcus Bell", "", "Programmers", "Neil Harper", "Owen Fletcher", 
		"", "Lead Artist", "Victor Lane", "", "Artist", "Kevin Marsh", "", "Head of QA", "Hugo Brandt, EMEA", "Lena Ortiz, America", 
		"", "Head of Porting", "Ian Doyle", "", "Design & Production", "Martin Greer", "", "Production", "Adam Rowe", 
		""
	};

}
