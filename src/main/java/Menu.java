/*
 * Lays out, animates and draws a menu on a MIDP Graphics surface, and turns key events into
 * replies for the caller. It has three layouts. The normal layout is a list of focusable rows. The
 * scroll layout is a block of wrapped text that scrolls by pixel rows. The tabbed layout shows one
 * child Menu per item and passes work to it. Callers set items with setupItems and the set*
 * methods, then call setPosition or relayout; layoutItems fills itemBounds, itemLines and the
 * scroll metrics from those settings. Each frame, update advances animation and scrolling and
 * hands back any reply that handleKey stored, and paint draws from the stored geometry. The fonts
 * and the arrow and tab sprites are static and shared by every menu, so they must be set before
 * menus are set up or updated.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	/**
	 * When trackMid is null, drawItem fills the focused row with a fading colour instead of tiling
	 * these three pieces across the screen.
	 */
	public static SpriteAnimator trackMid = null; // Focus bar middle piece
	public static SpriteAnimator trackStart = null; // Focus bar left piece
	public static SpriteAnimator trackEnd = null; // Focus bar right piece

	// Layouts
	private static final int LAYOUT_NORMAL = 0; // Normal list
	/**
	 * Wraps each item's label into lines and scrolls in steps of itemFontHeight + 1 pixels.
	 */
	private static final int LAYOUT_SCROLL = 1; // Scrolling text
	/**
	 * A tabbed menu draws only the focused item's sub-menu, with tab arrows at the sides when
	 * there is more than one sub-menu.
	 */
	private static final int LAYOUT_TABBED = 3; // Tabs for submenus

	// Item types
	private static final int ITEM_EMPTY = -1;

	// Scrolling
	private static final int SCROLL_NONE = 0;
	/**
	 * SCROLL_DOWN and SCROLL_UP are set by handleKey in the scroll layout and consumed by update.
	 */
	private static final int SCROLL_DOWN = 1;
	private static final int SCROLL_UP = 2;

	public static SpriteAnimator upArrow; // Scroll up arrow
	public static SpriteAnimator downArrow; // Scroll down arrow
	/**
	 * Each span is the tallest height of any sequence of that arrow plus 2, measured in
	 * setArrowSprites; layoutItems reserves it above or below the items when arrows are needed.
	 */
	public static int upArrowSpan; // Space for up arrow
	public static int downArrowSpan; // Space for down arrow
	/**
	 * Static, so one scroll state is shared by every Menu instance.
	 */
	public static int scrollState; // Current scroll state
	/**
	 * Pixels the content is moved up; update keeps it within 0 to contentHeight - viewportHeight.
	 */
	private int scrollOffset; // Current scroll offset
	/**
	 * Milliseconds of held scroll not yet turned into whole pixels; update keeps the remainder
	 * here between frames.
	 */
	private int scrollAccum; // Accumulator for scroll
	private int contentHeight; // Total height of menu
	private int arrowX;
	private int upArrowY;
	private int downArrowY;
	/**
	 * Set to 0 when a scroll key is pressed, to 1 once update has scrolled, and to 2 if the key is
	 * released before update has run.
	 */
	private int scrollPending;
	/**
	 * Counts up to 250 ms after each focus change; drawItem blends the focus fill colour by it.
	 */
	private int pulseTimer; // Focus highlight fade timer

	public static SpriteAnimator leftTabArrow; // Left tab arrow
	public static SpriteAnimator rightTabArrow; // Right tab arrow
	/**
	 * Each panel width is the widest sequence of that tab arrow plus 2; layoutItems takes both off
	 * the content width when tabs are shown.
	 */
	private static int leftPanelWidth;// Tab panel area for left image
	private static int rightPanelWidth;// Tab panel area for right image
	/**
	 * Working copies for animateHeader; update loads them from the header or the focused item's
	 * saved values and writes them back afterwards.
	 */
	private int bounceOffset; // Bounce offset
	private int bounceDir; // Bounce direction
	private int bounceTimer; // Bounce countdown

	// Text
	public static BitmapFont highlightFont;
	/**
	 * Static flag set only while paintAt draws a highlighted scroll-layout item, so that
	 * drawItemText picks highlightFont.
	 */
	private static boolean highlighted = false;
	/**
	 * Per-item flag set by setHighlight; it selects highlightFont when a scroll-layout item is
	 * measured and drawn.
	 */
	private boolean[] itemHighlight;

	// General
	private static int headerHeightOverride;
	private static BitmapFont normalFont;
	private static BitmapFont selectedFont;
	private static BitmapFont titleFont;
	/**
	 * Per-menu fonts that setupItems fills from the static fonts; a null itemFont makes measuring
	 * and drawing use the platform default Font instead.
	 */
	private BitmapFont headerFont;
	private int headerFontHeight;
	private BitmapFont itemFont;
	private int itemFontHeight;
	private BitmapFont optionFont;
	private int optionFontHeight;
	/**
	 * Static inputs to wrapText; the caller assigns one, and wrapText sets it back to null after
	 * use.
	 */
	private static Font systemFont;
	private static BitmapFont measureFont;

	/**
	 * Holds the last value passed to setMenuType.
	 */
	public int menuType; // Current menu style
	private boolean drawBackground; // True if black background
	private boolean hasBorder; // True if has border (rectangle outline)
	private boolean headerFloats; // True if header floats with menu
	private boolean hasGradient; // True if has gradient on header
	private int bgOffset;
	private int gradientStart; // Start of gradient
	private int gradientEnd; // End of gradient
	private int textColor; // Color of text
	private int padding; // Padding between item and edge
	private int gap; // Gap below header
	private boolean autoScroll; // True if arrow space is reserved for long lists
	/**
	 * Set by a parent tabbed menu; a floating header is drawn at headerX, contentTop instead of at
	 * the menu's own origin.
	 */
	private int headerX; // X position of floating header
	/**
	 * contentTop also moves the screen bottom that layoutItems clamps the viewport to.
	 */
	private int contentTop; // Y position of table
	private int screenWidth; // Width of screen
	private int screenHeight; // Height of screen
	private int screenFooter; // Height of footer area
	private int layout; // Current layout type
	private int posX; // Position of menu
	private int posY; // Position of menu
	private int areaWidth; // Total width
	private int areaHeight; // Total height
	/**
	 * Rows times (font height + 1) from the last wrapText call; 0 when no bitmap font was set.
	 */
	private static int lastTextHeight; // Height of text
	public int itemCount; // Number of items
	/**
	 * While true, handleKey ignores new input until update has returned the reply.
	 */
	private boolean hasPendingReply; // True if key reply is pending
	/**
	 * Element 0 is 1 when the focused item was activated, with its fire ID in element 1, or 0 with
	 * a key code in element 1.
	 */
	private final int[] pendingResult = new int[2];
	/**
	 * Index 0 is the key that activates the focused item, index 1 the key that gives a result of
	 * 0; -1 means unset.
	 */
	private final int[] softKeyCodes = new int[2];

	// Header
	private boolean hasHeader; // True if menu has a header
	/**
	 * Bit 1 centres the header across its width.
	 */
	private int headerAlign; // How to align header
	/**
	 * These persist the header's marquee state between frames; they are kept apart from the
	 * focused item's state.
	 */
	private int savedHeaderOffset; // Header scroll offset
	private int savedBounceDir; // Bounce direction
	private int savedBounceTimer; // Bounce countdown
	private String headerText;
	/**
	 * Built from headerText during layout; drawItemText draws only its first entry.
	 */
	private String[] headerLines;
	private Image headerImage; // Header image
	private SpriteAnimator headerSprite; // Header sprite
	/**
	 * Left inset that centres the header icon and text when headerAlign bit 1 is set.
	 */
	private int headerPadLeft;
	public int headerHeight; // Height of header
	/**
	 * Includes 8 pixels of padding around the text, which animateHeader and drawItemText subtract
	 * again.
	 */
	private int headerTextWidth;
	private int headerIconWidth;

	// Layout/Menu
	private int contentLeft;
	/**
	 * Measured from the menu origin; includes the header height, the gap and any up-arrow span.
	 */
	public int contentY; // Item area top
	private int contentWidth; // Width of item area
	public int viewportHeight; // Height of visible area
	/**
	 * Bit 1 centres items horizontally unless itemAlign overrides it; bit 2 centres short content
	 * vertically in paintAt.
	 */
	private int flags; // Flags

	// Layout/Normal
	private int visibleLines; // Number of visible lines
	/**
	 * Computed only in the normal layout, where every row with content gets this same height.
	 */
	private int lineHeight; // Height of item
	private int savedItemOffset; // Continuous scroll offset
	private int savedItemDir; // Continuous scroll direction
	private int savedItemTimer; // Item scroll countdown
	/**
	 * -1 is empty; types 0, 3, 4, 5 and 7 can take focus; 5 carries option labels, icons or
	 * sprites; 7 holds a sub-menu.
	 */
	private int[] itemType; // Item types
	/**
	 * Number of wrapped lines that sit beside the item's icon in the scroll layout, which is how
	 * many lines are indented by the icon width.
	 */
	private int[] lineCounts; // Lines beside the item icon
	private int[] itemTextWidths; // Width of item text
	/**
	 * Width of the icon column for each item; the text starts after it except in the scroll
	 * layout.
	 */
	private int[] itemBaseWidths;
	private int[] itemAlign; // Alignment
	private int[] itemPadding; // Horizontal item padding
	public int focusedItem; // Current focused item
	/**
	 * Never written in this class, so every entry stays 0 unless set elsewhere. A value of 1
	 * blocks activation and option changes and uses a different text colour; any nonzero value
	 * selects icon frame 2.
	 */
	private int[] itemState; // Item state
	/**
	 * Returned in pendingResult[1] when the item is activated.
	 */
	private int[] itemValue; // Item values
	private int[] optionTextWidths; // Width of option/checkbox text
	private int[] optionIconWidths; // Width of option/checkbox icons
	/**
	 * Index into the item's option labels, option icons and option sprite sequences.
	 */
	private int[] selectedOption;
	/**
	 * Largest of the label count, icon count and sprite sequence count; used as the modulus when
	 * cycling options.
	 */
	private int[] optionCounts;
	/**
	 * True when more than one sub-menu slot is filled; only then are tab arrows drawn and tab keys
	 * handled.
	 */
	private boolean hasSubMenus;// True if has more than 1 submenu
	/**
	 * X is relative to contentLeft; Y is relative to contentY before scrollOffset is subtracted.
	 */
	public int[] itemBounds; // Bounding box of item (X,Y,W,H)
	private SpriteAnimator[] itemSprites; // Item sprites
	/**
	 * Indexed by item, then by the icon state from drawItemIcon (0 to 3).
	 */
	private Image[][] itemImages; // Item images
	private String[][] itemLines; // Item text lines
	public Menu[] subMenus; // Sub-menu
	private String[] itemLabels; // Item label string
	private String[][] optionLabels;// Option item strings
	private Image[][] optionImages; // Images for options/check
	private SpriteAnimator[] optionSprites; // Sprites for options/checkboxes

	/**
	 * setupItems copies these into each menu, so they must be set before any menu is set up.
	 */
	public static void setFonts(BitmapFont normal, BitmapFont selected, BitmapFont title) {
		Menu.normalFont = normal;
		Menu.selectedFont = selected;
		Menu.titleFont = title;
	}

	/**
	 * Every sequence is measured because each can have a different height; for example, heights 5
	 * and 7 give a span of 9. Each sprite is left on its last sequence until reset or update
	 * changes it.
	 */
	public static void setArrowSprites(SpriteAnimator up, SpriteAnimator down) {
		Menu.upArrow = up;
		Menu.downArrow = down;
		Menu.upArrowSpan = 0;
		for (int i = 0; i < up.getSequenceCount(); i++) {
			up.selectSequence(i, -1);
			Menu.upArrowSpan = Math.max(Menu.upArrowSpan, up.getHeight() + 2);
		}

		Menu.downArrowSpan = 0;
		for (int i = 0; i < down.getSequenceCount(); i++) {
			down.selectSequence(i, -1);
			Menu.downArrowSpan = Math.max(Menu.downArrowSpan, down.getHeight() + 2);
		}
	}

	/**
	 * Measures the width of every sequence in the same way as the scroll arrows, then returns both
	 * arrows to sequence 0.
	 */
	public static void setTabArrowSprites(SpriteAnimator left, SpriteAnimator right) {
		Menu.leftPanelWidth = 0;
		Menu.rightPanelWidth = 0;
		for (int i = 0; i < left.getSequenceCount(); i++) {
			left.selectSequence(i, -1);
			Menu.leftPanelWidth = Math.max(Menu.leftPanelWidth, left.getWidth() + 2);
		}

		for (int i = 0; i < right.getSequenceCount(); i++) {
			right.selectSequence(i, -1);
			Menu.rightPanelWidth = Math.max(Menu.rightPanelWidth, right.getWidth() + 2);
		}

		Menu.leftTabArrow = left;
		Menu.rightTabArrow = right;
		right.selectSequence(0, -1);
		Menu.leftTabArrow.selectSequence(0, -1);
	}

	/**
	 * Discards all per-item arrays, so every item must be set again after this call. The option
	 * arrays are allocated lazily by setOptionItems instead.
	 */
	public final void setupItems(int layout, int itemCount, int flags) {
		this.layout = layout;
		focusedItem = -1;
		scrollOffset = 0;
		scrollState = SCROLL_NONE;
		this.flags = flags;
		scrollAccum = 0;
		// headerAlign starts as the menu flags until setHeaderText or setHeaderSprite sets it.
		headerAlign = flags;
		itemHighlight = new boolean[itemCount];
		for (int i = 0; i < itemCount; i++) {
			itemHighlight[i] = false;
		}

		itemType = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			itemType[i] = ITEM_EMPTY;
		}

		itemLabels = new String[itemCount];
		itemLines = new String[itemCount][];
		itemValue = new int[itemCount];
		itemState = new int[itemCount];
		itemImages = new Image[itemCount][];
		itemSprites = new SpriteAnimator[itemCount];
		this.itemCount = itemCount;
		// The header marquee starts moving forward, while item marquees are restarted by
		// focusItem.
		savedBounceDir = 1;
		hasHeader = false;
		savedItemDir = 1;
		// Only tabbed menus get the sub-menu array; clearItem and other users check it for null.
		if (layout == LAYOUT_TABBED) {
			subMenus = new Menu[itemCount];
		}

		softKeyCodes[0] = -1;
		softKeyCodes[1] = -1;
		// Null static fonts are skipped by setTextFonts, so the menu keeps any fonts it already
		// had.
		setTextFonts(normalFont, selectedFont, titleFont);
		setMenuType(3);
		screenWidth = Display2.getScreenWidth();
		screenHeight = Display2.getScreenHeight();
		screenFooter = Display2.getScreenFooter();
	}

	/**
	 * which is 0 for the activation key and 1 for the key that gives a result of 0.
	 */
	public final void setSoftKeyCode(int keyCode, int which) {
		softKeyCodes[which] = keyCode;
	}

	/**
	 * Styles 2 and 5, 8 to 11 leave some settings unchanged, so they inherit the gradient or
	 * autoScroll values from earlier calls. Bordered styles get padding 1 and gap 1; the others
	 * get 8 and 2.
	 */
	public final void setMenuType(int type) {
		switch (type) {
		case 1: // Black background
			drawBackground = true;
			bgOffset = 0;
			headerFloats = false;
			hasGradient = false;
			textColor = 16777215;
			hasBorder = false;
			autoScroll = true;
			break;
		case 2: // Floating header
			drawBackground = false;
			headerFloats = true;
			textColor = 16777215;
			hasBorder = false;
			autoScroll = true;
			break;
		case 3: // Plain
			drawBackground = false;
			headerFloats = false;
			hasGradient = false;
			textColor = 16777215;
			hasBorder = false;
			autoScroll = true;
			break;
		case 4: // Background, gradient and border
			drawBackground = true;
			bgOffset = 0;
			headerFloats = false;
			hasGradient = true;
			gradientStart = 13421823;
			gradientEnd = 10066431;
			textColor = 16777215;
			hasBorder = true;
			autoScroll = false;
			break;
		case 5:
		case 8:
		case 9:
		case 10:
		case 11:
			drawBackground = false;
			headerFloats = false;
			hasGradient = false;
			textColor = 16777215;
			hasBorder = false;
			break;
		case 6: // Gradient without border
			drawBackground = false;
			headerFloats = false;
			hasGradient = true;
			gradientStart = 13421823;
			gradientEnd = 10066431;
			textColor = 16777215;
			hasBorder = false;
			autoScroll = false;
			break;
		case 7: // Gradient with border
			drawBackground = false;
			headerFloats = false;
			hasGradient = true;
			gradientStart = 13421823;
			gradientEnd = 10066431;
			textColor = 16777215;
			hasBorder = true;
			autoScroll = false;
			break;
		default:
			break;
		}

		// Padding is the horizontal inset of the items, and gap is the space below the header or
		// above the first item.
		if (hasBorder) {
			padding = 1;
			gap = 1;
		} else {
			padding = 8;
			gap = 2;
		}

		menuType = type;
	}

	/**
	 * A header exists when a title or an image is given; flags replaces headerAlign.
	 */
	public final void setHeaderText(String title, Image header, int flags) {
		hasHeader = title != null || header != null;
		headerText = title;
		if (header != null) {
			headerImage = header;
		} else {
			headerImage = null;
		}

		headerAlign = flags;
	}

	/**
	 * headerSprite must not be null, since its frame data is read at once.
	 */
	public final void setHeaderSprite(String title, SpriteAnimator headerSprite, int flags) {
		setHeaderText(title, (Image) null, flags);
		this.hasHeader |= headerSprite != null;
		this.headerSprite = headerSprite;
		short[] spriteFrames = this.headerSprite.getFrameData();
		int i = 1;
		int j = spriteFrames[0];
		headerHeightOverride = -1;

		// Records of five shorts; the first one with a non-negative id gives the header height
		while (--j >= 0) {
			if (spriteFrames[i] >= 0) {
				headerHeightOverride = spriteFrames[i + 4];
				break;
			}

			i += 5;
		}

	}

	/**
	 * An item already in use is cleared first, which can move focus to another item. images is
	 * indexed by icon state (0 to 3).
	 */
	public final void setItemImages(int itemID, int menuType, String itemString, Image[] images, int fireID) {
		if (itemType[itemID] != -1) {
			clearItem(itemID);
		}

		itemType[itemID] = menuType;
		itemValue[itemID] = fireID;
		itemImages[itemID] = images;
		itemLabels[itemID] = itemString;
	}

	/**
	 * The sprite replaces the images; its sequences are chosen by the same icon state index.
	 */
	public final void setItemSprite(int itemID, int menuType, String itemString, SpriteAnimator sprite, int fireID) {
		setItemImages(itemID, menuType, itemString, (Image[]) null, fireID);
		itemSprites[itemID] = sprite;
	}

	/**
	 * Makes a type 5 item and resets its selection to 0. The option arrays are sized by itemCount
	 * the first time any option item is set.
	 */
	public final void setOptionItems(int ID, String optionString, Image[] optionImages, String[] options, Image[] optionIcons, int fireID) {
		this.setItemImages(ID, 5, optionString, optionImages, fireID);
		if (selectedOption == null) {
			selectedOption = new int[this.itemCount];
			optionCounts = new int[this.itemCount];
		}

		this.selectedOption[ID] = 0;
		this.optionCounts[ID] = options != null ? options.length : 0;
		if (this.optionLabels == null) {
			this.optionLabels = new String[this.itemCount][];
		}

		this.optionLabels[ID] = options;
		this.optionCounts[ID] = Math.max(this.optionCounts[ID], optionIcons != null ? optionIcons.length : 0);
		if (this.optionImages == null) {
			this.optionImages = new Image[this.itemCount][];
		}

		this.optionImages[ID] = optionIcons;
		if (this.optionSprites == null) {
			this.optionSprites = new SpriteAnimator[this.itemCount];
		}

	}

	/**
	 * The option count also covers the option sprite's sequences; for example, 2 labels and a
	 * sprite with 3 sequences give 3 options.
	 */
	public final void setOptionSprites(int ID, String optionString, SpriteAnimator sprite, String[] options, SpriteAnimator optionSprite, int fireID) {
		this.setOptionItems(ID, optionString, (Image[]) null, options, (Image[]) null, fireID);
		this.optionCounts[ID] = Math.max(this.optionCounts[ID], optionSprite != null ? optionSprite.getSequenceCount() : 0);
		this.itemSprites[ID] = sprite;
		this.optionSprites[ID] = optionSprite;
	}

	/**
	 * Only valid on a tabbed menu, where subMenus exists; a null sub-menu leaves the slot empty.
	 */
	public final void setSubMenu(int ID, Menu submenu) {
		if (itemType[ID] != -1) {
			clearItem(ID);
		}

		if (submenu != null) {
			itemType[ID] = 7;
		} else {
			itemType[ID] = -1;
		}

		subMenus[ID] = submenu;
	}

	/**
	 * A value of -1 means use the default: padding 4, or alignment from the menu flags. Each array
	 * is created only when a non-default value first appears.
	 */
	public final void setItemLayout(int ID, int alignment, int padding) {
		if (itemAlign == null && alignment != -1) {
			itemAlign = new int[itemCount];

			for (int i = 0; i < itemCount; ++i) {
				itemAlign[i] = -1;
			}
		}

		if (itemAlign != null) {
			itemAlign[ID] = alignment;
		}

		if (itemPadding == null && padding != -1) {
			itemPadding = new int[itemCount];

			for (int i = 0; i < itemCount; ++i) {
				itemPadding[i] = -1;
			}
		}

		if (itemPadding != null) {
			itemPadding[ID] = padding;
		}

	}

	/**
	 * Clearing the focused item moves focus first. If the forward search wraps to a lower index,
	 * the nearest selectable item before it is taken instead; for example, clearing the last of
	 * five items focuses item 3 when that item is selectable.
	 */
	public final void clearItem(int itemID) {
		int itemType;
		if ((itemType = this.itemType[itemID]) != -1 && focusedItem == itemID) {
			this.focusedItem = nextSelectable(itemID);
			if (this.focusedItem < itemID) {
				this.focusedItem = this.prevSelectable(itemID);
			}
		}

		if (this.itemImages != null) {
			this.itemImages[itemID] = null;
		}

		if (this.optionImages != null) {
			this.optionImages[itemID] = null;
		}

		if (this.itemSprites != null) {
			this.itemSprites[itemID] = null;
		}

		if (this.optionSprites != null) {
			this.optionSprites[itemID] = null;
		}

		this.itemLabels[itemID] = null;
		this.itemLines[itemID] = null;
		this.itemType[itemID] = -1;
		if (this.optionLabels != null) {
			this.optionLabels[itemID] = null;
		}

		if (this.subMenus != null) {
			this.subMenus[itemID] = null;
		}

	}

	/**
	 * Sets only the item font; the header and option fonts stay as they are.
	 */
	public final void setItemFont(BitmapFont font) {
		itemFont = font;
		this.itemFontHeight = font.getHeight();
	}

	/**
	 * headerFont draws the header, itemFont draws scroll-layout text, and optionFont draws
	 * normal-layout rows and option labels; a null argument keeps the current font.
	 */
	public final void setTextFonts(BitmapFont headerFont, BitmapFont itemFont, BitmapFont optionFont) {
		if (headerFont != null) {
			this.headerFont = headerFont;
			this.headerFontHeight = headerFont.getHeight();
		}

		if (itemFont != null) {
			this.itemFont = itemFont;
			this.itemFontHeight = itemFont.getHeight();
		}

		if (optionFont != null) {
			this.optionFont = optionFont;
			this.optionFontHeight = optionFont.getHeight();
		}

	}

	/**
	 * Runs a measuring layout and returns the width the content needs.
	 * The padding, the tab arrows and any border are added.
	 */
	public final int preferredWidth(int width) {
		// The measuring pass keeps itemLabels and headerText, so a real layout can follow.
		this.layoutItems(width, Integer.MAX_VALUE, true);
		int headerWidth = 0;
		if (!this.headerFloats) {
			headerWidth = Math.max(0, this.headerTextWidth + this.headerIconWidth);
		}

		int result;
		// For tabs, the width is the widest sub-menu plus the side panels and padding; each
		// sub-menu measures itself against what is left.
		if (this.layout == LAYOUT_TABBED) {
			if (this.hasBorder) {
				width -= 8;
			}

			int sideWidth = (this.hasSubMenus ? leftPanelWidth + rightPanelWidth : 0) + (this.padding << 1);
			int subWidth = 0;

			for (int idx = 0; idx < this.itemCount; ++idx) {
				Menu subMenu;
				if ((subMenu = this.subMenus[idx]) != null) {
					subWidth = Math.max(subWidth, subMenu.preferredWidth(width - sideWidth));
				}
			}

			result = Math.max(headerWidth, subWidth + sideWidth);
		} else {
			int maxItemWidth = 0;

			for (int idx = 0; idx < this.itemCount; ++idx) {
				maxItemWidth = Math.max(maxItemWidth, this.itemBounds[(idx << 2) + 2]);
			}

			// areaWidth - (contentWidth - widest) equals twice the padding plus the widest item;
			// for example, width 200 and padding 8 give contentWidth 184, and a widest item of 100
			// gives 116.
			result = Math.max(headerWidth, this.areaWidth - (this.contentWidth - maxItemWidth));
		}

		// The border takes 4 pixels on each side, so 8 is added back.
		if (this.hasBorder) {
			result += 8;
		}

		return result;
	}

	/**
	 * Returns the height needed to show whole rows; the viewport is rounded down to a multiple of
	 * the row height.
	 */
	public final int measureHeight(int width, int height) {
		this.layoutItems(width, height, true);
		int result;
		if (this.layout == LAYOUT_TABBED) {
			if (this.hasBorder) {
				width -= 8;
				height -= 8;
			}

			int sideWidth = (this.hasSubMenus ? leftPanelWidth + rightPanelWidth : 0) + (this.padding << 1);
			int topHeight = this.headerHeight;
			int subHeight = 0;

			for (int idx = 0; idx < this.itemCount; ++idx) {
				Menu subMenu;
				if ((subMenu = this.subMenus[idx]) != null) {
					subHeight = Math.max(subHeight, subMenu.measureHeight(width - sideWidth, height - topHeight));
				}
			}

			result = subHeight + topHeight;
		} else {
			int visible = Math.min(this.viewportHeight, this.contentHeight);
			if (this.layout == LAYOUT_SCROLL) {
				int rowHeight = this.itemFontHeight + 1;
				// Example: a visible height of 95 with 10-pixel rows becomes 90.
				visible = visible / rowHeight * rowHeight;
			} else if (this.layout == LAYOUT_NORMAL) {
				int rowHeight = this.lineHeight;
				visible = visible / rowHeight * rowHeight;
			}

			// For example, with viewport 100, content 130 and lineHeight 16, visible becomes 96,
			// so the result is 4 less than areaHeight.
			result = this.areaHeight - (this.viewportHeight - visible);
		}

		if (this.hasBorder) {
			result += 8;
		}

		return result;
	}

	/**
	 * A full layout that turns labels into stored lines and sets focus and scroll.
	 */
	public final void relayout(int width, int height) {
		this.layoutItems(width, height, false);
	}

	/**
	 * With measureOnly set, sizes are computed but labels are kept and focus and scroll are not
	 * touched.
	 */
	private void layoutItems(int width, int height, boolean measureOnly) {
		// The border is 4 pixels on each side, drawn outside the area that is laid out.
		if (this.hasBorder) {
			width -= 8;
			height -= 8;
		}

		this.areaWidth = width;
		this.areaHeight = height;
		if (this.layout == LAYOUT_TABBED) {
			int count = 0;
			for (int idx = 0; idx < this.subMenus.length; ++idx) {
				count += this.subMenus[idx] != null ? 1 : 0;
			}

			this.hasSubMenus = count > 1;
		}

		this.contentLeft = this.padding;
		this.contentWidth = width - (this.padding << 1);
		// With more than one tab, the content area sits between the two arrow panels.
		if (this.layout == LAYOUT_TABBED && this.hasSubMenus) {
			this.contentWidth -= leftPanelWidth + rightPanelWidth;
			this.contentLeft += leftPanelWidth;
		}

		if (this.hasHeader) {
			int labelWidth = 0;
			int labelHeight = 0;
			if (this.headerImage != null) {
				labelWidth = this.headerImage.getWidth() + 8;
				labelHeight = this.headerImage.getHeight();
			}

			if (this.headerSprite != null) {
				labelWidth = this.headerSprite.getWidth() + 8;
				labelHeight = this.headerSprite.getHeight();
			}

			this.headerIconWidth = labelWidth;
			// The header is the taller of the font and the icon, plus 4; a height taken from the
			// sprite's frame data replaces this.
			this.headerHeight = Math.max(this.headerFontHeight, labelHeight) + 4;
			if (this.headerSprite != null && headerHeightOverride != -1) {
				this.headerHeight = headerHeightOverride;
			}

			int usedWidth = labelWidth;
			// A floating header may span the screen width rather than the menu area.
			int maxTextWidth = this.headerFloats ? this.screenWidth : this.areaWidth;
			if (this.headerText != null) {
				this.headerLines = new String[] { this.headerText };
			}

			int textWidth = 0;
			boolean hasText = false;
			if (this.headerLines != null) {
				for (int idx = 0; idx < this.headerLines.length; ++idx) {
					String textStr = this.headerLines[idx];
					textWidth = Math.max(textWidth, this.headerFont.stringWidth(textStr));
				}

				hasText = true;
				// A real layout consumes headerText; headerLines keeps the text for later layouts
				// and for drawing.
				if (!measureOnly) {
					this.headerText = null;
				}
			}

			if (hasText) {
				// Text wider than the room left is capped, and the marquee scrolls the rest; for
				// example, text 300 in a room of 200 with no icon gives 192 + 8 = 200.
				this.headerTextWidth = Math.min(textWidth, maxTextWidth - usedWidth - 8) + 8;
				usedWidth += this.headerTextWidth;
			} else {
				this.headerTextWidth = 0;
			}

			this.headerPadLeft = 0;
			if ((this.headerAlign & 1) != 0) {
				// Centres icon and text together in the header width.
				this.headerPadLeft = maxTextWidth - usedWidth >> 1;
			}
		} else {
			this.headerHeight = 0;
		}

		int top;
		if (this.hasHeader) {
			top = this.headerHeight;
			if (this.headerFloats) {
				top += this.gap;
			}
		} else {
			top = this.gap;
		}

		this.contentY = top;
		// Bottom of the usable screen below contentTop, after the footer is taken off.
		int screenBottom = this.contentTop + this.screenHeight - this.screenFooter;
		int areaBottom = this.posY + this.areaHeight;
		// Room for items without arrows, limited by both the menu area and the screen.
		int fullHeight = Math.min(areaBottom - this.contentY - this.gap, screenBottom - this.contentY);
		// Room for items when arrow spans are reserved above and below.
		int arrowHeight = Math.min(areaBottom - this.gap - downArrowSpan, screenBottom) - this.contentY - upArrowSpan;
		int iconWidth = 0;
		int iconHeight = 0;
		boolean hasOptions = false;
		// In the normal layout, the widest and tallest icon over all items sets one icon column
		// shared by every row.
		if (this.layout == LAYOUT_NORMAL) {
			for (int item = 0; item < this.itemCount; ++item) {
				int pad = 4;
				if (this.itemPadding != null && this.itemPadding[item] != -1) {
					pad = this.itemPadding[item];
				}

				Image[] images;
				if ((images = this.itemImages[item]) != null) {
					for (int imageIndex = 0; imageIndex < images.length; ++imageIndex) {
						if (images[imageIndex] != null) {
							iconWidth = Math.max(iconWidth, images[imageIndex].getWidth() + (pad << 1));
							iconHeight = Math.max(iconHeight, images[imageIndex].getHeight() + 4);
						}
					}
				}

				SpriteAnimator sprite;
				if ((sprite = this.itemSprites[item]) != null) {
					for (int seqIndex = 0; seqIndex < sprite.getSequenceCount(); ++seqIndex) {
						sprite.selectSequence(seqIndex, -1);
						iconWidth = Math.max(iconWidth, sprite.getWidth() + (pad << 1));
						iconHeight = Math.max(iconHeight, sprite.getHeight() + 4);
					}
				}

				// Types 4 and 5 need option width arrays; only type 5 adds option icon heights to
				// the row.
				hasOptions |= this.itemType[item] == 4 || this.itemType[item] == 5;
				if (this.itemType[item] == 5) {
					Image[] optionIcons;
					if ((optionIcons = this.optionImages[item]) != null) {
						for (int imageIndex = 0; imageIndex < optionIcons.length; ++imageIndex) {
							if (optionIcons[imageIndex] != null) {
								iconHeight = Math.max(iconHeight, optionIcons[imageIndex].getHeight() + 4);
							}
						}
					}

					SpriteAnimator optionSprite;
					if ((optionSprite = this.optionSprites[item]) != null) {
						for (int seqIndex = 0; seqIndex < optionSprite.getSequenceCount(); ++seqIndex) {
							optionSprite.selectSequence(seqIndex, -1);
							iconHeight = Math.max(iconHeight, optionSprite.getHeight() + 4);
						}
					}
				}
			}
		}

		// Four entries per item: X, Y, width and height
		this.itemBounds = new int[this.itemCount << 2];
		// Fresh arrays leave every X at 0 unless the centring pass sets it.
		this.itemBaseWidths = new int[this.itemCount];
		this.itemTextWidths = new int[this.itemCount];
		if (this.layout == LAYOUT_SCROLL) {
			this.lineCounts = new int[this.itemCount];
		}

		if (hasOptions) {
			this.optionIconWidths = new int[this.itemCount];
			this.optionTextWidths = new int[this.itemCount];
		}

		if (this.layout == LAYOUT_NORMAL) {
			// Rows are at least the option font height plus 4.
			this.lineHeight = Math.max(iconHeight, this.optionFontHeight + 4);
		}

		// A tabbed menu gives each sub-menu its content area as that sub-menu's screen, so the
		// sub-menu's floating header and bottom clamp stay inside it.
		if (this.layout == LAYOUT_TABBED) {
			if (!measureOnly) {
				this.contentY = this.headerHeight;
				this.viewportHeight = this.areaHeight - this.headerHeight;
				int subX = 0;
				int subY = this.contentY;
				int subWidth = this.areaWidth;
				int subHeight = this.viewportHeight;
				if (this.hasBorder) {
					// Offset by 4 to match paintAt, which moves a bordered menu's origin by 4.
					subX += 4;
					subY += 4;
				}

				for (int item = 0; item < this.itemCount; ++item) {
					Menu subMenu;
					if ((subMenu = this.subMenus[item]) != null) {
						subMenu.headerX = subX;
						subMenu.contentTop = subY;
						subMenu.screenWidth = subWidth;
						subMenu.screenHeight = subHeight;
						subMenu.screenFooter = this.screenFooter;
						subMenu.layoutItems(this.contentWidth, subHeight, false);
					}
				}
			}
		} else {
			for (int item = 0; item < this.itemCount; ++item) {
				int pad = 4;
				if (this.itemPadding != null && this.itemPadding[item] != -1) {
					pad = this.itemPadding[item];
				}

				int baseWidth = 0;
				int baseHeight = 0;
				// Other layouts size each item by its own first image or current sprite frame; a
				// sprite replaces an image.
				if (this.layout == LAYOUT_NORMAL) {
					baseWidth = iconWidth;
					baseHeight = iconHeight;
				} else {
					if (this.itemImages[item] != null) {
						baseWidth = this.itemImages[item][0].getWidth() + (pad << 1);
						baseHeight = this.itemImages[item][0].getHeight();
					}

					if (this.itemSprites[item] != null) {
						baseWidth = this.itemSprites[item].getWidth() + (pad << 1);
						baseHeight = this.itemSprites[item].getHeight();
					}
				}

				this.itemBaseWidths[item] = baseWidth;
				int totalWidth = 0;
				int totalHeight = baseHeight;
				// An option item's width holds its widest option icon and widest option label,
				// each padded on both sides.
				if (this.itemType[item] == 5) {
					int optionIconWidth = 0;
					Image[] iconImages;
					if ((iconImages = this.optionImages[item]) != null) {
						for (int i = 0; i < iconImages.length; ++i) {
							if (iconImages[i] != null) {
								optionIconWidth = Math.max(optionIconWidth, iconImages[i].getWidth() + (pad << 1));
							}
						}
					}

					SpriteAnimator sprite;
					if ((sprite = this.optionSprites[item]) != null) {
						for (int i = 0; i < sprite.getSequenceCount(); ++i) {
							sprite.selectSequence(i, -1);
							optionIconWidth = Math.max(optionIconWidth, sprite.getWidth() + (pad << 1));
						}
					}

					this.optionIconWidths[item] = optionIconWidth;
					int optionTextWidth = 0;
					if (this.optionLabels[item] != null) {
						for (int i = 0; i < this.optionLabels[item].length; ++i) {
							String s;
							if ((s = this.optionLabels[item][i]) != null) {
								if (this.itemFont != null) {
									optionTextWidth = Math.max(optionTextWidth, this.optionFont.stringWidth(s));
								} else {
									optionTextWidth = Math.max(optionTextWidth, Font.getDefaultFont().stringWidth(s));
								}
							}
						}

						optionTextWidth += pad << 1;
					}

					this.optionTextWidths[item] = optionTextWidth;
					// In the normal layout the icon column and the text are added to this below.
					totalWidth = 0 + (optionIconWidth + optionTextWidth);
				}

				int sideWidth = 0;
				int sideLines = 0;
				if (this.layout == LAYOUT_SCROLL) {
					if (this.itemImages[item] != null) {
						sideWidth = this.itemImages[item][0].getWidth() + (pad << 1);
						// Counts the text rows the icon covers; for example, a 20-pixel icon with
						// 10-pixel rows covers (19 / 10) + 1 = 2 lines.
						sideLines = (this.itemImages[item][0].getHeight() - 1) / (this.itemFontHeight + 1) + 1;
					}

					if (this.itemSprites[item] != null) {
						sideWidth = this.itemSprites[item].getWidth() + (pad << 1);
						sideLines = (this.itemSprites[item].getHeight() - 1) / (this.itemFontHeight + 1) + 1;
					}

					this.lineCounts[item] = sideLines;
				}

				if (this.layout == LAYOUT_NORMAL) {
					totalWidth += baseWidth;
				}

				String[] lines = this.itemLines[item];
				String itemLabel;
				if ((itemLabel = this.itemLabels[item]) != null) {
					// Normal rows show one unwrapped line.
					if (this.layout == LAYOUT_NORMAL) {
						lines = new String[] { itemLabel };
					} else {
						// The wrap width leaves room for the padding and any option columns.
						int wrapWidth = this.contentWidth - (pad << 1) - totalWidth;
						if (this.itemFont != null) {
							// wrapText reads measureFont and clears it, so it is set right before
							// each call.
							measureFont = this.layout == LAYOUT_NORMAL ? this.optionFont : (itemHighlight[item] ? highlightFont : itemFont);
							lines = wrapText(itemLabel, wrapWidth, sideWidth, sideLines, true);
						} else {
							systemFont = Font.getDefaultFont();
							lines = wrapText(itemLabel, wrapWidth, sideWidth, sideLines, false);
						}
					}
				}

				if (lines != null) {
					int maxLineWidth = 0;

					for (int line = 0; line < lines.length; ++line) {
						String text = lines[line];
						int lineWidth;
						if (this.layout == LAYOUT_NORMAL) {
							if (this.itemFont != null) {
								lineWidth = this.optionFont.stringWidth(text);
							} else {
								lineWidth = Font.getDefaultFont().stringWidth(text);
							}
						} else if (this.itemFont != null) {
							BitmapFont font = this.itemFont;
							if (this.itemFont != null) {
								font = this.itemHighlight[item] ? highlightFont : this.itemFont;
							}

							lineWidth = font.stringWidth(text);
						} else {
							lineWidth = Font.getDefaultFont().stringWidth(text);
						}

						// Lines beside the icon count the icon width as well.
						if (line < sideLines) {
							lineWidth += sideWidth;
						}

						maxLineWidth = Math.max(maxLineWidth, lineWidth);
					}

					// Text is capped to the space left, and longer normal-layout text scrolls as a
					// marquee when focused.
					int textWidth = Math.min(maxLineWidth, this.contentWidth - totalWidth - (pad << 1));
					this.itemTextWidths[item] = textWidth + (pad << 1);
					totalWidth += this.itemTextWidths[item];
					int textHeight;
					if (this.layout == LAYOUT_NORMAL) {
						textHeight = this.optionFontHeight + 4;
					} else {
						// Each wrapped line takes the font height plus 1 pixel.
						textHeight = this.itemFontHeight * lines.length + 1 * lines.length;
					}

					totalHeight = Math.max(totalHeight, textHeight);
					if (!measureOnly) {
						// A real layout consumes the label; later layouts rebuild from itemLines.
						this.itemLabels[item] = null;
					}

					this.itemLines[item] = lines;
				} else if (this.itemImages[item] == null && this.itemSprites[item] == null) {
					totalHeight = 0;
				}

				if (this.layout == LAYOUT_SCROLL && lines == null) {
					totalWidth += baseWidth;
				}

				// In a real layout, option items span the full content width, so drawItem can
				// place the option at the right edge.
				if (!measureOnly && (this.itemType[item] == 5 || this.itemType[item] == 4)) {
					totalWidth = this.contentWidth;
				}

				// Every normal row with content gets the shared lineHeight.
				if (this.layout == LAYOUT_NORMAL && totalHeight > 0) {
					totalHeight = this.lineHeight;
				}

				this.itemBounds[(item << 2) + 2] = totalWidth;
				this.itemBounds[(item << 2) + 3] = totalHeight;
			}

			for (int item = 0; item < this.itemCount; ++item) {
				boolean hasAlign = this.itemAlign != null && this.itemAlign[item] != -1;
				if (hasAlign && (this.itemAlign[item] & 1) != 0 || !hasAlign && (this.flags & 1) != 0) {
					// Centres the item; for example, content width 184 and item width 100 give X =
					// 42.
					this.itemBounds[item << 2] = this.contentWidth - this.itemBounds[(item << 2) + 2] >> 1;
				}
			}

			// A second pass reserves room for the scroll arrows
			boolean withArrows = false;
			// Runs at most twice: a first pass without arrows, then a second pass with arrow spans
			// reserved. The second pass runs if the content overflows, or if autoScroll is set and
			// at least three rows would fit with arrows.
			do {
				if (withArrows) {
					this.contentY = top + upArrowSpan;
					this.viewportHeight = arrowHeight;
					this.arrowX = this.areaWidth >> 1;
					// Each arrow is centred in its reserved span above or below the viewport.
					this.upArrowY = this.contentY - upArrowSpan + (upArrowSpan >> 1);
					this.downArrowY = this.contentY + this.viewportHeight + (downArrowSpan >> 1);
				} else {
					this.viewportHeight = fullHeight;
				}

				if (this.layout == LAYOUT_SCROLL) {
					// Scroll text has a 2-pixel margin above and below. A real layout also rounds
					// the viewport down to whole rows and centres the leftover; for example, 95
					// with 10-pixel rows moves contentY down 2 and gives 90.
					this.contentY += 2;
					this.viewportHeight -= 4;
					if (!measureOnly) {
						int rowHeight = this.itemFontHeight + 1;
						this.contentY += this.viewportHeight % rowHeight >> 1;
						this.viewportHeight = this.viewportHeight / rowHeight * rowHeight;
					}
				}

				int itemY = 0;
				for (int item = 0; item < this.itemCount; ++item) {
					this.itemBounds[(item << 2) + 1] = itemY;
					itemY += this.itemBounds[(item << 2) + 3];
					if (this.layout == LAYOUT_SCROLL && itemY != 0) {
						// In the scroll layout, each item starts on a row boundary; for example,
						// with 10-pixel rows, an item ending at 23 makes the next start at 30.
						itemY = ((itemY - 1) / (this.itemFontHeight + 1) + 1) * (this.itemFontHeight + 1);
					}
				}

				if (this.itemCount > 0) {
					// Content height is the bottom of the last item; with no items, the previous
					// value remains.
					this.contentHeight = this.itemBounds[(this.itemCount - 1 << 2) + 1] + this.itemBounds[(this.itemCount - 1 << 2) + 3];
				}

				if (withArrows) {
					withArrows = false;
				} else if (this.contentHeight > this.viewportHeight) {
					withArrows = true;
				} else if (!measureOnly && this.autoScroll) {
					if (this.layout == LAYOUT_NORMAL && arrowHeight / this.lineHeight >= 3) {
						withArrows = true;
					} else if (this.layout == LAYOUT_SCROLL && arrowHeight / (this.itemFontHeight + 1) >= 3) {
						withArrows = true;
					}
				}
			} while (withArrows);
		}

		// Measuring stops here so that focus and scroll stay unchanged.
		if (measureOnly) {
			return;
		}

		if (this.layout == LAYOUT_NORMAL) {
			this.visibleLines = this.viewportHeight / this.lineHeight;
		}

		if (this.focusedItem == -1) {
			this.focusedItem = 0;
		}

		// Moving back from the old focus and then forward again lands on the first selectable item
		// at or after it. If nothing is selectable, focus stays -1.
		this.focusedItem = this.prevSelectable(this.focusedItem);
		if (this.focusedItem != -1) {
			this.focusedItem = this.nextSelectable(this.focusedItem);
		}

		// focusItem then scrolls the view so that the focused item is visible.
		this.scrollOffset = 0;
		if (this.focusedItem != -1) {
			this.focusItem(this.focusedItem);
		}
	}

	/**
	 * layoutItems reads posY for the bottom limit before the new position is stored, so this
	 * layout uses the position from the previous call (0 on the first).
	 */
	public final void setPosition(int x, int y, int width, int height) {
		this.layoutItems(width, height, false);
		this.posX = x;
		this.posY = y;
	}

	public static int getLastTextHeight() {
		return lastTextHeight;
	}

	/**
	 * The static arrow sprites must already be set, since both are returned to sequence 0 here.
	 */
	public final void reset() {
		this.resetSelection();
		scrollState = SCROLL_NONE;
		this.savedBounceTimer = 0;
		upArrow.selectSequence(0, -1);
		downArrow.selectSequence(0, -1);
	}

	/**
	 * Returns the stored reply only once and returns the same array each time, so the caller must
	 * read it before the next key. A tabbed menu returns its focused sub-menu's reply instead.
	 */
	public final int[] update(int frameTime) {
		if (scrollState != SCROLL_NONE && this.contentHeight > this.viewportHeight) {
			this.scrollAccum += frameTime;
			// Scrolls one row per 300 ms and keeps the remainder; for example, with 10-pixel rows
			// and a 50 ms frame, 50 * 10 / 300 = 1 pixel, and 30 ms is taken off, leaving 20.
			int step = this.scrollAccum * (this.itemFontHeight + 1) / 300;
			this.scrollAccum -= step * 300 / (this.itemFontHeight + 1);
			if (scrollState == SCROLL_UP) {
				this.scrollOffset -= step;
			} else if (scrollState == SCROLL_DOWN) {
				this.scrollOffset += step;
			}

			// A key released before the first scroll frame (pending 2) still gets this one step,
			// then scrolling stops.
			if (this.scrollPending == 2) {
				scrollState = SCROLL_NONE;
			} else {
				this.scrollPending = 1;
			}

			// The lower bound is applied first, so content shorter than the viewport settles at 0.
			this.scrollOffset = Math.max(this.scrollOffset, 0);
			this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewportHeight);
		}

		if (this.hasHeader) {
			if (this.headerSprite != null) {
				this.headerSprite.advance(frameTime);
			}

			String[] lines = null;
			if (this.headerLines != null) {
				lines = this.headerLines;
			}

			if (lines != null) {
				this.bounceTimer = this.savedBounceTimer;
				this.bounceOffset = this.savedHeaderOffset;
				this.bounceDir = this.savedBounceDir;
				int textWidth;
				if (this.itemFont != null) {
					textWidth = this.headerFont.stringWidth(lines[0]);
				} else {
					textWidth = Font.getDefaultFont().stringWidth(lines[0]);
				}

				// The header's visible text width excludes its 8 pixels of padding.
				this.animateHeader(frameTime, textWidth, this.headerTextWidth - 8);
				this.savedHeaderOffset = this.bounceOffset;
				this.savedBounceDir = this.bounceDir;
				this.savedBounceTimer = this.bounceTimer;
			}
		}

		for (int idx = 0; idx < this.itemCount; ++idx) {
			if (this.itemSprites[idx] != null) {
				this.itemSprites[idx].advance(frameTime);
			}

			if (this.optionSprites != null && this.optionSprites[idx] != null) {
				this.optionSprites[idx].advance(frameTime);
			}

			// Only the focused item's text scrolls; its state is saved apart from the header's and
			// restarted by focusItem.
			if (idx == this.focusedItem && this.itemLines[idx] != null) {
				this.bounceTimer = this.savedItemTimer;
				String[] lines;
				if ((lines = this.itemLines[idx]) != null) {
					this.bounceOffset = this.savedItemOffset;
					this.bounceDir = this.savedItemDir;
					int textWidth;
					if (this.itemFont != null) {
						textWidth = this.optionFont.stringWidth(lines[0]);
					} else {
						textWidth = Font.getDefaultFont().stringWidth(lines[0]);
					}

					int pad = 4;
					if (this.itemPadding != null && this.itemPadding[idx] != -1) {
						pad = this.itemPadding[idx];
					}

					this.animateHeader(frameTime, textWidth, this.itemTextWidths[idx] - (pad << 1));
					this.savedItemOffset = this.bounceOffset;
					this.savedItemDir = this.bounceDir;
				}

				this.savedItemTimer = this.bounceTimer;
			}
		}

		this.pulseTimer = Math.min(this.pulseTimer + frameTime, 250);
		upArrow.advance(frameTime);
		downArrow.advance(frameTime);
		// In the scroll layout, an arrow shows sequence 2 while scrolling in its direction; other
		// layouts return an arrow to 0 once sequence 1, started by handleKey, has finished.
		if (this.layout == LAYOUT_SCROLL) {
			int upSequence;
			if ((upSequence = scrollState == SCROLL_UP ? 2 : 0) != upArrow.getSequenceIndex()) {
				upArrow.selectSequence(upSequence, -1);
			}

			int downSequence;
			if ((downSequence = scrollState == SCROLL_DOWN ? 2 : 0) != downArrow.getSequenceIndex()) {
				downArrow.selectSequence(downSequence, -1);
			}
		} else {
			if (upArrow.isFinished()) {
				upArrow.selectSequence(0, -1);
			}

			if (downArrow.isFinished()) {
				downArrow.selectSequence(0, -1);
			}
		}

		if (this.layout == LAYOUT_TABBED && this.hasSubMenus && leftTabArrow != null) {
			leftTabArrow.advance(frameTime);
			if (leftTabArrow.isFinished()) {
				leftTabArrow.selectSequence(0, -1);
			}

			rightTabArrow.advance(frameTime);
			if (rightTabArrow.isFinished()) {
				rightTabArrow.selectSequence(0, -1);
			}
		}

		if (this.layout == LAYOUT_TABBED && this.focusedItem != -1) {
			return this.subMenus[this.focusedItem].update(frameTime);
		}

		if (this.hasPendingReply) {
			this.hasPendingReply = false;
			return this.pendingResult;
		}

		return null;
	}

	/**
	 * Draws with its top-left at x, y; the border, when present, sits in the 4 pixels outside the
	 * laid-out area.
	 */
	public final void paintAt(Graphics graphics, int x, int y) {
		if (this.hasBorder) {
			x += 4;
			y += 4;
		}

		// The caller's clip is saved and restored at the end, because many steps below narrow it.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int headerLeft = 0;
		int headerTop = 0;
		int headerWidth = 0;
		int barHeight = 0;
		int bodyX = x;
		int bodyY = y;
		int bodyWidth = this.areaWidth;
		int bodyHeight = this.areaHeight;
		if (this.hasHeader) {
			// A floating header uses the position and width given by the parent, not the menu's
			// own origin.
			if (this.headerFloats) {
				headerLeft = this.headerX;
				headerTop = this.contentTop;
				headerWidth = this.screenWidth;
			} else {
				headerLeft = x;
				headerTop = y;
				headerWidth = this.areaWidth;
			}

			barHeight = this.headerHeight;
		}

		if (this.hasHeader && this.hasGradient) {
			graphics.setClip(headerLeft, headerTop, headerWidth, barHeight);
			// The gradient fills only the header bar, and the black body fill starts below it.
			fillGradient(graphics, headerLeft, headerTop, headerWidth, barHeight, this.gradientStart, this.gradientEnd, 2);
			bodyY += barHeight;
			bodyHeight -= barHeight;
		}

		if (this.drawBackground) {
			graphics.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
			graphics.setColor(0);
			graphics.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);
		}

		if (this.hasBorder) {
			// With a gradient header, the border also encloses the header bar.
			if (!this.headerFloats && this.hasGradient) {
				bodyY -= barHeight;
				bodyHeight += barHeight;
			}

			int borderX = bodyX - 4;
			int borderY = bodyY - 4;
			int borderWidth = bodyWidth + 8;
			int borderHeight = bodyHeight + 8;
			int savedClipX = graphics.getClipX();
			int savedClipY = graphics.getClipY();
			int savedClipWidth = graphics.getClipWidth();
			int savedClipHeight = graphics.getClipHeight();
			graphics.setClip(borderX, borderY, borderWidth, borderHeight);
			graphics.setColor(255);
			// Three outer rectangles in one colour and one inner rectangle in another make up the
			// 4-pixel frame.
			graphics.drawRect(borderX, borderY, borderWidth - 1, borderHeight - 1);
			graphics.drawRect(borderX + 1, borderY + 1, borderWidth - 3, borderHeight - 3);
			graphics.drawRect(borderX + 3, borderY + 3, borderWidth - 7, borderHeight - 7);
			graphics.setColor(0);
			graphics.drawRect(borderX + 2, borderY + 2, borderWidth - 5, borderHeight - 5);
			graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}

		int itemsTop = y;
		if (this.hasHeader) {
			int labelX = headerLeft + this.headerPadLeft;
			// -2 is the item ID that drawItemIcon and drawItemText use for the header.
			this.drawItemIcon(graphics, -2, labelX, headerTop, this.headerIconWidth, barHeight);
			this.drawItemText(graphics, -2, labelX + this.headerIconWidth, headerTop, this.headerTextWidth, barHeight);
			itemsTop += this.headerHeight;
		}

		graphics.setClip(x, itemsTop, this.areaWidth, this.areaHeight - this.headerHeight);
		if ((this.flags & 2) != 0 && this.contentHeight < this.viewportHeight && this.layout != LAYOUT_TABBED) {
			// Flag bit 2 centres short content vertically; for example, a viewport of 100 and
			// content of 60 move the items down 20.
			y += this.viewportHeight - this.contentHeight >> 1;
		}

		if (this.layout == LAYOUT_NORMAL) {
			for (int item = 0; item < this.itemCount; ++item) {
				if (this.itemBounds != null) {
					int itemX = x + this.contentLeft + this.itemBounds[item << 2];
					int itemY = this.itemBounds[(item << 2) + 1] - this.scrollOffset;
					int itemWidth = this.itemBounds[(item << 2) + 2];
					int itemHeight = this.itemBounds[(item << 2) + 3];
					// The normal layout draws only rows that fit completely in the viewport.
					if (itemY >= 0 && itemY + itemHeight <= this.viewportHeight) {
						int drawY = itemY + (y + this.contentY);
						graphics.setClip(x + this.contentLeft, y + this.contentY, this.contentWidth, this.viewportHeight);
						this.drawItem(graphics, item, itemX, drawY, itemWidth, itemHeight, x);
					}
				}
			}
		} else if (this.layout == LAYOUT_SCROLL) {
			for (int item = 0; item < this.itemCount; ++item) {
				if (this.itemBounds != null) {
					int itemX = this.contentLeft + this.itemBounds[item << 2];
					int itemY = this.contentY + this.itemBounds[(item << 2) + 1] - this.scrollOffset;
					int itemWidth = this.itemBounds[(item << 2) + 2];
					int itemHeight = this.itemBounds[(item << 2) + 3];
					// The scroll layout draws any item that overlaps the viewport; the clip cuts
					// off partial lines.
					if (itemY + itemHeight >= this.contentY && itemY < this.contentY + this.viewportHeight) {
						graphics.setClip(x + this.contentLeft, y + this.contentY, this.contentWidth, this.viewportHeight);
						if (this.itemHighlight[item]) {
							highlighted = true;
						}

						this.drawItem(graphics, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
						if (this.itemHighlight[item]) {
							highlighted = false;
						}
					}
				}
			}
		} else if (this.layout == LAYOUT_TABBED) {
			if (this.focusedItem != -1) {
				Menu subMenu = this.subMenus[this.focusedItem];
				graphics.setClip(x + this.contentLeft, y + this.contentY, this.contentWidth, this.viewportHeight);
				subMenu.paintAt(graphics, x + this.contentLeft, y + this.contentY);
			}

			if (this.hasSubMenus) {
				// The tab arrows are centred in their side panels, halfway down the viewport.
				graphics.setClip(x + this.contentLeft - leftPanelWidth, y + this.contentY, this.contentWidth + leftPanelWidth + rightPanelWidth, this.viewportHeight);
				int leftX = x + this.contentLeft - leftPanelWidth + (leftPanelWidth >> 1);
				int rightX = x + this.contentLeft + this.contentWidth + (rightPanelWidth >> 1);
				int centerY = y + this.contentY + (this.viewportHeight >> 1);
				int spriteX = leftX - (leftTabArrow.getWidth() >> 1);
				int spriteY = centerY - (leftTabArrow.getHeight() >> 1);
				leftTabArrow.render(graphics, spriteX + leftTabArrow.getAnchorX(), spriteY + leftTabArrow.getAnchorY());
				spriteX = rightX - (rightTabArrow.getWidth() >> 1);
				spriteY = centerY - (rightTabArrow.getHeight() >> 1);
				rightTabArrow.render(graphics, spriteX + rightTabArrow.getAnchorX(), spriteY + rightTabArrow.getAnchorY());
			}
		}

		// Arrows show while there is more content that way, or while the one-shot sequence 1
		// started by a key is playing.
		boolean showUp = this.scrollOffset > 0;
		boolean showDown = this.scrollOffset + this.viewportHeight < this.contentHeight;
		showUp |= upArrow.getSequenceIndex() == 1;
		showDown |= downArrow.getSequenceIndex() == 1;
		if (showUp) {
			int arrowLeft = x + this.arrowX - (upArrow.getWidth() >> 1);
			int arrowTop = y + this.upArrowY - (upArrow.getHeight() >> 1);
			// The caller's clip is restored so that the arrows can draw outside the item area.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			upArrow.render(graphics, arrowLeft + upArrow.getAnchorX(), arrowTop + upArrow.getAnchorY());
		}

		if (showDown) {
			int arrowLeft = x + this.arrowX - (downArrow.getWidth() >> 1);
			int arrowTop = y + this.downArrowY - (downArrow.getHeight() >> 1);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			downArrow.render(graphics, arrowLeft + downArrow.getAnchorX(), arrowTop + downArrow.getAnchorY());
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void paint(Graphics paramGraphics) {
		this.paintAt(paramGraphics, this.posX, this.posY);
	}

	/**
	 * Event 0 acts on the key's character from Display2.toKeyChar, event 1 ends held scrolling,
	 * and event 3 matches raw key codes against the soft keys. A tabbed menu handles tab switching
	 * and then passes every key to its focused sub-menu.
	 */
	public final void handleKey(int keyCode, int event) {
		if (this.layout == LAYOUT_TABBED) {
			if (this.hasSubMenus && event == 0) {
				int action = Display2.toKeyChar(keyCode);
				if (action == 52) {
					int prev;
					if ((prev = this.prevSelectable(this.focusedItem)) != -1) {
						this.focusItem(prev);
						this.resetSelection();
					}

					leftTabArrow.selectSequence(1, 1);
				} else if (action == 54) {
					int next;
					if ((next = this.nextSelectable(this.focusedItem)) != -1) {
						this.focusItem(next);
						this.resetSelection();
					}

					rightTabArrow.selectSequence(1, 1);
				}
			}

			if (this.focusedItem != -1) {
				this.subMenus[this.focusedItem].handleKey(keyCode, event);
				return;
			}
		}

		int result = -1;
		// Keys are ignored while a reply is waiting for update.
		if (!this.hasPendingReply) {
			switch (event) {
			case 0: {
				int action = Display2.toKeyChar(keyCode);
				if (this.layout == LAYOUT_NORMAL && this.focusedItem != -1 && (this.itemType[this.focusedItem] == 4 || this.itemType[this.focusedItem] == 5)
						&& this.itemState[this.focusedItem] != 1) {
					int previous = this.selectedOption[this.focusedItem];
					if (action == 52) {
						this.selectedOption[this.focusedItem]--;
					} else if (action == 54) {
						this.selectedOption[this.focusedItem]++;
					}

					// Cycles with wraparound; for example, with 3 options, stepping back from 0
					// gives (-1 + 3) % 3 = 2.
					this.selectedOption[this.focusedItem] = (this.selectedOption[this.focusedItem] + this.optionCounts[this.focusedItem]) % this.optionCounts[this.focusedItem];
					if (this.selectedOption[this.focusedItem] != previous) {
						result = 1;
					}
				}

				// In the normal layout this activates a type 0 item or moves an option item
				// forward. Other layouts report result 0 with the activation soft key code.
				if (action == 53) {
					if (this.layout == LAYOUT_NORMAL) {
						if (this.focusedItem != -1 && this.itemState[this.focusedItem] != 1) {
							if (this.itemType[this.focusedItem] == 0) {
								result = 1;
								break;
							}

							if (this.itemType[this.focusedItem] != 5 && this.itemType[this.focusedItem] != 4) {
								break;
							}

							this.selectedOption[this.focusedItem] = (this.selectedOption[this.focusedItem] + 1) % this.optionCounts[this.focusedItem];
							result = 1;
						}

						break;
					}

					result = 0;
					keyCode = this.softKeyCodes[0];
					break;
				}

				if (action == 50) {
					if (this.layout == LAYOUT_NORMAL) {
						int prev;
						if ((prev = this.prevSelectable(this.focusedItem)) != -1) {
							this.focusItem(prev);
							// The up arrow plays its one-shot sequence only when there is still
							// more content above.
							if (this.scrollOffset > 0) {
								upArrow.selectSequence(1, 1);
							}

							this.resetSelection();
						}

						break;
					}

					// The scroll layout scrolls continuously until the key is released.
					if (this.layout == LAYOUT_SCROLL) {
						scrollState = SCROLL_UP;
						this.scrollPending = 0;
					}

					break;
				}

				if (action == 56) {
					if (this.layout == LAYOUT_NORMAL) {
						int next;
						if ((next = this.nextSelectable(this.focusedItem)) != -1) {
							this.focusItem(next);
							if (this.scrollOffset + this.viewportHeight < this.contentHeight) {
								downArrow.selectSequence(1, 1);
							}

							this.resetSelection();
						}

						break;
					}

					if (this.layout == LAYOUT_SCROLL) {
						scrollState = SCROLL_DOWN;
						this.scrollPending = 0;
					}
				}

				break;
			}
			case 1:
				// If update has already scrolled, release stops at once; otherwise update stops
				// after its next step.
				if (this.scrollPending == 1) {
					scrollState = SCROLL_NONE;
					break;
				}

				this.scrollPending = 2;
				break;
			case 3:
				// Result 1 needs a focused item that is not in state 1; result 0 comes from the
				// second soft key, and the focused-item check can change it to 1.
				if (this.layout == LAYOUT_NORMAL) {
					if (keyCode == this.softKeyCodes[1]) {
						result = 0;
					}

					if (this.focusedItem != -1 && this.itemState[this.focusedItem] != 1 && keyCode == this.softKeyCodes[0]) {
						if (this.itemType[this.focusedItem] == 4 || this.itemType[this.focusedItem] == 5) {
							this.selectedOption[this.focusedItem] = (this.selectedOption[this.focusedItem] + 1) % this.optionCounts[this.focusedItem];
						}

						result = 1;
					}

					break;
				}

				// Outside the normal layout, any event 3 reports result 0 with its key code.
				result = 0;
				break;
			default:
				break;
			}
		}

		if (result != -1) {
			this.hasPendingReply = true;
			this.pendingResult[0] = result;
			if (result == 1) {
				// Result 1 is set only when an item has focus, so this index is valid.
				this.pendingResult[1] = this.itemValue[this.focusedItem];
				return;
			}

			this.pendingResult[1] = keyCode;
		}
	}

	/**
	 * Starting the search from ID - 1 focuses ID itself if it can take focus, or else the next
	 * item that can.
	 */
	public final void focusItem(int ID) {
		this.focusedItem = this.nextSelectable(ID - 1);
		if (this.focusedItem == -1) {
			return;
		}

		this.savedItemTimer = 0;
		this.savedItemOffset = 0;
		this.savedItemDir = 0;
		// Scrolls to put the item's row near the middle of the visible rows, clamped to the first
		// and last rows. For example, with 5 visible rows, 20 rows in all and the item on row 10,
		// the top row becomes 8, so scrollOffset is 8 * lineHeight.
		if (this.contentHeight > this.viewportHeight) {
			int topItemIndex = this.scrollOffset / this.lineHeight;
			int lastItemIndex = this.contentHeight / this.lineHeight;
			int centerItemID = this.itemBounds[(ID << 2) + 1] / this.lineHeight;
			this.scrollOffset = Math.min(Math.max(Math.min(Math.max(topItemIndex, centerItemID - (this.visibleLines >> 1)), centerItemID - (this.visibleLines - 1 >> 1)), 0),
					lastItemIndex - this.visibleLines)
					* this.lineHeight;
		} else {
			this.scrollOffset = 0;
		}

		this.savedItemDir = 0;
		this.savedItemOffset = 0;
	}

	public final int getFocusedItem() {
		return this.focusedItem;
	}

	/**
	 * In the scroll layout, a change affects widths and wrapping only after the next layout.
	 */
	public final void setHighlight(int itemID, boolean enabled) {
		itemHighlight[itemID] = enabled;
	}

	/**
	 * The index must fall within the item's option labels and icons, since drawItem indexes them
	 * directly.
	 */
	public final void setOptionIndex(int itemID, int selectIndex) {
		selectedOption[itemID] = selectIndex;
	}

	public final int getOptionIndex(int itemID) {
		return selectedOption[itemID];
	}

	/**
	 * Fills strips whose colour moves linearly per channel from firstColor at row 0 toward
	 * lastColor at row height - 1. For example, with height 10 and strip 2, strips start at rows
	 * 0, 2, 4, 6 and 8, and the last is 8/9 of the way. The final strip shrinks to fit.
	 */
	public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int firstColor, int lastColor, int stripHeight) {
		if (firstColor != lastColor) {
			int red = firstColor >> 16 & 255;
			int green = firstColor >> 8 & 255;
			int blue = firstColor & 255;
			int redDiff = (lastColor >> 16 & 255) - red;
			int greenDiff = (lastColor >> 8 & 255) - green;
			int blueDiff = (lastColor & 255) - blue;

			for (int row = 0; row < height; row += stripHeight) {
				if (row + stripHeight > height) {
					stripHeight = height - row;
				}

				graphics.setColor(red + row * redDiff / (height - 1), green + row * greenDiff / (height - 1), blue + row * blueDiff / (height - 1));
				graphics.fillRect(x, y + row, width, stripHeight);
			}
		} else {
			graphics.setColor(firstColor);
			graphics.fillRect(x, y, width, height);
		}

	}

	/**
	 * Wraps text with the given bitmap font and no icon indent; getLastTextHeight then gives the
	 * height of the resulting lines.
	 */
	public static String[] splitText(String text, BitmapFont font, int width) {
		measureFont = font;
		return wrapText(text, width, 0, 0, true);
	}

	/**
	 * Moves the offset one pixel per 40 ms between -25 and the overflow + 25. drawItemText shifts
	 * only by offsets from 0 to the overflow, so the text pauses about one second at each end. For
	 * example, text 120 in a view of 100 bounces between -25 and 45 and is drawn shifted by 0 to
	 * 20. Text that fits keeps offset 0.
	 */
	private void animateHeader(int frameTime, int textWidth, int viewWidth) {
		int maxOffset;
		if ((maxOffset = textWidth - viewWidth) <= 0) {
			bounceOffset = 0;
		} else {
			maxOffset += 25;

			for (bounceTimer -= frameTime; bounceTimer < 0; bounceTimer += 40) {
				if (bounceDir == 1) {
					++bounceOffset;
				} else {
					--bounceOffset;
				}

				if (bounceOffset > maxOffset) {
					bounceOffset = maxOffset;
					bounceDir = 0;
				} else if (bounceOffset < -25) {
					bounceOffset = -25;
					bounceDir = 1;
				}
			}

		}
	}

	private void drawItem(Graphics graphics, int itemID, int itemX, int itemY, int width, int height, int relX) {
		int textWidth = this.itemTextWidths[itemID];
		int textXPos = this.itemBaseWidths[itemID];
		// Scroll-layout text starts at the item's left edge, because drawItemText indents only the
		// lines beside the icon.
		if (this.layout == LAYOUT_SCROLL && textWidth > 0) {
			textXPos = 0;
		}

		if (itemID == this.focusedItem && this.layout == LAYOUT_NORMAL) {
			if (trackMid == null) {
				// Without focus bar sprites, the fill colour moves over 250 ms from one colour to
				// another as pulseTimer rises.
				graphics.setColor(220 + this.pulseTimer * -109 / 250, 145 + this.pulseTimer * -71 / 250, 28 + this.pulseTimer * -12 / 250);
				graphics.fillRect(relX + this.contentLeft, itemY, this.contentWidth, height);
			} else {
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// The focus bar is drawn against the whole screen, not the menu's clip.
				graphics.setClip(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
				int barY = itemY + trackMid.getAnchorY();
				int startW = trackStart.getWidth();
				int endW = trackEnd.getWidth();
				int midW = trackMid.getWidth();
				// Tiles the middle piece across the screen width less 6 and both end pieces,
				// centred; for example, screen 240, ends 10 each and middle 8 give 26 tiles (208
				// pixels) starting at x = 16.
				int midCount = (Display2.getScreenWidth() - 6 - startW - endW) / midW;
				int midTotal = midCount * midW;
				int barX = (Display2.getScreenWidth() >> 1) - (midTotal >> 1);
				trackStart.render(graphics, barX - startW, barY);

				for (int i = 0; i < midCount; ++i) {
					trackMid.render(graphics, barX, barY);
					barX += midW;
				}

				trackEnd.render(graphics, barX + endW, barY);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}

		this.drawItemIcon(graphics, itemID, itemX, itemY, this.itemBaseWidths[itemID], height);
		this.drawItemText(graphics, itemID, itemX + textXPos, itemY, textWidth, height);
		if (itemType[itemID] == 5) {
			int pad = 4;
			if (itemPadding != null && itemPadding[itemID] != -1) {
				pad = itemPadding[itemID];
			}

			int optionTextWidth = optionTextWidths[itemID];
			int optionIconWidth = optionIconWidths[itemID];
			// The option column is right-aligned in the item: the icon first, then the label.
			int optionX = itemX + width - optionTextWidth - optionIconWidth;
			int option = selectedOption[itemID];
			Image optionImage;
			if (optionImages[itemID] != null && (optionImage = optionImages[itemID][option]) != null) {
				graphics.drawImage(optionImage, optionX + (optionIconWidth >> 1), itemY + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}

			if (this.optionSprites[itemID] != null) {
				SpriteAnimator optionSprite = this.optionSprites[itemID];
				// The option sprite shows the sequence whose index is the selected option.
				if (option != optionSprite.getSequenceIndex()) {
					optionSprite.selectSequence(option, -1);
				}

				optionSprite.render(graphics, optionX + optionSprite.getAnchorX() + (optionIconWidth - optionSprite.getWidth() >> 1),
						itemY + optionSprite.getAnchorY() + (height - optionSprite.getHeight() >> 1));
			}

			String optionLabel;
			if (this.optionLabels[itemID] != null && (optionLabel = this.optionLabels[itemID][option]) != null) {
				int labelX = optionX + optionIconWidth + pad;
				int labelY = itemY + (height - this.optionFontHeight >> 1);
				if (this.itemFont != null) {
					this.optionFont.drawString(graphics, optionLabel, labelX, labelY, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.setFont(Font.getDefaultFont());
					graphics.drawString(optionLabel, labelX, labelY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

	}

	/**
	 * Chooses icon state 0 for normal, 1 for focused and 2 for any nonzero itemState. Option items
	 * on option 0 use 3. The header and scroll items always use 0, and this index selects both the
	 * image and the sprite sequence.
	 */
	private void drawItemIcon(Graphics graphics, int itemID, int x, int y, int width, int height) {
		boolean isHeader = itemID == -2;
		int state;
		if (!isHeader && this.layout != LAYOUT_SCROLL) {
			if (this.itemState[itemID] == 0) {
				state = this.focusedItem == itemID ? 1 : 0;
			} else {
				state = 2;
			}

			if ((this.itemType[itemID] == 5 || this.itemType[itemID] == 4) && this.selectedOption[itemID] == 0) {
				state = 3;
			}
		} else {
			state = 0;
		}

		Image image = null;
		if (isHeader) {
			image = this.headerImage;
		} else if (this.itemImages[itemID] != null) {
			image = this.itemImages[itemID][state];
		}

		if (image != null) {
			int imageX = x + (width - image.getWidth() >> 1);
			int imageY = y;
			// In the scroll layout, when text continues below the icon, the icon is centred on the
			// lines beside it; for example, 2 lines of 10-pixel rows span 19 pixels, so a 16-pixel
			// icon moves down 1.
			if (!isHeader && this.layout != LAYOUT_NORMAL) {
				if (this.itemLines[itemID] != null && this.itemLines[itemID].length > this.lineCounts[itemID]) {
					int spanHeight = this.lineCounts[itemID] * (this.itemFontHeight + 1) - 1;
					if (image.getHeight() > spanHeight) {
						++spanHeight;
					}

					imageY += spanHeight - image.getHeight() >> 1;
				}
			} else {
				// The header and normal rows centre the icon vertically in the row.
				imageY += height - image.getHeight() >> 1;
			}

			graphics.drawImage(image, imageX, imageY, Graphics.LEFT | Graphics.TOP);
		}

		SpriteAnimator curSprite;
		if (isHeader) {
			curSprite = this.headerSprite;
		} else {
			curSprite = this.itemSprites[itemID];
		}

		if (curSprite != null) {
			if (state != curSprite.getSequenceIndex()) {
				curSprite.selectSequence(state, -1);
			}

			int spriteX = x + (width - curSprite.getWidth() >> 1);
			int spriteY = y;
			if (!isHeader && this.layout != LAYOUT_NORMAL) {
				if (this.itemLines[itemID] != null && this.itemLines[itemID].length > this.lineCounts[itemID]) {
					int spanHeight = this.lineCounts[itemID] * (this.itemFontHeight + 1) - 1;
					if (curSprite.getHeight() > spanHeight) {
						++spanHeight;
					}

					spriteY += spanHeight - curSprite.getHeight() >> 1;
				}
			} else {
				spriteY += height - curSprite.getHeight() >> 1;
			}

			curSprite.render(graphics, spriteX + curSprite.getAnchorX(), spriteY + curSprite.getAnchorY());
		}

	}

	/**
	 * Two modes: scroll-layout items draw all wrapped lines that fall inside the clip, and every
	 * other case draws one line centred vertically, scrolling as a marquee when it does not fit.
	 */
	private void drawItemText(Graphics graphics, int itemID, int itemX, int itemY, int width, int height) {
		int pad = 4;
		String[] textLines;
		if (itemID == -2) {
			textLines = this.headerLines;
		} else {
			if (this.itemPadding != null && this.itemPadding[itemID] != -1) {
				pad = this.itemPadding[itemID];
			}

			textLines = this.itemLines[itemID];
		}

		if (textLines != null) {
			int textX = itemX + pad;
			BitmapFont textFont = null;
			int textHeight;
			if (itemID == -2) {
				textHeight = this.headerFontHeight;
				textFont = this.headerFont;
			} else if (this.layout == LAYOUT_NORMAL) {
				textHeight = this.optionFontHeight;
				textFont = this.optionFont;
			} else {
				textHeight = this.itemFontHeight;
				if (this.itemFont != null) {
					textFont = highlighted ? highlightFont : this.itemFont;
				} else {
					graphics.setFont(Font.getDefaultFont());
				}
			}

			// Focus colour comes first, then the header colour, then the colour for state 0 or 1;
			// any other state keeps the current colour.
			if (itemID == this.focusedItem) {
				graphics.setColor(16777215);
			} else if (itemID == -2) {
				graphics.setColor(16776960);
			} else if (this.itemState[itemID] == 0) {
				graphics.setColor(this.textColor);
			} else if (this.itemState[itemID] == 1) {
				graphics.setColor(8355711);
			}

			if (itemID != -2 && this.layout == LAYOUT_SCROLL) {
				int rowHeight = textHeight + 1;
				int top = itemY;
				int clipY = graphics.getClipY();
				int clipHeight = graphics.getClipHeight();
				int firstLine = 0;
				if (top < clipY) {
					firstLine = (clipY - top) / rowHeight;
				}

				// Only draw the lines inside the clip area
				int remaining = clipY + clipHeight - (top + firstLine * rowHeight);
				// Draws up to the last line that reaches into the clip, and never past the item's
				// line count.
				int lineCount = Math.min(firstLine + (remaining == 0 ? 0 : (remaining - 1) / rowHeight + 1), this.itemLines[itemID].length);
				int iconWidth = 0;
				int iconLines = 0;
				if (this.layout == LAYOUT_SCROLL) {
					iconWidth = this.itemBaseWidths[itemID];
					iconLines = this.lineCounts[itemID];
				}

				for (int line = firstLine; line < lineCount; ++line) {
					String strItem = this.itemLines[itemID][line];
					int lineX = textX;
					int lineY = top + rowHeight * line;
					// Lines beside the icon move right by the icon column; only lines below it can
					// be centred.
					if (line < iconLines) {
						lineX += iconWidth;
					} else {
						boolean hasAlign = this.itemAlign != null && this.itemAlign[itemID] != -1;
						if (hasAlign && (this.itemAlign[itemID] & 1) != 0 || !hasAlign && (this.flags & 1) != 0) {
							int lineWidth;
							if (this.itemFont != null) {
								lineWidth = textFont.stringWidth(strItem);
							} else {
								lineWidth = Font.getDefaultFont().stringWidth(strItem);
							}

							lineX += (width - lineWidth >> 1) - pad;
						}
					}

					if (this.itemFont != null) {
						textFont.drawString(graphics, strItem, lineX, lineY, Graphics.LEFT | Graphics.TOP);
					} else {
						graphics.drawString(strItem, lineX, lineY, Graphics.LEFT | Graphics.TOP);
					}
				}
			} else {
				int textY = itemY + (height - textHeight >> 1);
				int lineWidth;
				if (this.itemFont != null) {
					lineWidth = textFont.stringWidth(textLines[0]);
				} else {
					lineWidth = Font.getDefaultFont().stringWidth(textLines[0]);
				}

				// Text that fits is drawn in place, and wider text is clipped to the padded text
				// area and moved left by the marquee offset.
				boolean fits = lineWidth <= width - (pad << 1);
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				if (!fits) {
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					int left = Math.max(clipX, textX);
					int top = Math.max(clipY, itemY);
					// The new clip is the intersection of the old clip with the text area, so
					// drawing never spills outside either.
					graphics.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - (pad << 1)))) - left,
							Math.max(top, Math.min(clipBottom, itemY + height)) - top);
					if (itemID == -2) {
						if (this.savedHeaderOffset >= 0) {
							// Negative offsets are the pause before scrolling, and the shift never
							// goes past the text's overflow.
							textX -= Math.min(lineWidth - (this.headerTextWidth - (pad << 1)), this.savedHeaderOffset);
						}
					} else if (itemID == this.focusedItem && this.savedItemOffset >= 0) {
						textX -= Math.min(lineWidth - (this.itemTextWidths[itemID] - (pad << 1)), this.savedItemOffset);
					}
				}

				if (this.itemFont != null) {
					textFont.drawString(graphics, textLines[0], textX, textY, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.drawString(textLines[0], textX, textY, Graphics.LEFT | Graphics.TOP);
				}

				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}

		}
	}

	/**
	 * Sets the soft keys for the new focus; an item in state 1 gets no activation soft key. Scroll
	 * text returns to the top, and a tabbed menu resets its focused sub-menu.
	 */
	private void resetSelection() {
		Display2.clearSoftKeys();
		this.pulseTimer = 0;
		if (this.layout == LAYOUT_TABBED) {
			if (this.focusedItem != -1) {
				this.subMenus[this.focusedItem].reset();
			}
		} else {
			int state = 0;
			if (this.itemState != null && this.focusedItem < this.itemState.length && this.focusedItem != -1) {
				state = this.itemState[this.focusedItem];
			}

			if (this.softKeyCodes[0] != -1 && state != 1) {
				Display2.setSoftKey(this.softKeyCodes[0], 0);
			}

			if (this.softKeyCodes[1] != -1) {
				Display2.setSoftKey(this.softKeyCodes[1], 0);
			}

			if (this.layout == LAYOUT_SCROLL) {
				this.scrollOffset = 0;
			}

			this.savedItemTimer = 0;
		}

		if (this.layout == LAYOUT_TABBED && this.hasSubMenus) {
			leftTabArrow.selectSequence(0, -1);
			rightTabArrow.selectSequence(0, -1);
		}
	}

	/**
	 * Looks forward with wraparound, testing each item once and the starting item last; from -1,
	 * the first item tested is 0. Returns -1 when none can take focus.
	 */
	private int nextSelectable(int itemID) {
		if (this.itemCount == 0) {
			return -1;
		}

		int remaining = this.itemCount;
		do {
			itemID = (itemID + 1) % this.itemCount;
			if (remaining-- <= 0) {
				return -1;
			}
		} while (!this.isSelectable(itemID));

		return itemID;
	}

	private int prevSelectable(int itemID) {
		if (this.itemCount == 0) {
			return -1;
		}

		// From -1, the search starts as if from 0, so the last item is tested first.
		if (itemID == -1) {
			itemID = 0;
		}

		int remaining = this.itemCount;
		do {
			itemID = (itemID + this.itemCount - 1) % this.itemCount;
			if (remaining-- <= 0) {
				return -1;
			}
		} while (!this.isSelectable(itemID));

		return itemID;
	}

	/**
	 * Only types 0, 3, 4, 5 and 7 can take focus; empty (-1) and any other type are skipped.
	 */
	private boolean isSelectable(int itemID) {
		if (this.itemType[itemID] != 0 && this.itemType[itemID] != 3 && this.itemType[itemID] != 4 && this.itemType[itemID] != 5 && this.itemType[itemID] != 7) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Greedy word wrap: the text is first split at the two-character backslash-n sequence, and
	 * each segment is then broken into lines no wider than width. The first leftAreaHeight lines
	 * are leftWidth narrower to make room for the icon.
	 */
	private static String[] wrapText(String text, int width, int leftWidth, int leftAreaHeight, boolean useBitmap) {
		// Characters after which a word without spaces may be broken
		char[] cs = new char[] { '.', '/' };
		if (useBitmap) {
			BitmapFont mFont;
			// A bitmap font with no image and the shadow flag set reserves 2 extra pixels.
			width -= ((mFont = measureFont).image == null && mFont.shadow ? 2 : 0);
		}

		int start = 0;
		int end = 0;
		int textLength = text.length();
		Vector lines = new Vector();
		int counter = 0;
		// Empty text gives one empty line, so callers always get at least one line.
		if (text.length() == 0) {
			lines.addElement(text);
		}

		while (end < textLength) {
			if ((end = text.indexOf("\\n", start)) == -1) {
				end = textLength;
			}

			boolean doLoop = false;

			while (!doLoop) {
				int textPos = start;
				int usedWidth = 0;
				int lastSpace = -1;
				int lineWidth = width;
				// Lines beside the icon are narrower
				if (counter < leftAreaHeight) {
					lineWidth -= leftWidth;
				}

				char curChar;
				// Adds characters until the width is exceeded, so textPos ends just past the first
				// character that does not fit.
				while (usedWidth <= lineWidth && textPos < end) {
					curChar = text.charAt(textPos);
					if (useBitmap) {
						usedWidth += measureFont.charWidth(curChar);
					} else {
						usedWidth += systemFont.charWidth(curChar);
					}

					++textPos;
					if (curChar == ' ') {
						lastSpace = textPos;
					}
				}

				if (textPos == end && usedWidth <= lineWidth) {
					doLoop = true;
				} else if (lastSpace != -1) {
					// lastSpace is the index after the space, so the line ends before the space,
					// and the space is skipped below.
					textPos = lastSpace - 1;
				} else {
					// With no space, the line backs off one character and then breaks after the
					// nearest '.' or '/' found, or at the character limit if there is none.
					--textPos;
					boolean isValid = false;

					for (int curPos = textPos; curPos > start && !isValid; --curPos) {
						curChar = text.charAt(curPos);
						int validLength = cs.length;

						while (--validLength >= 0 && !isValid) {
							if (curChar == cs[validLength]) {
								textPos = curPos + 1;
								isValid = true;
							}
						}
					}
				}

				lines.addElement(text.substring(start, textPos));
				++counter;
				if (doLoop && textPos < textLength) {
					// Skips the two marker characters after a segment that fit completely.
					textPos += 2;
				} else if (lastSpace != -1) {
					++textPos;
				}

				start = textPos;
			}
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < result.length; ++i) {
			result[i] = (String) lines.elementAt(i);
		}

		if (measureFont == null) {
			lastTextHeight = 0;
		} else {
			lastTextHeight = result.length * (measureFont.getHeight() + 1);
		}

		// Clears the font the caller set, so every call must set it again.
		if (useBitmap) {
			measureFont = null;
		} else {
			systemFont = null;
		}

		return result;
	}

	/**
	 * True when content is hidden above the viewport; the down check tests the same for content
	 * below.
	 */
	public final boolean canScrollUp() {
		return this.scrollOffset > 0;
	}

	public final boolean canScrollDown() {
		return this.scrollOffset + this.viewportHeight < this.contentHeight;
	}
}
