/*
 * Draws a vehicle agent with OpenGL immediate-mode calls in two passes. The opaque pass draws
 * debug overlays, and only for a selected agent: the path it follows, its seek curve and its
 * navigation-mesh direction rays. The translucent pass raises the agent's footprint points by one
 * unit into a prism, colours it by priority and outlines it in black. A four-point footprint goes
 * to renderBox and any other footprint goes to renderShape. Both passes hold the lock on the
 * agent's occupant object while they read its state, and every line is drawn through lineTo.
 */
package inferno.vis.rend;

import inferno.data2.NavigateMeshData;
import inferno.sim.KB;
import inferno.sim.VehicleAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class RendVehicleAgent implements IRenderer<VehicleAgent> {

	/**
	 * While false, filled faces are drawn for agents that are not selected; a selected agent is
	 * drawn only as an outline with its facing line.
	 */
	private boolean SEE_THROUGH_AGENTS = false;
		
	
	@Override
	public void renderOpaque(GLView view, KB kb, VehicleAgent agent) throws Exception {
		synchronized (agent.getOcc()) {		
			
			if (!agent.isSelected()) { return; }
			
			// The seek point is looked up under the key "pt_seek" and may be null; null starts the
			// path at node 0 and skips the seek-curve block below.
			Point3d dbgP3D = kb.getProps().getDbgP3D(agent.getOcc(), "pt_seek");
			GL11.glColor3d(.9, .2, .2);									
			
			{
				PathFollow pathFollow = agent.getPathFollow();
				if (pathFollow != null && pathFollow.getPath() != null)
				{
					// The count from getNumPoints(false) limits drawing when full paths are
					// filtered out; otherwise the larger count from getNumPoints(true) is drawn,
					// and points past the smaller count turn magenta.
					int numLeastBest = pathFollow.getPath().getNumPoints(false);
					
					int numPts;
					if (!view.getFilters().isFilteringAllOf(RendOccAgent.FULL_PATH_FILTER.class))
					    numPts = pathFollow.getPath().getNumPoints(true);		
					else
					    numPts = numLeastBest;
						
					IPathSeek[] arrPathNodes = new IPathSeek[numPts];
					for (int i=0; i < arrPathNodes.length; i++)
					{					
						arrPathNodes[i] = pathFollow.getPath().pointAt(i);
					}
					
					// i0 is the first node whose seek point equals the debug point, and -1 draws
					// no path; for nodes A, B, C with debug point B, i0 is 1 and only B to C is
					// drawn.
					int i0 = -1;
					
					for (int i=0; i < arrPathNodes.length; i++)
					{
						Point3d nodePt = arrPathNodes[i].getSeekPt().p;
						if (nodePt.equals(dbgP3D))
						{
							i0 = i; break;
						}
					}
					// With no debug seek point, a path with nodes is drawn from its first node.
					if (dbgP3D==null && numPts > 0) { i0 = 0; }
					
					// draw the path segments; 
					// if we're currently seeking a valid pathNode!
					if (i0 != -1)
					{	
						GL11.glColor3d(.9, .2, .2);
						
						RendOccAgent.point(arrPathNodes[i0].getSeekPt().p);
						// The colour changes after the segment that ends at index numLeastBest-1,
						// so that point is drawn magenta too; with numLeastBest 3, numPts 5 and i0
						// 0, segments 0-1 and 1-2 are red and point 2 onward is magenta.
						for (int i=i0; i < numPts-1; i++)
						{
							Point3d ptLine0 = arrPathNodes[i  ].getSeekPt().p;
							Point3d ptLine1 = arrPathNodes[i+1].getSeekPt().p;
							
							lineTo(ptLine0,ptLine1);
							
							if (i+1==numLeastBest)
							{
								GL11.glColor3d(.9, .2, .9);
							}
							
							RendOccAgent.point(ptLine1);
						}						
					}
				}
			}
			
			if (dbgP3D!=null)
			{
				// draw the single "dbg_pt"
				GL11.glColor3d(.2, .8, .2);				
			
				// The thick seek-curve line width is saved here and restored by the glPopAttrib
				// below.
				GL11.glPushAttrib(GL11.GL_LINE_BIT);
				
				GL11.glLineWidth(3f);
				IParametric3D seekCurve = agent.getSeekCurve();
				if (seekCurve instanceof LineSeg3D)
				{
					LineSeg3D lineSeg3D = (LineSeg3D)seekCurve;
					lineTo(lineSeg3D.p1, lineSeg3D.p2);										
				}
				else
				{	
					// Any curve other than a line segment is drawn as 15 chords, sampled at
					// parameters i/15 from 0 to 1.
					int n = 15;
					for (int i=0; i < n; i++)
					{
						Point3d pt = seekCurve.get((double) i / n);
						Point3d pt1 = seekCurve.get((double) (i+1) / n);					
						
						Vector3d vecDir = Util3D.vector(pt, pt1);
						
						RendOccAgent.lineSeg(pt, vecDir);
					} 					
				}
				
				GL11.glPushMatrix();

					GL11.glTranslated(dbgP3D.x, dbgP3D.y, dbgP3D.z + .05);
				
				GL11.glPopMatrix();
				GL11.glPopAttrib();
			}
			
			// The best direction is drawn 3 pixels wide in whatever colour was last set, then
			// every non-null direction is drawn 1 pixel wide in blue, each ray starting at the
			// agent's position.
			Serializable serObj = kb.getProps().getDbgObj(agent.getOcc(), "NAVMESH_DIR");
			if (serObj != null)
			{              
				GL11.glLineWidth(3f);
				
				NavigateMeshData navDir = (NavigateMeshData)serObj;
				int iBest = navDir.getBestDirIndex();
				// The emptiness check guards get(iBest), and a null best direction skips only the
				// thick ray.
				if (!navDir.getData().isEmpty() && navDir.getData().get(iBest).dir != null)
				{										
					Vector3d dirNav = navDir.getData().get(iBest).dir;  										
					RendOccAgent.lineSeg( agent.getPos(), dirNav );							
				}
				
				GL11.glLineWidth(1f);
				GL11.glColor3d(0.0f, 0.0f, 1.0f);
				for (NavigateMeshData.DirData dirData : navDir.getData())
				{
					if (dirData.dir != null)
					{
						RendOccAgent.lineSeg( agent.getPos(), dirData.dir );							
					}
				}
			}
		}
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, VehicleAgent agent) throws Exception {
        // Nothing is drawn when the props report isNull or when every OCC_FILTER entry is being
        // filtered.
        if (kb.getProps().isNull() || view.getFilters().isFilteringAllOf(RendOccAgent.OCC_FILTER.class))
        {
            return;
        }
		synchronized (agent.getOcc()) {			
			
			// zOffs is the prism height, and the facing line is raised by the same amount.
			double zOffs = 1;
			
			// the faces are quad faces, made of 2 sequential polypt vertex
			// the # of polyv must == #quad faces * 2
			Point3d polyPts[] = new Point3d[agent.getPoints().length * 2];
			for (int i=0; i < agent.getPoints().length; i++)
			{
				polyPts[i] = agent.getPoints()[i];       
			}
			for (int i=0; i < agent.getPoints().length; i++)
			{
				Point3d pt = agent.getPoints()[i];
				polyPts[i + agent.getPoints().length] = new Point3d(pt.x, pt.y, pt.z + zOffs);
			}
			
			Color col = RendOccAgent.toColor(agent.getOcc().visColor);

			// Priority falls into bands 0.5 wide from 0 to 2.5, so 1.2 gives yellow; a negative
			// value, 2.5 or more, or NaN fails every band and gives black.
			if (!view.getFilters().isFilteringAllOf(RendOccAgent.COLOR_PRIORITY_FILTER.class))
			{
				double pri = agent.getPriority(kb);

				if (pri >= 0 && pri < 0.5){ 		//blue
				    col = Color.BLUE;
				}
				else if (pri >= 0.5 && pri < 1)		//green
				{
				    col = Color.GREEN;
				}
				else if (pri >= 1 && pri < 1.5)		//yellow
				{
				    col = Color.YELLOW;
				}
				else if (pri >= 1.5 && pri < 2.0)  //orange
				{
				    col = Color.ORANGE;
				}
				else if (pri >= 2 && pri < 2.5)    //red
				{
				    col = Color.RED;
				}
				else 							//black for out-of-range priority
				{
				    col = Color.BLACK;
				}
			}		
			
			// Eight entries mean a four-point footprint, which is built as a Box3d; any other
			// count goes to the general quad renderer.
			if (polyPts.length==8)
			{
				Box3d box = new Box3d(polyPts);		        
				renderBox(box, agent, col , zOffs);
			}
			else
			{
				renderShape(polyPts, agent, col, zOffs);
			}
		}			
	}

    private void renderShape(Point3d[] polyPts, VehicleAgent agent, Color col, double zOffs) 
    {
    	assert( (polyPts.length % 2)==0 );
    	
    	// Side quad i joins bottom i, the next bottom point (wrapping), the top point above it and
    	// top i; with 3 footprint points, quad 2 uses entries 2, 0, 3 and 5.
    	Point3d[][] quads = new Point3d[ polyPts.length / 2][4];
    	for (int i=0; i < polyPts.length/2; i++)
    	{
    		quads[i][0] = polyPts[i];
    		quads[i][1] = polyPts[ (i + 1) % (polyPts.length/2) ];
    		
    		quads[i][2] = polyPts[ (i+1) % (polyPts.length/2) + (polyPts.length/2) ];
    		quads[i][3] = polyPts[ i + (polyPts.length/2) ];    		
    	}
    	if (!SEE_THROUGH_AGENTS && !agent.isSelected())
    	{
    		// draw the polys    	
    		GL11.glBegin(GL11.GL_QUADS);
    		
    			int r = col.getRed();
    			int g = col.getGreen();
    			int b = col.getBlue();    	    
    			// For the exact colour 102,102,255 the red channel is set to 0 before the fill
    			// colour is applied.
    			if (r==102 && g==102 && b==255){
    			    r=0;
    			}    				    		
                GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
    													
        		for (Point3d[] quad : quads)
        		{
        			for (int v=0; v < 4; v++)
        			{        				
        				Point3d pt = quad[v];
        				GL11.glVertex3d(pt.x, pt.y, pt.z);        		    	            	
        			}        			
        		}
    		
    		GL11.glEnd();
    		
    		// draw the caps
    		GL11.glBegin(GL11.GL_POLYGON);
	    		// The bottom cap uses the first half of polyPts in footprint order.
	    		for (int i=0; i < polyPts.length / 2; i++)
	    		{  
	    			Point3d pt = polyPts[i];
					GL11.glVertex3d(pt.x, pt.y, pt.z);	        		    	            	
	    		}
    		GL11.glEnd();  
    		GL11.glBegin(GL11.GL_POLYGON);
	    		// The top cap uses the second half, the raised points, in the same order.
	    		for (int i=polyPts.length / 2; i < polyPts.length; i++)
	    		{  
	    			Point3d pt = polyPts[i];
					GL11.glVertex3d(pt.x, pt.y, pt.z);	        		    	            				       
	    		}
    		GL11.glEnd();    		   	
    	}
    	
    	// Every side quad is outlined in black whatever the selection state, so a selected agent
    	// appears as a wireframe.
    	GL11.glColor3d(0,0,0);    	
		
		for (Point3d[] quad : quads)
		{
			for (int v=0; v < 4; v++)
			{ 
				Point3d pt0 = quad[v];
				
				int i1 = (v+1) % 4;
				
				Point3d pt1 = quad[i1]; 
				lineTo(pt0, pt1);
			}			
		}
		
		// draw the orientation to face vector!
		Point3d agentPos = new Point3d( agent.getPos() );
		// The facing line starts at the agent's position raised to the prism top.
		agentPos.z += zOffs;
		
		Point3d dirFacingPos = new Point3d( agentPos );
		double length = agent.getBody().getLength();

		Vector3d dirFacing = new Vector3d( agent.getDirFacing() );
		dirFacing.normalize();
		dirFacing.scale( length / 2 );
		
		dirFacingPos.add(dirFacing);
		// Resetting z keeps the facing line level even when the facing vector has a vertical part.
		dirFacingPos.z = agentPos.z;
		
		lineTo(agentPos, dirFacingPos);
    }
	
	@Override
	public AABox getBounds(VehicleAgent agent) 
	{
		return agent.getCurrentBoundingBox();
	}

    /**
     * Does the same as renderShape, but the faces come from Box3d.getFaces and no separate caps
     * are drawn.
     */
    private void renderBox(Box3d box3d, VehicleAgent agent, Color col , double zOffs) 
    {
    	if (!SEE_THROUGH_AGENTS && !agent.isSelected())
    	{
    		// draw the polys
    		GL11.glBegin(GL11.GL_QUADS);
    		
    			int r = col.getRed();
    			int g = col.getGreen();
    			int b = col.getBlue();    	    
    			if (r==102 && g==102 && b==255){
    			    r=0;
    			}    				    		
                GL11.glColor3d(r / 255.0, g / 255.0, b / 255.0);
    			
        		for (Point3d[] quad : box3d.getFaces())
        		{
        			for (int v=0; v < 4; v++)
        			{        				
        				Point3d pt = quad[v];
        				GL11.glVertex3d(pt.x, pt.y, pt.z);        		    	            	
        			}        			
        		}
    		
    		GL11.glEnd();
    	}
    	
    	GL11.glColor3d(0,0,0);
		for (Point3d[] face : box3d.getFaces())
		{
			for (int v=0; v < 4; v++)
			{ 
				Point3d pt0 = face[v];
				
				int i1 = (v+1) % 4;
				
				Point3d pt1 = face[i1]; 
				lineTo(pt0, pt1);
			}			
		}
				
		// draw the orientation to face vector!
		Point3d agentPos = new Point3d( agent.getPos() );
		agentPos.z += zOffs;
		
		Point3d dirFacingPos = new Point3d( agentPos );
		double length = agent.getBody().getLength();

		Vector3d dirFacing = new Vector3d( agent.getDirFacing() );
		dirFacing.normalize();
		dirFacing.scale( length / 2 );
		
		dirFacingPos.add(dirFacing);
		dirFacingPos.z = agentPos.z;
		
		lineTo(agentPos, dirFacingPos);
    }

    /**
     * Each call opens and closes its own GL_LINES block, so it must be called outside any other
     * glBegin/glEnd pair, which every caller here respects.
     */
    private void lineTo(Point3d pt0, Point3d pt1) 
	{
    	double dZOffs = 0.01;             // lift lines slightly above the surfaces

		GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex3d(pt0.x, pt0.y, pt0.z + dZOffs);
			GL11.glVertex3d(pt1.x, pt1.y, pt1.z + dZOffs);
		GL11.glEnd();	
    }

}
