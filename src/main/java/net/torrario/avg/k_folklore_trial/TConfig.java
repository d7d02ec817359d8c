package net.torrario.avg.k_folklore_trial;

// TODO: issue "The title's sub-screens and config"
class TConfig {
	private Avg avg;
	TConfig(Avg avg) { this.avg = avg; }
	void show() { }
}
