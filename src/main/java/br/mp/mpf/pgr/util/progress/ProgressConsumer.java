package br.mp.mpf.pgr.util.progress;

/**
 * Recebe o andamento de uma tarefa longa.
 */
public interface ProgressConsumer {

	/**
	 * PostToUrl calls init once with the byte total, then step with each chunk's byte count.
	 */
	void init(int minValue, int maxValue, int startValue);

	void step(int amount);
}
