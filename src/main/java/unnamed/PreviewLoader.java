package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Scales a captured photo down to the preview size of a FileScreen in the background, then lets
 * the screen show it. The photo keeps its aspect ratio and fits in the content width and half of
 * the content height; a photo that already fits is shown as it is.
 */
public class PreviewLoader extends Thread {
    private FileScreen screen;

    public PreviewLoader(FileScreen screen) {
        this.screen = screen;
    }

    public void run() {
        Image photo = screen.getPreviewImage();
        Image preview = photo;
        if (photo != null) {
            // the preview item has 2 pixels of padding and the scrollbar takes 6
            int maxWidth = screen.getContentWidth() - 4;
            int maxHeight = screen.getContentHeight() / 2;
            // Scaling holds a row buffer and the whole target in memory; if that fails, the
            // unscaled photo is shown.
            try {
                preview = scale(photo, maxWidth, maxHeight);
            } catch (OutOfMemoryError e) {
                // keep the unscaled photo
                preview = photo;
            }
        }
        // Also called with null when there is no photo.
        screen.showPreview(preview);
    }

    /**
     * Nearest-neighbour scaling into maxWidth x maxHeight, keeping the aspect ratio. The source is
     * read one row at a time to keep the memory use low.
     */
    static Image scale(Image source, int maxWidth, int maxHeight) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        // A zero or negative bound leaves the photo unscaled.
        if (maxWidth <= 0 || maxHeight <= 0 || (srcWidth <= maxWidth && srcHeight <= maxHeight)) {
            return source;
        }
        int dstWidth = maxWidth;
        // Fits to the width first, then to the height if the result is still too tall. 640x480
        // into 200x150 gives 200x150; 480x640 into 200x150 gives 112x150.
        int dstHeight = (srcHeight * maxWidth) / srcWidth;
        if (dstHeight > maxHeight) {
            dstHeight = maxHeight;
            dstWidth = (srcWidth * maxHeight) / srcHeight;
        }
        // A very thin photo could otherwise round a side down to 0.
        if (dstWidth < 1) {
            dstWidth = 1;
        }
        if (dstHeight < 1) {
            dstHeight = 1;
        }

        int[] row = new int[srcWidth];
        int[] target = new int[dstWidth * dstHeight];
        int lastRow = -1;
        for (int y = 0; y < dstHeight; y++) {
            // This is the nearest source row. A row is read only when it differs from the last one
            // read.
            int sy = (y * srcHeight) / dstHeight;
            if (sy != lastRow) {
                source.getRGB(row, 0, srcWidth, 0, sy, srcWidth, 1);
                lastRow = sy;
            }
            int offset = y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                target[offset + x] = row[(x * srcWidth) / dstWidth];
            }
        }
        // With false there is no alpha, so any transparency in the photo is lost.
        return Image.createRGBImage(target, dstWidth, dstHeight, false);
    }
}
