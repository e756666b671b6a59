package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * Serializable, so every field of an implementing class must also be serializable for the shape to
 * be written.
 */
public interface IAgentBodyShape extends Serializable
{
	Point3d getCenter();
	AABox getAABox3D();
	double getEnclosingRadius();
	
	/** Distance from the front of the body to the back */
	double getLength();
	
	/** Returns w = overall width of the agent body */
	double getWidth();
	
	/** returns min time needed to rotate 360 degrees on the spot,
	 * i.e. to rotate the body so it points in the same direction */
	public double getMinTurnaroundTime();
	boolean canRotate360(KB kb);
	boolean canTravel360();
	
	/** Return ID of Occ */
	int getOccId();
	
	Point3d[] getAABox2DVerts();
	
	/** Points in the agent bounds that can see over and around other agents */
	Point3d[] getExtraVisibilitySourcePoints();
	
	/** Move the body in its own plane (assumed)
	 *    without changing its direction 
	 **/
	IAgentBodyShape moveInDirBy(double distance);
	
	/** Current direction the object is facing */
	Vector3d getDir();
	
	/** Move the body without changing its direction */
	IAgentBodyShape moveInDirBy(Vector3d dir, double moveDistance);
}
