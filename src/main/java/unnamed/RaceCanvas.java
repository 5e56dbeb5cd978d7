/*
 * Runs a racing game on one MIDP GameCanvas. The run() thread copies the input that keyPressed
 * staged under the object lock, advances the current screen in updateState, then draws it in
 * drawFrame and flushes, sleeping 1 ms per tick during a race and 80 ms elsewhere. Screens change
 * by writing nextScreenState, and setScreen applies the request only after any wipe started by
 * setFlash has finished; the value 127 means the usual successor of the current screen. A race
 * tick moves every Racer, re-ranks them into rankOrder, builds the depth-sorted raceOrder pairs
 * and makes the Camera follow the player, while championship standings are kept apart in
 * rankingOrder. Settings, track records and championship progress live on MainClass.instance and
 * are written through saveScore, and all text is read line by line from a language file and drawn
 * with bitmap fonts.
 */
package unnamed;

import c3d.MainClass;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * One canvas runs the whole game as a state machine on screenState: 5 drawIntro, 2
 * drawLoadingScreen, 1 the menu, 4 the race, 7 drawRanking, 8 drawChampionResult, 9 drawCredits,
 * 10 drawAbout, 11 drawTrackSelect, 12 the prompt drawn by drawPrompt, 13 drawMoreGames. Only the
 * run() thread updates state; the key callbacks just stage input for the next tick.
 */
public final class RaceCanvas extends GameCanvas implements Runnable, GameData {
   public static Random random;
   public static Graphics graphics;
   public static byte[][] dataBlocks;
   /**
    * Step counter for the loading screen. setScreen starts it at 6, and each tick loadRaceImages
    * performs the step for the current value and decrements it. When it reaches 0, updateState
    * moves on to the menu.
    */
   private byte loadStep;
   public static Image[] titleImages;
   public static Image[] screenOverlays;
   public static String menuLabelLeft;
   public static String menuLabelRight;
   private Image screenImage;
   public static Image[] buttonImages;
   /**
    * Cached MoreGames application property, read once and set to "off" when absent. "off" hides
    * main-menu entry 4, and "wap" also enables the link prompt on the promo pages.
    */
   private String moreGamesFlag = null;
   private String clubGamesFlag = null;
   /**
    * Promo page currently shown in moreGamesMode 0. It ranges from 0 to PROMO_ROW_COUNTS.length -
    * 1, and the last page has no image.
    */
   private int promoIndex = 0;
   private Image[] promoImages = null;
   /**
    * Ticks left on the tutorial message on screen. While it is positive, updateState skips
    * updateRace, so the race is frozen.
    */
   public static byte tutorialCountdown = 0;
   /**
    * Even slot of tutorialFlags whose message is showing, chosen by checkTutorial.
    */
   public static byte tutorialIndex;
   /**
    * Bitwise AND of every even tutorialFlags entry, computed by checkTutorial. It is nonzero only
    * when no entry is still 0.
    */
   public static byte tutorialAllDone;
   private int menuScrollX;
   private int menuScrollY;
   /**
    * Selected row on the current menu page. It wraps within MENU_ITEM_COUNTS[menuPage] and skips
    * hidden or unavailable rows.
    */
   private byte menuCursor;
   /**
    * Menu animation phase: 1 slides in from above, 0 accepts input, 2 blinks the selection, 3
    * slides out to the left and then runs activateMenuItem.
    */
   private byte menuPhase;
   /**
    * Menu page: 0 main, 1 settings, 2 languages, 3 race modes, 4 championship continue or restart.
    * menuTexts holds all pages back to back in this order.
    */
   private byte menuPage;
   private String[] menuTexts;
   /**
    * Ticks left in the phase 2 selection blink. It starts at 4, and phase 3 follows when it
    * reaches 0.
    */
   private byte transitionFrames;
   /**
    * Half the visible item count, rounded up. drawMenuItems uses it to centre the rows around 45%
    * of the height.
    */
   private int menuRowCount;
   private int menuItemCount;
   /**
    * One flag per main-menu entry, rebuilt each time the menu is entered from another screen.
    */
   private byte[] menuEnabled = null;
   /**
    * Soft-key code for this tick, copied from nextKeyCode by run(). Handlers clear it once used so
    * the same press is not acted on twice.
    */
   private byte keyCode;
   private byte nextKeyCode;
   /**
    * Soft-key action waiting to be handled: 1 select, 2 back, 0 none. Set by keyPressed and
    * readMenuKeys; drawSoftKeys shows the pressed button image while it is set.
    */
   private byte pendingAction;
   /**
    * True from a navigation press until every key is released. readMenuKeys uses it to turn a held
    * key into a single event.
    */
   private boolean keyHeld;
   /**
    * Current vertical offset of the credits text, kept between -scrollMin and scrollMax.
    */
   private int scrollOffset;
   private int scrollMax;
   /**
    * Which prompt screen 12 shows and how updatePrompt answers it: 0 sound on at startup, 1 reset
    * track records, 2 open a link, 3 quit, 4 restart the championship.
    */
   private byte promptType;
   /**
    * 0 pages through the promo list, 1 shows the single ClubGames page.
    */
   private byte moreGamesMode;
   private short scrollMin;
   /**
    * Screen wipe state shared by setFlash and drawFlash. flashProgress 0 means no wipe is running,
    * and updateState holds any screen change until then.
    */
   private static byte flashType;
   private static short flashProgress;
   private static byte wipeWidth;
   private static byte wipeLimit;
   private static byte wipeIndex;
   public static int screenWidth;
   public static int screenHeight;
   public static Image[] digitImages;
   /**
    * 0 while the race runs, -1 while paused (set by updatePause or hideNotify). stateTimer and
    * race updates stop while it is nonzero.
    */
   public static byte pauseState;
   /**
    * Pause option under the cursor: 0 resumes the race, 1 quits to the main menu.
    */
   public static byte pauseSelection;
   /**
    * When nonzero, updateStartCountdown decrements it every race tick, and reaching 1 ends the
    * race. startRace clears it.
    */
   public static short raceStartCountdown;
   public static byte lapCount;
   public static byte trackIndex;
   private String trackName;
   private boolean newRecord;
   public static Camera camera;
   public static byte playerIndex;
   public static MeshRenderer renderer;
   private int fpsFrameCount;
   private long fpsLastTime;
   private long fps;
   /**
    * With 1 every race tick is drawn. A larger value skips drawing on ticks where stateTimer is a
    * multiple of it.
    */
   private byte frameSkip;
   /**
    * Input for the current tick. Menus hold the numeric key codes 50, 52, 54 or 56 here (up, left,
    * right, down), while readKeys and handleResultKeys overwrite it with getKeyStates bit masks.
    */
   private int keyStates;
   private int nextKeyStates;
   /**
    * Player steering input from readKeys: 0 none, 1 right, 2 left.
    */
   public static byte steerDirection;
   /**
    * Player throttle input: 3 while FIRE or DOWN is held after the start, 0 otherwise. readKeys
    * keeps 4 until the player's lastTarget equals targetIndex.
    */
   public static byte throttleState;
   private long startTime;
   public static int stateTimer;
   public static Image[] fontImagesNormal;
   public static Image[] fontImagesHighlight;
   public static Image[] fontImagesSmall;
   public static Image[] fontImagesSmallHighlight;
   public static byte languageIndex = 0;
   public static byte availableLanguages = 0;
   public static String textPath;
   public byte[] languageAvailable;
   /**
    * 1 when the language page may be left with back. 0 on first boot when the language came from
    * the device locale, so the player must pick one.
    */
   public static byte languageSelectEnabled = 1;
   public static Player currentPlayer = null;
   public static long lastKeyReleaseTime = 0L;
   public static boolean soundTestPlaying;
   public static Player soundTestMusic;
   public static Player menuMusic;
   public static Player recordMusic;
   public static Player clickSound;
   /**
    * Requested sound group plus one, 0 for none. updateSound consumes it, and group g is played
    * from TRACK_SOUND_IDS[g].
    */
   public static byte soundRequest;
   /**
    * Sound group now playing. startRace sets it to -1 so that the first request always starts.
    */
   public static byte soundTrack;
   public static byte soundLoops;
   /**
    * Entry within the soundTrack group to play next. playSoundEffect increments it after each
    * play, so a group plays its entries in sequence.
    */
   private byte soundRepeat;
   private boolean raceMusicActive = false;
   public static Player[] effectPlayers;
   private byte screenState;
   /**
    * Screen requested for the next tick, 0 for none. 127 asks setScreen for the current screen's
    * usual successor.
    */
   private byte nextScreenState;
   /**
    * Number of racers taking part. The arrays are always sized for six, but raceMode 0 races with
    * one.
    */
   public static byte racerCount;
   public static Racer[] racers;
   /**
    * Pairs of ints: raceOrder[2k] is a racer's depth in front of the camera and raceOrder[2k + 1]
    * its index. The first activeRacers pairs are the in-range racers, sorted from deepest to
    * nearest.
    */
   public static int[] raceOrder;
   public static byte activeRacers;
   /**
    * Racer indices in race position order, first place first, rebuilt by sortRacers.
    */
   public static byte[] rankOrder;
   /**
    * Racer indices in championship standings order, rebuilt by sortStandings from points and wins.
    */
   public static byte[] rankingOrder;
   public static byte playerRacerIndex;
   public static short[] meshFaces;
   public static short[] meshEdges;
   /**
    * Fixed capacity for every length-prefixed index list of the current track. The total of all
    * lists plus their length prefixes must fit in 4000 shorts.
    */
   public static short[] meshIndices = new short[4000];
   public static short[] meshExtra;
   public static long meshCount;
   public static float[] bezierTable;
   public static short raceParamA;
   public static short pieceTexCount;
   /**
    * Ticks left on the gap display, counted down by drawGapIndicator except while a tutorial
    * shows.
    */
   public static short gapDisplayFrames;
   /**
    * 0 races the player alone (racerCount 1), 1 is a six-racer race with the start bar, 2 is a
    * championship round over the three tracks.
    */
   public static byte raceMode;
   public static int lastGapValue;
   /**
    * What the gap display shows in scored races: 0 the raw gapToAhead, 1 the lineTime gap to the
    * racer ahead (shown negative), 2 the gap to the racer behind.
    */
   public static byte overtakeState;
   /**
    * In raceMode 2, 1 marks the one-lap run whose finishing order sets the grid of the scored race
    * that follows, and 0 marks that scored race, which awards points.
    */
   public static byte championshipFlag;
   public static String rankTitle;
   /**
    * 0 shows the race result on the ranking screen, 1 shows the championship standings.
    */
   public static byte rankingMode;
   /**
    * Ticks the corner light has been lit, 0 when off. drawCornerLight advances it and caps it at
    * 25.
    */
   public static byte cornerLightFrames;
   public static byte cornerLightFlags;
   public static byte cornerSign;
   public static byte cornerSpeedLimit;
   public static byte flashVariant;
   public static float displayedSpeed;
   public static float targetSpeed;
   /**
    * Start bar tick count. It starts at 1 in scored races and rises once per drawn frame; 0 means
    * no start bar.
    */
   public static short startCountdown;
   /**
    * Random tick at which the player may launch, 40 to 60 (see startRace).
    */
   public static short startThreshold;
   /**
    * Penalty built up by holding UP alone before startThreshold: 4 per tick, capped at
    * SPEED_GAUGE_TABLE[1]. It is taken off the player's progress at launch.
    */
   public static byte earlyStartPenalty;
   public Image[] hudImages;

