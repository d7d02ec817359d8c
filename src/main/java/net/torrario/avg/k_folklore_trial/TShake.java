/*
 * Timed square-wave shake. set stores amplitudes, flip intervals and a time window, and get turns
 * the current time into an offset whose sign flips every interval. After the window ends, get
 * returns (0, 0) once and then null, as it does whenever no shake is set. A time of zero shakes
 * until clear.
 */
package net.torrario.avg.k_folklore_trial;

class TShake {
    int vertical;  // 振動振幅大きさ
    int horizontal;  // 振動振幅大きさ
    boolean busy;  // 進行中アクション
    long startTime;  // 開始時間
    long endTime;  // 終了時間
    int vinterval;
    int hinterval;
    final int v[] = {-1, 1};
    
    public TShake() {
    }
    
    public void set(int amp1, int amp2, int interval1, int interval2, int time, long sTime) {
        vertical = amp1;
        horizontal = amp2;
        // A zero interval becomes 1, so the division in get never divides by zero.
        vinterval = (interval1 == 0) ? 1 : interval1;
    	hinterval = (interval2 == 0) ? 1 : interval2;
        startTime = sTime;
        endTime = startTime + time;
        busy = true;
    }
    
    public TPoint get(long time) {
    	TPoint point = null;
    	
    	if (busy) {
    		if ((startTime == endTime) || (time < endTime)) {
    			// e.g. interval 50 with 120 ms elapsed: 120 / 50 = 2, and & 1 gives 0, so v[0]
    			// makes the offset negative.
    			int cnt1 = (int)(time - startTime) / vinterval & 1;
    			int cnt2 = (int)(time - startTime) / hinterval & 1;

    			point = new TPoint();
    			if ((vertical != 0) && (horizontal != 0)) {
        			point.x = horizontal * v[cnt2];
    				point.y = vertical * v[cnt1];
    			} else if (vertical != 0) {
        			point.y = vertical * v[cnt1];
    			} else {
        			point.x = horizontal * v[cnt2];
    			}
    		} else {
    			point = new TPoint(0, 0);
    			busy = false;
    		}
    	}
    	return point;
    }
    
    public void clear() {
        busy = false;
    }
    
    public boolean isAction() {
        return busy;
    }
}
