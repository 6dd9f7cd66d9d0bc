/*
 * Drives the game end to end in the emulator, one test per job. Each test starts a fresh MIDlet
 * through Phone, presses keys or soft keys, or writes canvas fields directly to skip ahead. It
 * then polls the canvas's state, subState, lives, remaining and menuIndex until the expected
 * values appear. The game thread updates those fields while the test thread waits, so most checks
 * follow a waitFor rather than the key press itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, through the MIDlet running in MicroEmulator.
 */
public class JobsTest {

    @Test
    public void startPlaysTheIntroThenTheTitleAndTheMenu() {
        TankGameCanvas s = Phone.start();
        // Records each intro subState seen while state is 1; polling every 5 ms samples the steps,
        // so each step need only be seen once.
        BitSet seen = new BitSet();
        Phone.waitFor("the end of the intro", () -> {
            if (s.state == 1) seen.set(s.subState);
            return s.state == 2;
        });
        // logo, "敌人坦克来了...", big tank, small tank, "我们迎战!", curtain
        for (int sub = 2; sub <= 10; sub++) assertTrue("intro step " + sub, seen.get(sub));
        // The menu is ready once subState is 3 and the ticker has passed 2; menuIndex then sits on
        // the first entry.
        Phone.waitFor("the menu", () -> s.subState == 3 && s.ticker.ticks > 2);
        assertEquals(1, s.menuIndex);
        assertNull(Phone.softKey("跳过"));
    }

    @Test
    public void skipJumpsFromTheIntroToTheTitle() {
        TankGameCanvas s = Phone.start();
        Phone.skip(s);
        BitSet seen = new BitSet();
        Phone.waitFor("the menu", () -> {
            if (s.state == 1) seen.set(s.subState);
            return s.state == 2 && s.subState == 3;
        });
        // nextSetBit(5) is -1 only if no intro subState of 5 or more was seen after skipping at
        // subState 4.
        assertEquals("intro steps after the smile", -1, seen.nextSetBit(5));
        assertNull(Phone.softKey("跳过"));
    }

    @Test
    public void menuHighlightMovesAndWraps() {
        TankGameCanvas s = Phone.menu();
        // Entries run 1 to 3: UP from 1 wraps to 3 and DOWN from 3 back to 1, while RIGHT and LEFT
        // step like DOWN and UP.
        Phone.tap(Canvas.UP);
        Phone.waitFor("wrap to 帮助", () -> s.menuIndex == 3);
        Phone.tap(Canvas.DOWN);
        Phone.waitFor("wrap to 新游戏", () -> s.menuIndex == 1);
        Phone.tap(Canvas.RIGHT);
        Phone.waitFor("继续", () -> s.menuIndex == 2);
        Phone.tap(Canvas.LEFT);
        Phone.waitFor("新游戏", () -> s.menuIndex == 1);
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("a new game", () -> s.state == 3 && s.levelNo == 1);
    }

    @Test
    public void helpShowsAndReturnsToTheMenu() {
        TankGameCanvas s = Phone.menu();
        Phone.tap(Canvas.UP, Canvas.FIRE);
        Phone.waitFor("help", () -> s.subState == 12);
        Phone.soft("返回");
        // Phone.soft runs the command on this thread, so subState is already back to 3 with no
        // wait.
        assertEquals(3, s.subState);
        assertNull(Phone.softKey("返回"));

        Phone.tap(Canvas.FIRE);
        Phone.waitFor("help again", () -> s.subState == 12);
        Phone.tap(Canvas.FIRE, Canvas.DOWN); // DOWN moves the highlight only once back in the menu
        Phone.waitFor("the menu after FIRE", () -> s.subState == 3 && s.menuIndex == 1);
        assertNull(Phone.softKey("返回"));

        Phone.tap(Canvas.UP, Canvas.FIRE);
        Phone.waitFor("help a third time", () -> s.subState == 12);
        // No key is pressed here: help returns on its own, inside waitFor's 30-second limit.
        Phone.waitFor("the menu after 10 seconds", () -> s.subState == 3);
        assertNull(Phone.softKey("返回"));
    }

