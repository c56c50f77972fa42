/*
 * Exercises the Arrays helpers on int arrays where GameDef.INT_NULL marks a free slot. Adding
 * fills the first free slot and returns its index, or -1 when full. Counting and logical indexing
 * skip holes, and saving then loading keeps holes in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules of the INT_NULL-holed int arrays that Perls' groups and Level's figures rest on. */
public class ArraysTest
{
    @Test
    public void usedSlotsAreCountedAndIndexedAcrossHoles()
    {
        int[] a = new int[5];
        Arrays.resetIntsArray(a);
        assertEquals(0, Arrays.addIntToArray(a, 7));
        assertEquals(1, Arrays.addIntToArray(a, 8));
        assertEquals(2, Arrays.addIntToArray(a, 9));
        Arrays.removeIntFromArray(a, 7);

        // the hole is skipped when counting and indexing, and reused first by the next add
        assertEquals(2, Arrays.intsInArray(a));
        assertEquals(8, Arrays.intInArray(a, 0));
        assertEquals(9, Arrays.intInArray(a, 1));
        // Logical index 0 is the first used slot, which after the removal is a[1], so the write
        // lands there.
        Arrays.changeIntInArray(a, 0, 508);
        assertEquals(508, a[1]);
        assertEquals(0, Arrays.addIntToArray(a, 3));
        assertFalse(Arrays.arrayContainsInt(a, 7));
    }

    @Test
    public void uniqueAddsKeepOneOfEachAndAFullArrayRefusesMore()
    {
        int[] a = new int[3];
        Arrays.resetIntsArray(a);
        int[] from = {4, GameDef.INT_NULL, 4, 5};
        // From {4, hole, 4, 5} only 4 and 5 go in, and the later unique add of 5 finds it already
        // present, leaving 2 used slots.
        Arrays.addUniqueIntsToArray(a, from);
        Arrays.addUniqueIntToArray(a, 5);
        assertEquals(2, Arrays.intsInArray(a));

        // One slot is left, so the plain add fills it, and the array, now full at 3, refuses 6
        // with -1.
        Arrays.addIntsToArray(a, from);
        assertTrue(Arrays.arrayContainsInt(a, 4));
        assertEquals(3, Arrays.intsInArray(a));
        assertEquals(-1, Arrays.addIntToArray(a, 6));
    }

    @Test
    public void savedValuesLoadBackWithTheirHoles() throws Exception
    {
        int[] a = {1, GameDef.INT_NULL, 3};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Arrays.saveIntArrayValues(a, new DataOutputStream(bytes));

        int[] b = new int[3];
        Arrays.loadIntArrayValues(b, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(java.util.Arrays.toString(a), java.util.Arrays.toString(b));
    }
}
