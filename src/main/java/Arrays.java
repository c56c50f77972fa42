/*
 * Keeps fixed-size int arrays as loose lists in which GameDef.INT_NULL marks a free slot. Adding
 * fills the first free slot, and removing blanks slots without shifting, so the used values can be
 * scattered. That is why the n-th accessors count used slots only. Saving and loading copy every
 * slot, empty ones too, so the array lengths must match.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Int arrays whose empty slots hold GameDef.INT_NULL.
 */
class Arrays
{
    /**
     * A new int[] holds zeros, and only INT_NULL slots count as free, so call this before first
     * use.
     */
    static void resetIntsArray(int[] a)
    {
        for (int i = 0; i < a.length; i++)
            a[i] = GameDef.INT_NULL;
    }

    /** Puts the value into the first empty slot and returns that slot, or -1 when the array is full. */
    static int addIntToArray(int[] a, int val)
    {
        // Taking the first free slot means that after a removal, a new value can land before older
        // ones.
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] == GameDef.INT_NULL)
            {
                a[i] = val;
                return i;
            }
        }
        return -1;
    }

    /**
     * When the array is full, the value is dropped without notice.
     */
    static void addUniqueIntToArray(int[] a, int val)
    {
        if (!arrayContainsInt(a, val))
            addIntToArray(a, val);
    }

    static void addIntsToArray(int[] a, int[] from)
    {
        for (int i = 0; i < from.length; i++)
            if (from[i] != GameDef.INT_NULL)
                addIntToArray(a, from[i]);
    }

    static void addUniqueIntsToArray(int[] a, int[] from)
    {
        for (int i = 0; i < from.length; i++)
            if (from[i] != GameDef.INT_NULL)
                addUniqueIntToArray(a, from[i]);
    }

    /**
     * Blanks every equal slot and leaves holes in place.
     */
    static void removeIntFromArray(int[] a, int val)
    {
        for (int i = 0; i < a.length; i++)
            if (a[i] == val)
                a[i] = GameDef.INT_NULL;
    }

    /** Sets the n-th used value. */
    static void changeIntInArray(int[] a, int n, int val)
    {
        for (int i = 0; i < a.length; i++)
        {
            // Because of the &&, n counts down on used slots only. With {7, NULL, 9} and n = 1,
            // slot 0 brings n to 0 and slot 2 matches. When n is at least the used count, nothing
            // changes.
            if (a[i] != GameDef.INT_NULL && n-- == 0)
            {
                a[i] = val;
                return;
            }
        }
    }

    /** How many slots are used. */
    static int intsInArray(int[] a)
    {
        int n = 0;
        for (int i = 0; i < a.length; i++)
            if (a[i] != GameDef.INT_NULL)
                n++;
        return n;
    }

    /** The n-th used value. */
    static int intInArray(int[] a, int n)
    {
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] != GameDef.INT_NULL && n-- == 0)
                return a[i];
        }
        // An n past the used slots lands here.
        return GameDef.INT_NULL;
    }

    static boolean arrayContainsInt(int[] a, int val)
    {
        for (int i = 0; i < a.length; i++)
            if (a[i] == val)
                return true;
        return false;
    }

    /**
     * Writes a.length ints, so the loader must pass an array of the same length.
     */
    static void saveIntArrayValues(int[] a, DataOutputStream data) throws IOException
    {
        for (int i = 0; i < a.length; i++)
            data.writeInt(a[i]);
    }

    static void loadIntArrayValues(int[] a, DataInputStream data) throws IOException
    {
        for (int i = 0; i < a.length; i++)
            a[i] = data.readInt();
    }

    static void printIntArray(int[] a)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++)
            if (a[i] != GameDef.INT_NULL)
                sb.append(a[i]).append(' ');
        Debug.trace(sb.toString());
    }
}
