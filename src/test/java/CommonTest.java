/*
 * Checks the fixed-point SIN and COS, where 256 is 1, across quadrants and wrapped angles, and the
 * ranges of both random helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point sine the shooter's aim and the figures' paths rest on, and the random ranges. */
public class CommonTest
{
    @Test
    public void sineAndCosineInAllQuadrantsAndPastAFullTurn()
    {
        assertEquals(0, Common.SIN(0));
        assertEquals(256, Common.SIN(90));
        // 135 folds to 45 degrees: sin 45 * 256 is about 181.02, rounded to 181.
        assertEquals(181, Common.SIN(135));
        assertEquals(-256, Common.SIN(270));
        assertEquals(-128, Common.SIN(330));
        assertEquals(Common.SIN(30), Common.SIN(390));
        // -30 normalises to (-30 + 360) % 360 = 330, so both read -SIN_TABLE[30].
        assertEquals(Common.SIN(330), Common.SIN(-30));
        assertEquals(Common.SIN(100000L + 45), Common.SIN(100000L % 360 + 45));
        assertEquals(-256, Common.COS(180));
        // COS(60) is SIN(150), which folds to 30 and gives 128.
        assertEquals(128, Common.COS(60));
    }

    @Test
    public void randomNumbersStayInTheirRanges()
    {
        for (int i = 0; i < 2000; i++)
        {
            int u = Common.getRandomUInt(3);
            assertTrue(u >= 0 && u < 3);
            int s = Common.getRandomInt(4);
            assertTrue(s > -4 && s < 4);
        }
    }
}