    @Test
    public void newGameMovesTheTankIntoWallsAndShootsABrick() {
        TankGameCanvas s = Phone.newGame();
        assertEquals(1, s.levelNo);
        assertEquals(3, s.lives);
        assertEquals(6, s.remaining);
        s.tankCount = 0; // the board to ourselves
        PlayerTank p = Phone.player(s);
        // grid is row-major with cells entries per row, so grid[5 * cells + 2] is cell row 5,
        // column 2, the brick above the stopped tank.
        int cells = s.boardWidth / s.halfTile;

        // the bricks of map_1 stand in the tank's column, in cell rows 4 and 5
        Phone.press(Canvas.UP);
        Phone.waitFor("the tank to reach the bricks", () -> p.posY == s.boardY + 6 * s.halfTile);
        // Holding UP for two more ticker beats shows that the brick keeps the tank there.
        Phone.waitASecond(s);
        Phone.release(Canvas.UP);
        assertEquals(s.boardY + 6 * s.halfTile, p.posY);
        assertEquals(1, s.grid[5 * cells + 2]);

        Phone.tap(Canvas.FIRE);
        Phone.waitFor("the brick to go", () -> s.grid[5 * cells + 2] == 0);
        Phone.waitFor("the shot to end", () -> !p.hasFired);

        Phone.press(Canvas.LEFT);
        Phone.waitFor("the board edge", () -> p.posX == s.boardX + 1);
        Phone.waitASecond(s);
        Phone.release(Canvas.LEFT);
        assertEquals(s.boardX + 1, p.posX);
    }

    @Test
    public void enemiesCostLivesAndTheLastLifeLosesTheLevel() {
        TankGameCanvas s = Phone.newGame();
        // One enemy slot only; holdFire sets its fireCooldown high, so its only shots come from
        // Phone.fire.
        s.tankCount = 1;
        Phone.holdFire(s); // until it stands beside the player
        PlayerTank p = Phone.player(s);
        EnemyTank e = Phone.tanks(s)[0];

        // an enemy above the player, facing it: its shot or its body hits
        Phone.waitFor("the shield to end", () -> p.phase == 1);
        int x = p.posX;
        // Direction 4 is down at speed 1, 18 pixels above the player at the same posX.
        Phone.place(e, p.posX, p.posY - 18, 4, 1);
        Phone.fire(e);
        Phone.waitFor("a life lost and the shield back", () -> s.lives == 2 && p.phase == 0);
        assertEquals("back on the start square", x, p.posX);
        assertFalse(s.lost);

        // With one life, the next hit ends the level instead of taking a life: lives stay 1 and
        // lost turns true.
        s.lives = 1;
        Phone.waitFor("the new shield to end", () -> p.phase == 1);
        Phone.place(e, p.posX + 18, p.posY, 1, 1); // now from the right, between it and the base
        Phone.fire(e);
        Phone.waitFor("the level lost", () -> s.state == 4);
        assertTrue(s.lost);
        assertEquals(1, s.lives);
    }

    @Test
    public void winningShowsTheCodeAndNextLevelKeepsTheLives() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 1;
        Phone.holdFire(s);
        PlayerTank p = Phone.player(s);
        EnemyTank e = Phone.tanks(s)[0];

        Phone.place(e, p.posX, p.posY - 24, 3, 0); // still, in front of the player's gun
        Phone.tap(Canvas.FIRE);
        // remaining goes from 6 to 5, and slot 0 is then filled again.
        Phone.waitFor("a hit", () -> s.remaining == 5);
        Phone.waitFor("the empty slot to refill", () -> s.tankActive[0]);

        // Shortcuts to the end of level 2: two lives and one enemy left, so the next hit wins.
        s.levelNo = 2;
        s.lives = 2;
        s.remaining = 1;
        Phone.waitFor("the shot to end", () -> !p.hasFired);
        Phone.place(e, p.posX, p.posY - 24, 3, 0); // still, in front of the player's gun
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("the win", () -> s.state == 4);
        assertTrue(s.won);
        assertEquals(0, s.remaining);
        assertFalse(s.tankActive[0]);
        Phone.waitFor("the code screen", () -> s.subState == 3);

