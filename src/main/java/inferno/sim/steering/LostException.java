package inferno.sim.steering;

/**
 * The agent cannot be located on the mesh, or no route leads from it to its target.
 */
public class LostException extends Exception {
	static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of plan and generateSeekCurve must handle a lost agent.
	 */
	public LostException(String msg) {
		super(msg);
	}
}
