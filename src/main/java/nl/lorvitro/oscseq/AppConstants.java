/*
 * Holds the program's shared static values: layout sizes in pixels, fonts, colors, images and a
 * few numeric settings. Nothing is computed beyond one field copied from another and the image
 * loads. Every image is loaded through AppUtils.loadImage while the class initializes, in
 * declaration order. Because none of these fields is final or a compile-time constant, the first
 * read of any of them runs that initialization, and with it every image load. Most fields are also
 * not final, so code elsewhere can reassign them and all later readers see the change.
 */
package nl.lorvitro.oscseq;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

/**
 * The class is final and has only static members, so no instance is needed to read any value.
 */
final class AppConstants
{
    /**
     * Like most fields here, this one is package-private and non-final, so any class in the
     * package can reassign it, and later reads everywhere see the new value.
     */
    static int fileVersion = 6;
    static boolean showTrialBanner = true;
    static String authorName = "Jan Voorbeeld";
    static String buildNumber = "2014082101";
    static String versionString = "1.0.5";
    static String editionName = "Demo";
    static String trialMessage = "This is a Trial Version. If you buy OSCseq, your name will be here.";
    static String appName = "OSCseq";
    /**
     * rowHeight is the only public field, so it alone can be read from outside the package.
     */
    public static int rowHeight = 20;
    static int noSelection = -2;

    // Layout constants
    static int windowWidth = 800;
    /**
     * The window size, like the other layout values below, is a plain int in pixels.
     */
    static int windowHeight = 500;
    private static int spareIntA;
    private static int spareIntB;
    static int trackHeight = 32;
    static int headerHeight = 20;
    static int trackWidth = 300;
    static int collapsedTrackWidth = 46;
    /**
     * The value is copied once, during class initialization, from trackHeight declared above, so
     * it starts at 32. Assigning trackHeight later does not change it, and the two must be set
     * separately to stay equal.
     */
    static int infoBarHeight = trackHeight;
    static int lineHeight = 17;
    /**
     * indexColumnLeft plus indexColumnWidth is 3 + 28 = 31, one pixel short of gridLeft at 32.
     */
    static int indexColumnLeft = 3;
    static int indexColumnWidth = 28;
    private static int spareIntC;
    static int margin = 8;
    static int padding = 3;
    static int gridLeft = 32;

    // Fonts
    static Font labelFont = new Font("Lucida Grande", Font.PLAIN, 11);
    /**
     * A Font built from a family name that is not installed does not fail. It falls back to the
     * Dialog logical font and keeps the given style and size.
     */
    static Font captionFont = new Font("Lucida Grande", Font.PLAIN, 9);
    static Font boldCaptionFont = new Font("Lucida Grande", Font.BOLD, 9);
    static Font bodyFont = new Font("Lucida Grande", Font.PLAIN, 11);
    static Font menuFont = new Font("Lucida Grande", Font.PLAIN, 10);
    static Font tinyFont = new Font("SansSerif", Font.PLAIN, 9);
    static Font boldFont = new Font("SansSerif", Font.BOLD, 10);
    static Font titleFont = new Font("SansSerif", Font.BOLD, 12);
    static Font boldSmallFont = new Font("SansSerif", Font.BOLD, 10);
    static Font boldLabelFont = new Font("Lucida Grande", Font.BOLD, 11);
    static Font regularLabelFont = new Font("Lucida Grande", Font.PLAIN, 11);
    private static Font spareFontA = new Font("Lucida Grande", Font.BOLD, 11);
    private static Font spareFontB = new Font("Lucida Grande", Font.PLAIN, 11);
    private static Font spareFontC = new Font("Lucida Grande", Font.PLAIN, 11);
    static Font monoFont = new Font("Lucida Grande", Font.PLAIN, 11);
    static Font italicFont = new Font("Lucida Grande", Font.ITALIC, 11);

