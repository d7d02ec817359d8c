/*
 * Width and height pair; both are -1 when made with no arguments.
 */
package net.torrario.avg.k_folklore_trial;

/**
* 基本的なサイズクラス
*
*/
class TSize {
	int h;
	int w;

	TSize() {
		h = -1;
		w = -1;
	}
	
	TSize(int w, int h) {
		this.w = w;
		this.h = h;
	}
}
