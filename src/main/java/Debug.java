/**
 * The debug log.
 */
class Debug
{
    static void trace(String s)
    {
        System.out.println(s);
    }
}
