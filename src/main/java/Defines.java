/**
 * The screen the game lays out for.
 */
class Defines
{
    static final int WIDTH = 480;
    static final int HEIGHT = 696;
}
