import java.applet.AppletContext;
import java.awt.Event;
import java.util.Enumeration;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

/**
 * The <code>examine</code> class implements a Java applet
 * that listens to AWT events, rotates the examined node
 * and moves the active viewpoint towards or away from it
 * according to a mouse press + drag or the arrow keys.
 * <BR>
 * The applet parameters set the rotation rate, the move scale (in percent),
 * the minimum and maximum distance to the examined node and a flag
 * that forces translate mode.
 */
public
class examine extends java.applet.Applet implements Runnable, EventObserver {

    /** X3d Browser */
    private Browser browser;
    
    /** position of the examined node */
    private float position[] = new float[3];
    private Field positionField;
    
    /** axis-angle orientation of the examined node */
    private float orientation[] = new float[4];
    private Field orientationField;
    
    /** distance used to turn a drag into a rotation angle */
    private float radius;
    
    // orientation of the examined node as a matrix
    private float  orientMatrix[];
    
    /** viewpoint orientation as a matrix, and its inverse */
    private float baseRotation[], baseRotationInverse[];
    
    /** AWT drag state and transformation */
    private int dx,dy, lastDx, lastDy;
    
    /** drag matrix : the orientation matrix that modify baseRotation */
    private float dragMatrix[];
    private boolean dragging;
    
    /** resulting orientation matrix */    
    private float deltaMatrix[];
    
    // some workspace matrices for computation
    private float withDrag[],
            combined[];
	
	/*
	 * the delta from the view over the examined node (used for move)
	 */
	private float [] delta;
	
	/** maximum distance between the viewpoint and the examined node */
   	private int maxDistance;
	
	/** minimum distance between the viewpoint and the examined node */
	private int minDistance;
    
    /** active viewpoint node, its position and orientation fields and values */
    private float viewPosition[] = new float[3];
    private float viewOrientation[] = new float[3];
    private Field viewPositionField;
    private Field viewOrientationField;
    private Node viewNode;
    
    /** reference to the examined node */
    private Node targetNode;
    
    private boolean forceTranslate;
    
    /** mouse move management */
    private int lastMouseX, lastMouseY;
        
