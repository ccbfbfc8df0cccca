package unnamed;

/**
 * Background job of a ScrollableTextBox with auto-scroll.
 * <ul>
 * <li>kind 1: waits <code>delay</code> ms, then moves the text up one pixel per step until the
 * box stops the scroll (the last line has come into view, see ScrollableTextBox.paintItems);</li>
 * <li>kind 2: waits <code>delay</code> ms, then shows the next entry from its top.</li>
 * </ul>
 * The task ends by itself as soon as the box has dropped it (stopScroll).
 */
class ScrollTask implements Runnable {
    /** Scroll on, one pixel per step, after the delay. */
    static final int KIND_SCROLL = 1;
    /** Show the next entry after the delay. */
    static final int KIND_NEXT_ENTRY = 2;

    /** Time between two one-pixel steps, in ms. */
    private static final int STEP_DELAY = 100;

    private final ScrollableTextBox box;
    private final int kind;
    private final int delay;

    ScrollTask(ScrollableTextBox box, int kind, int delay) {
        this.box = box;
        this.kind = kind;
        this.delay = delay;
    }

    public void run() {
        try {
            // Both kinds wait the delay before their first action.
            Thread.sleep(delay);
            if (kind == KIND_SCROLL) {
                // scrollStep returning false ends the task; each step that returns true is
                // followed by STEP_DELAY ms.
                while (box.scrollStep()) {
                    Thread.sleep(STEP_DELAY);
                }
            } else if (kind == KIND_NEXT_ENTRY) {
                // A single step: the task ends after showing one entry.
                box.showNextEntry();
            }
        } catch (InterruptedException e) {
            // the box is gone; nothing to clean up
        }
    }
}