    // Colors
    private static Color spareColorA = new Color(21, 0, 107);
    /**
     * Each Color here takes red, green and blue in 0 to 255 and is fully opaque.
     */
    static Color blackColor = new Color(0, 0, 0);
    static Color lightGrayBg = new Color(246, 246, 246);
    static Color whiteColor = new Color(255, 255, 255);
    static Color panelColor = new Color(255, 255, 255);
    static Color borderGray = new Color(211, 211, 211);
    static Color gridGray = new Color(200, 200, 200);
    static Color darkGray = new Color(37, 37, 37);
    private static Color spareColorB = new Color(37, 37, 37);
    static Color mediumGray = new Color(117, 117, 117);
    /**
     * shadowColor has the same components as blackColor but is a separate object, so reassigning
     * one field leaves the other unchanged.
     */
    static Color shadowColor = new Color(0, 0, 0);
    static Color disabledGray = new Color(160, 160, 160);
    static Color darkerGray = new Color(80, 80, 80);
    static Color textGray = new Color(100, 100, 100);
    private static Color spareColorC = new Color(60, 60, 60);
    private static Color spareColorD = new Color(60, 60, 60);
    private static Color spareColorE = new Color(250, 250, 250);
    private static Color spareColorF = new Color(240, 240, 240);
    static Color lightTextGray = new Color(140, 140, 140);
    private static Color spareColorG = new Color(210, 210, 210);
    private static Color spareColorH = new Color(220, 220, 220);
    static Color errorRed = new Color(160, 40, 40);
    private static Color spareColorI = new Color(226, 58, 58);
    static Color dimGray = new Color(80, 80, 80);
    static Color highlightAmber = new Color(255, 180, 0);
    static Color separatorGray = new Color(180, 180, 180);
    static Color paleGray = new Color(220, 220, 220);
    static Color veryPaleGray = new Color(245, 245, 245);
    static Color softGray = new Color(230, 230, 230);
    private static Color spareColorJ = new Color(122, 212, 118);
    private static Color spareColorK = new Color(46, 53, 109);
    private static Color spareColorL = new Color(215, 101, 117);
    private static Color spareColorM = new Color(69, 25, 112);

    // Loaded images
    static Image iconImage = AppUtils.loadImage("icon.png");
    /**
     * These loads run in declaration order while the class initializes, so any failure inside
     * AppUtils.loadImage shows up on the first access to any AppConstants field, not only on an
     * image field.
     */
    static Image loopStartImage = AppUtils.loadImage("loopStart.png");
    static Image loopEndImage = AppUtils.loadImage("loopEnd.png");
    static Image loopStartSelectedImage = AppUtils.loadImage("loopStartSelected.png");
    static Image loopEndSelectedImage = AppUtils.loadImage("loopEndSelected.png");
    private static Image toolbarRightImage = AppUtils.loadImage("toolbar-right.jpg");
    static Image eventIntImage = AppUtils.loadImage("eventInt.png");
    static Image eventFloatImage = AppUtils.loadImage("eventFloat.png");
    static Image eventStringImage = AppUtils.loadImage("eventString.png");
    static Image eventErrorImage = AppUtils.loadImage("eventError.png");
    static Image addTrackImage = AppUtils.loadImage("addTrack.png");
    static Image addTrackOnImage = AppUtils.loadImage("addTrackOn.png");
    static Image addTrackFullImage = AppUtils.loadImage("addTrackFull.png");
    static Image trackNotesImage = AppUtils.loadImage("trackNotes.png");
    static Image titleEnableOnImage = AppUtils.loadImage("titleEnableOn.png");
    static Image titleRecordOnImage = AppUtils.loadImage("titleRecordOn.png");
    static Image titleEnableOnActiveImage = AppUtils.loadImage("titleEnableOnActive.png");
    static Image titleRecordOnActiveImage = AppUtils.loadImage("titleRecordOnActive.png");
    static Image titleOffImage = AppUtils.loadImage("titleOff.png");
    static Image titleOffActiveImage = AppUtils.loadImage("titleOffActive.png");
    static Image aboutBgImage = AppUtils.loadImage("aboutBg.png");
    private static Image beatHighlightImage = AppUtils.loadImage("beatHighlight.png");
    static Image inputOnImage = AppUtils.loadImage("inputOn.png");
    static Image inputOnActiveImage = AppUtils.loadImage("inputOnActive.png");
    static Image outputOnImage = AppUtils.loadImage("outputOn.png");
    static Image outputOnNoConnectionImage = AppUtils.loadImage("outputOnNoConnection.png");
    static Image outputOnActiveImage = AppUtils.loadImage("outputOnActive.png");
    static Image outputOnActiveNoConnectionImage = AppUtils.loadImage("outputOnActiveNoConnection.png");
    private static Image inputOffImage = AppUtils.loadImage("inputOff.png");
    private static Image inputOffActiveImage = AppUtils.loadImage("inputOffActive.png");
    private static Image outputOffImage = AppUtils.loadImage("outputOff.png");
    private static Image outputOffActiveImage = AppUtils.loadImage("outputOffActive.png");
    private static Image outputOffNoConnectionImage = AppUtils.loadImage("outputOffNoConnection.png");
    private static Image outputOffActiveNoConnectionImage = AppUtils.loadImage("outputOffActiveNoConnection.png");

    /*
      Other constants
     */
    static double tickSpacing = 0.1;
    /**
     * Both tick values are doubles equal to 0.1, which binary floating point holds only
     * approximately. Repeated sums drift: adding 0.1 ten times gives 0.9999999999999999, not 1.0.
     */
    static double tickOffset = 0.1;
    static int maxValue = 128;
    static int infoControlTop = 9;
    static int infoControlPadding = 5;
}
