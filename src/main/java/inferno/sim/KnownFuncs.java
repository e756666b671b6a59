package inferno.sim;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import inferno.data2.ANode;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import thunderheadeng.util.theUtil;

public class KnownFuncs
{
	/**
	 * Speeds on the diagram fall linearly with density but are never allowed below 0.15 of the
	 * unimpeded speed.
	 */
	public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = getSFPEFundamentalDiagram( 0.15 );

	/** Stair speed as a factor of open speed (default open speed = 1.4 m/s). x is the stair slope. */
	public static final IFunction1d SFPE_STAIR_FUNCTION  = PiecewiseFunction1d.newFunction(false, 0, 1.0, 0.5, 0.8785714285714287,
			0.541, 0.8285714285714285, 0.638, 0.7714285714285716, 0.748, 0.7142857142857143, 1.8, 0.02428571428571429);

	public static final IFunction1d SFPE_RAMP_FUNCTION = new ConstFunction1d( 1.0);

	public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(
			SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM,
			SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

	public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(
			SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM,
			SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

	public static double kForOpen()
	{
		return 1.4;
	}

	public static double kForStairs( double slope )
	{
		// The slope's sign is dropped, which makes the factor the same going up and going down.
		return kForOpen() * SFPE_STAIR_FUNCTION.get( Math.abs( slope ) );
	}

	/** Specific flow for the given density.
	 * @param density people per square meter.
	 */
	public static double getSpecificFlow( double density, double density_limit, IFunction1d velFn )
	{
		// velFactor accounts for how the density affects velocity.
        return velFactor( density, density_limit, velFn ) * 1.19 * density;
	}

	public static int maxPersons( double density, double area )
	{
		// The value is floored, so a partial place never counts as a person. For example, an area
		// of 10.5 m² at 2.0 /m² gives 21.
		return (int)( Math.floor( area * density ) );
	}

	/** Factor by which velocity is multiplied due to local density around the occupant. */
	public static double velFactor( double density, double density_limit, IFunction1d velFn )
	{
		// velFn returns a fraction of speed, so density_limit/1.4 rescales it to a velocity. At
		// density_limit 1.4 the factor equals velFn(density) unchanged.
		return density_limit/1.4 * velFn.get(density);
	}

	public static double velInterPerson( double density )
	{
		// The speed rises from 0 at 0.2 /m² to 1.4 at 1.2 /m². For example, 0.7 /m² gives 0.7.
		if ( density < 0.2 )
		{
			return 0.0;
		}
		else if ( 0.2 <= density && density <= 1.2 )
		{
			return linInterp( 0.2, 0.0, 1.2, 1.4, density );
		}
		else if ( 1.2 < density )
		{
			return 1.4;
		}

		// Only NaN reaches this point, because every comparison with NaN is false.
		assert( false );
		return -1;
	}


	public static double linInterp( double x0, double y0, double x1, double y1, double x )
	{
		// x1 must differ from x0. Values of x outside [x0,x1] are extrapolated rather than
		// clamped.
		return y0 + ( ( x - x0 ) / ( x1 - x0 ) ) * ( y1 - y0 );
	}

	public static double yAt( double x, double slope, double intercept )
	{
		return x * slope + intercept;
	}

	public static double getOpenSpeed( double speed, boolean isLeavingRoom, IFunction1d openModifier, Tri tri, double density )
	{
    	// With no tri the speed is passed through unmodified, and openModifier is never called.
    	if (tri != null) {
    		speed *= openModifier.get( density );
	    	speed = tri.getSpeedModifier().getAbsoluteSpeed(speed, isLeavingRoom);
    	}

		return speed;
	}

	public static double getSlopedSpeed( double speed
			, boolean isLeavingRoom, IFunction1d angleModifier, IFunction1d densityModifier, Tri tri, double density )
	{
    	if (tri != null)
    	{
    		// The angle factor is applied before the density factor, and both are applied before
    		// tri's absolute-speed conversion.
    		speed *= angleModifier.get( Math.abs( getTerrainSlope(tri) ) );
    		speed *= densityModifier.get( density );
	    	speed = tri.getSpeedModifier().getAbsoluteSpeed(speed, isLeavingRoom);
    	}

		return speed;
	}

	public static double getTerrainSlope( Tri tri )
	{
		switch (tri.terrain)
		{
			case RAMP:
				return tri.actualSlope;
			case STAIR:
				// For stairs the node's stair slope is used, not the tri's actual slope.
				return tri.node.stairData.getSlope();
			default:
				return 0.0;
		}
	}

	/**
	 * @return k for a stair node based on its average stair slope, otherwise the open value.
	 */
	public static double kForNode( ANode node )
	{
    	if ( node.stairData != null )
		{
			return kForStairs( node.stairData.getSlope() );
		}

		return kForOpen();
	}

	//*************** Fruin Density Section ***************\\

	public static double getFruinModule( double Lx, double Ly )
	{
		return getFruinVal( Lx, Ly, contour -> contour.module );
	}


	/** From local (x,y) or (a,b) coordinates in a personal space field computed
         for the Fruin space function, get the local density. */
	public static double getFruinDensity( double Lx, double Ly )
	{
		// A point at the origin maps to module 0, so the density comes out as positive infinity.
		return 1.0 / getFruinModule( Lx, Ly );
	}

	/**
	 * @param origin The point in world coordinates the local frame is centered on.
	 * @param dir [x,y] Unit vector in the direction of movement.
	 * @param pt The point in world coordinates to transform.
	 * @param pt2d Returned (a, b) coordinates of pt in the local frame along dir.
	 */
	public static void toFruinSpace( Point3d origin, Vector2d dir, Point3d pt, Point2d pt2d )
	{
		// u-coordinate is parallel to the hemipoly, v-coordinate is perpendicular
		Vector2d u = new Vector2d( dir.x, dir.y );
		// v is u rotated +90°, so together (u,v) form a right-handed orthonormal frame when dir is
		// a unit vector.
		Vector2d v = new Vector2d( -dir.y, dir.x );
		// Translate/rotate
		double dx = pt.x - origin.x;
		double dy = pt.y - origin.y;
		pt2d.x = u.x * dx + u.y * dy;
		pt2d.y = v.x * dx + v.y * dy;
	}

	public static class FruinSpaceContour
	{
		public final double a;
		public final double b;
		public final double a2;
		public final double b2;
		public final double b2da2;
		public final double module;

		public FruinSpaceContour( double a, double b, double fruinM )
		{
			// a and b are given in feet and the module in square feet; all three are stored in SI.
			this.a = NonSI.FOOT.getConverterTo( SI.METER ).convert( a );
			this.a2 = this.a*this.a;
			this.b = NonSI.FOOT.getConverterTo( SI.METER ).convert( b );
			this.b2 = this.b*this.b;
			b2da2 = b2/a2;
			this.module = NonSI.FOOT.pow( 2 ).getConverterTo( SI.METER.pow( 2 ) ).convert( fruinM );
		}
	}

	/**
	 * The contours must be in increasing order of size and module. Index 0 is the degenerate
	 * origin that the interpolation starts from.
	 */
	private static final FruinSpaceContour s_fruinContours[] = new FruinSpaceContour[]{
		  new FruinSpaceContour( 0, 0, 0 )
		, new FruinSpaceContour( 1.63, 1.63, 3 )
		, new FruinSpaceContour( 2.11, 2.03, 5 )
		, new FruinSpaceContour( 3.55, 3.05, 10 )
		, new FruinSpaceContour( 5.00, 3.54, 20 )
	};

	/** Returns the contour value (e.g. modulus m) interpolated at the local point. */
	public static double getFruinVal( double aCtr, double bCtr, ToDoubleFunction<FruinSpaceContour> valueFn )
	{
		if ( aCtr == 0 && bCtr == 0 )
		{
			return valueFn.applyAsDouble( s_fruinContours[0] );
		}

		double dbda_2, b2da2;
		if ( aCtr == 0 )
		{
			// A point on the b axis is handled separately, which avoids dividing by aCtr.
			dbda_2 = Double.POSITIVE_INFINITY;
			b2da2 = Double.POSITIVE_INFINITY;
		}
		else
		{
			// ATTEN: Remember to use absolute value here or else your max and min will be backwards.
			dbda_2 = abs( bCtr/aCtr );
			dbda_2 *= dbda_2; // Square it.
			b2da2 = dbda_2;
		}

		// If the point has both coordinates at 0, the function has already returned above, so this
		// division is never by zero.
		double denominator = 1.0/(aCtr*aCtr + bCtr*bCtr);
		double t0 = 0; // value at the previous contour

		for ( int i = 1 ; i < s_fruinContours.length ; i++ )
		{
			FruinSpaceContour contour = s_fruinContours[i];

			// Squared coordinates of the contour point in the direction of (aCtr,bCtr).
			double cosang_2 = 0;
			double sinang_2;
			if ( aCtr == 0 )
			{
				sinang_2 = contour.b2;
			}
			else
			{
				// This is the squared a-coordinate where the ray through the point meets this
				// contour ellipse.
				cosang_2 = (contour.b2)/(b2da2+contour.b2da2);

				// The ray misses this ellipse numerically, so the contour is skipped and t0 is
				// left unchanged.
				if ( cosang_2 > (contour.a2) )
				{
					continue;
				}

				sinang_2 = (contour.b2da2)*(contour.a2-cosang_2);
			}

			// Squared ratio of the contour radius to the distance of the point.
			double u_v_inv = (cosang_2 + sinang_2)*denominator;
			// The point lies inside this contour, or this is the last contour. Beyond the largest
			// contour the value is extrapolated along the last segment.
			if ( u_v_inv >= 1 || i == s_fruinContours.length-1 )
			{
				double r0 = sqrt(t0);
				double r1 = sqrt(u_v_inv);

				// The value is interpolated in radius ratio, where the point itself sits at ratio
				// 1.0.
				return linInterp( r0, valueFn.applyAsDouble( s_fruinContours[i-1] ), r1, valueFn.applyAsDouble( contour ), 1.0 );
			}

			t0 = u_v_inv;
		}

		assert( false );
		return Double.NaN;
	}


	public static void getSpacingFromDensity( double density, double Lx, double Ly, Point2d outputRadii )
	{
		// A density of 0 gives an infinite module, which falls past every contour and so uses the
		// largest one.
		getSpacingFromModule( 1/density, Lx, Ly, outputRadii);
	}

	public static void getSpacingFromModule( double module, double Lx, double Ly, Point2d outputRadii )
	{
		// These are inverse functions of getFruinVal()

		// When (0,0) the contours do, too.
		if ( 0 == module )
		{
			outputRadii.set( 0, 0 );
			return;
		}


		// ATTEN: Remember to use absolute value here or else your max and min will be backwards.
		double b2da2;
		if ( Lx == 0 )
		{
			b2da2 = Double.POSITIVE_INFINITY;
		}
		else
		{
			double absDbda = abs( Ly/Lx );
			b2da2 = absDbda*absDbda;
		}

		double aCtr, bCtr;

		// The largest contour, used whenever the module exceeds every entry.
		FruinSpaceContour largestContour = s_fruinContours[s_fruinContours.length-1];
		// If value doesn't match any in list, then it's beyond the largest.
		aCtr = largestContour.a;
		bCtr = largestContour.b;

		for ( int i = 1 ; i < s_fruinContours.length ; i++ )
		{
			FruinSpaceContour contour = s_fruinContours[i];

			// Interpolate between the two contours around the module.
			if ( module <= contour.module )
			{
				FruinSpaceContour smallerContour = s_fruinContours[i-1];
				// For example, a module of 5 ft² converted, lying between 3 and 5 ft², gives t=1,
				// which is the third contour.
				double t = (module - smallerContour.module) / (contour.module-smallerContour.module);
				aCtr = theUtil.lerp( smallerContour.a, contour.a, t );
				bCtr = theUtil.lerp( smallerContour.b, contour.b, t );
				break;
			}
		}


		if ( Lx == 0 )
		{
			outputRadii.set( 0, bCtr );
		}
		else
		{
			// Intersect the interpolated ellipse with the direction (Lx,Ly).
			double t = bCtr*bCtr/(b2da2+bCtr*bCtr/(aCtr*aCtr));
			// The ray does not meet the ellipse, so zero radii are reported.
			if ( t > (aCtr*aCtr) )
			{
				outputRadii.set( 0, 0 );
				return;
			}

			// Each output is (along-axis radius, lateral radius) on the interpolated ellipse for
			// this direction.
			outputRadii.set( sqrt(t), sqrt( bCtr*bCtr/(aCtr*aCtr)*( aCtr*aCtr-t ) ) );
		}
	}

	/**
	 * @param xSpacing: relative front to back spacing distance (in meters).
	 * @return stride length in meters.
	 */
	public static double getFruinStrideLength( double xSpacing )
	{
		if ( xSpacing <= 0.0 )
		{
			// Non-positive spacing is clamped to the shortest stride.
			return 0.528;
		}
		else if ( xSpacing <= 0.598 )
		{
			return linInterp( 0.0, 0.528, 0.598, 0.643, xSpacing );
		}
		else if ( xSpacing <= 0.999 )
		{
			return linInterp( 0.598, 0.643, 0.999, 1.08, xSpacing );
		}
		else if ( xSpacing <= 1.2 )
		{
			return linInterp( 0.999, 1.08, 1.2, 1.524, xSpacing );
		}
		else
		{
			return 1.524;
		}
	}


	public static double getFruinSpeedFactorFromStrideSpacing( double distance )
	{
		double[] xpts = new double[] { 0.643, 1.08, 1.524 };
		double[] ypts = new double[] { 0.49833333333333335, 0.8333333333333334, 1.0 };

		// At or below the shortest stride, speed is half of full. For example, 0.643 gives 0.4983.
		if ( distance <= xpts[0] )
		{
			return ypts[0];
		}

		for ( int i = 1 ; i < xpts.length ; i++ )
		{
			if ( distance <= xpts[i] )
			{
				return linInterp( xpts[i-1], ypts[i-1], xpts[i], ypts[i], distance );
			}
		}

		// If dist is outside of range, pick last.
		return ypts[ypts.length-1];
	}

	public static double getFruinLateralSpacing( double distance )
	{
		if ( distance <= 0.0 )
		{
			// The lateral spacing is piecewise linear between the breakpoints 0, 0.6, 1.0 and 1.2,
			// and is clamped outside them.
			return 0.61;
		}
		else if ( distance <= 0.6 )
		{
			return linInterp( 0.0, 0.61, 0.6, 0.62, distance );
		}
		else if ( distance <= 1.0 )
		{
			return linInterp( 0.6, 0.62, 1.0, 0.93, distance );
		}
		else if ( distance <= 1.2 )
		{
			return linInterp( 1.0, 0.93, 1.2, 1.08, distance );
		}
		else
		{
			return 1.08;
		}
	}

	public static double getFruinSpeedFactorFromLateralSpacing( double distance )
	{
		double[] xpts = new double[] { 0.62, 0.93, 1.08 };
		double[] ypts = new double[] { 0.5, 0.8333333333333334, 1.0 };

		if ( distance <= xpts[0] )
		{
			return ypts[0];
		}

		for ( int i = 1 ; i < xpts.length ; i++ )
		{
			if ( distance <= xpts[i] )
			{
				return linInterp( xpts[i-1], ypts[i-1], xpts[i], ypts[i], distance );
			}
		}

		// If dist is outside of range, pick last.
		return ypts[ypts.length-1];
	}

	public static double getSpeedFactorFromLateralWallSpacing( double distance )
	{
		double[] xpts = new double[] { 0.62, 0.85 };
		double[] ypts = new double[] { 0.5, 1.0 };
		
		// Clearance to a wall reaches full speed at 0.85 m, which is sooner than person spacing at
		// 1.08 m.
		if ( distance <= xpts[0] )
		{
			return ypts[0];
		}

		for ( int i = 1 ; i < xpts.length ; i++ )
		{
			if ( distance <= xpts[i] )
			{
				return linInterp( xpts[i-1], ypts[i-1], xpts[i], ypts[i], distance );
			}
		}

		// If dist is outside of range, pick last.
		return ypts[ypts.length-1];
	}

	/**
	 * @param min_speed The minimum speed for this fundamental digram.
	 * @return SFPE fundamental diagram.
	 */
	public static IFunction1d getSFPEFundamentalDiagram( double min_speed )
	{
        /*
		 * Full speed up to max_density, then a line with slope m
		 * down to min_speed.
		 */

        double m = -0.31158486587794304;

        double max_density = 0.55;
        double max_velocity = 1.00;

        // This is the density where the line through (0.55, 1.0) with slope m reaches min_speed.
        // For 0.15 that is about 3.28 /m².
        double min_density = ( min_speed - ( max_velocity - m * max_density ) ) / m;

        double[] densities = new double[] { max_density, min_density };
        double[] speeds = new double[] { max_velocity, min_speed };

        // The function holds 1.0 up to 0.55 and falls linearly to min_speed at min_density.
        return new PiecewiseFunction1d( densities, speeds, false );
	};
}
