/*
 * Holds the game's images and sprites as public static fields, loaded and dropped in groups for
 * each stage: startup GUI, menu, level map, gameplay and ending. Each load method sets
 * X.canvas.bLoadingData to true and calls repaintEx between batches so the canvas can redraw while
 * loading goes on, then clears the flag. After loading, it caches frame widths and heights in int
 * fields so drawing code can read plain values. Release methods null the references and ask for
 * garbage collection. loadBackgroundImage also picks the border sprite and fill colour that go
 * with each background.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All state is static and shared across screens, so a field stays whatever the last load or
 * release call left it; code that draws must run only after the matching load method has filled
 * the fields it uses.
 */
class Resources
{
  // general buttons
  static public Sprite  sprBtnYellow          = null;
  static public Sprite  sprBtnRed             = null;
  static public Sprite  sprBtnPink            = null;
  static public Sprite  sprBtnGreen           = null;
  static public Sprite  sprBtnBlue            = null;
  static public Sprite  sprBtnPurple          = null;

  static public Sprite  sprTrophies           = null;
  static public int     sprTrophiesWidth;
  static public int     sprTrophiesHeight;
  
  static public Sprite  sprArrowsY            = null;
  static public Sprite  sprArrowsG            = null;
  static public Sprite  sprArrowsB            = null;
  
  static public Sprite  sprMedals             = null;
  static public int     sprMedalsWidth;
  static public int     sprMedalsHeight;

  /**
   * Set in loadInitialResources to three times the frame height of sprBtnGreen, since MIDP
   * Sprite.getHeight returns one frame's height.
   */
  static public int     iSprButtonH           = 0;

  // game

  static public Sprite  sprPerls              = null;
  static public int     sprPerlsWidth;
  /**
   * Half of sprPerlsWidth by integer division, for example 15 becomes 7.
   */
  static public int     sprPerlsWidth2;

  static public Sprite  sprRock;
  static public Sprite  sprShell;

  static public Sprite  sprPointer            = null;
  static public int     sprPointerWidth;

  static public Sprite  sprSwitch             = null;
  
  static public Sprite  sprPtr                = null;

  static public Sprite  sprFrozen             = null;

  static public Sprite  sprBubbles            = null;
  static public int     sprBubblesWidth;
  static public int     sprBubblesHeight;

  static public Sprite  sprExplosion          = null;
  static public int     sprExplosionWidth;
  static public int     sprExplosionHeight;

  static public Sprite  sprPcsRock;
  static public Sprite  sprPcsShell;

  // Figures

  static public Sprite  sprSas1               = null;
  static public int     sprSas1Width;
  static public int     sprSas1Height;

  static public Sprite  sprStar1              = null;
  static public int     sprStar1Width;
  static public int     sprStar1Height;

  static public Sprite  sprHed1               = null;
  static public int     sprHed1Width;
  static public int     sprHed1Height;

  static public Sprite  sprOct1               = null;
  static public int     sprOct1Width;
  static public int     sprOct1Height;

  static public Sprite  sprOct2               = null;
  static public int     sprOct2Width;
  static public int     sprOct2Height;

  static public Sprite  sprOct3               = null;
  static public int     sprOct3Width;
  static public int     sprOct3Height;

  static public Sprite  sprHor1               = null;
  static public int     sprHor1Width;
  static public int     sprHor1Height;

  static public Sprite  sprHor2               = null;

  static public Sprite  sprFishBlue;
  static public int     sprFishBlueWidth;
  static public int     sprFishBlueHeight;

  static public Sprite  sprFishRed;

  static public Sprite  sprShrimp;
  static public int     sprShrimpWidth;
  static public int     sprShrimpHeight;

  static public Sprite  sprCrab;
  static public int     sprCrabWidth;
  static public int     sprCrabHeight;

  static public Sprite  sprAnchor;
  static public int     sprAnchorWidth;
  static public int     sprAnchorHeight;

  static public Image   imgBird               = null;
  static public Image   imgPlant              = null;

