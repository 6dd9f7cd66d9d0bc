/*
 * Checks the rules under the jobs, each test starting a fresh game through Phone. It covers the
 * code ring and cursor, which levels each code in the private passcodeTable unlocks, how
 * setupLevel fills the grid, where shots end, the result menu and the layout. Most tests set
 * canvas fields such as passcode, subState, remaining or lost directly and let the running loop
 * act on them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules that the jobs rest on: codes, maps, shots, the end menu and the layout.
 */
public class RulesTest {

    @Test
    public void codeCharactersRunInARingAndTheCursorWraps() {
        TankGameCanvas s = Phone.menu();
        Phone.tap(Canvas.DOWN, Canvas.FIRE);
        Phone.waitFor("the code screen", () -> s.subState == 6);
        // The pairs follow RING order: A to B, Z to a, z to 0, and 9 wrapping back to A.
        char[][] steps = {
                // from, DOWN gives, UP gives back
                {'A', 'B'}, {'Z', 'a'}, {'z', '0'}, {'9', 'A'},
        };
        for (char[] step : steps) {
            s.passcode[0] = step[0];
            Phone.tap(Canvas.DOWN);
            Phone.waitFor(step[0] + " down", () -> s.passcode[0] == step[1]);
            Phone.tap(Canvas.UP);
            Phone.waitFor(step[1] + " up", () -> s.passcode[0] == step[0]);
        }
        // The cursor starts on character 1; LEFT from there wraps to OK, which is 5.
        Phone.tap(Canvas.LEFT);
        Phone.waitFor("wrap to OK", () -> s.cursor == 5);
        // DOWN on OK leaves the code alone, and RIGHT from 5 wraps to 1.
        Phone.tap(Canvas.DOWN, Canvas.RIGHT);
        Phone.waitFor("wrap to the first character", () -> s.cursor == 1);
        assertArrayEquals("9AAA".toCharArray(), s.passcode);
    }

    @Test
    public void codeNUnlocksTheLevelsUpToNPlusTwo() {
        TankGameCanvas s = Phone.menu();
        char[] table = (char[]) Phone.get(s, "passcodeTable");
        Phone.tap(Canvas.DOWN, Canvas.FIRE);
        Phone.waitFor("the code screen", () -> s.subState == 6);
        for (int i = 0; i < 20; i++) {
            // Each code takes four chars of the table; setting subState 7 leads the loop to check
            // it and reach level select at 9.
            System.arraycopy(table, i * 4, s.passcode, 0, 4);
            s.subState = 7;
            Phone.waitFor("level select", () -> s.subState == 9);
            // Code 0 unlocks up to 2, code 18 up to 20, and code 19 is capped: min(21, 20) is 20.
            assertEquals("code " + i, Math.min(i + 2, 20), s.maxLevel);
        }
    }

    @Test
    public void mapsFillTheBoardWindowAndAMissingOneFallsBackToLevelOne() {
        TankGameCanvas s = Phone.menu();
        s.setupLevel(1);
        assertEquals(18, s.mapOffsetX);
        assertEquals(36, s.mapOffsetY);
        int cells = s.boardWidth / s.halfTile;
        // map_1: the base, its 2x2 blocks 4 5 / 6 7 at the bottom centre, bricks above the start
        int[] base = {4, 4, 5, 5, 4, 4, 5, 5, 6, 6, 7, 7, 6, 6, 7, 7};
        // i = 0 checks row 12, column 6, and i = 15 checks row 15, column 9, the corners of the
        // 4x4 base area.
        for (int i = 0; i < 16; i++) assertEquals(base[i], s.grid[(12 + i / 4) * cells + 6 + i % 4]);
        assertEquals(1, s.grid[4 * cells]);
        assertEquals(0, s.grid[4 * cells + 4]);
        int[] level1 = s.grid.clone();

        // levelNo is set beside each setupLevel call, since setupLevel can change it, as level 21
        // shows.
        s.levelNo = 2;
        s.setupLevel(2);
        assertEquals(2, s.grid[4 * cells + 8]);
        s.levelNo = 20;
        s.setupLevel(20);
        assertEquals(20, s.levelNo);
        assertEquals(2, s.grid[8 * cells + 14]);

        // Level 21 has no map, so setupLevel goes back to level 1, both in levelNo and in the
        // grid.
        s.levelNo = 21;
        s.setupLevel(21);
        assertEquals(1, s.levelNo);
        assertArrayEquals(level1, s.grid);
    }