        Phone.tap(Canvas.LEFT);
        Phone.waitFor("the result menu", () -> s.subState == 5);
        assertEquals(1, s.menuIndex);
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("the next level", () -> s.state == 3);
        // Level 3 starts with 12 enemies, after 6 on level 1 and 9 on level 2: three more per
        // level.
        assertEquals(3, s.levelNo);
        assertEquals(3, s.lives); // 2 kept, +1 on level 3
        assertEquals(12, s.remaining);
    }

    @Test
    public void losingOffersARetryWithThreeLives() {
        TankGameCanvas s = Phone.newGame();
        s.lives = 1;
        s.lost = true;
        Phone.waitFor("the result menu", () -> s.state == 4 && s.subState == 5);
        // FIRE on the first entry retries level 1 with lives back at 3 and lost cleared.
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("the retry", () -> s.state == 3);
        assertEquals(1, s.levelNo);
        assertEquals(3, s.lives);
        assertFalse(s.lost);
        Phone.waitForBoard(s);
    }

    @Test
    public void continueTakesACodeThenALevel() {
        TankGameCanvas s = Phone.menu();
        Phone.tap(Canvas.DOWN, Canvas.FIRE);
        Phone.waitFor("the code screen", () -> s.subState == 6);
        type("aFg2"); // the code for level 2
        Phone.tap(Canvas.FIRE);
        // The first FIRE moves the cursor from the fourth character to OK, cursor 5; the second
        // confirms.
        Phone.waitFor("OK", () -> s.cursor == 5);
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("level select", () -> s.subState == 9);
        // The choice starts at level 1, and UP and DOWN wrap within 1 to maxLevel.
        assertEquals(2, s.maxLevel);
        assertEquals(1, s.levelNo);
        Phone.tap(Canvas.UP);
        Phone.waitFor("wrap to the last level", () -> s.levelNo == 2);
        Phone.tap(Canvas.DOWN);
        Phone.waitFor("wrap to level 1", () -> s.levelNo == 1);
        Phone.tap(Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
        Phone.waitFor("level 2", () -> s.state == 3);
        assertEquals(2, s.levelNo);
        assertEquals(9, s.remaining);

        TankGameCanvas t = Phone.menu();
        Phone.tap(Canvas.DOWN, Canvas.FIRE);
        Phone.waitFor("the code screen", () -> t.subState == 6);
        type("aFg3");
        // With aFg3 the same two FIREs lead to a new game at level 1, not to level select.
        Phone.tap(Canvas.FIRE, Canvas.FIRE);
        Phone.waitFor("a new game", () -> t.state == 3);
        assertEquals(1, t.levelNo);
    }

    /**
     * The order the code characters cycle in: DOWN steps one forward, so a character's index is
     * its count of DOWN taps from 'A'.
     */
    private static final String RING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Types a code on the code screen, from "AAAA", with DOWN and RIGHT. */
    private static void type(String code) {
        TankGameCanvas s = icTank.screen;
        for (int i = 0; i < 4; i++) {
            // For example 'g' is at index 32, so it takes 32 DOWN taps.
            for (int n = RING.indexOf(code.charAt(i)); n > 0; n--) Phone.tap(Canvas.DOWN);
            // There is no RIGHT after the fourth character, so the cursor stays there for the
            // caller's FIRE.
            if (i < 3) Phone.tap(Canvas.RIGHT);
        }
        Phone.waitFor("the code", () -> new String(s.passcode).equals(code));
    }

    @Test
    public void winningTheLastLevelShowsTheMedalAndQuits() {
        TankGameCanvas s = Phone.newGame();
        icTank m = (icTank) MIDletBridge.getCurrentMIDlet();
        // Winning level 20 leads to the medal at state 4, subState 6.
        s.levelNo = 20;
        s.won = true;
        Phone.waitFor("the medal", () -> s.state == 4 && s.subState == 6);
        Phone.waitFor("medal.png", () -> Phone.pixel(88, 88) == 0xffd700);
        Phone.waitFor("the game to quit", () -> Phone.ended(m));
    }

    @Test
    public void exitEndsTheGame() {
        TankGameCanvas s = Phone.newGame();
        icTank m = (icTank) MIDletBridge.getCurrentMIDlet();
        Phone.soft("退出");
        Phone.waitFor("the game to end", () -> Phone.ended(m));
        assertNull(s.thread);
    }

    @Test
    public void pauseAndResumeGoOnAndRedrawTheBoard() throws Exception {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 0;
        // Kept to check that resuming reuses this game thread instead of starting another.
        Thread loop = s.thread;
        Phone.midlet().pauseApp();
        assertTrue(s.suspended);
        Phone.cover(); // another program draws on the screen meanwhile
        Phone.midlet().startApp();
        assertFalse(s.suspended);
        assertSame(loop, s.thread);
        // The board pixel must come back after the white cover, so resuming has to repaint the
        // board.
        Phone.waitFor("the board drawn again", () -> Phone.pixel(s.boardX + 4, s.boardY + 36) == 0x8c5a2b);

        PlayerTank p = Phone.player(s);
        int y = p.posY;
        Phone.press(Canvas.UP);
        Phone.waitFor("the tank to move", () -> p.posY < y);
        Phone.release(Canvas.UP);
    }
}