  static public Image   imgScoreFont;
  static public int     imgScoreFontWidth;
  static public int     imgScoreFontHeight;

  // Standard fonts
  static public Image   imgNumbersYellow;
  static public Image   imgNumbersRed;

  // Special fonts
  static public Sprite  sprLabelPerfect;
  static public Sprite  sprLabelBrilliant;
  static public Sprite  sprLabelNice;
  static public Sprite  sprLabelLevelUp;

  static public Sprite  sprStars;

  static public Sprite  sprLoading;
  static public int     sprLoadingWidth;
  static public int     sprLoadingHeight;
  
  static public Image   imgEndingSas;
  static public Image   imgEndingOct;
  static public Image   imgEndingStar;
  static public Image   imgEndingRibbon;
  static public Image   imgEndingRing;

  // background
  static public  String strActiveBackground   = "null";
  static public  Image  imgBackground         = null;

  // borders
  static public  Sprite sprBorders            = null;

  // level map background
  static public  Image  imgMap                = null;

  // Level buoys
  static public  Sprite  sprBuoys             = null;
  static public  Sprite  sprFlags             = null;
  static public  Image   imgFlagFr            = null;

  static public  Image   imgBtnSqr            = null;
  static public  Image   imgBtnSqrGr          = null;
  static public  int     imgBtnSqrWidth;
  static public  Image   imgBtnSqrFr          = null;

  static public  Sprite  sprBtnIcnsBg         = null;
  static public  int     sprBtnIcnsBgWidth;
  static public  int     sprBtnIcnsBgHeight;
  static public  Sprite  sprBtnIcnsSml        = null;
  static public  int     sprBtnIcnsSmlWidth;
  static public  int     sprBtnIcnsSmlHeight;

static public Image  imgRotate;
static public int    iRotateH;
static public int    iRotateW;

  static public int     iStatusHeight;
  /**
   * One third of iStatusHeight by integer division; for a score font 14 pixels high, iStatusHeight
   * is 18, this is 6 and iStatusHeight32 is 12.
   */
  static public int     iStatusHeight3;

  /**
   * Twice iStatusHeight3, not iStatusHeight*2/3, so rounding happens before the doubling: a height
   * of 20 gives 6 and then 12, not 13.
   */
  static public int     iStatusHeight32;

  static public int     iBackColor;

  /**
   * The image is reloaded only when the path differs from strActiveBackground, but the matching
   * border block below runs on every call. Because releaseGameResources nulls sprBorders, calling
   * this again with the current path still rebuilds the borders. Paths other than /b1.png to
   * /b5.png leave sprBorders and iBackColor as they were. b1, b3 and b5 share bor1.png; b4 and b5
   * share the same colour.
   */
  static public void loadBackgroundImage(String strBackgroundImage)
  {
    if (strActiveBackground.compareTo(strBackgroundImage) != 0)
    {
      strActiveBackground = strBackgroundImage;
      imgBackground = Common.createImage(strActiveBackground);
    }

    if (strBackgroundImage.compareTo("/b1.png") == 0)
    {
      // Dropping the old reference first means this class no longer holds the previous border
      // sprite while the new one is being created.
      sprBorders = null;
      sprBorders = Common.createSprite("/obj/bor1.png", 2, 1);
      iBackColor = 0xCEC27C;
    }

    if (strBackgroundImage.compareTo("/b2.png") == 0)
    {
      sprBorders = null;
      sprBorders = Common.createSprite("/obj/bor2.png", 2, 1);
      iBackColor = 0xAFA0A0;
    }

    if (strBackgroundImage.compareTo("/b3.png") == 0)
    {
      sprBorders = null;
      sprBorders = Common.createSprite("/obj/bor1.png", 2, 1);
      iBackColor = 0xCFAC31;
    }

    if (strBackgroundImage.compareTo("/b4.png") == 0)
    {
      sprBorders = null;
      sprBorders = Common.createSprite("/obj/bor3.png", 2, 1);
      iBackColor = 0x078DCA;
    }

    if (strBackgroundImage.compareTo("/b5.png") == 0)
    {
      sprBorders = null;
      sprBorders = Common.createSprite("/obj/bor1.png", 2, 1);
      iBackColor = 0x078DCA;
    }
  }

