/*
 * Rectangle stored as an origin point and a size. The no-argument form gives origin 0,0 and size
 * -1 by -1.
 */
package net.torrario.avg.k_folklore_trial;

class TRect {
    final TPoint origin = new TPoint();
    final TSize size = new TSize();

    /* コンストラクタ */
    TRect() {
        this.origin.x = 0;
        this.origin.y = 0;
        this.size.w = -1;
        this.size.h = -1;
    }
    TRect(int x, int y, int w, int h) {
        this.origin.x = x;
        this.origin.y = y;
        this.size.w = w;
        this.size.h = h;
    }
    /**
     * Copies the numbers into this rectangle's own origin and size objects rather than sharing the
     * source's.
     */
    TRect(final TRect rect) {
        this.origin.x = rect.origin.x;
        this.origin.y = rect.origin.y;
        this.size.w = rect.size.w;
        this.size.h = rect.size.h;
    }
}
