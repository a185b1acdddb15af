/*
 * Keeps a vertical menu's scroll position: each item's top is offset plus the sizes and gaps of
 * the items before it, and firstVisible and lastVisible record which items fall inside the view
 * band. setup fixes the geometry, onKey starts a scroll step, update repeats that step while
 * pendingScroll stays set, and clearPending ends it. The view bounds, item sizes, total content
 * size and gap are static, so every MenuList shares them and the latest setup overwrites them.
 * paint draws only the arrows that show more items above or below.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scrolling menu with up/down arrow indicators.
 * Supports both cursor-based and smooth-scroll modes.
 */
public final class MenuList {
    public static int arrowSize = 8;
    public int arrowMargin = 2;
    /**
     * With the defaults this is 8 - 4 = 4, giving arrows of four rows that are 1, 3, 5 and 7
     * pixels wide.
     */
    public int arrowWidth = arrowSize - (arrowMargin << 1);
    public int type;
    public static int originX;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] itemSizes;
    private static int contentSize;
    private static int itemGap;
    public int scrollMode; // 0 = cursor, 1 = smooth
    /* -1 = none, 0 = down, 1 = up */
    public int pendingScroll = -1;
    private long lastScrollTime;
    public boolean enabled;
    public int cursor;
    public int firstVisible;
    public int lastVisible;
    /**
     * The y of item 0. In setup, -1 means no position was supplied, so one is computed.
     */
    public int offset = -1;

    public final void setItemsFilled(int type, int[] bounds, int count, int size, int gap, boolean center, int mode, int cursor, int offset) {
        int[] sizes = new int[count];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = size;
        }
        setup(type, bounds, sizes, gap, center, mode, cursor, offset);
    }

    public final void setItems(int type, int[] bounds, int[] sizes, int gap, boolean center, int mode) {
        setup(type, bounds, sizes, gap, center, mode, 0, -1);
    }

    /**
     * The sizes array needs at least one entry, because sizes[0] is read. The bounds are x, y,
     * width and height, and the arrow rows are cut from the top and bottom. A height of 100 gives
     * viewTop = y + 8 and viewHeight = 84.
     */
    private void setup(int type, int[] bounds, int[] sizes, int gap, boolean center, int mode, int cursor, int offset) {
        this.type = type;
        originX = bounds[0];
        viewTop = bounds[1] + arrowSize;
        viewWidth = bounds[2];
        viewHeight = bounds[3] - (arrowSize << 1);
        itemSizes = sizes;
        itemGap = gap;
        scrollMode = mode;
        enabled = true;
        if (scrollMode == 1) {
            enabled = true;
        }
        this.cursor = cursor;
        firstVisible = 0;
        this.offset = offset;
        // No gap is added after the last item, so sizes {10,20,30} with gap 5 give 70.
        contentSize = sumSizes(sizes.length - 1, true);
        boolean sameSize = true;
        int size = sizes[0];
        for (int idx = 1; idx < sizes.length && sameSize; idx++) {
            if (size != sizes[idx]) {
                sameSize = false;
            }
        }
        if (contentSize <= viewHeight) {
            // Content that fits is centred. For example, a content size of 60 in a view of 84
            // starts 12 pixels below viewTop.
            this.offset = viewTop + (viewHeight - contentSize >> 1);
        } else {
            // shrink the view to a whole number of equal-sized items and center it
            if (center && sameSize) {
                // For example, size 20, gap 4 and height 84 give perPage 3 and gridH 72. 72 + 20 >
                // 84, so gridH becomes 68: three items and two gaps. viewTop then moves down 8.
                int perPage = viewHeight / (sizes[0] + gap);
                int gridH = perPage * (sizes[0] + gap);
                if (gridH + sizes[0] <= viewHeight) {
                    gridH += sizes[0];
                } else {
                    gridH -= gap;
                }
                viewTop += viewHeight - gridH >> 1;
                viewHeight = gridH;
            }
            if (this.offset == -1) {
                // firstVisible is 0 here and sumSizes(-1) is 0, so the list starts at viewTop.
                this.offset = viewTop - sumSizes(firstVisible - 1, true);
            }
        }
        updateVisible();
    }

    private void updateVisible() {
        firstVisible = -1;
        lastVisible = itemSizes.length - 1;
        int pos = offset;
        for (int idx = 0; idx < itemSizes.length; idx++) {
            // An item counts as visible once its bottom edge passes viewTop. If no item does,
            // firstVisible stays -1.
            if (firstVisible == -1 && pos + itemSizes[idx] > viewTop) {
                firstVisible = idx;
            }
            // The first item that starts at or below the bottom edge ends the range, so
            // lastVisible is the item before it.
            if (pos >= viewTop + viewHeight) {
                lastVisible = idx - 1;
                return;
            }
            pos += itemSizes[idx] + itemGap;
        }
    }

    /**
     * This sums items 0..last, adding a gap after each one except the last counted item, unless
     * includeGap is set. It never adds a gap after the final item. For sizes {10,20,30} and gap 5,
     * sumSizes(1,false) = 35 and sumSizes(1,true) = 40. A negative last gives 0.
     */
    private static int sumSizes(int last, boolean includeGap) {
        int sum = 0;
        for (int idx = 0; idx <= last && idx < itemSizes.length; idx++) {
            sum += itemSizes[idx];
            if (idx < itemSizes.length - 1 && (idx < last || includeGap)) {
                sum += itemGap;
            }
        }
        return sum;
    }

    public final void update(long time) {
        if (pendingScroll == -1) {
            return;
        }
        // In cursor mode a held direction repeats only after more than 400 ms. In smooth mode it
        // moves on every call.
        if (scrollMode == 0 && time - lastScrollTime > 400L || scrollMode == 1) {
            scrollStep(time, pendingScroll);
        }
    }

    private void scrollStep(long now, int dir) {
        lastScrollTime = now;
        pendingScroll = dir;
        if (scrollMode == 0) {
            if (pendingScroll == 0) {
                if (cursor < itemSizes.length - 1) {
                    cursor++;
                }
                // When the cursor reaches the last visible item, the window is widened so the next
                // item also shows.
                if (contentSize > viewHeight && cursor >= lastVisible) {
                    lastVisible = cursor + 1;
                    if (lastVisible > itemSizes.length - 1) {
                        lastVisible = itemSizes.length - 1;
                    }
                } else if (cursor < lastVisible - 1 || offset + sumSizes(lastVisible, false) <= viewTop + viewHeight) {
                    return;
                }
                // This aligns the bottom of lastVisible with the bottom of the view, then clamps
                // so the cursor item's top stays visible and the list never moves below viewTop.
                offset = viewTop + viewHeight - sumSizes(lastVisible, false);
                int span = sumSizes(cursor - 1, true);
                if (offset + span < viewTop) {
                    offset = viewTop - span;
                }
                if (offset > viewTop) {
                    offset = viewTop;
                }
            } else if (pendingScroll == 1) {
                if (cursor > 0) {
                    cursor--;
                }
                if (contentSize > viewHeight && cursor <= firstVisible) {
                    firstVisible = cursor - 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                } else if (cursor != firstVisible + 1 || offset + sumSizes(firstVisible - 1, false) >= viewTop) {
                    return;
                }
                // This aligns firstVisible's top with viewTop, then clamps so the cursor item's
                // bottom stays inside the view.
                offset = viewTop - sumSizes(firstVisible - 1, true);
                int span = sumSizes(cursor, false);
                if (offset + span > viewTop + viewHeight) {
                    offset = viewTop + viewHeight - span;
                }
                if (offset + contentSize < viewTop + viewHeight) {
                    offset = viewTop;
                }
            }
        } else if (scrollMode == 1 && contentSize > viewHeight) {
            if (pendingScroll == 0) {
                // Smooth mode moves 2 pixels per step, kept between the content's end meeting the
                // view bottom and item 0 meeting viewTop.
                offset -= 2;
                if (offset + contentSize < viewTop + viewHeight) {
                    offset = viewTop + viewHeight - contentSize;
                }
            } else if (pendingScroll == 1) {
                offset += 2;
                if (offset > viewTop) {
                    offset = viewTop;
                }
            }
        }
        updateVisible();
    }

    public final void onKey(char key, long now) {
        // scrollStep sets pendingScroll again, so update keeps repeating the direction until
        // clearPending is called.
        pendingScroll = -1;
        switch (key) {
            case 5:
            // Keys 5 and '2' scroll up (direction 1). Keys 6 and '8' scroll down (direction 0).
            case '2':
                scrollStep(now, 1);
                break;
            case 6:
            case '8':
                scrollStep(now, 0);
                break;
        }
    }

    public final void clearPending() {
        pendingScroll = -1;
    }

    /** Position of the first visible item. */
    public final int getOffset() {
        // If firstVisible is -1, the loop does nothing and this returns offset itself.
        int pos = offset;
        for (int idx = 0; idx < firstVisible; idx++) {
            pos += itemSizes[idx] + itemGap;
        }
        return pos;
    }

    /**
     * This is the distance from the top of the given item to the top of the next one.
     */
    public static int itemStep(int index) {
        return itemSizes[index] + itemGap;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // The arrows sit in the arrowSize bands that setup reserved above and below the view.
        if (firstVisible > 0) {
            drawArrow(g, originX + (viewWidth >> 1), viewTop - arrowSize + arrowMargin, arrowWidth, true, -1118550);
        }
        if (lastVisible < itemSizes.length - 1) {
            drawArrow(g, originX + (viewWidth >> 1), viewTop + viewHeight + arrowMargin, arrowWidth, false, -1118550);
        }
        g.setColor(-16777216);
    }

    private static void drawArrow(Graphics g, int x, int y, int sz, boolean up, int color) {
        g.setColor(color);
        // For an up arrow, row r spans x-r to x+r, so the tip is at the top. A down arrow starts
        // at its widest row and narrows to the tip.
        int base = 0;
        if (!up) {
            base = sz - 1;
        }
        for (int row = 0; row < sz; row++) {
            g.drawLine(x - (base - row), y + row, x + (base - row), y + row);
        }
    }
}
