/*
 * Builds and paints the app's screens on one MIDP canvas. rebuildElements reads the controller's
 * current screen type and request and lays that screen out as positioned items in the elements
 * vector, with soft-key items in commandElements. paint then draws those items shifted by scrollY
 * and by a horizontal slide offset, scrollDelta. Icons are cut out of a few root images:
 * loadGlyphs works out each glyph's image and x offset once, and drawGlyph clips to that
 * rectangle. Key codes are normalized and routed to the controller by screen type; pointer input
 * becomes swipes, sent on as arrow keys, or taps that fire the key code or command stored on the
 * tapped item.
 */
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main canvas of the application.
// Lays out the screens as UI elements, draws them and handles key and pointer input.
public final class WikiCanvas extends Canvas {
    
    // Canvas size
    public int width, height;
    private int cursorIndex = 0;
    
    // Colors
    private int white = 16777215;
    /**
     * Colors are packed 0xRRGGBB integers as Graphics.setColor takes them; red here is 0xFF0000
     * and blue is 0x0000FF, matching the field names.
     */
    private int red = 16711680;
    private int blue = 255;
    private int green = 65280;
    private int yellow = 16776960;
    private int purple = 10027161;
    private int lightGrey = 10461087;
    /**
     * background starts as white, and foreground and borderColor as black (0). The builders use
     * them for screen fills, title text and the separator rules.
     */
    private int background = white;
    private int foreground = 0;
    private int borderColor = 0;

    // Program objects
    public AppController navigator;
    /**
     * Source of the localized strings, image loading, MIDP commands and app properties that the
     * layout and key code read.
     */
    private wikimobileMidlet midlet;
    
    // Fonts and font data
    private Font smallFont, mediumFont, boldFont, largeFont;
    /**
     * These start as the fonts' own heights, but loadFonts may rescale them by fontAdjust. Much of
     * the layout uses these fields rather than Font.getHeight, so the user's adjustment changes
     * row spacing.
     */
    private int lineHeight, mediumLineHeight, boldLineHeight, largeLineHeight;
    
    // Canvas locations
    public int scrollY = 0;
    /**
     * Milliseconds used both as the first delay and as the period when startAnimation schedules
     * the scroll task.
     */
    public int animationDelay = 25;
    /**
     * Bottom of the laid-out content in canvas coordinates, set by the screen builders. paint
     * shows the down arrow while scrollY + height is still below it.
     */
    public int contentHeight = 0;
    
    // UI Elements
    public Vector elements = new Vector();
    /**
     * Temporary tap outlines: drawTapHighlight fills this, forces one paint and empties it again,
     * so it holds items only during that paint.
     */
    private Vector highlights = new Vector();
    /**
     * Soft-key items. They are drawn unscrolled over the content and are the only items
     * dispatchTap checks for tap action 3. rebuildElements clears them only when soft-key items
     * are in use.
     */
    public Vector commandElements = new Vector();
    
    // Icons
    public Image icons[] = new Image[24];
    /**
     * When true, every root image stays cached in icons after loadGlyphs. When false, only a few
     * roots are kept, and drawGlyph reloads the others through loadIcon on each draw.
     */
    public boolean imagesLoaded;
    
    // Smart image set data
    public int[] glyphWidths = new int[57];
    /**
     * Heights are not listed by hand. loadGlyphs copies each root image's height to every glyph of
     * its group, so a glyph whose root image fails to load keeps height 0.
     */
    public int[] glyphHeights = new int[57];
    /**
     * Each row lists the glyphs packed left to right into one root image, and the row index is the
     * number loadIcon uses to load that image. Order inside a row matters, because a glyph's x
     * offset is the sum of the widths to its left. For that reason GLYPH_43 must stay at the end
     * of row 6, even though its number is out of sequence.
     */
    private byte[][] glyphGroups = {     
        {GLYPH_0},
        {GLYPH_1},
        {GLYPH_2, GLYPH_3, GLYPH_4, GLYPH_5},
        {GLYPH_6, GLYPH_7, GLYPH_8, GLYPH_9, GLYPH_10, GLYPH_11, GLYPH_12, GLYPH_13},
        {GLYPH_14, GLYPH_15, GLYPH_16, GLYPH_17},
        {GLYPH_18},
        {GLYPH_19, GLYPH_20, GLYPH_21, GLYPH_22, GLYPH_23, GLYPH_24, GLYPH_43},
        {GLYPH_25, GLYPH_26, GLYPH_27, GLYPH_28, GLYPH_29},
        {GLYPH_37, GLYPH_38, GLYPH_39, GLYPH_40, GLYPH_41},
        {GLYPH_30, GLYPH_31, GLYPH_32, GLYPH_33, GLYPH_34, GLYPH_35, GLYPH_36},
        {GLYPH_42},
        {GLYPH_44},
        {GLYPH_45},
        {GLYPH_46},
        {GLYPH_47},
        {GLYPH_48},
        {GLYPH_49},
        {GLYPH_50},
        {GLYPH_51},
        {GLYPH_52},
        {GLYPH_53},
        {GLYPH_54},
        {GLYPH_55},
        {GLYPH_56}
    };
    
    /**
     * Filled by loadGlyphs: glyphGroup gives the row of glyphGroups, and so the root image, that
     * holds a glyph, and glyphOffsets gives the glyph's left edge inside that image.
     */
    public byte[] glyphGroup = new byte[57];
    private int[] glyphOffsets = new int[57];
    /**
     * Each constant is just its own index into the glyph arrays. GLYPH_7_ALT has the same value as
     * GLYPH_7 and is the name the screen 45 popup uses for its first icon.
     */
    private static byte GLYPH_0 = 0, GLYPH_1 = 1, GLYPH_2 = 2, GLYPH_3 = 3, GLYPH_4 = 4, GLYPH_5 = 5, GLYPH_6 = 6, 
            GLYPH_7 = 7, GLYPH_8 = 8, GLYPH_9 = 9, GLYPH_10 = 10, GLYPH_11 = 11, GLYPH_12 = 12, GLYPH_13 = 13, 
            GLYPH_14 = 14, GLYPH_15 = 15, GLYPH_16 = 16, GLYPH_17 = 17, GLYPH_18 = 18, GLYPH_19 = 19, GLYPH_20 = 20, 
            GLYPH_21 = 21, GLYPH_22 = 22, GLYPH_23 = 23, GLYPH_24 = 24, GLYPH_43 = 43, GLYPH_25 = 25, GLYPH_26 = 26, 
            GLYPH_27 = 27, GLYPH_28 = 28, GLYPH_29 = 29, GLYPH_30 = 30, GLYPH_31 = 31, GLYPH_32 = 32, GLYPH_33 = 33, 
            GLYPH_34 = 34, GLYPH_35 = 35, GLYPH_36 = 36, GLYPH_37 = 37, GLYPH_38 = 38, GLYPH_39 = 39, GLYPH_40 = 40, 
            GLYPH_41 = 41, GLYPH_42 = 42, GLYPH_44 = 44, GLYPH_45 = 45, GLYPH_46 = 46, GLYPH_47 = 47, GLYPH_48 = 48, 
            GLYPH_49 = 49, GLYPH_50 = 50, GLYPH_51 = 51, GLYPH_52 = 52, GLYPH_53 = 53, GLYPH_54 = 54, GLYPH_55 = 55,
            GLYPH_56 = 56, 
            GLYPH_7_ALT = 7;
    
    // Navigation & Animation 
    private int animationLevel;
    /**
     * Timer supplied by the constructor; startAnimation schedules the scroll task on it.
     */
    private Timer timer = null;
    /**
     * The running scroll task, or null. paint starts a new one only while this is null, and
     * hideNotify cancels and clears it.
     */
    TimerTask animationTask = null;
    /**
     * Horizontal offset added to the x of every visible item while drawing. rebuildElements sets
     * it to plus or minus the width to begin a slide. Any non-zero value makes keyPressed and
     * keyRepeated ignore keys.
     */
    int scrollDelta = 0;
    /**
     * -1 makes rebuildElements start the slide at minus the width, any other non-zero value at
     * plus the width, and 0 means no slide.
     */
    byte scrollDirection = 0;
    public String pendingText;
    
    // Manage screen updates
    private boolean showTopArrow = true;

    // Support touch screens
    private boolean canSwipeLeft = true;
    /**
     * Each canSwipe flag is set on press and cleared once a drag moves against that direction, so
     * a swipe only counts if the pointer kept moving one way.
     */
    private boolean canSwipeRight;
    private boolean canSwipeUp;
    private boolean canSwipeDown;
    /**
     * Press origin, used by pointerReleased to measure the total travel of a gesture.
     */
    private int pressStartX;
    private int pressStartY;
    /**
     * Previous drag position, which pointerDragged compares with each new position.
     */
    private int lastX;
    private int lastY;

    // Support compact screens
    private boolean compactWrap = false;
    
/*
    Canvas Methods
*/

    // Creates a new instance of Canvas
    public WikiCanvas(AppController controller, wikimobileMidlet app, Timer systemTimer) {
        // The collaborators are stored first because adjustForDevice, loadFonts and loadGlyphs
        // below all read the controller or the midlet.
        midlet = app;
        timer = systemTimer;
        navigator = controller;
        
        // Convenience variables
        height = getHeight();
        width = getWidth();
        
        // Adjust width and height based on device characteristics
        adjustForDevice();
        
        // Create fonts
        loadFonts();
        // loadGlyphs runs after adjustForDevice, because its caching decision calls
        // isCompactScreen, which reads the adjusted height.
        loadGlyphs();
    }
    
    // Sets the canvas font characteristics
    public final void loadFonts() {
        
        // Set up font sizes according to user preference
        switch (navigator.fontSize()) {
            // Font size 1 is the small setting and 2 the large. Any other value falls back to the
            // default set.
            case 1:
                // Setting 1 moves each role up one size step and setting 2 uses SIZE_LARGE
                // throughout. In all three sets largeFont is an italic face of the same size as
                // smallFont.
                smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
                break;
            case 2:
                smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
                break;
            default:
                smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
                break;
        }
        // Heights are read after the switch so they belong to the set just chosen.
        lineHeight = smallFont.getHeight();
        mediumLineHeight = mediumFont.getHeight();
        boldLineHeight = boldFont.getHeight();
        largeLineHeight = largeFont.getHeight();
        
        // Apply font size adjustment
        if (navigator.fontAdjust != 0) {
            // The small line height takes the raw adjustment and the other three are scaled in
            // proportion with integer division. For example, with lineHeight 15 and fontAdjust 3,
            // newHeight is 18 and a medium height of 18 becomes 18*18/15 = 21.
            int newHeight = lineHeight + navigator.fontAdjust;

            mediumLineHeight = (newHeight * mediumLineHeight) / lineHeight;
            boldLineHeight = (newHeight * boldLineHeight) / lineHeight;
            largeLineHeight = (newHeight * largeLineHeight) / lineHeight;
            // lineHeight is updated last because the three ratios above must divide by its old
            // value.
            lineHeight = newHeight;        
        }
        
    }
    
    // Loads the smart icon set glyphs
    public final void loadGlyphs() {
        
        // Set up language dependent glyph widths
        switch (midlet.strings.language) {
            // Only the glyphs listed in these cases change width with midlet.strings.language. A
            // language value outside 0 to 4 leaves these entries as they were, which is 0 on the
            // first call.
            case 0:
                glyphWidths[GLYPH_25] = 48;
                glyphWidths[GLYPH_26] = 112;
                glyphWidths[GLYPH_27] = 57;
                glyphWidths[GLYPH_28] = 109;
                glyphWidths[GLYPH_29] = 49;
                glyphWidths[GLYPH_37] = 69;
                glyphWidths[GLYPH_38] = 162;
                glyphWidths[GLYPH_39] = 83;
                glyphWidths[GLYPH_40] = 159;
                glyphWidths[GLYPH_41] = 72;
                glyphWidths[GLYPH_48] = 94;
                glyphWidths[GLYPH_49] = 125;
                glyphWidths[GLYPH_50] = 80;
                glyphWidths[GLYPH_46] = 100;
                break;
            case 1:
                glyphWidths[GLYPH_25] = 81;
                glyphWidths[GLYPH_26] = 120;
                glyphWidths[GLYPH_27] = 67;
                glyphWidths[GLYPH_28] = 80;
                glyphWidths[GLYPH_29] = 40;
                glyphWidths[GLYPH_37] = 117;
                glyphWidths[GLYPH_38] = 176;
                glyphWidths[GLYPH_39] = 98;
                glyphWidths[GLYPH_40] = 117;
                glyphWidths[GLYPH_41] = 59;
                glyphWidths[GLYPH_48] = 94;
                glyphWidths[GLYPH_49] = 125;
                glyphWidths[GLYPH_50] = 80;
                glyphWidths[GLYPH_46] = 100;
                break;
            case 2:
                glyphWidths[GLYPH_25] = 42;
                glyphWidths[GLYPH_26] = 115;
                glyphWidths[GLYPH_27] = 62;
                glyphWidths[GLYPH_28] = 111;
                glyphWidths[GLYPH_29] = 47;
                glyphWidths[GLYPH_37] = 61;
                glyphWidths[GLYPH_38] = 168;
                glyphWidths[GLYPH_39] = 91;
                glyphWidths[GLYPH_40] = 161;
                glyphWidths[GLYPH_41] = 70;
                glyphWidths[GLYPH_48] = 94;
                glyphWidths[GLYPH_49] = 125;
                glyphWidths[GLYPH_50] = 80;
                glyphWidths[GLYPH_46] = 100;
                break;
            case 3:
                glyphWidths[GLYPH_25] = 49;
                glyphWidths[GLYPH_26] = 121;
                glyphWidths[GLYPH_27] = 57;
                glyphWidths[GLYPH_28] = 130;
                glyphWidths[GLYPH_29] = 49;
                glyphWidths[GLYPH_37] = 71;
                glyphWidths[GLYPH_38] = 176;
                glyphWidths[GLYPH_39] = 83;
                glyphWidths[GLYPH_40] = 189;
                glyphWidths[GLYPH_41] = 71;
                glyphWidths[GLYPH_48] = 94;
                glyphWidths[GLYPH_49] = 125;
                glyphWidths[GLYPH_50] = 80;
                glyphWidths[GLYPH_46] = 100;
                break;
            case 4:
                glyphWidths[GLYPH_25] = 50;
                glyphWidths[GLYPH_26] = 125;
                glyphWidths[GLYPH_27] = 57;
                glyphWidths[GLYPH_28] = 114;
                glyphWidths[GLYPH_29] = 41;
                glyphWidths[GLYPH_37] = 72;
                glyphWidths[GLYPH_38] = 183;
                glyphWidths[GLYPH_39] = 83;
                glyphWidths[GLYPH_40] = 166;
                glyphWidths[GLYPH_41] = 60;
                glyphWidths[GLYPH_48] = 94;
                glyphWidths[GLYPH_49] = 125;
                glyphWidths[GLYPH_50] = 80;
                glyphWidths[GLYPH_46] = 116;
                break;
            default:
                break;
        }
    
        // Glyph Widths
        glyphWidths[GLYPH_0] = 150;
        // All widths must be set before the offset loop below, since every offset is a running sum
        // of the widths of the glyphs before it in its group.
        glyphWidths[GLYPH_1] = 53;
        glyphWidths[GLYPH_2] = 9;
        glyphWidths[GLYPH_3] = 9;
        glyphWidths[GLYPH_4] = 9;
        glyphWidths[GLYPH_5] = 9;
        glyphWidths[GLYPH_6] = 12;
        glyphWidths[GLYPH_7] = 12;
        glyphWidths[GLYPH_8] = 12;
        glyphWidths[GLYPH_9] = 12;
        glyphWidths[GLYPH_10] = 12;
        glyphWidths[GLYPH_11] = 12;
        glyphWidths[GLYPH_12] = 12;
        glyphWidths[GLYPH_13] = 12;
        glyphWidths[GLYPH_14] = 7;
        glyphWidths[GLYPH_15] = 7;
        glyphWidths[GLYPH_16] = 7;
        glyphWidths[GLYPH_17] = 7;
        glyphWidths[GLYPH_18] = 9;
        glyphWidths[GLYPH_19] = 41;
        glyphWidths[GLYPH_20] = 41;
        glyphWidths[GLYPH_21] = 41;
        glyphWidths[GLYPH_22] = 48;
        glyphWidths[GLYPH_23] = 41;
        glyphWidths[GLYPH_24] = 46;
        glyphWidths[GLYPH_43] = 34;
        glyphWidths[GLYPH_30] = 18;
        glyphWidths[GLYPH_31] = 18;
        glyphWidths[GLYPH_32] = 18;
        glyphWidths[GLYPH_33] = 18;
        glyphWidths[GLYPH_34] = 18;
        glyphWidths[GLYPH_35] = 18;
        glyphWidths[GLYPH_36] = 18;
        glyphWidths[GLYPH_42] = 73;
        glyphWidths[GLYPH_44] = 30;
        glyphWidths[GLYPH_45] = 110;
        glyphWidths[GLYPH_47] = 14;
        glyphWidths[GLYPH_51] = 66;
        glyphWidths[GLYPH_52] = 66;
        glyphWidths[GLYPH_53] = 66;
        glyphWidths[GLYPH_55] = 66;
        glyphWidths[GLYPH_56] = 66;
        glyphWidths[GLYPH_54] = 500;
        
        // Initialize root images collection
        for (byte i = 0; i < 24; i++) {
            // Emptying the cache makes loadIcon below read each root image from resources instead
            // of returning one left from an earlier call, which matters when loadGlyphs runs
            // again.
            icons[i] = null;
        }
        
        // Finish setting up image data
        try {
            // Derive positional data for source glyphs in source images
            for (byte glyph = 0; glyph < 57; glyph++) {
                // For each glyph all 24 groups are scanned, and offset adds up the widths of the
                // glyphs to its left in the same group. Glyph 4 follows glyphs 2 and 3 in group 2,
                // each 9 wide, so its offset is 18. GLYPH_43 at the end of group 6 gets
                // 41+41+41+48+41+46 = 258.
                for (byte root = 0; root < 24; root++) {
                    int offset = 0;
                    for (byte i = 0; i < glyphGroups[root].length; i++) {
                        if (glyphGroups[root][i] == glyph) {
                            glyphGroup[glyph] = root;
                            glyphOffsets[glyph] = offset;
                        }
                        offset += glyphWidths[glyphGroups[root][i]];
                    }
                }
            }

            // Decide whether to keep root images cached or load them as needed, based on test gc results and memory available
            Runtime r = Runtime.getRuntime();
            // Free memory is measured after a collection, a 24x24 test image is created and
            // dropped, and after another collection newSpace is how much less memory is free than
            // before the image.
            r.gc();
            long before = r.freeMemory();
            r.gc();
            long avail =  r.freeMemory();
            Image.createImage(24, 24);
            r.gc();
            long newSpace = avail - r.freeMemory();   
            // Root images stay cached when the test image still cost under 200 bytes, when more
            // than 270000 bytes were free, on device type 1, or on device type 2 unless the screen
            // is compact. Otherwise only the roots loaded again below stay cached.
            if ((newSpace < 200 || before > 270000) || (navigator.deviceType == 2 && !isCompactScreen()) || (navigator.deviceType == 1)) {
                imagesLoaded = true;
            } else {
                imagesLoaded = false;
            }

            // Load root images
            Image newImage = null;
            for (int i = 0; i < 24; i++) {
                // Every root image is loaded here even when it will not be cached, so its height
                // can be given to all glyphs of its group.
                newImage = loadIcon(i);

                // Set glyph heights
                if (newImage != null) {
                    for (byte k = 0; k < glyphGroups[i].length; k++) {
                        glyphHeights[glyphGroups[i][k]] = newImage.getHeight();
                    }
                }

                // Load image set
                if (imagesLoaded == true) {
                    icons[i] = newImage;
                } else {
                    icons[i] = null;
                }

            }

            // Keep the most used root images loaded
            if (isLargeScreen()) {
                // These roots are cached whatever imagesLoaded decided. On large screens the
                // layout uses GLYPH_31 icons and GLYPH_37 labels, found in groups 9 and 8.
                // Elsewhere it uses GLYPH_7 icons and GLYPH_25 labels, found in groups 3 and 7.
                icons[9] = loadIcon(9);
            } else {
                icons[3] = loadIcon(3);
            }
            // Group 2 holds GLYPH_2 and GLYPH_3, the scroll arrows paint draws, so it is cached on
            // every screen size.
            icons[2] = loadIcon(2);
            if (isLargeScreen()) {
                icons[8] = loadIcon(8);
            } else {
                icons[7] = loadIcon(7);
            }
            
        } catch (NullPointerException e) {
            // A NullPointerException during setup is logged and the rest of setup is skipped, but
            // the animation level below is still read.
            navigator.logError(e, "SetupImages");
        }
        
        // The AnimationLevel app property overrides the default 3. A value of 0 stops paint from
        // starting a slide and stops rebuildElements from setting one up.
        animationLevel = 3;
        String animLevel = midlet.getAppProperty("AnimationLevel");
        if (animLevel != null && animLevel.length() > 0) {
            animationLevel = Integer.parseInt(animLevel);
        }
        
    }
    
