package inferno.sim;

/**
 * Something the engine steps each time step: init once, then preMove and update every step until done.
 */
public interface IAgent {

	/**
	 * @return false if the agent cannot take part in the simulation.
	 */
	public boolean init(KB kb, Param params);

	/**
	 * Decides the move for this step; must not change state other agents read.
	 */
	public void preMove(KB kb, Param params, double dt);

	/**
	 * Commits the move decided in preMove.
	 */
	public void update(KB kb, Param params, double dt);

	/**
	 * Once true, the agent is no longer stepped.
	 */
	public boolean isDone();
}
