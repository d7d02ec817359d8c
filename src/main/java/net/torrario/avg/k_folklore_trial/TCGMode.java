package net.torrario.avg.k_folklore_trial;

import android.graphics.Canvas;

// TODO: issue "The title's sub-screens and config"
class TCGMode {
	private Avg avg;
	TCGMode(Avg avg) { this.avg = avg; }
	void show() { }
	boolean tick(TKey key) { return false; }
	void render(Canvas canvas) { }
}