    /**
     * Returns the cached root image for an index if one is held. Otherwise it loads image number
     * icon through the strings object without caching it. Any exception gives null, which
     * drawGlyph and loadGlyphs treat as nothing to draw or measure.
     */
    private Image loadIcon(int icon) {
    
        // Return root image if it is already loaded
        if (icons[icon] != null) {
            return icons[icon];
        }
        
        // Load the icon
        Image img = null;
        try {
            img = midlet.strings.loadImage("fs_" + icon + ".png");
        } catch (Exception e) {}
        
        return img;
    
    }
    
/*
    Canvas drawing methods
*/

    // Draws a glyph cut out of its root image; nothing is drawn if the root image cannot be loaded
    public final void drawGlyph(Graphics g, byte item, int x, int y, int anchor) {
        
        Image glyphs = null;
        // The caller's clip is saved because drawing the glyph narrows the clip to the glyph's own
        // rectangle, and later drawing needs the original back.
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        // With an uncached root, loadIcon reads the image from resources again on every draw.
        glyphs = loadIcon(glyphGroup[item]);
        
        if (glyphs != null) {
            // Clipping to the glyph's size and drawing the whole root image shifted left by the
            // glyph's offset leaves only that glyph visible. GLYPH_4, at offset 18, is drawn with
            // the image's left edge at x - 18.
            g.setClip(x, y, glyphWidths[item], glyphHeights[item]);
            g.drawImage(glyphs, x - glyphOffsets[item], y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX1, clipY1, clipW, clipH);
        }
        
    }
    
