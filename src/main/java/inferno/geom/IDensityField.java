package inferno.geom;

import java.io.Serializable;

/** Occupant density over a node's floor. */
public interface IDensityField extends Serializable
{
}
