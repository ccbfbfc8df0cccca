/*
 * A non-selectable form item that draws a title line with an optional animated icon, a rule under
 * it, and then one of two bodies: in layout mode 0 wrapped text entries with optional icons shown
 * one at a time, in layout mode 1 wrapped footer text above a progress bar. fillItems wraps each
 * entry once to the item width, and layout with updateBounds sizes and centres the item around the
 * selected entry. With auto-scroll on, paintItems starts ScrollTask threads that move the text up
 * through scrollStep while a line lies below the visible band and later show the next entry
 * through showNextEntry. scrollStep stops once its thread is no longer scrollThread, and
 * showNextEntry stops once a regular stopScroll has cleared idleScrollActive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableTextBox extends FormItem {

    /**
     * Font for all body and footer text; FileUtils.defaultFont when none is given.
     */
    private Font labelFont;
    /**
     * The screen's content height taken at layout time; getHeight returns it, so the item claims
     * the whole content area whatever its text needs.
     */
    private int contentHeight;
    /**
     * Distance from a line's top to the font baseline, added in paintItems because the text anchor
     * can be BASELINE.
     */
    private int baseline;
    /**
     * Pixels the auto-scroll has moved the text up: zero or negative, lowered by scrollStep and
     * reset for each new entry.
     */
    private int scrollOffset = 0;
    private boolean scrolling = false;
    /**
     * The one live ScrollTask thread, or null; stopScroll ends a task by clearing this rather than
     * interrupting it.
     */
    private Thread scrollThread;
    private Image[] icons;
    private boolean autoScroll;
    /**
     * Height of the selected entry's icon and the 4 px gap under it; both zero when the entry has
     * no icon.
     */
    private int iconHeight;
    private int iconGap;
    /**
     * Extra space above the content that centres it vertically; layout and the progress
     * constructor compute it.
     */
    private int topPadding = 0;
    /**
     * Set while a delayed scroll thread is pending, so repeated paints start only one.
     */
    private boolean scrollQueued = false;
    /**
     * True while entries should keep rotating; only a regular stopScroll clears it.
     */
    private boolean idleScrollActive = false;
    private IconLabel titleWidget;
    /**
     * Title row drawn at the top of the screen on each paint.
     */
    protected AnimatedTextItem titleLabel;
    private Image titleIcon;
    /**
     * Pixel height of the selected entry's wrapped lines.
     */
    private int textBlockHeight;
    private int titleHeight;
    private int lineHeight;
    /**
     * Top and bottom of the visible text band, worked out again on every paint; lines are drawn
     * only inside it.
     */
    private int contentTop;
    private int contentBottom;
    private boolean titleAnimated;
    private boolean titleAnimationStarted = false;
    private int initialY = -1;
    /**
     * ScrollEntry objects, one per non-null key; null when there are neither keys nor icons.
     */
    private Vector items;
    private int selectedIndex = -1;
    /**
     * Keeps the same entry from starting a second rotation thread on later paints.
     */
    private boolean moreShown = false;
    /**
     * Progress bar and its wrapped caption, used only in layout mode 1.
     */
    private ProgressBar footer;
    private String[] footerLines;
    // 0 shows the text entries, 1 shows the footer text and progress bar
    private int layoutMode = -1;
    /**
     * Makes the 3 px left shift for a visible scrollbar happen once, not on every paint.
     */
    private boolean footerScrolled = false;


    /**
     * The cols value is used as the pixel width for wrapping and clipping (itemWidth). The rows
     * and bolding arguments are not used here.
     */
    private ScrollableTextBox( boolean align, int paddingTop, int paddingBottom, BaseScreen screen, int cols, int rows, Font labelFont, String[] keys, Image[] icons, boolean autoScroll, boolean bolding, IconLabel titleWidget, boolean titleAnimated, String title ) {
        super( 0, 68, paddingTop, paddingBottom, 0, 0, screen );

        layoutMode = 0;

        if ( align ) {
            // paintItems passes these text anchor flags on to drawString; the check there enables
            // centred text.
            this.anchor = Graphics.BASELINE | Graphics.HCENTER;
        }

        // The item is always centred on the screen. paint detects centring
        // by comparing x with this value.
        this.x = app.getCanvasWidth() / 2;

        // cols becomes the pixel width, and clampWidth may reduce it.
        this.itemWidth = cols;
        this.preferredWidth = itemWidth;
        clampWidth();

        if ( labelFont != null ) {
            this.labelFont = labelFont;
        } else {
            this.labelFont = FileUtils.defaultFont;
        }

        this.baseline = FileUtils.getBaseline( this.labelFont );
        this.lineHeight = this.labelFont.getHeight();

        this.icons = icons;
        this.autoScroll = autoScroll;
        this.titleWidget = titleWidget;

        // An animated title gets the full default icon as six frames; a static one gets only the
        // first of those six frames.
        int frames = 1;
        this.titleAnimated = titleAnimated;

        if ( titleAnimated ) {
            titleIcon = app.getFileUtils().getDefaultIcon();
            frames = 6;
        } else {
            titleIcon = FileUtils.firstFrame( app.getFileUtils().getDefaultIcon(), 6 );
        }

        // The title sits at 3,3 and falls back to a fixed text when none is given.
        int titleX = 3;
        int titleY = 3;
        String titleText = title;
        if ( title == null ) {
            titleText = "Talkwave";
        }

        titleLabel = new AnimatedTextItem( 5, 20, titleX, titleY,
                0, 0, this.screen, titleIcon, frames, false, 250, titleText, this.labelFont );

        setItems( keys );
    }

    /**
     * Resets the selection to the first entry before wrapping the new keys, then lays out for that
     * entry.
     */
    public void setItems( String[] keys ) {
        selectedIndex = 0;
        fillItems( keys );

        boolean hasEntries = false;
        if( items != null && items.size() > 0 ) {
            hasEntries = true;
        }
        layout( hasEntries, 0 );
    }

    /**
     * Sizes the item for the entry at index. Example: content height 200, title label 20, no title
     * widget gives h = 179; icon 32, gap 4, three 15 px lines (45) and paddings 2 and 2 give r =
     * 89, so topPadding = 90 / 2 - 1 = 44. When r is not below h, topPadding keeps its earlier
     * value.
     */
    private void layout( boolean hasEntries, int index ) {
        if( hasEntries ) {
            loadIconSize( index );
        }

        titleHeight = 0;
        if ( titleWidget != null ) {
            titleHeight = titleWidget.getHeight();
        }

        if( hasEntries ) {
            computeItemHeight( index );
        }
        if ( items != null ) {
            int h = screen.getContentHeight() - titleLabel.getHeight() - 1 - titleHeight;
            int r = iconHeight + iconGap + textBlockHeight + paddingTop + paddingBottom + 4;

            if ( r < h ) {
                topPadding = ( ( h - r ) / 2 ) - 1;
            }
        }

        contentHeight = screen.getContentHeight();
        updateBounds();
    }

    private void computeItemHeight( int index ) {
        // Only textBlockHeight is set here; for example three wrapped lines of a 15 px font give
        // 45.
        String[] lines = ( (ScrollEntry) items.elementAt( index ) ).lines;

        if ( lines != null ) {
            this.textBlockHeight = lineHeight * lines.length;

            if ( autoScroll ) {
                int h = iconHeight + 4;

                if ( lines.length > 0 ) {
                    h += textBlockHeight + iconGap;
                }
            }
        }
    }

    private void loadIconSize( int index )
    {
        // An icon adds its own height plus a 4 px gap above the text.
        ScrollEntry e = (ScrollEntry) items.elementAt( index );

        if ( e.icon != null ) {
            iconHeight = e.icon.getHeight();
            iconGap = 4;
        } else {
            iconHeight = 0;
            iconGap = 0;
        }
    }

    /**
     * Each non-null key is trimmed in the caller's array and wrapped to itemWidth - 4 for first
     * and later lines alike; null keys are dropped, so items can hold fewer entries than keys.
     */
    private void fillItems( String[] keys ) {
        if ( keys != null && keys.length > 0 ) {
            items = new Vector();

            for ( int i = 0; i < keys.length; ++i ) {
                if ( keys[i] != null ) {
                    keys[i] = keys[i].trim();
                    String[] t = TextUtil.wrapLines( keys[i], labelFont, itemWidth - 4, itemWidth - 4, true );
                    items.addElement( new ScrollEntry( this, keys[i], t, null ) );
                }
            }
        } else {
            items = null;
        }

        // With icons but no keys the pairing loop does not run, leaving items as an empty Vector.
        if ( icons != null && icons.length > 0 ) {
            if ( items == null ) {
                items = new Vector();
            }

            // Icons are paired with keys by index: a skipped null key skips its icon, and keys or
            // icons beyond the other list get none.
            for ( int i = 0, e = 0; keys != null && i < keys.length && i < icons.length; ++i ) {
                if ( keys[i] != null ) {
                    ( (ScrollEntry) items.elementAt( e++ ) ).icon = icons[i];
                }
            }
        }
    }

    /**
     * Single-entry form: wraps key and icon in one-element arrays.
     */
    public ScrollableTextBox( boolean align, int paddingTop, int paddingBottom, BaseScreen screen, int cols, int rows, Font labelFont, String key, Image icon, boolean autoScroll, boolean bolding, IconLabel titleWidget, boolean titleAnimated, String title ) {
        this( align, paddingTop, paddingBottom, screen, cols, rows, labelFont, new String[] {key}, new Image[] {icon}, autoScroll, bolding, titleWidget, titleAnimated, title );
    }

    /**
     * Turns auto-scroll on for a list of entries.
     */
    public ScrollableTextBox( boolean align, int paddingTop, int paddingBottom, BaseScreen screen, int cols, int rows, Font labelFont, String[] keys, Image[] icons, IconLabel titleWidget, boolean titleAnimated, String title ) {
        this( align, paddingTop, paddingBottom, screen, cols, rows, labelFont, keys, icons, true, true, titleWidget, titleAnimated, title );
    }


    public ScrollableTextBox( BaseScreen screen, int cols, int rows, Font labelFont, ProgressBar progress, boolean titleAnimated, String title, String footer ) {
        // Builds with one blank entry, no icon and no auto-scroll, then switches to layout mode 1
        // and places the bar below the footer text.
        this( false, 0, 0, screen, cols, rows, labelFont, "", null, false, true, null, titleAnimated, title );

        layoutMode = 1;

        this.footer = progress;

        int h = 0;
        if ( footer != null ) {
            footerLines = TextUtil.wrapLines( footer, this.labelFont, itemWidth - 4, itemWidth - 4, true );
            h = footerLines.length * this.labelFont.getHeight() + 4;
        }

        int total = this.footer.getHeight() + h;

        // Centres caption and bar in the space under the title, but never above title height + 1.
        // Example: title 20, content 200, total 60 gives (179 / 2) - 30 + 20 = 89 - 30 + 20 = 79.
        topPadding = ( titleLabel.getHeight() + ( ( ( this.screen.getContentHeight() - titleLabel.getHeight() - 1 ) / 2 ) - ( total / 2 ) ) );
        if ( topPadding < ( titleLabel.getHeight() + 1 ) ) {
            topPadding = titleLabel.getHeight() + 1;
        }

        // Horizontal shift that centres the bar; content width 176, bar 120, paddings 4 and 4 give
        // 24.
        int off = ( this.screen.getContentWidth() - this.footer.getWidth() - this.footer.getPaddingLeft() - this.footer.getPaddingRight() ) / 2;
        // The bar starts after the caption and the top padding.
        this.footer.setY( this.footer.getY() + topPadding + h );
        this.footer.setX( this.footer.getX() + off );

        this.updateBounds();
    }

    /**
     * Manual scrolling only works without auto-scroll, and the number keys 2 and 8 never scroll
     * even when they map to UP or DOWN. UP moves the text down one line until offsetY is back at
     * 0. For DOWN, content 200 and title 20 give diff 179; with totalHeight 220 and offsetY 0
     * extra is 41, so 15 px steps scroll 15, 15, then 11.
     */
    public boolean onKey( int keyCode, int gameAction ) {
        boolean handled = false;

        if ( ( gameAction == Canvas.UP ) && ( keyCode != Canvas.KEY_NUM2 ) ) {
            if ( !autoScroll ) {
                int hidden = -offsetY;

                if ( hidden > 0 ) {
                    int incr = labelFont.getHeight();

                    if ( incr > hidden ) {
                        incr = hidden;
                    }

                    offsetY += incr;

                    handled = true;
                }
            }
        } else if ( ( gameAction == Canvas.DOWN ) && ( keyCode != Canvas.KEY_NUM8 ) ) {
            int diff = contentHeight - titleLabel.getHeight() - 1;
            int extra = ( totalHeight + offsetY ) - diff;
            if ( ( !autoScroll ) && ( extra > 0 ) ) {
                int incr = labelFont.getHeight();
                if ( incr > extra ) {
                    incr = extra;
                }

                offsetY -= incr;

                handled = true;
            }
        }

        return handled;
    }

    public void paint( Graphics g ) {
        int footerY = 0;

        g.setFont( labelFont );
        // The bottom of the visible band is the screen height less its bottom inset, one pixel up.
        contentBottom = screen.getHeight() - screen.getBottomInset() - 1;

        // The title is moved to the top inset on each paint, and its animation starts on the first
        // paint only.
        titleLabel.setY( screen.getTopInset() + 1 );
        titleLabel.paint( g );

        if ( titleAnimated && !titleAnimationStarted ) {
            titleAnimationStarted = true;
            titleLabel.startAnimation();
        }

        // The rule runs one pixel below the title row and is the top limit for body content.
        int dy = screen.getTopInset() + titleLabel.getHeight() + 2;

        g.setColor( 0xCD3400 );
        g.drawLine( 0, dy, screen.getContentWidth(), dy );

        if ( layoutMode == 0 ) {
            // With an icon the text band begins below the icon area, so text scrolled up
            // disappears under the icon instead of over it.
            if ( iconHeight != 0 ) {
                contentTop = dy + 2 + topPadding + iconHeight + 2;
            } else {
                contentTop = dy;
            }

            // itemY follows the manual offset; the auto-scroll offset is added later in
            // paintHeader and paintItems.
            int itemY = y + paddingTop + titleLabel.getHeight() + offsetY + 2;
            int xc = 0;
            // Centred items are shifted left by half the scrollbar width, rounded up for odd widths.
            if ( ( app != null ) && ( x == ( app.getCanvasWidth() / 2 ) ) ) {
                xc = BaseScreen.getScrollbarWidth();

                if ( ( xc % 2 ) != 0 ) {
                    ++xc;
                }

                xc = xc / 2;
            }

            // Left edge of the text column. Example: x 120, scrollbar 5 px (rounded to 6, half 3)
            // and itemWidth 200 give 120 - 3 - 100 = 17.
            int xDest = x - xc - ( itemWidth / 2 );

            if ( initialY == -1 ) {
                initialY = itemY;
            }

            itemY = paintHeader( g, itemY );

            g.setColor( 0 );
            if ( items != null ) {
                paintItems( g, itemY, xc, xDest, selectedIndex );
            }

            // The icon is drawn after the text at the top of the padded area, centred; paintItems
            // puts the text below it by adding iconHeight, iconGap and topPadding.
            itemY += 2 + topPadding;

            if ( ( items != null ) && ( ( (ScrollEntry) items.elementAt( selectedIndex ) ).icon != null ) ) {
                g.drawImage( ( (ScrollEntry) items.elementAt( selectedIndex ) ).icon, x - xc, itemY, Graphics.TOP | Graphics.HCENTER );
            }
        } else if ( layoutMode == 1 ) {
            if ( iconHeight != 0 ) {
                contentTop = dy + 2 + topPadding + iconHeight + 2;
            } else {
                contentTop = dy;
            }

            // In mode 1 caption and bar are clipped to the band under the rule.
            int clipY = contentTop + 1;
            g.setClip( 0, clipY, itemWidth - 1, contentBottom - 1 - clipY );
            if ( footer != null ) {
                footerY = paintFooter( g, footerY );
            }
        }

        // Restores the full canvas clip so items painted after this one are not cut off.
        g.setClip( 0, 0, app.getCanvasWidth(), app.getCanvasHeight() );
    }

    /**
     * With a caption, footerY is recomputed from the top padding and manual offset, and each line
     * is centred on the content width. The bar is then placed right after the last line.
     */
    private int paintFooter( Graphics g, int footerY ) {
        if ( footerLines != null ) {
            g.setColor( 0 );
            footerY = topPadding + screen.getTopInset() + offsetY;
            for ( int i = 0; i < footerLines.length; ++i ) {
                g.drawString( footerLines[i], screen.getContentWidth() / 2, footerY, Graphics.TOP | Graphics.HCENTER );
                footerY += labelFont.getHeight();
            }
        }

        // Once a scrollbar is shown the bar moves 3 px left a single time, kept from repeating by
        // footerScrolled.
        if ( screen.getShownScrollbarWidth() > 0 && !footerScrolled ) {
            footerScrolled = true;
            if ( footer != null ) {
                footer.setX( footer.getX() - 3 );
            }
        }

        if ( footer != null ) {
            footer.setY( footerY );
            footer.paint( g );
        }
        return footerY;
    }

    /**
     * Clips to the band between contentTop and the bottom of the title widget, shrinking as
     * scrollOffset goes negative, and draws the widget only while any of it is below contentTop.
     */
    private int paintHeader( Graphics g, int itemY ) {
        int clipY = contentTop + 1;
        g.setClip( 0, clipY, screen.getContentWidth(), ( ( ( itemY + titleHeight ) - clipY + 1 ) + scrollOffset ) );

        if ( ( titleWidget != null ) && ( ( itemY + scrollOffset + titleHeight ) > contentTop ) ) {
            titleWidget.setY( itemY + scrollOffset );
            titleWidget.paint( g );
        }

        g.setFont( labelFont );
        itemY += titleHeight;
        return itemY;
    }

    private void paintItems( Graphics g, int itemY, int xc, int startX, int index ) {

        // First baseline: below the header, icon, gap and top padding, moved up by scrollOffset.
        int ty = itemY + 2 + baseline + scrollOffset + iconGap + iconHeight + topPadding;
        int tx = startX + 2;

        // For centred text the x coordinate is the column centre instead of its left edge.
        if ( anchor == ( Graphics.BASELINE | Graphics.HCENTER ) ) {
            tx = x - xc;
        }

        int clipY = contentTop + 1;
        g.setClip( startX, clipY, itemWidth - 1, contentBottom - 1 - clipY );

        String[] lines = ( (ScrollEntry) items.elementAt( index ) ).lines;

        for ( int j = 0; j < lines.length; ++j ) {
            // Lines within 3 px of the band are drawn; the others only advance ty.
            if ( ( ty + 3 > contentTop ) && ( ty - 3 < contentBottom ) ) {

                g.drawString( lines[j], tx, ty, anchor );

                // A drawn line reaching the bottom queues a delayed scroll; once the last line
                // fits, scrolling stops and, if there are several entries or a scroll has just
                // ended, a rotation to the next entry starts once for this entry.
                if ( ty >= contentBottom && autoScroll ) {
                    startDelayedScroll();
                } else if ( j == lines.length - 1 && ty + 3 < contentBottom && autoScroll ) {
                    boolean wasScrolling = scrolling;
                    stopScroll( false );
                    if ( !moreShown && items != null && ( items.size() > 1 || wasScrolling ) ) {
                        moreShown = true;
                        startIdleScroll();
                    }
                }

                ty += lineHeight;
            } else {
                ty += lineHeight;

                // The first hidden line past the bottom starts the scroll and ends the loop, since
                // later lines would be hidden too.
                if ( ty >= contentBottom && autoScroll ) {
                    startDelayedScroll();
                    break;
                }
            }
        }
        g.setClip( 0, 0, app.getCanvasWidth(), app.getCanvasHeight() );
    }

    private void startDelayedScroll() {
        // Repaints call this often; scrollThread and scrollQueued keep it to one pending thread.
        if ( scrollThread == null && !scrollQueued ) {
            scrollQueued = true;
            scrolling = true;

            scrollThread = new Thread( new ScrollTask( this, ScrollTask.KIND_SCROLL, 2000 ) );
            scrollThread.start();
        }
    }

    /**
     * No guard here; paintItems calls it only when moreShown is false.
     */
    private void startIdleScroll() {
        idleScrollActive = true;
        scrollThread = new Thread( new ScrollTask( this, ScrollTask.KIND_NEXT_ENTRY, 15000 ) );
        scrollThread.start();
    }

    /**
     * A regular stop also ends entry rotation and the title animation; a non-regular one only
     * drops the current thread, which scrollStep then notices.
     */
    public synchronized void stopScroll( boolean regular ) {
        if ( scrollThread != null ) {
            scrollQueued = false;
            scrolling = false;
            scrollThread = null;
        }

        if ( regular ) {
            idleScrollActive = false;
        }

        if ( ( titleLabel != null ) && ( regular ) ) {
            titleLabel.stopAnimation();
        }
    }

    /**
     * The item never takes focus.
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * Returns the screen content height from the last layout, not totalHeight.
     */
    public int getHeight() {
        return contentHeight;
    }


    public boolean isAutoScroll()
    {
        return autoScroll;
    }

    public AnimatedTextItem getTitle()
    {
        return titleLabel;
    }

    public void updateBounds()
    {

        if ( layoutMode == 0 ) {
            // Example for mode 0: paddings 2 and 2, no title widget, icon 32, gap 4, text 45,
            // topPadding 44 give 2 + 2 + 0 + 2 + 32 + 4 + 45 + 2 + 44 - 1 = 132.
            totalHeight = paddingTop + 2 + titleHeight + 2 + iconHeight + iconGap + textBlockHeight + paddingBottom + topPadding - 1;
        } else {
            // Mode 1 adds the caption height to the bar's bottom edge.
            int h = footerLines != null ? footerLines.length * labelFont.getHeight() + 4 : 0;
            totalHeight = footer.getBottom() + h + topPadding - 1;
        }
    }

    /**
     * One step of a ScrollTask of kind 1: moves the text up one pixel. Returns false, so the task
     * ends, once stopScroll has dropped the calling thread.
     */
    synchronized boolean scrollStep()
    {
        if ( !scrolling || scrollThread != Thread.currentThread() ) {
            return false;
        }
        // Moves the text up one pixel; paintItems stops the scroll once the last line fits.
        --scrollOffset;
        repaintScreen();
        return true;
    }

    /**
     * A ScrollTask of kind 2: shows the next entry from its top and sizes the layout for it. Does
     * nothing after a regular stopScroll. moreShown is cleared so the next entry can start its
     * own idle scroll, which keeps the entries rotating.
     */
    synchronized void showNextEntry()
    {
        if ( !idleScrollActive ) {
            return;
        }
        // Releases the thread so startDelayedScroll can start one for the new entry.
        if ( scrollThread == Thread.currentThread() ) {
            scrollThread = null;
        }
        advanceSelection();
        scrollOffset = 0;
        moreShown = false;
        // Measures icon, text block and padding again for the newly selected entry.
        layout( true, selectedIndex );
        repaintScreen();
    }

    /**
     * Wraps around: with three entries the selection goes 0, 1, 2, 0.
     */
    private void advanceSelection()
    {
        if ( items != null && items.size() > 0 ) {
            if ( selectedIndex == items.size() - 1 ) {
                selectedIndex = 0;
            } else {
                ++selectedIndex;
            }
        }
    }



    /**
     * Changes only the title row's text.
     */
    public void setTitle( String title )
    {
        if ( titleLabel != null ) {
            titleLabel.setText( title );
        }
    }

    /**
     * Does nothing when there is no progress bar, which holds except in layout mode 1.
     */
    public void setFooterValue( int progress )
    {
        if ( footer != null ) {
            footer.setValue( progress );
        }
    }

    /**
     * Starts the progress bar if this box has one.
     */
    public void activateFooter() {
        if ( footer != null ) {
            footer.start();
        }
    }
}
