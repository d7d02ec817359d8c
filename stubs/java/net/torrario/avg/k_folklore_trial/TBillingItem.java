package net.torrario.avg.k_folklore_trial;

/**
 * Stand-in for the store's billing service, which cannot be had here. It always answers that
 * the item is not bought: this edition is a trial.
 */
class TBillingItem {
	boolean isTrial() {
		return true;
	}
}