  /**
   * Sets the sizes without a null check, so this expects createSprite to return a sprite for
   * /gui/sl.png; anything drawing sprLoading needs this call first.
   */
  static public void loadLoadingSprite()
  {
    sprLoading = Common.createSprite("/gui/sl.png", 4, 1);
    sprLoadingWidth = sprLoading.getWidth();
    sprLoadingHeight = sprLoading.getHeight();
  }

static public void loadRotationIcon()
{
imgRotate = Common.createImage("/gui/rotation.png");
// The size fields are written only when an image was returned; otherwise they keep their previous
// values, which start at 0.
if(imgRotate != null) iRotateH = imgRotate.getHeight();
if(imgRotate != null) iRotateW = imgRotate.getWidth();
}

  /**
   * Any exception from a step ends the try block at once and is swallowed. In that case the later
   * sprites are not loaded and bLoadingData stays true, because it is cleared only at the end of
   * the try.
   */
  static public void loadInitialResources()
  {
    Debug.trace("initLoad - in()");
    
    try
    {
      X.canvas.bLoadingData = true;
      X.canvas.repaintEx();

      // load the background only if none is present yet
      if (Resources.imgBackground == null)
      {
        loadBackgroundImage("/s.png");
        X.canvas.repaintEx();
      }

      sprBtnYellow = Common.createSprite("/gui/btny.png",   3, 3);
      sprBtnRed = Common.createSprite("/gui/btnr.png",    3, 3);
      X.canvas.repaintEx();
      sprBtnPink = Common.createSprite("/gui/btnp.png",   3, 3);
      sprBtnGreen = Common.createSprite("/gui/btng.png",   3, 3);
      X.canvas.repaintEx();
      sprBtnBlue = Common.createSprite("/gui/btnb.png",   3, 3);
      sprBtnPurple = Common.createSprite("/gui/btnpu.png",  3, 3);
      X.canvas.repaintEx();
      sprTrophies = Common.createSprite("/gui/trphs.png", 12, 1);
      sprTrophiesWidth  = sprTrophies.getWidth();
      sprTrophiesHeight = sprTrophies.getHeight();
      X.canvas.repaintEx();

      imgBtnSqrGr = Common.createImage("/gui/btnsqrgr.png");

      // Reads sprBtnGreen created above, so this line must stay after that load.
      iSprButtonH = sprBtnGreen.getHeight() * 3;
      sprArrowsY = Common.createSprite("/gui/sarwsy.png", 1, 2);
      sprArrowsB = Common.createSprite("/gui/sarwsb.png", 1, 2);
      sprArrowsG = Common.createSprite("/gui/sarwsg.png", 2, 1);
      X.canvas.repaintEx();

      // loadGameResources creates this sprite again, and releaseGameResources nulls it, so each
      // game load restores it.
      sprBubbles = Common.createSprite("/obj/bub.png", 3, 1);

      X.canvas.bLoadingData = false;
      X.canvas.repaintEx();
    }
    catch (Exception ex)
    {
    }
    Debug.trace("initLoad - out()");
  }

  /**
   * imgBtnSqrFr is also loaded by loadMapResources, so whichever runs later replaces the image.
   */
  static public void loadMenuResources()
  {
    X.canvas.bLoadingData = true;
    X.canvas.repaintEx();

    sprMedals = Common.createSprite("/gui/mdls.png", 3, 1);
    sprMedalsWidth  = sprMedals.getWidth();
    sprMedalsHeight = sprMedals.getHeight();

    imgBtnSqrFr = Common.createImage("/gui/btnsqrfr.png");

    X.canvas.bLoadingData = false;
    X.canvas.repaintEx();
  }

  static public void releaseMenuResources()
  {
    // Only requests collection; every field set by loadMenuResources stays referenced and loaded.
    System.gc();
  }

