package inferno.data2;

import javax.vecmath.Matrix4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/** Source of an animation transform (offset and rotation) for drawing. */
public interface IAnimSrc
{
	Vector3d getAnimOffset();
	/**
	 * Rotation as a quaternion; getAnimXform combines it with the offset.
	 */
	Quat4d getAnimRot();
	/** The offset and rotation as one transform. */
	Matrix4d getAnimXform();
}
