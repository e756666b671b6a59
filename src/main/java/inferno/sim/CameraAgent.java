/*
 * Wraps a Camera in the init, preMove and update calls of the agent step; init always reports
 * success and both step calls change nothing.
 */
package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

/**
 * Steps a camera description along with the occupants.
 */
public class CameraAgent implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Camera d_cam;

	public CameraAgent(Camera cam) {
		d_cam = cam;
	}

	public boolean init(KB kb, Param params) {
		return true;
	}

	public void preMove(KB kb, Param params, double dt) {
	}

	public void update(KB kb, Param params, double dt) {
	}
}
