/*
 * Sizes, places, draws and drives a scrollable popup list of Command2 entries on a MIDP canvas,
 * with an optional title bar above the list. The constructor loads the title font, grows the
 * height by the title, then places the popup vertically and clamps it horizontally. Painting clips
 * to the item area under the title, offsets entries by scroll, and draws arrow triangles when
 * content lies above or below the view. Up and down keys either move the selection, when the first
 * and last entries are both visible, or shift scroll and current to bring hidden entries into
 * view. Fire, key code -6 and, for actionable entries, right pass the selected ITEM entry to the
 * listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PopupMenu extends Widget {
	private int mode;
	private String[] lines;
	private int align;
	private int textX;
	private int lineHeight;
	private int scrollOffset;
	private String title;
	private int titleHeight;
	private Font titleFont;
	private int titleBaseline;
	protected int anchorY;
	private boolean ready;

	/**
	 * A negative anchorY makes placeAtAnchor do nothing.
	 * ready starts true so the first up or down key is acted on.
	 */
	public PopupMenu(Command2[] commands, MediaListener listener,
					 BaseScreen screen, int x, int y, String title,
					 boolean anchored, int anchorY, int style) {
		super(commands, listener, screen, x, y, style, anchored);
		this.mode = -1;
		this.scrollOffset = 0;
		this.titleHeight = 0;
		this.ready = true;
		// Mode 1 makes paint draw the command entries; mode 2 draws the lines array instead.
		this.mode = 1;
		this.title = title;
		this.anchorY = anchorY;
		// initTitle must run first, because positioning subtracts titleHeight and uses a height
		// that already includes the title.
		initTitle();
		positionVertically(screen);
	}

	/**
	 * A popup without a title, placed at the bottom of the screen (x = -1 puts it at the left
	 * edge).
	 */
	public PopupMenu(Command2[] commands, int x, MediaListener listener,
					 BaseScreen screen, boolean anchored, int anchorY, int style) {
		// The null title keeps titleHeight at 0, so the whole height belongs to the entries.
		this(commands, listener, screen, x, -1, null, anchored, anchorY, style);
	}

	public static PopupMenu create(Command2[] commands, MediaListener listener,
								   BaseScreen screen, String title) {
		// Passes 10 as x and the screen width minus 20 as y, with no anchoring, style 1 and
		// anchorY -1, so placeAtAnchor does nothing.
		return new PopupMenu(commands, listener, screen, 10,
				screen.getWidth() - 20, title, false, -1, 1);
	}

	/**
	 * The font is loaded even without a title, because paint uses it. With a title, itemsHeight 60
	 * and a 14 px font give a height of 74.
	 */
	private void initTitle() {
		this.titleFont = FileUtils.getFont(this.fontKind);
		if (this.title != null) {
			this.titleHeight = this.titleFont.getHeight();
			this.titleBaseline = FileUtils.getBaseline(this.titleFont);
			this.height = this.itemsHeight + this.titleHeight;
		}

	}

	protected boolean positionVertically(BaseScreen screen) {
		// Example: owner height 320, bottom inset 40, top inset 20 and title 14 leave
		// 320-40-20-10-14 = 236 px for the entries.
		int available = this.owner.getHeight() - screen.getBottomInset()
				- screen.getTopInset() - 10 - this.titleHeight;
		boolean placed = this.placeWithin(screen, available, 5);
		this.clampX();
		return placed;
	}

	/**
	 * Entries taller than the space are cut to fit: the height becomes the space plus the title,
	 * and the popup starts margin px below the top inset. Returns true only in that case. innerY
	 * is always set to the first row below the title.
	 */
	protected boolean placeWithin(BaseScreen screen, int available, int margin) {
		boolean shrunk = false;
		if (available < this.itemsHeight) {
			this.height = available + this.titleHeight;
			this.y = screen.getTopInset() + margin;
			shrunk = true;
		} else {
			this.placeBelow();
		}

		this.innerY = this.y + this.titleHeight;
		return shrunk;
	}

	/**
	 * Shifts x left so the right edge stays within owner width minus 11, but never left of x = 2.
	 */
	protected void clampX() {
		// Example: owner width 240 gives a limit of 229. x 150 with width 100 reaches 250, so x
		// moves left by 21 to 129.
		int limit = this.owner.getWidth() - 5 - 1 - 5;
		if (this.x + this.width > limit) {
			this.x -= this.x + this.width - limit;
			if (this.x < 2) {
				this.x = 2;
			}
		}

	}

	protected void placeBelow() {
		if (!this.anchored) {
			// Centers the popup in the content area: top inset 20, content height 260 and height
			// 100 give y = 20 + 80 = 100.
			this.y = this.screen.getTopInset()
					+ (this.screen.getContentHeight() - this.height) / 2;
		} else {
			this.placeAtAnchor();
		}

	}

	/**
	 * Moves anchorY up until the bottom sits 5 px above the bottom inset. If that pushes it above
	 * top inset + 2, the popup is centered instead. The shifted anchorY is stored and kept for
	 * later calls. Example: owner height 320 and bottom inset 40 give a limit of 275. anchorY 200
	 * with height 100 reaches 300, so anchorY becomes 175.
	 */
	protected void placeAtAnchor() {
		if (this.anchorY > -1) {
			boolean fits = true;
			if (this.anchorY + this.height > this.owner.getHeight()
					- this.screen.getBottomInset() - 5) {
				this.anchorY -= this.anchorY + this.height
						- (this.owner.getHeight()
						- this.screen.getBottomInset() - 5);
				if (this.anchorY < this.screen.getTopInset() + 2) {
					fits = false;
				}
			}

			if (fits) {
				this.y = this.anchorY;
			} else {
				this.y = this.screen.getTopInset()
						+ (this.screen.getContentHeight() - this.height) / 2;
			}

		}
	}

	public void reset() {
		super.reset();
		this.scroll = 0;
	}

	/**
	 * No entries gives a zero size. Otherwise the height is 3 px of padding plus every entry's
	 * height, so three 20 px entries give 63. x -1 becomes 2, and layout 1 without anchoring
	 * centers the popup horizontally. y puts the bottom 3 px above the bottom inset.
	 */
	protected void computeSize() {
		if (this.commands.length == 0) {
			this.width = 0;
			this.height = 0;
		} else {
			this.itemsHeight = 3;

			for(int i = 0; i < this.commands.length; ++i) {
				this.itemsHeight += this.commands[i].height;
			}

			this.height = this.itemsHeight;
			this.computeWidth();
			if (this.x == -1) {
				this.x = 2;
			} else if (this.layout == 1 && !this.anchored) {
				this.x = (this.screen.getWidth() - this.width) / 2;
			}

			this.y = this.owner.getHeight() - this.screen.getBottomInset()
					- this.height - 3;
		}
	}

	/**
	 * Only ITEM entries count toward the widest. The width is the widest plus 12, capped at screen
	 * width minus 20, and in layout 1 raised to at least half the screen. On a 240 px screen a
	 * widest of 80 gives 92, raised to 120; a widest of 250 gives 262, capped at 220.
	 */
	protected void computeWidth() {
		int widest = 0;

		for(int i = 0; i < this.commands.length; ++i) {
			if (this.commands[i].kind == Command2.ITEM) {
				int itemWidth = this.commands[i].width;
				if (itemWidth > widest) {
					widest = itemWidth;
				}
			}
		}

		this.width = widest + 12;
		int halfScreen = this.screen.getWidth() / 2;
		if (this.width > this.screen.getWidth() - 20) {
			this.width = this.screen.getWidth() - 20;
		} else if (this.layout == 1 && this.width < halfScreen) {
			this.width = halfScreen;
		}

	}

	public void paint(Graphics g) {
		boolean moreBelow = false;
		boolean moreAbove = false;
		this.paintBackground(g);
		// The clip keeps the entries out of the title bar and the border rows.
		g.setClip(this.x, this.innerY + 1, this.width + 2,
				this.height - 2 - this.titleHeight);
		int lineY;
		switch(this.mode) {
			case 1:
				this.paintItems(g);
				if (this.commands != null && this.commands.length > 0) {
					// An entry is hidden above when the first entry's top lies above innerY, and
					// hidden below when the last entry's bottom passes the popup's bottom edge.
					if (this.commands[0].top < this.innerY) {
						moreAbove = true;
					}

					if (this.commands[this.commands.length - 1].bottom
							> this.y + this.height) {
						moreBelow = true;
					}
				}
				break;
			case 2:
				// Text lines start 2 px below innerY, shifted by scroll and scrollOffset, and step
				// down by lineHeight.
				lineY = this.innerY + 2 + this.scroll + this.scrollOffset;
				if (this.lines != null) {
					g.setColor(16777215);

					for(int i = 0; i < this.lines.length; ++i) {
						g.drawString(this.lines[i], this.textX, lineY, this.align);
						if (i == 0 && lineY < this.innerY) {
							moreAbove = true;
						} else if (i == this.lines.length - 1
								&& lineY > this.y + this.height) {
							moreBelow = true;
						}

						lineY += this.lineHeight;
					}
				}
		}

		// Clearing the clip lets the title, border and arrows draw outside the item area.
		g.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
		if (this.title != null) {
			FileUtils.fillTitleBar(g, this.x + 1, this.y,
					this.width - 1, this.titleHeight);
			g.setColor(16777215);
			g.setFont(this.titleFont);
			// The title is shortened to the popup width, centered horizontally and drawn on its
			// baseline.
			g.drawString(TextUtil.formatTitle(this.titleFont,
					this.width, this.title), this.x + this.width / 2,
					this.y + this.titleBaseline, 65);
		}

		this.paintBorder(g);
		g.setColor(0);
		this.paintScrollArrows(g, moreBelow, moreAbove);
	}

	/**
	 * Each arrow is a 4 px triangle centered at x + 6. The up arrow points up from innerY + 1; the
	 * down arrow points down to y + height - 2.
	 */
	private void paintScrollArrows(Graphics g, boolean moreBelow, boolean moreAbove) {
		int size = 4;
		g.setColor(3368601);
		int centerX = this.x + 2 + size;
		if (moreAbove) {
			int tipY = this.innerY + 1;
			int tipX = centerX;
			int baseY = tipY + size;
			TextUtil.drawTriangle(g, tipX, tipY, tipX - size, baseY, tipX + size, baseY);
		}

		if (moreBelow) {
			int tipY = this.y + this.height - 2;
			int tipX = centerX;
			int baseY = tipY - size;
			TextUtil.drawTriangle(g, tipX, tipY, centerX - size, baseY, centerX + size, baseY);
		}

		g.setColor(0);
	}

	protected void paintBackground(Graphics g) {
		g.setColor(16513531);
		g.fillRect(this.x, this.y, this.width, this.height);
	}

	/**
	 * Only UP and DOWN are handled. When both ends are visible, only the selection moves.
	 * Otherwise, when needsScroll holds, scrollBack for DOWN or scrollToward for UP move the
	 * selection and the view together. Failing that, scrollDown or scrollUp change only scroll and
	 * current.
	 */
	protected boolean handleKey(int action) {
		boolean handled = false;
		int previous = this.selected;
		int last = this.commands.length - 1;
		if (action == Canvas.DOWN) {
			handled = true;
			if (this.ready) {
				this.ready = false;
				if (this.commands[0].isVisibleIn(this.y, this.height, this.innerY)
						&& this.commands[last].isVisibleIn(this.y, this.height, this.innerY)) {
					this.selected = this.nextIndex(this.selected);
				} else if (this.needsScroll()) {
					this.scrollBack(previous, last);
				} else {
					this.scrollDown(last);
				}
			}
		} else if (action == Canvas.UP) {
			handled = true;
			if (this.ready) {
				this.ready = false;
				if (this.commands[0].isVisibleIn(this.y, this.height, this.innerY)
						&& this.commands[last].isVisibleIn(this.y, this.height, this.innerY)) {
					this.selected = this.previousIndex(this.selected);
				} else if (this.needsScroll()) {
					this.scrollToward(previous, last);
				} else {
					this.scrollUp(last);
				}
			}
		}

		// The new entry is flagged selected before the old one is cleared.
		if (this.selected != previous) {
			this.commands[this.selected].setSelected(true);
			this.commands[previous].setSelected(false);
		}

		// ready is always restored here, so it only blocks nested calls made while a key is being
		// handled.
		this.ready = true;
		return handled;
	}

	private void scrollUp(int last) {
		int oldScroll = this.scroll;
		boolean found = false;

		// step back to the nearest item that is not fully visible
		--this.current;
		while (!found && this.current >= 0) {
			if (!this.commands[this.current].isVisibleIn(this.y, this.height, this.innerY)) {
				found = true;
			} else {
				--this.current;
			}
		}

		// With no hidden entry above, current wraps to the last entry.
		if (!found) {
			this.current = last;
		}

		if (this.current == last) {
			// The last entry is scrolled so its bottom meets the popup bottom. Any other entry has
			// its top put 2 px below innerY: a top 30 px above innerY raises scroll by 32.
			this.scroll -= this.commands[this.current].bottom + 1
					- (this.y + this.height)
					- 1;
		} else {
			this.scroll -= this.commands[this.current].top - this.innerY - 2;
		}

		this.adjustScroll(oldScroll, this.scroll);
	}

	/**
	 * After moving the selection up, current becomes the entry above the view, or -1 if there is
	 * none. A wrapped selection with an entry above is undone, and that entry is scrolled in
	 * instead. Otherwise current follows a visible selection, or the view scrolls to the selection
	 * or to current. The selection is reverted if it still would not be visible. A wrap with
	 * nothing above jumps to the end of the list.
	 */
	private void scrollToward(int previous, int last) {
		int delta = 0;
		int oldScroll = this.scroll;
		this.selected = this.previousIndex(this.selected);
		this.current = this.entryAboveView(this.current);
		if (this.selected > previous && this.current != -1) {
			this.selected = previous;
			delta = this.innerY - this.commands[this.current].top + 2;
			this.scroll += delta;
			this.adjustScroll(oldScroll, this.scroll);
		} else if (this.selected < previous || this.current != -1) {
			if (this.commands[this.selected].isVisibleIn(this.y, this.height, this.innerY)) {
				this.current = this.selected;
			} else if (this.current != last && this.current < this.selected) {
				this.current = this.selected;
				delta = this.innerY - this.commands[this.current].top + 2;
				this.scroll += delta;
				this.adjustScroll(oldScroll, this.scroll);
			} else if (this.current >= this.selected) {
				if (this.current == last) {
					this.scrollToEnd(oldScroll);
				} else if (this.current == 0) {
					delta = -this.scroll;
					this.scroll = 0;
				} else {
					delta = this.innerY - this.commands[this.current].top + 2;
					this.scroll += delta;
					this.adjustScroll(oldScroll, this.scroll);
				}

				if (!this.fitsAt(this.selected, delta)) {
					this.selected = previous;
				}
			}

		} else {
			this.current = last;
			this.scrollToEnd(oldScroll);
			delta = this.scroll - oldScroll;
		}
	}

	/**
	 * Mirrors scrollToward going down. Entries are aligned so their bottom lands 2 px above the
	 * popup bottom: a bottom 20 px past y + height gives a delta of -22.
	 */
	private void scrollBack(int previous, int last) {
		int delta = 0;
		int oldScroll = this.scroll;
		this.selected = this.nextIndex(this.selected);
		this.current = this.entryBelowView(this.current);
		if (this.selected < previous && this.current != -1) {
			this.selected = previous;
			delta = -(this.commands[this.current].bottom + 1 - (this.y + this.height - 1));
			this.scroll += delta;
			this.adjustScroll(oldScroll, this.scroll);
		} else if (this.selected > previous || this.current != -1) {
			if (this.commands[this.selected].isVisibleIn(this.y, this.height, this.innerY)) {
				this.current = this.selected;
			} else if (this.current != 0 && this.current > this.selected) {
				this.current = this.selected;
				delta = -(this.commands[this.selected].bottom + 1 - (this.y + this.height - 1));
				this.scroll += delta;
				this.adjustScroll(oldScroll, this.scroll);
			} else if (this.current <= this.selected) {
				if (this.current == 0) {
					delta = -this.scroll;
					this.scroll = 0;
				} else {
					delta = -(this.commands[this.current].bottom + 1 - (this.y + this.height - 1));
					this.scroll += delta;
					this.adjustScroll(oldScroll, this.scroll);
				}

				if (!this.fitsAt(this.selected, delta)) {
					this.selected = previous;
				}
			}

		} else {
			// The selection wrapped to the top with nothing below the view, so the list returns to
			// its start.
			this.current = 0;
			this.scroll = 0;
			delta = this.scroll - oldScroll;
		}
	}

	private void scrollDown(int last) {
		int oldScroll = this.scroll;
		boolean found = false;

		// step forward to the nearest item that is not fully visible
		++this.current;
		while (!found && this.current <= last) {
			if (!this.commands[this.current].isVisibleIn(this.y, this.height, this.innerY)) {
				found = true;
			} else {
				++this.current;
			}
		}

		if (!found) {
			// With no hidden entry below, current wraps to the first entry and the list scrolls
			// back to the top.
			this.current = 0;
		}

		if (this.current == 0) {
			this.scroll = 0;
		} else {
			this.scroll -= this.commands[this.current].bottom + 1
					- (this.y + this.height)
					- 1;
		}

		this.adjustScroll(oldScroll, this.scroll);
	}

	/**
	 * The new scroll snaps to 0 when the first entry would be fully visible, or to the end when
	 * the last would be. This keeps empty space from opening past either end of the list.
	 */
	private void adjustScroll(int oldScroll, int newScroll) {
		int delta = newScroll - oldScroll;
		if (this.fitsAt(0, delta)) {
			this.scroll = 0;
		} else if (this.fitsAt(this.commands.length - 1, delta)) {
			this.scrollToEnd(oldScroll);
		}

	}

	/**
	 * bottom - oldScroll is the last entry's unscrolled bottom. Unscrolled bottom 450 with y +
	 * height - 1 = 299 gives a scroll of -151. The entry's bottom must still reflect oldScroll.
	 */
	private void scrollToEnd(int oldScroll) {
		this.scroll = -(this.commands[this.commands.length - 1].bottom
				- oldScroll - (this.y
				+ this.height
				- 1));
	}

	// tests visibility of an item as if it were shifted by delta
	private boolean fitsAt(int index, int delta) {
		Command2 command = this.commands[index];
		int oldBottom = command.bottom;
		int oldTop = command.top;
		command.bottom += delta;
		command.top += delta;
		boolean visible = command.isVisibleIn(this.y, this.height, this.innerY);
		// Restoring both edges leaves the entry unchanged after the probe.
		command.bottom = oldBottom;
		command.top = oldTop;
		return visible;
	}

	public boolean consumesKey(int keyCode, int action) {
		// True only for a fire action not coming from digit 5, or for key code -6; it then marks
		// the popup consumed.
		if ((action != Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && keyCode != -6) {
			return false;
		} else {
			this.consumed = true;
			return true;
		}
	}

	public boolean handleKeyEvent(int keyCode, int action) {
		boolean handled = false;
		this.consumed = false;
		// Up and down from digits 2 and 8 are skipped here and reach no other branch, so they
		// return false.
		if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			handled = this.handleKey(action);
		} else if (action == Canvas.RIGHT) {
			// Right acts only on ITEM entries that report isActionable; fire and -6 act on any
			// ITEM entry.
			if (this.listener != null
					&& this.commands[this.selected].kind == Command2.ITEM
					&& this.commands[this.selected].isActionable()) {
				this.listener.onItemSelected(this.commands[this.selected]);
				handled = true;
				this.consumed = false;
			}
		} else if ((action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) || keyCode == -6) {
			if (this.listener != null
					&& this.commands[this.selected].kind == Command2.ITEM) {
				this.listener.onItemSelected(this.commands[this.selected]);
				handled = true;
				this.consumed = false;
			}
		}

		return handled;
	}

	protected void paintBorder(Graphics g) {
		g.setColor(3355443);
		// The outline is followed by a one-pixel shadow along the bottom and right edges, one
		// pixel outside the outline.
		g.drawRect(this.x, this.y, this.width, this.height);
		g.setColor(10066329);
		g.drawLine(this.x + 2, this.y + this.height + 1, this.x
				+ this.width + 1, this.y + this.height + 1);
		g.drawLine(this.x + this.width + 1, this.y + 1, this.x
				+ this.width + 1, this.y + this.height + 1);
	}

	protected void paintItems(Graphics g) {
		// Each entry's paint returns the y for the next entry, starting 2 px below innerY plus
		// scroll. The last argument is true unless the layout is 1.
		int itemY = this.innerY + 2 + this.scroll;

		for(int i = 0; i < this.commands.length; ++i) {
			itemY = this.commands[i].paint(g, itemY, this.theme,
					this.fontKind, this.x, this.width, this.consumed,
					this.layout != 1);
		}

	}
}