    /**
     * Starts a pending slide, then draws the current screen. Scrolling screen types get a
     * background fill, their elements shifted by scrollY, and arrow bars. The fixed screen types
     * are drawn unscrolled, other types draw nothing, and any exception is logged.
     */
    public final void paint(Graphics g) {
        
        // Set in motion queued animations
        if (scrollDelta != 0 && animationTask == null && scrollDirection != 0 && animationLevel != 0) {
            // A slide set up by rebuildElements starts on the first paint that finds no running
            // task, so it is not scheduled twice.
            startAnimation();
        }
        
        int screenType = navigator.screenType();
        try {
            switch (screenType) {
                // These screen types are drawn scrolled by scrollY, with arrow bars at the edges.
                case 1:
                case 3:
                case 12:
                case 15:
                case 21:
                case 24:
                case 27:
                case 33:
                case 48:
                case 51:
                case 57:
                case 60:
                case 63:
                case 65:
                    
                    // Draw the background
                    g.setColor(background);
                    g.fillRect(0, 0, width, height);
                    
                    // Draw interface elements
                    drawElements(g, 0, scrollY);
                    
                    // Draw scroll arrows
                    if (showTopArrow) {
                        // Both arrows are centered using GLYPH_3's width; GLYPH_2 is also 9 wide,
                        // so they line up.
                        int arrowX = (width - glyphWidths[GLYPH_3]) / 2;
                        g.setColor(0xBEBEBE);

                        // Draw down arrow
                        int bottomArrowY = height - 11 + ((11 - glyphHeights[GLYPH_3]) / 2);
                        // The down bar is an 11-pixel strip at the bottom, shown while content
                        // continues below the window. The arrow is centered in it: with height 300
                        // and a 7-pixel glyph, bottomArrowY = 289 + 2 = 291.
                        if (scrollY + height < contentHeight) {
                            g.fillRect(0, height - 11, width, 11);
                            drawGlyph(g, GLYPH_3, arrowX, bottomArrowY, Graphics.TOP | Graphics.LEFT);
                        }
                        
                        // Draw up arrow
                        int topArrowY = (11 - glyphHeights[GLYPH_3]) / 2;
                        // The up bar appears as soon as the view is scrolled at all, and is drawn
                        // after the down bar.
                        if (scrollY > 0) {
                            g.fillRect(0, 0, width, 11);
                            drawGlyph(g, GLYPH_2, arrowX, topArrowY, Graphics.TOP | Graphics.LEFT);
                        }
                        
                    }
                    
                    break;
                // These types ignore scrollY and draw at scroll 0.
                case 9:
                case 36:
                case 39:
                case 42:
                case 45:
                case 64:
                    
                    // Draw background
                    g.setColor(background);
                    g.fillRect(0, 0, width, height);
                    
                    // Draw the elements without scrolling
                    drawElements(g, 0, 0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            navigator.logError(e, "paint()");
        }
        
    }
    
/*
    Key Handling
*/

    protected final void keyPressed(int keyCode) {
        
        // Keys are ignored while scrollDelta is non-zero, that is while a slide is in progress.
        if (scrollDelta != 0) {
            return;
        }
        
        // In debug mode the raw code is shown on a debug page, but handling continues below with
        // the same code.
        if (navigator.debugMode) {
            PageRequest debugScreen = new PageRequest(navigator, 21);
            debugScreen.setContent(midlet.strings.debugTitle, "keycode=" + keyCode, -1, true, false);
            navigator.showPage(debugScreen);
        }
        
        // Normalize letter keys of QWERTY devices to number keys
        if (keyCode > Canvas.KEY_NUM9) {    
            // Letter codes are their character values, all above KEY_NUM9 (57). Each group of
            // device ids maps its own letter cluster onto digits 1 to 6, and other devices map a
            // nine-letter block onto 1 to 9. Letters not in a table pass through unchanged.
            int newCode = keyCode;
            if (navigator.deviceId == 627) {
                switch (keyCode) {
                    case 'd': newCode = Canvas.KEY_NUM4; break;
                    case 'e': newCode = Canvas.KEY_NUM1; break;
                    case 'g': newCode = Canvas.KEY_NUM5; break;
                    case 'j': newCode = Canvas.KEY_NUM6; break;
                    case 't': newCode = Canvas.KEY_NUM2; break;
                    case 'u': newCode = Canvas.KEY_NUM3; break;
                }
            } else if (navigator.deviceId == 824 || navigator.deviceId == 1259 || navigator.deviceId == 1347 || navigator.deviceId == 1355) {
                switch (keyCode) {
                    case 'd': newCode = Canvas.KEY_NUM4; break;
                    case 'e': newCode = Canvas.KEY_NUM1; break;
                    case 'f': newCode = Canvas.KEY_NUM5; break;
                    case 'g': newCode = Canvas.KEY_NUM6; break;
                    case 'r': newCode = Canvas.KEY_NUM2; break;
                    case 't': newCode = Canvas.KEY_NUM3; break;
                }
            } else if (navigator.deviceId == 1275 || navigator.deviceId == 1324) {
                switch (keyCode) {
                    case 'f': newCode = Canvas.KEY_NUM4; break;
                    case 'g': newCode = Canvas.KEY_NUM5; break;
                    case 'h': newCode = Canvas.KEY_NUM6; break;
                    case 'r': newCode = Canvas.KEY_NUM1; break;
                    case 't': newCode = Canvas.KEY_NUM2; break;
                    case 'y': newCode = Canvas.KEY_NUM3; break;
                }
            } else if (navigator.deviceId == 1152 || navigator.deviceId == 903 || navigator.deviceId == 1296) {
                switch (keyCode) {
                    case 'e': newCode = Canvas.KEY_NUM3; break;
                    case 'q': newCode = Canvas.KEY_NUM1; break;
                    case 'r': newCode = Canvas.KEY_NUM4; break;
                    case 't': newCode = Canvas.KEY_NUM5; break;
                    case 'w': newCode = Canvas.KEY_NUM2; break;
                    case 'y': newCode = Canvas.KEY_NUM6; break;
                }
            } else if (navigator.deviceId == 1308) {
                switch (keyCode) {
                    case 'I': newCode = Canvas.KEY_NUM2; break;
                    case 'J': newCode = Canvas.KEY_NUM4; break;
                    case 'K': newCode = Canvas.KEY_NUM5; break;
                    case 'L': newCode = Canvas.KEY_NUM6; break;
                    case 'O': newCode = Canvas.KEY_NUM3; break;
                    case 'U': newCode = Canvas.KEY_NUM1; break;
                }                
            } else {
                switch (keyCode) {
                    case 'c': newCode = Canvas.KEY_NUM9; break;
                    case 'd': newCode = Canvas.KEY_NUM5; break;
                    case 'e': newCode = Canvas.KEY_NUM2; break;
                    case 'f': newCode = Canvas.KEY_NUM6; break;
                    case 'r': newCode = Canvas.KEY_NUM3; break;
                    case 's': newCode = Canvas.KEY_NUM4; break;
                    case 'w': newCode = Canvas.KEY_NUM1; break;
                    case 'x': newCode = Canvas.KEY_NUM8; break;
                    case 'z': newCode = Canvas.KEY_NUM7; break;
                }
            }
            keyCode = newCode;
        }
        
        // Handle normal key events
        PageRequest currentScreen = navigator.currentRequest();
        int screen = navigator.screenType();
        
        // Map number keys to the arrow key codes on scrolling screens
        if (navigator.numericKeys && (screen == 42 || screen == 39 || screen == 36 || screen == 15 || screen == 9)) {
            // With numericKeys on, digits 2, 8, 4, 6 and 5 are rewritten to -1, -2, -3, -4 and -5
            // before getGameAction is called below. On these five screens the digits therefore
            // take the same path as those codes.
            switch (keyCode) {
                case Canvas.KEY_NUM2: keyCode = -1; break;
                case Canvas.KEY_NUM4: keyCode = -3; break;
                case Canvas.KEY_NUM5: keyCode = -5; break;
                case Canvas.KEY_NUM6: keyCode = -4; break;
                case Canvas.KEY_NUM8: keyCode = -2; break;
            }
        }
        
        // On this device the z code is remapped to x after the layout step, since the default
        // table above maps x to 8.
        if (navigator.deviceId == 903 && keyCode == 'z') {
            keyCode = 'x';
        }
        
        // The action is computed after all rewriting, so a normalized letter or digit yields the
        // game action of its new code.
        int action = getGameAction(keyCode);
        
        // Handle number keys
        if (screen == 1 && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && !navigator.inputActive) {
            // Choosing by digit clears selectionActive, so the next rebuild draws no cursor line.
            navigator.selectionActive = false;
            // Digit keys 1 to 9 map to selections 1 to 9.
            navigator.selectHome(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        // The same digit-to-row rule repeats for the other menus: KEY_NUM1 gives 1 and KEY_NUM9
        // gives 9, and each branch returns before any arrow handling.
        if (screen == 3 && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && !navigator.inputActive) {
            navigator.selectionActive = false;
            navigator.selectRecentSearch(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        if (screen == 33 && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && !navigator.inputActive) {
            navigator.selectionActive = false;
            navigator.selectWhatsHot(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        // On these screens '0' is also accepted and gives selection 0.
        if (screen == 12 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !navigator.inputActive) {
            navigator.selectionActive = false;
            navigator.selectOption(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        if (screen == 63 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !navigator.inputActive) {
            navigator.selectionActive = false;
            navigator.selectFontSize(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        // On screen 42, digits 0 to 8 give article menu choices 0 to 8. Key 9 (code 57) opens the
        // search page only for registered users; no return follows it, so the game-action test
        // below still runs with the same code.
        if (screen == 42) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM8 && !navigator.inputActive) {
                navigator.selectionActive = false;
                navigator.selectArticleMenu(keyCode - Canvas.KEY_NUM1 + 1);
                return;
            }
            if (keyCode == 57 && navigator.registered) {
                // Request search screen
                PageRequest searchScreen = new PageRequest(navigator, 21);
                searchScreen.setContent(midlet.strings.searchTitle, midlet.strings.searchQuery, -98, true, false);
                navigator.showPage(searchScreen);
            }
            // Arrow and fire actions on this screen go to navigate, the same handler screen 39
            // uses below.
            if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) {
                navigator.navigate(action);
                return;
            }
        }
        if (screen == 45 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !navigator.inputActive) {
            navigator.selectionActive = false;
            navigator.selectArticleMenu(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        
        // Handle game actions
        if (screen == 39 && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)) {
            // Each paging screen type has its own controller handler for the five actions: 39 uses
            // navigate, 36 scrollAction, 15 pageAction and 9 listAction.
            navigator.navigate(action);
            return;
        }
        if (screen == 36 && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)) {
            navigator.scrollAction(action);
            return;
        }
        if (screen == 15 && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)) {
            navigator.pageAction(action);
            return;
        }
        if (screen == 9 && (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)) {
            navigator.listAction(action);
            return;
        }
        
        // Handle languages screen
        if (screen == 57 && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM1 + midlet.strings.languages.length - 1) {
            // Accepted digits stop at the number of languages. With three languages only KEY_NUM1
            // to KEY_NUM3 are taken, and other digits fall through.
            navigator.selectionActive = false;
            navigator.selectLanguage(keyCode - Canvas.KEY_NUM1 + 1);
            return;
        }
        
        // Move and fire the selection with the arrow keys
        if (!midlet.controller.useCommandKeys) { 
            // When arrow keys are not reserved for commands, up and down move the menu cursor.
            // Setting selectionActive makes the rebuilt screen draw the cursor line.
            switch (screen) {
                case 1: 
                case 3: 
                case 12: 
                case 33: 
                case 45:
                case 57:
                case 63: 
                    if (action == Canvas.UP || action == Canvas.DOWN) {
                        navigator.selectionActive = true;
                        navigator.moveCursorKey(action);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Fire passes the cursor row stored in the request's state to the same selector a
            // digit key uses.
            if (action == Canvas.FIRE) {
                switch (screen) {
                    case 1: 
                        navigator.selectionActive = true;
                        navigator.selectHome(currentScreen.state); 
                        return;
                    case 3: 
                        navigator.selectionActive = true;
                        navigator.selectRecentSearch(currentScreen.state);
                        return;
                    case 12: 
                        navigator.selectionActive = true;
                        navigator.selectOption(currentScreen.state); 
                        return;
                    case 33: 
                        navigator.selectionActive = true;
                        navigator.selectWhatsHot(currentScreen.state); 
                        return;
                    case 45: 
                        navigator.selectionActive = true;
                        navigator.selectArticleMenu(currentScreen.state);
                        return;
                    case 57:
                        navigator.selectionActive = true;
                        navigator.selectLanguage(currentScreen.state);
                        return;
                    case 63:
                        navigator.selectionActive = true;
                        navigator.selectFontSize(currentScreen.state);
                        return;
                    default:
                        break;
                }
            }
        }
        
        // Handle scrolling keys
        switch (screen) {
            // These screens move through moveCursor. Screens 1 and 33 reach this only when
            // useCommandKeys is set, because otherwise their up and down keys returned above.
            case 1: 
            case 21: 
            case 24:
            case 27: 
            case 33:
            case 48:
            case 51: 
            case 60: 
            case 65: 
                if (action == Canvas.UP || action == Canvas.DOWN) {
                    navigator.moveCursor(action);
                    return;
                }
                break;
            default:
                break;
        }
        
    }

    protected final void keyRepeated(int keyCode) {
        
        // Held keys only repeat vertical movement, with the raw key code and none of keyPressed's
        // letter or digit rewriting. Menus use moveCursor here rather than moveCursorKey.
        if (scrollDelta != 0) {
            return;
        }
        
        // Get game action 
        int action = getGameAction(keyCode);
        
        // Handle scrolling keys
        switch (navigator.screenType()) {
            case 1: 
            case 3: 
            case 12:
            case 15: 
            case 21:
            case 24:
            case 27: 
            case 33: 
            case 48: 
            case 51: 
            case 57: 
            case 60: 
                if (action == Canvas.UP || action == Canvas.DOWN) {
                    navigator.moveCursor(action);
                    return;
                }      
                break;
            default:
                break;
        }
        
    }

    protected final void keyReleased(int keyCode) {
        
    }
    
    /**
     * Removes the MIDP commands the builders add, but only when soft-key items are off. In MIDP,
     * removing a command that is not on the canvas has no effect.
     */
    public final void removeCommands() {
        if (!navigator.useSoftKeyItems) {
            removeCommand(midlet.homeCommand);
            removeCommand(midlet.selectCommand);
            removeCommand(midlet.backCommand);
            removeCommand(midlet.reloadCommand);
            removeCommand(midlet.bookmarksCommand);
            removeCommand(midlet.searchCommand);
            removeCommand(midlet.forwardCommand);
            removeCommand(midlet.helpCommand);
        }
    }
    
/*
    Animation
*/

    // Begins a timed scroll animation of the canvas
    public final void startAnimation() {
        
        // An older task is cancelled first so two tasks never drive the same slide. The new one
        // first runs after animationDelay and then repeats every animationDelay milliseconds.
        if (animationTask != null) {
            animationTask.cancel();
        }
        
        animationTask = new ScrollTask(this);
        
        // Start animation task
        timer.schedule(animationTask, animationDelay, animationDelay);
        
    }
    
    // Rebuilds the entire canvas from scratch for a new or refreshed screen by populating the UI element collections
    public final synchronized void rebuildElements() {
        
        // Clear the UI element collection
        elements.removeAllElements();
        // Highlights are cleared along with the elements so no outline from the old screen
        // survives.
        highlights.removeAllElements();
        
        // Remove old command handlers
        if (navigator.useSoftKeyItems) {
            // Each builder below re-adds its own soft-key items or commands, so the old ones are
            // dropped here first.
            commandElements.removeAllElements();
        } else {
            removeCommands();
        }
        
        // Initialize canvas layout position variables
        contentHeight = height;
        
        // Get the request details
        PageRequest request = navigator.currentRequest();
        
        // Prepare canvas for different layout and content based on the current screen
        int screen = navigator.screenType();
        // contentHeight was set to the screen height just above. A type with no case, or a builder
        // that returns early, therefore reports nothing to scroll.
        switch (screen) {
            case 1: {
                
                // Home screen with logo and five glyph labels
                RectItem cursorLine = null;
                // labelGap is 4 pixels normally and drops to 2 when the label block is wider than
                // the screen.
                int labelGap = 4;
                // Glyphs depend on screen class: large screens use GLYPH_42 and GLYPH_49 with the
                // GLYPH_37 labels, compact screens GLYPH_44 and GLYPH_50, and others GLYPH_1 and
                // GLYPH_48. Screens that are not large use the GLYPH_25 labels.
                byte logoGlyph = isLargeScreen() ? GLYPH_42 : isCompactScreen() ? GLYPH_44 : GLYPH_1;
                byte logoTextGlyph = isLargeScreen() ? GLYPH_49 : isCompactScreen() ? GLYPH_50 : GLYPH_48;
                int logoHeight = glyphHeights[logoGlyph];
                int logoWidth = glyphWidths[logoGlyph] + 2 + glyphWidths[logoTextGlyph];
                byte firstLabel = isLargeScreen() ? GLYPH_37 : GLYPH_25;
                byte firstIcon = isLargeScreen() ? GLYPH_31 : GLYPH_7;
                int iconWidth = glyphWidths[firstIcon];
                int iconHeight = glyphHeights[firstIcon];
                int labelHeight = glyphHeights[firstLabel];
                int rowStep = labelHeight;
                // padding is an eighth of the height left after the logo, five rows and GLYPH_46's
                // height, clamped to 0..8. For example, height 300, logo 40, rows 20 and GLYPH_46
                // 30 give (300-40-100-30)/8 = 16, clamped to 8.
                int padding = (height - logoHeight - rowStep * 5 - glyphHeights[GLYPH_46]) / 8;
                if (padding > 8) {
                    padding = 8;
                }
                if (padding < 0) {
                    padding = 0;
                }
                int logoX = (width - logoWidth) / 2;
                // A padding of 1 gives no top margin; only the per-row padding remains.
                int top = padding > 1 ? padding : 0;
                
                // Draw logo only on screens larger than 120x120
                if (width > 120 && height > 120) {
                    // The logo is two glyphs: the text glyph sits 2 pixels right of the mark and
                    // is centered on its height.
                    new GlyphItem(this, logoX, top, logoGlyph, false, elements);
                    new GlyphItem(this, logoX + glyphWidths[logoGlyph] + 2, top + (glyphHeights[logoGlyph] - glyphHeights[logoTextGlyph]) / 2, logoTextGlyph, false, elements);
                    top += logoHeight;
                } else {
                    top += 2;
                }
                
                // Center the widest label
                int maxLabelWidth = 0;
                // The five labels are consecutive glyphs, and the widest one sets a shared left
                // edge that centers the icon-and-label block.
                for (int i = 0; i < 5; i++) {
                    if (maxLabelWidth < glyphWidths[firstLabel + i]) {
                        maxLabelWidth = glyphWidths[firstLabel + i];
                    }
                }
                // For example, width 176, widest label 112 and icon 12 give left =
                // (176-112-12-4)/2 = 24. A negative result pins the block to x 0.
                int left = (width - maxLabelWidth - iconWidth - 4) / 2;
                if (left < 0) {
                    left = 0;
                    labelGap = 2;
                }
                // iconShift centers the icon on the label line; a taller icon is raised by half
                // the height difference.
                int iconShift = (iconHeight - labelHeight) / 2;
                // -98 never equals a row number, so without selectionActive no cursor line is
                // drawn.
                int selected = navigator.selectionActive ? navigator.currentRequest().state : -98;
                for (int i = 0; i < 5; i++) {
                    int rowTop = top + padding;
                    GlyphItem iconItem = new GlyphItem(this, left, rowTop - iconShift, (byte) (firstIcon + i), true, elements);
                    // Icon and label both carry tap action 1 with the row's digit key code, so a
                    // tap acts like pressing that digit in keyPressed.
                    iconItem.setTap(1, digitKeyCode(i + 1));
                    GlyphItem labelItem = new GlyphItem(this, left + iconWidth + labelGap, rowTop, (byte) (firstLabel + i), true, elements);
                    labelItem.setTap(1, digitKeyCode(i + 1));
                    // The cursor line is a 2-pixel bar just under the chosen label, as wide as the
                    // label glyph.
                    if (selected == i + 1) {
                        cursorLine = new RectItem(this, left + iconWidth + labelGap, rowTop + labelHeight, glyphWidths[(byte) (firstLabel + i)], 2, blue, true, true, true, true, 1, blue, true, elements);
                    }
                    top = rowTop + rowStep;
                }
                
                // Keep the cursor line on top
                if (cursorLine != null) {
                    // Elements paint in vector order, so moving the line to the end keeps later
                    // rows' items from covering it.
                    elements.removeElement(cursorLine);
                    elements.addElement(cursorLine);
                }
                
                // Soft-key items are placed at y = height, which after adjustForDevice's 42-pixel
                // cut lies in the reserved strip below the layout area. dispatchTap fires a
                // command item's command only when its tapAction is 3, the value passed to
                // setCommand here.
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_55, true, commandElements);
                    menu.setCommand(3, midlet.bookmarksCommand);
                } else {
                    addCommand(midlet.bookmarksCommand);
                }
                // contentHeight ends at the bottom of the last row, which paint compares with
                // scrollY + height for the down arrow.
                contentHeight = top;
                break;
            }
            case 3:
                buildRecentSearches(elements);
                break;
            case 9:
                buildSearchResults(elements, false);
                break;
            case 12: {
                
                // verticalOffset is the running top of the next row; each row takes rowHeight plus
                // paddingBetweenRows. On screens 128 or less high the padding becomes 1 and the
                // first row starts at 0.
                int verticalOffset = 8;
                int paddingBetweenRows = 4;
                int row = 1;
                byte firstIcon = isLargeScreen() ? GLYPH_31 : GLYPH_7;
                int rowHeight = (lineHeight > glyphHeights[firstIcon])? lineHeight : glyphHeights[firstIcon];
                    
                // Calculate padding values
                if (height <= 128) {
                    paddingBetweenRows = 1;
                    verticalOffset = 0;
                }
                // glyph starts one below the first icon and is incremented before each row, so
                // rows take consecutive icons.
                int glyph = firstIcon - 1;
                int curs = navigator.selectionActive ? navigator.currentRequest().state : -98;
                
                // Optional first option
                if (navigator.showTechScreen) {
                    // When the extra first option is shown, the following rows start at row 2, so
                    // their digit keys and cursor rows each move up by one.
                    glyph++;
                    drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2), (byte) glyph, midlet.strings.firstOption, 0, background, smallFont, true, 1, digitKeyCode(1), elements);
                    if (curs == 1) {
                        int selectionWidth = smallFont.stringWidth(midlet.strings.firstOption);
                        new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2) + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                    }
                    row++;
                    verticalOffset += rowHeight + paddingBetweenRows;
                }
                glyph++;
                drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2), (byte) glyph, midlet.strings.optionTwo, 0, background, smallFont, true, 1, digitKeyCode(row), elements);
                if (curs == row) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.optionTwo);
                    new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2) + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                row++;
                verticalOffset += rowHeight + paddingBetweenRows;
                glyph++;
                drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2), (byte) glyph, midlet.strings.optionThree, 0, background, smallFont, true, 1, digitKeyCode(row), elements);
                if (curs == row) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.optionThree);
                    new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2) + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                row++;
                verticalOffset += rowHeight + paddingBetweenRows;
                glyph++;
                drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2), (byte) glyph, midlet.strings.optionFour, 0, background, smallFont, true, 1, digitKeyCode(row), elements);
                if (curs == row) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.optionFour);
                    new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2) + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                row++;
                verticalOffset += rowHeight + paddingBetweenRows;
                glyph++;
                drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2), (byte) glyph, midlet.strings.optionFive, 0, background, smallFont, true, 1, digitKeyCode(row), elements);
                if (curs == row) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.optionFive);
                    new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2) + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                row++;
                verticalOffset += rowHeight + paddingBetweenRows;
                // The sixth option is added only when more than one language is available.
                if (midlet.strings.languages.length > 1) {
                    glyph++;
                    drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2), (byte) glyph, midlet.strings.optionSix, 0, background, smallFont, true, 1, digitKeyCode(row), elements);
                    if (curs == row) {
                        int selectionWidth = smallFont.stringWidth(midlet.strings.optionSix);
                        new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - lineHeight) / 2) + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                    }
                    verticalOffset += rowHeight + paddingBetweenRows;
                }
                
                // Add the softkey command
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                
                contentHeight = verticalOffset;
                break;
            }
            case 15:
                buildDetailScreen(elements);
                break;
            case 21:
                
                // Build header
                buildHeader(background, request.message, request.title, request.clearHistory, request.showBack, 0, 0, (byte) -98, false, elements);
                break;
            case 24: {
                
                // About screen with logo and app details
                byte glyphID = isCompactScreen() ? GLYPH_45 : (byte) 0;
                // middle is half the height left after the glyph, five or six text lines and an
                // 11-pixel margin. It is used both above the glyph and between the glyph and the
                // text. For example, height 300, glyph 60 and five 15-pixel lines give
                // (300-135-11)/2 = 77.
                int middle = (height - (glyphHeights[glyphID] + smallFont.getHeight() * (navigator.trialDays != -99 ? 6 : 5)) - 11) / 2;
                // When nothing is left over, a 1-pixel gap is used.
                if (middle <= 0) {
                    middle = 1;
                }
                int horizontal = (width - glyphWidths[glyphID]) / 2;
                int top = middle;
                new GlyphItem(this, horizontal, top, glyphID, true, elements);
                top += glyphHeights[glyphID] + middle;
                int textColor = blue;
                
                String title = midlet.strings.aboutTitle;
                new TextItem(this, (width - smallFont.stringWidth(title)) / 2, top, title, smallFont, textColor, true, elements);
                top += smallFont.getHeight();
                String site = "publisher.example";
                new TextItem(this, (width - smallFont.stringWidth(site)) / 2, top, site, smallFont, textColor, true, elements);
                top += smallFont.getHeight();
                String email = "help@publisher.example";
                // This line is shown only when it fits the screen width; otherwise top does not
                // advance.
                if (smallFont.stringWidth(email) < width) {
                    new TextItem(this, (width - smallFont.stringWidth(email)) / 2, top, email, smallFont, textColor, true, elements);
                    top += smallFont.getHeight();
                }
                String copyright = "Copyright 2009";
                new TextItem(this, (width - smallFont.stringWidth(copyright)) / 2, top, copyright, smallFont, textColor, true, elements);
                top += smallFont.getHeight();
                String version = "v1.33";
                new TextItem(this, (width - smallFont.stringWidth(version)) / 2, top, version, smallFont, textColor, true, elements);
                top += smallFont.getHeight();

                // Add trial days until expiration
                if (navigator.trialDays != -99 && navigator.daysShown != 2) {
                    // Days are rounded up: the remaining milliseconds are divided by a day with
                    // truncation, then 1 is added. With 1.5 days left (129600000 ms) it shows 2,
                    // and with half a day left it shows 1.
                    Date date = new Date();
                    long daysUntilExpiration = (navigator.expiryTime - date.getTime()) / 86400000L + 1L;
                    String trial = midlet.strings.trialLabel + " " + daysUntilExpiration + " " + midlet.strings.daysLeftLabel;
                    new TextItem(this, (width - smallFont.stringWidth(trial)) / 2, top, trial, smallFont, textColor, true, elements);
                    top += smallFont.getHeight();
                }
                
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                
                contentHeight = top;
                break;
            }
            case 27: {
                
                addCommand(midlet.homeCommand);
                
                // App title element
                int foregroundColor = blue;
                new TextItem(this, (width - boldFont.stringWidth(midlet.strings.optionTwo)) / 2, 2, midlet.strings.optionTwo, boldFont, foregroundColor, false, elements);
                // Each wrapped block returns its bottom edge, so adding 2 after a bold heading and
                // 4 after a small body sets the gap before the next block.
                int linePosition = 2 + (boldLineHeight + 2);

                // About text items
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine1, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine2, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine3, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine4, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine5, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine6, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine7, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine8, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine9, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine10, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine11, 0, background, 4, linePosition, 1, true, elements) + 2;
                String text = midlet.strings.aboutLine12;
                // Registered users get a further sentence appended to this paragraph.
                if (navigator.registered) {
                    text = text + " " + midlet.strings.aboutLine13;
                }
                linePosition = drawWrappedText(smallFont, text, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine14, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine15, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine16, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine17, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine18, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine19, 0, background, 4, linePosition, 1, true, elements) + 4;
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine20, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine21, 0, background, 4, linePosition, 1, true, elements);
                linePosition = drawWrappedText(boldFont, midlet.strings.aboutLine22, 0, background, 4, linePosition, 1, true, elements) + 2;
                linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine23, 0, background, 4, linePosition, 1, true, elements);
                if (navigator.carrierCode == 4) {
                    linePosition += 2;
                    linePosition = drawWrappedText(smallFont, midlet.strings.aboutLine24, 0, background, 4, linePosition, 1, true, elements);
                }
                // 5 pixels below the last block end the scrollable content.
                linePosition += 5;

                // Handle bottom items
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                
                contentHeight = linePosition;
                break;
            }
            case 33:
                buildWhatsHot(elements);
                break;
            case 36:
                buildListScreen(elements, false);
                break;
            case 39:
                buildArticleScreen(elements, false);
                break;
            case 42:
                buildArticleScreen(elements, false);
                break;
            case 45: {
                
                // Settings popup over the greyed article
                buildArticleScreen(elements, true);
                // The article is laid out first in greyed printing mode. The popup is added
                // afterwards, so it paints on top.
                PageRequest current = midlet.controller.currentRequest();
                PageData page = current.page;
                
                // Find the widest label
                int textWidth = smallFont.stringWidth(midlet.strings.sectionsLabel);
                if (smallFont.stringWidth(midlet.strings.relatedLabel) > textWidth) {
                    textWidth = smallFont.stringWidth(midlet.strings.relatedLabel);
                }
                if (smallFont.stringWidth(midlet.strings.pagesLabel) > textWidth) {
                    textWidth = smallFont.stringWidth(midlet.strings.pagesLabel);
                }
                if (smallFont.stringWidth(midlet.strings.navigationLabel) > textWidth) {
                    textWidth = smallFont.stringWidth(midlet.strings.navigationLabel);
                }
                if (smallFont.stringWidth(midlet.strings.closeLabel) > textWidth) {
                    textWidth = smallFont.stringWidth(midlet.strings.closeLabel);
                }
                // The box fits the icon, a 4-pixel gap, the widest label and 6 pixels of margin on
                // each side. Its height of five lines plus 27 holds five rows, each advanced by
                // lineHeight + 4, after the 6-pixel top margin.
                int boxWidth = glyphWidths[GLYPH_7_ALT] + 4 + textWidth + 12;
                int boxHeight = lineHeight * 5 + 12 + 15;
                int boxLeft = (width - boxWidth) / 2;
                int boxTop = (height - boxHeight) / 2;
                int left = boxLeft + 6;
                int top = boxTop + 6;
                new RectItem(this, boxLeft, boxTop, boxWidth, boxHeight, 16120575, true, true, true, true, 2, borderColor, false, elements);
                int rowHeight = lineHeight > glyphHeights[GLYPH_7_ALT] ? lineHeight : glyphHeights[GLYPH_7_ALT];
                int glyph = GLYPH_7_ALT - 1;
                int curs = navigator.selectionActive ? current.state : -98;
                // One labelLeft serves every row because icons 7 to 11 all have width 12 in
                // glyphWidths.
                int labelLeft = left + glyphWidths[GLYPH_7_ALT] + 4;
                
                // Labels of unavailable options are greyed out
                glyph++;
                // Each label turns grey when its condition fails: sections when page.glossary is
                // null, related when page.contents is null, pages when page.count is 0 or less,
                // navigation when navType is not 1. The close label stays black.
                drawLabel(left, top + (rowHeight - glyphHeights[GLYPH_7_ALT]) / 2, labelLeft, top + (rowHeight - lineHeight) / 2, (byte) glyph, midlet.strings.sectionsLabel, page.glossary != null ? 0 : lightGrey, 16120575, smallFont, true, 1, Canvas.KEY_NUM1, elements);
                if (curs == 1) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.sectionsLabel);
                    new RectItem(this, labelLeft, top + (rowHeight - lineHeight) / 2 + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, page.glossary != null ? blue : lightGrey, true, elements);
                }
                top += lineHeight + 4;
                glyph++;
                drawLabel(left, top + (rowHeight - glyphHeights[GLYPH_7_ALT]) / 2, labelLeft, top + (rowHeight - lineHeight) / 2, (byte) glyph, midlet.strings.relatedLabel, page.contents != null ? 0 : lightGrey, 16120575, smallFont, true, 1, Canvas.KEY_NUM2, elements);
                if (curs == 2) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.relatedLabel);
                    new RectItem(this, labelLeft, top + (rowHeight - lineHeight) / 2 + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, page.contents != null ? blue : lightGrey, true, elements);
                }
                top += lineHeight + 4;
                glyph++;
                drawLabel(left, top + (rowHeight - glyphHeights[GLYPH_7_ALT]) / 2, labelLeft, top + (rowHeight - lineHeight) / 2, (byte) glyph, midlet.strings.pagesLabel, page.count > 0 ? 0 : lightGrey, 16120575, smallFont, true, 1, Canvas.KEY_NUM3, elements);
                if (curs == 3) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.pagesLabel);
                    new RectItem(this, labelLeft, top + (rowHeight - lineHeight) / 2 + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, page.count > 0 ? blue : lightGrey, true, elements);
                }
                top += lineHeight + 4;
                glyph++;
                drawLabel(left, top + (rowHeight - glyphHeights[GLYPH_7_ALT]) / 2, labelLeft, top + (rowHeight - lineHeight) / 2, (byte) glyph, midlet.strings.navigationLabel, page.navType == 1 ? 0 : lightGrey, 16120575, smallFont, true, 1, Canvas.KEY_NUM4, elements);
                if (curs == 4) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.navigationLabel);
                    new RectItem(this, labelLeft, top + (rowHeight - lineHeight) / 2 + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, page.navType == 1 ? blue : lightGrey, true, elements);
                }
                top += lineHeight + 4;
                glyph++;
                drawLabel(left, top + (rowHeight - glyphHeights[GLYPH_7_ALT]) / 2, labelLeft, top + (rowHeight - lineHeight) / 2, (byte) glyph, midlet.strings.closeLabel, 0, 16120575, smallFont, true, 1, Canvas.KEY_NUM5, elements);
                if (curs == 5) {
                    int selectionWidth = smallFont.stringWidth(midlet.strings.closeLabel);
                    new RectItem(this, labelLeft, top + (rowHeight - lineHeight) / 2 + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                top += lineHeight + 4;
                
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                contentHeight = top;
                break;
            }
            case 48: {
                
                // Technical information screen
                int foregroundColor = blue;
                String s = "Tech Screen";
                new TextItem(this, (width - boldFont.stringWidth(s)) / 2, 2, s, boldFont, foregroundColor, false, elements);
                int top = 2 + (boldLineHeight + 6);
                
                // Used memory is measured before and after a forced collection against the same
                // total, so the difference shows what a collection frees.
                Runtime runtime = Runtime.getRuntime();
                long totalMemory = runtime.totalMemory();
                long usedBefore = totalMemory - runtime.freeMemory();
                runtime.gc();
                long usedAfter = totalMemory - runtime.freeMemory();
                // A lineGap of -4 makes each line advance 4 pixels less than the font height,
                // packing the long list tightly; each section ends with 6 extra pixels.
                top = drawWrappedText(smallFont, "SN: " + midlet.controller.serialNumber, 0, background, 4, top, -4, true, elements) + 6;
                top = drawWrappedText(boldFont, "MEMORY STATS", 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Total RAM: " + totalMemory, 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Used RAM (before gc): " + usedBefore, 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Used RAM (after gc): " + usedAfter, 0, background, 4, top, -4, true, elements) + 6;
                
                // These fonts use the MIDP proportional face, so the tech screen shows the
                // raw platform font metrics regardless of the user's font setting.
                Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                Font medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                top = drawWrappedText(boldFont, "SCREEN & FONTS", 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, "Canvas W x H: " + width + " x " + height, 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, "Double buffered: " + (isDoubleBuffered() ? "Y" : "N"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, "Font sizes: s:" + small.getHeight() + ", m:" + medium.getHeight() + ", l:" + large.getHeight(), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, "Font faces: s:" + small.getFace() + ", m:" + medium.getFace() + ", l:" + large.getFace(), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, "Font styles: s:" + small.getStyle() + ", m:" + medium.getStyle() + ", l:" + large.getStyle(), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, "Font baseline: s:" + small.getBaselinePosition() + ", m:" + medium.getBaselinePosition() + ", l:" + large.getBaselinePosition(), 0, background, 4, top, -4, true, elements) + 6;
                
                top = drawWrappedText(boldFont, "MIDP PROPERTIES", 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " device.manufacturer: " + System.getProperty("device.manufacturer"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " device.model: " + System.getProperty("device.model"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " device.group: " + System.getProperty("device.group"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " device.firmware: " + System.getProperty("device.firmware"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " device.software.version: " + System.getProperty("device.software.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " software.version: " + System.getProperty("software.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " platform: " + System.getProperty("microedition.platform"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " profiles: " + System.getProperty("microedition.profiles"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " configuration: " + System.getProperty("microedition.configuration"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " locale: " + System.getProperty("microedition.locale"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " encoding: " + System.getProperty("microedition.encoding"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " commports: " + System.getProperty("microedition.commports"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " hostname: " + System.getProperty("microedition.hostname"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " jtwi.version: " + System.getProperty("microedition.jtwi.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " media.version: " + System.getProperty("microedition.media.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " pim.version: " + System.getProperty("microedition.pim.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " m3g.version: " + System.getProperty("microedition.m3g.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " location.version: " + System.getProperty("microedition.location.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Bluetooth.api.version: " + System.getProperty("Bluetooth.api.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " io.file.FileConnection.version: " + System.getProperty("microedition.io.file.FileConnection.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " global.version: " + System.getProperty("microedition.global.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " chapi.version: " + System.getProperty("microedition.chapi.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " sip.version: " + System.getProperty("microedition.sip.version"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " supports.mixing: " + System.getProperty("supports.mixing"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " supports.audio.capture: " + System.getProperty("supports.audio.capture"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " supports.video.capture: " + System.getProperty("supports.video.capture"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " supports.recording: " + System.getProperty("supports.recording"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " audio.encodings: " + System.getProperty("audio.encodings"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " video.encodings: " + System.getProperty("video.encodings"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " video.snapshot.encodings: " + System.getProperty("video.snapshot.encodings"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " streamable.contents: " + System.getProperty("streamable.contents"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " wireless.messaging.sms.smsc: " + System.getProperty("wireless.messaging.sms.smsc"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " com.nokia.mid.dateformat: " + System.getProperty("com.nokia.mid.dateformat"), 0, background, 4, top, -4, true, elements) + 6;
                
                top = drawWrappedText(boldFont, "JAD PARAMS", 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Phone-Manufacturer: " + midlet.getAppProperty("Phone-Manufacturer"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Phone-Model: " + midlet.getAppProperty("Phone-Model"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Carrier: " + midlet.getAppProperty("Carrier"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Expiration: " + midlet.getAppProperty("Expiration"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " VENDING_MACHINE: " + midlet.getAppProperty("VENDING_MACHINE"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " ExpirationModelType: " + midlet.getAppProperty("ExpirationModelType"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " FontHeightAdjustment: " + midlet.getAppProperty("FontHeightAdjustment"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " AnimationLevel: " + midlet.getAppProperty("AnimationLevel"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " ServerMessages: " + midlet.getAppProperty("ServerMessages"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " WindowsMobile: " + midlet.getAppProperty("WindowsMobile"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " LanguageCode: " + midlet.getAppProperty("LanguageCode"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " ServerName: " + midlet.getAppProperty("ServerName"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " DisableArrowKeySelection: " + midlet.getAppProperty("DisableArrowKeySelection"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " CarrierDeviceId: " + midlet.getAppProperty("CarrierDeviceId"), 0, background, 4, top, -4, true, elements) + 6;
                
                top = drawWrappedText(boldFont, "RMS STATUS", 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " UserInfo: " + (midlet.controller.userInfoLoaded ? "OK" : "Error"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " WhatsHot: " + (midlet.controller.whatsHotLoaded ? "OK" : "Error"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Search: " + (midlet.controller.searchLoaded ? "OK" : "Error"), 0, background, 4, top, -4, true, elements);
                top = drawWrappedText(smallFont, " Bookmarks: " + (midlet.controller.bookmarksLoaded ? "OK" : "Error"), 0, background, 4, top, -4, true, elements) + 6;
                
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                
                contentHeight = top;
                break;
            }
            case 51: {
                
                int foregroundColor = blue;
                new TextItem(this, (width - boldFont.stringWidth(midlet.strings.optionThree)) / 2, 2, midlet.strings.optionThree, boldFont, foregroundColor, false, elements);
                int top = 2 + (boldLineHeight + 2);
                int linePosition = drawWrappedText(smallFont, midlet.strings.infoText, 0, background, 4, top, 1, true, elements);
                linePosition += 5;
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                contentHeight = linePosition;
                break;
            }
            case 57:
                buildLanguageChooser(elements);
                break;
            case 60: {
                
                // Trial expiration notice
                String message = navigator.daysShown == 1 ? midlet.strings.expiringMessage : midlet.strings.trialMessage;
                // daysShown 1 picks the expiring text, 2 the expired text, and any other value the
                // trial text. The day count is put in front of it.
                if (navigator.daysShown == 2) {
                    message = midlet.strings.expiredMessage;
                }
                buildHeader(background, midlet.strings.expiryTitle, String.valueOf(midlet.controller.trialDays) + message, false, false, 0, 0, (byte) -98, false, elements);
                if (navigator.useSoftKeyItems) {
                    // On this screen the bar glyph sits at height minus its own height, unlike the
                    // other screens, which place it at height.
                    new GlyphItem(this, 0, height - glyphHeights[GLYPH_54], GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, width - glyphWidths[GLYPH_53], height, GLYPH_53, true, commandElements);
                    menu.setCommand(3, midlet.selectCommand);
                    // Leaving the case here means the MIDP select command below is added only when
                    // soft-key items are off.
                    break;
                }
                addCommand(midlet.selectCommand);
                break;
            }
            case 63: {
                
                // Font size selection
                int verticalOffset = 8;
                int paddingBetweenRows = 4;
                byte glyphStart = isLargeScreen() ? GLYPH_31 : GLYPH_7;
                // Row height comes from the largest platform font, so all three sample rows, each
                // drawn in its own size, get the same height.
                int fontHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
                int rowHeight = (fontHeight > glyphHeights[glyphStart])? fontHeight : glyphHeights[glyphStart];
                    
                // Calculate padding values
                if (height <= 128) {
                    paddingBetweenRows = 1;
                    verticalOffset = 0;
                }
                int glyph = glyphStart - 1;
                int curs = navigator.selectionActive ? navigator.currentRequest().state : -98;
                
                // Display current font size setting on larger screens
                if (!isCompactScreen()) {
                    // The current-setting line, and one row's worth of space after it, are left
                    // out on compact screens.
                    String currentSize;
                    switch (navigator.fontSize()) {
                        case 1: currentSize = midlet.strings.fontSizeSmall; break;
                        case 2: currentSize = midlet.strings.fontSizeLarge; break;
                        default: currentSize = midlet.strings.fontSizeDefault; break;
                    }
                    verticalOffset = drawWrappedText(smallFont, midlet.strings.fontSizeLabel + " " + currentSize, 0, background, 6, verticalOffset, 1, true, elements) + (rowHeight + paddingBetweenRows);
                }
                
                // Each option is drawn in its own font size
                glyph++;
                // The sample fonts follow loadFonts: the default setting's body font is
                // SIZE_SMALL, setting 1's is SIZE_MEDIUM and setting 2's is SIZE_LARGE. Each label
                // is therefore drawn in the body size it would give.
                Font newFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                int newFontHeight = newFont.getHeight();
                drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - newFontHeight) / 2), (byte) glyph, midlet.strings.fontSizeDefault, 0, background, newFont, true, 1, Canvas.KEY_NUM1, elements);
                if (curs == 1) {
                    int selectionWidth = newFont.stringWidth(midlet.strings.fontSizeDefault);
                    new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - newFontHeight) / 2) + newFontHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                verticalOffset += rowHeight + paddingBetweenRows;
                glyph++;
                newFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                newFontHeight = newFont.getHeight();
                drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - newFontHeight) / 2), (byte) glyph, midlet.strings.fontSizeSmall, 0, background, newFont, true, 1, Canvas.KEY_NUM2, elements);
                if (curs == 2) {
                    int selectionWidth = newFont.stringWidth(midlet.strings.fontSizeSmall);
                    new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - newFontHeight) / 2) + newFontHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                }
                verticalOffset += rowHeight + paddingBetweenRows;
                if (!navigator.hideLargeFont) {
                    glyph++;
                    newFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    newFontHeight = newFont.getHeight();
                    drawLabel(6, verticalOffset + ((rowHeight - glyphHeights[glyph]) / 2), 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - newFontHeight) / 2), (byte) glyph, midlet.strings.fontSizeLarge, 0, background, newFont, true, 1, Canvas.KEY_NUM3, elements);
                    if (curs == 3) {
                        int selectionWidth = newFont.stringWidth(midlet.strings.fontSizeLarge);
                        new RectItem(this, 6 + glyphWidths[glyph] + 4, verticalOffset + ((rowHeight - newFontHeight) / 2) + newFontHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, elements);
                    }
                    verticalOffset += rowHeight + paddingBetweenRows;
                }
                
                // Add the softkey command
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.homeCommand);
                } else {
                    addCommand(midlet.homeCommand);
                }
                
                contentHeight = verticalOffset;
                break;
            }
            case 64: {
                
                // Delete confirmation over the greyed bookmarks list
                buildSearchResults(elements, true);
                
                // The list builder has just added its own commands or items. They are taken away
                // so the dialog offers only back and select.
                if (!navigator.useSoftKeyItems) {
                    removeCommands();
                } else {
                    commandElements.removeAllElements();
                }
            
                // The box is 12 pixels wider than the bookmarkTitle string in mediumFont and two
                // lines plus 15 pixels high, centered on the screen. The message is centered
                // inside it.
                int boxWidth = mediumFont.stringWidth(midlet.strings.bookmarkTitle) + 12;
                int boxHeight = (mediumFont.getHeight() << 1) + 15;
                int boxLeft = (width - boxWidth) / 2;
                int boxTop = (height - boxHeight) / 2;
                int textLeft = boxLeft + ((boxWidth - mediumFont.stringWidth(midlet.strings.bookmarkTitle)) / 2);
                int textTop = boxTop + ((boxHeight - mediumFont.getHeight()) / 2);
                
                new RectItem(this, boxLeft, boxTop, boxWidth, boxHeight, 16120575, true, true, true, true, 2, borderColor, false, elements);
                new TextItem(this, textLeft, textTop, "Delete bookmark?", mediumFont, 0, false, elements);
                
                if (navigator.useSoftKeyItems) {
                    new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
                    GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                    menu.setCommand(3, midlet.backCommand);
                    menu = new GlyphItem(this, width - glyphWidths[GLYPH_53], height, GLYPH_53, true, commandElements);
                    menu.setCommand(3, midlet.selectCommand);
                } else {
                    addCommand(midlet.backCommand);
                    addCommand(midlet.selectCommand);
                }
                
                // contentHeight ends at the message's bottom edge.
                contentHeight = textTop + mediumFont.getHeight();
                break;
            }
            case 65: {
                
                // Message screen
                int top = 1;
                int foregroundColor = blue;
                int bgColor = background;
                String title = midlet.strings.messageTitle;
                String text = midlet.strings.messageText;
                // title and text may each be null; without a title, the text starts at y 1.
                if (title != null) {
                    new TextItem(this, (width - boldFont.stringWidth(title)) / 2, 1, title, boldFont, foregroundColor, false, elements);
                    top = 1 + (boldFont.getHeight() + 4);
                }
                if (text != null) {
                    contentHeight = drawWrappedText(smallFont, text, 0, bgColor, 4, top, 2, false, elements);
                }
                // Extra room of one bold line plus 4 pixels goes below the text. When text is
                // null, it is added to the default height set before the switch.
                contentHeight += boldFont.getHeight() + 4;
                
                // Add command items
                addCommand(midlet.reloadCommand);
                addCommand(midlet.backCommand);
                break;
            }
            default:
                break;
        }
        
        // Repaint the canvas
        repaint();
        
        // repaint only queues a paint request, so afterPaint runs before that paint has
        // necessarily happened.
        if (navigator != null) navigator.afterPaint();
                
        // Prepare animation
        if (scrollDirection != 0 && animationLevel != 0) {
            // The new content starts a full width to one side: with width 240 and direction -1,
            // every visible item is drawn 240 pixels to the left. paint starts the timer task
            // because scrollDelta is now non-zero.
            scrollDelta = (scrollDirection == -1)? -width : width;
            // callSerially runs the task on the UI thread after pending repaints are serviced.
            navigator.display.callSerially(new RepaintTask(this));
            return;
        }
        // Without a slide the offset is reset, so keys are accepted and items draw at their own x.
        scrollDelta = 0;
        
    }
    
/*
UI Element Drawing
*/
                
    // Returns whether a pair of rectangles intersect with one another
    private static boolean intersects(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB) {    
         
        // Edges are inclusive, so rectangles that only touch still intersect: if A's right edge
        // and B's left edge are both 100, the result is true.
        if (rightB < leftA) {
            return false;
        } else if (bottomB < topA) {
            return false;
        } else if (leftB > rightA) {
            return false;
        } else if (topB > bottomA) {
            return false;
        } else {
            return true;
        }
        
    }
    
    // Draws all UI elements, tap highlights and command elements on the canvas
    private void drawElements(Graphics g, int scrollX, int scrollY) {
        
        // The clip is read once so items entirely outside it are skipped instead of painted.
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Draw the main UI
        for (int i = 0; i < elements.size(); i++) {
            CanvasItem item = (CanvasItem)elements.elementAt(i);
            int itemX = item.x;
            int itemY = item.y - scrollY;
            // Only items whose visible flag is set slide with scrollDelta; others stay at their
            // laid-out x.
            if (item.visible) {
                itemX += scrollDelta;
            }
            if (intersects(clipX1, clipY1, clipX1 + clipW, clipY1 + clipH, itemX, itemY, itemX + item.width, itemY + item.height)) {
                item.paint(g, itemX, itemY);
            }
        }
        
        // Draw the tap highlight areas
        for (int i = 0; i < highlights.size(); i++) {
            // Highlights are drawn after the content so the outlines appear on top.
            CanvasItem item = (CanvasItem)highlights.elementAt(i);
            int itemX = item.x;
            int itemY = item.y - scrollY;
            if (item.visible) {
                itemX += scrollDelta;
            }
            if (intersects(clipX1, clipY1, clipX1 + clipW, clipY1 + clipH, itemX, itemY, itemX + item.width, itemY + item.height)) {
                item.paint(g, itemX, itemY);
            }
        }
        
        // Draw the bottom command elements
        for (int i = 0; i < commandElements.size(); i++) {
            // Command items ignore scrollY and the clip test and are drawn last, so they stay
            // fixed over the content.
            CanvasItem item = (CanvasItem)commandElements.elementAt(i);
            int itemX = item.x;
            int itemY = item.y;
            if (item.visible) {
                itemX += scrollDelta;
            }
            item.paint(g, itemX, itemY);
        }
        
    }

    // Draws the menu screen
    private void buildRecentSearches(Vector list) {
        
        // The menu has six rows: a fixed first row with menuLabel, then the first five of the
        // controller's recent searches, keyed to digits 1 to 6.
        byte firstIcon = isLargeScreen() ? GLYPH_31 : GLYPH_7;
        
        // Determine heights based on icon and text size
        int iconWidth = glyphWidths[firstIcon];
        int iconHeight = glyphHeights[firstIcon];
        int rowHeight = (lineHeight > iconHeight)? lineHeight : iconHeight;
        int titleHeight = boldLineHeight;
        
        // Calculate padding values
        int padding = (height - titleHeight - 3 - 1 - rowHeight * 6) / 8;
        // padding is an eighth of the height left after the title, 4 pixels of rule and six rows,
        // clamped to 0..8. For example, height 300, title 18 and rows 16 give (300-18-4-96)/8 =
        // 22, which becomes 8.
        if (padding > 8) padding = 8;
        if (padding < 0) padding = 0;
        
        // Position text to inline with icon center
        int textShift = (iconHeight - lineHeight) / 2;
        // textShift is negative when text is taller than the icon, which raises the text to keep
        // it centered.
        int top = padding;
        
        // Draw header background
        new RectItem(this, 0, 0, width, padding + titleHeight + 3 - 1, 13557746, true, true, true, true, 1, 13557746, false, list);
        
        // Draw content background
        new RectItem(this, 0, padding + titleHeight + 3 + 1, width, height, 16120575, true, true, true, true, 1, 16120575, false, list);
        
        // Header text
        new TextItem(this, (width - boldFont.stringWidth(midlet.strings.menuTitle)) / 2, top, midlet.strings.menuTitle, boldFont, 0, false, list);
        int verticalOffset = top + titleHeight;
        
        // Draw title separator
        verticalOffset += 3;
        new RectItem(this, 0, verticalOffset, width, 1, borderColor, true, true, true, true, 1, borderColor, false, list);
        verticalOffset++;
        
        // Draw icon and cursor
        int curs = navigator.selectionActive ? navigator.currentRequest().state : -98;
        int rowTop = verticalOffset + padding;
        // The fixed first row's label is drawn in blue, unlike the recent entries below it.
        drawLabel(6, rowTop, 6 + iconWidth + 4, rowTop + textShift, firstIcon, midlet.strings.menuLabel, blue, 16120575, smallFont, true, 1, digitKeyCode(1), list);
        if (curs == 1) {
            int selectionWidth = smallFont.stringWidth(midlet.strings.menuLabel);
            new RectItem(this, iconWidth + 6 + 4, rowTop + textShift + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, list);
        }
        verticalOffset = rowTop + rowHeight;
        
        // Draw elements one by one
        for (int i = 0; i < 5; i++) {
            rowTop = verticalOffset + padding;
            // The menu rows come from the first five entries of the controller's recent searches,
            // trimmed. Rows 2 to 6 map to digit keys 2 to 6.
            String selectedOp = drawLabel(6, rowTop, 6 + iconWidth + 4, rowTop + textShift, (byte)(firstIcon + 1 + i), midlet.controller.recentSearches[i].trim(), 0, 16120575, smallFont, true, 1, digitKeyCode(i + 2), list);
            // The cursor width uses the text drawLabel returned, which may have been shortened to
            // fit.
            if (curs == i + 2) {
                int selectionWidth = smallFont.stringWidth(selectedOp);
                new RectItem(this, iconWidth + 6 + 4, rowTop + textShift + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, list);
            }
            verticalOffset = rowTop + rowHeight;
        }
        
        // Add the softkey command
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
            menu.setCommand(3, midlet.homeCommand);
        } else {
            addCommand(midlet.homeCommand);
        }
        contentHeight = verticalOffset;
        
    }
    
    // Lays out a paragraph beginning at the section's token inside the specified layout rectangle
    // Returns a vector of: end position, next token to lay out (0 if done), right edge, top and bottom of the selected mark
    private Vector layoutTokens(Section section, int left, int top, int bottom, int margin, int width, boolean printing, boolean madePages, int bgColor, Vector list) {
        
        // xOffset == 3 marks the start of a line throughout. Words skip their leading space there,
        // and each wrap resets to it.
        int xOffset = left;
        int tokenY = top;
        boolean markFound = false;
        // -98 in markY and markY2 means no mark position is reported.
        int markY = -98;
        int markY2 = -98;
        int rightMargin = 0;
        
        Vector positions = new Vector(5);

        // Make sure paragraph reference is valid
        Paragraph paragraph = section.paragraph;
        // visibleCount is reset and counts the tokens fully placed in this pass.
        section.visibleCount = 0;
        if (paragraph == null) {
            // An empty section reports its top as the end position and 0 as the next token,
            // meaning nothing is left to lay out.
            positions.addElement(new Integer(tokenY));
            positions.addElement(new Integer(0));
            positions.addElement(new Integer(0));
            positions.addElement(new Integer(-98));
            positions.addElement(new Integer(-98));
            return positions;
        }
        
        // Lay out text, images and links
        for (int i = section.tokenIndex; i < paragraph.count; i++) {
            Token token = paragraph.tokens[i];
            Font font = smallFont;
            int newLineHeight = lineHeight;
            
            // Select the first link if nothing is selected yet
            if (section.markIndex == -99 && token.link != null) {
                // markFound records that the mark was chosen during this pass. markY and markY2
                // are then not filled in for that token, so only a mark set before layout reports
                // a position.
                markFound = true;
                section.markIndex = i;
            }
            
            // Add a space before indented tokens and images
            if (xOffset != 3 && ((token.flags & 0x4000) != 0 || token.type == 1)) {
                xOffset += 3;
            }
            
            switch (token.type) {
                case 0: {
 
                    // Decide what font to render
                    if ((token.flags & 1) != 0) {
                        // Font flags are tested in the order bold 1, large 4, medium 0x40, so when
                        // several are set, the last one tested wins.
                        font = boldFont;
                        newLineHeight = boldLineHeight;
                    }
                    if ((token.flags & 4) != 0) {
                        font = largeFont;
                        newLineHeight = largeLineHeight;
                    }
                    if ((token.flags & 0x40) != 0) {
                        font = mediumFont;
                        newLineHeight = mediumLineHeight;
                    }
                    
                    // Adjust color
                    int color = 0;
                    // Color flags also overwrite each other, so a flag later in this list takes
                    // priority. With none set the text is black.
                    if ((token.flags & 0x80) != 0) { color = red; }
                    if ((token.flags & 0x100) != 0) { color = green; }
                    if ((token.flags & 0x200) != 0) { color = blue; }
                    if ((token.flags & 0x400) != 0) { color = purple; }
                    if ((token.flags & 0x800) != 0) { color = yellow; }
                    if ((token.flags & 0x1000) != 0) { color = lightGrey; }

                    // Raise text and align fonts of other heights
                    int raise = 0;
                    // Flag 8 raises the text by a quarter line, and fonts taller than the body
                    // font are lifted by half the difference to share its line. With lineHeight
                    // 16, a font height of 20 and flag 8, the offset is -4 - 2 = -6.
                    if ((token.flags & 8) != 0) {
                        raise = -lineHeight / 4;
                    }
                    int newTokenY = raise - (newLineHeight - lineHeight) / 2;
                    
                    String[] eachWord = TextUtil.split(token.text, " ");
                    
                    // Lay out the words one by one
                    for (int j = 0; j < eachWord.length; j++) {
                        String word = eachWord[j];
                        // An empty word is replaced by a three-character placeholder, so it is
                        // still drawn and takes width.
                        if (word.length() == 0) word = "***";

                        // Space between words
                        if (xOffset != 3 && j > 0) xOffset += 3;

                        if (word.length() > 0) {
                            int wordWidth = font.stringWidth(word);
                            // A word is placed if it fits in what remains of the line. Otherwise
                            // it is split when it starts a line, or moved to the next line.
                            if (wordWidth <= width - xOffset) {
                                // In printing mode all text is grey and gets no tap action, as the
                                // article behind a popup is drawn this way.
                                CanvasItem nsItem = new TextItem(this, xOffset, tokenY + newTokenY, word, font, (printing)? 0xBEBEBE : color, true, list);
                                if (!printing && token.link != null) {
                                    // Tap action 2 stores the token index, which dispatchTap
                                    // writes to section.markIndex on the article screens before
                                    // firing.
                                    nsItem.setTap(2, i);
                                }
                                // After the first word of a line, underlines start 3 pixels
                                // earlier to cover the space before the word, so adjacent
                                // underlined words form one line.
                                int underlineKerning = (j > 0 && xOffset != 3)? 3 : 0;

                                // Draw normal text underline
                                if ((token.flags & 2) != 0) {
                                    CanvasItem newLine = new RectItem(this, xOffset - underlineKerning, tokenY + newTokenY + newLineHeight, wordWidth + underlineKerning, 1, (printing)? 0xBEBEBE : color, true, true, true, true, 1, (printing)? 0xBEBEBE : color, true, list);
                                    if (!printing && token.link != null) {
                                        newLine.setTap(2, i);
                                    }
                                }

                                // Draw the selection mark
                                if (section.markIndex == i) {
                                    // Each word of the marked token overwrites these, so the last
                                    // word's line is reported, from its top to 2 pixels below its
                                    // bottom.
                                    if (!markFound) {
                                        markY = tokenY + newTokenY;
                                        markY2 = tokenY + newTokenY + newLineHeight + 2;
                                    }
                                    CanvasItem newLine = new RectItem(this, xOffset - underlineKerning, tokenY + newTokenY + newLineHeight, wordWidth + underlineKerning, 2, (printing)? 0xBEBEBE : color, true, true, true, true, 1, (printing)? 0xBEBEBE : color, true, list);
                                    if (!printing && token.link != null) {
                                        newLine.setTap(2, i);
                                    }
                                }
                                xOffset += wordWidth;

                                // Update position max width
                                if (xOffset > rightMargin) rightMargin = xOffset;
                            } else if (xOffset == 3) {
                                // Word is wider than a line: draw what fits and retry the rest
                                String part = TextUtil.truncate(word, font, width - xOffset);
                                new TextItem(this, xOffset, tokenY + newTokenY, part, font, (printing)? 0xBEBEBE : color, true, list);
                                xOffset += font.stringWidth(part);
                                if (xOffset > rightMargin) rightMargin = xOffset;
                                // The unplaced rest replaces the word in the array and j is
                                // decremented. The next pass retries the remainder, which now
                                // wraps to a new line because xOffset is no longer 3.
                                eachWord[j] = eachWord[j].substring(part.length(), word.length());
                                j--;
                            } else {
                                // Retry word on next line
                                xOffset = 3;
                                tokenY += lineHeight + 1;
                                j--;
                                // Unless madePages is set, a wrap below the page bottom stops
                                // layout and reports this token's index, so the next page restarts
                                // at this token.
                                if (tokenY > bottom && !madePages) {
                                    positions.addElement(new Integer(tokenY));
                                    positions.addElement(new Integer(i));
                                    positions.addElement(new Integer(rightMargin));
                                    positions.addElement(new Integer(markY));
                                    positions.addElement(new Integer(markY2));
                                    return positions;
                                }
                            }
                        }
                    }
                    
                    // A token is counted only after all its words are placed, so one cut off by a
                    // page break is not counted on this page.
                    section.visibleCount++;
                    
                    // Line breaks after the token
                    if ((token.flags & 0x10) != 0) {
                        // Flag 0x10 ends the line after the token, and 0x2000 advances one and a
                        // half line steps: lineHeight 15 gives 3*16/2 = 24 pixels.
                        xOffset = 3;
                        tokenY += lineHeight + 1;
                    }
                    if ((token.flags & 0x2000) != 0) {
                        xOffset = 3;
                        tokenY += 3 * (lineHeight + 1) / 2;
                    }
                    break;
                }
                case 1:
                case 2: {
                    
                    // Type 1 draws the token's own glyph and type 2 the fixed GLYPH_47. Both get
                    // the token index as a tap value.
                    int avail = width - xOffset;
                    CanvasItem imageItem;
                    if (token.type == 1) {
                        imageItem = new GlyphItem(this, xOffset, tokenY, token.glyph, token.flags, true, list);
                    } else {
                        imageItem = new GlyphItem(this, xOffset, tokenY, GLYPH_47, true, list);
                    }
                    // Tap action 2 tags the item with its token index, so a tap can set markIndex
                    // to this token.
                    imageItem.setTap(2, i);
                    
                    // Move the image to the next line if it does not fit
                    int imageWidth = imageItem.width;
                    // An image too wide for the rest of the line moves down: the item just added
                    // is removed and i is decremented, so the loop increment returns to the same
                    // token. At a line start it is placed even if wider than the line.
                    if (imageWidth > avail && xOffset != 3) {
                        xOffset = 3;
                        tokenY += lineHeight + 1;
                        i--;
                        list.removeElementAt(list.size() - 1);
                        break;
                    }
                    
                    // Paint underline if selected
                    if (section.markIndex == i) {
                        if (!markFound) {
                            markY = tokenY;
                            markY2 = tokenY + imageItem.height + 1 + 2;
                        }
                        // The selection bar sits 1 pixel below the image and is 2 pixels thick,
                        // which is the span markY2 (height + 1 + 2) covers.
                        new RectItem(this, xOffset, tokenY + imageItem.height + 1, imageItem.width, 2, (printing)? 0xBEBEBE : blue, true, true, true, true, 1, (printing)? 0xBEBEBE : blue, true, list);
                    }
                    
                    // Every image leaves 3 pixels after itself.
                    xOffset += imageWidth + 3;
                    
                    // Update position max width
                    if (xOffset > rightMargin) rightMargin = xOffset;

                    section.visibleCount++;
                    break;
                }
                default:
                    break;
            }
            
            // Check for page ending
            if (tokenY > bottom && i < paragraph.count - 1 && !madePages) {
                // After a token ending below the bottom, layout stops and the next page starts at
                // i + 1. The last token never breaks here, because the end-of-paragraph result
                // covers it.
                positions.addElement(new Integer(tokenY));
                positions.addElement(new Integer(i + 1));
                positions.addElement(new Integer(rightMargin));
                positions.addElement(new Integer(markY));
                positions.addElement(new Integer(markY2));
                return positions;
            }
        }
        
        // End of paragraph
        if (xOffset != 3) tokenY += lineHeight;

        // A partly filled last line adds its height so the reported end lies below the text; 0 as
        // the next index means the paragraph is finished.
        positions.addElement(new Integer(tokenY));
        positions.addElement(new Integer(0));
        positions.addElement(new Integer(rightMargin));
        positions.addElement(new Integer(markY));
        positions.addElement(new Integer(markY2));
        return positions;
        
    }
    
    // Draws the article page
    private void buildArticleScreen(Vector textElements, boolean printing) {
        
        PageRequest request = midlet.controller.currentRequest();
        Section section = request.section;
        PageData page = request.page;
        Paragraph paragraph = section.paragraph;
        // Without page data nothing is built, and contentHeight keeps the screen height set by
        // rebuildElements.
        if (page == null) {
            return;
        }
        Font textFont = smallFont;
        // bottomPosition leaves one body line plus 3 pixels at the bottom. layoutTokens breaks the
        // page after a token that goes past it.
        int bottomPosition = height - 3 - lineHeight;
        
        // Look up the glossary entry of the current token
        String match = null;
        // The glossary entry for the section's first token is shown right-aligned in the header,
        // but only on type 0 sections.
        if (section.type == 0 && page.glossary != null) {
            match = page.glossary.lookup(paragraph.tokens[section.tokenIndex]);
        }
        
        // Add header background
        int headerColor = (section.type == 0)? 15724527 : 13619151;
        new RectItem(this, 0, 0, width, 3 + lineHeight + 3 - 1, headerColor, true, true, true, true, 1, headerColor, false, textElements);
        
        // Draw content background
        int bgColor = (section.type == 0)? white : 15724527;
        new RectItem(this, 0, 3 + lineHeight + 3 + 1, width, height, bgColor, true, true, true, true, 1, bgColor, false, textElements);
        
        // datePosition is the width kept free at the right for the glossary match, 0 when there is
        // none.
        int datePosition = 0;
        if (match != null) {
            datePosition = textFont.stringWidth(match);
        }
        
        // Display current locus
        String locus;
        if (section.type == 0) {
            locus = page.title;
        } else {
            locus = midlet.strings.relatedLabel;
        }
        
        // Truncate long titles and add an arrow
        int titleWidth = width - 9 - datePosition;
        // A title wider than the space left of the match is cut to leave room for the GLYPH_16
        // arrow, drawn 1 pixel after the cut text and 3/4 of a line down.
        if (textFont.stringWidth(locus) > titleWidth) {
            locus = TextUtil.truncate(locus, textFont, titleWidth - glyphWidths[GLYPH_16]);
            new GlyphItem(this, 3 + textFont.stringWidth(locus) + 1, 3 + 3 * lineHeight / 4, GLYPH_16, false, textElements);
        }
        new TextItem(this, 3, 3, locus, textFont, (printing)? 0xBEBEBE : 0, false, textElements);
        
        // Draw glossary match (right justified)
        int xOffset = width - 3 - datePosition;
        if (match != null) {
            new TextItem(this, xOffset, 3, match, textFont, (printing)? 0xBEBEBE : 0, false, textElements);
        }
        
        // Draw separator rule
        int yOffset = 3 + (lineHeight + 3);
        new RectItem(this, 0, yOffset, width, 1, (printing)? 0xBEBEBE : borderColor, true, true, true, true, 1, (printing)? 0xBEBEBE : borderColor, false, textElements);
        yOffset += 4;

        // Lay out the paragraph text
        Vector positions; 
        try {
            // Layout starts 3 pixels in with right edge width - 3 and pages enabled, so it may
            // stop before the paragraph ends.
            positions = layoutTokens(section, 3, yOffset, bottomPosition, 3, width - 3, printing, false, bgColor, textElements);
        } catch (Exception e) {
            // On a layout failure the error is logged and the screen is left without commands or a
            // new contentHeight.
            midlet.controller.logError(e, "PrepareElementsForTokenList");
            return;
        }
        int position = ((Integer)positions.elementAt(0)).intValue();
        int unprintedIndex = ((Integer)positions.elementAt(1)).intValue();
        
        // Queue up the next section of text
        if (unprintedIndex > 0 && section.nextSection == null) {
            // The next section is created once and chained back to this one. It starts at the
            // first token not shown and carries that token's line. An existing nextSection is
            // kept, so rebuilding the same page adds no second one.
            section.nextSection = new Section(page, section.type);
            section.nextSection.parent = section;
            section.nextSection.paragraph = paragraph;
            section.nextSection.tokenIndex = unprintedIndex;
            section.nextSection.lineOffset = paragraph.tokens[unprintedIndex].line;
        }
        
        // Add command items for article screen
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
            menu.setCommand(3, midlet.homeCommand);
            // The search soft key, like the MIDP search command below, appears only on type 0
            // sections whose page has navType 1.
            if (section.type == 0 && page.navType == 1) {
                menu = new GlyphItem(this, width - glyphWidths[GLYPH_51], height, GLYPH_51, true, commandElements);
                menu.setCommand(3, midlet.searchCommand);
            }
        } else {
            addCommand(midlet.homeCommand);
            if (navigator.hasHelp) addCommand(midlet.helpCommand);
            if (section.type == 0 && page.navType == 1) {
                addCommand(midlet.searchCommand);
            }
        }
        
        // 5 pixels below the text end the scrollable content.
        contentHeight = position + 5;
        
    }
    
    // Draw the category options
    private void buildWhatsHot(Vector list) {
        
        // Level 1 lists six categories; any other level lists the six items of request.category.
        PageRequest request = midlet.controller.currentRequest();
        byte firstIcon = isLargeScreen() ? GLYPH_31 : GLYPH_7;
        
        // Determine heights based on icon and text size
        int iconWidth = glyphWidths[firstIcon];
        int iconHeight = glyphHeights[firstIcon];
        int rowHeight = (lineHeight > iconHeight)? lineHeight : iconHeight;
        int titleHeight = boldLineHeight;
        
        // Calculate padding values
        int padding = (height - titleHeight - 3 - 1 - rowHeight * 6) / 8;
        // Same padding rule as the recent-searches menu: an eighth of the spare height for six
        // rows, clamped to 0..8.
        if (padding > 8) padding = 8;
        if (padding < 0) padding = 0;
        
        // Position text to inline with icon center
        int textShift = (iconHeight - lineHeight) / 2;
        int top = padding;
        
        // Draw header background
        new RectItem(this, 0, 0, width, padding + titleHeight + 3 - 1, 13562592, true, true, true, true, 1, 13562592, false, list);
        
        // Draw content background
        new RectItem(this, 0, padding + titleHeight + 3 + 1, width, height, 16121850, true, true, true, true, 1, 16121850, false, list);
        
        // Header text
        if (request.level == 1) {
            new TextItem(this, (width - boldFont.stringWidth(midlet.strings.optionsTitle)) / 2, top, midlet.strings.optionsTitle, boldFont, 0, false, list);
        } else {
            // category is 1-based. For example, 2 shows the title of
            // categories[1].
            new TextItem(this, (width - boldFont.stringWidth(midlet.controller.categories[request.category - 1])) / 2, top, midlet.controller.categories[request.category - 1], boldFont, 0, false, list);
        }
        int verticalOffset = top + titleHeight;
        
        // Draw title separator
        verticalOffset += 3;
        new RectItem(this, 0, verticalOffset, width, 1, borderColor, true, true, true, true, 1, borderColor, false, list);
        verticalOffset++;
        // An extra 3 pixels after the rule separate it from the first row on this screen.
        verticalOffset += 3;
        
        int curs = navigator.selectionActive ? navigator.currentRequest().state : -98;
        
        // Each row i uses icon firstIcon + i and digit key i + 1, so a tap on a row acts like that
        // digit in keyPressed.
        if (request.level == 1) {
        
            // Draw the categories
            for (int i = 0; i < 6; i++) {
                int rowTop = verticalOffset + padding;
                drawLabel(6, rowTop, 6 + iconWidth + 4, rowTop + textShift, (byte)(firstIcon + i), TextUtil.fitText(midlet.controller.categories[i], smallFont, width - 3 - 6, compactWrap), 0, 16121850, smallFont, true, 1, digitKeyCode(i + 1), list);
                if (curs == i + 1) {
                    int selectionWidth = smallFont.stringWidth(midlet.controller.categories[i]);
                    new RectItem(this, iconWidth + 6 + 4, rowTop + textShift + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, list);
                }
                verticalOffset = rowTop + rowHeight;
            }

        } else {
            
            // Draw the items of the chosen category
            for (int i = 0; i < 6; i++) {
                int rowTop = verticalOffset + padding;
                // The items of a category are stored six per category. For example, category 2 and i
                // 0 read items[6].
                drawLabel(6, rowTop, 6 + iconWidth + 4, rowTop + textShift, (byte)(firstIcon + i), TextUtil.fitText(midlet.controller.items[(request.category - 1) * 6 + i], smallFont, width - 3 - 6, compactWrap), 0, 16121850, smallFont, true, 1, digitKeyCode(i + 1), list);
                if (curs == i + 1) {
                    int selectionWidth = smallFont.stringWidth(midlet.controller.items[(request.category - 1) * 6 + i]);
                    new RectItem(this, iconWidth + 6 + 4, rowTop + textShift + lineHeight, selectionWidth, 1, blue, true, true, true, true, 1, blue, true, list);
                }
                verticalOffset = rowTop + rowHeight;
            }

        }
        
        // Add the softkey command
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
            menu.setCommand(3, midlet.homeCommand);
        } else {
            addCommand(midlet.homeCommand);
        }
        
        contentHeight = verticalOffset;
        
    }
    
    // Draws the contents of a glossary list
    private void buildListScreen(Vector list, boolean printing) {
        
        Font textFont = smallFont;
        int bottomPosition = height - 3 - lineHeight;
        
        PageRequest request = midlet.controller.currentRequest();
        Section section = request.section;
        PageData page = request.page;
        
        // Add header background
        new RectItem(this, 0, 0, width, 3 + lineHeight + 3 - 1, 16444375, true, true, true, true, 1, 16444375, false, list);
        
        // Draw content background
        new RectItem(this, 0, 3 + lineHeight + 3 + 1, width, height, 16775666, true, true, true, true, 1, 16775666, false, list);
        
        // Draw title
        new TextItem(this, 3, 3, midlet.strings.sectionsLabel, boldFont, foreground, false, list);
        
        // Draw separator rule
        int yOffset = 3 + (lineHeight + 3);
        new RectItem(this, 0, yOffset, width, 1, borderColor, true, true, true, true, 1, borderColor, false, list);
        yOffset += 4;

        // count is rebuilt to the number of glossary entries shown on this page.
        section.count = 0;
        Glossary glossary = page.glossary;
        // Listing resumes at firstIndex, which a previous page set to the first entry it did not
        // show.
        int i = section.firstIndex;
        while (i < glossary.count) {
            // With no focus set (-99), the first entry drawn takes the focus.
            Definition definition = glossary.entries[i];
            
            // Fill in selection index if not set
            if (section.focusIndex == -99) section.focusIndex = i;
            
            // Indent according to depth count
            String term = definition.term;
            // Depth is the number of dots in the term, each adding 3 pixels of indent; a term with
            // two dots starts at 3 + 6 = 9. A null term counts as depth 0.
            int count;
            if (term != null) {
                count = 0;
                int end = term.length();
                for (int k = 0; k < end; k++) {
                    if (term.charAt(k) == '.') count++;
                }
            } else {
                count = 0;
            }
                    
            // Draw the term
            int idPosition = 3 + count * 3;
            new TextItem(this, idPosition, yOffset, definition.term, textFont, 0, true, list);
            
            // Draw the definition, truncated to one line
            int itemPosition = idPosition + (3 + textFont.stringWidth(definition.term));
            // The definition is fitted to the space right of the term, up to 3 pixels from the
            // edge, and the underline below is capped to that same space.
            String truncated = TextUtil.fitText(definition.definition, textFont, width - 3 - itemPosition, compactWrap);
            int availableWidth = width - 3 - itemPosition;
            int stringWidth = textFont.stringWidth(truncated);
            TextItem text = new TextItem(this, itemPosition, yOffset, truncated, textFont, blue, true, list);
            // Tap action 2 with the entry index lets dispatchTap set focusIndex and then fire on
            // the list screens.
            text.setTap(2, i);
            
            // Draw underline
            int drawWidth = (stringWidth > availableWidth)? availableWidth : stringWidth;
            if (section.focusIndex == i) {
                new RectItem(this, itemPosition, yOffset + lineHeight, drawWidth, 2, blue, true, true, true, true, 1, blue, true, list);
            }
            
            section.count++;

            // Check for page ending
            if ((yOffset += lineHeight + 1) <= bottomPosition || i >= glossary.count - 1) {
                // yOffset advances first, and the page continues while it stays within
                // bottomPosition or this was the last entry. An entry is always drawn before this
                // check.
                i++;
                continue;
            }
            // Otherwise a next section starting at i + 1 is created if none exists, and the loop
            // stops; an existing nextSection keeps its own start index.
            if (section.nextSection == null) {
                section.nextSection = new Section(page, 1);
                section.nextSection.parent = section;
                section.nextSection.firstIndex = i + 1;
            }
            break;

        }
        
        // Add command items
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
            menu.setCommand(3, midlet.homeCommand);
        } else {
            addCommand(midlet.homeCommand);
            if (navigator.hasHelp) addCommand(midlet.helpCommand);
        }
        
        contentHeight = yOffset + 5;
        
    }
    
    // Draw search or bookmark results
    private void buildSearchResults(Vector list, boolean printing) {
        
        // entryCount bounds the listEntries read below.
        int entries = midlet.controller.entryCount();
        Font textFont = smallFont;
        int bottomPosition = height - 3 - lineHeight;
        
        PageRequest request = midlet.controller.currentRequest();
        Section section = request.section;
        PageData page = request.page;
        int titleHeight = boldLineHeight;
        
        // Add header background
        new RectItem(this, 0, 0, width, titleHeight + 3 + 3 - 1, 14536434, true, true, true, true, 1, 14536434, false, list);
        
        // Draw content background
        new RectItem(this, 0, titleHeight + 3 + 3 + 1, width, height, 16446975, true, true, true, true, 1, 16446975, false, list);
        
        // Draw title
        new TextItem(this, (width - boldFont.stringWidth(midlet.strings.listTitle)) / 2, 3, midlet.strings.listTitle, boldFont, 0, false, list);
        
        // Draw separator rule
        int yOffset = titleHeight + 3;
        yOffset += 3;
        new RectItem(this, 0, yOffset, width, 1, (printing)? 0xBEBEBE : borderColor, true, true, true, true, 1, (printing)? 0xBEBEBE : borderColor, false, list);
        yOffset += 4;
        
        section.count = 0;
        int i = section.firstIndex;
        while (i < entries) {
            String entry = midlet.controller.listEntries[i];
            
            // Split off the glossary name
            String glossaryName = "";
            // splitEntry gives the topic and, when it returns two parts, a glossary name shown
            // after it in parentheses.
            String[] breadcrumb = TextUtil.splitEntry(entry);
            String topicName = breadcrumb[0];
            if (breadcrumb.length == 2) glossaryName = breadcrumb[1];
            int languageCode = TextUtil.languageOf(entry);

            // Add language tag for results from other language
            String languageName = "";
            // A result whose language code differs from midlet.strings.language gets a two-letter
            // tag in parentheses.
            if (languageCode != midlet.strings.language) {
                String code;
                switch (languageCode) {
                    case 0: code = "en"; break;
                    case 1: code = "fr"; break;
                    case 2: code = "it"; break;
                    case 3: code = "de"; break;
                    case 4: code = "es"; break;
                    default: code = "??"; break;
                }
                languageName = "(" + code + ")";
            }
            
            // Fill in selection index if not set
            if (section.focusIndex == -99) section.focusIndex = i;
            
            // Draw result key
            String resultKey = "*";
            // Each row starts with a '*' marker at x 3, and the topic begins 3 pixels after it.
            new TextItem(this, 3, yOffset, resultKey, textFont, (printing)? 0xBEBEBE : 0, true, list);
            int xOffset = 3 + (3 + textFont.stringWidth(resultKey));

            // Calculate the space the glossary name and language code use
            String completeEntryName = " (" + glossaryName + ")";
            int glossaryWidth = 0;
            if (glossaryName.length() > 0) {
                glossaryWidth = textFont.stringWidth(completeEntryName) + 2;
            }
            int languageWidth = 0;
            if (languageName.length() > 0) {
                languageWidth = textFont.stringWidth(languageName) + 2;
            }
            // Space for the topic excludes the marker, the right margin, and the glossary and
            // language texts. For example, width 240, xOffset 11, glossary 50 and tag 20 leave
            // 240-3-11-50-20 = 156.
            int availableWidth = width - 3 - xOffset - glossaryWidth - languageWidth;
            int entryNameWidth = textFont.stringWidth(topicName);
            String thisTopicName = topicName;
            int leftoverWidth = 0;
            int nextX;

            // Truncate long topic names and add an arrow
            if (entryNameWidth > availableWidth) {
                // A topic that is too long is cut to leave room for the GLYPH_14 arrow as well,
                // and the arrow follows the cut text, 3/4 of a line down.
                thisTopicName = TextUtil.truncate(topicName, textFont, width - 3 - xOffset - glyphWidths[GLYPH_14] - glossaryWidth - languageWidth);
                int arrowX = xOffset + textFont.stringWidth(thisTopicName);
                new GlyphItem(this, arrowX, yOffset + 3 * lineHeight / 4, GLYPH_14, true, list);
                nextX = arrowX + glyphWidths[GLYPH_14];
                leftoverWidth = glyphWidths[GLYPH_14];
            } else {
                nextX = xOffset + textFont.stringWidth(thisTopicName);
            }

            // Draw the topic name, with underline if selected
            TextItem newTextItem = new TextItem(this, xOffset, yOffset, thisTopicName, textFont, (printing)? 0xBEBEBE : blue, true, list);
            newTextItem.setTap(2, i);
            // The focus underline spans the topic text plus the arrow's width when the topic was
            // cut.
            if (section.focusIndex == i) {
                new RectItem(this, xOffset, yOffset + lineHeight, textFont.stringWidth(thisTopicName) + leftoverWidth, 2, (printing)? 0xBEBEBE : blue, true, true, true, true, 1, (printing)? 0xBEBEBE : blue, true, list);
            }

            // Add the glossary name and language code
            if (glossaryName.length() > 0) {
                // The glossary name and language tag follow the topic with 2-pixel gaps and get no
                // tap action here.
                nextX += 2;
                new TextItem(this, nextX, yOffset, completeEntryName, textFont, (printing)? 0xBEBEBE : 0, true, list);
                nextX += textFont.stringWidth(completeEntryName);
            }
            if (languageName.length() > 0) {
                nextX += 2;
                new TextItem(this, nextX, yOffset, languageName, textFont, (printing)? 0xBEBEBE : 0, true, list);
            }
            
            section.count++;

            // Check for page ending
            if ((yOffset += lineHeight + 1) <= bottomPosition || i >= entries - 1) {
                // The page continues while the advanced yOffset stays within bottomPosition, or
                // when this was the last entry.
                i++;
                continue;
            }
            if (section.nextSection == null) {
                // Unlike the glossary list, an existing next section is reused with its parent and
                // start index overwritten, so it always follows this page's last shown entry.
                section.nextSection = new Section(page, 4);
            }
            section.nextSection.parent = section;
            section.nextSection.firstIndex = i + 1;
            break;
        }
        
        // Clear next section if last block
        if (i >= entries && section.nextSection != null) {
            // Once every entry has been shown, any next section is dropped so the chain ends at
            // this page.
            section.nextSection = null;
        }
            
        // Add command menu items
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
            menu.setCommand(3, midlet.homeCommand);
            // With soft keys the forward item is added even for an empty list; the MIDP forward
            // command is added only when there are entries.
            menu = new GlyphItem(this, width - glyphWidths[GLYPH_56], height, GLYPH_56, true, commandElements);
            menu.setCommand(3, midlet.forwardCommand);
        } else {
            addCommand(midlet.homeCommand);
            if (navigator.hasHelp) addCommand(midlet.helpCommand);
            if (entries > 0) {
                addCommand(midlet.forwardCommand);
            }
        }
        
        contentHeight = yOffset + 5;
        
    }
    
    // Draws a page of the detail view, centered, with its optional image
    private void buildDetailScreen(Vector list) {
        
        Font textFont = smallFont;
        int bottomPosition = height - 3 - lineHeight;
        
        PageRequest request = midlet.controller.currentRequest();
        Section section = request.section;
        PageData page = request.page;
        Navigation icon = section.icon;
        
        // Add header background
        new RectItem(this, 0, 0, width, 3 + lineHeight + 3 - 1, 16777187, true, true, true, true, 1, 16777187, false, list);
        
        // Display page number
        String locus = midlet.strings.pageLabel + " " + section.index + " / " + page.count;
        // The header shows the page position as the label, the index, a slash and the total, for
        // example the label followed by 2 / 7.
        new TextItem(this, 3, 3, locus, textFont, 0, false, list);
        
        // Draw separator rule
        int yOffset = 3 + (lineHeight + 3);
        new RectItem(this, 0, yOffset, width, 1, borderColor, true, true, true, true, 1, borderColor, false, list);
        yOffset += 4;
        
        // Draw image if present
        if (icon.glyph != null) {
            CanvasItem staticImage = new GlyphItem(this, 0, yOffset, icon.glyph, icon.flags, true, list);
            // The image is created at x 0 and then centered using its own width.
            staticImage.x = (width - staticImage.width) / 2;
            yOffset += staticImage.height;
        }
        yOffset += 3;
        
        // Lay out the whole page
        int firstItem = list.size();
        // madePages is true, so the whole page is laid out without breaks and made scrollable
        // instead.
        Vector positions = layoutTokens(section, 3, yOffset, bottomPosition, 3, width - 3, false, true, white, list);
        int position = ((Integer)positions.elementAt(0)).intValue();
        int maxPosition = ((Integer)positions.elementAt(2)).intValue();
        
        // Center text
        int lastItem = list.size();
        // Every item layoutTokens added, from firstItem on, moves right by half the unused width:
        // width 240 with the widest line ending at 180 gives (240-3-180)/2 = 28.
        for (int i = firstItem; i < lastItem; i++) {
            ((CanvasItem)list.elementAt(i)).x += (width - 3 - maxPosition) / 2;
        }
        
        contentHeight = position + 5;
        
        // Scroll the selected mark into view
        int markEnd = ((Integer)positions.elementAt(4)).intValue();
        // If the mark ends below the area above the 11-pixel arrow bar, scrollY puts its bottom on
        // that bar: height 300 and markEnd 320 give 320 - 289 = 31.
        if (markEnd != -98 && markEnd > height - 11) {
            scrollY = markEnd - (height - 11);
        }
        
        // Add command bar items
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
            menu.setCommand(3, midlet.homeCommand);
            return;
        }
        addCommand(midlet.homeCommand);
        if (navigator.hasHelp) addCommand(midlet.helpCommand);
        
    }
    
    // Draws a header screen with optional artwork and wrapped text
    private void buildHeader(int bgColor, String line1, String line2, boolean optionOne, boolean optionTwo, int color1, int color2, byte bitmap, boolean register, Vector list) {
        
        // linePosition is the running top; without a title, the body starts at y 1.
        int linePosition = 1;
        if (line1 != null) {
            new TextItem(this, (width - mediumFont.stringWidth(line1)) / 2, 1, line1, mediumFont, color1, register, list);
            linePosition = 1 + (mediumLineHeight + 4);
        }

        // -99 and -98 both mean no picture; any other value is a glyph index, centered under the
        // title.
        if (bitmap != -99 && bitmap != -98) {
            // Draw icon
            new GlyphItem(this, (width - glyphWidths[bitmap]) / 2, linePosition, bitmap, true, list);
            linePosition += glyphHeights[bitmap] + 4;
        }

        // Content text 
        if (line2 != null) {
            linePosition = drawWrappedText(smallFont, line2, color2, bgColor, 4, linePosition, 1, register, list);
        }
        
        // Add bottom command items
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            // optionOne adds the home action and optionTwo the select action, as soft-key items or
            // as MIDP commands.
            if (optionOne) {
                GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                menu.setCommand(3, midlet.homeCommand);
            }
            if (optionTwo) {
                GlyphItem menu = new GlyphItem(this, width - glyphWidths[GLYPH_53], height, GLYPH_53, true, commandElements);
                menu.setCommand(3, midlet.selectCommand);
            }
        } else {
            if (optionOne) {
                addCommand(midlet.homeCommand);
            }
            if (optionTwo) {
                addCommand(midlet.selectCommand);
            }
        }
        
        contentHeight = linePosition;
        
    }
    
    // Draws an icon with a text label, both firing the given key code when tapped; returns the drawn text
    private String drawLabel(int iconX, int iconY, int labelLeft, int labelY, byte bitmap, String labelText, int color, int bgColor, Font font, boolean register, int style, int index, Vector list) {
        
        // Draw icon
        GlyphItem iconItem = new GlyphItem(this, iconX, iconY, bitmap, true, list);
        // Icon and label get the same tap action and value, so either one fires the same key.
        iconItem.setTap(1, index);

        // Draw label text
        String truncated = TextUtil.fitText(labelText, font, width - 3 - labelLeft, compactWrap);
        // Text is fitted between labelLeft and 3 pixels before the right edge, with the device's
        // compactWrap setting passed through.
        CanvasItem textItem = new TextItem(this, labelLeft, labelY, truncated, font, color, true, list);
        // A blank label gets no tap action, so trimmed empty entries ignore taps on their text
        // while the icon still responds.
        if (labelText.trim().length() > 0) {
            textItem.setTap(1, index);
        }
        return truncated;
        
    }
    
    // Draws the language selection screen
    private void buildLanguageChooser(Vector list) {
        
        int vertical = 8;
        int padding = 4;
        byte icon = isLargeScreen() ? GLYPH_31 : GLYPH_7;
        int rowHeight = (lineHeight > glyphHeights[icon])? lineHeight : glyphHeights[icon];

        // Adjust padding on very small screens
        if (height <= 128) {
            padding = 1;
            vertical = 0;
        }
        
        int curs = navigator.selectionActive ? navigator.currentRequest().state : -98;
        
        // Draw heading
        new TextItem(this, 6, vertical, midlet.strings.languageHeading, boldFont, 0, true, list);
        // The heading is followed by twice the row padding.
        vertical += boldFont.getHeight() + (padding << 1);
        
        // Draw elements one by one
        for (byte i = 0; i < midlet.strings.languages.length; i++) {
            
            // Center icon vertically
            GlyphItem item = new GlyphItem(this, 6, vertical + ((rowHeight - glyphHeights[i + icon]) / 2), (byte)(i + icon), true, list);
            // Row i uses icon i + icon and digit key i + 1; digitKeyCode returns 0 from the
            // seventh row on.
            item.setTap(1, digitKeyCode(i + 1));
            
            int labelLeft = 6 + glyphWidths[i + icon] + 4;
            int labelTop = vertical + ((rowHeight - lineHeight) / 2);
            String name;
            // Names come from each entry's language code, not its position, so rows follow the
            // order of midlet.strings.languages.
            switch (midlet.strings.languages[i]) {
                case 0: name = "English"; break;
                case 1: name = "Fran\u00e7ais"; break;
                case 2: name = "Italiano"; break;
                case 3: name = "Deutsch"; break;
                case 4: name = "Espa\u00f1ol"; break;
                default: name = "language string missing"; break;
            }
            CanvasItem selectLabel = new TextItem(this, labelLeft, labelTop, name, smallFont, 0, true, list);
            selectLabel.setTap(1, digitKeyCode(i + 1));
            
            // Draw active selection line
            if (curs == i + 1) {
                // The selection line is as wide as the drawn name.
                new RectItem(this, labelLeft, vertical + ((rowHeight - lineHeight) / 2) + lineHeight, selectLabel.width, 1, blue, true, true, true, true, 1, blue, true, list);
            }
            
            vertical += rowHeight + padding;
            
        }
            
        // Add bottom command item if a language is already set
        if (navigator.useSoftKeyItems) {
            new GlyphItem(this, 0, height, GLYPH_54, true, commandElements);
            // The home action is offered only when midlet.strings.language is not -99.
            if (midlet.strings.language != -99) {
                GlyphItem menu = new GlyphItem(this, 0, height, GLYPH_52, true, commandElements);
                menu.setCommand(3, midlet.homeCommand);
            }
        } else if (midlet.strings.language != -99) {
            addCommand(midlet.homeCommand);
        }
        
        contentHeight = vertical;
        
    }
    
/*
Graphics Utilities
*/
    
    // Breaks text into multiple lines and returns a Vector of String lines; maxLines -99 means no limit
    public static Vector wrapText(String text, Font f, int width, int maxLines) {
        
        // nlstart is where the next word begins, and lineLength is the pixel width of the line
        // being built.
        int nlstart = 0;
        int lineLength = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        String line = new String();
        int ndx;
        
        // Loop through each word in the provided paragraph
        do {   
            // For a text of two words where only one fits: the first word starts the line, the
            // second overflows so the first line is stored, and the second is stored as the last
            // line after the loop ends on ndx == -1.
            boolean cr = false;
            
            // Detect word break
            ndx = text.indexOf(' ', nlstart);
            
            // Handle line breaks
            int cr1 = text.indexOf("\n", nlstart);
            // A newline before the next space ends the word there and forces a line break after
            // it.
            if (cr1 != -1 && (ndx == -1 || cr1 < ndx)) {
                ndx = cr1;
                cr = true;
            }
            
            String word;
            if (ndx != -1) {
                word = text.substring(nlstart, ndx);
            } else {
                word = text.substring(nlstart, text.length());
            }
            
            // Break the line before to fit this new word
            if (lineLength + f.stringWidth(word) > width && lineLength != 0) {
                // A word that would overflow starts a new line unless the line is still empty, so
                // a single word wider than width stays whole on its own line.
                lineLength = 0;
                // Lines beyond maxLines are still counted but not stored.
                if (maxLines == -99 || lineCount < maxLines) lines.addElement(line);
                line = new String();
                lineCount++;
            }
            
            // Add the word with a space
            String spaceWord;
            if (lineLength == 0) spaceWord = word; 
            else spaceWord = " " + word;
            line += spaceWord;
            lineLength += f.stringWidth(spaceWord);
            
            // Add line to lines collection after hitting a CR
            if (cr == true) {
                if (maxLines == -99 || lineCount < maxLines) lines.addElement(line);
                line = new String();
                lineCount++;
                nlstart = ndx + 1;
                lineLength = 0;
            } else {
                // nlstart moves past the separator. When ndx is -1 the loop ends, so the new value
                // is not used.
                nlstart = ndx + 1;
            }
            
        } while (ndx != -1);
        
        // Add the last line
        if (maxLines == -99 || lineCount < maxLines) lines.addElement(line);
        
        // With maxLines -99 the result always has at least one line; empty text gives one empty
        // line.
        return lines;
        
    }
    
    // Wraps text into lines and adds a text element for each line; returns the bottom of the text
    private int drawWrappedText(Font bf, String text, int color, int boxColor, int left, int top, int lineGap, boolean change, Vector list) {
        
        // The wrap width keeps left pixels on the left and 6 pixels on the right.
        Vector lines = wrapText(text, bf, width - left - 6, -99);
        int fontHeight = bf.getHeight();
        
        for (int i = 0; i < lines.size(); i++) {
            new TextItem(this, left, top, (String)lines.elementAt(i), bf, color, change, list);
            top += fontHeight + lineGap;
        }
        
        // Removing the last gap makes the result the bottom of the last line: three 15-pixel lines
        // from top 10 with gap 1 return 10 + 45 + 2 = 57.
        return top - lineGap;
        
    }
    
    // Converts a row number 1-6 into the key code of its number key
    private static int digitKeyCode(int row) {
        // Rows outside 1 to 6 give 0, which equals no digit key code.
        switch (row) {
            case 1: return Canvas.KEY_NUM1;
            case 2: return Canvas.KEY_NUM2;
            case 3: return Canvas.KEY_NUM3;
            case 4: return Canvas.KEY_NUM4;
            case 5: return Canvas.KEY_NUM5;
            case 6: return Canvas.KEY_NUM6;
            default: return 0;
        }
    }
    
/*
    System Events
*/
    
    // Stop the animation when the canvas is hidden
    protected final void hideNotify() {
        
        // The task is also cleared, so paint can start a new one if a slide is still pending when
        // the canvas shows again.
        if (animationTask != null) animationTask.cancel();
        animationTask = null;
        
    }
    
    // Determines if the screen is at least 230 wide and more than 220 high
    public final boolean isLargeScreen() {
        // This test and isCompactScreen cannot both hold; a 200 x 200 canvas is neither large nor
        // compact.
        if (width >= 230 && height > 220) {
            return true;
        }
        return false;
    }
    
    // Determines if the screen is at most 170 wide or at most 150 high
    public final boolean isCompactScreen() {
        // The height here is the adjusted one, so reserving the soft-key strip can make a canvas
        // count as compact.
        if (width > 170 && height > 150) {
            return false;
        }
        return true;
    }
    
    // Apply new canvas size
    public final void sizeChanged(int w, int h) {
        
        // Raw sizes are assigned before adjustForDevice trims the height, so repeated size changes
        // never subtract twice.
        height = h;
        width = w;
        
        // Change backing navigator sizes
        navigator.viewport.height = h;
        navigator.viewport.width = w;

        // Adjust for device characteristics
        adjustForDevice();
        
        // relayout is called before rebuildElements, which builds from the controller's current
        // request.
        navigator.relayout();

        // Rebuild items
        rebuildElements();
        
    }
    
    // Begins to track a pointer press event
    protected final void pointerPressed(int x, int y) {
        // All four swipe directions start possible; pointerDragged rules them out.
        canSwipeLeft = true;
        canSwipeRight = true;
        canSwipeUp = true;
        canSwipeDown = true;
        
        // Save the position of the initial press
        pressStartX = x;
        pressStartY = y;
        
        // Save the current position
        lastX = x;
        lastY = y;
        
        drawTapHighlight(x, y);
        // fire is false on press and drag, so dispatchTap neither presses keys nor runs commands;
        // only the outline from drawTapHighlight appears.
        dispatchTap(x, y, false);
        
    }
    
    // Track pointer movement; moving back breaks a swipe in that direction
    protected final void pointerDragged(int x, int y) {
        
        // A move to the right rules out a left swipe, and so on; an unchanged coordinate rules out
        // nothing.
        if (x > lastX) canSwipeLeft = false;
        if (x < lastX) canSwipeRight = false;
        if (y > lastY) canSwipeUp = false;
        if (y < lastY) canSwipeDown = false;
        
        lastX = x;
        lastY = y;
        
        drawTapHighlight(x, y);
        dispatchTap(x, y, false);
        
    }
    
    // Handle pointer release as a swipe or a tap
    protected final void pointerReleased(int x, int y) {
        
        // Test for swipes left or right
        int minDistance = width / 9;
        // minDistance is a ninth of the width, 26 on a 240-wide canvas. Moving from x 200 to 100
        // and from y 50 to 80 gives 100 > 26 and 60 <= 100, so it counts as horizontal.
        int travelX = Math.abs(x - pressStartX);
        int travelY = Math.abs(y - pressStartY);
        if (travelX > minDistance && travelY << 1 <= travelX) {
            // A leftward swipe sends the RIGHT key code and a rightward one LEFT; below, an upward
            // swipe sends DOWN and a downward one UP.
            if (x < pressStartX && canSwipeLeft) {
                keyPressed(getKeyCode(Canvas.RIGHT));
                return;
            }
            if (x > pressStartX && canSwipeRight) {
                keyPressed(getKeyCode(Canvas.LEFT));
                return;
            }
        }
        
        // Test for swipes up and down
        if (travelY > minDistance && travelX << 1 <= travelY) {
            if (y < pressStartY && canSwipeUp) {
                keyPressed(getKeyCode(Canvas.DOWN));
                return;
            }
            if (y > pressStartY && canSwipeDown) {
                keyPressed(getKeyCode(Canvas.UP));
                return;
            }
        }

        // Must have been a tap, check for target intersections
        dispatchTap(x, y, true);

    }
    
    // Detects which element was tapped and fires its event
    private void dispatchTap(int x, int y, boolean fire) {
        
        // Check elements
        int count = elements.size();
        // Tap action 1 fires the stored key code, and action 2 selects the stored content index and
        // then fires. Only the first matching element is used, because of the break. A tap on an
        // element with tap action 0 is not matched, so it falls through to the commands.
        for (int i = 0; i < count; i++) {
            CanvasItem e = (CanvasItem)elements.elementAt(i);
            if (TextUtil.contains(e, x, y) && e.tapAction > 0) {
                if (e.tapAction == 1) {
                    
                    // Fire the element's key code
                    if (fire) keyPressed(e.tapValue);
                    break;
                    
                }
                if (e.tapAction == 2) {
                    
                    // Select the tapped content element
                    switch (navigator.currentRequest().type) {
                        // The request type picks what is set: 9 and 36 set a list focus, 15, 39
                        // and 42 a token mark. The FIRE key that follows then acts on it.
                        case 9:
                        case 36:
                            if (fire) navigator.currentRequest().section.focusIndex = e.tapValue;
                            break;
                        case 15:
                        case 39:
                        case 42:
                            if (fire) navigator.currentRequest().section.markIndex = e.tapValue;
                            break;
                        default:
                            break;
                    }
                    
                    if (fire) keyPressed(getKeyCode(Canvas.FIRE));
                    break;
                    
                }
            }   
        }
        
        // Check commands
        count = commandElements.size();
        // Command items respond only on release and only when they carry tap action 3.
        for (int i = 0; i < count; i++) {
            // This loop runs even when an element matched above, since the break only leaves the
            // element loop.
            CanvasItem item = (CanvasItem)commandElements.elementAt(i);
            if (TextUtil.contains(item, x, y) && item.tapAction == 3 && fire) {
                navigator.commandAction(item.command, this);
                return;
            }
        }
        
    }
    
    // Briefly outlines the tapped elements
    private void drawTapHighlight(int x, int y) {
        
        for (int i = 0; i < elements.size(); i++) {
            CanvasItem item = (CanvasItem)elements.elementAt(i);
            if (TextUtil.contains(item, x, y) && item.tapAction > 0) {
                // Four 1-pixel blue rectangles outline the element at its laid-out position.
                // serviceRepaints paints them at once, and clearing the vector right after means
                // the next paint removes them.
                new RectItem(this, item.x, item.y, item.width, 1, blue, true, true, true, true, 1, blue, true, highlights);
                new RectItem(this, item.x, item.y, 1, item.height, blue, true, true, true, true, 1, blue, true, highlights);
                new RectItem(this, item.x, item.y + item.height - 1, item.width, 1, blue, true, true, true, true, 1, blue, true, highlights);
                new RectItem(this, item.x + item.width - 1, item.y, 1, item.height, blue, true, true, true, true, 1, blue, true, highlights);
                repaint();
                serviceRepaints();
                highlights.removeAllElements();
            }
        }
    }
    
    // Adjusts the usable height and wrapping for device characteristics
    public final void adjustForDevice() {
        
        // Adjust for differences in screen height
        if (navigator.deviceId == 817) {
            // These two device ids lose 40 and 5 pixels of usable height.
            height -= 40;
        } else if (navigator.deviceId == 1221) {
            height -= 5;
        }
        
        // Use compact wrapping on this device
        compactWrap = navigator.deviceId == 1151;
        
        // Leave room for soft key items
        if (navigator.useSoftKeyItems) {
            // 42 pixels at the bottom are reserved for the soft-key items, which the builders
            // place at y = height.
            height -= 42;
        }
        
    }
}
