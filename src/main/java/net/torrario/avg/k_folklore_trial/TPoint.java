/*
 * Mutable pair of integer coordinates, zero unless the constructor gives values.
 */
package net.torrario.avg.k_folklore_trial;

class TPoint {
    /* メンバ変数 */
    int x;
    int y;

    /* コンストラクタ */
    TPoint() {
        this.x = 0;
        this.y = 0;
    }
    TPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