    @Test
    public void aShotAtTheBoardEdgeExplodesThere() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 0;
        // Slot 0 of shots is the player's; slot 1 belongs to enemy 0.
        Bullet shot = Phone.shots(s)[0];
        int[] grid = s.grid.clone();
        // LEFT faces the tank toward the left edge, and the shot explodes at boardX without
        // changing any cell.
        Phone.tap(Canvas.LEFT, Canvas.FIRE);
        Phone.waitFor("the explosion at the left edge", () -> shot.exploding && shot.explodeX == s.boardX);
        Phone.waitFor("the shot to end", () -> !shot.active);
        assertArrayEquals(grid, s.grid);
        assertFalse(s.lost);
    }

    @Test
    public void aShotInTheFirstColumnExplodesAtTheTopEdge() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 1;
        Phone.holdFire(s);
        EnemyTank e = Phone.tanks(s)[0];
        Bullet shot = Phone.shots(s)[1];
        // at the left edge, where slot 1 refills, facing up
        Phone.place(e, s.boardX, s.boardY + 10, 3, 0);
        Phone.fire(e);
        Phone.waitFor("the explosion at the top edge", () -> shot.exploding && shot.explodeY == s.boardY);
        Phone.waitFor("the shot to end", () -> !shot.active);
    }

    @Test
    public void aDestroyedEnemyThatIsNotReplacedBlocksNoOne() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 2;
        Phone.holdFire(s);
        PlayerTank p = Phone.player(s);
        EnemyTank[] e = Phone.tanks(s);
        Phone.place(e[1], s.boardX + s.boardWidth - 18, s.boardY + 2, 4, 0);
        // With 2 remaining and both on the board, the hit leaves 1 remaining, the other tank, so
        // slot 0 stays empty.
        s.remaining = 2; // too few left to refill the slot
        Phone.place(e[0], p.posX, p.posY - 24, 3, 0);
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("a hit", () -> s.remaining == 1);
        assertFalse(s.tankActive[0]);

        // the other enemy drives down over the spot where it died
        Phone.place(e[1], e[0].posX, e[0].posY - 17, 4, 1);
        Phone.waitFor("the other enemy to cross the spot", () -> e[1].posY >= e[0].posY - 7);
    }

    @Test
    public void aShotIntoTheBaseLosesTheLevel() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 0;
        // From the start square, RIGHT then FIRE sends the shot into the base: the level is lost
        // with all 3 lives.
        Phone.tap(Canvas.RIGHT, Canvas.FIRE);
        Phone.waitFor("the level lost", () -> s.state == 4);
        assertTrue(s.lost);
        assertEquals(3, s.lives);
    }

    @Test
    public void aPlayerShotAndAnEnemyShotThatMeetCancel() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 1;
        Phone.holdFire(s);
        PlayerTank p = Phone.player(s);
        EnemyTank e = Phone.tanks(s)[0];
        Bullet[] shots = Phone.shots(s);
        Phone.waitFor("the shield to end", () -> p.phase == 1);
        Phone.place(e, p.posX, p.posY - 46, 4, 0);
        Phone.fire(e);
        Phone.waitFor("the enemy shot", () -> shots[1].active);
        // Fire is held again, since Phone.fire cleared the cooldown; only one enemy shot then
        // meets the player's.
        Phone.holdFire(s);
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("both shots to end", () -> !shots[0].active && !shots[1].active);
        assertEquals(1, p.phase);
        assertEquals(3, s.lives);
        assertEquals(6, s.remaining);
        assertTrue(s.tankActive[0]);
    }

    @Test
    public void theResultMenuGoesBackToTheTitleOrQuits() {
        TankGameCanvas s = Phone.newGame();
        s.lost = true;
        Phone.waitFor("the result menu", () -> s.state == 4 && s.subState == 5);
        Phone.tap(Canvas.DOWN, Canvas.FIRE);
        Phone.waitFor("the title", () -> s.state == 2);
        Phone.waitFor("the menu", () -> s.subState == 3);

        icTank m = (icTank) MIDletBridge.getCurrentMIDlet();
        Phone.tap(Canvas.FIRE);
        Phone.waitFor("a new game", () -> s.state == 3);
        s.lost = true;
        Phone.waitFor("the result menu", () -> s.state == 4 && s.subState == 5);
        // UP from the first entry wraps to the entry that quits the game.
        Phone.tap(Canvas.UP, Canvas.FIRE);
        Phone.waitFor("the game to quit", () -> Phone.ended(m));
    }

    @Test
    public void theBoardAndTheCountsUnderItFitTheScreen() {
        TankGameCanvas s = Phone.newGame();
        s.tankCount = 0;
        // 176x176: 4 blocks of 32 pixels, centred, with a tank's height left under the board
        assertEquals(128, s.boardWidth);
        assertEquals(128, s.boardHeight);
        // (176 - 128) / 2 = 24 centres the board; the row of counts sits at y = 16 + 128 + 2 + 8 =
        // 154.
        assertEquals(24, s.boardX);
        assertEquals(16, s.boardY);
        int hud = s.boardY + s.boardHeight + 2 + 8;
        assertEquals(0x3f3f3f, Phone.pixel(2, 2));
        assertEquals(0x30c030, Phone.pixel(s.boardX + 2 + 8, hud));
        assertEquals(0xc03030, Phone.pixel(s.boardX + s.boardWidth / 2 + 8, hud));
        // x = 24 + 48 + 16 = 88 and y = 16 + 96 + 16 = 128 fall inside the base's blocks.
        assertEquals(0xe0c020, Phone.pixel(s.boardX + 6 * 8 + 16, s.boardY + 12 * 8 + 16));
    }
}
