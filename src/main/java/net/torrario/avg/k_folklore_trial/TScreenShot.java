/*
 * Public class with no fields or methods; it holds no state.
 */
package net.torrario.avg.k_folklore_trial;

public class TScreenShot {
}