  static public void loadMapResources()
  {
    // Skips the whole load while imgMap is set, so the map sprites and buttons are reloaded only
    // after releaseMapResources has cleared imgMap.
    if (imgMap != null)
    {
      return;
    }

    X.canvas.bLoadingData = true;
    X.canvas.repaintEx();
System.out.println("map 1");
    imgMap = Common.createImage("/m.png");
    X.canvas.repaintEx();
System.out.println("map 2");
    sprBuoys        = Common.createSprite("/gui/buoys.png", 3, 1);
    sprFlags        = Common.createSprite("/gui/flags.png", 6, 1);
    X.canvas.repaintEx();
System.out.println("map 3");
    imgFlagFr       = Common.createImage("/gui/flagfr.png");
    imgBtnSqr       = Common.createImage("/gui/btnsqr.png");
    imgBtnSqrFr     = Common.createImage("/gui/btnsqrfr.png");
    X.canvas.repaintEx();
System.out.println("map 4");
    sprBtnIcnsBg    = Common.createSprite("/gui/btnicnsbg.png", 11, 1);
    sprBtnIcnsSml   = Common.createSprite("/gui/btnicnssml.png", 10, 1);
    X.canvas.repaintEx();
System.out.println("map 5");
    // The size reads come after all the loads in this method, so each object above must exist by
    // now.
    imgBtnSqrWidth = imgBtnSqr.getWidth();
    sprBtnIcnsBgWidth = sprBtnIcnsBg.getWidth();
    sprBtnIcnsBgHeight = sprBtnIcnsBg.getHeight();
    sprBtnIcnsSmlWidth = sprBtnIcnsSml.getWidth();
    sprBtnIcnsSmlHeight = sprBtnIcnsSml.getHeight();
    X.canvas.repaintEx();
System.out.println("map 6");

    X.canvas.bLoadingData = false;
    X.canvas.repaintEx();
System.out.println("map 7");
  }

  static public void releaseMapResources()
  {
    // Clears every field that loadMapResources sets, including imgMap, so the next
    // loadMapResources call runs in full.
    imgMap          = null;
    sprBuoys        = null;
    sprFlags        = null;
    imgFlagFr       = null;
    imgBtnSqr       = null;
    imgBtnSqrFr     = null;
    sprBtnIcnsBg    = null;
    sprBtnIcnsSml   = null;
    System.gc();
  }

