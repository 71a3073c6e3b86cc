/*
 * Builds, lays out, animates and draws a scrolling list for a MIDP screen. Layout mode 0 shows
 * selectable rows of equal height, and mode 1 shows a page of wrapped text scrolled line by line.
 * A menu can have a title, gradient background, border, sliders, option rows and tables. A caller
 * runs initialize, fills slots with setItem, setWidgetItem and setTitle, then calls setBounds,
 * which measures everything into itemBounds and picks the viewport and arrow bands. Each frame,
 * tick advances scrolling and sprites and hands out a pending result once, and paint draws from
 * the measured layout. handleKey turns key events into focus moves, value changes or a latched
 * result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
	/**
	 * Arrow sprites shared by every menu; setArrows stores the tallest frame of each plus 2 pixels
	 * in the height fields, and layoutItems reserves those heights above and below the viewport.
	 */
	private static SpriteAnimation upArrow;
	private static SpriteAnimation downArrow;
	private static int upArrowHeight;
	private static int downArrowHeight;
	/**
	 * Static, so a held scroll is shared by every instance: 0 is idle, 1 moves scrollOffset
	 * further down the content and 2 moves it back up, with tick doing the moving.
	 */
	public static int scrollState;
	private int scrollOffset;
	/**
	 * Milliseconds not yet turned into whole scroll pixels; tick carries the remainder from frame
	 * to frame.
	 */
	private int scrollAccum;
	private int contentHeight;
	private int arrowX;
	private int upArrowY;
	private int downArrowY;
	/**
	 * Handshake between handleKey and tick so that a short press still scrolls. 0 means scrolling
	 * just started, 1 means a tick has run since, and 2 means stop after the next non-zero move.
	 */
	private int scrollStep;
	/**
	 * Working marquee state for animateScroll: velocity is the pixel shift (negative values act as
	 * a pause), bounceDir 1 grows it and 0 shrinks it, timeBudget holds the milliseconds owed. The
	 * title and the focused item each copy their own saved trio in and out.
	 */
	private int velocity;
	private int bounceDir;
	private int timeBudget;
	private static ShadowedFont defaultTitleFont;
	private static ShadowedFont defaultAltFont;
	private static ShadowedFont defaultItemFont;
	private ShadowedFont titleFont;
	private int titleFontHeight;
	private ShadowedFont altFont;
	private int altFontHeight;
	private ShadowedFont itemFont;
	private int itemFontHeight;
	private static Font lineFont;
	private static ShadowedFont wrapFont;
	private boolean hasBackground;
	private boolean hasBorder;
	private boolean titleFixed;
	private boolean hasTitleBar;
	private int gradientTop;
	private int gradientBottom;
	private int titleGradientTop;
	private int titleGradientBottom;
	/**
	 * Fill colour behind the focused row in mode 0.
	 */
	private static int highlightColor = 0x1FC7D9;
	private int textColor;
	private int horizontalPad;
	private int verticalPad;
	private int titleClipX;
	private int contentY;
	private int screenWidth;
	private int screenHeight;
	private int reservedBottom;
	/**
	 * 0 is a list of selectable rows, 1 a text page scrolled by whole lines; set by initialize.
	 */
	private int layoutMode;
	private int bottomOffset;
	private int width;
	public int height;
	private int itemCount;
	private boolean hasSelection;
	/**
	 * Filled by handleKey and returned once by tick: slot 0 is 1 for an item result or 0 for a key
	 * result, slot 1 is the item code or the key code.
	 */
	private final int[] selectionResult = new int[2];
	/**
	 * Raw key codes set by setActionKey, -1 meaning none. Slot 0 triggers the focused item and
	 * slot 1 reports result 0.
	 */
	private final int[] actionKeyCodes = new int[2];
	private boolean hasTitle;
	private int titleAlign;
	private int savedVelocity;
	private int savedDirection;
	private int savedTimeBudget;
	private String title;
	private String[] titleLines;
	private Image titleImage;
	private SpriteAnimation titleWidget;
	private int titleIndent;
	private int titleHeight;
	private int titleTextWidth;
	private int titleImageWidth;
	private int contentLeft;
	private int contentTop;
	private int contentWidth;
	private int viewportHeight;
	/**
	 * Bit 1 centres items horizontally, bit 2 centres content shorter than the viewport
	 * vertically.
	 */
	private int layoutFlags;
	private int[] itemTypes;
	/**
	 * Four ints per item: x inside the content area, y from the content top before scrolling,
	 * width and height. measureItems writes the sizes and layoutItems the positions.
	 */
	private int[] itemBounds;
	/**
	 * Mode 1 only: how many text lines sit beside the item's icon.
	 */
	private int[] itemLines;
	private int[] itemTextWidths;
	private int[] itemIconWidths;
	private Image[][] itemImages;
	private SpriteAnimation[] itemWidgets;
	/**
	 * Raw text, cleared once measureItems has turned it into wrappedTexts, so later layouts reuse
	 * the wrapped lines.
	 */
	private String[] itemTexts;
	private String[][] wrappedTexts;
	public int selectedIndex;
	/**
	 * 0 is normal. 1 blocks actions and value changes and draws text in its own colour. Any
	 * non-zero state picks image frame 2.
	 */
	private int[] itemStates;
	private int[] itemCodes;
	private int itemsPerPage;
	private int rowHeight;
	private int savedItemVelocity;
	private int savedItemDirection;
	private int savedItemTimeBudget;
	private int[] optionTextWidths;
	private int[] optionIconWidths;
	/**
	 * Current value of a type 4 slider or type 5 option row, kept in 0..sliderSteps - 1 by
	 * handleKey.
	 */
	private int[] sliderValues;
	private int[] sliderSteps;
	private String[][] optionLabels;
	private Image[][] optionImages;
	private SpriteAnimation[] optionWidgets;
	/**
	 * Type 6 table data per item, read by measureColumns: a percentage of free width per column or
	 * -1 to fit the widest cell, and cells stored row by row.
	 */
	private int[][] columnPercents;
	private String[][] cellText;
	private String[][][] cellLines;
	private Image[][] cellImages;
	private SpriteAnimation[][] cellWidgets;
	private int[][] columnWidths;
	private int[][] rowHeights;

	/**
	 * Fonts that initialize copies into each new menu; setFonts can override them per menu
	 * afterwards.
	 */
	public static void setDefaultFonts(final ShadowedFont titleFont,
			final ShadowedFont altFont, final ShadowedFont itemFont){
		defaultTitleFont = titleFont;
		defaultAltFont = altFont;
		defaultItemFont = itemFont;
    }
    /**
     * Stores the shared arrow sprites and measures each by stepping through every frame, since
     * frames can differ in height; both are left on their last frame until tick sets the one it
     * needs.
     */
    public static void setArrows(final SpriteAnimation up, final SpriteAnimation down){
        upArrow = up;
		downArrow = down;
		upArrowHeight = 0;
		for (int i = 0; i < up.getFrameCount(); i++) {
			up.setFrame(i, -1, true);
			upArrowHeight = Math.max(upArrowHeight, up.getHeight() + 2);
		}
		downArrowHeight = 0;
		for (int i = 0; i < down.getFrameCount(); i++) {
			down.setFrame(i, -1, true);
			downArrowHeight = Math.max(downArrowHeight, down.getHeight() + 2);
		}
    }

    /**
     * Resets the menu to count empty slots (type -1) and must run before setItem, setTitle and
     * setBounds, which use the arrays it allocates. It reapplies style 3, the default fonts and
     * the current screen size, and titleAlign takes flags until setTitle replaces it.
     */
    public final void initialize(final int mode, final int count, final int flags)
    {
        layoutMode = mode;
		selectedIndex = -1;
        scrollOffset = 0;
        scrollState = 0;
        layoutFlags = flags;
		scrollAccum = 0;
        titleAlign = flags;
        itemTypes = new int[count];
        for (int index = 0; index < count; ++index)
        itemTypes[index] = -1;
        itemTexts = new String[count];
        wrappedTexts = new String[count][];
        itemCodes = new int[count];
        itemStates = new int[count];
        itemImages = new Image[count][];
        itemWidgets = new SpriteAnimation[count];
        sliderValues = new int[count];
        sliderSteps = new int[count];
        optionLabels = new String[count][];
        optionImages = new Image[count][];
        optionWidgets = new SpriteAnimation[count];
        itemCount = count;
        savedDirection = 1;
        hasTitle = false;
        savedItemDirection = 1;
        actionKeyCodes[0] = -1;
        actionKeyCodes[1] = -1;
		setFonts(defaultTitleFont, defaultAltFont, defaultItemFont);
        applyStyle(3);
        screenWidth = GameScreen.getScreenWidth();
        screenHeight = GameScreen.getScreenHeight();
        // Height kept free at the bottom of the screen; layoutItems stops the viewport above it.
        reservedBottom = GameScreen.getBarHeight();
    }

    /**
     * index must be 0 or 1; fireActions later passes the key to GameScreen.updateSoftKey.
     */
    public final void setActionKey(final int key, final int index)
    {
        actionKeyCodes[index] = key;
    }

    /**
     * Sets only the visual fields each style names, so values from an earlier style stay; styles 3
     * and 8 turn background, border and title bar off.
     */
    private void applyStyle(final int style)
    {
        switch (style)
        {
        case 1:
            hasBackground = true;
            gradientTop = 0xFFFFFF;
            gradientBottom = 0xFFFFFF;
            titleFixed = false;
            hasTitleBar = false;
            textColor = 0;
            hasBorder = false;
            break;
        case 2:
            hasBackground = false;
            titleFixed = true;
            textColor = 0xFFFFFF;
            hasBorder = false;
            break;
        case 3:
        case 8:
            hasBackground = false;
            titleFixed = false;
            hasTitleBar = false;
            hasBorder = false;
            break;
        case 4:
            hasBackground = true;
            gradientTop = 0xA0A0B0;
			gradientBottom = 0x101020;
			titleFixed = true;
			hasTitleBar = true;
            titleGradientTop = 0xB0B0C0;
			titleGradientBottom = 0x101020;
			textColor = 0xFFFFFF;
			hasBorder = true;
            break;
        case 5:
            hasBackground = true;
            gradientTop = 0xA0A0B0;
			gradientBottom = 0x101020;
			titleFixed = false;
			hasTitleBar = true;
            textColor = 0xFFFFFF;
			hasBorder = true;
            break;
        default:
            break;
        }
        // Bordered styles keep a 1-pixel pad because the border already takes 4 pixels per side
        // (see setBounds and paint); others pad 6 horizontally and 3 vertically.
        horizontalPad = (hasBorder ? 1 : 6);
        verticalPad = (hasBorder ? 1 : 3);
    }

    /**
     * A title shows when either text or image is given; the text is only measured and moved into
     * titleLines by the next setBounds.
     */
    public final void setTitle(final String title, final Image image, final int align)
    {
        hasTitle = (title != null || image != null);
        this.title = title;
        titleImage = image;
        titleAlign = align;
    }

    /**
     * Reusing an occupied slot clears it first, which moves focus off it if it was focused. images
     * is indexed by paintItemGraphic's state frame (0 normal, 1 focused, 2 non-zero state, 3
     * slider at 0), so it needs an entry for each state that can occur.
     */
    public final void setItem(final int index, final int type, final String text, final Image[] images, final int code)
    {
        if (itemTypes[index] != -1) clearItem(index);
        itemTypes[index] = type;
        itemCodes[index] = code;
        itemImages[index] = images;
        itemTexts[index] = text;
    }
    /**
     * Same as setItem but with an animated sprite as the icon, whose frame is switched to the
     * item's state when drawn.
     */
    public final void setWidgetItem(final int index, final int type, final String text, final SpriteAnimation widget, final int code)
    {
        setItem(index, type, text, null, code);
        itemWidgets[index] = widget;
    }
    /**
     * When the focused item goes, focus moves to the next selectable item, or to the previous one
     * if the forward search wrapped past the end. The per-slot references are then dropped so the
     * slot reads as empty (-1).
     */
    private void clearItem(final int index)
    {
        int type;
	if ((type = itemTypes[index]) != -1 && selectedIndex == index) {
	    selectedIndex = nextSelectable(index);
	    if (selectedIndex < index) {
		selectedIndex = previousSelectable(index);
	    }
	}
        if (itemImages != null) itemImages[index] = null;
        if (optionImages != null) optionImages[index] = null;
        if (itemWidgets != null) itemWidgets[index] = null;
        if (optionWidgets != null) optionWidgets[index] = null;
        itemTexts[index] = null;
        wrappedTexts[index] = null;
        itemTypes[index] = -1;
        if (optionLabels != null) optionLabels[index] = null;
    }
    /**
     * Null arguments keep the current font, so one font can change alone; heights are cached for
     * layout and painting. Call before setBounds so layout uses them.
     */
    public final void setFonts(final ShadowedFont newTitleFont, final ShadowedFont newAltFont, final ShadowedFont newItemFont)
    {
        if (newTitleFont != null) {
	    titleFont = newTitleFont;
	    titleFontHeight = newTitleFont.getTextHeight();
	}
	if (newAltFont != null) {
	    altFont = newAltFont;
	    altFontHeight = newAltFont.getTextHeight();
	}
	if (newItemFont != null) {
	    itemFont = newItemFont;
	    itemFontHeight = newItemFont.getTextHeight();
	}
    }
    /**
     * Runs the whole layout for the given outer size and must follow any change of items, title or
     * fonts. With a border, 4 pixels per side are taken off, matching the offset paint adds.
     * layoutTitle runs first because layoutItems starts the content below titleHeight.
     */
    public final void setBounds(final int boundsWidth, final int boundsHeight)
    {
        int width = boundsWidth;
        int height = boundsHeight;
        if (hasBorder) {
            width -= 8;
            height -= 8;
        }
        this.width = width;
        this.height = height;
        contentLeft = horizontalPad;
        contentWidth = width - (horizontalPad << 1);
        layoutTitle();
        layoutItems();
        // Only whole rows count toward a page; focusItem uses this count to centre the selection.
        if (layoutMode == 0) itemsPerPage = viewportHeight / rowHeight;
	if (selectedIndex == -1) {
	    selectedIndex = 0;
	}
	// Stepping back and then forward again settles on the first selectable item at or after the
	// old selection.
	selectedIndex = previousSelectable(selectedIndex);
	if (selectedIndex != -1) {
	    selectedIndex = nextSelectable(selectedIndex);
	}
	// Scrolling restarts at the top, then focusItem scrolls the selection back into view.
	scrollOffset = 0;
	if (selectedIndex != -1)
	    focusItem(selectedIndex);
    }
    /**
     * Stops any held scroll for every menu (the state is static), refreshes the soft keys and
     * drops the title marquee's time budget.
     */
    public final void resetScroll()
    {
        fireActions();
        scrollState = 0;
        savedTimeBudget = 0;
    }
    /**
     * Advances one frame of delta milliseconds and returns the pending result pair, or null; the
     * same array is reused for every result.
     */
    public final int[] tick(final int delta)
    {
        if (scrollState != 0 && contentHeight > viewportHeight)
        {
            scrollAccum += delta;
			// Speed is one line (altFontHeight + 1 pixels) per 300 ms, with the remainder kept in
			// scrollAccum. Example: altFontHeight 14 and delta 30 give 30*15/300 = 1 pixel, and
			// scrollAccum keeps 30 - 20 = 10.
			final int pixels = scrollAccum * (altFontHeight + 1) / 300;
			scrollAccum -= pixels * 300 / (altFontHeight + 1);
            if (scrollState == 2) scrollOffset -= pixels;
            else if (scrollState == 1) scrollOffset += pixels;
            // If the key was released before any tick ran (scrollStep 2), scrolling goes on until
            // it has moved at least one pixel, so a tap always moves.
            if (scrollStep == 2) { if (pixels != 0) scrollState = 0; }
            else scrollStep = 1;
            // Clamped to 0..contentHeight - viewportHeight; the enclosing check keeps that range
            // non-empty.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
        }
        if (hasTitle) updateTitle(delta);
        for (int index = 0; index < itemCount; ++index)
        updateItem(index, delta);
        int upDir;
		// Frame 1 of each arrow marks the direction being scrolled; the frame is set only on
		// change so its animation isn't restarted every tick.
		if ((upDir = (scrollState == 2 ? 1 : 0)) != upArrow.frameIndex)
        upArrow.setFrame(upDir, -1, true);
        int downDir;
		if ((downDir = (scrollState == 1 ? 1 : 0)) != downArrow.frameIndex)
        downArrow.setFrame(downDir, -1, true);
        upArrow.advance(delta);
        downArrow.advance(delta);
		// A result latched by handleKey is handed out once, and clearing hasSelection lets
		// handleKey accept keys again.
		if (hasSelection) {
		    hasSelection = false;
		    return selectionResult;
		}
        return null;
    }
    /**
     * Draws the menu with its top-left at x, y: title bar, background, border, title, items, then
     * arrows, each under its own clip. The caller's clip is restored at the end.
     */
    public final void paint(final Graphics graphics, int x, int y)
    {
        if (hasBorder) {
            x += 4;
            y += 4;
        }
        final int savedClipX = graphics.getClipX();
        final int savedClipY = graphics.getClipY();
        final int savedClipWidth = graphics.getClipWidth();
        final int savedClipHeight = graphics.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleW = 0;
        int titleH = 0;
        final int bgX = x;
        int bgY = y;
        final int bgWidth = width;
        int bgHeight = height;
        if (hasTitle) {
			int titleSpan;
			// A fixed title spans the screen width at titleClipX, contentY rather than following
			// the menu's position.
			if (titleFixed) {
			    titleX = titleClipX;
			    titleY = contentY;
			    titleSpan = screenWidth;
			} else {
			    titleX = x;
			    titleY = y;
			    titleSpan = width;
			}
			titleW = titleSpan;
			titleH = titleHeight;
		}
        if (hasTitle && hasTitleBar) {
            graphics.setClip(titleX, titleY, titleW, titleH);
            paintTitleGradient(graphics, titleX, titleY, titleW, titleH);
            // The background starts below a title bar so the two gradients don't overlap.
            bgY += titleH;
            bgHeight -= titleH;
        }
        if (hasBackground) {
            graphics.setClip(bgX, bgY, bgWidth, bgHeight);
            paintBackground(graphics, bgX, bgY, bgWidth, bgHeight);
        }
        if (hasBorder) {
            // A title bar that isn't fixed sits inside the menu, so the border rectangle is grown
            // back to enclose it.
            if (!titleFixed && hasTitleBar) {
                bgY -= titleH;
                bgHeight += titleH;
            }
            // The border is drawn 4 pixels outside the background, undoing the 4-pixel inset
            // applied at the top.
            paintBorder(graphics, bgX - 4, bgY - 4, bgWidth + 8, bgHeight + 8);
        }
        int itemY = y;
        if (hasTitle) {
            final int titleTextX = titleX + titleIndent;
            graphics.setClip(titleTextX, titleY, titleW, titleHeight);
            paintTitle(graphics, titleTextX, titleY, titleH);
            itemY += titleHeight;
        }
        // Items are clipped to the area below the title.
        graphics.setClip(x, itemY, width, height - titleHeight);
		// content shorter than the viewport is centred vertically
		if ((layoutFlags & 2) != 0 && contentHeight < viewportHeight)
			y += viewportHeight - contentHeight >> 1;
        // Mode 0 draws only rows that fit wholly in the viewport, so a half-hidden row never
        // shows; itemTop is measured from the content top.
        if (layoutMode == 0) for (int index = 0; index < itemCount; ++index)
        {
            final int itemX = x + contentLeft + itemBounds[index * 4];
            final int itemTop = itemBounds[index * 4 + 1] - scrollOffset;
            final int itemW = itemBounds[index * 4 + 2];
            final int itemH = itemBounds[index * 4 + 3];
            if (itemTop >= 0 && itemTop + itemH <= viewportHeight)
            {
                final int itemDrawY = itemTop + (y + contentTop);
                graphics.setClip(x + contentLeft, y + contentTop, contentWidth, viewportHeight);
                paintItem(graphics, index, itemX, itemDrawY, itemW, itemH, x);
            }
        }
		else if (layoutMode == 1) {
		    // Mode 1 draws every item that overlaps the viewport, leaving the clip and
		    // paintItemText to cut partial lines.
		    for (int index = 0; index < itemCount; index++) {
			final int itemX = contentLeft + itemBounds[index * 4];
			final int itemTop = contentTop + itemBounds[index * 4 + 1] - scrollOffset;
			final int itemW = itemBounds[index * 4 + 2];
			final int itemH = itemBounds[index * 4 + 3];
			if (itemTop + itemH < contentTop
				|| itemTop >= contentTop + viewportHeight)
			    continue;
			graphics.setClip(x + contentLeft, y + contentTop,
				contentWidth, viewportHeight);
			paintItem(graphics, index, x + itemX, y + itemTop, itemW,
				itemH, x);
		    }
		}
		// Each arrow shows only when content lies beyond that edge. Arrows sit in the bands
		// layoutItems reserved outside the viewport, so the caller's clip is restored before
		// drawing them.
		final boolean showUp = scrollOffset > 0;
		final boolean showDown = scrollOffset + viewportHeight < contentHeight;
		if (showUp) {
		    final int arrowCx = x + arrowX;
		    final int arrowCy = y + upArrowY;
		    // arrowX and the arrow Y values are centres, so half the sprite size is subtracted and
		    // the sprite's own offset added.
		    final int arrowLeft = arrowCx - (upArrow.getWidth() >> 1);
		    final int arrowTop = arrowCy - (upArrow.getHeight() >> 1);
		    graphics.setClip(savedClipX, savedClipY, savedClipWidth,
			    savedClipHeight);
		    upArrow.draw(graphics, arrowLeft + upArrow.getOffsetX(),
			    arrowTop + upArrow.getOffsetY());
		}
		if (showDown) {
		    final int arrowCx = x + arrowX;
		    final int arrowCy = y + downArrowY;
		    final int arrowLeft = arrowCx - (downArrow.getWidth() >> 1);
		    final int arrowTop = arrowCy - (downArrow.getHeight() >> 1);
		    graphics.setClip(savedClipX, savedClipY, savedClipWidth,
			    savedClipHeight);
		    downArrow.draw(graphics, arrowLeft + downArrow.getOffsetX(),
			    arrowTop + downArrow.getOffsetY());
		}
		graphics.setClip(savedClipX, savedClipY, savedClipWidth,
				savedClipHeight);
    }
    /**
     * Handles one key event. Event 0 handles navigation and value changes by mapped key, event 1
     * ends a held scroll, and event 3 matches raw key codes against actionKeyCodes. A result is
     * latched in selectionResult until tick returns it, and keys are ignored meanwhile.
     */
    public final void handleKey(int keyCode, final int event)
    {
        int result = -1;
		if (!hasSelection)
			switch (event) {
			case 0:
				final int mappedGameKey = GameScreen.mapKeyCode(keyCode);
				// Mapped codes 52 and 54 step the value of a focused slider (type 4) or option row
				// (type 5) down or up, unless the item's state is 1.
				if (layoutMode == 0 && selectedIndex != -1
						&& (itemTypes[selectedIndex] == 4
								|| itemTypes[selectedIndex] == 5)
						&& itemStates[selectedIndex] != 1) {
					final int oldValue = sliderValues[selectedIndex];
					if (mappedGameKey == 52)
						sliderValues[selectedIndex]--;
					else if (mappedGameKey == 54)
						sliderValues[selectedIndex]++;
					// оставляем значение в пределах [0; sliderSteps - 1]
					if (itemTypes[selectedIndex] == 4)
						sliderValues[selectedIndex] = Math.max(
								Math.min(sliderValues[selectedIndex],
										sliderSteps[selectedIndex] - 1), 0);
					else { // итемы с кнопками выбора
						// Adding sliderSteps first keeps the remainder non-negative, so stepping
						// below 0 wraps: with 3 steps, 0 - 1 gives (-1 + 3) % 3 = 2.
						sliderValues[selectedIndex] = (sliderValues[selectedIndex] + sliderSteps[selectedIndex])
								% sliderSteps[selectedIndex];
					}
					// Only a real change is reported, so a clamped slider pushed past its end
					// gives no result.
					if (sliderValues[selectedIndex] != oldValue) {
						result = 1;
					}
				}
				// In mode 0, code 53 triggers a type 0 item or advances a slider or option by one
				// with wrap-around; here even a slider wraps from its top back to 0. The break
				// then skips the up/down checks. In mode 1 it reports result 0 as if action key 0
				// had been pressed.
				if (mappedGameKey == 53) {
					if (layoutMode == 0) {
						if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
							switch (itemTypes[selectedIndex]) {
							case 0:
								result = 1;
								break;
							case 5:
							case 4:
								sliderValues[selectedIndex] =
										(sliderValues[selectedIndex] + 1)
											% sliderSteps[selectedIndex];
								result = 1;
								break;
							}
						}
						break;
					}
					result = 0;
					keyCode = actionKeyCodes[0];
					break;
				}
				// In mode 0, codes 50 and 56 move focus cyclically and refresh the soft keys,
				// since the new item's state decides whether action key 0 is offered. In mode 1
				// they start a continuous scroll that tick performs.
				if (mappedGameKey == 50) {
					if (layoutMode == 0) {
						final int prevIndex;
						if ((prevIndex = previousSelectable(selectedIndex)) != -1) {
							focusItem(prevIndex);
							fireActions();
						}
					} else if (layoutMode == 1) {
						scrollState = 2;
						scrollStep = 0;
					}
				} else if (mappedGameKey == 56) {
					final int nextIndex;
					if (layoutMode == 0) {
						if ((nextIndex = nextSelectable(selectedIndex)) != -1) {
							focusItem(nextIndex);
							fireActions();
						}
					} else if (layoutMode == 1) {
						scrollState = 1;
						scrollStep = 0;
					}
				}
				break;
			// If a tick has run since the press (scrollStep 1), scrolling stops now; otherwise
			// scrollStep 2 tells tick to stop after its first move.
			case 1:
				if (scrollStep == 1)
					scrollState = 0;
				else
					scrollStep = 2;
				break;
			case 3:
				if (layoutMode == 0) {
					// Key slot 1 gives result 0. Key slot 0 on a focused item whose state isn't 1
					// gives result 1, advancing sliders and options with wrap, and wins if both
					// slots hold the same key.
					if (keyCode == actionKeyCodes[1]) {
						result = 0;
					}
					if (selectedIndex != -1 && itemStates[selectedIndex] != 1) {
						if (keyCode == actionKeyCodes[0]) {
							if (itemTypes[selectedIndex] == 4
									|| itemTypes[selectedIndex] == 5) {
								sliderValues[selectedIndex] = (sliderValues[selectedIndex] + 1)
										% sliderSteps[selectedIndex];
							}
							result = 1;
						}
					}
				} else {
					// In mode 1 any event 3 key is reported as result 0 with its raw code.
					result = 0;
				}
				break;
			default:
				break;
			}
		if (result != -1) {
			hasSelection = true;
			selectionResult[0] = result;
			// Result 1 carries the focused item's code, result 0 the key code.
			selectionResult[1] = ((result == 1) ? itemCodes[selectedIndex]
					: keyCode);
		}
    }
	/**
	 * Focuses the first selectable item at or after index (cyclically) and scrolls by whole rows
	 * to keep it mid-page without passing the ends; it also restarts the item marquee. Example:
	 * itemsPerPage 5, 20 rows, top row 0, item in row 10: pageBegin = max(0, 10 - 2) = 8, pageEnd
	 * = min(8, 8) = 8. Clamped to 0..15, the offset is 8 rows and the item shows third of five.
	 */
	public final void focusItem(int index) {
		selectedIndex = nextSelectable(index - 1);
		if (selectedIndex == -1) {
			return;
		}
		savedItemTimeBudget = 0;
		savedItemVelocity = 0;
		savedItemDirection = 0;
		int scrollAmount;
		if (contentHeight > viewportHeight) {
			final int topRow = scrollOffset / rowHeight;
			final int bottomRow = contentHeight / rowHeight;
			final int itemRow = itemBounds[index * 4 + 1] / rowHeight;
			final int pageBegin = Math.max(topRow, itemRow - (itemsPerPage >> 1));
			// With an even page the item may sit in either middle row: for itemsPerPage 4 and
			// itemRow 10, a current top row of 8 or 9 is kept, and others move to the nearer of
			// them.
			final int pageEnd = Math.min(pageBegin, itemRow - (itemsPerPage - 1 >> 1));
			scrollAmount = Math.max(pageEnd, 0);
			scrollAmount = Math.min(scrollAmount, bottomRow - itemsPerPage);
			scrollAmount *= rowHeight;
		} else {
			scrollAmount = 0;
		}
		scrollOffset = scrollAmount;
		savedItemDirection = 0;
		savedItemVelocity = 0;
	}
    /**
     * Returns null in every case.
     */
    public static String getDefaultLabel()
    {
        return null;
    }
	/**
	 * Fills a rectangle in horizontal bands step rows tall. Each band's red, green and blue are
	 * interpolated linearly at its first row, so the last band reaches endColor only when height -
	 * 1 is a multiple of step. Example: height 5, step 2, red 0 to 255: bands at rows 0, 2 and 4
	 * get 0, 2*255/4 = 127 and 255.
	 */
	private static void fillGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int step)
    {
		// Equal colours take a single fillRect.
		if (startColor == endColor) {
		    graphics.setColor(startColor);
		    graphics.fillRect(x, y, width, height);
        }
        else
        {
			final int startRed = (startColor & 0xFF0000) >> 16;
			final int startGreen = (startColor & 0xFF00) >> 8;
			final int startBlue = startColor & 0xFF;
			final int deltaRed = ((endColor & 0xFF0000) >> 16)
					- startRed;
			final int deltaGreen = ((endColor & 0xFF00) >> 8)
					- startGreen;
			final int deltaBlue = (endColor & 0xFF) - startBlue;
            int localY = 0;
            while (localY < height)
            {
                int actualStep = step;
                // The last band is cut short so nothing is drawn below height.
                if (localY + actualStep > height) actualStep = height - localY;
				// Multiplying before dividing keeps precision; falling channels work because Java
				// division truncates toward zero.
				final int rowRed = startRed + localY * deltaRed
						/ (height - 1);
				final int rowGreen = startGreen + localY * deltaGreen
						/ (height - 1);
				final int rowBlue = startBlue + localY * deltaBlue
						/ (height - 1);
                graphics.setColor(rowRed, rowGreen, rowBlue);
                graphics.fillRect(x, y + localY, width, actualStep);
                localY += actualStep;
            }
        }
    }
    /**
     * Splits text into lines no wider than lineWidth in font, with no indented lines. The font
     * goes through the static wrapFont, which wrapLines clears when done.
     */
    public static String[] wrapText(final String text, final ShadowedFont font, final int lineWidth)
    {
        wrapFont = font;
        return wrapLines(text, lineWidth, 0, 0, true);
    }
    /**
     * Measures the title: image or widget width plus a 6-pixel gap, height as the taller of font
     * and image plus 2, and text width capped to the rest of the available width. Example: availW
     * 176, a 20-pixel image (imageW 26) and 60-pixel text give titleTextWidth 66 and usedWidth 92,
     * so when centred titleIndent is (176 - 92) / 2 = 42.
     */
    private void layoutTitle()
    {
		if (hasTitle) {
		    int imageW = 0;
		    int imageH = 0;
		    if (titleImage != null) {
			imageW = titleImage.getWidth() + 6;
			imageH = titleImage.getHeight();
		    }
		    if (titleWidget != null) {
			imageW = titleWidget.getWidth() + 6;
			imageH = titleWidget.getHeight();
		    }
		    titleImageWidth = imageW;
		    titleHeight = Math.max(titleFontHeight, imageH) + 2;
		    int usedWidth = imageW;
		    // A fixed title spans the screen, otherwise the menu width.
		    final int availW = titleFixed ? screenWidth : width;
		    if (title != null) {
			// The text moves into titleLines and title becomes null, so a later layout measures
			// titleLines again without rebuilding it.
			titleLines = new String[] { title };
		    }
		    int maxTextW = 0;
		    boolean hasText = false;
		    if (titleLines != null) {
			for (int i = 0; i < titleLines.length; ++i) {
			    final String titleLine = titleLines[i];
			    maxTextW = Math.max(maxTextW,
				    titleFont.getTextWidth(titleLine));
			}
			hasText = true;
			title = null;
		    }
		    if (hasText) {
			titleTextWidth = Math.min(maxTextW, availW - usedWidth - 6) + 6;
			usedWidth += titleTextWidth;
		    } else {
			titleTextWidth = 0;
		    }
		    titleIndent = 0;
		    if ((titleAlign & 1) != 0) {
			titleIndent = availW - usedWidth >> 1;
		    }
		    return;
		}
		// Without a title, no height is reserved for it at the top.
		titleHeight = 0;
    }
	/**
	 * Sizes each item, stacks the items vertically and chooses contentTop, viewportHeight and the
	 * arrow positions; contentHeight ends as the bottom of the last item.
	 */
	private void layoutItems() {
		final int top = hasTitle ? titleHeight : verticalPad;
		contentTop = top;
		// The viewport may not run past the screen bottom minus the reserved bar.
		final int bottomLimit = contentY + screenHeight
				- reservedBottom;
		final int bottom = bottomOffset + height;
		// viewHeight is the room without arrows; altViewHeight also takes away the tallest up and
		// down arrow frames.
		final int viewHeight = Math.min(
				bottom - contentTop - verticalPad, bottomLimit
						- contentTop);
		final int altViewHeight = Math.min(
				bottom - verticalPad - downArrowHeight, bottomLimit)
				- contentTop - upArrowHeight;
		int maxCellW = 0;
		int maxCellH = 0;
		boolean anySlider = false;
		// In mode 0 all rows share one icon column and one row height, so the largest image or
		// widget frame over all items is found first. Type 5 option icons count toward height
		// only; their width is measured per item in measureItems.
		if (layoutMode == 0) {
			for (int item = 0; item < itemCount; item++) {
				Image[] images = itemImages[item];
				if (images != null) {
					for (int frame = 0; frame < images.length; frame++) {
						if (images[frame] != null) {
							maxCellW = Math.max(maxCellW, images[frame]
									.getWidth() + 6);
							maxCellH = Math.max(maxCellH, images[frame]
									.getHeight() + 2);
						}
					}
				}
				SpriteAnimation widget = itemWidgets[item];
				if (widget != null) {
					// Stepping a widget through every frame finds its largest size and leaves it
					// on its last frame until painted.
					for (int frame = 0; frame < widget.getFrameCount(); frame++) {
						widget.setFrame(frame, -1, true);
						maxCellW = Math.max(maxCellW, widget.getWidth() + 6);
						maxCellH = Math.max(maxCellH, widget.getHeight() + 2);
					}
				}
				anySlider |= (itemTypes[item] == 4
						|| itemTypes[item] == 5);
				if (itemTypes[item] == 5) {
					images = optionImages[item];
					if (images != null) {
						for (int frame = 0; frame < images.length; frame++) {
							if (images[frame] != null) {
								maxCellH = Math.max(maxCellH,
										images[frame].getHeight() + 2);
							}
						}
					}
					widget = optionWidgets[item];
					if (widget != null) {
						for (int frame = 0; frame < widget.getFrameCount(); frame++) {
							widget.setFrame(frame, -1, true);
							maxCellH = Math.max(maxCellH,
									widget.getHeight() + 2);
						}
					}
				}
			}
		}
		itemBounds = new int[itemCount * 4];
		itemIconWidths = new int[itemCount];
		itemTextWidths = new int[itemCount];
		if (layoutMode == 1) {
			itemLines = new int[itemCount];
		}
		// Option width arrays exist only when some item is a slider or option row.
		if (anySlider) {
			optionIconWidths = new int[itemCount];
			optionTextWidths = new int[itemCount];
		}
		if (layoutMode == 0) {
			rowHeight = Math.max(maxCellH, itemFontHeight + 2);
		}
		measureItems(maxCellW, maxCellH);
		for (int item = 0; item < itemCount; item++) {
			// Bit 1 of layoutFlags centres each item horizontally in the content width.
			if ((layoutFlags & 1) != 0) {
				itemBounds[item * 4] = contentWidth
						- itemBounds[item * 4 + 2] >> 1;
			}
		}
		// The loop runs once or twice. A second pass reserves arrow bands when content overflows,
		// or when at least three rows or lines would still fit with them.
		boolean again = false;
		do {
			if (again) {
				// Arrows are centred horizontally and placed in the middle of their reserved
				// bands.
				contentTop = top + upArrowHeight;
				viewportHeight = altViewHeight;
				arrowX = width >> 1;
				upArrowY = contentTop - (upArrowHeight >> 1);
				downArrowY = contentTop + viewportHeight
						+ (downArrowHeight >> 1);
			} else {
				viewportHeight = viewHeight;
			}
			// Mode 1 keeps a 1-pixel margin and trims the viewport to whole lines, splitting the
			// leftover above and below. Example: viewport 100, line step 15: 98 remains,
			// contentTop moves down (98 % 15) / 2 = 4 and viewportHeight becomes 90.
			if (layoutMode == 1) {
				contentTop += 1;
				viewportHeight -= 2;
				final int step = altFontHeight + 1;
				contentTop += (viewportHeight % step) >> 1;
				viewportHeight = viewportHeight / step * step;
			}
			int nextY = 0;
			for (int i = 0; i < itemCount; i++) {
				itemBounds[i * 4 + 1] = nextY;
				nextY += itemBounds[i * 4 + 3];
				// Mode 1 starts each item on a line boundary: with step 15, an item ending at 20
				// puts the next start at ((20 - 1) / 15 + 1) * 15 = 30.
				if (layoutMode == 1 && nextY != 0) {
					nextY = (((nextY - 1) / (altFontHeight + 1)) + 1)
							* (altFontHeight + 1);
				}
			}
			// Uses the last item's own height, so contentHeight is not rounded up to a whole line.
			if (itemCount > 0) {
				contentHeight = itemBounds[(itemCount - 1) * 4 + 1]
						+ itemBounds[(itemCount - 1) * 4 + 3];
			}
			if (again) {
				again = false;
			} else if (contentHeight > viewportHeight
					|| (layoutMode == 0 && altViewHeight
							/ rowHeight >= 3)
					|| (layoutMode == 1 && altViewHeight
							/ (altFontHeight + 1) >= 3)) {
				// lay out once more with room for the scroll arrows
				again = true;
			}
		} while (again);
	}

	/**
	 * Lays out a type 6 table item over contentWidth - 6 pixels. Cell i is in column i % columns,
	 * and rows = cells / columns, so a partial last row is left out. Fit columns (-1) take their
	 * widest cell plus 4, the rest share what remains by percentage, and rounding leftovers go to
	 * the last column. Example: width 164, -1/33/33, widest cell 30: 34, then 130*33/100 = 42
	 * twice, and the last gains 46.
	 */
	private void measureColumns(final int itemIndex)
    {
        final int width = contentWidth - 6;
        int height = 0;
        final int[] percentages = columnPercents[itemIndex];
        final int columnsCount = percentages.length;
        int totalItems = 0;
        // The cell count comes from the first of the text, image or widget arrays that exists.
        if (cellText[itemIndex] != null) totalItems = cellText[itemIndex].length;
        else if (cellImages[itemIndex] != null) totalItems = cellImages[itemIndex].length;
        else if (cellWidgets[itemIndex] != null) totalItems = cellWidgets[itemIndex].length;
        final int rowsCount = totalItems / columnsCount;
        final int[] columnWidthsArray = new int[columnsCount];
        final int[] rowHeightsArray = new int[rowsCount];
        final String[][] cellLinesArray = new String[totalItems][];
        columnWidths[itemIndex] = columnWidthsArray;
        rowHeights[itemIndex] = rowHeightsArray;
        cellLines[itemIndex] = cellLinesArray;
        int freeSpace = width;
        // a column marked -1 takes the width of its widest cell
        for (int col = 0; col < columnsCount; ++col) {
			if (percentages[col] == -1) {
			    int colWidth = 0;
			    for (int i = col; i < totalItems; i += columnsCount) {
				if (cellText[itemIndex] != null
					&& cellText[itemIndex][i] != null) {
				    final String text = cellText[itemIndex][i];
				    colWidth = Math.max(colWidth,
					    altFont.getTextWidth(text));
				    // Cells in fit-to-content columns keep their text on one line.
				    cellLinesArray[i] = new String[] { text };
				}
				if (cellImages[itemIndex] != null
					&& cellImages[itemIndex][i] != null) {
				    colWidth = Math.max(colWidth,
					    cellImages[itemIndex][i].getWidth());
				}
				if (cellWidgets[itemIndex] != null
					&& cellWidgets[itemIndex][i] != null) {
				    colWidth = Math.max(colWidth,
					    cellWidgets[itemIndex][i].getWidth());
				}
			    }
			    colWidth += 4;
			    columnWidthsArray[col] = colWidth;
			    freeSpace -= colWidth;
			}
        }
        // the other columns share the remaining width by percentage
        for (int col = 0; col < columnsCount; ++col)
		if (percentages[col] != -1)
            columnWidthsArray[col] = freeSpace * percentages[col] / 100;
		int rightover = width;
		for (int col = 0; col < columnsCount; col++) {
		    rightover -= columnWidthsArray[col];
		}
		columnWidthsArray[columnsCount - 1] += rightover;
        int cellIndex = 0;
        for (int row = 0; row < rowsCount; ++row)
        {
            int maxCellHeight = 0;
            for (int col = 0; col < columnsCount; ++col)
            {
				if (percentages[col] != -1) {
				    // Percentage columns wrap text to the column width less 4 pixels of padding.
				    final int cellWidth = columnWidthsArray[col] - 4;
				    if (cellText[itemIndex] != null
					    && cellText[itemIndex][cellIndex] != null) {
					final String text = cellText[itemIndex][cellIndex];
					final String[] lines =
					ListMenu.wrapText(text, altFont, cellWidth);
					cellLinesArray[cellIndex] = lines;
				    }
				}
                // For a cell's height, a widget counts before an image and an image before text.
                if (cellWidgets[itemIndex] != null && cellWidgets[itemIndex][cellIndex] != null)
                maxCellHeight = Math.max(maxCellHeight, cellWidgets[itemIndex][cellIndex].getHeight());
                else if (cellImages[itemIndex] != null && cellImages[itemIndex][cellIndex] != null)
                maxCellHeight = Math.max(maxCellHeight, cellImages[itemIndex][cellIndex].getHeight());
                else if (cellText[itemIndex] != null && cellText[itemIndex][cellIndex] != null)
                maxCellHeight = Math.max(maxCellHeight, cellLinesArray[cellIndex].length * altFontHeight);
                ++cellIndex;
            }
            // The row gets 1 more pixel, then rounds up to whole lines of altFontHeight + 1: with
            // altFontHeight 14 and two lines, 28 + 1 = 29 becomes 30.
            maxCellHeight++;
            final int rowHeight = ((maxCellHeight - 1) / (altFontHeight + 1) + 1) * (altFontHeight + 1);
            rowHeightsArray[row] = rowHeight;
            height += rowHeight;
        }
        // The item spans the full content width, the 6 pixels added back.
        itemBounds[itemIndex * 4 + 2] = width + 6;
        itemBounds[itemIndex * 4 + 3] = height;
    }
    /**
     * Fills each item's width and height in itemBounds and the per-part widths paint uses,
     * wrapping text in mode 1. Width builds up left to right from icon, text and option or slider
     * block; items with such a block take the full content width, so the block ends at the right
     * edge.
     */
    private void measureItems(final int itemWidth, final int itemHeight)
    {
        for (int index = 0; index < itemCount; ++index)
        {
            if (itemTypes[index] == 6) measureColumns(index);
            else
            {
                int iconW = 0;
                int iconH = 0;
                // Mode 1 icons use the item's own first image, or its widget if it has one; mode 0
                // uses the shared maxima so text lines up across rows.
                if (layoutMode != 0)
                {
                    if (itemImages[index] != null)
                    {
                        iconW = itemImages[index][0].getWidth() + 6;
                        iconH = itemImages[index][0].getHeight();
                    }
                    if (itemWidgets[index] != null)
                    {
                        iconW = itemWidgets[index].getWidth() + 6;
                        iconH = itemWidgets[index].getHeight();
                    }
                }
                else
                {
                    iconW = itemWidth;
                    iconH = itemHeight;
                }
                itemIconWidths[index] = iconW;
                int usedWidth = 0;
                int itemH = iconH;
                if (itemTypes[index] == 5)
                {
                    int maxIconWidth = 0;
                    Image[] images;
                    if ((images = optionImages[index]) != null) for (int frame = 0; frame < images.length; ++frame)
                    if (images[frame] != null) maxIconWidth = Math.max(maxIconWidth, images[frame].getWidth() + 6);
                    SpriteAnimation widget;
                    if ((widget = optionWidgets[index]) != null)
                    {
                        for (int frame = 0; frame < widget.getFrameCount(); ++frame)
                        {
                            widget.setFrame(frame, -1, true);
                            maxIconWidth = Math.max(maxIconWidth, widget.getWidth() + 6);
                        }
                    }
                    optionIconWidths[index] = maxIconWidth;
                    int labelW = 0;
                    if (optionLabels[index] != null)
                    {
                        for (int option = 0; option < optionLabels[index].length; ++option)
                        {
                            String optionLabel;
                            if ((optionLabel = optionLabels[index][option]) != null) labelW = Math.max(labelW, itemFont.getTextWidth(optionLabel));
                        }
						// 6 pixels of padding are added only when labels exist.
						labelW += 6;
                    }
                    optionTextWidths[index] = labelW;
                    usedWidth = maxIconWidth + labelW;
                }
				if (itemTypes[index] == 4) {
				    // A slider with n steps draws n - 1 bars, each 6 wide on a 7-pixel pitch, plus
				    // 3 pixels on each side: with 5 steps, 6 + 3*7 + 6 = 33.
				    final int barsWidth = 6 + (sliderSteps[index] - 2) * 7 + 6;
				    optionIconWidths[index] = barsWidth;
				    optionTextWidths[index] = 0;
				    usedWidth += barsWidth;
				}
                int imageW = 0;
                int imageLines = 0;
				// In mode 1 the icon sits beside the first imageLines lines, its height rounded up
				// to whole lines: a 20-pixel icon with altFontHeight 14 covers 19 / 15 + 1 = 2
				// lines.
				if (layoutMode == 1) {
				    if (itemImages[index] != null) {
					imageW = itemImages[index][0].getWidth() + 6;
					imageLines = (itemImages[index][0].getHeight() - 1)
						/ (altFontHeight + 1) + 1;
				    }
				    if (itemWidgets[index] != null) {
					imageW = itemWidgets[index].getWidth() + 6;
					imageLines = (itemWidgets[index].getHeight() - 1)
						/ (altFontHeight + 1) + 1;
				    }
				    itemLines[index] = imageLines;
				}
				if (layoutMode == 0) {
				    usedWidth += iconW;
				}
                // Text wrapped by an earlier layout is reused, because itemTexts is cleared below.
                String[] textLines = wrappedTexts[index];
                final String text;
                if ((text = itemTexts[index]) != null)
                {
                    if (layoutMode != 0)
                    {
                        // The first imageLines lines are made imageW narrower so text flows round
                        // the icon; mode is nonzero here, so altFont is the wrap font.
                        final int availableWidth = contentWidth - 6 - usedWidth;
                        wrapFont = layoutMode == 0 ? itemFont : altFont;
                        textLines = wrapLines(text, availableWidth, imageW, imageLines, true);
                    }
                    else
                    {
                        textLines = new String[]
                        {
                            text
                        };
                    }
                }
                if (textLines != null)
                {
                    int maxLineWidth = 0;
                    for (int line = 0; line < textLines.length; ++line)
                    {
                        int lineWidth = (layoutMode != 0 ? altFont : itemFont).getTextWidth(textLines[line]);
                        // Lines beside the icon count its width too.
                        if (line < imageLines) lineWidth += imageW;
                        maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    }
                    // Capped to what remains of the content width, plus 6 pixels of padding.
                    itemTextWidths[index] = Math.min(maxLineWidth, contentWidth - usedWidth - 6) + 6;
                    usedWidth += itemTextWidths[index];
                    int textHeight;
                    int spacing;
                    if (layoutMode != 0)
                    {
                        // Each mode 1 line takes altFontHeight + 1 pixels; a mode 0 row takes one
                        // line plus 2.
                        textHeight = altFontHeight * textLines.length;
                        spacing = textLines.length;
                    }
                    else
                    {
                        textHeight = itemFontHeight;
                        spacing = 2;
                    }
                    itemH = Math.max(itemH, textHeight + spacing);
                    itemTexts[index] = null;
                    wrappedTexts[index] = textLines;
                }
                else if (itemImages[index] == null && itemWidgets[index] == null) itemH = 0;
                if (layoutMode == 1 && textLines == null) usedWidth += iconW;
                if (itemTypes[index] == 5 || itemTypes[index] == 4)
                usedWidth = contentWidth;
                // Every visible mode 0 row takes the common rowHeight, which lets focusItem count
                // rows by dividing.
                if (layoutMode == 0 && itemH > 0)
                itemH = rowHeight;
                itemBounds[index * 4 + 2] = usedWidth;
                itemBounds[index * 4 + 3] = itemH;
            }
        }
    }
    /**
     * Runs the title marquee: the saved state is loaded into the shared working fields,
     * animateScroll compares the first line's width with the slot width, and the result is saved
     * back.
     */
    private void updateTitle(final int deltaTime)
    {
		if (titleWidget != null) {
		    titleWidget.advance(deltaTime);
		}
		String[] linesField = null;
		if (titleLines != null) {
		    linesField = titleLines;
		}
		if (linesField != null) {
		    timeBudget = savedTimeBudget;
		    velocity = savedVelocity;
		    bounceDir = savedDirection;
		    animateScroll(deltaTime,
			    titleFont.getTextWidth(linesField[0]),
			    titleTextWidth - 6);
		    savedVelocity = velocity;
		    savedDirection = bounceDir;
		    savedTimeBudget = timeBudget;
		}
    }
	/**
	 * Advances an item's sprites. Only the focused item's first line gets a marquee, swapped
	 * through the shared fields as in updateTitle.
	 */
	private void updateItem(final int index, final int deltaTime) {
		if (itemWidgets[index] != null) {
			final SpriteAnimation widget = itemWidgets[index];
			if (itemWidgets[index] != null)
				widget.advance(deltaTime);
		}
		if (optionWidgets != null && optionWidgets[index] != null) {
			optionWidgets[index].advance(deltaTime);
		}
		if (index == selectedIndex && wrappedTexts[index] != null) {
			timeBudget = savedItemTimeBudget;
			final String[] lines;
			if ((lines = wrappedTexts[index]) != null) {
				velocity = savedItemVelocity;
				bounceDir = savedItemDirection;
				animateScroll(deltaTime, itemFont.getTextWidth(lines[0]),
						itemTextWidths[index] - 6);
				savedItemVelocity = velocity;
				savedItemDirection = bounceDir;
			}
			savedItemTimeBudget = timeBudget;
		}
	}
    /**
     * Moves velocity one pixel per 40 ms owed, between -25 and span + 25, turning at each end.
     * paint shifts text only by 0..span, so the 25 steps past each end hold it still for about a
     * second. Example: timeBudget 0 and delta 100 give three steps with 20 ms credit left. Text
     * that fits keeps velocity 0.
     */
    private void animateScroll(final int deltaTime, final int contentWidth, final int visibleWidth)
    {
        final int span = contentWidth - visibleWidth;
        if (span <= 0)
        {
            velocity = 0;
        }
        else
        {
            final int maxOffset = span + 25;
            for (timeBudget -= deltaTime; timeBudget < 0;)
            {
				if (bounceDir == 1)
				    velocity++;
				else
				   velocity--;
                if (velocity > maxOffset)
                {
                    velocity = maxOffset;
                    bounceDir = 0;
                }
				else if (velocity < -25) {
				    velocity = -25;
				    bounceDir = 1;
				}
                timeBudget += 40;
            }
        }
    }
	/**
	 * Title bar gradient, in 2-row bands.
	 */
	private void paintTitleGradient(final Graphics graphics, final int x,
			final int y, final int w, final int h) {
		fillGradient(graphics, x, y, w, h, titleGradientTop,
				titleGradientBottom, 2);
	}
    /**
     * Background gradient, in 4-row bands.
     */
    private void paintBackground(final Graphics graphics, final int x, final int y, final int w, final int h)
    {
        fillGradient(graphics, x, y, w, h, gradientTop, gradientBottom, 4);
    }
    /**
     * Draws nested outlines in colour 255 at insets 0, 1 and 3 and one in gradientTop at inset 2,
     * under a whole-screen clip so the frame outside the menu area shows, then restores the clip.
     */
    private void paintBorder(final Graphics graphics, final int x, final int y, final int w, final int h)
    {
        final int saveX = graphics.getClipX();
        final int saveY = graphics.getClipY();
        final int saveW = graphics.getClipWidth();
        final int saveH = graphics.getClipHeight();
        graphics.setClip(titleClipX, contentY, screenWidth, screenHeight);
        graphics.setColor(255);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
        graphics.setColor(gradientTop);
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
        graphics.setClip(saveX, saveY, saveW, saveH);
    }
	/**
	 * Draws the title as pseudo-item -2: its graphic in the first titleImageWidth pixels and its
	 * text after that.
	 */
	private void paintTitle(final Graphics graphics, final int x, final int y,
			final int h) {
		final int textW = titleTextWidth;
		final int imageW = titleImageWidth;
		paintItemGraphic(graphics, -2, x, y, imageW, h);
		paintItemText(graphics, -2, x + imageW, y, textW, h);
	}
	/**
	 * Draws the mode 0 focus highlight, then icon, text and any option or slider block.
	 * scrollAreaX is the menu's x, so the highlight spans the content width whatever the item's
	 * own x.
	 */
	private void paintItem(final Graphics graphics, final int index,
			final int x, final int y, final int w, final int h,
			final int scrollAreaX) {
		final int textWidth = itemTextWidths[index];
		int iconWidth = itemIconWidths[index];
		// In mode 1 text starts at the item's x, because paintItemText itself indents the lines
		// beside the icon.
		if (layoutMode == 1 && textWidth > 0) {
			iconWidth = 0;
		}
		if (index == selectedIndex && layoutMode == 0) {
			graphics.setColor(highlightColor);
			graphics.fillRect(scrollAreaX + contentLeft, y, contentWidth, h);
		}
		paintItemGraphic(graphics, index, x, y,
				itemIconWidths[index], h);
		paintItemText(graphics, index, x + iconWidth, y, textWidth, h);
		if (itemTypes[index] == 5)
			paintOptionRow(graphics, index, x, y, w, h);
		if (itemTypes[index] == 4)
			paintSliderBars(graphics, index, x, y, w, h);
	}
	/**
	 * For mode 0 items, picks frame 0 (normal), 1 (focused), 2 (non-zero state) or 3 (slider or
	 * option at value 0); the title and mode 1 use frame 0. Draws the image, then the widget,
	 * centred in width w.
	 */
	private void paintItemGraphic(final Graphics graphics, final int index,
			final int x, final int y, final int w, final int h) {
		final boolean isTitle = index == -2;
		int stateIndex;
		if (!isTitle && layoutMode != 1) {
			if (itemStates[index] == 0) {
				stateIndex = selectedIndex == index ? 1 : 0;
			} else {
				stateIndex = 2;
			}
			if ((itemTypes[index] == 5 || itemTypes[index] == 4)
					&& sliderValues[index] == 0) {
				stateIndex = 3;
			}
		} else {
			stateIndex = 0;
		}
		Image image = null;
		if (isTitle) {
			image = titleImage;
		} else if (itemImages[index] != null) {
			image = itemImages[index][stateIndex];
		}
		if (image != null) {
			final int drawX = x + (w - image.getWidth() >> 1);
			int drawY = y;
			if (!isTitle && layoutMode != 0) {
				// a multi-line item centres its icon on the lines beside it
				if (wrappedTexts[index] != null && wrappedTexts[index].length > itemLines[index]) {
					// The icon band is itemLines lines minus 1 pixel, and an icon taller than that
					// gets the extra pixel. Example: 2 lines of step 15 give 29, so a 20-pixel
					// icon drops (29 - 20) / 2 = 4.
					int heightLimit = itemLines[index] * (altFontHeight + 1) - 1;
					if (image.getHeight() > heightLimit)
						heightLimit++;
					drawY += heightLimit - image.getHeight() >> 1;
				}
			} else {
				// Title and mode 0 icons are centred in the row height h.
				drawY += h - image.getHeight() >> 1;
			}
			// Anchor 20 is TOP | LEFT in MIDP.
			graphics.drawImage(image, drawX, drawY, 20);
		}
		final SpriteAnimation widget = isTitle ? titleWidget : itemWidgets[index];
		if (widget != null) {
			// The frame is set only on change so the sprite animation keeps running.
			if (stateIndex != widget.frameIndex) {
				widget.setFrame(stateIndex, -1, true);
			}
			final int drawX = x + (w - widget.getWidth() >> 1);
			int drawY = y;
			if (!isTitle && layoutMode != 0) {
				if (wrappedTexts[index] != null && wrappedTexts[index].length > itemLines[index]) {
					int heightLimit = itemLines[index] * (altFontHeight + 1) - 1;
					if (widget.getHeight() > heightLimit) {
						heightLimit++;
					}
					drawY += heightLimit - widget.getHeight() >> 1;
				}
			} else {
				drawY += h - widget.getHeight() >> 1;
			}
			widget.draw(graphics,
					drawX + widget.getOffsetX(),
					drawY + widget.getOffsetY());
		}
	}
	/**
	 * Draws the title (-2) or an item's wrapped lines. The colour is 0 for the focused item,
	 * 0xFFFFFF for the title, textColor for state 0 and a fixed colour for state 1.
	 */
	private void paintItemText(final Graphics graphics, final int index,
			final int textStartX, final int y, final int lineWidth, final int h) {
		final String[] lines = index == -2 ? titleLines : wrappedTexts[index];
		if (lines != null) {
			int textOffset = textStartX + 3;
			final int fontHeight;
			final ShadowedFont font;
			if (index == -2) {
				fontHeight = titleFontHeight;
				font = titleFont;
			} else if (layoutMode != 0) {
				fontHeight = altFontHeight;
				font = altFont;
			} else {
				fontHeight = itemFontHeight;
				font = itemFont;
			}
			if (index == selectedIndex) {
				graphics.setColor(0);
			} else if (index == -2) {
				graphics.setColor(0xFFFFFF);
			} else if (itemStates[index] == 0) {
				graphics.setColor(textColor);
			} else if (itemStates[index] == 1) {
				graphics.setColor(0x7F7F7F);
			}
			// Mode 1 draws just the lines inside the current clip. Example: clip top 50, y 10,
			// step 15: drawing starts at line (50 - 10) / 15 = 2, and with clip height 90 the
			// remaining 100 pixels take 99 / 15 + 1 = 7 lines.
			if (index != -2 && layoutMode == 1) {
				// draw only the lines that fall inside the clip
				final int lineStep = fontHeight + 1;
				final int currentClipY = graphics.getClipY();
				final int currentClipHeight = graphics.getClipHeight();
				int firstLineIndex = 0;
				if (y < currentClipY) {
					firstLineIndex = (currentClipY - y) / lineStep;
				}
				final int remainingClipHeight = currentClipY + currentClipHeight
						- (y + firstLineIndex * lineStep);
				final int visibleLineCount = remainingClipHeight == 0 ? 0
						: (remainingClipHeight - 1) / lineStep + 1;
				final int lastLineIndex = Math.min(firstLineIndex + visibleLineCount,
						wrappedTexts[index].length);
				int iconWidthOffset = 0;
				int iconLineCount = 0;
				if (layoutMode == 1) {
					iconWidthOffset = itemIconWidths[index];
					iconLineCount = itemLines[index];
				}
				for (int lineIndex = firstLineIndex; lineIndex < lastLineIndex; lineIndex++) {
					final String newLine = wrappedTexts[index][lineIndex];
					int lineWriteX = textOffset;
					final int lineWriteY = y + lineStep * lineIndex;
					// Lines beside the icon start after it; others are centred when layoutFlags
					// bit 1 is set, the -3 undoing the 3-pixel indent.
					if (lineIndex < iconLineCount) {
						lineWriteX += iconWidthOffset;
					} else if ((layoutFlags & 1) != 0) {
						lineWriteX += (lineWidth - font.getTextWidth(newLine) >> 1) - 3;
					}
					font.drawText(graphics, newLine, lineWriteX, lineWriteY, 20);
				}
				return;
			}
			// Mode 0 and the title draw only the first line, centred vertically in h.
			final int textY = y + (h - fontHeight >> 1);
			final int textTotalWidth = font.getTextWidth(lines[0]);
			// The slot keeps 3 pixels of padding on each side, hence lineWidth - 6.
			final boolean textFits = textTotalWidth <= lineWidth - 6;
			final int savedClipX = graphics.getClipX();
			final int savedClipY = graphics.getClipY();
			final int savedClipW = graphics.getClipWidth();
			final int savedClipH = graphics.getClipHeight();
			if (!textFits) {
				// text wider than its slot is clipped and scrolled sideways
				final int clipRight = savedClipX + savedClipW;
				final int clipBottom = savedClipY + savedClipH;
				final int newClipX = Math.max(savedClipX, textOffset);
				final int newClipY = Math.max(savedClipY, y);
				// The new clip is the slot intersected with the current clip; Math.max keeps width
				// and height from going negative when the two don't overlap.
				graphics.setClip(newClipX, newClipY,
						Math.max(newClipX, Math.min(clipRight, textOffset + (lineWidth - 6))) - newClipX,
						Math.max(newClipY, Math.min(clipBottom, y + h)) - newClipY);
				// The shift is the marquee velocity when non-negative, capped at the overflow so
				// the text's end stops at the slot's right edge.
				if (index == -2) {
					if (savedVelocity >= 0)
						textOffset -= Math.min(textTotalWidth
								- (titleTextWidth - 6), savedVelocity);
				} else if (index == selectedIndex && savedItemVelocity >= 0) {
					textOffset -= Math.min(textTotalWidth
							- (itemTextWidths[index] - 6),
							savedItemVelocity);
				}
			}
			font.drawText(graphics, lines[0], textOffset, textY, 20);
			graphics.setClip(savedClipX, savedClipY, savedClipW,
					savedClipH);
		}
	}
	/**
	 * Draws sliderSteps - 1 bars of rising height, bottoms level with the bottom of the centred
	 * text line. Bars up to the current value get colour 0xFF0000, the rest colour 0. Example:
	 * itemFontHeight 12 and 5 steps give bars 3, 6, 9 and 12 pixels tall.
	 */
	private void paintSliderBars(final Graphics graphics, final int index,
			final int x, final int y, final int w, final int h) {
		final int barsLeft = x + w - optionTextWidths[index]
				- optionIconWidths[index];
		final int totalSteps = sliderSteps[index] - 1;
		final int currentValue = sliderValues[index];
		for (int step = 1; step <= totalSteps; step++) {
			final int barX = barsLeft + (step - 1) * 7 + 3;
			final int barBottomY = y + (h + itemFontHeight >> 1);
			final int barHeight = itemFontHeight / totalSteps * step;
			if (currentValue >= step) {
				graphics.setColor(0xFF0000);
			} else {
				graphics.setColor(0);
			}
			graphics.fillRect(barX, barBottomY - barHeight, 6, barHeight);
		}
	}
	/**
	 * Draws the current value's image, widget frame and label at the right end of the row. Anchor
	 * 3 centres the image on its point, and the label sits 3 pixels after the icon column. Arrays
	 * are indexed by value, so each needs an entry per value.
	 */
	private void paintOptionRow(final Graphics graphics, final int index,
			final int x, final int y, final int w, final int h) {
		final int optionWidth = optionTextWidths[index];
		final int iconWidth = optionIconWidths[index];
		final int startX = x + w - optionWidth - iconWidth;
		final int currentValue = sliderValues[index];
		final Image image;
		if (optionImages[index] != null
				&& (image = optionImages[index][currentValue]) != null) {
			graphics.drawImage(image,
					startX + (iconWidth >> 1),
					y + (h >> 1),
					3);
		}
		if (optionWidgets[index] != null) {
			final SpriteAnimation widget = optionWidgets[index];
			if (currentValue != widget.frameIndex) {
				widget.setFrame(currentValue, -1, true);
			}
			widget.draw(
					graphics,
					startX
							+ widget.getOffsetX()
							+ (iconWidth - widget.getWidth() >> 1),
					y
							+ widget.getOffsetY()
							+ (h - widget.getHeight() >> 1));
		}
		String label;
		if (optionLabels[index] != null
				&& (label = optionLabels[index][currentValue]) != null) {
			final int labelX = startX + iconWidth + 3;
			final int labelY = y + (h - itemFontHeight >> 1);
			itemFont.drawText(graphics, label, labelX, labelY, 20);
		}
	}
	/**
	 * Rebuilds the soft keys from actionKeyCodes after a focus change, offering key 0 only when
	 * the focused item's state isn't 1. Also returns mode 1 to the top and clears the item
	 * marquee's time budget.
	 */
	private void fireActions()
	{
		GameScreen.resetSoftKeys();
		int itemState = 0;
		if (itemStates != null && selectedIndex < itemStates.length
				&& selectedIndex != -1) {
			itemState = itemStates[selectedIndex];
		}
		if (actionKeyCodes[0] != -1 && itemState != 1)
			GameScreen.updateSoftKey(actionKeyCodes[0], 0);
		if (actionKeyCodes[1] != -1)
			GameScreen.updateSoftKey(actionKeyCodes[1], 0);
		if (layoutMode == 1) {
			scrollOffset = 0;
		}
		savedItemTimeBudget = 0;
	}
	/**
	 * Searches forward cyclically from the item after index and returns the first selectable one,
	 * or -1 if none of the itemCount items is; the start item is checked last, and -1 starts at
	 * item 0.
	 */
	private int nextSelectable(int index) {
		if (itemCount == 0) {
			return -1;
		}
		int remaining = itemCount;
		do {
			index = (index + 1) % itemCount;
			if (remaining-- <= 0) {
				return -1;
			}
		} while (!isSelectable(index));
		return index;
	}
	/**
	 * Backward counterpart of nextSelectable; -1 is treated as 0, so the search starts at the last
	 * item.
	 */
	private int previousSelectable(int index) {
		if (itemCount == 0) {
			return -1;
		}
		if (index == -1) {
			index = 0;
		}
		int remaining = itemCount;
		do {
			index = (index + itemCount - 1) % itemCount;
			if (remaining-- <= 0) {
				return -1;
			}
		} while (!isSelectable(index));
		return index;
	}
	/**
	 * Types 0, 3, 4, 5 and 7 can take focus; empty slots (-1), tables (6) and other types are
	 * skipped.
	 */
	private boolean isSelectable(final int index) {
		if (itemTypes[index] != 0 && itemTypes[index] != 3
				&& itemTypes[index] != 4 && itemTypes[index] != 5
				&& itemTypes[index] != 7) {
			return false;
		}
		return true;
	}
	/**
	 * Breaks text into lines fitting width using the static wrapFont (or lineFont when
	 * useShadowedFont is false), after subtracting the shadow offset; the first indentLines lines
	 * are indentWidth narrower. The font field is cleared on return, so it must be set before each
	 * call.
	 */
	private static String[] wrapLines(final String text, int width,
			final int indentWidth, final int indentLines,
			final boolean useShadowedFont) {
		final char[] lineBreakChars = { '.', '/' };
		if (useShadowedFont) {
			width -= wrapFont.getShadowOffset();
		}
		int splitIndex = 0;
		int segmentEnd = 0;
		final int size = text.length();
		final Vector vector = new Vector();
		int lineCount = 0;
		// Empty text still yields one empty line.
		if (text.length() == 0) {
			vector.addElement(text);
		}
		while (segmentEnd < size) {
			// segments are separated by a literal backslash followed by 'n'
			if ((segmentEnd = text.indexOf("\\n", splitIndex)) == -1) {
				segmentEnd = size;
			}
			boolean segmentDone = false;
			while (!segmentDone) {
				int charIndex = splitIndex;
				int lineWidth = 0;
				int afterSpace = -1;
				int targetWidth = width;
				if (lineCount < indentLines) {
					targetWidth -= indentWidth;
				}
				// Example with 6-pixel characters, shadow offset 0 and width 30: "ab cdefg" fills
				// to "ab cd" (30 pixels), then breaks at the space to give "ab". The space is
				// skipped, and "cdefg" fits exactly, ending the segment.
				while (lineWidth < targetWidth && charIndex < segmentEnd) {
					final char c = text.charAt(charIndex);
					if (useShadowedFont) {
						lineWidth += wrapFont.getCharWidth(c);
					} else {
						lineWidth += lineFont.charWidth(c);
					}
					charIndex++;
					if (c == ' ')
						afterSpace = charIndex;
				}
				if (charIndex == segmentEnd && lineWidth <= targetWidth) {
					segmentDone = true;
				} else if (afterSpace != -1) {
					// charIndex points at the space, so the line excludes it and the space is
					// skipped below.
					charIndex = afterSpace - 1;
				} else {
					charIndex--;
					boolean foundBreak = false;
					// Without a space, the line breaks just after the last '.' or '/' before the
					// overflowing character; failing that, it ends one character before it.
					for (int breakSearchIndex = charIndex; breakSearchIndex > splitIndex
							&& !foundBreak; breakSearchIndex--) {
						final char charAt = text.charAt(breakSearchIndex);
						int breakCharIndex = lineBreakChars.length;
						while (--breakCharIndex >= 0 && !foundBreak) {
							if (charAt == lineBreakChars[breakCharIndex]) {
								charIndex = breakSearchIndex + 1;
								foundBreak = true;
							}
						}
					}
				}
				vector.addElement(text.substring(splitIndex, charIndex));
				lineCount++;
				// After a segment that ended at a separator, its two characters are skipped.
				if (segmentDone && charIndex < size) {
					charIndex += 2;
				} else if (afterSpace != -1) {
					charIndex++;
				}
				splitIndex = charIndex;
			}
		}
		final String[] splitLines = new String[vector.size()];
		for (int lineIndex = 0; lineIndex < splitLines.length; lineIndex++) {
			splitLines[lineIndex] = (String) vector.elementAt(lineIndex);
		}
		if (useShadowedFont) {
			wrapFont = null;
		} else {
			lineFont = null;
		}
		return splitLines;
	}
}
