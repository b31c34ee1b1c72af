/*
 * Runs the MIDlet's lifecycle and its frame loop: startApp does one-time setup, and the canvas
 * then calls update and paint each frame, which dispatch on the shared state value. That value
 * steps from the two logo screens (1, 2) to loading (4), the menu (5) and gameplay (6). Loading
 * pulls PNGs from the "/Xpngs.cat" archive into loadedImages in imageOrder sequence and then loads
 * the sound effects. Pausing freezes the game clock by adding paused time to an offset, and clears
 * the HUD until a key resumes play. Eight settings ints are kept in the "ffdata" record store and
 * read by loadSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FantasticFour extends MIDlet {
   static GameCanvas canvas;
   static MenuScreen menu;
   static GameScene scene;
   static SfxPlayer soundPlayer;
   static String version;
   /**
    * Frame state: 0 before setup, 1 and 2 logo screens, 4 loading, 5 menu, 6 gameplay; 3 is
    * skipped by advanceLogo.
    */
   static int state = 0;
   static boolean started = false;
   static int frameDelta;
   /**
    * Game clock in ms, measured as wall time minus totalPlayTime, so time spent paused never shows
    * up in frameDelta.
    */
   static long lastTime = 1L;
   static long pauseStart;
   /**
    * Despite its name, update adds each paused interval here, so it totals paused time and is
    * subtracted from the clock.
    */
   static long totalPlayTime;
   static boolean paused = false;
   static int height;
   static int width;
   static int centerX;
   static int centerY;
   static int keyState;
   static int keyBits;
   static int keyCode;
   static int lastKey;
   static Image[] loadedImages;
   static int[] saveData = new int[8];
   static int loadTotal;
   static long logoStartTime = 0L;
   static Image[] logoImages = new Image[2];
   static int loadStage = 0;
   static int loadProgress = 0;
   static Image splashImage = null;
   static int loadIndex;
   static int comboValue = 0;
   /**
    * Bit i is set once cheatCodes[i] has been matched by comboValue.
    */
   static int cheatFlags = 0;
   /**
    * Frames left before the title track restarts after a resume on the menu; 0 means no restart is
    * pending.
    */
   static int musicDelay = 0;
   static Font mediumFont;
   static Font smallFont;
   static String savedHudLeft;
   static String savedHudRight;
   static int savedHudTimer;
   static int[] cheatCodes;
   public static String[] languageNames;
   public static String[] selectLabels;
   public static String[] exitLabels;
   public static String[] languageFiles;
   static String[] strings;
   static final String[] titleTrack;
   static String[] soundFiles;
   static final String[] imageFiles;
   static int[] imageOrder;

   protected final void startApp() throws MIDletStateChangeException {
      // Setup runs only on the first call; later startApp calls just make the canvas current
      // again.
      if (state == 0) {
         System.gc();
         Runtime.getRuntime().freeMemory();
         canvas = new GameCanvas(this);
         width = canvas.getWidth();
         height = canvas.getHeight();
         height = 208;
         GameScene.logInfo(new StringBuffer().append("width=").append(width).append(" height=").append(height).toString());
         centerX = width / 2;
         centerY = height / 2;
         totalPlayTime = 0L;
         // Reads the version from the JAD/manifest attribute and prefixes it with "v"; it is drawn
         // on the splash screen.
         version = new StringBuffer().append("v").append(this.getAppProperty("MIDlet-Version")).toString();
         menu = new MenuScreen(this);
         scene = new GameScene(this);
         // soundPlayer must exist before loadSaveData, which sets its enabled flag from
         // saveData[0].
         soundPlayer = new SfxPlayer();
         new AssetLoader(this);
         // Defaults are written first, so they remain whenever the record store is empty or
         // unreadable.
         resetGame();
         loadSaveData();
         state = 1;

         try {
            // A logo that fails to load is left null and is simply not drawn by paintLogo.
            byte[] firstLogo = GameScene.loadCatEntry("/Xpngs.cat", "/mformalogo.png");
            logoImages[0] = Image.createImage(firstLogo, 0, firstLogo.length);
            byte[] secondLogo = GameScene.loadCatEntry("/Xpngs.cat", "/actlogo.png");
            logoImages[1] = Image.createImage(secondLogo, 0, secondLogo.length);
         } catch (Exception e) {
         }

         logoStartTime = System.currentTimeMillis();
         paused = false;
         canvas.requestFrame();
      }

      Display.getDisplay(this).setCurrent(canvas);
   }

   static void clearImages() {
      // loadedImages must already have been allocated by loadSplash, or this throws.
      for (int i = 0; i < imageFiles.length; i++) {
         loadedImages[i] = null;
      }
   }

   protected final void destroyApp(boolean unconditional) {
   }

   final void quit() {
      // Audio is stopped before notifyDestroyed so no player keeps running after the MIDlet exits.
      soundPlayer.stopMusic();
      soundPlayer.stopAllSfx();
      this.notifyDestroyed();
   }

   protected final void pauseApp() {
   }

   static void update() {
      canvas.updateKeys();
      if (paused) {
         // On the top menu state, every key bit is forced on, so any paused frame there resumes at
         // once.
         if (state == 5 && MenuScreen.state == 0) {
            keyBits = 0x3FFFFFF;
         }

         if ((keyBits & 67108863) != 0) {
            // Adds the length of the pause to the offset so lastTime continues from where it
            // stopped.
            totalPlayTime += System.currentTimeMillis() - pauseStart;
            if (state == 5) {
               musicDelay = 15;
            }

            paused = false;
            canvas.setHud(savedHudLeft, savedHudRight, savedHudTimer);
         }
      } else {
         long previous = lastTime;
         // frameDelta is the ms between two unpaused updates; the first frame measures from the
         // initial value of 1.
         lastTime = System.currentTimeMillis() - totalPlayTime;
         frameDelta = (int)(lastTime - previous);
         if (musicDelay > 0) {
            musicDelay--;
            // The track is not restarted if gameplay began during the countdown.
            if (musicDelay == 0 && state != 6) {
               soundPlayer.playMusic(titleTrack[0]);
            }
         }

         switch (state) {
            case 1:
            case 2:
               advanceLogo();
               break;
            case 3:
            default:
               break;
            case 4:
               updateLoading();
               break;
            case 5:
               // shift the last key into the combo and match it against the cheat codes
               if (MenuScreen.state != 0 && lastKey != -1) {
                  // Addition binds tighter than &, so the key is added first and the mask keeps
                  // the last six 4-bit entries. Example: comboValue 0x000012 with lastKey 3 gives
                  // 0x000123, and the oldest digit drops out once a seventh key is shifted in.
                  comboValue = (comboValue << 4) + lastKey & 16777215;

                  for (int i = 0; i < cheatCodes.length; i++) {
                     if (comboValue == cheatCodes[i]) {
                        cheatFlags |= 1 << i;
                     }
                  }
               }

               MenuScreen.update();
               break;
            case 6:
               GameScene.update();
         }
      }
   }

   static void paint(Graphics graphics) {
      // Both screens draw through these shared fields, so they are set before any drawing this
      // frame.
      GameScene.graphics = graphics;
      MenuScreen.graphics = graphics;
      if (paused) {
         MenuScreen.drawTitleBackground();
         graphics.setColor(16777215);
         graphics.setFont(MenuScreen.font);
         MenuScreen.drawWrappedText(strings[214], MenuScreen.font, 5, 70, width - 10, 10, 0, MenuScreen.font.getHeight(), 1);
      } else {
         switch (state) {
            case 1:
            case 2:
               paintLogo(graphics);
               break;
            case 3:
            default:
               break;
            case 4:
               paintLoading(graphics);
               break;
            case 5:
               MenuScreen.render();
               break;
            case 6:
               GameScene.paint();
         }

         // Resets GameScene's per-frame counter after each unpaused paint.
         GameScene.renderCount = 0;
      }
   }

   static void pause() {
      // Before the menu, only the music stops and paused is not set, so logos and loading carry on
      // when the app returns.
      if (state <= 4) {
         soundPlayer.stopMusic();
      } else {
         if (state == 6) {
            // Leaving gameplay switches to menu state 6 with the game state at 5, so resuming
            // lands on the menu, not straight back into play.
            MenuScreen.setState(6, 0);
            state = 5;
            soundPlayer.stopAllSfx();
         } else {
            soundPlayer.stopMusic();
         }

         paused = true;
         pauseStart = System.currentTimeMillis();
         savedHudLeft = canvas.hudLeft;
         savedHudRight = canvas.hudRight;
         savedHudTimer = canvas.hudTimer;
         // The HUD text is cleared while paused. Its three parts are saved here so that
         // update can restore them on resume.
         canvas.setHud("", "", -1);
      }
   }

   static void advanceLogo() {
      // Advances after 4 seconds, or at once when any key in mask 0x20e00 is down; the timer
      // restarts for the next screen.
      if (System.currentTimeMillis() - logoStartTime > 4000L || (keyBits & 0x20e00) != 0) {
         logoStartTime = System.currentTimeMillis();
         state++;
         // State 3 has no screen, so it is stepped over and the second logo screen goes straight
         // to loading.
         if (state == 3) {
            state++;
         }

         // The previous logos are dropped before the next ones load, so only one pair is held in
         // memory.
         logoImages[0] = null;
         logoImages[1] = null;

         try {
            switch (state) {
               case 2:
                  byte[] firstLogo = GameScene.loadCatEntry("/Xpngs.cat", "/marvellogo.png");
                  logoImages[0] = Image.createImage(firstLogo, 0, firstLogo.length);
                  byte[] secondLogo = GameScene.loadCatEntry("/Xpngs.cat", "/foxlogo.png");
                  logoImages[1] = Image.createImage(secondLogo, 0, secondLogo.length);
                  break;
               case 3:
               default:
                  return;
               case 4:
                  loadSplash();
            }
         } catch (Exception e) {
         }
      }
   }

   static void paintLogo(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, width, height);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(16777215);
      switch (state) {
         case 1:
            if (logoImages[0] != null) {
               // Y positions are laid out for a 220-pixel-high screen and scaled by
               // GameScene.screenHeight; with screenHeight 220, 50 stays 50.
               graphics.drawImage(logoImages[0], centerX, 50 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
            }

            if (logoImages[1] != null) {
               graphics.drawImage(logoImages[1], centerX, 122 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
            }
            break;
         case 2:
            if (logoImages[0] != null) {
               graphics.drawImage(logoImages[0], centerX, 19 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
            }

            if (logoImages[1] != null) {
               graphics.drawImage(logoImages[1], centerX, 115 * GameScene.screenHeight / 220, Graphics.HCENTER | Graphics.TOP);
            }

            MenuScreen.drawWrappedText("Supplied by: kestrel", smallFont, 0, 90 * GameScene.screenHeight / 220, width, 999, 0, smallFont.getHeight(), 1);
            MenuScreen.drawWrappedText("TM & \u00a9 2005 Northwind", smallFont, 0, 190 * GameScene.screenHeight / 220, width, 999, 0, smallFont.getHeight(), 1);
         case 3:
      }
   }

   static void loadSplash() {
      // Allocates one slot per file, indexed by imageFiles position; loading itself fills them in
      // imageOrder sequence.
      loadedImages = new Image[imageFiles.length];

      try {
         byte[] data = GameScene.loadCatEntry("/Xpngs.cat", "/splash.png");
         splashImage = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
      }

      loadTotal = imageOrder.length;
      // Stage 1 tells paintLoading to draw the splash once; stages 2 and 3 then load one image per
      // frame.
      loadStage = 1;
      loadProgress = 0;
      loadIndex = 0;
   }

   static void updateLoading() {
      switch (loadStage) {
         case 2:
            // Stage 2 ends at half progress. With 7 images, three loads give 768/7 = 109 and the
            // fourth gives 1024/7 = 146, which passes 128.
            loadProgress = loadNextImage();
            if (loadProgress >= 128) {
               loadStage = 3;
            }
            break;
         case 3:
            loadProgress = loadNextImage();
            // The last load gives (7 << 8) / 7 = 256 exactly, which moves on to the sound effects
            // and the menu.
            if (loadProgress == 256) {
               soundPlayer.loadSfx(soundFiles);
               MenuScreen.setState(0, 0);
               state = 5;
            }
      }
   }

   static void paintLoading(Graphics graphics) {
      int barWidth = width - 20;
      // The splash is drawn in one frame only and then released; later frames redraw just the bar
      // below it.
      if (loadStage == 1 && splashImage != null) {
         graphics.setClip(0, 0, width, height);
         graphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         graphics.setFont(smallFont);
         graphics.setColor(255, 255, 255);
         graphics.drawString(version, 10, 184, Graphics.LEFT | Graphics.BOTTOM);
         splashImage = null;
         loadStage = 2;
      }

      if (loadStage > 1) {
         graphics.setColor(0, 0, 64);
         graphics.fillRect(10, 186, barWidth, 15);
         graphics.setColor(32, 32, 192);
         // Progress is on a 0..256 scale, so >> 8 maps it onto the bar. With width 176, barWidth
         // is 156 and progress 128 fills 78 pixels.
         graphics.fillRect(10, 186, loadProgress * barWidth >> 8, 15);
         graphics.setColor(64, 64, 224);
         graphics.fillRect(10, 188, loadProgress * barWidth >> 8, 11);
         graphics.setColor(0);
         graphics.drawRect(10, 186, barWidth, 15);
         graphics.setColor(16777215);
         graphics.setFont(mediumFont);
         // 128 gives 12800 >> 8 = 50 percent.
         int percent = loadProgress * 100 >> 8;
         graphics.drawString(new StringBuffer().append(percent).append("%").toString(), centerX, 187, Graphics.HCENTER | Graphics.TOP);
      }
   }

   static int loadNextImage() {
      // Must be called only while loadIndex < imageOrder.length; updateLoading stops once progress
      // reaches 256.
      int imageIndex = imageOrder[loadIndex];

      try {
         byte[] data = GameScene.loadCatEntry("/Xpngs.cat", imageFiles[imageIndex]);
         // An image that fails to load stays null, but the index still advances, so loading always
         // finishes.
         loadedImages[imageIndex] = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
      }

      loadIndex++;
      // Returns progress scaled to 256, e.g. 3 of 7 loaded gives 768 / 7 = 109.
      return (loadIndex << 8) / loadTotal;
   }

   static void loadLanguage(int language) {
      // The language index must be within languageFiles, which has seven entries.
      readStrings(languageFiles[language]);
   }

   static void readStrings(String path) {
      try {
         InputStream inputStream = canvas.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(inputStream);

         // The file must hold exactly 311 UTF strings in order. If a read fails, entries before
         // the failure are replaced and the rest keep their earlier text.
         for (int i = 0; i < 311; i++) {
            strings[i] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   static void resetGame() {
      setDefaultSave();
      cheatFlags = 0;
   }

   static void setDefaultSave() {
      // saveData[0] is the sound switch read by loadSaveData: 0 disables sound, anything else
      // enables it.
      saveData[0] = 1;
      saveData[1] = 1;
      saveData[2] = 0;
      saveData[3] = 3;
      saveData[4] = 1;
      saveData[5] = 3;
      saveData[6] = 0;
      saveData[7] = 0;
   }

   static void loadSaveData() {
      Object input = null;
      Object data = null;
      RecordStore store;
      try {
         // Opening with create set to true makes an empty store on first run instead of failing.
         store = RecordStore.openRecordStore("ffdata", true);
      } catch (Exception e) {
         setDefaultSave();
         return;
      }

      try {
         if (store.getNumRecords() == 0) {
            // With no records, the finally block still closes the store, and the sound flag is
            // left as it was.
            return;
         }

         // The settings always live in record id 1, the first record added to this store.
         byte[] record = store.getRecord(1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream stream = new DataInputStream(byteStream);

         // Reads eight big-endian ints; if the record is short, the entries already read are kept
         // and the rest keep their defaults.
         for (int i = 0; i < 8; i++) {
            saveData[i] = stream.readInt();
         }
      } catch (Exception e) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      if (saveData[0] == 0) {
         soundPlayer.enabled = false;
      } else {
         soundPlayer.enabled = true;
      }
   }

   static void storeSaveData() {
      Object output = null;

      RecordStore store;
      try {
         store = RecordStore.openRecordStore("ffdata", true);
      } catch (Exception e) {
         return;
      }

      // Serialises the eight ints as 32 bytes, the layout loadSaveData reads back.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(byteStream);

      try {
         for (int i = 0; i < 8; i++) {
            stream.writeInt(saveData[i]);
         }
      } catch (IOException e) {
         return;
      }

      byte[] bytes = byteStream.toByteArray();

      try {
         // Overwrites record 1 when it exists; otherwise the first addRecord creates it.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }
      } catch (RecordStoreException e) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }
   }

   static {
      // Each entry is compared against comboValue, which holds at most six 4-bit key entries (24
      // bits).
      cheatCodes = new int[]{2520642, 7770999, 3553097, 6698099, 7873079};
      mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      languageNames = new String[]{"ENGLISH", "FRANCAIS", "DEUTSCH", "ITALIANO", "ESPANOL", "PORTUGUES", "?ESKY"};
      selectLabels = new String[]{"SELECT", "SELECT.", "WAHLEN", "SELEZ.", "SELEC.", "SELEC.", "VYBRAT"};
      exitLabels = new String[]{"EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR", "SAIR", "KONEC"};
      languageFiles = new String[]{"en_utf.txt", "fr_utf.txt", "de_utf.txt", "it_utf.txt", "es_utf.txt", "pt_utf.txt", "cz_utf.txt"};
      // Sized to match the 311 entries readStrings loads from each language file.
      strings = new String[311];
      titleTrack = new String[]{"/title_tune.mid", ""};
      soundFiles = new String[]{"/beep.amr", "/bonusdown.amr", "/bonusup.amr", "/enemy_laser.amr", "/hit.amr", "/pickup.amr", "/special.amr", "/whoosh.amr"};
      imageFiles = new String[]{"/fflogo.png", "/menubars.png", "/4.png", "/EnergyBars.png", "/4bottombar.png", "/menuhilite.png", "/menubg.png"};
      // Indices into imageFiles giving the load order; paintLoading's progress counts these
      // entries.
      imageOrder = new int[]{0, 2, 3, 4, 1, 5, 6};
   }
}