  /**
   * Creates every sprite first and reads sizes afterwards, so each size read depends on its load
   * above. Only sprOct3 is checked for null before its size is read. sprOct2, sprHor2, sprFishRed
   * and the piece sprites get no cached sizes here. The method ends by loading the pause icon.
   */
  static public void loadGameResources()
  {
    X.canvas.bLoadingData = true;
    X.canvas.repaintEx();

    sprPerls = Common.createSprite("/obj/perls.png", 17, 1);
    sprPerlsWidth  = sprPerls.getWidth();
    sprPerlsWidth2 = sprPerlsWidth / 2;
    sprRock = Common.createSprite("/obj/rock.png", 3, 1);
    sprShell      = Common.createSprite("/obj/shell.png", 2, 1);
    sprPointer    = Common.createSprite("/obj/ptr.png", 8, 1);
    sprSwitch     = Common.createSprite("/obj/sw.png", 3, 1);
    sprPtr        = Common.createSprite("/obj/pt.png", 3, 1);
    sprFrozen    = Common.createSprite("/obj/frozen.png", 5, 1);
    X.canvas.repaintEx();

    sprBubbles    = Common.createSprite("/obj/bub.png", 3, 1);
    sprExplosion  = Common.createSprite("/obj/expl.png", 2, 1);
    sprPcsRock  = Common.createSprite("/obj/pcsr.png", 4, 1);
    sprPcsShell = Common.createSprite("/obj/pcss.png", 4, 1);
    X.canvas.repaintEx();

    sprSas1       = Common.createSprite("/fig/sas1.png", 5, 1);
    sprStar1      = Common.createSprite("/fig/star1.png", 6, 1);
    sprHed1       = Common.createSprite("/fig/hed1.png", 1, 1);
    sprOct1       = Common.createSprite("/fig/oct1.png", 3, 1);
    sprOct2       = Common.createSprite("/fig/oct2.png", 4, 1);
    sprOct3       = Common.createSprite("/fig/oct3.png", 3, 1);
    sprHor1       = Common.createSprite("/fig/hor1.png", 2, 1);
    sprHor2       = Common.createSprite("/fig/hor2.png", 3, 1);
    X.canvas.repaintEx();

    sprFishBlue   = Common.createSprite("/fig/fi_blue.png", 2, 1);
    sprFishRed    = Common.createSprite("/fig/fi_red.png", 2, 1);
    sprShrimp     = Common.createSprite("/fig/shr.png", 4, 1);
    sprCrab       = Common.createSprite("/fig/crab.png", 2, 1);
    X.canvas.repaintEx();

    sprAnchor     = Common.createSprite("/obj/anchor.png", 5, 1);
    imgBird       = Common.createImage("/fig/bird.png");
    imgPlant      = Common.createImage("/obj/plant.png");
    X.canvas.repaintEx();

    imgScoreFont  = Common.createImage("/gui/sf.png");
    // Adds 4 pixels to the score font's height to get the status bar height; the two fractions
    // below derive from it.
    iStatusHeight = imgScoreFont.getHeight() + 4;
    iStatusHeight3 = (iStatusHeight / 3);
    iStatusHeight32 = (iStatusHeight3 * 2);

    imgNumbersRed = Common.createImage("/gui/nmsr.png");
    imgNumbersYellow = Common.createImage("/gui/nmsy.png");
    X.canvas.repaintEx();

    sprLabelPerfect   = Common.createSprite("/gui/slp.png", 7, 1);
    sprLabelBrilliant = Common.createSprite("/gui/slb.png", 9, 1);
    sprLabelNice      = Common.createSprite("/gui/sln.png", 4, 1);
    sprLabelLevelUp   = Common.createSprite("/gui/sllu.png", 7, 1);
    sprStars          = Common.createSprite("/gui/ss.png", 2, 1);
    X.canvas.repaintEx();

    sprPointerWidth = sprPointer.getWidth();

    sprBubblesWidth = sprBubbles.getWidth();
    sprBubblesHeight = sprBubbles.getHeight();

    sprExplosionWidth = sprExplosion.getWidth();
    sprExplosionHeight = sprExplosion.getHeight();
    X.canvas.repaintEx();

    sprSas1Width = sprSas1.getWidth();
    sprSas1Height = sprSas1.getHeight();

    sprStar1Width = sprStar1.getWidth();
    sprStar1Height = sprStar1.getHeight();

    sprHed1Width = sprHed1.getWidth();
    sprHed1Height = sprHed1.getHeight();

    sprOct1Width = sprOct1.getWidth();
    sprOct1Height = sprOct1.getHeight();

    // Without this check, a null sprOct3 would make getWidth throw and stop the rest of this
    // method, leaving bLoadingData set.
    if (sprOct3 != null)
    {
      sprOct3Width = sprOct3.getWidth();
      sprOct3Height = sprOct3.getHeight();
    }

    sprHor1Width = sprHor1.getWidth();
    sprHor1Height = sprHor1.getHeight();
    X.canvas.repaintEx();

    sprFishBlueWidth = sprFishBlue.getWidth();
    sprFishBlueHeight = sprFishBlue.getHeight();

    sprShrimpWidth = sprShrimp.getWidth();
    sprShrimpHeight = sprShrimp.getHeight();

    sprCrabWidth = sprCrab.getWidth();
    sprCrabHeight = sprCrab.getHeight();
    X.canvas.repaintEx();

    sprAnchorWidth = sprAnchor.getWidth();
    sprAnchorHeight = sprAnchor.getHeight();
    X.canvas.repaintEx();

    // Integer division then one extra pixel: a 120-pixel-wide font image gives 120/12 + 1 = 11.
    imgScoreFontWidth = (imgScoreFont.getWidth() / 12) + 1;
    imgScoreFontHeight = imgScoreFont.getHeight();

    loadPause();
    
    X.canvas.bLoadingData = false;
    X.canvas.repaintEx();
  }

