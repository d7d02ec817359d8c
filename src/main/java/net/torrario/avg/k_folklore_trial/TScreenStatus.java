/*
 * Plain holder of surface, canvas and screen measurements and display flags, with no logic of its
 * own.
 */
package net.torrario.avg.k_folklore_trial;

class TScreenStatus {
    int top, left;
    float magnification;
    boolean wide;
    boolean navigationBarHide;
    boolean multiWindow;
    int surfaceWidth;
    int surfaceHeight;
    int canvasWidth;
    int canvasHeight;
    float canvasScale;
    int screenWidth;
    int screenHeight;
    int screenLayout;
    int smallestScreenWidthDp;
    int densityDpi;
    float density;
    int barSize;
}
