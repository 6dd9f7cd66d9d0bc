/*
 * Runs a tank game on a MIDP Canvas as a state machine. The `state` field selects among an intro
 * animation, a title menu with passcode entry and level selection, the battle, and an end screen,
 * and `subState` steps through the phases of each one. A loop thread started by `resume` repaints
 * about every 30 ms, or 70 ms during play, and `paint` dispatches on `state`. Every animation
 * therefore advances one step per repaint, while the key handlers only change fields that the next
 * paint reads. `setupLevel` must run before entering the battle state: it cuts tile and icon
 * images, sizes and places the board, fills `grid` through `loadMap`, and resets the tanks, shots
 * and player. The `TickCounter` task supplies the `ticks` count that timed pauses wait on, and the
 * listener receives command-visibility changes and the quit request.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class TankGameCanvas extends Canvas implements Runnable {
    /**
     * Shared scratch Graphics for drawing into mutable images such as tile cuts, panel icons and
     * the tiled background. Each builder assigns it, draws, and then mostly sets it back to null.
     */
    public static Graphics offscreenGraphics = null;
    /**
     * Receives `hideBackCommand`, `showBackCommand`, `hideSkipCommand` and `quit` from the title,
     * help and end screens.
     */
    private final icTank listener;
    Display display;

    /**
     * Gray level used as R, G and B for fading text on black. The intro steps it by 4 between 0
     * and 252, and the level title steps it by 16.
     */
    private int fadeLevel = 0;
    private boolean fadingIn = true;

    private Form form;
    ChoiceGroup choiceGroup;
    private TextBox textBox;


    private PlayerTank player;
    private Bullet shots[];
    private EnemyTank tanks[];

    /**
     * Enemies still to destroy in the current level. `setupLevel` sets it to 3 + 3 * level, each
     * hit by the player's shot lowers it, and 0 sets `won`. It is shown in the status panel and
     * also decides whether empty tank slots refill.
     */
    int remaining;
    boolean paused = false;

    /**
     * Scheduled in the constructor to run once per 1000 ms. Screens set `ticks` to 0 and then wait
     * until it reaches a small count, so those pauses are measured in runs of this task.
     */
    TickCounter ticker;
    Timer timer = new Timer();
    /**
     * `run` keeps looping only while this field refers to the running thread. `resume` replaces it
     * and `stopThread` clears it, and volatile makes that change visible to the loop thread.
     */
    volatile Thread thread = null;
    /**
     * 1 is the intro, 2 the title and menus, 3 the battle, 4 the end screen. `subState` numbers
     * the steps within the current state and is set back to 1 on every state change.
     */
    int state;
    int screenWidth;
    int screenHeight;

    final int MAX_COLUMNS = 52;
    final int MAX_ROWS = 52;

    /**
     * Board cells of `halfTile` pixels each. They are packed row by row with a stride of
     * `boardWidth / halfTile`, not `MAX_COLUMNS`, and each map tile occupies a 2x2 block of cells.
     * `paintGame` draws codes 0 to 3 as single tiles and 4 to 7 as the large tile.
     */
    int grid[] = new int[MAX_COLUMNS * MAX_ROWS];


    boolean suspended;
    int lives;
    int levelNo;
    int fontHeight;
    boolean won;
    boolean lost;
    boolean initialized = false;
    Image bgImage;
    Image bufferImage;

    int spareCount;
    int unusedS;


    /**
     * `boardWidth` and `boardHeight` are equal and measured in pixels, and `boardX`/`boardY` give
     * the board's top-left corner on screen. `mapOffsetX`/`mapOffsetY` are cell offsets of the
     * window cut out of the 52x52 map.
     */
    int boardWidth;
    int boardHeight;
    int boardX;
    int boardY;
    int mapOffsetX;
    int mapOffsetY;

    //menu
    int menuIndex = 1;
    /**
     * The four characters being edited on the passcode screen. The key handler keeps each one
     * within 0-9, A-Z or a-z.
     */
    char passcode[] = new char[4];
    /**
     * 1-based. On the passcode screen, 1 to 4 select a character and 5 is OK. On the level
     * selector, 1 is the level number and 2 is OK.
     */
    int cursor = 1;
    /**
     * Set by the passcode check. It is the highest level the level selector offers, and the
     * selector wraps between 1 and this value.
     */
    int maxLevel;

    /**
     * Twenty groups of four characters. Group n-1 is shown after winning level n, and typing it
     * back unlocks levels up to n+1, with the last group giving 20.
     */
    private static char passcodeTable[] = {
            'a', 'F', 'g', '2', 'e', '6', '2', 'a', 'G', 'f',
            'a', '6', 'j', 'A', '7', '4', '7', '1', 'v', 'h',
            'n', '0', 'G', '6', 'D', '7', 'k', '7', '4', 'A',
            'g', '4', 'B', 'f', 'B', '9', 'h', 'k', 'a', 'J',
            'k', 'h', '3', '1', 'A', '3', 'F', '7', 'c', 'l',
            'd', 'J', '8', 'R', 'e', 'e', 'd', 'f', 'h', 'f',
            '7', 'g', 'V', 'c', 'n', 'J', 'T', '6', 'S', 'H',
            '3', 'I', '9', 'j', 'S', 'p', 'q', 'L', 'd', '3'
    };

    //game

    Image titleImage;
    /**
     * The intro images, loaded in the constructor and released when the intro's curtain closes.
     */
    Image type1Image;
    Image type2Image;
    Image smileImage;
    /**
     * The win or lose picture, loaded when a battle ends, revealed by `paintEnd`, then released.
     */
    Image resultImage;

    /**
     * The tile sheet and the tiles `setupLevel` cuts from it. `tileBig` is two tiles wide and two
     * tall.
     */
    Image tilesImage;
    Image tileGrass;
    Image tileRoad;
    Image tileWater;
    Image tileWall;
    Image tileBig;

    /**
     * Reused by every animated screen as the position and size of a moving image, or of a growing
     * band or clip rectangle. Each screen sets them in the step before its animation starts.
     */
    int animX;
    int animY;
    int animW;
    int animH;
    /**
     * `tileSize` is one tile's width in pixels (a quarter of `tiles.png`), `tileHeight` its
     * height, and `halfTile` the side of one grid cell.
     */
    int tileSize;
    int subState;
    int tileHeight;
    int halfTile;

    /**
     * `paintGame` draws the static board and icons only while this is set, then clears it.
     * `setupLevel`, `resume` and the end of a battle set it again.
     */
    private boolean needRedraw = true;
    /**
     * While true, `paintGame` shows the fading level number instead of the board.
     */
    private boolean showLevelTitle = true;


    boolean shotFired = false;

    /**
     * `tankActive[i]` marks enemy i as placed and updated. `shotActive[j]` marks shot slot j in
     * use: slot 0 is the player's, slots 1 and 2 the enemies'.
     */
    boolean tankActive[] = new boolean[3];
    boolean shotActive[] = new boolean[3];

    /**
     * Number of enemy slots and shot slots in use, both 3. They bound every loop over `tanks`,
     * `shots`, `tankActive` and `shotActive`.
     */
    int tankCount;
    int shotCount;

    String nothing = null;

    public TankGameCanvas(icTank listener) {
        super();
        this.listener = listener;

        ticker = new TickCounter();
        // The tick task first runs after 50 ms and then every 1000 ms for the canvas's lifetime.
        timer.schedule(ticker, 50, 1000);

        player = new PlayerTank();
        shots = new Bullet[3];
        // `tanks` has room for six, but only the first `tankCount` entries get objects, so loops
        // over it must stay below `tankCount`.
        tanks = new EnemyTank[6];

        levelNo = 1;
        tankCount = 3;
        shotCount = 3;

        for (int i = 0; i < tankCount; i++) {
            tanks[i] = new EnemyTank();
            tanks[i].alive = true;
            tankActive[i] = true;
        }
        for (int i = 0; i < shotCount; i++) {
            shotActive[i] = false;
            shots[i] = new Bullet();
        }

        lives = 3;
        // Starts at the first step of the intro, which `paintIntro` draws.
        state = 1;
        subState = 1;
        animW = 0;
        // Used to space rows of text on every screen, even when a different font is set for
        // drawing.
        fontHeight = Font.getDefaultFont().getHeight();
        screenWidth = getWidth();
        screenHeight = getHeight();
        suspended = false;
        ticker.ticks = 0;

        // If an intro image fails to load, the error is printed and construction continues.
        try {

            type1Image = Image.createImage("/type1.png");
            type2Image = Image.createImage("/type2.png");
            smileImage = Image.createImage("/smile.png");

        } catch (Exception ioe) {
            System.out.println(ioe);
        }

    }

    public void run() {
        // `run` compares this against the `thread` field on each pass.
        Thread currentThread = Thread.currentThread();

        try {

            int sleepTime = 100;
            long startTime;
            // Ends once `stopThread` clears `thread` or `resume` installs a new thread, so at most
            // one loop keeps painting.
            while (currentThread == thread) {

                // A game frame lasts 70 ms and every other screen 30 ms, and the time spent
                // painting counts toward it.
                if (state == 3) {
                    sleepTime = 70;//game
                } else {
                    sleepTime = 30;
                }

                startTime = System.currentTimeMillis();
                repaint(0, 0, getWidth(), getHeight());
                // `serviceRepaints` blocks until `paint` has run, so `timed` measures the real
                // drawing time.
                serviceRepaints();
                // sleep as long as we need to
                long timed = System.currentTimeMillis() - startTime;
                // Example: if a game frame took 20 ms to paint, the loop waits 50 ms. If it took
                // 80 ms, it starts the next frame at once.
                if (timed < sleepTime) {
                    // `wait` needs this object's monitor. It returns after the remaining time
                    // unless the canvas is notified first.
                    synchronized (this) {
                        wait(sleepTime - timed);
                    }
                }


            }
        } catch (InterruptedException e) {
        }
    }


    protected void paint(Graphics g) {
        // Each state draws only the regions it changes, so switching `state` takes effect on the
        // next repaint. Any other value draws nothing.
        switch (state) {
            case 1:
                paintIntro(g);
                break;
            case 2:
                paintTitle(g);
                break;
            case 3:
                paintGame(g);
                break;
            case 4:
                paintEnd(g);
                break;

        }


    }

    //---------------------------------------------------------------------------
    public void keyPressed(int keyCode) {
        // Keys are mapped to game actions. What they do depends on `state` and `subState`, and
        // each branch only changes fields that the next paint acts on.
        int ga = getGameAction(keyCode);

        switch (state) {

            case 2: //Title
                // Main menu: the three entries wrap in both directions.
                if (subState == 3) { //menu
                    switch (ga) {

                        case LEFT:
                        case UP:
                            if (menuIndex > 1)
                                menuIndex--;
                            else menuIndex = 3;
                            break;

                        case RIGHT:
                        case DOWN:
                            if (menuIndex < 3)
                                menuIndex++;
                            else menuIndex = 1;
                            break;
                        // FIRE picks the next title step: 4 starts a new game, 5 opens passcode
                        // entry, 11 shows help.
                        case FIRE:
                            if (menuIndex == 1) {
                                subState = 4;
                            }
                            if (menuIndex == 2) {
                                subState = 5;
                            }
                            if (menuIndex == 3) {
                                subState = 11;
                            }
                            break;
                    }
                    break;
                }

                // Passcode entry, shown by `paintTitle` step 6.
                if (subState == 6) {
                    switch (ga) {

                        // UP steps the selected character backwards through 0-9, A-Z, a-z with
                        // wrap-around. For example, 'A' becomes '9' and '0' becomes 'z'. Cursor 5
                        // is OK and has no character to change.
                        case UP:
                            if (cursor < 5) {
                                if (passcode[cursor - 1] == '0') passcode[cursor - 1] = 'z';
                                else if (passcode[cursor - 1] == 'a') passcode[cursor - 1] = 'Z';
                                else if (passcode[cursor - 1] == 'A') passcode[cursor - 1] = '9';
                                else
                                    passcode[cursor - 1]--;

                            }
                            break;
                        case LEFT:
                            if (cursor > 1) cursor--;
                            else cursor = 5;
                            break;

                        case RIGHT:
                            if (cursor < 5) cursor++;
                            else cursor = 1;
                            break;
                        // DOWN steps forwards through the same cycle: '9' becomes 'A', 'Z' becomes
                        // 'a', and 'z' wraps to '0'.
                        case DOWN:
                            if (cursor < 5) {
                                if (passcode[cursor - 1] == 'z') passcode[cursor - 1] = '0';
                                else if (passcode[cursor - 1] == 'Z') passcode[cursor - 1] = 'a';
                                else if (passcode[cursor - 1] == '9') passcode[cursor - 1] = 'A';
                                else
                                    passcode[cursor - 1]++;


                            }
                            break;

                        // FIRE on a character jumps to OK, and FIRE on OK moves to step 7, where
                        // the entry is checked.
                        case FIRE:
                            if (cursor == 5) subState = 7;
                            else cursor = 5;
                            break;
                    }
                    break;
                }
                // Level selector, shown by `paintTitle` step 9. It is reachable only after a
                // passcode matched and set `maxLevel`.
                if (subState == 9) {  //level
                    switch (ga) {

                        case UP:
                            // UP lowers the level and wraps to the top. For example, with
                            // `maxLevel` 5, level 1 becomes 5.
                            if (cursor == 1) {
                                if (levelNo > 1) levelNo--;
                                else levelNo = maxLevel;
                            }
                            break;
                        case LEFT:
                            if (cursor > 1) cursor--;
                            else cursor = 2;
                            break;

                        case DOWN:
                            // DOWN raises the level and wraps from `maxLevel` back to 1.
                            if (cursor == 1) {
                                if (levelNo < maxLevel) levelNo++;
                                else levelNo = 1;
                            }
                            break;
                        case RIGHT:
                            if (cursor < 2) cursor++;
                            else cursor = 1;
                            break;

                        case FIRE:
                            // FIRE on OK starts the chosen level through `paintTitle` step 10.
                            if (cursor == 2) subState = 10;
                            else cursor = 2;
                            break;
                    }

                    break;
                }
                // Help screen: FIRE returns to the menu before its timeout.
                if (subState == 12) {

                    switch (ga) {

                        case FIRE:
                            // `paintTitle` step 3 draws the menu only once `ticks` exceeds 2.
                            // Starting from 2 makes the menu return on the next tick instead of
                            // after three.
                            ticker.ticks = 2;
                            subState = 3;
                            listener.hideBackCommand();
                            break;

                    }
                    break;
                }
                break;
            case 3: //game
                switch (ga) {

                    // `moveState` is 16 plus a direction (1 left, 2 right, 3 up, 4 down). Bit 16
                    // means moving, and the low bits keep the facing used for shots.
                    case UP:
                        player.moveState = 19;
                        break;
                    case LEFT:
                        player.moveState = 17;
                        break;
                    case RIGHT:
                        player.moveState = 18;
                        break;
                    case DOWN:
                        player.moveState = 20;
                        break;

                    case FIRE:
                        // Firing is refused while the player's phase is above 1, such as phase 7,
                        // which is set after a hit.
                        if (player.hasFired == false && player.phase <= 1) {
                            // player.hasFired stays true while the player's shot is out, which
                            // keeps the player to one shot at a time. paintGame clears it once
                            // shots[0] is no longer active.
                            player.hasFired = true;
                            player.reserved = 0;
                            // Slot 0 is the player's. The offset of half the frame width minus one
                            // centres the shot across the tank.
                            spawnShot(0, player.moveState, player.posX, player.posY, (player.frameWidth / 2 - 1));

                        }
                        break;
                }
                break;

            case 4:


                // Passcode display after a win: any key moves on to the result text.
                if (subState == 3) {
                    subState++;
                } else if (subState == 5) {
                    switch (ga) {

                        case LEFT:
                        case UP:
                            if (menuIndex > 1)
                                menuIndex--;
                            else menuIndex = 3;
                            break;

                        case RIGHT:
                        case DOWN:
                            if (menuIndex < 3)
                                menuIndex++;
                            else menuIndex = 1;
                            break;
                        case FIRE:
                            if (menuIndex == 1) {
                                // After a win, the next level starts with the current lives, and
                                // `setupLevel` clears `won`.
                                if (won) {
                                    levelNo++;
                                    setupLevel(levelNo);
                                    state = 3;//GAME
                                    subState = 1;
                                } else {
                                    // After a loss, lives go back to 3 and the same level is
                                    // replayed.
                                    lives = 3;
                                    setupLevel(levelNo);
                                    state = 3;//GAME
                                    subState = 1;
                                }
                            } else if (menuIndex == 2) {
                                // Returns to the title's loading step, which reloads the title
                                // image and reveals it again.
                                state = 2;//Title
                                subState = 1;
                                menuIndex = 1;//MENU
                            } else if (menuIndex == 3) {
                                listener.quit();
                            }
                            break;
                    }
                }
                break;
        }

    }

    public void keyReleased(int keyCode) {

        int ga = getGameAction(keyCode);

        switch (ga) {

            case LEFT:
            case UP:
            case RIGHT:
            case DOWN:
                // Masking with 15 clears the moving bit. For example, 19 becomes 3, so the tank
                // stops but keeps facing up for its next shot. Releasing any direction key stops
                // it, even if another is still held.
                player.moveState = player.moveState & 15;
                break;
        }
    }

    /**
     * Touch input is ignored; all control goes through `keyPressed` and `keyReleased`.
     */
    protected void pointerPressed(int x, int y) {
    }


    private void paintIntro(Graphics g) {

        // Eleven steps, each drawing only the strip it changes over the previous frame and
        // advancing `subState` when done. Step 11 hands over to the title state.
        switch (subState) {

            case 1://init
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // The first logo starts just outside the left edge.
                animX = -type1Image.getWidth();
                // Top of a block made of the smile row, an 8 px gap and the second logo, centred
                // vertically. Example: screen 320, second logo 40, smile 32 gives (320 - 40 - 32 -
                // 8) / 2 = 120.
                animY = (screenHeight - type2Image.getHeight() - smileImage.getHeight() - 8) / 2;
                subState++;

                break;
            case 2://type1
                g.setColor(0xffffff);
                // The strip is cleared to white before drawing so the logo's previous position is
                // erased. The logo's bottom lines up with the smile's bottom.
                g.fillRect(0, animY + (smileImage.getHeight() - type1Image.getHeight()), screenWidth, type1Image.getHeight());
                g.drawImage(type1Image, animX, animY + (smileImage.getHeight() - type1Image.getHeight()), Graphics.TOP | Graphics.LEFT);

                // Moves 12 px per frame. Because steps can overshoot the centre, the last frame
                // redraws the logo at the exact centred x.
                if (animX < (screenWidth - type1Image.getWidth()) / 2) {
                    animX += 3 * 4;
                } else {
                    g.setColor(0xffffff);
                    g.fillRect(0, animY + (smileImage.getHeight() - type1Image.getHeight()), screenWidth, type1Image.getHeight());
                    g.drawImage(type1Image, (screenWidth - type1Image.getWidth()) / 2, animY + (smileImage.getHeight() - type1Image.getHeight()), Graphics.TOP | Graphics.LEFT);
                    subState++;
                    // The second logo starts at the right edge.
                    animX = screenWidth;
                }

                break;

            case 3://type2
                g.setColor(0xffffff);
                g.fillRect(0, animY + smileImage.getHeight() + 8, screenWidth, type2Image.getHeight());
                g.drawImage(type2Image, animX, animY + smileImage.getHeight() + 8, Graphics.TOP | Graphics.LEFT);

                if (animX > (screenWidth - type2Image.getWidth()) / 2) {
                    // Moves left 8 px per frame until it is centred, then the smile is drawn 66 px
                    // right of the first logo's left edge.
                    animX -= 2 * 4;
                } else {

                    subState++;
                    ticker.ticks = 0;
                    g.drawImage(smileImage, (screenWidth - type1Image.getWidth()) / 2 + 66, animY, Graphics.TOP | Graphics.LEFT);
                }

                break;
            case 4://smile
                // Holds the finished logo for 2 ticks.
                if (ticker.ticks < 2) {
                    g.drawImage(smileImage, (screenWidth - type1Image.getWidth()) / 2 + 66, animY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0x000000);
                    // Black bars grow 4 px per frame from the top and bottom until they pass the
                    // middle. `animH` is still 0 here because nothing earlier in the intro sets
                    // it.
                    g.fillRect(0, 0, screenWidth, animH);
                    g.fillRect(0, screenHeight - animH, screenWidth, animH);
                    if (animH <= screenHeight / 2) {
                        animH += 4;
                    } else {
                        // The logo images are released, and `bufferImage` takes the large tank
                        // picture used in steps 5 to 10.
                        type1Image = null;
                        type2Image = null;
                        smileImage = null;
                        try {

                            bufferImage = Image.createImage("/tank_e.png");    //偏巨坦克
                        } catch (Exception ioe) {
                            System.out.println(ioe);
                        }
                        subState++;
                    }

                }
                break;

            case 5:  //"敌人坦克来了..."
                // Text fades from black to white as `fadeLevel` rises by 4 per frame to 252, which
                // takes 63 frames.
                g.setColor(fadeLevel, fadeLevel, fadeLevel);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // The text row sits just above the band where the tanks appear.
                g.drawString("敌人坦克来了...", screenWidth / 2, (screenHeight - bufferImage.getHeight() - fontHeight) / 2 - 3, Graphics.HCENTER | Graphics.TOP);
                if (fadeLevel < 252) {
                    fadeLevel += 4;
                } else {
                    ticker.ticks = 0;
                    subState++;
                    ticker.ticks = 0;
                    animY = bufferImage.getHeight() / 2;
                    animH = 0;
                }
                break;
            case 6://big tank erect
                g.setColor(0xffffff);
                // A white band centred at (screenHeight + fontHeight) / 2 grows 2 px up and down
                // per frame until it is as tall as the large tank image.
                g.fillRect(0, (screenHeight + fontHeight) / 2 - animH, screenWidth, animH * 2);
                if (animH < bufferImage.getHeight() / 2) {
                    animH += 2;
                } else {
                    subState++;

                    // The large tank starts entirely left of the screen.
                    animX = -bufferImage.getWidth();

                }

                break;
            case 7://big tank horizont
                g.setColor(0xffffff);
                g.fillRect(0, (screenHeight - bufferImage.getHeight() + fontHeight) / 2, screenWidth, bufferImage.getHeight());
                // Band top: the tank image is centred vertically, shifted down by half the font
                // height. Steps 8 and 10 use the same band.
                g.drawImage(bufferImage, animX, (screenHeight - bufferImage.getHeight() + fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                // Slides right 1 px per frame until its left edge reaches 0.
                if (animX < 0) {
                    animX += 1;
                } else {
                    subState++;
                    ticker.ticks = 0;
                    try {
                        // The smaller tank goes into `bgImage` and starts one of its own widths
                        // beyond the right edge.
                        bgImage = Image.createImage("/tank_a.png");    //普通坦克
                    } catch (Exception ioe) {
                        System.out.println(ioe);
                    }

                    animX = screenWidth + bgImage.getWidth();
                }
                break;
            case 8://small enemy tank horizont

                g.setColor(0xffffff);
                g.fillRect(0, (screenHeight - bufferImage.getHeight() + fontHeight) / 2, screenWidth, bufferImage.getHeight());

                g.drawImage(bufferImage, 0, (screenHeight - bufferImage.getHeight() + fontHeight) / 2, Graphics.TOP | Graphics.LEFT);

                g.drawImage(bgImage, animX, (screenHeight - bufferImage.getHeight() + fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                // Slides left 2 px per frame and stops once `animX` drops below `screenWidth`
                // minus the large tank's width.
                if (animX >= screenWidth - bufferImage.getWidth()) {
                    animX -= 2;
                } else {
                    subState++;
                    ticker.ticks = 0;
                    g.setColor(0x000000);
                    // Clears everything above the band to black, so the next text fades on a clean
                    // background.
                    g.fillRect(0, 0, screenWidth, (screenHeight - bufferImage.getHeight() + fontHeight) / 2 - 1);

                }
                break;

            case 9://"我们迎战..."

                g.setColor(0xffffff - 1);
                // Starts at the 252 left by step 5. After 2 ticks it falls by 4 per frame, and
                // since 252 is a multiple of 4 it lands exactly on 0.
                g.setColor(fadeLevel, fadeLevel, fadeLevel);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("我们迎战!", screenWidth / 2, (screenHeight - bufferImage.getHeight() - fontHeight) / 2 - 3, Graphics.HCENTER | Graphics.TOP);

                if (ticker.ticks >= 2) {
                    if (fadeLevel > 0) {
                        fadeLevel -= 4;
                    } else {
                        animH = 0;
                        ticker.ticks = 0;
                        subState++;
                        ticker.ticks = 0;
                    }
                }
                break;
            case 10://close the curtain over the tanks

                // After 2 ticks, black curtains close from the band's top and bottom edges at 5 px
                // per frame.
                if (ticker.ticks >= 2) {
                    g.setColor(0x000000);
                    g.fillRect(0, (screenHeight - bufferImage.getHeight()) / 2, screenWidth, animH);
                    g.fillRect(0, (screenHeight + bufferImage.getHeight()) / 2 + fontHeight - animH, screenWidth, animH);
                    if (animH <= bufferImage.getHeight() / 2) {
                        animH += 5;
                    } else {
                        titleImage = null;
                        subState++;
                    }
                }
                break;
            case 11:
                // After one more tick, the intro images are released and the title state begins.
                if (ticker.ticks >= 1) {
                    bgImage = null;
                    bufferImage = null;
                    ticker.ticks = 0;
                    state = 2;

                    subState = 1;//menu select
                }
                break;
        }


    }

    private void paintTitle(Graphics g) {

        switch (subState) {
            // Load failure is only printed.
            case 1: //load title
                try {
                    titleImage = Image.createImage("/title.png");
                } catch (Exception ioe) {
                    System.out.println(ioe);
                }
                subState++;
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The reveal starts as an empty clip at the image's middle row.
                animY = titleImage.getHeight() / 2;
                animH = 0;
                // The intro is over, so the skip command is hidden.
                listener.hideSkipCommand();
                break;
            case 2:
                // Top of the vertically centred title image.
                int titleY = (screenHeight - titleImage.getHeight()) / 2;
                g.setColor(0xffffff);
                // White bands beside the image cover the same rows as the revealed slice.
                g.fillRect(0, titleY + animY, (screenWidth - titleImage.getWidth()) / 2, animH);
                g.fillRect((screenWidth + titleImage.getWidth()) / 2, titleY + animY, (screenWidth - titleImage.getWidth()) / 2, animH);
                // The translation and clip draw only rows `animY` to `animY + animH` of the image.
                // Example: for a 100 px tall image, the slice grows 4 px up and down per frame,
                // from 50/0 to -2/104 after 13 frames, and then stops.
                g.translate((screenWidth - titleImage.getWidth()) / 2, titleY);
                g.setClip(0, animY, titleImage.getWidth(), animH);
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (animH < titleImage.getHeight()) {
                    animY -= 4;
                    animH += 8;
                } else {

                    subState++;
                    ticker.ticks = 0;
                }

                break;
            case 3: //menu
                // Waits until `ticks` exceeds 2, then redraws the whole menu every frame. The
                // selected entry is drawn in 0xfe3f00 and the others in 0x00fefe.
                if (ticker.ticks > 2) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xfefefe);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.drawString("游戏选择", screenWidth / 2, fontHeight, Graphics.HCENTER | Graphics.TOP);

                    switch (menuIndex) {
                        case 1:
                            g.setColor(0xfe3f00);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString("新游戏", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0x00fefe);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            g.drawString("继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0x00fefe);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString("帮助", screenWidth / 2, screenHeight / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 2:
                            g.setColor(0x00fefe);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            g.drawString("新游戏", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xfe3f00);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString("继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0x00fefe);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString("帮助", screenWidth / 2, screenHeight / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 3:

                            g.setColor(0x00fefe);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            g.drawString("新游戏", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0x00fefe);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString("继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                            g.setColor(0xfe3f00);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                            g.drawString("帮助", screenWidth / 2, screenHeight / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }
                }
                break;

            // New game: level 1 with 3 lives.
            case 4://newGame
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                levelNo = 1;
                lives = 3;

                setupLevel(levelNo);
                state = 3;//GAME
                subState = 1;
                break;
            case 5://passcode screen

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                try {

                    titleImage = null;
                    // Builds a screen-sized background from `bg_t.png` tiles. Only whole tiles are
                    // drawn, so any remainder at the right and bottom keeps the new mutable
                    // image's white fill.
                    bgImage = Image.createImage("/bg_t.png");
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                    offscreenGraphics = bufferImage.getGraphics();
                    for (int i = 0; i < screenWidth / bgImage.getWidth(); i++) {
                        for (int j = 0; j < screenHeight / bgImage.getHeight(); j++) {
                            offscreenGraphics.drawImage(bgImage, i * bgImage.getWidth(), j * bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The tile image and scratch graphics are released, but `bufferImage` is kept
                    // so step 6 can redraw the entry row from it.
                    bgImage = null;
                    offscreenGraphics = null;

                } catch (Exception ioe) {
                    System.out.println(ioe);
                }
                g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                // A bevelled box of three nested rectangles, each 1 px further in and 10 levels
                // lighter (127, 137, 147).
                for (int i = 0; i < 3; i++) {
                    g.setColor(127 + i * 10, 127 + i * 10, 127 + i * 10);
                    g.drawRect((screenWidth) / 2 - 40 + i, (screenHeight) / 2 - 8 + i, 85 - 2 * i, 28 - 2 * i);
                }

                g.setColor(0x000000);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("输入密码", screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.TOP);

                // Entry starts as four 'A's with the first character selected.
                passcode[0] = 'A';
                passcode[1] = 'A';
                passcode[2] = 'A';
                passcode[3] = 'A';
                cursor = 1;
                subState++;
                break;
            case 6: //enter passcode
                // The clip limits the background redraw to the entry row, which erases the old
                // characters before the new ones are drawn.
                g.setClip(screenWidth / 2 - 35, screenHeight / 2, 78, fontHeight);
                g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);


                g.setColor(0x0000ff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (cursor == 1) {
                    g.setColor(0xfe3f00);
                } else g.setColor(127, 127, 254);
                g.drawString(passcode[0] + "", screenWidth / 2 - 30, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                if (cursor == 2) {
                    g.setColor(0xfe3f00);
                } else g.setColor(127, 127, 254);
                g.drawString(passcode[1] + "", screenWidth / 2 - 15, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                if (cursor == 3) {
                    g.setColor(0xfe3f00);
                } else g.setColor(127, 127, 254);
                g.drawString(passcode[2] + "", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                if (cursor == 4) {
                    g.setColor(0xfe3f00);
                } else g.setColor(127, 127, 254);
                g.drawString(passcode[3] + "", screenWidth / 2 + 15, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                if (cursor == 5) {
                    g.setColor(0xfe3f00);
                } else g.setColor(127, 127, 254);
                g.drawString("OK", screenWidth / 2 + 30, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7://check passcode

                // `levelNo` is set to 1 first, so an entry that matches nothing starts a game at
                // level 1 through step 10.
                levelNo = 1;
                boolean found = false;
                // Compares the entry against each of the 20 four-character groups.
                for (int i = 0; i < 20; i++) {
                    found = true;
                    for (int j = 0; j < 4; j++) {
                        if (passcode[j] != passcodeTable[i * 4 + j]) found = false;
                    }
                    if (found == true) {
                        // Group 0 unlocks up to level 2, group 18 up to 20, and group 19 also
                        // gives 20.
                        if (i < 19) maxLevel = i + 2;
                        else maxLevel = 20;
                        break;
                    }

                }
                if (found == true) {
                    subState = 8;
                } else {
                    subState = 10;
                }
                break;
            case 8://select level
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                for (int i = 0; i < 3; i++) {
                    g.setColor(127 + i * 10, 127 + i * 10, 127 + i * 10);
                    g.drawRect((screenWidth) / 2 - 40 + i, (screenHeight) / 2 - 8 + i, 85 - 2 * i, 28 - 2 * i);
                }

                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("选关", screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.TOP);

                // The level selector starts at level 1 with the number selected.
                levelNo = 1;
                cursor = 1;
                subState++;
                break;
            case 9://select level 2
                g.setColor(0x000000);
                // The entry row is cleared to black each frame before its labels and values are
                // drawn.
                g.fillRect((screenWidth) / 2 - 35, (screenHeight) / 2, 78, fontHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("第", screenWidth / 2 - 30, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                g.drawString("关", screenWidth / 2 + 0, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                if (cursor == 1) {
                    g.setColor(0xfe3f00);
                } else g.setColor(0xffffff - 1);
                g.drawString(levelNo + "", screenWidth / 2 - 15, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                if (cursor == 2) {
                    g.setColor(0xfe3f00);
                } else g.setColor(0xffffff - 1);
                g.drawString("OK", screenWidth / 2 + 25, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 10://new game

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Starts the chosen level with 3 lives.
                lives = 3;
                setupLevel(levelNo);
                state = 3;//GAME
                subState = 1;
                showLevelTitle = true;
                break;
            //help
            case 11:

                try {
                    // The help picture is held in `bufferImage`.
                    bufferImage = Image.createImage("/help.png");
                } catch (Exception ioe) {
                    System.out.println(ioe);
                }

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                subState++;
                ticker.ticks = 0;
                // The back command gives the user a way out while help is shown.
                listener.showBackCommand();
                break;
            case 12:
                // Returns to the menu automatically after 10 ticks. `ticks` is set to 2 for the
                // same reason as in `keyPressed`.
                if (ticker.ticks >= 10) {
                    ticker.ticks = 2;
                    subState = 3;
                    listener.hideBackCommand();
                }
                break;
        }
    }


    private void paintGame(Graphics g) {

        // Level title phase: the board is not drawn until the fade has finished.
        if (showLevelTitle) {

            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(fadeLevel, fadeLevel, fadeLevel);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            g.drawString("第 " + levelNo + " 关", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);

            // From 0 the text reaches 240 in 15 frames, one more frame turns the fade around, and
            // 15 frames bring it back to 0. That is about 31 frames, roughly 2 seconds at 70 ms
            // each.
            if (fadingIn) {
                if (fadeLevel < 240) {
                    fadeLevel += 16;
                } else {
                    fadingIn = false;
                }
            } else {
                if (fadeLevel > 0) {
                    fadeLevel -= 16;
                } else {
                    showLevelTitle = false;
                }
            }
            return;
        }


        // In landscape the status panel goes to the right of the board, in portrait below it.
        boolean isXLayout = screenWidth > screenHeight;


        boolean done = false;

        // The static board is drawn once per level, not every frame.
        if (needRedraw) {
            done = false;
            g.setColor(0x3f3f3f);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Both loops step by 2 because each map tile covers a 2x2 block of cells. One
            // `tileSize` image is drawn per block at the block's top-left cell.
            for (int i = 0; i < boardHeight / halfTile; i += 2) {

                for (int j = 0; j < boardWidth / halfTile; j += 2) {

                    // Cell index is row times the grid stride (`boardWidth / halfTile`) plus
                    // column.
                    switch (grid[i * boardWidth / halfTile + j]) {
                        case 0:
                            g.drawImage(tileGrass, boardX + j * halfTile, boardY + i * halfTile, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            g.drawImage(tileRoad, boardX + j * halfTile, boardY + i * halfTile, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(tileWater, boardX + j * halfTile, boardY + i * halfTile, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(tileWall, boardX + j * halfTile, boardY + i * halfTile, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // Codes 4 to 7 draw `tileBig` only at the first such block in scan
                            // order, which is its top-left corner. `done` stops the other blocks
                            // it covers from drawing it again.
                            if (!done) {
                                g.drawImage(tileBig, boardX + j * halfTile, boardY + i * halfTile, Graphics.TOP | Graphics.LEFT);
                                done = true;
                            }
                            break;
                    }


                }

            }
            g.setColor(0x000000);
            // `bgImage` is the icon beside lives and `bufferImage` the icon beside remaining.
            if (isXLayout) {
                g.drawImage(bgImage, boardX + boardWidth + 2, boardY + 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImage, boardX + boardWidth + 2, boardY + boardHeight / 2, Graphics.TOP | Graphics.LEFT);

            } else {
                g.drawImage(bgImage, boardX + 2, boardY + boardHeight + 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImage, boardX + boardWidth / 2, boardY + boardHeight + 2, Graphics.TOP | Graphics.LEFT);
            }

            needRedraw = false;
        }


        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));

        // Every frame, the strips under the two icons are cleared and the current lives and
        // remaining counts are drawn.
        if (isXLayout) {
            g.setColor(0x3f3f3f);
            g.fillRect(boardX + boardWidth + 1, boardY + player.frameHeight + 3, screenWidth - boardX - boardWidth - 1, fontHeight);
            g.fillRect(boardX + boardWidth + 1, boardY + boardHeight / 2 + player.frameHeight + 2, screenWidth - boardX - boardWidth - 1, fontHeight);
            g.setColor(0xffffff - 1);
            g.drawString(" " + lives, boardX + boardWidth + 2, boardY + player.frameHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(" " + remaining, boardX + boardWidth + 2, boardY + boardHeight / 2 + player.frameHeight + 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x3f3f3f);
            g.fillRect(boardX + player.frameWidth + 3, boardY + boardHeight + 1, 20, screenHeight - boardY - boardHeight - 1);
            g.fillRect(boardX + boardWidth / 2 + player.frameWidth + 1, boardY + boardHeight + 1, 20, screenHeight - boardY - boardHeight - 1);
            g.setColor(0xffffff - 1);
            g.drawString(" " + lives, boardX + player.frameWidth + 2, boardY + boardHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(" " + remaining, boardX + boardWidth / 2 + player.frameWidth, boardY + boardHeight + 1, Graphics.TOP | Graphics.LEFT);
        }


        player.paint(g);

        for (int j = 0; j < tankCount; j++) {
            if (tankActive[j]) {
                tanks[j].paint(g);

                for (int i = 0; i < tankCount; i++) {
                    if (j != i) {
                        // An enemy touching another live enemy turns around. `(d ^ 7) & 3` maps 1
                        // to 2, 2 to 1 and 4 to 3, while 3 gives 0, which is replaced by 4. So
                        // left and right swap, and up and down swap.
                        if (tanks[i].alive && tanks[j].overlaps(tanks[i].posX, tanks[i].posY)) {
                            tanks[j].direction = (tanks[j].direction ^ 7) & 3;
                            if (tanks[j].direction == 0) tanks[j].direction = 4;
                        }
                    }
                }

                // Contact with the player counts only while the player's phase is 1. The enemy
                // turns around, and the player goes to phase 7, stops moving and gets delay 8.
                if (tanks[j].overlaps(player.posX, player.posY) && player.phase == 1) {
                    tanks[j].direction = (tanks[j].direction ^ 7) & 3;
                    if (tanks[j].direction == 0) tanks[j].direction = 4;
                    player.phase = 7;
                    player.moveState = player.moveState & 15;
                    player.delay = 8;

                }

                if (shots[0].active && (shots[0].intersects(tanks[j].posX, tanks[j].posY, tanks[j].width, tanks[j].height))) {
                    // The `exploding` check makes one shot destroy at most one tank: later
                    // overlaps while it explodes are ignored.
                    if (!shots[0].exploding) {
                        shots[0].explodeX = tanks[j].posX;
                        shots[0].explodeY = tanks[j].posY;
                        shots[0].exploding = true;
                        shots[0].explodeFrames = 8;
                        tankActive[j] = false;
                        tanks[j].alive = false;
                        // Reaching 0 sets `won`, which the end of this method turns into the end
                        // screen.
                        remaining--;
                        if (remaining == 0) {
                            won = true;
                        }

                        // Paints over the destroyed tank's box in the current colour.
                        g.fillRect(tanks[j].posX, tanks[j].posY, tanks[j].width, tanks[j].height);
                    }
                }
                /////////////////////////重新添加坦克/////////////////////////
            } else if (remaining >= tankCount) {
                switch (j) {
                    case 0:
                        // Spawn points are top centre, top left and top right, which match the
                        // columns `setupLevel` clears.
                        tanks[0].posX = boardX + boardWidth / 2 - tanks[0].width / 2;
                        tanks[0].posY = boardY + 2;
                        break;
                    case 1:
                        tanks[1].posX = boardX;
                        tanks[1].posY = boardY + 2;
                        break;
                    case 2:
                        tanks[2].posX = boardX + (boardWidth) - tanks[2].width;
                        tanks[2].posY = boardY + 2;

                        break;
                }
                tanks[j].alive = true;
                tankActive[j] = true;
                // If the spawn spot overlaps an active tank, the spawn is cancelled and tried
                // again on a later frame.
                for (int i = 0; i < tankCount; i++) {
                    if (tankActive[i]) {
                        if (j != i) {
                            if (tanks[i].overlaps(tanks[j].posX, tanks[j].posY)) {
                                tanks[j].alive = false;
                                tankActive[j] = false;
                            }
                        }
                    }
                }
            }

        }

        // Clearing player.hasFired here lets the player fire again once its shot has ended.
        if (shots[0].active) {
            shots[0].draw(g);
        } else {
            player.hasFired = false;
            shotActive[0] = false;
        }


        //////////////////飞弹计数///////////////
        for (int j = 1; j < shotCount; j++) {
            if (shotActive[j]) {
                shots[j].draw(g);
                // When an enemy shot ends, its slot is freed, and any tank whose `bulletSlot` is
                // that slot may fire again.
                if (!shots[j].active) {
                    shotActive[j] = false;

                    for (int i = 0; i < tankCount; i++) {
                        if (tanks[i].bulletSlot == j && tanks[i].hasFired) {
                            tanks[i].hasFired = false;
                        }
                    }
                }

                if (shotActive[0]) {
                    // An enemy shot meeting the player's shot removes both, but only while the
                    // player's phase is 1 and neither shot is exploding.
                    if (shots[j].intersects(shots[0].posX, shots[0].posY, shots[0].width, shots[0].height) && player.phase == 1) {
                        if (!shots[j].exploding && !shots[0].exploding) {
                            shots[j].active = false;
                            shots[0].active = false;
                            shotActive[0] = false;
                            shotActive[j] = false;
                            g.fillRect(shots[j].posX, shots[j].posY, shots[j].width, shots[j].height);
                            g.fillRect(shots[0].posX, shots[0].posY, shots[0].width, shots[0].height);

                        }
                    }
                }
                //PlayerTank////////////////////////////////

                if (shots[j].intersects(player.posX, player.posY, player.frameWidth, player.frameHeight) && player.phase == 1) {
                    if (!shots[j].exploding) {
                        shots[j].active = false;
                        shotActive[j] = false;
                        g.fillRect(shots[j].posX, shots[j].posY, shots[j].width, shots[j].height);
                        player.phase = 7;
                        player.moveState = player.moveState & 15;
                        player.delay = 8;

                    }


                }


            }
        }


        // Ends the battle and moves to the end screen. `needRedraw` is set so the next level draws
        // its board again.
        if (won || lost) {


            try {
                if (won) {
                    resultImage = Image.createImage("/win.png");
                }
                if (lost) {
                    resultImage = Image.createImage("/lose.png");
                }
            } catch (Exception ioe) {
                System.out.println(ioe);
            }

            // The reveal starts as a zero-size rectangle at the image's centre.
            animX = resultImage.getWidth() / 2;
            animY = resultImage.getHeight() / 2;
            animW = 0;
            animH = 0;
            subState = 1;//fade out
            needRedraw = true;
            state = 4; //END game
        }
    }


    private void paintEnd(Graphics g) {

        switch (subState) {
            case 1://fade out
                // The image is centred horizontally and placed a third of the way down. The clip
                // grows 4 px in each direction per frame, so a 120 px wide image is fully shown
                // after 15 frames.
                g.translate((screenWidth - resultImage.getWidth()) / 2, (screenHeight - resultImage.getHeight()) / 3);
                g.setClip(animX, animY, animW, animH);
                g.drawImage(resultImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (animW < resultImage.getWidth()) {
                    animX -= 4;
                    animY -= 4;
                    animW += 8;
                    animH += 8;
                } else {
                    ticker.ticks = 0;
                    subState++;
                }
                break;
            case 2://fade in
                // After 2 ticks, a win goes to the passcode display (step 3) and a loss straight
                // to the result text (step 4).
                if (ticker.ticks >= 2) {

                    if (won) {
                        subState = 3;
                    } else subState = 4;

                    resultImage = null;
                    try {
                        // Same tiled background as the passcode entry screen, built the same way.
                        bgImage = Image.createImage("/bg_t.png");
                        bufferImage = Image.createImage(screenWidth, screenHeight);
                        offscreenGraphics = bufferImage.getGraphics();
                        for (int i = 0; i < screenWidth / bgImage.getWidth(); i++) {
                            for (int j = 0; j < screenHeight / bgImage.getHeight(); j++) {
                                offscreenGraphics.drawImage(bgImage, i * bgImage.getWidth(), j * bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        bgImage = null;
                        offscreenGraphics = null;

                    } catch (Exception ioe) {
                        System.out.println(ioe);
                    }

                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            case 3://show next passcode

                System.out.println("level=" + levelNo);
                g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);


                // Winning level 20 shows the medal instead of a passcode.
                if (levelNo == 20) {
                    try {
                        titleImage = Image.createImage("/medal.png");
                    } catch (Exception ioe) {
                        System.out.println(ioe);
                    }
                    ticker.ticks = 0;
                    subState = 6;
                } else {
                    for (int i = 0; i < 3; i++) {
                        g.setColor(127 + i * 10, 127 + i * 10, 127 + i * 10);
                        g.drawRect((screenWidth) / 2 - 40 + i, (screenHeight) / 2 - 8 + i, 85 - 2 * i, 28 - 2 * i);
                    }

                    g.setColor(0x000000);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.drawString("你的密码", screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.TOP);

                    g.setColor(0xfe3f00);
                    // Shows group `levelNo - 1`. For example, after winning level 4 it shows table
                    // entries 12 to 15.
                    g.drawString(passcodeTable[(levelNo - 1) * 4 + 0] + "", screenWidth / 2 - 20, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(passcodeTable[(levelNo - 1) * 4 + 1] + "", screenWidth / 2 - 7, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(passcodeTable[(levelNo - 1) * 4 + 2] + "", screenWidth / 2 + 7, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(passcodeTable[(levelNo - 1) * 4 + 3] + "", screenWidth / 2 + 20, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

                    g.setColor(0x0000fe);
                    // This screen is redrawn every frame until a key press moves to step 4.
                    g.drawString("按任意键", screenWidth / 2, screenHeight / 4 * 3, Graphics.HCENTER | Graphics.TOP);

                    menuIndex = 1;
                }
                break;

            case 4: //fade in

                // Runs once: draws the background and the win or loss heading, then moves straight
                // to the menu step.
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                subState++;
                menuIndex = 1;

                g.setColor(0x000000);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                if (won) {
                    g.drawString("胜利!", screenWidth / 2, fontHeight, Graphics.HCENTER | Graphics.TOP);
                }
                if (lost) {
                    g.drawString("失败!", screenWidth / 2, fontHeight, Graphics.HCENTER | Graphics.TOP);
                }

                break;

            case 5: //menu for game

                // The menu is redrawn over the background every frame. Its first entry reads as
                // next level after a win and retry after a loss.
                switch (menuIndex) {
                    case 1:
                        g.setColor(0xfe3f00);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        if (won) {
                            g.drawString("下一关", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (lost) {
                            g.drawString("再战", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.setColor(0x00fefe);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("返回选择", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0x00fefe);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("退出", screenWidth / 2, screenHeight / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 2:
                        g.setColor(0x00fefe);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        if (won) {
                            g.drawString("下一关", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (lost) {
                            g.drawString("再战", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                        }

                        g.setColor(0xfe3f00);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("返回选择", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0x00fefe);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("退出", screenWidth / 2, screenHeight / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:

                        g.setColor(0x00fefe);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        if (won) {
                            g.drawString("下一关", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (lost) {
                            g.drawString("再战", screenWidth / 2, screenHeight / 2 - fontHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.setColor(0x00fefe);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("返回选择", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0xfe3f00);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("退出", screenWidth / 2, screenHeight / 2 + fontHeight, Graphics.HCENTER | Graphics.TOP);
                        break;
                }

                break;

            case 6://medal
                // The medal is held in `titleImage`. After 5 ticks the listener is asked to quit.
                g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, (screenHeight - titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString("战斗英雄!", screenWidth / 2, (screenHeight + titleImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                if (ticker.ticks >= 5) {
                    listener.quit();
                }
                break;
        }
    }

    /**
     * Reads the level's run-length data into the 52x52 map, then copies the board-sized window at
     * mapOffsetX, mapOffsetY into grid. Returns false if the resource is missing or a read fails.
     */
    private boolean loadMap(int level) {
        int count = 0;
        int k = 0;
        int b;
        // A fresh full 52x52 map is built on each call; only the cropped window reaches `grid`.
        int map[] = new int[MAX_COLUMNS * MAX_ROWS];

        try {

            // Each level reads its own resource, named by the level number.
            InputStream is = getClass().getResourceAsStream("/map_" + level + ".h");

            if (is == null) {
                System.out.println("Could not find the map for level " + level);
                return false;
            }
            // run-length pairs: count, tile; each tile fills a 2x2 block
            while ((b = is.read()) != -1) {

                // The count is one byte, 0 to 255, and a count of 0 writes nothing.
                count = b;
                b = is.read();


                for (int i = 0; i < count; i++) {
                    map[k] = b;

                    map[MAX_COLUMNS + k] = b;
                    map[k + 1] = b;
                    map[MAX_COLUMNS + k + 1] = b;
                    k = k + 2;
                    // Each tile writes two rows at once, so when k reaches the end of a row it
                    // jumps over the row already filled below it. For example, after 26 tiles k is
                    // 52 and becomes 104, the start of the third row. Data for more than 26 rows
                    // of 26 blocks would run k past the end of map.
                    if (k % MAX_COLUMNS == 0) k += MAX_COLUMNS;
                }

            }
            is.close();
        } catch (IOException e) {
            return false;
        }
        int gridIndex = 0;
        // rowStart is the map index where the current row of the crop window starts. Each row
        // copies boardWidth / halfTile cells into grid, which is packed with that width as its
        // row stride.
        int rowStart = mapOffsetY * MAX_COLUMNS + mapOffsetX;
        // Scans every map index and copies those inside the window's current row span. Example:
        // stride 24 with offsets 14 and 28 copies columns 14 to 37 of rows 28 to 51, which is 576
        // cells.
        for (int i = 0; i < MAX_COLUMNS * MAX_ROWS; i++) {
            if (i >= rowStart && i < rowStart + (boardWidth / halfTile)) {
                grid[gridIndex++] = map[i];
            } else if (i == rowStart + (boardWidth / halfTile)) {
                rowStart += MAX_COLUMNS;
                // At the end of a row, rowStart moves down one full map row. i equals the new
                // rowStart only when the window is all 52 columns wide; that cell is then the first
                // of the next row and is copied here.
                if (i == rowStart) {
                    grid[gridIndex++] = map[i];
                }
            }


        }

        return true;
    }


    void spawnShot(int slot, int moveState, int x, int y, int offset) {
        // A request for a slot whose shot is still active is ignored.
        if (shots[slot].active == false) {
            shotActive[slot] = true;
            shots[slot].active = true;
            shots[slot].direction = moveState & 15;

            // A facing of 0 fires upward.
            if (shots[slot].direction == 0) shots[slot].direction = 3;

            switch (shots[slot].direction) {
                case 1:
                    shots[slot].posY = y + offset;
                    shotFired = true;
                    // Leftward shots start at the tank's x, but never left of `boardX + 2`.
                    if (x > boardX + 2) shots[slot].posX = x;
                    else shots[slot].posX = boardX + 2;

                    break;
                case 2:
                    shots[slot].posY = y + offset;
                    shotFired = true;
                    // Rightward shots start 4 px right of the tank, or at 10 px inside the right
                    // edge when within 18 px of it. Example: `boardX` 24 and `boardWidth` 192 put
                    // the edge at 216, so x 100 starts at 104 and x 200 at 206.
                    if (x < boardX + (boardWidth) - 18) shots[slot].posX = x + 4;
                    else shots[slot].posX = boardX + (boardWidth) - 10;

                    break;
                case 3:
                    shots[slot].posX = x + offset;
                    shotFired = true;
                    // Upward shots start at the tank's y, but never above `boardY + 2`.
                    if (y > boardY + 2) shots[slot].posY = y;
                    else shots[slot].posY = boardY + 2;

                    break;
                case 4:
                    shots[slot].posX = x + offset;
                    shotFired = true;
                    // Downward shots are clamped like rightward ones, against the bottom edge.
                    if (y < boardY + (boardHeight) - 18) shots[slot].posY = y + 4;
                    else shots[slot].posY = boardY + (boardHeight) - 10;

                    break;
            }
        }
    }

    /**
     * Needs the screen size and the player's frame size. It is called before every switch into the
     * battle state.
     */
    void setupLevel(int level) {
        needRedraw = true;
        won = false;
        lost = false;
        tankCount = 3;
        shotCount = 3;

        // Level 1 has 6 enemies to destroy and level 20 has 63.
        remaining = 3 + level * 3;

        try {
            tilesImage = Image.createImage("/tiles.png");
            // tiles.png is 4 tiles wide and 2 tiles tall. Grass and road are on the top
            // row, water and wall below them, and the double-size tile fills the right half.
            tileSize = tilesImage.getWidth() / 4;
            tileHeight = tilesImage.getHeight() / 2;

            tileGrass = Image.createImage(tileSize, tileHeight);
            offscreenGraphics = tileGrass.getGraphics();
            offscreenGraphics.drawImage(tilesImage, -0 * tileSize, -0 * tileSize, Graphics.TOP | Graphics.LEFT);

            tileRoad = Image.createImage(tileSize, tileHeight);
            offscreenGraphics = tileRoad.getGraphics();
            offscreenGraphics.drawImage(tilesImage, -1 * tileSize, -0 * tileHeight, Graphics.TOP | Graphics.LEFT);

            tileWater = Image.createImage(tileSize, tileHeight);
            offscreenGraphics = tileWater.getGraphics();
            offscreenGraphics.drawImage(tilesImage, -0 * tileSize, -1 * tileHeight, Graphics.TOP | Graphics.LEFT);

            tileWall = Image.createImage(tileSize, tileHeight);
            offscreenGraphics = tileWall.getGraphics();
            offscreenGraphics.drawImage(tilesImage, -1 * tileSize, -1 * tileHeight, Graphics.TOP | Graphics.LEFT);

            tileBig = Image.createImage(tileSize * 2, tileHeight * 2);
            offscreenGraphics = tileBig.getGraphics();
            offscreenGraphics.drawImage(tilesImage, -2 * tileSize, -0 * tileHeight * 2, Graphics.TOP | Graphics.LEFT);


            // `tank.png` is held in `titleImage` only while the third of its four equal-width
            // frames is copied into `bgImage`. `tank_en.png` then goes through the same cut into
            // `bufferImage`.
            titleImage = Image.createImage("/tank.png");    //普通坦克

            bgImage = Image.createImage(titleImage.getWidth() / 4, titleImage.getHeight());
            offscreenGraphics = bgImage.getGraphics();
            offscreenGraphics.drawImage(titleImage, -titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);

            titleImage = Image.createImage("/tank_en.png");    //偏巨坦克
            bufferImage = Image.createImage(titleImage.getWidth() / 4, titleImage.getHeight());
            offscreenGraphics = bufferImage.getGraphics();
            offscreenGraphics.drawImage(titleImage, -titleImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics = null;
            titleImage = null;

        } catch (Exception ioe) {
            System.out.println(ioe);
        }

        halfTile = tileSize / 2;
        // Takes the shorter screen side, subtracts a two-tile margin and rounds down to an even
        // number of tiles. Example with 16 px tiles on 240x320: (240 - 32) / 32 = 6, giving 192.
        boardWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
        boardWidth = ((boardWidth - 2 * tileSize) / (2 * tileSize)) * (2 * tileSize);
        // The cap of 26 tiles equals 52 cells, the full map width.
        if (boardWidth > 13 * 2 * tileSize) boardWidth = 13 * 2 * tileSize;

        boardHeight = boardWidth;


        if (screenWidth > screenHeight) {

            // Landscape leaves room for the player frame's width beside the board, and portrait
            // leaves room for its height below.
            boardX = (screenWidth - boardWidth - player.frameWidth) / 2;
            boardY = (screenHeight - boardHeight) / 2;
        } else {
            boardX = (screenWidth - boardWidth) / 2;
            boardY = (screenHeight - boardHeight - player.frameHeight) / 2;
        }

        // The window is centred horizontally and aligned to the bottom of the map. With a 192 px
        // board and 8 px cells, this gives 14 and 28.
        mapOffsetX = (MAX_COLUMNS * halfTile - boardWidth) / 2 / halfTile;
        mapOffsetY = (MAX_ROWS * halfTile - boardHeight) / halfTile;

        // If the level's map cannot be read, level 1 is loaded instead.
        if (!loadMap(levelNo)) {
            levelNo = 1;
            loadMap(levelNo);
        }

        // All three enemies come back alive with no shot out, and every shot slot is emptied.
        for (int i = 0; i < tankCount; i++) {
            tankActive[i] = true;
            tanks[i].alive = true;
            tanks[i].hasFired = false;
        }
        for (int i = 0; i < shotCount; i++) {
            shotActive[i] = false;
            shots[i].active = false;
            shots[i].exploding = false;
        }
        // Starting positions are top centre, top left and top right, each 2 px inside the board.
        // Each tank gets a different `fireCooldown` (30, 50, 40).
        tanks[0].posX = boardX + (boardWidth - tanks[0].width) / 2;
        tanks[0].posY = boardY + 2;
        tanks[0].fireCooldown = 30;

        tanks[1].posX = boardX + 2;
        tanks[1].posY = boardY + 2;
        tanks[1].fireCooldown = 50;

        tanks[2].posX = boardX + (boardWidth) - tanks[2].width - 2;
        tanks[2].posY = boardY + 2;
        tanks[2].fireCooldown = 40;

        // clear the spawn areas in the top rows
        for (int i = 0; i < 4; i++) {
            // With a stride of 24, this zeroes columns 0-3, 10-13 and 20-23 of rows 0 to 3: a 2x2
            // tile area at each enemy start point.
            grid[0 + boardWidth / halfTile * i] = 0;
            grid[1 + boardWidth / halfTile * i] = 0;
            grid[2 + boardWidth / halfTile * i] = 0;
            grid[3 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile - 1) / 2 - 1 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile - 1) / 2 - 0 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile - 1) / 2 + 1 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile - 1) / 2 + 2 + boardWidth / halfTile * i] = 0;

            grid[(boardWidth / halfTile) - 1 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile) - 2 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile) - 3 + boardWidth / halfTile * i] = 0;
            grid[(boardWidth / halfTile) - 4 + boardWidth / halfTile * i] = 0;

        }

        // An extra life is given on levels 3, 6, 9 and so on, including when such a level is
        // retried.
        if (levelNo % 3 == 0) {
            lives++;
        }

        // The player starts on the bottom row, left of the board's centre, facing up and not
        // moving.
        player.posX = boardX + boardWidth / 2 - (tileSize * 2 + 2) - player.frameWidth - 2;
        player.posY = boardY + boardHeight - player.frameHeight - 2;
        player.phase = 0;
        player.delay = 40;
        player.moveState = 3;
        player.hasFired = false;

        // Each level opens with the level-number fade, starting from black.
        showLevelTitle = true;
        fadeLevel = 0;
        fadingIn = true;

    }

    /**
     * Stops the game loop thread.
     */
    void stopThread() {

        // `run` exits at its next loop check. A wait already in progress finishes first, so the
        // loop ends within one frame.
        thread = null;

    }


    /**
     * Returns whether the game is suspended.
     */
    boolean isSuspended() {

        return suspended;
    }

    /**
     * Marks the game as suspended.
     */
    void suspend() {
        if (!suspended) {

            suspended = true;

        }
    }

    /**
     * Resumes a suspended game, or starts the game loop thread.
     */
    void resume() {

        // A suspended game only clears the flag and forces a full board redraw. Otherwise a new
        // loop thread starts, and any older loop stops because `thread` no longer refers to it.
        if (suspended) {

            suspended = false;
            needRedraw = true;
        } else {
            needRedraw = true;
            thread = new Thread(this);
            thread.start();
        }

    }


    void onLoaded() {
    }
}