  /**
   * Leaves imgPlant, sprLabelLevelUp, imgPause and strActiveBackground set. imgBackground
   * therefore stays cached, while sprBorders is cleared and must be rebuilt by a later
   * loadBackgroundImage call.
   */
  static public void releaseGameResources()
  {
    sprBorders    = null;
    sprPerls      = null;
    sprRock     = null;
    sprShell    = null;
    sprPointer  = null;
    sprSwitch   = null;
    sprPtr      = null;
    sprFrozen = null;
    sprBubbles  = null;
    
    sprExplosion = null;
    sprPcsRock = null;
    sprPcsShell = null;

    sprSas1     = null;
    sprStar1    = null;
    sprHed1     = null;
    sprOct1     = null;
    sprOct2     = null;
    sprOct3     = null;
    sprHor1     = null;
    sprHor2     = null;

    sprFishBlue = null;
    sprFishRed = null;
    sprShrimp = null;
    sprCrab = null;
    sprAnchor   = null;
    imgBird     = null;

    imgScoreFont = null;
    imgNumbersYellow = null;
    imgNumbersRed = null;

    sprLabelPerfect   = null;
    sprLabelBrilliant = null;
    sprLabelNice      = null;
    sprStars          = null;

// Runs after every reference is cleared, so the dropped images are already unreachable from these
// fields when collection is requested.
Common.garbageCollect();
  }

  static public void loadEndingResources()
  {
    X.canvas.bLoadingData = true;
    X.canvas.repaintEx();

    imgEndingSas = Common.createImage("/fig/e_sas.png");
    imgEndingOct = Common.createImage("/fig/e_oct.png");
    X.canvas.repaintEx();

    imgEndingStar = Common.createImage("/fig/e_star.png");
    imgEndingRibbon = Common.createImage("/obj/ribbon.png");
    X.canvas.repaintEx();

    imgEndingRing = Common.createImage("/obj/ring.png");

    X.canvas.bLoadingData = false;
    X.canvas.repaintEx();
  }

  /**
   * Clears exactly the five images set by loadEndingResources.
   */
  static public void releaseEndingResources()
  {
imgEndingSas = null;
imgEndingOct = null;
imgEndingStar = null;
imgEndingRibbon = null;
imgEndingRing = null;
Common.garbageCollect();
  }

  /**
   * Builds the bitmap font from /font/fnt.png and the character, position and width tables in Fnt,
   * storing it in WholeGame.fontGraphic. On an exception the message is traced and fontGraphic
   * keeps its earlier value.
   */
  static public void createBmpFont()
  {
    try
    {
      WholeGame.fontGraphic = new BmpFont(Common.createImage("/font/fnt.png"), Fnt.caFontChar, Fnt.iaFontCharXPos, Fnt.iaFontCharWidth, 1, false);
    }
    catch (Exception ex)
    {
      Debug.trace("font Exception: " + ex.toString());
    }
  }

/**
 * Called at the end of loadGameResources. iPauseW and iPauseH change only when an image is
 * returned.
 */
static public void loadPause()
{
imgPause = Common.createImage("/gui/pause.png");
if(imgPause != null) iPauseW = imgPause.getWidth();
if(imgPause != null) iPauseH = imgPause.getHeight();
}

/**
 * Draws the pause icon in the top-right corner: with a top-left anchor, x = GameDef._WIDTH -
 * iPauseW puts its right edge at the screen edge; a 240-pixel screen and a 20-pixel icon give x =
 * 220. Nothing is drawn while imgPause is null.
 */
static public void paintPause(Graphics g)
{
if(imgPause != null) g.drawImage(imgPause, GameDef._WIDTH - iPauseW, 0, Graphics.TOP | Graphics.LEFT);
}

/**
 * Set by loadPause and not cleared by any release method, so the icon stays loaded between games.
 */
static public Image imgPause;
static public int   iPauseW;
static public int   iPauseH;

static public String strPrefix = "";

}