    private float   newPosition [] = new float [3];
/**
 * the rate of forward/backward scale
 */
	private float moveScale;

/**
 * polling thread
 */
 	private Thread thread;
	private float rate;
	private boolean ready;
	private boolean ctrlDown;

/**
 * compute the orientation matrix from a given axis, angle orientation
 */
	private void axisAngleToMatrix(float x,
								   float y,
								   float z,
								   float theta,
								   float[] matrix) {
		float length = (float)Math.sqrt(x*x + y*y + z*z);
		if (length < 1e-8) {
			matrix[0] = 1;
			matrix[1] = 0;
			matrix[2] = 0;
			matrix[3] = 0;
			matrix[4] = 1;
			matrix[5] = 0;
			matrix[6] = 0;
			matrix[7] = 0;
			matrix[8] = 1;
		} else {
			float oolength = 1.0f/length;
			float nx = x * oolength;
			float ny = y * oolength;
			float nz = z * oolength;
			float s = (float)Math.sin(-theta);
			float c = (float)Math.cos(-theta);
			float omc = 1.0f - c;
			float nxz = nx*nz;
			float nxy = nx*ny;
			float nyz = ny*nz;
			
			matrix[0] = omc*nx*nx + c;
			matrix[1] = omc*nxy - s*nz;
			matrix[2] = omc*nxz + s*ny;
			
			matrix[3] = omc*nxy + s*nz;
			matrix[4] = omc*ny*ny + c;
			matrix[5] = omc*nyz - s*nx;
			
			matrix[6] = omc*nxz - s*ny;
			matrix[7] = omc*nyz + s*nx;
			matrix[8] = omc*nz*nz + c;
		}
	}
    
/**
 * optimized matrix multiply
 * @param matrix1 a 3x4 float matrix
 * @param matrix2 another 3x4 float matrix
 * @param dest an output buffer
 */
	private final void multiply(float[] matrix1,
								float[] matrix2, float[] dest) {

		float n00 = matrix1[0]*matrix2[0] + matrix1[1]*matrix2[3] + matrix1[2]*matrix2[6];
		float n01 = matrix1[0]*matrix2[1] + matrix1[1]*matrix2[4] + matrix1[2]*matrix2[7];
		float n02 = matrix1[0]*matrix2[2] + matrix1[1]*matrix2[5] + matrix1[2]*matrix2[8];
		float n10 = matrix1[3]*matrix2[0] + matrix1[4]*matrix2[3] + matrix1[5]*matrix2[6];
		float n11 = matrix1[3]*matrix2[1] + matrix1[4]*matrix2[4] + matrix1[5]*matrix2[7];
		float n12 = matrix1[3]*matrix2[2] + matrix1[4]*matrix2[5] + matrix1[5]*matrix2[8];
		float n20 = matrix1[6]*matrix2[0] + matrix1[7]*matrix2[3] + matrix1[8]*matrix2[6];
		float n21 = matrix1[6]*matrix2[1] + matrix1[7]*matrix2[4] + matrix1[8]*matrix2[7];
		float n22 = matrix1[6]*matrix2[2] + matrix1[7]*matrix2[5] + matrix1[8]*matrix2[8];
		float n03 = matrix1[9]*matrix2[0] + matrix1[10]*matrix2[3] + matrix1[11]*matrix2[6] + matrix2[9];
		float n13 = matrix1[9]*matrix2[1] + matrix1[10]*matrix2[4] + matrix1[11]*matrix2[7] + matrix2[10];
		float n23 = matrix1[9]*matrix2[2] + matrix1[10]*matrix2[5] + matrix1[11]*matrix2[8] + matrix2[11];
		
		dest[0] = n00; dest[1] = n01; dest[2] = n02;
		dest[3] = n10; dest[4] = n11; dest[5] = n12;
		dest[6] = n20; dest[7] = n21; dest[8] = n22;
		dest[9] = n03; dest[10] = n13; dest[11] = n23;
	}
    
/**
 * decodes an obfuscated string
 * @param param String to decode
 * @return String decoded
 */
private static String decode(String param) {
	char [] cparam = param.toCharArray();
	char [] ccode  = "".toCharArray();
	int paramLen = cparam.length;
	int codeLen  = ccode.length;

	for (int i=0;i<paramLen;i++){
		int paramChar = cparam[i];
		int codeChar  = ccode[ i % codeLen];
		paramChar -= codeChar;
		if (paramChar <= 0) paramChar +=127;
		cparam[i] = (char)paramChar;
	}
	return new String (cparam);
}
    
/**
 * get the X3d browser 
 */
public synchronized boolean connectX3d() {
System.out.println (decode(""));
	try {
		AppletContext ac = this.getAppletContext();
		Enumeration e = ac.getApplets ();

		if (e != null) {
			while(e.hasMoreElements()){
				try {
					Browser v = (Browser) e.nextElement();

					if (decode("")!=null){
						System.out.println (new StringBuffer (decode(""))
							.append((String)v.getProperty(decode(""))).toString());
						browser = v;
						
						return true;
					}
				} catch (Exception ee){
				}
			}
		}
	} catch (Exception e){
		System.out.println (e.toString ());
		browser = null;
	}
	return false;
}
    
    public void destroy()
    {
        if (browser != null) {
            browser.removeAWTObserver (this);
            browser.removeBrowserObserver (this );
        }

        browser = null;
        
        super.destroy();
    }
    
    /**
     * Applet() constructor
     */
    public examine()
    {
        baseRotation = new float[12];
        baseRotationInverse = new float[12];
        dragMatrix = new float[12];
		delta      = new float[3];
		ready      = false;
        combined = new float[12];
        withDrag = new float[12];
        deltaMatrix = new float[12];
        orientMatrix = new float[12];
        forceTranslate = false;
        ctrlDown       = false;
        dragging   = false;
        moveScale  = 1.0f;
        rate       = 1.0f;
        minDistance = 4;
        maxDistance = 10;
        radius = 100.0f;
    }
  /** 
   * find all needed X3D nodes
   * 
   * @return true is success
   */
  private boolean findNodes () {
  	if (browser != null) {
        	try{
            	targetNode = browser.getNode (decode(""));		
        	}catch (java.lang.IllegalArgumentException e){
            	Node world[] = browser.getWorld();
			
            	if (world == null) return false;
            	for (int i=0;i<world.length;i++){
                	if (world[i].getType().equals(decode(""))){ 
                    	targetNode = world [i];
                    	break;
                	}
            	}
            	if (targetNode == null) {
                	System.out.println (decode(""));
                	stop();
            	}
        	}
        	try{
				positionField    = targetNode.getField (decode(""));
				orientationField = targetNode.getField (decode(""));
				position    = positionField.getValueFloatArray(0, -1);
				orientation = orientationField.getValueFloatArray(0, -1);
		}
	catch (Exception e){ 
		return false;
  	}
  	
  	System.out.println(decode(""));
  	
    // Add the event observer at the end of the initialisation
	if (!fetchViewpoint())
		return false;
        browser.addAWTObserver (this);
        browser.addBrowserObserver (this);
        return true;
  	}
  	return false;
  }
  
