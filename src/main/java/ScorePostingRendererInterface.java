/*
 * Callbacks that ScorePosting uses to have the screen showing it paint its background, edit box,
 * buttons and score rows, supply border sizes and strings, and hide it. Each paint call receives
 * the ScorePosting being drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * What ScorePosting asks of the screen that shows it.
 */
interface ScorePostingRendererInterface
{
    void paintScoreBackground(Graphics g, ScorePosting canvas);

    void paintBorderEdit(Graphics g, int x, int y, int w, int h, ScorePosting canvas);

    void paintLeftButton(Graphics g, String str, ScorePosting canvas);

    void paintRightButton(Graphics g, String str, ScorePosting canvas);

    boolean canPaintTable();

    void paintBorderScoreItem(Graphics g, int x, int y, int w, int h, int pos, boolean bLocal, boolean bActive, ScorePosting canvas);

    int getBorderEditSize();

    int getBorderButtonSize();

    int getBorderScoreItemSize();

    String getString(int id);

    void hideScorePosting();
}
