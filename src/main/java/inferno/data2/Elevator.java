package inferno.data2;

import java.io.Serializable;

/** A lift; occupants leave it through its discharge node. */
public class Elevator implements Serializable
{
	static final long serialVersionUID = 1L;

	private final ANode d_dischargeNode;

	public Elevator(ANode dischargeNode) {
		d_dischargeNode = dischargeNode;
	}

	public ANode getDischargeNode() {
		return d_dischargeNode;
	}
}