  /**
   * Init the applet - read the applet parameters
   */
	public void init()
	{
		// rotation rate
		if (getParameter(decode("")) != null)
		 {
		 	// the drag radius is derived from the rate
			rate = (new Float(getParameter(decode(""))).floatValue() );
			radius = (1/rate)*1000.0f;
		 }
		/* move scale, in percent */
		if (getParameter(decode("")) != null)
		 {
			moveScale = (new Float(getParameter(decode(""))).floatValue()/100.0f);
		 }
		
		/* minimum distance */
		if (getParameter(decode("")) != null)
		 {
			minDistance = (new Integer(getParameter(decode(""))).intValue() );
		 }
		 
		/* maximum distance */
		if (getParameter(decode("")) != null) {
			maxDistance = (new Integer(getParameter(decode(""))).intValue() );
		}
		
		/* flag forcing translate mode */
		String s = getParameter(decode(""));
		if (s != null) {
			if (s.toLowerCase().equals("")) {
				forceTranslate = true;
			}
		}
	}

  /**
   * fetch the active viewpoint
   * and its position/orientation fields
   */
    private boolean fetchViewpoint () {
		try{
			viewNode = (Node) browser.getProperty (decode(""));
			viewPositionField = viewNode.getField (decode(""));
			viewOrientationField = viewNode.getField (decode(""));
			viewPosition = viewPositionField.getValueFloatArray(0,-1);
			for (int i=0; i<3; i++) {
				delta[i] = position[i] - viewPosition[i];
			}
			viewOrientation = viewOrientationField.getValueFloatArray(0,-1);
			axisAngleToMatrix(viewOrientation[0],
						  viewOrientation[1],
						  viewOrientation[2],
						  -viewOrientation[3],
						  baseRotation);
			invert(baseRotation,baseRotationInverse);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
    
    /** Browser event */
    public boolean onEvent(int id, Object o1, Object o2) {
        switch (id) {
            case 5:
                ready = false;
                browser = null;
                break;
            case 7:
                if (dragging)
                    updateView();
                break;
        }
        return false;
    }
    
    /** AWT events */
    public boolean onEvent(Event event) {
	    switch(event.id) {
            case Event.KEY_ACTION:
                dragging = true;
                // Arrows keys keymapping
                switch (event.key) {
                    case Event.UP:
                        dy=-10;
                        break;
                    case Event.DOWN:
                        dy=10;
                        break;
                    case Event.LEFT:
                        dx=10;
                        break;
                    case Event.RIGHT:
                        dx=-10;
                        break;
                }
		        updateView();
                break;
            case Event.KEY_ACTION_RELEASE:
                dragging = false;
                dx=dy=0;
                break;
            case Event.MOUSE_DOWN:
	            dragging = true;
                lastMouseX = event.x;
                lastMouseY = event.y;
                break;
            case Event.MOUSE_UP:
	            dragging = false;
                dx = dy = 0;
                break;
            case Event.MOUSE_DRAG:
                // Change dx,dy according to mouse drag
                dx += lastMouseX - event.x;
                dy += event.y - lastMouseY;
                lastMouseX = event.x;
                lastMouseY = event.y;
		        updateView();
                break;
        }
        ctrlDown = event.controlDown();
        return false;
    }
    
    private void dragToRotation(int dx, int dy, float[] xform) {
        
        // x,y contribution to rotation about x and y axes 
        float xy = (float) Math.sqrt(dx*dx + dy*dy);
        // hypotenuse from origin to user -- used for sin/cos of angles
        float hyp = (float) Math.sqrt(radius*radius + xy*xy);
        float cx = radius / hyp;        // cosine of angle off of positive z axis
        float sx = xy/hyp;          // sine 
        
        // rotation about the axis perpendicular to the drag direction

        xform[0] = cx+dy/xy*(dy/xy)*(1-cx);
        xform[1] = -1*(dx/xy)*(dy/xy)*(1-cx);
        xform[2] = (dx/xy)*sx;
        
        xform[3] = -1*(dx/xy)*(dy/xy)*(1-cx);
        xform[4] = cx+(dx/xy)*(dx/xy)*(1-cx);
        xform[5] =  (dy/xy)*sx;
        
        xform[6] = -1*(dx/xy)*sx;
        xform[7] = -1*(dy/xy)*sx;
        xform[8] = cx;
    }
    
    /** Thread */
    
    public void run() {
    	while (thread != null) {
    		if (browser == null)
    			connectX3d ();
		    try {
			    Thread.sleep(30);
		    } catch (InterruptedException e) {
            	System.out.println(e.toString());
           	    stop ();
		    }
		    // lazy way to set up links...
		    if (!ready && browser != null)
		    	ready = findNodes ();
            if (dragging)
                updateView();
    	}
    }
    
    /**
     * Start the thread
     */
    public void start() {
    	if (thread == null) {
    		thread = new Thread(this);
    		thread.setPriority(Thread.MAX_PRIORITY);
    		thread.start();
    	}
    }
    
    /**
     * Stop the applet
     */
    public void stop() {
        if (thread != null) {
	        thread.stop();
	        thread  = null;
  	        ready = false;
        }
    }
    
/**
 * cheap matrix copy/inverse; does _no_ checking; be careful
 * @param matrix1 a 3x4 float matrix
 * @param dest the invert output matrix
 */

    private final void invert(float[ ] matrix1, float[] dest) {
		
		float m00 = matrix1[0]; float m01 = matrix1[1]; float m02 = matrix1[2];
		float m10 = matrix1[3]; float m11 = matrix1[4]; float m12 = matrix1[5];
		float m20 = matrix1[6]; float m21 = matrix1[7]; float m22 = matrix1[8];
		float m03 = matrix1[9]; float m13 = matrix1[10]; float m23 = matrix1[11];
		
		dest[0] = m00;  dest[1] = m10;  dest[2] = m20;
		dest[3] = m01;  dest[4] = m11;  dest[5] = m21;
		dest[6] = m02;  dest[7] = m12;  dest[8] = m22;
		dest[9] = -m03; dest[10] = -m13; dest[11] = -m23;
	}
  
    /** Update the viewpoint position and the examined node orientation according to the drag */
    private synchronized void updateView() {
        if (!ready)
            return;
        float distance;
        
        // Check if we have a new viewpoint
        if (!viewNode.getName().equals(((Node) browser.getProperty (decode(""))).getName())) {
            fetchViewpoint();
        }
        
        if ((dx == 0) && (dy == 0)) {
	        return;
        }
    
		// ctrl key is down or translate mode is forced, we simulate a translation "move"
        if (ctrlDown || forceTranslate) {
	        viewPosition = viewPositionField.getValueFloatArray(0, -1);
	        distance = dy*moveScale;
	        newPosition[0] = viewPosition[0] - delta[0]*distance;
	        newPosition[1] = viewPosition[1] - delta[1]*distance;
	        newPosition[2] = viewPosition[2] - delta[2]*distance;
	        
	        distance = (float) Math.sqrt((position[0]-newPosition[0])*(position[0]-newPosition[0])+
                (position[1]-newPosition[1])*(position[1]-newPosition[1])+
		(position[2]-newPosition[2])*(position[2]-newPosition[2]));
		if (distance > minDistance) {
			if ( distance < maxDistance)
		        	viewPositionField.setValueFloatArray (0, -1, newPosition);
		}
		dy = 0;
        }
        
        if ((dx == 0) && (dy == 0))
            return;
        orientation = orientationField.getValueFloatArray(0, -1);
        axisAngleToMatrix(orientation[0],
                orientation[1],
                orientation[2],
                orientation[3],
                orientMatrix
                );
        if ((lastDx != dx) || (lastDy != dy))
            dragToRotation(dx,dy,dragMatrix);
        
        lastDx = dx;
        lastDy = dy;
        // combined = orientMatrix * baseRotation
        multiply(orientMatrix,baseRotation,combined);
        // withDrag = combined * dragMatrix
        multiply(combined,dragMatrix,withDrag);
        // deltaMatrix = withDrag * baseRotationInverse
        multiply(withDrag,baseRotationInverse,deltaMatrix);
        // Convert a rotation matrix to an axis + angle
        float angle = (float) Math.acos((deltaMatrix[0]+deltaMatrix[4]+deltaMatrix[8] - 1.0f) / 2.0);
        float s = 2.0f * (float) Math.sin(angle);
	// skip degenerate angles where the axis cannot be computed
	if (s != 0) {
            orientation[0] = (deltaMatrix[5]-deltaMatrix[7])/s;
            orientation[1] = (deltaMatrix[6]-deltaMatrix[2])/s;
            orientation[2] = (deltaMatrix[1]-deltaMatrix[3])/s;
            orientation[3] = angle;
            orientationField.setValueFloatArray (0, -1, orientation);
	}
    }
}
