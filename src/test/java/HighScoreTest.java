import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 12: a name typed by keypad multi-tap and by touch on the letter strip (VKey) is stored with the score
 * in the arcade table, and the High score screen reads it back from the record store.
 */
public class HighScoreTest
{
    @Test
    public void nameByMultiTapAndLetterStripStandsInTheArcadeTableReadFromTheRecordStore() throws Exception
    {
        GameDriver.startToMenu();
        final Level level = GameDriver.playNewArcadeGame();
        // A 2/3 checkerboard with a shooter of 0 pops nothing and ends the game.
        level.player.iScore = 500;
        for (int r = 0; r < level.perls.iTotalLines; r++)
            for (int c = 0; c < level.perls.iPerlsInLine; c++)
                level.perls.iaPerls[r][c] = (r + c) % 2 == 0 ? 2 : 3;
        level.player.perlType = 0;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_ARCADE_OVER);
        // Read after the game is over, with the leading space that entry() puts between name and
        // score.
        String score = " " + level.player.iScore;
        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_ARCADE_TOPSCORE);

        // a letter typed and deleted: the same key at once types a new letter
        GameDriver.press('2');
        Thread.sleep(700);
        GameDriver.press(GameDriver.FN2);
        // multi-tap: 2 2 2 = C; a pause; 2 = A; a pause; 2 2 = B
        GameDriver.press('2'); GameDriver.press('2'); GameDriver.press('2');
        Thread.sleep(700);
        GameDriver.press('2');
        Thread.sleep(700);
        GameDriver.press('2'); GameDriver.press('2');
        // a tap on the name box only selects it
        Thread.sleep(700);
        GameDriver.tap(Defines.WIDTH / 2, WholeGame.scorePosting.editNameBoxY + 2);

        // the letter strip: the right arrow scrolls it by one letter, a tap on its middle enters that letter
        int y = VKey.getPosKeyboard();
        final String first = VKey.getString();
        // A tap 10 pixels from the right edge hits the right arrow.
        GameDriver.tap(Defines.WIDTH - 10, y);
        // The strip must show a new letter and have all keys released before the next tap.
        GameDriver.waitFor("the strip to scroll", () -> !VKey.getString().equals(first) && VKey.allKeysReleased);
        String letter = VKey.getString();
        // One letter on: 'A' becomes 'B'.
        assertEquals(first.charAt(0) + 1, letter.charAt(0));
        GameDriver.tap(Defines.WIDTH / 2, y);

        // the eighth letter by multi-tap (7 7 7 = R), then 0 at once: with eight letters it takes the last place
        for (int i = 0; i < 3; i++)
        {
            Thread.sleep(700);
            GameDriver.press('7');
        }
        Thread.sleep(700);
        GameDriver.press('7'); GameDriver.press('7'); GameDriver.press('7');
        GameDriver.press('0');

        GameDriver.press(GameDriver.FN1); // stores the name: the table shows
        GameDriver.waitFor("the table", () -> WholeGame.scorePosting.mode == GameDef.MODE_SHOW_SCORES);
        // The expected name is CAB, the strip letter, PPP, and the 0 in eighth place.
        String name = "CAB" + letter + "PPP0";
        assertEquals(name + score, entry(WholeGame.scorePosting));

        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        GameDriver.choose(WholeGame.MI_HIGHSCORE);
        GameDriver.waitMode(GameDef.MODE_HIGHSCORE);
        // The High score screen reads the entry back from the record store, so it must match what
        // was shown before.
        assertEquals(name + score, entry(WholeGame.scorePosting));
    }

    /** The arcade table's first local entry, as "name score". */
    private static String entry(ScorePosting sp) throws Exception
    {
        // Table 0 is the arcade table.
        assertEquals(0, sp.activeTable);
        String[][] names = (String[][]) field("tableName").get(sp);
        int[][] scores = (int[][]) field("tableScore").get(sp);
        boolean[][] local = (boolean[][]) field("tableIsLocal").get(sp);
        // The first of nine rows marked local; null when none is.
        for (int i = 0; i < 9; i++)
            if (local[0][i])
                return names[0][i] + " " + scores[0][i];
        return null;
    }

    private static Field field(String name) throws Exception
    {
        // getDeclaredField with setAccessible reads the field whatever its access.
        Field f = ScorePosting.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
