/*
 * Produces screen-shake offsets over time. set arms the shake, get is polled with the current time
 * and returns the offset, and clear stops it early. The value returned is one shared TPoint that
 * each call updates.
 */
package net.torrario.avg.k_folklore_trial;

class TQuake {
    boolean busy;
    int vertical;
    int horizontal;
    int interval;
    long startTime;
    long endTime;
    int lastTime;
    TPoint lastPoint = new TPoint();

    public void set(int vertical, int horizontal, int interval, int time, long startTime) {
        this.vertical = vertical;
        this.horizontal = horizontal;
        // A zero interval becomes 1, so a new offset is chosen at most once per time unit.
        this.interval = (interval == 0) ? 1 : interval;
        this.startTime = startTime;
        this.endTime = this.startTime + time;
        this.lastTime = 0;
        this.busy = true;
    }

    public TPoint get(long curTime) {
        if (busy) {
            // With time 0, startTime equals endTime, so the shake never ends on its own and runs
            // until clear.
            if ((startTime != endTime) && (curTime >= endTime)) {
                lastPoint.x = 0; lastPoint.y = 0;
                busy = false;
            } else {
                int t = (int) (curTime - startTime);
                if (t >= lastTime + interval) {
                    int x = (int) (Math.random() * horizontal);
                    int y = (int) (Math.random() * vertical);
                    // The sign is the opposite of the previous value, so the shake alternates
                    // sides; a previous x of 0 counts as non-negative, so the next x is zero or
                    // negative.
                    x = (lastPoint.x >= 0) ? (x * -1) : x;
                    y = (lastPoint.y >= 0) ? (y * -1) : y;
                    lastPoint.x = x;
                    lastPoint.y = y;
                    lastTime = t;
                }
            }
        }
        return lastPoint;
    }

    public void clear() {
        busy = false;
    }

    public boolean isAction() {
        return busy;
    }
}