   /**
    * Full-screen mode is set before initialize so that the getWidth and getHeight it reads reflect
    * full-screen mode. A failure in initialize is only printed, leaving the canvas partly set up.
    */
   public RaceCanvas(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
      this.setFullScreenMode(true);

      try {
         this.initialize();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Order matters here: textPath must be set by the language loaders before any text is read, and
    * the screen size must be known before setScreen(5) builds the intro overlays from it.
    */
   private void initialize() throws Exception {
      System.gc();
      this.loadLanguage();
      this.loadLanguageText();
      graphics = this.getGraphics();
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      random = new Random();
      camera = new Camera();
      camera.init(120, 200, 10.0F, 500, 1, 6000);
      renderer = new MeshRenderer();
      this.fpsFrameCount = 0;
      this.startTime = System.currentTimeMillis();
      this.fpsLastTime = this.startTime;
      this.fps = 0L;
      this.frameSkip = 1;
      flashProgress = 0;
      stateTimer = 0;
      pauseState = 0;
      tutorialCountdown = 0;
      trackIndex = 0;
      Font.getFont(0, 1, 8);
      initBezierTable();
      this.loadHudImages();
      // Six racers are always allocated. startRace may lower racerCount to 1 later, but these
      // arrays stay sized for six.
      racerCount = 6;
      racers = new Racer[racerCount];

      for(int i = 0; i < racerCount; ++i) {
         racers[i] = new Racer();
      }

      // Two ints per racer, a depth and an index, as updateRacerPositions fills them.
      raceOrder = new int[racerCount * 2];
      rankOrder = new byte[racerCount];
      rankingOrder = new byte[racerCount];
      this.setScreen((byte)5);
      // Cleared after setScreen so the intro is not replaced on the first tick.
      this.nextScreenState = 0;
   }

   /**
    * Reads one packed HUD resource into a fixed buffer and cuts ten images out of it.
    * IMAGE_DATA_SIZES holds an offset and a length for each image, so image i comes from entries
    * 2i and 2i + 1.
    */
   private void loadHudImages() {
      byte[] data = new byte[11783];

      try {
         DataInputStream stream = null;
         while(stream == null) {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/c3d/Resources/png_24_bits.bin"));
         }

         stream.read(data);
         this.hudImages = new Image[10];
      } catch (Exception e) {
      }

      for(int i = 0; i < 10; ++i) {
         this.hudImages[i] = Image.createImage(data, IMAGE_DATA_SIZES[i << 1], IMAGE_DATA_SIZES[(i << 1) + 1]);
      }

   }

   /**
    * Loops forever on its own thread. Staged input is taken under the same lock keyPressed uses,
    * so a tick sees only what was staged before it began, and a press arriving mid-tick waits for
    * the next tick.
    */
   public final void run() {
      while(true) {
         synchronized(this) {
            this.keyStates = this.nextKeyStates;
            this.keyCode = this.nextKeyCode;
            this.nextKeyStates = 0;
            this.nextKeyCode = 0;
         }

         this.updateState();
         this.renderFrame();

         try {
            int delay = 1;
            // Races run as fast as the device allows with a 1 ms yield. Other screens sleep 80 ms,
            // which limits them to about 12 ticks a second or fewer.
            if (this.screenState != 4) {
               delay = 80;
            }

            Thread.sleep(delay);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * A pending screen change is applied first and the tick ends there, but only once no wipe is
    * running. A wipe started by setFlash therefore plays over the old screen before the switch.
    */
   private void updateState() {
      if (this.nextScreenState != 0 && flashProgress == 0) {
         this.setScreen(this.nextScreenState);
         this.nextScreenState = 0;
         return;
      }

      // stateTimer stops during a pause. If incrementing ever brings it back to 0 it jumps to
      // 5000, so code that treats 0 as the first tick of a screen does not fire again.
      if (pauseState == 0) {
         ++stateTimer;
         if (stateTimer == 0) {
            stateTimer = 5000;
         }
      }

      if (this.screenState == 5) {
         // The intro lasts a little over 30 ticks; 127 then leads to the sound prompt.
         if (stateTimer > 30) {
            this.nextScreenState = 127;
         }
      } else if (this.screenState == 2) {
         // The heavy loads are spread over several ticks so the loading bar is redrawn between
         // steps. When loadStep reaches 0, 127 opens the menu.
         if (this.loadStep != 0) {
            this.loadRaceImages();
         } else {
            this.nextScreenState = 127;
         }
      } else if (this.screenState == 1) {
         this.updateMenu();
      } else if (this.screenState == 4) {
         // updatePause runs first, so a soft key pressed during the race pauses it before any race
         // logic of this tick runs.
         this.updatePause();
         if (pauseState == 0) {
            // A message newly queued by checkTutorial freezes the race for 40 ticks while
            // drawTutorial shows it.
            if (MainClass.instance.tutorialEnabled == 1 && tutorialCountdown == 0 && checkTutorial()) {
               tutorialCountdown = 40;
            }

            if (tutorialCountdown > 0) {
               --tutorialCountdown;
               // When the message expires, tutorials are switched off if checkTutorial found no
               // state still at 0, and the flags are saved. soundRepeat steps back one so that the
               // effect stopped by checkTutorial plays again.
               if (tutorialCountdown == 0) {
                  if (tutorialAllDone != 0) {
                     MainClass.instance.tutorialEnabled = 0;
                  }

                  MainClass.instance.saveScore((byte)0);
                  --this.soundRepeat;
                  this.playSoundEffect(soundTrack, this.soundRepeat);
               }
            } else {
               this.updateRace();
               if (flashProgress == 0) {
                  // After the race update, a tutorial is queued by setting its state to -1, and
                  // only while it is still 0. Entry 2 is queued once the start bar passes 20 in a
                  // scored race; entry 0 is queued in the other races.
                  if (raceMode != 0 && championshipFlag != 1) {
                     if (startCountdown > 20 && tutorialFlags[2] == 0) {
                        tutorialFlags[2] = -1;
                     }
                  } else if (tutorialFlags[0] == 0) {
                     tutorialFlags[0] = -1;
                  }
               }
            }
         }
      } else if (this.screenState == 8) {
         this.updateChampionResult();
      } else if (this.screenState == 9 || this.screenState == 10) {
         this.updateScrollInput();
      } else if (this.screenState == 12) {
         this.updatePrompt();
      } else if (this.screenState == 13) {
         this.updateMoreGames();
      } else if (this.screenState == 11) {
         this.updateTrackSelect();
      } else if (this.screenState == 7) {
         this.handleResultKeys();
      }
   }

   private void renderFrame() {
      this.drawFrame();
      // Flushed outside the lock: the host's flushGraphics waits for the event thread, which may
      // itself be waiting for the lock to deliver a key.
      this.flushGraphics();
   }

   /**
    * Synchronized with the key callbacks, so pendingAction and other staged state cannot change
    * halfway through a frame.
    */
   private synchronized void drawFrame() {
      if (this.screenState == 5) {
         this.drawIntro(graphics);
      } else if (this.screenState == 2) {
         this.drawLoadingScreen(graphics);
      } else if (this.screenState == 1) {
         this.drawMenuItems(graphics);
      } else if (this.screenState == 8) {
         this.drawChampionResult(graphics);
      } else if (this.screenState == 4) {
         this.drawRace(graphics);
      } else if (this.screenState == 10) {
         this.drawAbout(graphics);
      } else if (this.screenState == 9) {
         this.drawCredits(graphics);
      } else if (this.screenState == 12) {
         this.drawPrompt(graphics);
      } else if (this.screenState == 13) {
         this.drawMoreGames(graphics);
      } else if (this.screenState == 11) {
         this.drawTrackSelect(graphics);
      } else if (this.screenState == 7) {
         this.drawRanking(graphics);
      }
   }

   /**
    * With frameSkip 1 every tick draws the scene, HUD and overlays. The wipe is drawn on every
    * tick regardless, so it keeps advancing and updateState can release a pending screen change.
    */
   private void drawRace(Graphics g) {
      if (this.frameSkip == 1 || stateTimer % this.frameSkip != 0) {
         renderer.render(g);
         this.drawCornerLight(g);
         this.drawHud(g);
         this.drawStartBar();
         if (pauseState != 0) {
            this.drawPauseOverlay(g);
         } else if (tutorialCountdown > 0) {
            this.drawTutorial(g);
         }
      }

      drawFlash(g);
   }

   /**
    * Switches screens: 127 picks the successor of the current screen, and any other value is taken
    * as given. Screen images, cached labels and staged input are dropped first so nothing carries
    * over. A 127 request from a screen without a successor returns after this cleanup, leaving
    * screenState unchanged.
    */
   private void setScreen(byte screen) {
      stateTimer = 0;
      this.screenImage = null;
      screenOverlays = null;
      this.promoImages = null;
      menuLabelLeft = null;
      menuLabelRight = null;
      this.keyStates = 0;
      this.keyCode = 0;
      this.pendingAction = 0;
      this.keyHeld = false;
      System.gc();
      // Menu page opened on arrival: 3 when coming back from track select, 2 (languages) after
      // loading when the language came from the locale, 1 after the record-reset prompt, 0
      // otherwise.
      int menuToOpen = 0;
      // Recorded before screenState changes, so menu texts and entry flags are rebuilt only when
      // the menu is entered from another screen.
      boolean wasInMenu = this.screenState == 1;
      if (this.screenState == 11) {
         menuToOpen = 3;
      }

      if (screen != 127) {
         this.screenState = screen;
      } else if (this.screenState == 5) {
         this.screenState = 12;
         this.promptType = 0;
      } else if (this.screenState == 2) {
         this.screenState = 1;
         if (languageSelectEnabled == 0) {
            menuToOpen = 2;
         }
      } else if (this.screenState == 1) {
         this.screenState = 4;
         stateTimer = 0;
      } else if (this.screenState == 8) {
         this.screenState = 1;
      } else {
         if (this.screenState != 12) {
            return;
         }

         this.screenState = 1;
         if (this.promptType == 1) {
            menuToOpen = 1;
         }
      }

      if (this.screenState == 5) {
         // Three overlays whose alpha byte is (3 - i) * 255 / 3, that is 255, 170 and 85.
         // drawIntro tiles them on ticks 4 to 6 as a fade.
         screenOverlays = new Image[3];

         for(int i = 0; i < 3; ++i) {
            screenOverlays[i] = ImageUtil.createColorImage(16777215 | (3 - i) * 255 / 3 << 24, screenWidth >> 3, screenHeight >> 3);
         }
      } else if (this.screenState == 2) {
         // The title images are released before the race resources load. loadStep 6 starts the
         // loadRaceImages sequence.
         titleImages = null;
         System.gc();
         this.loadStep = 6;
      } else if (this.screenState == 1) {
         stopMusic();
         if (!wasInMenu) {
            this.menuTexts = null;
            // All pages' items plus two lines after them. drawMenuItems reads those two at
            // totalLines + 0 or + 1 to name an on/off setting's value.
            int lineCount = 2;

            for(int i = 0; i < MENU_ITEM_COUNTS.length; ++i) {
               lineCount += MENU_ITEM_COUNTS[i];
            }

            this.menuTexts = new String[lineCount];

            for(byte line = 0; line < this.menuTexts.length; ++line) {
               this.menuTexts[line] = this.readTextLine(textPath, line, (byte)1);
            }

            // One flag per main-menu entry, all shown at first. Entries 4 and 5 are hidden when
            // the MoreGames or ClubGames application property is missing or "off".
            this.menuEnabled = new byte[MENU_ITEM_COUNTS[0]];

            for(int i = 0; i < this.menuEnabled.length; ++i) {
               this.menuEnabled[i] = 1;
            }

            // Each property is read once per canvas and then cached.
            if (this.moreGamesFlag == null) {
               this.moreGamesFlag = MainClass.instance.getAppProperty("MoreGames");
               if (this.moreGamesFlag == null) {
                  this.moreGamesFlag = "off";
               }
            }

            if (this.moreGamesFlag.compareTo("off") == 0) {
               this.menuEnabled[4] = 0;
            }

            if (this.clubGamesFlag == null) {
               this.clubGamesFlag = MainClass.instance.getAppProperty("ClubGames");
               if (this.clubGamesFlag == null) {
                  this.clubGamesFlag = "off";
               }
            }

            if (this.clubGamesFlag.compareTo("off") == 0) {
               this.menuEnabled[5] = 0;
            }
         }

         // enterMenu keeps the current cursor when the argument is 127.
         this.enterMenu((byte)menuToOpen, MENU_ITEM_ARGS[menuToOpen]);
      }

      if (this.screenState == 4) {
         // A race opens with a type 0 wipe, whose black strips narrow to reveal the scene.
         this.startRace();
         setFlash((byte)0, (byte)0);
      } else if (this.screenState == 9) {
         this.loadCreditsText();
      } else if (this.screenState == 12) {
         this.screenImage = MainClass.motorGrafico.loadImage("/c3d/Resources/Menu_SCR.bin", (byte)13, false);
         screenOverlays = new Image[1];
         // The dialog panel covers 70% by 50% of the screen, the same rectangle drawPrompt frames.
         screenOverlays[0] = ImageUtil.createColorImage(-872415232, screenWidth * 70 / 100, screenHeight * 50 / 100);
         // Each prompt type reads its three lines from its own text section, promptType + 4.
         this.menuTexts = new String[3];

         for(int i = 0; i < this.menuTexts.length; ++i) {
            this.menuTexts[i] = this.readTextLine(textPath, (byte)i, (byte)(this.promptType + 4));
         }
      } else if (this.screenState == 11) {
         this.screenImage = MainClass.motorGrafico.loadImage("/c3d/Resources/Menu_SCR.bin", (byte)13, false);
         // Slots 0 to 2 hold the plain thumbnails of the three tracks and slots 3 to 5 the
         // highlighted ones. drawTrackSelect draws slot imageOffset + track.
         screenOverlays = new Image[6];
         Image[] images = MainClass.motorGrafico.loadImages("/c3d/Resources/circuitos.bin", (short)3, (short)0, CIRCUITS_SMALL_A, OPAQUE);

         for(int i = 0; i < 3; ++i) {
            screenOverlays[i] = images[i];
         }

         Image[] selectedImages = MainClass.motorGrafico.loadImages("/c3d/Resources/circuitos.bin", (short)3, (short)0, CIRCUITS_SMALL_B, OPAQUE);

         for(int i = 0; i < 3; ++i) {
            screenOverlays[3 + i] = selectedImages[i];
         }

         this.menuTexts = new String[7];

         for(int i = 0; i < 4; ++i) {
            this.menuTexts[i] = this.readTextLine(textPath, (byte)(27 + i), (byte)0);
         }

         for(int i = 0; i < 3; ++i) {
            this.menuTexts[4 + i] = this.readTextLine(textPath, (byte)i, (byte)14);
         }

         playMusic(recordMusic, 1, (byte)0, "record.mid");
      } else if (this.screenState == 7) {
         this.setRankingText();
      } else if (this.screenState == 8) {
         // Eight lines of section 16, drawn by drawChampionResult.
         this.menuTexts = new String[8];

         for(byte line = 0; line < this.menuTexts.length; ++line) {
            this.menuTexts[line] = this.readTextLine(textPath, line, (byte)16);
         }

         playMusic(recordMusic, 1, (byte)0, "record.mid");
      } else if (this.screenState == 13) {
         // Promo images load in order until the first one missing, and later slots stay null. The
         // last promo page has no image slot.
         this.promoIndex = 0;
         this.promoImages = new Image[PROMO_ROW_COUNTS.length - 1];
         int i = 0;

         try {
            for(; i < this.promoImages.length; ++i) {
               this.promoImages[i] = Image.createImage("/c3d/Resources/promo" + i + ".png");
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Order of one race tick: read input, measure fps, move and re-rank the racers, update the
    * corner light, then move the camera after the racers so it follows their new positions, then
    * the end countdown and sound.
    */
   private void updateRace() {
      this.readKeys();
      this.updateFps();
      this.updateRacers();
      updateCornerLight();
      camera.follow(racers[playerIndex]);
      this.updateStartCountdown();
      this.updateSound();
      playWarningSound();
   }

   /**
    * The race ends when the countdown reaches 1. Racers still running get an estimated time, final
    * places are sorted by lineTime, and a scored championship race awards points and wins before
    * the ranking screen opens.
    */
   private void updateStartCountdown() {
      if (raceStartCountdown != 0) {
         --raceStartCountdown;
         if (raceStartCountdown == 1) {
            setFlash((byte)1, (byte)0);

            for(byte i = 0; i < racerCount; ++i) {
               if (racers[i].finished == 0) {
                  // When the race ends, every racer still running gets an estimated final time:
                  // its lastLapTime plus 0..50 hundreds, added to lineTime.
                  racers[i].lineTime += racers[i].lastLapTime + randomInt(50) * 100;
               }
            }

            // sortRacers(1) puts finished racers ahead of unfinished ones whatever their times.
            // The leader's lineTime is therefore clamped to the runner-up's, so first place never
            // shows a longer time than second.
            this.sortRacers((byte)1);
            if (racers[rankOrder[0]].lineTime > racers[rankOrder[1]].lineTime) {
               racers[rankOrder[0]].lineTime = racers[rankOrder[1]].lineTime;
            }

            if (raceMode == 2 && championshipFlag == 0) {
               // RANKING_POINTS[place] goes to the racer in that place, for example [0] to the
               // winner and [1] to second. Only the winner's wins grow, and sortStandings then
               // reorders rankingOrder.
               ++racers[rankOrder[0]].wins;

               for(byte place = 0; place < racerCount; ++place) {
                  racers[rankOrder[place]].points += RANKING_POINTS[place];
               }

               sortStandings();
            }

            // The ranking screen opens in race-result mode.
            this.nextScreenState = 7;
            rankingMode = 0;
         }
      }

   }

   /**
    * Builds a race on trackIndex. In a scored championship race, slot i is initialised with the
    * gridIndex of whoever finished i-th in the one-lap run, with i as its second argument, and the
    * slot that receives gridIndex 0 becomes the player. Otherwise slot 0 is the player with second
    * argument 5, and slot i gets i - 1, or 5 for everyone in raceMode 0 and in the one-lap run.
    */
   private void startRace() {
      loadTrackMesh();
      racerCount = 6;
      if (raceMode == 2 && championshipFlag == 0) {
         byte[] grid = new byte[racerCount];

         for(int i = 0; i < racerCount; ++i) {
            grid[i] = racers[rankOrder[i]].gridIndex;
         }

         for(int i = 0; i < racerCount; ++i) {
            int isPlayer = 0;
            if (grid[i] == 0) {
               isPlayer = 1;
               playerIndex = (byte)i;
               playerRacerIndex = (byte)i;
            }

            racers[i].init((byte)isPlayer, (byte)i, grid[i], trackIndex);
         }
      } else {
         if (raceMode == 0) {
            racerCount = 1;
         }

         for(int i = 0; i < racerCount; ++i) {
            int isPlayer = 0;
            byte skill = (byte)(i - 1);
            if (i == 0) {
               skill = 5;
               isPlayer = 1;
               playerRacerIndex = (byte)i;
               playerIndex = (byte)i;
            }

            if (raceMode == 0 || championshipFlag == 1) {
               skill = 5;
            }

            racers[i].init((byte)isPlayer, skill, (byte)i, trackIndex);
         }
      }

      camera.setDistance(200);
      camera.follow(racers[playerIndex]);
      cornerLightFrames = 0;
      cornerLightFlags = 0;
      // The championshipFlag 1 run lasts one lap; every other race uses the configured totalLaps.
      lapCount = raceMode == 2 && championshipFlag == 1 ? (byte)1 : MainClass.instance.totalLaps;
      gapDisplayFrames = 0;
      raceStartCountdown = 0;
      MainClass.instance.loadAmrSound();
      MainClass.instance.setVolume();
      // soundTrack -1 differs from every group, so updateSound accepts the soundRequest 1 queued
      // here and starts group 0.
      soundTrack = -1;
      this.raceMusicActive = true;
      soundLoops = 1;
      soundRequest = 1;
      tutorialCountdown = 0;
      startCountdown = 0;
      startThreshold = 0;
      // The start bar runs only in scored races: raceMode 1, or raceMode 2 with flag 0.
      // randomInt(20) puts the launch threshold between 40 and 60 ticks.
      if (raceMode == 1 || raceMode == 2 && championshipFlag == 0) {
         startCountdown = 1;
         startThreshold = (short)(40 + randomInt(20));
      }

      earlyStartPenalty = 0;
      displayedSpeed = 0.0F;
      targetSpeed = 0.0F;
   }

   /**
    * Maps a random percent 0..99 into buckets of 101 / (max + 1) values, then clamps to max.
    * Example with max 20: the bucket size is 4, so results 0..19 each take 4 percent values and 20
    * takes the remaining 20 through the clamp.
    */
   public static int randomInt(int max) {
      int percent = Math.abs(random.nextInt()) % 100;
      int result = percent / (101 / (max + 1));
      if (result > max) {
         result = max;
      }

      return result;
   }

   // Cubic Bezier basis weights sampled at 20 steps.
   private static void initBezierTable() {
      // Twenty samples at t = 0, 0.05, ..., 0.95, so t = 1 is not sampled. Entry i * 4 + k is the
      // weight of control point k; at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125, which sum to
      // 1.
      bezierTable = new float[80];
      float t = 0.0F;
      float step = 0.05F;

      for(int i = 0; i < 20; ++i) {
         float inverse = 1.0F - t;
         bezierTable[i * 4] = inverse * inverse * inverse;
         bezierTable[i * 4 + 1] = 3.0F * t * inverse * inverse;
         bezierTable[i * 4 + 2] = 3.0F * (t * t) * inverse;
         bezierTable[i * 4 + 3] = t * t * t;
         t += step;
      }

   }

   /**
    * Reads the track's data as big-endian shorts: a count n, then 13 shorts per entry, then (n -
    * 1) * 6 shorts into an array sized n * 6. Each entry then has a length-prefixed index list
    * appended to meshIndices, followed by a count of 7-short records. On an IOException, arrays
    * already replaced stay replaced.
    */
   private static void loadTrackMesh() {
      try {
         InputStream input = RaceCanvas.class.getResourceAsStream("/c3d/Resources_Micro3D_V3/" + MESH_RESOURCE_NAMES[trackIndex]);
         DataInputStream stream = new DataInputStream(input);
         meshCount = stream.readShort();
         meshFaces = new short[(int)meshCount * 13];
         meshEdges = new short[(int)meshCount * 2 * 3];

         for(int i = 0; i < meshCount * 13L; ++i) {
            meshFaces[i] = stream.readShort();
         }

         for(int i = 0; i < (meshCount - 1L) * 2L * 3L; ++i) {
            meshEdges[i] = stream.readShort();
         }

         int position = 0;

         for(int i = 0; i < meshCount; ++i) {
            short count = stream.readShort();
            meshIndices[position++] = count;

            for(int j = 0; j < count; ++j) {
               meshIndices[position++] = stream.readShort();
            }
         }

         int extraCount = stream.readShort() * 7;
         meshExtra = new short[extraCount];

         for(int i = 0; i < extraCount; ++i) {
            meshExtra[i] = stream.readShort();
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
      }
   }

   /**
    * Every 10 ticks, fps becomes 10000 divided by the elapsed milliseconds, the tick rate over
    * that window. Example: 10 ticks in 500 ms gives 20. drawStartBar scales AI reaction delays by
    * it.
    */
   private void updateFps() {
      ++this.fpsFrameCount;
      if (this.fpsFrameCount == 10) {
         long now = System.currentTimeMillis();
         this.fps = 10000L / (now - this.fpsLastTime);
         this.fpsLastTime = now;
         this.fpsFrameCount = 0;
      }

   }

   /**
    * After every racer moves and the field is re-ranked, in-range racers interact in scored races.
    * The nested loops visit each unordered pair of the first activeRacers raceOrder entries once.
    */
   private void updateRacers() {
      for(int i = 0; i < racerCount; ++i) {
         racers[i].update();
      }

      this.sortRacers((byte)0);
      updateRacerPositions();
      if (raceMode != 0 && championshipFlag == 0 && activeRacers > 1) {
         for(int i = activeRacers - 1; i >= 0; --i) {
            for(int j = i - 1; j >= 0; --j) {
               racers[raceOrder[(i << 1) + 1]].interact(racers[raceOrder[(j << 1) + 1]]);
            }
         }
      }

   }

   /**
    * Bubble sorts rankOrder with isRacerBehind, stopping after a pass with no swap, then stores
    * each racer's place in rankIndex. Mode 0 ranks by track progress and mode 1 by lineTime. In
    * both modes finished racers keep the order of their previous rankIndex, ahead of everyone
    * still running.
    */
   private void sortRacers(byte sortMode) {
      for(int i = 0; i < racerCount; ++i) {
         rankOrder[i] = (byte)i;
      }

      for(byte pass = 0; pass < racerCount - 1; ++pass) {
         boolean swapped = false;

         for(byte i = 0; i < racerCount - 1 - pass; ++i) {
            if (isRacerBehind(i, i + 1, sortMode)) {
               byte temp = rankOrder[i];
               rankOrder[i] = rankOrder[i + 1];
               rankOrder[i + 1] = temp;
               swapped = true;
            }
         }

         if (!swapped) {
            break;
         }
      }

      for(int i = 0; i < racerCount; ++i) {
         racers[rankOrder[i]].rankIndex = (byte)i;
      }

   }

   /**
    * Orders rankingOrder by points, highest first, breaking ties by more wins. Racers equal on
    * both keep index order, because swaps happen only on a strict difference.
    */
   private static void sortStandings() {
      for(int i = 0; i < racerCount; ++i) {
         rankingOrder[i] = (byte)i;
      }

      for(byte pass = 0; pass < racerCount - 1; ++pass) {
         boolean swapped = false;

         for(byte i = 0; i < racerCount - 1 - pass; ++i) {
            if (racers[rankingOrder[i]].points < racers[rankingOrder[i + 1]].points || racers[rankingOrder[i]].points == racers[rankingOrder[i + 1]].points && racers[rankingOrder[i]].wins < racers[rankingOrder[i + 1]].wins) {
               byte temp = rankingOrder[i];
               rankingOrder[i] = rankingOrder[i + 1];
               rankingOrder[i + 1] = temp;
               swapped = true;
            }
         }

         if (!swapped) {
            return;
         }
      }
   }

   /**
    * True when the racer at place indexA should drop below the one at indexB. Finished status
    * decides first; then in mode 1 the larger lineTime is behind, and otherwise lap, segment and
    * segmentStep are compared in turn, the smaller value being behind.
    */
   private static boolean isRacerBehind(int indexA, int indexB, byte sortMode) {
      if (racers[rankOrder[indexB]].finished == 1 && racers[rankOrder[indexA]].finished == 0) {
         return true;
      } else if (racers[rankOrder[indexA]].finished == 1 && racers[rankOrder[indexB]].finished == 0) {
         return false;
      } else if (racers[rankOrder[indexA]].finished == 1 && racers[rankOrder[indexB]].finished == 1) {
         return racers[rankOrder[indexB]].rankIndex < racers[rankOrder[indexA]].rankIndex;
      } else if (sortMode == 1) {
         return racers[rankOrder[indexA]].lineTime > racers[rankOrder[indexB]].lineTime;
      } else if (racers[rankOrder[indexA]].lap < racers[rankOrder[indexB]].lap) {
         return true;
      } else if (racers[rankOrder[indexA]].lap > racers[rankOrder[indexB]].lap) {
         return false;
      } else if (racers[rankOrder[indexA]].segment < racers[rankOrder[indexB]].segment) {
         return true;
      } else if (racers[rankOrder[indexA]].segment > racers[rankOrder[indexB]].segment) {
         return false;
      } else if (racers[rankOrder[indexA]].segmentStep < racers[rankOrder[indexB]].segmentStep) {
         return true;
      } else if (racers[rankOrder[indexA]].segmentStep > racers[rankOrder[indexB]].segmentStep) {
         return false;
      } else {
         // After lap, segment and segmentStep all tie, A counts as behind when B lies ahead of
         // it along A's heading, meaning the offset between them points against A's direction.
         float deltaX = racers[rankOrder[indexA]].matrix.elements[3] - racers[rankOrder[indexB]].matrix.elements[3];
         float deltaZ = racers[rankOrder[indexA]].matrix.elements[11] - racers[rankOrder[indexB]].matrix.elements[11];
         return racers[rankOrder[indexA]].dirX * deltaX + racers[rankOrder[indexA]].dirZ * deltaZ < 0.0F;
      }
   }

   /**
    * For each racer, computes its depth along the camera's view axis and resets its AI driving
    * parameters, then adjusts the two racers ranked just ahead of and just behind the player.
    * Finally it packs the in-range racers into raceOrder and sorts them by depth, deepest first.
    */
   private static void updateRacerPositions() {
      activeRacers = 0;

      for(int i = 0; i < racerCount; ++i) {
         // Depth of the racer along the camera's view axis.
         raceOrder[activeRacers << 1] = (int)(camera.matrix.elements[8] * (racers[i].matrix.elements[3] - camera.matrix.elements[3]) + camera.matrix.elements[9] * (racers[i].matrix.elements[7] - camera.matrix.elements[7]) + camera.matrix.elements[10] * (racers[i].matrix.elements[11] - camera.matrix.elements[11]));
         // Defaults for this tick, which the checks below may override: drivingMode 9, speedLimit
         // at baseSpeed, in range, and boostLevel 0.
         racers[i].drivingMode = 9;
         racers[i].speedLimit = racers[i].baseSpeed;
         racers[i].inRange = true;
         racers[i].boostLevel = 0;
         // boostLevel for AI racers: 0 at depths 100 to 350, 1 at 351 to 1000, and 2 nearer than
         // 100 or beyond 1000, which includes negative depths behind the camera.
         if (racers[i].aiFlag == 1) {
            if (raceOrder[activeRacers << 1] <= 1000 && raceOrder[activeRacers << 1] >= 100) {
               if (raceOrder[activeRacers << 1] > 350) {
                  racers[i].boostLevel = 1;
               }
            } else {
               racers[i].boostLevel = 2;
            }
         }

         // While the player is in raceState 2 and not in mode 5, an AI racer stays in range only
         // if its lap * meshCount + segment is between 2 below and 3 above the player's, and its
         // depth is 0 to 6000. Example with meshCount 40: AI at lap 1 segment 2 gives 42, player
         // at lap 0 segment 39 gives 39, so the gap of 3 keeps the AI in range.
         if (racers[i].aiFlag == 1 && racers[playerRacerIndex].mode != 5) {
            int segmentGap = (int)(racers[i].lap * meshCount + racers[i].segment - (racers[playerRacerIndex].lap * meshCount + racers[playerRacerIndex].segment));
            if (racers[playerRacerIndex].raceState == 2 && racers[playerRacerIndex].mode != 5) {
               if (segmentGap <= 3 && segmentGap >= -2) {
                  if (raceOrder[activeRacers << 1] > 6000 || raceOrder[activeRacers << 1] < 0) {
                     racers[i].inRange = false;
                  }
               } else {
                  racers[i].inRange = false;
               }
            }

            // The racer ranked just ahead of the player takes mode 10 when out of range. In range
            // and deeper than 3000, it takes mode 11 and its speedLimit drops 0.001 per unit
            // beyond 3000, not below minSpeed. Example: depth 3500 lowers it by 0.5.
            if (raceStartCountdown == 0) {
               if (racers[i].rankIndex == racers[playerRacerIndex].rankIndex - 1) {
                  if (championshipFlag == 0) {
                     if (!racers[i].inRange) {
                        if (championshipFlag == 0) {
                           racers[i].drivingMode = 10;
                        }
                     } else if (raceOrder[activeRacers << 1] > 3000) {
                        racers[i].drivingMode = 11;
                        racers[i].speedLimit -= (raceOrder[activeRacers << 1] - 3000) * 0.001F;
                        if (racers[i].speedLimit < racers[i].minSpeed) {
                           racers[i].speedLimit = racers[i].minSpeed;
                        }
                     }
                  }
               } else if (racers[i].rankIndex == racers[playerRacerIndex].rankIndex + 1) {
                  if (!racers[i].inRange) {
                     if (racers[i].blocked == 0 && racers[i].pitting == 0) {
                        racers[i].drivingMode = 12;
                     }
                  } else if (raceOrder[activeRacers << 1] < 200) {
                     racers[i].drivingMode = 13;
                     racers[i].speedLimit += (200 - raceOrder[activeRacers << 1]) * 0.1F;
                     if (racers[i].speedLimit > SPEED_GAUGE_TABLE[5]) {
                        racers[i].speedLimit = SPEED_GAUGE_TABLE[5];
                     }
                  }
               }
            }
         }

         // The index is written into the next pair either way, but only an in-range racer advances
         // activeRacers. An out-of-range racer's pair is therefore overwritten by the next racer
         // and left out of the sort.
         raceOrder[(activeRacers << 1) + 1] = i;
         if (racers[i].inRange) {
            ++activeRacers;
         } else {
            racers[i].renderLayer = 6;
            if (racers[i].shadow != null) {
               racers[i].shadow.renderLayer = 6;
            }

            if (racers[i].marker != null) {
               racers[i].marker.renderLayer = 6;
            }
         }
      }

      // Sorts the in-range pairs by depth, largest first, moving each depth together with its
      // racer index.
      if (activeRacers > 1) {
         for(int pass = 0; pass < activeRacers - 1; ++pass) {
            boolean swapped = false;

            for(int i = 0; i < activeRacers - 1 - pass; ++i) {
               if (raceOrder[i << 1] < raceOrder[i + 1 << 1]) {
                  int depth = raceOrder[i << 1];
                  raceOrder[i << 1] = raceOrder[i + 1 << 1];
                  raceOrder[i + 1 << 1] = depth;
                  int index = raceOrder[(i << 1) + 1];
                  raceOrder[(i << 1) + 1] = raceOrder[(i + 1 << 1) + 1];
                  raceOrder[(i + 1 << 1) + 1] = index;
                  swapped = true;
               }
            }

            if (!swapped) {
               return;
            }
         }
      }

   }

   /**
    * The left column shows place over racerCount and lap over lapCount; the right column shows the
    * last lap time and the race time.
    */
   private void drawHud(Graphics g) {
      this.drawSpeedometer();
      g.drawImage(this.hudImages[0], 2, 3, 20);
      drawDigits(g, racers[playerIndex].rankIndex + 1, 1, 27, 5, (byte)0);
      drawDigits(g, racerCount, 1, 45, 5, (byte)0);
      byte lap;
      // Lap 0 is shown as 1, and the lap is clamped to lapCount so that crossing the final line
      // never shows a lap beyond the total.
      if ((lap = racers[playerIndex].lap == 0 ? (byte)1 : racers[playerIndex].lap) > lapCount) {
         lap = lapCount;
      }

      g.drawImage(this.hudImages[1], 2, 17, 20);
      drawDigits(g, lap, 1, 27, 19, (byte)0);
      drawDigits(g, lapCount, 1, 45, 19, (byte)0);
      g.drawImage(this.hudImages[2], screenWidth - 2, 3, 24);
      this.drawNumber(g, racers[playerRacerIndex].lastLapTime, screenWidth - 50, 5, (byte)0, (byte)0);
      int time = 0;
      // A raceTime of Integer.MAX_VALUE is treated as no time yet and shown as 0.
      if (racers[playerRacerIndex].raceTime != Integer.MAX_VALUE) {
         time = racers[playerRacerIndex].raceTime;
      }

      g.drawImage(this.hudImages[2], screenWidth - 2, 17, 24);
      this.drawNumber(g, time, screenWidth - 50, 19, (byte)0, (byte)0);
      this.drawGapIndicator();
   }

   /**
    * Formats milliseconds as minutes, two second digits and tenths; minutes are not wrapped.
    * Example: 83450 gives "1 ' 23 '' 4".
    */
   private static String formatTime(int milliseconds) {
      byte tenths = (byte)(milliseconds % 1000 / 100);
      byte minutes = (byte)(milliseconds / 60000);
      byte secondTens = (byte)(milliseconds % 60000 / 10000);
      byte secondUnits = (byte)(milliseconds % 60000 % 10000 / 1000);
      return minutes + " ' " + secondTens + secondUnits + " '' " + tenths;
   }

   /**
    * Before the player starts, the needle wanders: a new random target of 50 to 150 is picked
    * whenever the needle reaches the old one. After the start, progress within the current gear's
    * band of SPEED_GAUGE_TABLE maps linearly from SPEED_VALUE_TABLE[gear] up to 160. Halfway
    * through the band gives the midpoint of that range.
    */
   private void drawSpeedometer() {
      int centerY = screenHeight - 20;
      graphics.drawImage(this.hudImages[9], 0, screenHeight, 36);
      if (racers[playerIndex].raceState == 0) {
         if (displayedSpeed == targetSpeed) {
            targetSpeed = randomInt(100) + 50;
         }
      } else {
         float range = SPEED_GAUGE_TABLE[racers[playerIndex].gear];
         float speed = racers[playerIndex].progress;
         if (racers[playerIndex].gear > 0) {
            range -= SPEED_GAUGE_TABLE[racers[playerIndex].gear - 1];
            speed -= SPEED_GAUGE_TABLE[racers[playerIndex].gear - 1];
         }

         targetSpeed = SPEED_VALUE_TABLE[racers[playerIndex].gear] + speed * (160 - SPEED_VALUE_TABLE[racers[playerIndex].gear]) / range;
      }

      float difference;
      if ((difference = targetSpeed - displayedSpeed) < 0.0F) {
         difference = -difference;
      }

      // The needle moves by 10 when more than 30 from the target, 6 when more than 10, 1 when
      // under 3, and 3 otherwise. The moves stay whole numbers, so the needle can land exactly on
      // an integer target.
      int step = 3;
      if (difference > 30.0F) {
         step = 10;
      } else if (difference > 10.0F) {
         step = 6;
      } else if (difference < 3.0F) {
         step = 1;
      }

      if (targetSpeed > displayedSpeed) {
         displayedSpeed += step;
      } else if (targetSpeed < displayedSpeed) {
         displayedSpeed -= step;
      }

      // The needle angle is displayedSpeed + 150 degrees. It is drawn as a 24-pixel line from (26,
      // centerY), with y growing downward on screen.
      float needleAngle = displayedSpeed + 150;
      double radians = needleAngle * 3.141592653589793 / 180.0;
      int needleX = (int)(Math.cos(radians) * 24) + 26;
      int needleY = (int)(Math.sin(radians) * 24) + centerY;
      graphics.setColor(-65536);
      graphics.drawLine(26, centerY, needleX, needleY);
      int speedValue = 0;
      if (racers[playerIndex].raceState != 0) {
         // The numeric readout scales progress so that SPEED_GAUGE_TABLE[5] reads 330; it shows 0
         // before the start.
         speedValue = (int)(racers[playerIndex].progress * 330.0F / SPEED_GAUGE_TABLE[5]);
      }

      drawDigits(graphics, speedValue, 3, 44, screenHeight - 13, (byte)28);
   }

   /**
    * While gapDisplayFrames is nonzero, shows a time at mid-screen, drawn twice one pixel apart.
    * Scored races chain the messages: when the raw gapToAhead display runs out, a non-leader
    * switches to the lineTime gap to the racer ahead (state 1). A leader, or a state 1 racer when
    * that display ends, switches to the gap to the racer behind on the same lap (state 2). Each
    * switch lasts 30 ticks.
    */
   private void drawGapIndicator() {
      int gap = -1;
      if (gapDisplayFrames != 0) {
         if (tutorialCountdown == 0) {
            // gapDisplayFrames shows the gap for 30 frames and is frozen during a tutorial.
            --gapDisplayFrames;
         }

         // Outside scored races, the raw gapToAhead value is what gets shown.
         gap = racers[playerRacerIndex].gapToAhead;
         if (tutorialFlags[12] == 0) {
            tutorialFlags[12] = -1;
         }

         byte rank = racers[playerRacerIndex].rankIndex;
         if (raceMode != 0 && championshipFlag == 0) {
            if (overtakeState == 0) {
               lastGapValue = racers[playerRacerIndex].gapToAhead;
               if (gapDisplayFrames == 0) {
                  if (rank != 0) {
                     if (tutorialFlags[16] == 0) {
                        tutorialFlags[16] = -1;
                     }

                     lastGapValue = racers[playerRacerIndex].lineTime - racers[rankOrder[rank - 1]].lineTime;
                     if (lastGapValue < 0) {
                        lastGapValue = -lastGapValue;
                     }

                     gapDisplayFrames = 30;
                     overtakeState = 1;
                  } else if (rank != racerCount - 1 && racers[playerRacerIndex].lap == racers[rankOrder[rank + 1]].lap) {
                     if (tutorialFlags[14] == 0) {
                        tutorialFlags[14] = -1;
                     }

                     lastGapValue = racers[rankOrder[rank + 1]].lineTime - racers[playerRacerIndex].lineTime;
                     if (lastGapValue < 0) {
                        lastGapValue = -lastGapValue;
                     }

                     gapDisplayFrames = 30;
                     overtakeState = 2;
                  }
               }
            } else if (overtakeState == 1 && gapDisplayFrames == 0 && rank != racerCount - 1 && racers[playerRacerIndex].lap == racers[rankOrder[rank + 1]].lap) {
               if (tutorialFlags[14] == 0) {
                  tutorialFlags[14] = -1;
               }

               lastGapValue = racers[rankOrder[rank + 1]].lineTime - racers[playerRacerIndex].lineTime;
               if (lastGapValue < 0) {
                  lastGapValue = -lastGapValue;
               }

               overtakeState = 2;
               gapDisplayFrames = 30;
            }

            gap = lastGapValue;
         }
      }

      if (gap != -1) {
         // State 1 is shown negated, and both overtake states draw a sign image before the time.
         int showSign = 0;
         if (overtakeState == 1) {
            gap = -gap;
            showSign = 1;
         } else if (overtakeState == 2) {
            showSign = 1;
         }

         // Drawn first with the digit set at offset 0, then with the set at offset 14 one pixel up
         // and left, on top of it.
         this.drawNumber(graphics, gap, 70, screenHeight >> 1, (byte)0, (byte)showSign);
         this.drawNumber(graphics, gap, 69, (screenHeight >> 1) - 1, (byte)1, (byte)showSign);
      }

   }

   private void readKeys() {
      this.keyStates = this.getKeyStates();
      // RIGHT wins when both are held.
      if ((this.keyStates & RIGHT_PRESSED) == RIGHT_PRESSED) {
         if (steerDirection != 1) {
            steerDirection = 1;
         }
      } else if ((this.keyStates & LEFT_PRESSED) == LEFT_PRESSED) {
         if (steerDirection != 2) {
            steerDirection = 2;
         }
      } else {
         steerDirection = 0;
      }

      // Only UP alone, with no other key, charges or launches at the start. Each frame before the
      // threshold adds 4 to earlyStartPenalty, capped at SPEED_GAUGE_TABLE[1].
      if (this.keyStates == UP_PRESSED && racers[playerRacerIndex].raceState == 0) {
         // Launching at or after the threshold subtracts earlyStartPenalty from progress and
         // requests sound group 5. In unscored races it also releases every waiting AI racer at
         // once and negates three camera settings.
         if (startCountdown >= startThreshold) {
            racers[playerRacerIndex].raceState = 1;
            racers[playerRacerIndex].progress -= earlyStartPenalty;
            if (raceMode == 0 || championshipFlag == 1) {
               for(int i = 0; i < racerCount; ++i) {
                  if (racers[i].aiFlag == 1 && racers[i].raceState == 0) {
                     racers[i].raceState = 1;
                  }
               }

               camera.cameraMode = -camera.cameraMode;
               camera.cameraPitch = -camera.cameraPitch;
               camera.cameraRoll = -camera.cameraRoll;
            }

            soundRequest = 6;
            steerDirection = 0;
         } else {
            earlyStartPenalty += 4;
            if (earlyStartPenalty > SPEED_GAUGE_TABLE[1]) {
               earlyStartPenalty = (byte)SPEED_GAUGE_TABLE[1];
            }
         }
      }

      // Throttle becomes 3 when FIRE or DOWN is held after the start, and sound group 1 is
      // requested on the first such tick. Otherwise it returns to 0, except that state 4 holds
      // until the player's lastTarget equals targetIndex.
      if ((this.keyStates & FIRE_PRESSED) != FIRE_PRESSED && (this.keyStates & DOWN_PRESSED) != DOWN_PRESSED || racers[playerRacerIndex].raceState == 0) {
         if (throttleState != 4 || throttleState == 4 && racers[playerRacerIndex].lastTarget == targetIndex) {
            throttleState = 0;
         }
      } else if (throttleState != 3) {
         throttleState = 3;
         soundRequest = 2;
      }

   }

   private static void updateCornerLight() {
      // Bit 0 of cornerLightFlags resets the light and clears itself. The light then turns on
      // while exactly bit 1 remains and speedReading exceeds cornerSpeedLimit.
      if ((cornerLightFlags & 1) == 1) {
         cornerLightFrames = 0;
         cornerLightFlags &= 254;
      }

      if (cornerLightFlags >> 1 == 1 && cornerLightFrames == 0 && racers[playerRacerIndex].speedReading > cornerSpeedLimit) {
         cornerLightFrames = 1;
      }

   }

   /**
    * Nothing is drawn once the end countdown has begun. While lit, a square is filled behind a
    * sign image chosen by cornerSign: LIGHT_FRAMES holds an image index and a flag per sign, and
    * flag 1 draws it with transform 2, the MIDP mirror.
    */
   private void drawCornerLight(Graphics g) {
      if (raceStartCountdown != 0) {
         return;
      }

      if (cornerLightFrames != 0) {
         int color = -16742145;
         // With flashVariant set, the colour's second byte is 255 - 10 * cornerLightFrames, so it
         // drops by 10 per frame down to 5 at the cap of 25.
         if (flashVariant != 0) {
            color = -65536 | 255 - 10 * cornerLightFrames << 8;
         }

         g.setColor(color);
         g.fillRect(screenWidth / 2 - 15, screenHeight / 5, 30, 30);
         byte image = LIGHT_FRAMES[cornerSign << 1];
         int transform = 0;
         if (LIGHT_FRAMES[(cornerSign << 1) + 1] == 1) {
            transform = 2;
         }

         g.drawRegion(this.hudImages[image], 0, 0, this.hudImages[image].getWidth(), this.hudImages[image].getHeight(), transform, screenWidth / 2, screenHeight / 5, 17);
         if (tutorialCountdown == 0) {
            ++cornerLightFrames;
         }

         if (cornerLightFrames > 25) {
            cornerLightFrames = 25;
         }

         // After the light has been on for 8 frames, tutorial 6 is queued, or tutorial 8 when
         // flashVariant is set.
         if (cornerLightFrames == 8) {
            if (flashVariant == 0) {
               if (tutorialFlags[6] == 0) {
                  tutorialFlags[6] = -1;
               }
            } else if (tutorialFlags[8] == 0) {
               tutorialFlags[8] = -1;
            }
         }
      }
   }

   /**
    * Advances the start sequence once per drawn frame, not while a tutorial shows. At the
    * threshold, every waiting AI racer gets a reaction delay of 6 * fps / 18 + randomInt(4) * fps
    * / 18 ticks, each part divided separately. Example at fps 18 with a random 2: 6 + 2 = 8 ticks.
    */
   private void drawStartBar() {
      if (startCountdown == 0) {
         return;
      }

      if (tutorialCountdown == 0) {
         ++startCountdown;
      }

      if (startCountdown == startThreshold) {
         for(int i = 0; i < racerCount; ++i) {
            if (racers[i].aiFlag == 1 && racers[i].raceState == 0) {
               racers[i].countdown = (byte)(6L * this.fps / 18L + randomInt(4) * this.fps / 18L);
            }
         }
      } else if (startCountdown > startThreshold) {
         // After the threshold, each waiting AI racer counts its delay down and starts when it
         // reaches 0.
         for(int i = 0; i < racerCount; ++i) {
            if (racers[i].aiFlag == 1 && racers[i].raceState == 0) {
               --racers[i].countdown;
               if (racers[i].countdown == 0) {
                  racers[i].raceState = 1;
               }
            }
         }
      }

      // A player who has not started by three times the threshold is started automatically,
      // without the early-start penalty.
      if (startCountdown >= startThreshold * 3 && racers[playerRacerIndex].raceState == 0) {
         racers[playerRacerIndex].raceState = 1;
      }

      // The start image slides in from the right edge, 4 pixels per tick for 20 ticks, and stops
      // at screenWidth - 80. Image 7 shows before the threshold and image 8 after, only while the
      // player has not started.
      short shown;
      if ((shown = startCountdown) > 20) {
         shown = 20;
      }

      int x = screenWidth - shown * 4;
      if (racers[playerRacerIndex].raceState == 0) {
         int image = 7;
         if (startCountdown > startThreshold) {
            image = 8;
         }

         graphics.drawImage(this.hudImages[image], x, 70, 20);
      }

   }

   /**
    * Title line by mode: 21 for raceMode 0, 22 for raceMode 1, 23 for the one-lap championship
    * run, and 24 for a scored championship race and for the standings page. The track record is
    * checked here before the ranking is first drawn.
    */
   private void setRankingText() {
      if (raceMode == 0) {
         rankTitle = this.readTextLine(textPath, (byte)21, (byte)0);
      } else if (raceMode == 1) {
         rankTitle = this.readTextLine(textPath, (byte)22, (byte)0);
      } else if (rankingMode == 1) {
         rankTitle = this.readTextLine(textPath, (byte)24, (byte)0);
      } else if (championshipFlag == 1) {
         rankTitle = this.readTextLine(textPath, (byte)23, (byte)0);
      } else {
         rankTitle = this.readTextLine(textPath, (byte)24, (byte)0);
      }

      this.newRecord = updateTrackRecord();
      this.trackName = this.readTextLine(textPath, trackIndex, (byte)14);
      playMusic(recordMusic, 1, (byte)0, "record.mid");
   }

   /**
    * Confirm is keyCode -6 or FIRE held alone. Single races return to the menu. In a championship,
    * the one-lap run leads straight into the scored race, a scored race's result leads to the
    * standings, and the standings lead to the next track, or to the champion screen after track 2.
    */
   private void handleResultKeys() {
      this.keyStates = this.getKeyStates();
      if (this.keyCode == -6 || this.keyStates == FIRE_PRESSED) {
         if (raceMode == 0 || raceMode == 1) {
            this.nextScreenState = 1;
            return;
         }

         if (raceMode == 2 && rankingMode == 0) {
            if (championshipFlag == 1) {
               championshipFlag = 0;
               this.nextScreenState = 4;
               return;
            }

            this.nextScreenState = 7;
            rankingMode = 1;
            return;
         }

         if (raceMode == 2 && rankingMode == 1) {
            if (trackIndex == 2) {
               trackIndex = 0;
               MainClass.instance.champLastTrack = -1;
               MainClass.instance.saveScore((byte)0);
               this.nextScreenState = 8;
               return;
            }

            ++trackIndex;
            MainClass.instance.champLastTrack = trackIndex;

            // Before the next track, racers are reset and CHAMP_POINT_INIT is copied into the
            // saved totals and wins, with champLastTrack naming the track to resume. The flag then
            // returns to 1 so the next track begins with its one-lap run, after track select.
            for(int i = 0; i < 6; ++i) {
               racers[i].reset();
            }

            for(int i = 0; i < 6; ++i) {
               MainClass.instance.totalPoints[i] = CHAMP_POINT_INIT[i << 1];
               MainClass.instance.wins[i] = CHAMP_POINT_INIT[(i << 1) + 1];
            }

            MainClass.instance.saveScore((byte)0);
            championshipFlag = 1;
            this.nextScreenState = 11;
         }
      }

   }

   /**
    * Lists places from rankOrder with times in race-result mode, or from rankingOrder with points
    * in standings mode. The player's row switches to font 3 on alternate 4-tick spans.
    */
   private void drawRanking(Graphics g) {
      int titleLine = 20;
      if (rankingMode == 1) {
         titleLine = 25;
      }

      this.drawMenuButtons(g, (byte)titleLine, (byte)-2, (byte)-1);
      this.drawText(g, rankTitle, screenWidth >> 1, screenHeight * 14 / 100, 1, (byte)1);
      this.drawText(g, this.trackName, screenWidth >> 1, screenHeight * 20 / 100, 1, (byte)1);

      for(int place = 0; place < racerCount; ++place) {
         int font = 1;
         String value;
         String name;
         if (rankingMode == 1) {
            if (racers[rankingOrder[place]].aiFlag == 0 && stateTimer / 4 % 2 == 0) {
               font = 3;
            }

            value = Integer.toString(racers[rankingOrder[place]].points);
            name = racers[rankingOrder[place]].name;
         } else {
            if (racers[rankOrder[place]].aiFlag == 0 && stateTimer / 4 % 2 == 0) {
               font = 3;
            }

            // Races other than raceMode 0 show lineTime, which after the finish holds the
            // time or its estimate.
            int time = racers[rankOrder[place]].lineTime;
            if (raceMode == 0) {
               time = racers[rankOrder[place]].raceTime;
            }

            value = formatTime(time);
            name = racers[rankOrder[place]].name;
         }

         // Rows start at 30% of the height and step 6%, so place 5 sits at 60%.
         int y = screenHeight * (30 + place * 6) / 100;
         if (this.newRecord && stateTimer / 4 % 2 == 0 && racers[rankOrder[place]].aiFlag == 0) {
            this.drawText(g, this.readTextLine(textPath, (byte)31, (byte)0) + formatTime(racers[rankOrder[place]].raceTime), screenWidth >> 1, y, 1, (byte)font);
         } else {
            this.drawText(g, name, 20 * screenWidth / 100, y, 4, (byte)font);
            this.drawText(g, value, 80 * screenWidth / 100, y, 8, (byte)font);
         }
      }

   }

   /**
    * Only raceMode 1 and scored championship races can set a record. A raceTime lower than the
    * stored one replaces it and is saved at once.
    */
   private static boolean updateTrackRecord() {
      boolean isRecord = false;
      if ((raceMode == 2 && championshipFlag == 0 || raceMode == 1) && racers[playerRacerIndex].raceTime < MainClass.instance.trackRecords[trackIndex]) {
         isRecord = true;
         MainClass.instance.trackRecords[trackIndex] = racers[playerRacerIndex].raceTime;
         MainClass.instance.saveScore((byte)0);
      }

      return isRecord;
   }

   /**
    * Stops the current player first. Music (isSFX 0) is loaded fresh by resource name and the
    * passed player is ignored, while effects play the passed preloaded player. With loops 1 the
    * player's loop count is left as it is. With sound level 0 nothing starts, and any failure ends
    * in stopMusic.
    */
   private static void playMusic(Player media, int loops, byte isSFX, String resourceName) {
      if (MainClass.instance.sound != 0) {
         try {
            stopMusic();
            if (isSFX == 0) {
               media = MainClass.instance.loadSound(resourceName, isSFX);
            }

            currentPlayer = media;
            if (loops != 1) {
               media.setLoopCount(loops);
            }

            currentPlayer.start();
         } catch (Exception e) {
            stopMusic();
         }

      } else {
         stopMusic();
      }
   }

   /**
    * MIDI players are closed and dropped so their memory can be reclaimed. Other players are
    * stopped, rewound and prefetched, so they sit in PREFETCHED and can restart quickly. If that
    * fails on an AMR player, the effect slot for soundTrack is reloaded.
    */
   private static void stopMusic() {
      try {
         if (currentPlayer != null) {
            if ("audio/midi".equals(currentPlayer.getContentType())) {
               currentPlayer.close();
               currentPlayer = null;
               System.gc();
            } else {
               currentPlayer.stop();
               currentPlayer.setMediaTime(0L);
               currentPlayer.prefetch();
            }
         }
      } catch (Exception e) {
         if ("audio/amr".equals(currentPlayer.getContentType())) {
            effectPlayers[soundTrack] = MainClass.instance.loadSound(amrSoundFiles[soundTrack], (byte)1);
         } else {
            currentPlayer = null;
         }
      }

   }

   /**
    * A requested group starts from its first entry when it differs from the one playing; requests
    * 4 and 5 restart even when they match. After the player has finished, only request 2 is
    * honoured. With no request pending, a non-looping effect that has stopped back in PREFETCHED
    * is followed by the group's next entry.
    */
   private void updateSound() {
      if (this.raceMusicActive && MainClass.instance.sound != 0 && pauseState == 0) {
         if (soundRequest != 0 && (soundRequest == 2 || racers[playerRacerIndex].finished != 1)) {
            if (soundTrack != soundRequest - 1 || soundRequest == 5 || soundRequest == 4) {
               soundTrack = (byte)(soundRequest - 1);
               soundRequest = 0;
               this.soundRepeat = 0;
               this.playSoundEffect(soundTrack, this.soundRepeat);
            }

            soundRequest = 0;
         } else if (currentPlayer != null && currentPlayer.getState() == Player.PREFETCHED && soundLoops == 1) {
            this.playSoundEffect(soundTrack, this.soundRepeat);
         }

      }
   }

   private void playSoundEffect(int groupIndex, int soundIndex) {
      if (MainClass.instance.sound != 0) {
         // soundIndex picks the entry within the group. For example, an id of -3 plays effect
         // player 3 with 20 loops.
         int soundId = TRACK_SOUND_IDS[groupIndex][soundIndex];
         soundLoops = 1;
         // Negative ids mark looping sounds.
         if (soundId < 0) {
            soundId *= -1;
            soundLoops = 20;
         }

         playMusic(effectPlayers[soundId], soundLoops, (byte)1, "");
         ++this.soundRepeat;
      }

   }

   private static void playWarningSound() {
      // While track group 1 plays and the player has no laps left, group 3 is requested. If the
      // player is blocked, this waits until the player's segment passes warnDistance.
      if (MainClass.instance.sound != 0 && pauseState == 0 && racers[playerRacerIndex].lapsToGo == 0 && soundTrack == 1) {
         if (racers[playerRacerIndex].blocked == 0 && racers[playerRacerIndex].pitting == 0) {
            soundRequest = 3;
            return;
         }

         if (racers[playerRacerIndex].blocked != 0 && racers[playerRacerIndex].segment > racers[playerRacerIndex].warnDistance) {
            soundRequest = 3;
         }
      }
   }

   public static void vibrate(int ms) {
      Display.getDisplay(MainClass.instance).vibrate(ms);
   }

   // Sections are separated by '|', lines by LF; a line ends at CR.
   private String readTextLine(String resourcePath, byte lineIndex, byte sectionIndex) {
      // Scans the resource from its start on every call: it skips sectionIndex '|' bytes, then
      // lineIndex LF bytes, then collects bytes up to CR. Each byte is converted to text on its
      // own with the platform encoding. On any exception it returns whatever was collected before
      // the failure.
      String result = "";
      byte[] buffer = new byte[1];

      try {
         InputStream input = this.getClass().getResourceAsStream(resourcePath);
         byte section = 0;

         while(section != sectionIndex) {
            input.read(buffer);
            if (buffer[0] == 124) {
               ++section;
            }
         }

         byte line = 0;

         while(line != lineIndex) {
            input.read(buffer);
            if (buffer[0] == 10) {
               ++line;
            }
         }

         while(true) {
            input.read(buffer);
            if (buffer[0] == 13) {
               input.close();
               return result;
            }

            result = result + new String(buffer);
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Probes all six language slots through loadLanguageText, which marks a slot unavailable when
    * its text file cannot be opened. A negative saved languageIndex means no choice yet: the
    * device locale is matched against the codes in lang.txt by prefix, falling back to 0, and the
    * language page is then shown first with back disabled.
    */
   private void loadLanguage() {
      byte savedIndex = languageIndex;
      this.languageAvailable = new byte[6];
      availableLanguages = 0;

      for(languageIndex = 0; languageIndex < 6; ++languageIndex) {
         this.languageAvailable[languageIndex] = 1;
         this.loadLanguageText();
         if (this.languageAvailable[languageIndex] == 1) {
            ++availableLanguages;
         }
      }

      languageIndex = savedIndex;
      if (languageIndex < 0) {
         String locale;
         if ((locale = System.getProperty("microedition.locale")) == null) {
            languageIndex = 0;
         } else {
            String code = this.readTextLine("/c3d/Resources/lang.txt", (byte)0, (byte)0);

            // Walks lang.txt line by line until the locale starts with a code. If no code matches,
            // the index ends at 6 and is reset to 0 below.
            for(languageIndex = 0; languageIndex < 6 && !locale.startsWith(code); code = this.readTextLine("/c3d/Resources/lang.txt", languageIndex, (byte)0)) {
               ++languageIndex;
            }

            languageSelectEnabled = 0;
         }

         if (languageIndex >= 6) {
            languageIndex = 0;
         }
      } else {
         languageSelectEnabled = 1;
      }

   }

   /**
    * Builds textPath from line languageIndex of lang.txt. Reading one byte proves the file can be
    * opened; any failure marks that language unavailable. textPath keeps the probed path either
    * way.
    */
   private void loadLanguageText() {
      try {
         textPath = "/c3d/Resources/text_" + this.readTextLine("/c3d/Resources/lang.txt", languageIndex, (byte)0) + ".txt";
         InputStream probe = this.getClass().getResourceAsStream(textPath);
         probe.read(new byte[1]);
         probe.close();
      } catch (Exception e) {
         this.languageAvailable[languageIndex] = 0;
      }

   }

   /**
    * Back returns to the main menu page. On the credits, key 56 scrolls the text up and 50 scrolls
    * it down, 16 pixels at a time, within -scrollMin to scrollMax.
    */
   private void updateScrollInput() {
      if (this.pendingAction == 2) {
         this.nextScreenState = 1;
         this.menuPage = 0;
         this.keyCode = 0;
         stateTimer = 0;
         return;
      }

      if (this.screenState == 9) {
         this.readMenuKeys();
         if (this.keyStates == 56) {
            this.scrollOffset = Math.max(this.scrollOffset - 16, -this.scrollMin);
            return;
         }

         if (this.keyStates == 50) {
            this.scrollOffset = Math.min(this.scrollOffset + 16, this.scrollMax);
         }
      }

   }

   /**
    * Shared frame for text screens: background, a title bar with line titleLine of section 0, a
    * translucent panel covering 90% by 75% of the screen from (5%, 10%), and the soft keys. The
    * background and panel are built here when setScreen has dropped them.
    */
   private void drawMenuButtons(Graphics g, byte titleLine, byte leftLabel, byte rightLabel) {
      if (this.screenImage == null) {
         this.screenImage = MainClass.motorGrafico.loadImage("/c3d/Resources/Menu_SCR.bin", (byte)13, false);
         screenOverlays = new Image[1];
         screenOverlays[0] = ImageUtil.createColorImage(-872415232, 90 * screenWidth / 100, 75 * screenHeight / 100);
      }

      ImageUtil.drawImage(g, this.screenImage, 0, 0, 20, 0);
      drawBar(g, screenWidth >> 1, 2, screenWidth + (buttonImages[0].getWidth() << 1), 17, (byte)1);
      this.drawText(g, this.readTextLine(textPath, titleLine, (byte)0), screenWidth >> 1, 2, 1, (byte)2);
      g.setColor(16777215);
      ImageUtil.drawImage(g, screenOverlays[0], screenWidth * 5 / 100, screenHeight * 10 / 100, 20, 0);
      g.drawRect(screenWidth * 5 / 100, screenHeight * 10 / 100, 90 * screenWidth / 100, 75 * screenHeight / 100);
      this.drawSoftKeys(g, leftLabel, rightLabel, 0);
   }

   // A label of -2 draws an icon, -1 draws nothing, otherwise a text line.
   private void drawSoftKeys(Graphics g, int leftLabel, int rightLabel, int section) {
      // While a select or back is pending, the pressed button images 10 or 11 replace image 4, so
      // the press stays visible until the screen acts on it.
      int leftImage = 4;
      int rightImage = 4;
      int halfWidth = buttonImages[4].getWidth() >> 1;
      int halfHeight = buttonImages[4].getHeight() >> 1;
      int bottom = screenHeight;
      if (this.pendingAction == 1) {
         leftImage = 10;
      } else if (this.pendingAction == 2) {
         rightImage = 11;
      }

      // Screens other than credits, more games and the menu get a filled strip behind the soft
      // keys.
      if (this.screenState != 9 && this.screenState != 13 && this.screenState != 1) {
         g.setColor(0);
         g.fillRect(0, screenHeight - buttonImages[4].getHeight(), screenWidth, buttonImages[4].getHeight());
         g.setColor(3364181);
         g.fillRect(0, screenHeight + 1 - buttonImages[4].getHeight(), screenWidth, buttonImages[4].getHeight());
      }

      if (leftLabel == -2) {
         // On the settings page the left icon is hidden while the cursor sits on a row changed
         // with left and right (rows 0 to 2, and 5 onward).
         if (this.screenState != 1 || this.menuPhase != 0 || this.menuPage != 1 || this.menuCursor > 2 && this.menuCursor < 5) {
            ImageUtil.drawImage(g, buttonImages[leftImage], 0, bottom, 36, 0);
            ImageUtil.drawImage(g, buttonImages[5], halfWidth, bottom - halfHeight, 3, 0);
         }
      } else if (leftLabel != -1) {
         ImageUtil.drawImage(g, buttonImages[leftImage], 0, bottom, 36, 0);
         // Text labels are read once and cached until setScreen clears them, so the first label
         // number requested on a screen is the one shown.
         if (menuLabelLeft == null) {
            menuLabelLeft = this.readTextLine(textPath, (byte)leftLabel, (byte)section);
         }

         this.drawText(g, menuLabelLeft, halfWidth, bottom - halfHeight - (LINE_SPACING[1] >> 1), 1, (byte)1);
      }

      if (rightLabel == -2) {
         ImageUtil.drawImage(g, buttonImages[rightImage], screenWidth, bottom, 40, 0);
         // The right icon is image 7 on the main menu page and image 6 everywhere else.
         if (this.screenState == 1 && this.menuPage == 0) {
            ImageUtil.drawImage(g, buttonImages[7], screenWidth - halfWidth, bottom - halfHeight, 3, 0);
            return;
         }

         ImageUtil.drawImage(g, buttonImages[6], screenWidth - halfWidth, bottom - halfHeight, 3, 0);
         return;
      }

      if (rightLabel != -1) {
         ImageUtil.drawImage(g, buttonImages[rightImage], screenWidth, bottom, 40, 0);
         if (menuLabelRight == null) {
            menuLabelRight = this.readTextLine(textPath, (byte)rightLabel, (byte)section);
         }

         this.drawText(g, menuLabelRight, screenWidth - halfWidth, bottom - halfHeight - (LINE_SPACING[1] >> 1), 1, (byte)1);
      }

   }

   /**
    * Builds a bar of exactly width pixels from a mirrored left cap, middle pieces and a right cap,
    * using image set 0, or 8 when highlighted. Anchor bits follow the Graphics constants: 8 right,
    * 1 horizontal centre, 2 vertical centre, 32 bottom. Example with 8-pixel pieces and width 100:
    * the middle is 84, so four 1-pixel steps and ten full pieces fill it, and the caps end at x +
    * 100.
    */
   private static void drawBar(Graphics g, int x, int y, int width, int anchor, byte highlighted) {
      int pieceWidth = buttonImages[0].getWidth();
      int middleWidth = width - (pieceWidth << 1);
      int baseImage = 0;
      if (highlighted == 1) {
         baseImage = 8;
      }

      if ((anchor & 8) == 8) {
         x -= width;
      } else if ((anchor & 1) == 1) {
         x -= width / 2;
      }

      if ((anchor & 2) == 2) {
         y -= buttonImages[0].getHeight() >> 1;
      } else if ((anchor & 32) == 32) {
         y -= buttonImages[0].getHeight();
      }

      ImageUtil.drawImage(g, buttonImages[baseImage + 1], x, y, 20, 2);
      int currentX = x + pieceWidth;

      for(int i = 0; i < middleWidth % pieceWidth; ++i) {
         ImageUtil.drawImage(g, buttonImages[baseImage], currentX, y, 20, 0);
         ++currentX;
      }

      for(int i = 0; i < middleWidth / pieceWidth; ++i) {
         ImageUtil.drawImage(g, buttonImages[baseImage], currentX, y, 20, 0);
         currentX += pieceWidth;
      }

      ImageUtil.drawImage(g, buttonImages[baseImage + 1], currentX, y, 20, 0);
   }

   /**
    * Draws bitmap-font text with its top at y. Bytes 32 to 127 map to glyph code - 32, and
    * negative bytes, codes 161 and up when read unsigned, go through CHAR_MAP. Anchor bit 8
    * right-aligns and bit 1 centres, using textWidth.
    */
   private void drawText(Graphics g, String text, int x, int y, int anchor, byte font) {
      byte[] bytes = text.getBytes();
      int width = textWidth(text, font);
      if ((anchor & 8) == 8) {
         x -= width;
      } else if ((anchor & 1) == 1) {
         x -= width / 2;
      }

      for(int i = 0; i < text.length(); ++i) {
         if (x > -10 || x < screenWidth) {
            short code;
            short glyph;
            if ((code = bytes[i]) < 0) {
               glyph = (short)((CHAR_MAP[code + 256 - 161] + 256) % 256);
            } else {
               glyph = (short)(code - 32);
            }

            // Fonts 0 and 2 use FONT_WIDTHS, and fonts 1 and 3 use FONT_WIDTHS_SMALL. textWidth
            // must keep the same pairing.
            if (font == 0) {
               ImageUtil.drawImage(g, fontImagesNormal[glyph], x, y, 20, 0);
               x += FONT_WIDTHS[glyph];
            } else if (font == 1) {
               ImageUtil.drawImage(g, fontImagesSmall[glyph], x, y, 20, 0);
               x += FONT_WIDTHS_SMALL[glyph];
            } else if (font == 2) {
               ImageUtil.drawImage(g, fontImagesHighlight[glyph], x, y, 20, 0);
               x += FONT_WIDTHS[glyph];
            } else if (font == 3) {
               ImageUtil.drawImage(g, fontImagesSmallHighlight[glyph], x, y, 20, 0);
               x += FONT_WIDTHS_SMALL[glyph];
            }
         }
      }

   }

   /**
    * Sums the same advances drawText uses, with the same byte-to-glyph mapping; fonts other than 0
    * to 3 add no width.
    */
   private static int textWidth(String text, byte font) {
      byte[] bytes = text.getBytes();
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         short code;
         short glyph;
         if ((code = bytes[i]) < 0) {
            glyph = (short)((CHAR_MAP[code + 256 - 161] + 256) % 256);
         } else {
            glyph = (short)(code - 32);
         }

         if (font != 0 && font != 2) {
            if (font == 1 || font == 3) {
               width += FONT_WIDTHS_SMALL[glyph];
            }
         } else {
            width += FONT_WIDTHS[glyph];
         }
      }

      return width;
   }

   /**
    * Credits are every row of every page in section 2. Scrolling starts at 12% of the height,
    * which is also scrollMax, and may reach -scrollMin. Example: 30 lines at spacing 10 give
    * scrollMin (30 - 7) * 10 + 1 = 231.
    */
   private void loadCreditsText() {
      int lineCount = 0;

      for(int i = 0; i < PAGE_ROW_COUNTS.length; ++i) {
         lineCount += PAGE_ROW_COUNTS[i];
      }

      this.menuTexts = new String[lineCount];

      for(int i = 0; i < this.menuTexts.length; ++i) {
         this.menuTexts[i] = this.readTextLine(textPath, (byte)i, (byte)2);
      }

      this.scrollOffset = this.scrollMax = screenHeight * 12 / 100;
      this.scrollMin = (short)((lineCount - 7) * LINE_SPACING[1] + 1);
   }

   /**
    * Draws lines from scrollOffset downward inside the panel clip and adds a blank line after each
    * page. A line containing character 36 ('$') is skipped without taking space, and only lines
    * whose top lies between 10% and 90% of the height are drawn.
    */
   private void drawCredits(Graphics g) {
      this.drawMenuButtons(g, (byte)4, (byte)-1, (byte)-2);
      g.setClip(screenWidth * 5 / 100, screenHeight * 10 / 100, screenWidth * 90 / 100, screenHeight * 75 / 100);
      int y = this.scrollOffset;
      int lineIndex = 0;

      for(int page = 0; page < PAGE_ROW_COUNTS.length; ++page) {
         for(int row = 0; row < PAGE_ROW_COUNTS[page]; ++row) {
            boolean visible = y >= screenHeight * 10 / 100 && y <= screenHeight * 90 / 100;

            if (this.menuTexts[lineIndex + row].indexOf(36) == -1) {
               if (visible) {
                  this.drawText(g, this.menuTexts[lineIndex + row], screenWidth >> 1, y, 1, (byte)1);
               }

               y += LINE_SPACING[1] + 1;
            }
         }

         lineIndex += PAGE_ROW_COUNTS[page];
         y += LINE_SPACING[1] + 1;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      // Arrows appear only in directions where scrolling can continue.
      if (this.scrollOffset > -this.scrollMin) {
         ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[1], MENU_BUTTON_Y[2], 20, 3);
      }

      if (this.scrollOffset < this.scrollMax) {
         ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[1], MENU_BUTTON_Y[0], 20, 0);
      }

   }

   /**
    * Opens a page with a slide-in from above (phase 1). The main page counts only enabled entries
    * and restarts the menu music; the language page counts available languages. menuRowCount is
    * half the count rounded up, so 7 items give 4. Clearing screenImage makes drawMenuItems
    * rebuild its background and highlight strip.
    */
   private void enterMenu(byte page, byte cursor) {
      if (cursor != 127) {
         this.menuCursor = cursor;
      }

      this.menuPhase = 1;
      this.menuScrollX = screenWidth >> 1;
      this.menuScrollY = -(screenHeight >> 5);
      this.menuPage = page;
      this.pendingAction = 0;
      soundTestPlaying = false;
      this.menuItemCount = MENU_ITEM_COUNTS[this.menuPage];
      if (this.menuPage == 2) {
         this.menuItemCount = availableLanguages;
      } else if (this.menuPage == 0) {
         this.menuItemCount = 0;

         for(int i = 0; i < this.menuEnabled.length; ++i) {
            if (this.menuEnabled[i] == 1) {
               ++this.menuItemCount;
            }
         }

         playMusic(menuMusic, 1, (byte)0, "menu.mid");
      }

      this.menuRowCount = this.menuItemCount;
      if (this.menuRowCount % 2 != 0) {
         ++this.menuRowCount;
      }

      this.menuRowCount >>= 1;
      this.screenImage = null;
   }

   /**
    * Turns held keys into one event per press. The first held of right, left, up and down, checked
    * in that order, becomes 54, 52, 50 or 56 in keyStates. FIRE becomes a select (keyCode -6,
    * pendingAction 1) with a click. Nothing more fires until every key is released. keyStates is
    * zeroed first, so a value copied in by run() is replaced.
    */
   private void readMenuKeys() {
      int pressed = this.getKeyStates();
      this.keyStates = 0;
      if ((pressed & RIGHT_PRESSED) == RIGHT_PRESSED && !this.keyHeld) {
         this.keyStates = 54;
         this.keyHeld = true;
         return;
      }

      if ((pressed & LEFT_PRESSED) == LEFT_PRESSED && !this.keyHeld) {
         this.keyStates = 52;
         this.keyHeld = true;
         return;
      }

      if ((pressed & UP_PRESSED) == UP_PRESSED && !this.keyHeld) {
         this.keyStates = 50;
         this.keyHeld = true;
         return;
      }

      if ((pressed & DOWN_PRESSED) == DOWN_PRESSED && !this.keyHeld) {
         this.keyStates = 56;
         this.keyHeld = true;
         return;
      }

      if ((pressed & FIRE_PRESSED) == FIRE_PRESSED && !this.keyHeld) {
         playMusic(clickSound, 1, (byte)1, "");
         this.keyCode = -6;
         this.pendingAction = 1;
         this.keyHeld = true;
         return;
      }

      if (pressed == 0 && this.keyHeld) {
         this.keyHeld = false;
      }

   }

   /**
    * Phase 1 moves the menu down 30 pixels per tick until it is past three quarters of the height.
    * Phase 2 counts the blink down, and phase 3 moves the menu left 48 pixels per tick until it is
    * off screen, then activates the item.
    */
   private void updateMenu() {
      this.readMenuKeys();
      if (this.menuPhase == 1) {
         this.menuScrollY += 30;
         if (this.menuScrollY > (screenHeight >> 1) + (screenHeight >> 2)) {
            this.menuPhase = 0;
         }
      } else if (this.menuPhase == 3) {
         this.menuScrollX -= 48;
         if (this.menuScrollX < -screenWidth) {
            this.activateMenuItem();
         }
      } else if (this.menuPhase == 2) {
         --this.transitionFrames;
         if (this.transitionFrames == 0) {
            this.menuPhase = 3;
         }
      } else {
         // Back goes straight to the slide-out unless language selection is locked on first boot.
         // A select on the settings page proceeds only from rows 3 and 4; the other rows change
         // with left and right, so a select there is dropped.
         if (this.pendingAction != 0) {
            if (this.pendingAction == 2 && languageSelectEnabled == 1) {
               this.menuPhase = 3;
            } else if (this.pendingAction == 1 && (this.menuPage != 1 || this.menuCursor == 3 || this.menuCursor == 4)) {
               this.menuPhase = 2;
               this.transitionFrames = 4;
            } else {
               this.pendingAction = 0;
            }

            this.keyCode = 0;
            return;
         }

         // Up wraps backwards, (cursor + n - 1) % n, so with 7 items 0 becomes 6. Unavailable
         // languages and hidden main entries are skipped, which needs at least one row that can be
         // selected.
         if (this.keyStates == 50) {
            this.menuCursor = (byte)((this.menuCursor + MENU_ITEM_COUNTS[this.menuPage] - 1) % MENU_ITEM_COUNTS[this.menuPage]);
            if (this.menuPage == 2) {
               while(this.languageAvailable[this.menuCursor] == 0) {
                  this.menuCursor = (byte)((this.menuCursor + MENU_ITEM_COUNTS[this.menuPage] - 1) % MENU_ITEM_COUNTS[this.menuPage]);
               }
            } else if (this.menuPage == 0) {
               while(this.menuEnabled[this.menuCursor] == 0) {
                  this.menuCursor = (byte)((this.menuCursor + MENU_ITEM_COUNTS[this.menuPage] - 1) % MENU_ITEM_COUNTS[this.menuPage]);
               }
            }

            this.keyStates = 0;
            return;
         }

         if (this.keyStates == 56) {
            this.menuCursor = (byte)((this.menuCursor + 1) % MENU_ITEM_COUNTS[this.menuPage]);
            if (this.menuPage == 2) {
               while(this.languageAvailable[this.menuCursor] == 0) {
                  this.menuCursor = (byte)((this.menuCursor + 1) % MENU_ITEM_COUNTS[this.menuPage]);
               }
            } else if (this.menuPage == 0) {
               while(this.menuEnabled[this.menuCursor] == 0) {
                  this.menuCursor = (byte)((this.menuCursor + 1) % MENU_ITEM_COUNTS[this.menuPage]);
               }
            }

            this.keyStates = 0;
            return;
         }

         // Left and right on the settings page change values. Row 0 toggles vibration and vibrates
         // 500 ms when it turns on. Row 1 steps the sound level within 0 to 5. Row 2 toggles
         // tutorials, setting every state to 0 (queueable again) when turned on and to 1 (shown)
         // when turned off. Row 5 steps the lap count within 3 to 9.
         if ((this.keyStates == 52 || this.keyStates == 54) && this.menuPage == 1 && (this.menuCursor <= 2 || this.menuCursor >= 5)) {
            if (this.menuCursor == 0) {
               MainClass.instance.vibration = ~MainClass.instance.vibration & 1;
               if (MainClass.instance.vibration == 1) {
                  vibrate(500);
               }
            } else if (this.menuCursor == 1) {
               soundTestPlaying = false;
               if (this.keyStates == 52) {
                  MainClass.instance.sound = Math.max(0, MainClass.instance.sound - 1);
               } else if (this.keyStates == 54) {
                  MainClass.instance.sound = Math.min(5, MainClass.instance.sound + 1);
               }
            } else if (this.menuCursor == 2) {
               MainClass.instance.tutorialEnabled = (byte)(~MainClass.instance.tutorialEnabled & 1);

               for(int i = 0; i < 9; ++i) {
                  tutorialFlags[i << 1] = (byte)(1 - MainClass.instance.tutorialEnabled);
               }
            } else if (this.menuCursor == 5) {
               if (this.keyStates == 52) {
                  MainClass.instance.totalLaps = (byte)Math.max(3, MainClass.instance.totalLaps - 1);
               } else if (this.keyStates == 54) {
                  MainClass.instance.totalLaps = (byte)Math.min(9, MainClass.instance.totalLaps + 1);
               }
            }

            this.keyStates = 0;
            return;
         }

         // Play a sample tune once the volume setting has been left alone for a moment.
         if (this.menuPhase == 0 && this.menuPage == 1 && this.menuCursor == 1 && !soundTestPlaying && System.currentTimeMillis() - lastKeyReleaseTime > 300L) {
            soundTestPlaying = true;
            playMusic(soundTestMusic, 1, (byte)0, "soundtest.mid");
            MainClass.instance.setVolume();
         }
      }

   }

   /**
    * Runs once the slide-out ends and picks the destination from menuPage, menuCursor and
    * pendingAction. Main page rows lead to: 0 race modes, 1 settings, 2 credits, 3 about, 4 and 5
    * the promo screen in either mode, 6 the quit prompt; back also asks to quit.
    */
   private void activateMenuItem() {
      if (this.menuPage == 0) {
         if (this.pendingAction == 2) {
            this.nextScreenState = 12;
            this.promptType = 3;
         } else if (this.menuCursor == 0) {
            this.enterMenu((byte)3, MENU_ITEM_ARGS[3]);
         } else if (this.menuCursor == 1) {
            this.enterMenu((byte)1, MENU_ITEM_ARGS[1]);
         } else if (this.menuCursor == 2) {
            this.nextScreenState = 9;
         } else if (this.menuCursor == 3) {
            this.nextScreenState = 10;
         } else if (this.menuCursor == 4) {
            this.nextScreenState = 13;
            this.moreGamesMode = 0;
         } else if (this.menuCursor == 5) {
            this.nextScreenState = 13;
            this.moreGamesMode = 1;
         } else if (this.menuCursor == 6) {
            this.nextScreenState = 12;
            this.promptType = 3;
         }
      } else if (this.menuPage == 1) {
         // On the settings page, back or rows 0 to 2 save the settings and return to the main
         // page. Row 3 opens the language list and row 4 the record-reset prompt.
         if (this.pendingAction == 2 || this.menuCursor <= 2) {
            this.enterMenu((byte)0, MENU_ITEM_ARGS[0]);
            MainClass.instance.saveScore((byte)0);
         }

         if (this.menuCursor == 3) {
            this.enterMenu((byte)2, MENU_ITEM_ARGS[2]);
         } else if (this.menuCursor == 4) {
            this.nextScreenState = 12;
            this.promptType = 1;
         }
      } else if (this.menuPage == 2) {
         // Choosing a language reloads textPath and every menu text. On first boot it then goes to
         // the main page and unlocks the language page's back key; otherwise it returns to
         // settings.
         if (this.pendingAction == 1) {
            languageIndex = this.menuCursor;
            this.loadLanguageText();
            MainClass.instance.saveScore((byte)0);
            this.menuTexts = null;
            int lineCount = 2;

            for(int i = 0; i < MENU_ITEM_COUNTS.length; ++i) {
               lineCount += MENU_ITEM_COUNTS[i];
            }

            this.menuTexts = new String[lineCount];

            for(byte line = 0; line < this.menuTexts.length; ++line) {
               this.menuTexts[line] = this.readTextLine(textPath, line, (byte)1);
            }

            if (languageSelectEnabled == 0) {
               languageSelectEnabled = 1;
               this.enterMenu((byte)0, MENU_ITEM_ARGS[0]);
            } else {
               this.enterMenu((byte)1, MENU_ITEM_ARGS[1]);
            }
         } else if (this.pendingAction == 2 && languageSelectEnabled == 1) {
            this.enterMenu((byte)1, MENU_ITEM_ARGS[1]);
         }
      } else if (this.menuPage == 3) {
         // Rows 0 and 1 go to track select with raceMode 0 or 1. Row 2 starts a new championship
         // on track 0 when none is in progress (champLastTrack -1), and otherwise offers page 4.
         championshipFlag = 0;
         if (this.pendingAction == 2) {
            this.enterMenu((byte)0, MENU_ITEM_ARGS[0]);
         } else if (this.menuCursor == 0) {
            raceMode = 0;
            this.nextScreenState = 11;
         } else if (this.menuCursor == 1) {
            raceMode = 1;
            this.nextScreenState = 11;
         } else if (this.menuCursor == 2) {
            if (MainClass.instance.champLastTrack == -1) {
               MainClass.instance.champLastTrack = 0;
               trackIndex = 0;
               raceMode = 2;
               championshipFlag = 1;

               for(int i = 0; i < 6; ++i) {
                  CHAMP_POINT_INIT[i << 1] = 0;
                  CHAMP_POINT_INIT[(i << 1) + 1] = 0;
               }

               MainClass.instance.saveScore((byte)0);
               this.nextScreenState = 11;
            } else {
               this.enterMenu((byte)4, MENU_ITEM_ARGS[4]);
            }
         }
      } else if (this.menuPage == 4) {
         // Continuing loads the saved points and wins into CHAMP_POINT_INIT and resumes at
         // champLastTrack. Restarting zeroes them and saves, then asks for confirmation with
         // prompt 4.
         if (this.pendingAction == 2) {
            this.enterMenu((byte)0, MENU_ITEM_ARGS[0]);
         } else if (this.menuCursor == 0) {
            raceMode = 2;
            championshipFlag = 1;
            trackIndex = MainClass.instance.champLastTrack;

            for(int i = 0; i < 6; ++i) {
               CHAMP_POINT_INIT[i << 1] = MainClass.instance.totalPoints[i];
               CHAMP_POINT_INIT[(i << 1) + 1] = (byte)MainClass.instance.wins[i];
            }

            this.nextScreenState = 11;
         } else if (this.menuCursor == 1) {
            raceMode = 2;
            championshipFlag = 1;

            for(int i = 0; i < 6; ++i) {
               CHAMP_POINT_INIT[i << 1] = 0;
               CHAMP_POINT_INIT[(i << 1) + 1] = 0;
            }

            MainClass.instance.saveScore((byte)0);
            this.nextScreenState = 12;
            this.promptType = 4;
         }
      }

      this.pendingAction = 0;
   }

   // Menu lines may hold several '/'-separated variants that alternate over time.
   private String getMenuLine(int index) {
      // At most 10 variants are split out, and each is shown for 8 ticks in turn. Example: "A/B"
      // shows A on ticks 0 to 7 and B on ticks 8 to 15.
      String line = this.menuTexts[index];
      String[] parts = new String[10];
      int start = 0;
      int count = 0;
      boolean done = false;

      do {
         if (line.indexOf("/", start) != -1) {
            parts[count] = line.substring(start, line.indexOf("/", start));
            start = line.indexOf("/", start) + 1;
         } else {
            parts[count] = line.substring(start, line.length());
            done = true;
         }

         ++count;
      } while(count < parts.length && !done);

      return parts[stateTimer / 8 % count];
   }

   /**
    * Visits the page's items from last to first, placing each one row higher, with y clamped to
    * menuScrollY during the slide-in. Rows are 8% apart around 45% of the height: with 7 items and
    * menuRowCount 4, rows 6 down to 0 sit at 61% down to 13%. firstLine is the page's offset into
    * menuTexts, and totalLines marks where the two value lines begin.
    */
   private void drawMenuItems(Graphics g) {
      if (this.screenImage == null) {
         this.screenImage = MainClass.motorGrafico.loadImage("/c3d/Resources/Menu_SCR.bin", (byte)13, false);
         screenOverlays = new Image[1];
         screenOverlays[0] = ImageUtil.createColorImage(-2013265665, screenWidth >> 4, buttonImages[0].getHeight() + 2);
      }

      ImageUtil.drawImage(g, this.screenImage, 0, 0, 20, 0);
      int firstLine = 0;
      int totalLines = 0;

      for(int i = 0; i < MENU_ITEM_COUNTS.length; ++i) {
         totalLines += MENU_ITEM_COUNTS[i];
         if (i < this.menuPage) {
            firstLine += MENU_ITEM_COUNTS[i];
         }
      }

      int row = this.menuItemCount - 1;

      for(int item = MENU_ITEM_COUNTS[this.menuPage] - 1; item >= 0; --item) {
         String label = this.getMenuLine(firstLine + item);
         int font = 0;
         int barStyle = 0;
         int y = Math.min(screenHeight * (45 + (row - this.menuRowCount) * 8) / 100, this.menuScrollY);
         // Hidden main entries and unavailable languages are skipped without using a row.
         if (this.menuPage != 0 || this.menuEnabled[item] != 0) {
            if (this.menuPage == 1) {
               if (item == 0) {
                  label = label + ": " + this.menuTexts[totalLines + MainClass.instance.vibration];
               } else if (item == 1) {
                  label = label + ": " + MainClass.instance.sound;
               } else if (item == 2) {
                  label = label + ": " + this.menuTexts[totalLines + MainClass.instance.tutorialEnabled];
               } else if (item == 5) {
                  label = label + ": " + MainClass.instance.totalLaps;
               }

               if (this.menuPhase == 0 && this.menuCursor == item && (this.menuCursor <= 2 || this.menuCursor >= 5)) {
                  label = "< " + label + " >";
               }
            } else if (this.menuPage == 2 && this.languageAvailable[item] == 0) {
               continue;
            }

            // The cursor row is highlighted except while sliding. During the blink it shows only
            // on odd transitionFrames, that is 3 and 1.
            if (this.menuPhase != 1 && this.menuPhase != 3 && item == this.menuCursor && (this.menuPhase != 2 || this.transitionFrames % 2 != 0)) {
               font = 2;
               barStyle = 1;
               ImageUtil.tileImage(g, screenOverlays[0], 0, y - 1, screenWidth, screenOverlays[0].getHeight());
            }

            drawBar(g, this.menuScrollX, y, (screenWidth >> 1) + (screenWidth >> 2), 17, (byte)barStyle);
            this.drawText(g, label, this.menuScrollX - 32 * screenWidth / 100, y, 4, (byte)font);
            --row;
         }
      }

      ImageUtil.drawImage(g, buttonImages[2], MENU_BUTTON_X[1], MENU_BUTTON_Y[1], 20, 0);
      ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[1], MENU_BUTTON_Y[0], 20, 0);
      ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[1], MENU_BUTTON_Y[2], 20, 3);
      // Left and right arrows appear on the settings rows changed with those keys.
      if (this.menuPage == 1 && (this.menuCursor <= 2 || this.menuCursor >= 5)) {
         ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[0], MENU_BUTTON_Y[1], 20, 6);
         ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[2], MENU_BUTTON_Y[1], 20, 5);
      }

      // The first-boot language page has no back key.
      if (this.menuPage == 2 && languageSelectEnabled != 1) {
         this.drawSoftKeys(g, -2, -1, 0);
         return;
      }

      this.drawSoftKeys(g, -2, -2, 0);
   }

   /**
    * One step per tick, counting down from 6. Step 6 loads the digit images: two 14-image sets at
    * offsets 0 and 14, then 10 more from offset 28. Step 5 loads textures, step 4 the meshes of
    * motos.bin and step 3 the track pieces. Steps 2 and 1 load nothing but still advance the bar.
    */
   private void loadRaceImages() {
      if (this.loadStep == 6) {
         digitImages = new Image[38];
         Image[] images = MainClass.motorGrafico.loadImages("/c3d/Resources/nums_marcador.bin", (short)14, (short)0, NUM_IMAGES_A_PALETTE, TRANSPARENT);

         for(int i = 0; i < images.length; ++i) {
            digitImages[i] = images[i];
         }

         Image[] largeImages = MainClass.motorGrafico.loadImages("/c3d/Resources/nums_marcador.bin", (short)14, (short)0, NUM_IMAGES_B_PALETTE, TRANSPARENT);

         for(int i = 0; i < largeImages.length; ++i) {
            digitImages[14 + i] = largeImages[i];
         }

         Image[] gaugeImages = MainClass.motorGrafico.loadImages("/c3d/Resources/nums_marcador.bin", (short)10, (short)14, NUM_IMAGES_A_PALETTE, TRANSPARENT);

         for(int i = 0; i < gaugeImages.length; ++i) {
            digitImages[28 + i] = gaugeImages[i];
         }
      } else if (this.loadStep == 5) {
         renderer.loadTextures("/c3d/Resources_Micro3D_V3/TexNames.txt", (short)22, (short)-1);
      } else if (this.loadStep == 4) {
         renderer.loadMeshes("/c3d/Resources_Micro3D_V3/motos.bin", (short)42, (short)0, (short)-1);
      } else if (this.loadStep == 3) {
         pieceTexCount = renderer.loadMeshes("/c3d/Resources_Micro3D_V3/piezas_circuitos.bin", (short)85, (short)0, (short)-1);
      }

      --this.loadStep;
   }

   /**
    * The cover and caption are drawn only on the screen's first tick; later ticks just extend the
    * bar. The bar starts after the caption and grows by BAR_SIZE[0] / 6 for each finished step.
    */
   private void drawLoadingScreen(Graphics g) {
      if (stateTimer == 0) {
         ImageUtil.drawImage(g, MainClass.motorGrafico.loadImage("/c3d/Resources/Cover_SCR.bin", (byte)12, false), 0, 0, 20, 0);
         this.drawText(g, this.readTextLine(textPath, (byte)3, (byte)0), screenWidth * 2 / 100, screenHeight * 92 / 100, 4, (byte)2);
         System.gc();
      }

      g.setColor(-65536);
      g.fillRect(textWidth(this.readTextLine(textPath, (byte)3, (byte)0), (byte)0) + 9, screenHeight * 94 / 100, BAR_SIZE[0] / 6 * (6 - this.loadStep), BAR_SIZE[1]);
   }

   private void updatePrompt() {
      // keyCode -6 confirms and -7 declines, and a decline always saves. On confirm, type 1
      // returns to the settings page, type 2 opens the link, type 3 quits, and type 4 restarts the
      // championship at track 0 through track select.
      if (this.keyCode == -6) {
         // Prompt type 0 is the first sound prompt. Yes turns sound on at level 3 if it was off, no
         // turns it off, and both go to loading.
         if (this.promptType == 0) {
            if (MainClass.instance.sound == 0) {
               MainClass.instance.sound = 3;
               MainClass.instance.saveScore((byte)0);
            }

            this.nextScreenState = 2;
         } else if (this.promptType == 1) {
            for(int i = 0; i < 3; ++i) {
               // Resets every track record to defaultRecords and saves.
               MainClass.instance.trackRecords[i] = defaultRecords[i];
            }

            this.nextScreenState = 127;
            MainClass.instance.saveScore((byte)0);
         } else if (this.promptType == 2) {
            this.openMoreGamesUrl();
         } else if (this.promptType == 3) {
            MainClass.quitApp();
         } else if (this.promptType == 4) {
            this.nextScreenState = 11;
            MainClass.instance.champLastTrack = 0;
            trackIndex = 0;
         }

         this.keyCode = 0;
      } else if (this.keyCode == -7) {
         if (this.promptType == 0) {
            MainClass.instance.sound = 0;
            this.nextScreenState = 2;
         } else if (this.promptType == 1) {
            this.nextScreenState = 127;
         } else if (this.promptType == 2) {
            this.nextScreenState = 13;
         } else if (this.promptType == 3) {
            this.nextScreenState = 127;
         } else if (this.promptType == 4) {
            this.nextScreenState = 1;
         }

         MainClass.instance.saveScore((byte)0);
         this.keyCode = 0;
      }

   }

   private void drawPrompt(Graphics g) {
      ImageUtil.drawImage(g, this.screenImage, 0, 0, 20, 0);
      g.setColor(16777215);
      ImageUtil.drawImage(g, screenOverlays[0], screenWidth * 15 / 100, screenHeight * 20 / 100, 20, 0);
      g.drawRect(screenWidth * 15 / 100, screenHeight * 20 / 100, 70 * screenWidth / 100, 50 * screenHeight / 100);

      for(int i = 0; i < this.menuTexts.length; ++i) {
         this.drawText(g, this.menuTexts[i], screenWidth >> 1, screenHeight * (35 + 5 * i) / 100, 1, (byte)1);
      }

      this.drawSoftKeys(g, 1, 2, 0);
   }

   /**
    * Picks the URL property: ClubGames_URL in mode 1, MoreGames_URL followed by promoIndex + 1 for
    * image pages, or MoreGames_URLT for the last page. After platformRequest returns the app
    * quits; a missing property does nothing.
    */
   private void openMoreGamesUrl() {
      try {
         String url;
         if (this.moreGamesMode == 1) {
            url = MainClass.instance.getAppProperty("ClubGames_URL");
         } else if (this.promoIndex < PROMO_ROW_COUNTS.length - 1) {
            url = MainClass.instance.getAppProperty("MoreGames_URL" + (this.promoIndex + 1));
         } else {
            url = MainClass.instance.getAppProperty("MoreGames_URLT");
         }

         if (url != null) {
            MainClass.instance.platformRequest(url);
            MainClass.quitApp();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Left and right page through the promos in mode 0. Confirm leads to the link prompt only when
    * the matching property is "wap", and back returns to the main menu page.
    */
   private void updateMoreGames() {
      this.readMenuKeys();
      if (this.keyStates == 52 && this.promoIndex > 0 && this.moreGamesMode == 0) {
         --this.promoIndex;
         this.keyStates = 0;
         return;
      }

      if (this.keyStates == 54 && this.promoIndex < PROMO_ROW_COUNTS.length - 1 && this.moreGamesMode == 0) {
         ++this.promoIndex;
         this.keyStates = 0;
         return;
      }

      if (this.keyCode == -6) {
         if (this.moreGamesMode == 0 && this.moreGamesFlag.compareTo("wap") == 0 || this.moreGamesMode == 1 && this.clubGamesFlag.compareTo("wap") == 0) {
            this.nextScreenState = 12;
            this.promptType = 2;
         }

         this.keyCode = 0;
         return;
      }

      if (this.keyCode == -7) {
         this.nextScreenState = 1;
         this.menuPage = 0;
         this.keyCode = 0;
      }

   }

   private void drawMoreGames(Graphics g) {
      int rightLabel = -1;
      int titleLine = 12;
      if (this.moreGamesMode == 1) {
         titleLine = 19;
      }

      if (this.moreGamesMode == 0 && this.moreGamesFlag.compareTo("wap") == 0 || this.moreGamesMode == 1 && this.clubGamesFlag.compareTo("wap") == 0) {
         rightLabel = -2;
      }

      this.drawMenuButtons(g, (byte)titleLine, (byte)rightLabel, (byte)-2);
      int y = screenHeight * 14 / 100;
      if (this.moreGamesMode == 0) {
         for(byte line = 0; line < PROMO_ROW_COUNTS[this.promoIndex]; ++line) {
            String text = this.readTextLine(textPath, line, (byte)(9 + this.promoIndex));
            // The last line of a promo page is only shown when WAP links are enabled.
            if (this.moreGamesFlag.compareTo("wap") == 0 || this.promoIndex >= PROMO_ROW_COUNTS.length - 1 || line != PROMO_ROW_COUNTS[this.promoIndex] - 1) {
               // A promo line containing character 36 ('$') is replaced by that page's image, and
               // the following text moves down by the image's height.
               if (text.indexOf(36) == -1) {
                  this.drawText(g, text, screenWidth >> 1, y, 1, (byte)1);
                  y += LINE_SPACING[1] + 1;
               } else {
                  ImageUtil.drawImage(g, this.promoImages[this.promoIndex], screenWidth >> 1, y, 17, 0);
                  y += this.promoImages[this.promoIndex].getHeight() + LINE_SPACING[1] + 1;
               }
            }
         }
      } else if (this.moreGamesMode == 1) {
         for(byte line = 0; line < 7; ++line) {
            this.drawText(g, this.readTextLine(textPath, line, (byte)13), screenWidth >> 1, y, 1, (byte)1);
            y += LINE_SPACING[1] + 1;
         }
      }

      if (this.moreGamesMode == 0 && this.promoIndex > 0) {
         ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[0], MENU_BUTTON_Y[1], 20, 6);
      }

      if (this.moreGamesMode == 0 && this.promoIndex < PROMO_ROW_COUNTS.length - 1) {
         ImageUtil.drawImage(g, buttonImages[3], MENU_BUTTON_X[2], MENU_BUTTON_Y[1], 20, 5);
      }

   }

   private void updateChampionResult() {
      this.readMenuKeys();
      if (this.keyCode == -6) {
         this.nextScreenState = 1;
         this.keyCode = 0;
      }

   }

   private void drawChampionResult(Graphics g) {
      this.drawMenuButtons(g, (byte)26, (byte)-2, (byte)-1);
      int place;
      for(place = 0; place < racerCount && racers[rankingOrder[place]].aiFlag != 0; ++place) {
      }

      int font = 1;
      this.drawText(g, this.menuTexts[5], screenWidth >> 1, screenHeight * 60 / 100, 1, (byte)1);
      this.drawText(g, this.menuTexts[6], screenWidth >> 1, screenHeight * 65 / 100, 1, (byte)1);
      if (place > 0) {
         this.drawText(g, this.menuTexts[7], screenWidth >> 1, screenHeight * 70 / 100, 1, (byte)1);
      }

      if (place == 0 && stateTimer / 2 % 2 == 0) {
         font = 3;
      }

      this.drawText(g, this.menuTexts[1], screenWidth >> 1, screenHeight * 35 / 100, 1, (byte)font);
      this.drawText(g, this.menuTexts[2], screenWidth >> 1, screenHeight * 40 / 100, 1, (byte)font);
      this.drawText(g, this.menuTexts[3] + this.menuTexts[4] + " " + (place + 1), screenWidth >> 1, screenHeight * 45 / 100, 1, (byte)font);
      if (stateTimer / 2 % 2 == 0) {
         font = 3;
      }

      this.drawText(g, this.menuTexts[0], screenWidth >> 1, screenHeight * 20 / 100, 1, (byte)font);
   }

   /**
    * Two title images slide in over 3 ticks: image 1 from off the left edge to x = 5, and image 0
    * from the right edge to x = 36. Example with image 1 100 pixels wide: it is at -65, -30 and
    * then 5. Ticks 4 to 6 tile the three overlays in order of falling alpha, after which section
    * 3's lines appear 45, 30 and 15 pixels above the bottom.
    */
   private void drawIntro(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int leftX;
      if ((leftX = -titleImages[1].getWidth() + (titleImages[1].getWidth() + 5) * stateTimer / 3) > 5) {
         leftX = 5;
      }

      ImageUtil.drawImage(g, titleImages[1], leftX, 63, 20, 0);
      int rightX;
      if ((rightX = screenWidth - stateTimer * (screenWidth - 36) / 3) < 36) {
         rightX = 36;
      }

      ImageUtil.drawImage(g, titleImages[0], rightX, 80, 20, 0);
      if (stateTimer > 3 && stateTimer <= 6) {
         ImageUtil.tileImage(g, screenOverlays[stateTimer - 3 - 1], 0, 0, screenWidth, screenHeight);
      }

      if (stateTimer > 3) {
         for(byte line = 0; line < 3; ++line) {
            this.drawText(g, this.readTextLine(textPath, line, (byte)3), screenWidth >> 1, screenHeight - 15 * (3 - line), 65, (byte)1);
         }
      }

   }

   private void drawAbout(Graphics g) {
      this.drawMenuButtons(g, (byte)8, (byte)-1, (byte)-2);
      this.drawText(g, MainClass.instance.getAppProperty("MIDlet-Name"), screenWidth >> 1, screenHeight * 20 / 100, 1, (byte)1);
      this.drawText(g, MainClass.instance.getAppProperty("MIDlet-Version"), screenWidth >> 1, screenHeight * 25 / 100, 1, (byte)1);
      this.drawText(g, this.readTextLine(textPath, (byte)9, (byte)0), screenWidth >> 1, screenHeight * 35 / 100, 1, (byte)1);
      this.drawText(g, MainClass.instance.getAppProperty("MIDlet-Vendor"), screenWidth >> 1, screenHeight * 40 / 100, 1, (byte)1);
      this.drawText(g, this.readTextLine(textPath, (byte)10, (byte)0), screenWidth >> 1, screenHeight * 50 / 100, 1, (byte)1);
      this.drawText(g, this.readTextLine(textPath, (byte)11, (byte)0), screenWidth >> 1, screenHeight * 55 / 100, 1, (byte)1);
      if (MainClass.instance.getAppProperty("Support") != null) {
         this.drawText(g, MainClass.instance.getAppProperty("Support"), screenWidth >> 1, screenHeight * 70 / 100, 1, (byte)1);
      }

   }

   /**
    * Up and down cycle the three tracks, except in a championship where the track is fixed; up
    * from 0 gives (0 + 3 - 1) % 3 = 2. Confirm starts the race, and back returns to the menu,
    * where setScreen opens page 3.
    */
   private void updateTrackSelect() {
      this.readMenuKeys();
      if (this.keyStates == 50 && raceMode != 2) {
         trackIndex = (byte)((trackIndex + 3 - 1) % 3);
      } else if (this.keyStates == 56 && raceMode != 2) {
         trackIndex = (byte)((trackIndex + 1) % 3);
      } else if (this.keyCode == -6) {
         this.nextScreenState = 4;
         this.keyCode = 0;
      } else if (this.keyCode == -7) {
         this.nextScreenState = 1;
         this.keyCode = 0;
      }

   }

   /**
    * Rows are placed in thousandths of the screen. Row t starts at 156 + 206t, with its length
    * line at 237 + 206t and its record line at 294 + 206t, so row 2 starts at 568. The selected
    * row gets the highlighted bar, fonts, frame colour and thumbnail.
    */
   private void drawTrackSelect(Graphics g) {
      ImageUtil.drawImage(g, this.screenImage, 0, 0, 20, 0);
      drawBar(g, screenWidth >> 1, screenHeight * 19 / 1000, screenWidth * 94 / 100, 1, (byte)1);
      if (raceMode != 2) {
         this.drawText(g, this.menuTexts[0], 12 * screenWidth / 100, screenHeight * 19 / 1000, 4, (byte)2);
      } else {
         this.drawText(g, this.menuTexts[1] + " " + (trackIndex + 1), 12 * screenWidth / 100, screenHeight * 19 / 1000, 4, (byte)2);
      }

      for(int track = 0; track < 3; ++track) {
         int barStyle = 0;
         int titleFont = 0;
         int infoFont = 1;
         int frameColor = 7838139;
         int imageOffset = 0;
         if (track == trackIndex) {
            barStyle = 1;
            titleFont = 2;
            infoFont = 3;
            frameColor = 16763904;
            imageOffset = 3;
         }

         int rowTop = 156 + 206 * track;
         g.setColor(frameColor);
         g.fillRect(3 * screenWidth / 100, rowTop * screenHeight / 1000, screenOverlays[0].getWidth() + 2, screenOverlays[0].getHeight() + 2);
         ImageUtil.drawImage(g, screenOverlays[imageOffset + track], 3 * screenWidth / 100 + 1, rowTop * screenHeight / 1000 + 1, 20, 0);
         drawBar(g, 362 * screenWidth / 1000, rowTop * screenHeight / 1000, screenWidth * 60 / 100, 20, (byte)barStyle);
         this.drawText(g, this.menuTexts[4 + track], 425 * screenWidth / 1000, rowTop * screenHeight / 1000, 20, (byte)titleFont);
         this.drawText(g, this.menuTexts[2] + " " + TRACK_LENGTHS[track] + " m.", screenWidth * 408 / 1000, screenHeight * (237 + 206 * track) / 1000, 4, (byte)infoFont);
         this.drawText(g, this.menuTexts[3] + " " + formatTime(MainClass.instance.trackRecords[track]), screenWidth * 408 / 1000, screenHeight * (294 + 206 * track) / 1000, 4, (byte)infoFont);
      }

      this.drawSoftKeys(g, -2, -2, 0);
   }

   /**
    * Any soft-key code during a race pauses it and stops the sound. While paused, up and down
    * choose resume (0) or quit (1), and a soft key or FIRE applies the choice. Quitting wipes to
    * the main menu page, and resuming replays the current effect entry when one has played.
    * keyCode is cleared at the end so the press does not reach the race.
    */
   private void updatePause() {
      if (pauseState == 0) {
         if (this.keyCode != 0) {
            stopMusic();
            pauseState = -1;
            pauseSelection = 0;
            this.pendingAction = 0;
         }
      } else {
         this.readMenuKeys();
         if (this.keyCode != 0) {
            if (pauseSelection == 1) {
               setFlash((byte)1, (byte)0);
               this.nextScreenState = 1;
               this.menuPage = 0;
               pauseState = 0;
            } else if (pauseSelection == 0) {
               pauseState = 0;
               if (this.soundRepeat != 0) {
                  --this.soundRepeat;
                  this.playSoundEffect(soundTrack, this.soundRepeat);
               }
            }
         } else if (this.keyStates == 50 && pauseState != 0 && pauseSelection != 0) {
            pauseSelection = 0;
            this.keyStates = 0;
         } else if (this.keyStates == 56 && pauseState != 0 && pauseSelection != 1) {
            pauseSelection = 1;
            this.keyStates = 0;
         }
      }

      this.keyCode = 0;
   }

   /**
    * tutorialIndex is the even slot, and its odd neighbour gives the line count, which sizes the
    * box at lines * (spacing + 1) + 8 pixels. Text comes from section tutorialIndex / 2 + 17, so
    * slot 4 reads section 19.
    */
   private void drawTutorial(Graphics g) {
      int y = screenHeight * 20 / 100;
      g.setColor(0);
      g.fillRect(0, y, screenWidth, tutorialFlags[tutorialIndex + 1] * (LINE_SPACING[1] + 1) + 8);
      g.setColor(-12566464);
      g.fillRect(0, y + 1, screenWidth, tutorialFlags[tutorialIndex + 1] * (LINE_SPACING[1] + 1) + 6);
      y += 3;

      for(int line = 0; line < tutorialFlags[tutorialIndex + 1]; ++line) {
         this.drawText(g, this.readTextLine(textPath, (byte)line, (byte)(tutorialIndex / 2 + 17)), screenWidth >> 1, y, 1, (byte)1);
         y += LINE_SPACING[1] + 1;
      }

   }

   // Even entries are tutorial states (-1 = pending, 1 = shown), odd entries their line counts.
   private static boolean checkTutorial() {
      // Queues at most one message per call: the first slot at -1 becomes 1, its index goes to
      // tutorialIndex, and the music stops while the message shows.
      tutorialAllDone = tutorialFlags[0];

      for(int i = 0; i < 18; i += 2) {
         tutorialAllDone &= tutorialFlags[i];
      }

      for(int i = 0; i < 18; i += 2) {
         if (tutorialFlags[i] == -1) {
            tutorialIndex = (byte)i;
            tutorialFlags[i] = 1;
            stopMusic();
            return true;
         }
      }

      return false;
   }

   private void drawPauseOverlay(Graphics g) {
      if (screenOverlays == null) {
         screenOverlays = new Image[2];
         screenOverlays[0] = ImageUtil.createColorImage(Integer.MIN_VALUE, screenWidth >> 3, screenHeight >> 3);
         screenOverlays[1] = ImageUtil.createColorImage(-2013265665, screenWidth >> 4, buttonImages[0].getHeight() + 2);
      }

      if (pauseState != 0) {
         ImageUtil.tileImage(g, screenOverlays[0], 0, 0, screenWidth, screenHeight);
         int other = 1 - pauseSelection;
         drawBar(g, screenWidth >> 1, screenHeight * (30 + other * 10) / 100, (screenWidth >> 1) + (screenWidth >> 2), 17, (byte)0);
         this.drawText(g, this.readTextLine(textPath, (byte)(18 - 11 * other), (byte)0), screenWidth * 20 / 100, screenHeight * (30 + other * 10) / 100, 4, (byte)0);
         ImageUtil.tileImage(g, screenOverlays[1], 0, screenHeight * (30 + pauseSelection * 10) / 100 - 1, screenWidth, screenOverlays[1].getHeight());
         drawBar(g, screenWidth >> 1, screenHeight * (30 + pauseSelection * 10) / 100, (screenWidth >> 1) + (screenWidth >> 2), 17, (byte)1);
         this.drawText(g, this.readTextLine(textPath, (byte)(18 - 11 * pauseSelection), (byte)0), screenWidth * 20 / 100, screenHeight * (30 + pauseSelection * 10) / 100, 4, (byte)2);
      }

   }

   /**
    * Runs on the event thread and only stages input for run(). Key -6 or -5 marks a select and -7
    * a back, each with a click, and both are dropped while the menu slides. Key -5 stages 53
    * during a running race and a -6 soft key otherwise. Arrows and the keys 2, 4, 6 and 8 stage
    * 50, 52, 54 and 56; 1, 3 and 5 stage 53; any other code is stored cut to a byte.
    */
   public final synchronized void keyPressed(int keyCode) {
      if (keyCode != -6 && keyCode != -5) {
         if (keyCode == -7) {
            playMusic(clickSound, 1, (byte)1, "");
            this.pendingAction = 2;
         }
      } else {
         playMusic(clickSound, 1, (byte)1, "");
         this.pendingAction = 1;
      }

      if (this.screenState == 1 && this.menuPhase != 0) {
         this.pendingAction = 0;
      }

      if (keyCode == -5) {
         if (this.screenState == 4 && pauseState == 0) {
            this.nextKeyStates = 53;
            return;
         } else {
            this.nextKeyCode = -6;
            return;
         }
      } else if (keyCode != -6 && keyCode != -7) {
         if (this.getGameAction(keyCode) != UP && keyCode != 50) {
            if (this.getGameAction(keyCode) != DOWN && keyCode != 56) {
               if (this.getGameAction(keyCode) != LEFT && keyCode != 52) {
                  if (this.getGameAction(keyCode) != RIGHT && keyCode != 54) {
                     if (keyCode != 49 && keyCode != 51 && keyCode != 53) {
                        this.nextKeyStates = (byte)keyCode;
                     } else {
                        this.nextKeyStates = 53;
                     }
                  } else {
                     this.nextKeyStates = 54;
                  }
               } else {
                  this.nextKeyStates = 52;
               }
            } else {
               this.nextKeyStates = 56;
            }
         } else {
            this.nextKeyStates = 50;
         }
      } else {
         this.nextKeyCode = (byte)keyCode;
      }

   }

   /**
    * On the settings page, the release time is recorded so the volume test tune waits 300 ms after
    * the last change.
    */
   public final synchronized void keyReleased(int keyCode) {
      if (this.screenState == 1 && this.menuPage == 1) {
         lastKeyReleaseTime = System.currentTimeMillis();
      }

   }

   /**
    * Losing the display during a race pauses it the same way a soft key does.
    */
   public final void hideNotify() {
      if (this.screenState == 4) {
         stopMusic();
         pauseState = -1;
         pauseSelection = 0;
      }

   }

   /**
    * Starts a wipe whose strips are screenWidth / 10 + 2 pixels wide, for example 19 on a
    * 176-pixel screen. updateState holds any screen change until the wipe ends.
    */
   public static void setFlash(byte type, byte wipeType) {
      wipeWidth = (byte)(screenWidth / 10 + 2);
      wipeLimit = wipeWidth;
      flashProgress = 5;
      flashType = type;
      wipeIndex = wipeType;
   }

   // Screen wipe made of ten vertical strips that close (type 0) or open.
   private static void drawFlash(Graphics g) {
      // Each call advances flashProgress by 5, and strips in WIPE_TABLE order lag one unit behind
      // each other. Past wipeLimit, skipped counts how far beyond it has gone. Type 0 narrows full
      // strips toward their centres and ends when skipped reaches 50; the other type widens them
      // from their centres and ends at 10. Example of the latter with 19-pixel strips: 5, 10, ...,
      // 30, ending on the sixth frame.
      if (flashProgress == 0) {
         return;
      }

      g.setColor(0);
      if (flashType == 0) {
         short skipped = 0;
         short progress;
         if ((progress = flashProgress) > wipeLimit) {
            skipped = (short)(flashProgress - wipeLimit);
            progress = (short)wipeLimit;
         }

         for(int strip = 0; strip < 10; ++strip) {
            int x = screenWidth * (WIPE_TABLE[wipeIndex][strip] % 10) / 10;
            if (strip >= skipped) {
               int shrink;
               if ((shrink = progress - (strip - skipped)) >= 0) {
                  g.fillRect(x + (shrink >> 1), 0, wipeWidth - shrink, screenHeight);
               } else {
                  g.fillRect(x, 0, wipeWidth, screenHeight);
               }
            }
         }

         flashProgress += 5;
         if (skipped >= 50) {
            flashProgress = 0;
         }

         return;
      }

      short skipped = 0;
      short progress;
      if ((progress = flashProgress) > wipeLimit) {
         skipped = (short)(flashProgress - wipeLimit);
         progress = (short)wipeLimit;
      }

      for(int strip = 0; strip < 10; ++strip) {
         int x = screenWidth * (WIPE_TABLE[wipeIndex][strip] % 10) / 10;
         if (strip < skipped) {
            g.fillRect(x, 0, wipeWidth, screenHeight);
         } else {
            int grow;
            if ((grow = progress - (strip - skipped)) >= 0) {
               int shrink = wipeLimit - grow;
               g.fillRect(x + (shrink >> 1), 0, wipeWidth - shrink, screenHeight);
            }
         }
      }

      flashProgress += 5;
      if (skipped >= 10) {
         flashProgress = 0;
      }

   }

   /**
    * Draws milliseconds as one minute digit, a separator (image 10 of the set), two second digits,
    * a second separator (image 11) and tenths. With drawSign, image 12 precedes a positive value
    * and image 13 a negative one, whose value is then negated. Example: 83450 draws 1, 23 and 4.
    * Spacing always uses the widths of set 0.
    */
   private void drawNumber(Graphics g, int value, int x, int y, byte useLargeDigits, byte drawSign) {
      int imageOffset = 0;
      int currentX = x;
      if (useLargeDigits == 1) {
         imageOffset = 14;
      }

      if (drawSign == 1) {
         if (value > 0) {
            ImageUtil.drawImage(g, digitImages[imageOffset + 12], currentX, y, 20, 0);
            currentX += digitImages[imageOffset + 12].getWidth() + 3;
         } else if (value < 0) {
            ImageUtil.drawImage(g, digitImages[imageOffset + 13], currentX, y, 20, 0);
            currentX += digitImages[imageOffset + 13].getWidth() + 3;
            value = -value;
         }
      }

      byte tenths = (byte)(value % 1000 / 100);
      byte minutes = (byte)(value / 60000);
      byte seconds = (byte)(value % 60000 / 1000);
      drawDigits(g, minutes, 1, currentX, y, (byte)imageOffset);
      currentX += digitImages[0].getWidth() + 1;
      ImageUtil.drawImage(g, digitImages[imageOffset + 10], currentX, y, 20, 0);
      currentX += digitImages[10].getWidth() + 1;
      drawDigits(g, seconds, 2, currentX, y, (byte)imageOffset);
      currentX += (digitImages[0].getWidth() + 1 << 1) + 1;
      ImageUtil.drawImage(g, digitImages[imageOffset + 11], currentX, y, 20, 0);
      currentX += digitImages[11].getWidth() + 1;
      drawDigits(g, tenths, 1, currentX, y, (byte)imageOffset);
   }

   /**
    * Draws value with exactly digitCount digits, zero-padded on the left and one pixel apart.
    * Example: 42 with three digits uses divisor 100 for 0, then 10 for 4, then draws 2.
    */
   private static void drawDigits(Graphics g, int value, int digitCount, int x, int y, byte imageOffset) {
      int divisor = 1;

      for(int i = 0; i < digitCount - 1; ++i) {
         divisor *= 10;
      }

      int currentX = x;

      for(int i = 0; i < digitCount - 1; ++i) {
         g.drawImage(digitImages[imageOffset + value / divisor], currentX, y, 20);
         value %= divisor;
         divisor /= 10;
         currentX += digitImages[imageOffset].getWidth() + 1;
      }

      g.drawImage(digitImages[imageOffset + value], currentX, y, 20);
   }
}
