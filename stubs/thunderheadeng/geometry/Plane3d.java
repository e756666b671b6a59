// Stand-in for the outside library thunderheadeng.geometry: a plane a*x+b*y+c*z+d=0.
package thunderheadeng.geometry;

/** Plane a*x+b*y+c*z+d=0; (a,b,c) is its normal. */
public class Plane3d {
	public final double a, b, c, d;

	public Plane3d(double a, double b, double c, double d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}
}
