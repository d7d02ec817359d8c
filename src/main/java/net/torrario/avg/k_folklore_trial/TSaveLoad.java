package net.torrario.avg.k_folklore_trial;

import android.graphics.Canvas;

// TODO: issue "Save and load"
class TSaveLoad {
	private Avg avg;
	private boolean visible;
	TSaveLoad(Avg avg) { this.avg = avg; }
	boolean getVisible() { return visible; }
	void showLoad(int phase) { }
	void showSave(int phase) { }
	void tick(TKey key) { }
	void render(Canvas canvas) { }
}
