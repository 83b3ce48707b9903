/*
 * Defines an abstract base for drawable graph elements, built on a top-left point and a size from
 * which a bottom-right corner and a centre are derived. Shapes paint through the draw and redraw
 * template steps, which subclasses fill in through empty hooks. Colours come from a Properties map
 * of hex strings and are also copied onto an optional display shape. Highlight and click overlays
 * are built lazily as enlarged Rectangle shapes. When the changed flag is set, redraw recomputes
 * derived geometry before painting and clears the flag afterwards; java.awt.Shape support covers
 * bounds and point containment only.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.PropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.SimplePropertyObject;

public abstract class GShape implements Shape, GVisualisable, Serializable{

    private static final long serialVersionUID = 389278167000012002L;
    /**
     * Shared by every instance; getAutoID increments it before returning, so the first id handed
     * out is 1.
     */
    protected static long AUTO_COUNT = 0;
    /**
     * brPoint is derived by update as tlPoint plus bound, and lblPoint is reused and moved in
     * place by getLabelPoint rather than reallocated.
     */
    protected Point tlPoint, brPoint,lblPoint;
    /**
     * Cached by getDefaultBound on its first call from the MaxWidth and MaxHeight properties and
     * never recomputed afterwards.
     */
    protected Dimension defBound;
    protected String name;
    protected String label;
    protected ColorProperty color;
    protected Icon icon;
    protected Object data;
    protected boolean enabled;
    protected Dimension bound;
    protected Properties props;
    protected boolean visible = true; //whether to draw it or not
    protected boolean visibleOnHighlighted = false;
    protected boolean selectable = true;
    protected boolean highlighted = false;
    protected boolean onClick = false;
    protected boolean altDrawing = false;
    /**
     * When set by refresh, redraw takes the clear-then-draw path instead of the incremental
     * redrawBefore/Main/After path.
     */
    protected boolean refresh = false;
    protected String type;
    protected boolean movable = true;
    /**
     * Consulted only by redraw's incremental path, and only while altDrawing is true;
     * setIsAltDrawing(false) drops it.
     */
    protected GShape altDrawer;
    /**
     * Read and written only through the synchronized accessors, so it is guarded by this shape's
     * monitor while the other flags are not.
     */
    protected boolean changed = false;
    /**
     * Cached centre, moved in place by updateCenter so holders of the returned Point see later
     * moves.
     */
    protected java.awt.Point centrePoint;
    /**
     * Both prefixes are prepended to getID to name the overlay rectangles built by drawControl and
     * drawHighlighted.
     */
    protected final static String PREFIX_CTRL = "Ctrl_";
    protected final static String PREFIX_HIL = "Highlighted_";

    /**
     * Prepended to hex colour property values so Color.decode reads them as hexadecimal rather
     * than decimal.
     */
    protected final static String ZEROX="0x";
    
    /**
     * Assigned once by getID and kept for the life of the shape.
     */
    protected String id;

    protected GShape displayShape; //optional graphics object for displaying ID
    protected String displayScript;// optional script for displaying ID
    protected GShape hshape; // shape associated with itself when the shape as a whole is highlighted
    protected GShape cshape;// shape associated with itself when user clicks on the current shape

    private Collection propertyObjects;
    
    /**
     * Stored and returned as given; nothing here reads it.
     */
    protected Object handler;
    
    /**
     * Leaves color, points and bound null; the setColorProperty methods create a ColorProperty on
     * demand when color is still null.
     */
    protected GShape() {
    }

    protected GShape(String label) {
        this(label, null, null, null, true, null, null);
    }
    
    /**
     * Not guarded by a lock, and the counter is static, so ids come from one sequence across all
     * shape types.
     */
    public static long getAutoID(){
    	AUTO_COUNT++;
		return AUTO_COUNT;
    }

    /**
     * The Point and Dimension are stored by reference, not copied, so later setTLPoint or
     * setBound(w, h) calls move or resize the caller's objects too.
     */
    protected GShape(String label, ColorProperty color, Icon icon, Object data, boolean enabled, Point tlPoint, Dimension bound) {
        this.label = label;
        if (color == null) {
            this.color = new ColorProperty(null, new Color(ColorProperty.GRAY_COLOR), null);
        } else {
            this.color = color;
        }
        this.icon = icon;
        this.data = data;
        this.enabled = enabled;
        this.tlPoint = tlPoint;
        setBound(bound);
    }

    /**
     * setProperties runs after the colour is chosen, so any FillColor, ForeColor or StrokeColor
     * present in props overrides the matching part of the colour argument or the gray default.
     */
    protected GShape(String label, ColorProperty color, Icon icon, Object data, boolean enabled, Point tlPoint, Dimension bound, Properties props) {
        this.label = label;
        if (color == null) {
            this.color = new ColorProperty(null, new Color(ColorProperty.GRAY_COLOR), null);
        } else {
            this.color = color;
        }
        this.icon = icon;
        this.data = data;
        this.enabled = enabled;
        if (tlPoint != null) {
            this.tlPoint = tlPoint;
        }
        setProperties(props);
        setBound(bound);
    }

    protected GShape(String label, ColorProperty color, Point tlPoint, Dimension bound) {
        this(label, color, null, null, true, tlPoint, bound);
    }

    protected GShape(String label, Point tlPoint, ColorProperty color, Properties props) {
        this(label, color, null, null, true, tlPoint, null, props);
    }

    public GShape(String label, Point tlPoint, Dimension bound, Properties props) {
        this(label, null, null, null, true, tlPoint, bound, props);
    }

    /**
     * displayShape is assigned after the delegated constructor has already applied property
     * colours, so those colours are not mirrored onto it at construction.
     */
    public GShape(String label, Object data, Properties props, GShape displayShape) {
        this(label, null, null, data, true, null, null, props);
        this.displayShape = displayShape;
    }

    public GShape(String label, ColorProperty color, Object data, Properties props, String displayScript) {
        this(label, color, null, data, true, null, null, props);
        this.displayScript = displayScript;
    }

    public GShape(String label, Object data, Properties props, String displayScript) {
        this(label, null, null, data, true, null, null, props);
        this.displayScript = displayScript;
    }

    /**
     * getDeclaredMethod finds only a static newDrawerInstance declared by shapeClass itself, not
     * one inherited from a superclass; any reflection or invocation failure is rethrown as
     * InconsistentException with the cause attached.
     */
    public static GShape getDrawerInstance(Class shapeClass) {
        try{
            Method m=shapeClass.getDeclaredMethod("newDrawerInstance", null);
            GShape dshape=(GShape)m.invoke(null, null);
            return dshape;
        }catch(Exception ex){
            throw new InconsistentException("Could not create a drawer instance for class "+shapeClass, ex);
        }
    }

    /**
     * Subclasses that can serve as drawers declare their own static version; calling this one
     * always throws.
     */
    protected static GShape newDrawerInstance(){
        throw new NotImplementedException("not implemented by GShape");
    }

    public GShape getIDShape() {
        return displayShape;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setHandlerObject(Object handler){
        this.handler=handler;
    }

    public Object getHandlerObject(){
        return handler;
    }

    public ColorProperty getColor() {
        return color;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIsSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setIsMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isMovable() {
        return movable;
    }

    /**
     * Defaults to true when there are no properties or no Mutable.Color key; Boolean.parseBoolean
     * treats anything other than "true" in any case as false.
     */
    public boolean isMutableColor(){
        boolean res=true;
        if(props!=null){
            String ms=props.getProperty("Mutable.Color");
            if(ms!=null){
                res=Boolean.parseBoolean(ms);
            }
        }
        return res;
    }

    /**
     * Writes into the Properties object passed in earlier, so whoever holds that object sees the
     * change; props must have been set before this is called.
     */
    public void setProperty(String propName, String propVal){
        props.setProperty(propName, propVal);
    }
    public String getProperty(String propName){
        if(props!=null)
            return props.getProperty(propName);
        return null;
    }

    public String getProperty(String propName, String defValue){
        if(props!=null)
            return props.getProperty(propName, defValue);
        return defValue;
    }
    public java.awt.Point getPoint(){
        return tlPoint;
    }

    /**
     * Computes the corner on first request; it stays null while tlPoint or bound is missing.
     */
    public java.awt.Point getBrPoint(){
        if(brPoint==null)
            update();
        return brPoint;
    }

    /**
     * Example: top-left (10,20) with bound 30x40 gives bottom-right (40,60) and centre (25,40).
     * Nothing is recomputed unless both point and size are known, and the existing brPoint is
     * moved in place so earlier holders follow it.
     */
    protected void update(){
        Dimension bound=getBound();
        if(tlPoint!=null&&bound!=null){
            if(brPoint!=null){
                brPoint.setLocation(tlPoint.getX()+bound.getWidth(),tlPoint.getY()+bound.getHeight());
            }else{
                brPoint=new java.awt.Point((int)(tlPoint.getX()+bound.getWidth()),(int)(tlPoint.getY()+bound.getHeight()));
            }
            updateCenter();
            // Keeps the display shape anchored at this shape's top-left corner.
            if(displayShape!=null)
                displayShape.setTLPoint(tlPoint);
            updateHighlighted();// updates the highlighted shapes associated with the current one
            updateControl();// updates the control shapes associated with the current one
        }
    }

    /**
     * Empty hook that subclasses override to reposition their highlight overlays after a move.
     */
    protected void updateHighlighted(){
        // do nothing
    }
    
    /**
     * Empty hook that subclasses override to reposition their control overlays after a move.
     */
    protected void updateControl(){
        // do nothing
    }
    
    public Dimension getBound(){
        return bound;
    }

    /**
     * The Graphics argument is not used; both MaxWidth and MaxHeight must be present and numeric,
     * and fractions are truncated, so "120.7" becomes 120.
     */
    public Dimension getDefaultBound(Graphics g){
        if(defBound==null){
        double w=Double.parseDouble(props.getProperty("MaxWidth"));
        double h=Double.parseDouble(props.getProperty("MaxHeight"));
        defBound=new Dimension((int)w,(int)h);
        }
        return defBound;
    }

    /**
     * A first call creates the point with truncation while later calls go through
     * Point.setLocation, which rounds, so x = 10.7 gives 10 the first time and 11 afterwards.
     */
    public void setTLPoint(double x,double y){
        if(tlPoint==null){
            tlPoint=new java.awt.Point((int)x,(int)y);
        }else{
            tlPoint.setLocation(x, y);
        }
        update();// update bottomright point and its associated drawer shapes
    }

    /**
     * A null point is ignored and update does not run.
     */
    public void setTLPoint(Point p){
        if(p!=null)
            setTLPoint(p.getX(), p.getY());
    }

    /**
     * Stores the reference and does not call update, so bottom-right and centre stay stale until
     * the next setTLPoint or changed redraw.
     */
    public void setBound(Dimension d){
        bound=d;
    }

    /**
     * Resizes in place when a bound exists; Dimension.setSize rounds fractions up while the
     * new-Dimension branch truncates, so 10.2 becomes 11 or 10 depending on which branch runs.
     * Like setBound(Dimension), it does not call update.
     */
    public void setBound(double w, double h){
        if(bound!=null)
            bound.setSize(w, h);
        else
            bound=new Dimension((int)w, (int)h);

    }

    @Override
    public String toString() {
        StringBuffer sb=new StringBuffer();
        sb.append(getClass().getSimpleName()).append(": ").append(getLabel());
        return sb.toString();
    }

    /**
     * A null map is stored as is and leaves the current colours untouched, because
     * setColorProperty(Properties) skips null.
     */
    public void setProperties(Properties props){
        this.props=props;
        setColorProperty(props);
    }
    
    /**
     * Null arguments leave that colour unchanged. The display shape receives new Color objects
     * built from the full ARGB value, so it gets the same colours, alpha included, without sharing
     * instances with this shape.
     */
    public void setColorProperty(Color bg, Color fg, Color bc){
        if(color==null)
            color=new ColorProperty();
        Color bgc=null, fgc=null,bcc=null;
        if(bg!=null){
            color.setBgColor(bg);
            bgc=new Color(bg.getRGB());

        }
        if(fg!=null){
            color.setFgColor(fg);
            fgc=new Color(fg.getRGB());
        }
        if(bc!=null){
            color.setBoundColor(bc);
            bcc=new Color(bc.getRGB());
        }
        if(displayShape!=null)
            displayShape.setColorProperty(bgc, fgc, bcc);
    }
    
    /**
     * With no colour yet, the given ColorProperty itself is adopted and shared; otherwise its
     * non-null parts are copied in through the three-colour setter.
     */
    protected void setColorProperty(ColorProperty cprop){
        if(color==null)
            this.color=cprop;
        else if(cprop!=null){
            setColorProperty(cprop.getBgColor(), cprop.getFgColor(), cprop.getBoundColor());
        }
    }
    
    /**
     * Values are hex digits without a prefix, so FillColor=FF0000 decodes "0xFF0000" to red; a
     * non-hex value makes Color.decode throw NumberFormatException.
     */
    protected void setColorProperty(Properties props){
        if(props!=null){
            if(color==null)
                color=new ColorProperty();
            Color bg=null, fg=null, bc=null;
            if(props.containsKey("FillColor")){
                bg=Color.decode(ZEROX+props.getProperty("FillColor"));
            }
            if(props.containsKey("ForeColor")){
                fg=Color.decode(ZEROX+props.getProperty("ForeColor"));
            }
            if(props.containsKey("StrokeColor")){
                bc=Color.decode(ZEROX+props.getProperty("StrokeColor"));
            }
            setColorProperty(bg, fg, bc);
        }
    }
    
    public Properties getProperties(){
        return props;
    }

    public Object getData(){
        return data;
    }

    /**
     * Requires the same runtime class. When both shapes have point and bound, those must match,
     * and then a null label on either side skips the label test. When geometry is missing, both
     * labels must be non-null and equal or the result stays false. Data must then both be null or
     * be equal.
     */
    public boolean equals(Object otherShape) {
        boolean equal = false;
        if (otherShape != null && otherShape instanceof GShape) {
            String myType = this.getClass().getName();
            String yourType = otherShape.getClass().getName();
            if (myType.equals(yourType)) {
                GShape os = (GShape) otherShape;
                Point myPoint = this.getPoint();
                Point yourPoint = os.getPoint();
                Object myBound = this.getBound();
                Object yourBound = os.getBound();

                boolean myLabel = false, yourLabel = false;
                //first compare points and dimentions
                boolean compareCoords = true;
                if (myPoint != null && yourPoint != null && myBound != null && yourBound != null) {
                    // Example: two shapes at (0,0) sized 10x10 pass this step; if either size
                    // differs, equal is false and labels and data are never compared.
                    equal = myPoint.equals(yourPoint) & myBound.equals(yourBound);
                } else {
                    compareCoords = false;
                }
                //then compare data and labels
                if (equal || !compareCoords) {
                    myLabel = label != null;
                    yourLabel = os.label != null;
                    if (myLabel && yourLabel) {
                        equal = label.equals(os.label);
                    }
                    if (equal) {//if both are still true
                        Object d = ((GShape) otherShape).getData();
                        boolean myData = this.data != null;
                        boolean yourData = d != null;
                        if (myData && yourData) {
                            equal = this.data.equals(d);
                        } else if (myData && !yourData || !myData && yourData) {
                            equal = false;
                        }//otherwise myData==yourData==false then do nothing

                    }
                }
            }
        }
        return equal;
    }

    /**
     * Every key of props is copied into the result whether or not it is listed in propNames, and
     * props also becomes the result's defaults table, so keys later added to props are still found
     * through lookups.
     */
    public Properties copyProperties(Properties props, String[] propNames){
        Properties newProps=new Properties(props);
        Iterator kit=props.keySet().iterator();
        while(kit.hasNext()){
            String pname=(String)kit.next();
            boolean found=false;
            for(int i=0;i<propNames.length;i++){
                if(pname.equals(propNames[i])){
                    newProps.setProperty(propNames[i]+"",props.getProperty(pname)+"");
                    found=true;
                    break;
                }
            }
            if(!found)
                newProps.setProperty(pname, props.getProperty(pname));
        }
        return newProps;
    }

    /**
     * Hashes the label, the current nanoTime and the data, with nulls becoming the text "null".
     * Two shapes with equal label and data therefore usually get different ids, and the id is
     * fixed once computed.
     */
    public String getID(){
        if(id==null){
            long ctime=System.nanoTime();
            StringBuffer sb=new StringBuffer();
            sb.append(this.getLabel()+"").append(ctime+"").append(this.getData()+"");
            id=GuiToolKit.hash(sb.toString().getBytes());
        }
        return id;
    }

    /**
     * Derived from the class and data, which equals always compares, so the hash code does not
     * change when geometry or label change.
     */
    public int hashCode(){
        int hc=getClass().getName().hashCode();
        if(data!=null)
            hc=31*hc+data.hashCode();
        return hc;
    }

    /**
     * Empty hook called by redraw before a full draw when a refresh is pending.
     */
    protected synchronized void clear(Graphics g) {
    }

    public void clear() {
    }

    /**
     * Forwards with updateOnly false to the overridable two-argument hook.
     */
    public void preDraw(Graphics g){
        preDraw(g,false);
    }

    protected void preDraw(Graphics g, boolean updateOnly){
        //do nothing
    }

    /**
     * Overlays are painted before the main body so the body lands on top of them. Unlike redraw,
     * this never calls update even when the changed flag is set; it only clears the flag.
     */
    public void draw(Graphics g){
        if(!getIsVisible())
            return;
        drawBefore(g);
        drawMain(g);
        drawAfter(g);
        if(isChanged()) setIsChanged(false);
    }

    /**
     * An overlay is painted only when its state flag is set and the overlay has already been built
     * by drawHighlighted or drawControl.
     */
    protected void drawBefore(Graphics g){
        if(isHighlighted()&&hshape!=null){
            hshape.draw(g);
        }
        if(isOnClick()&&cshape!=null){
            cshape.draw(g);
        }
    }

    protected void drawMain(Graphics g){
    }

    protected void drawAfter(Graphics g){
        // do nothing
    }

    /**
     * Does not paint: it builds the highlight rectangle once, sized around this shape, and returns
     * it; props passed on later calls are ignored and the Graphics is unused.
     */
    public GShape drawHighlighted(Graphics g, Properties props){
        if(hshape==null){
            hshape=new Rectangle(PREFIX_HIL+getID(), null, null, props);
            setUpHighlightedShape(hshape);
        }
        return hshape;
    }

    /**
     * Built once like the highlight overlay and framed the same way through setUpHighlightedShape.
     */
    public GShape drawControl(Graphics g, Properties props){
        if(cshape==null){
            cshape=new Rectangle(PREFIX_CTRL+getID(), null, null, props);
            setUpHighlightedShape(cshape);
        }
        return cshape;
    }

    /**
     * Takes effect only in redraw's incremental path, where the alternative drawer paints before
     * this shape's own redraw steps.
     */
    public void drawAlternative(GShape altDrawer){
        setIsAltDrawing(true);
        this.altDrawer=altDrawer;
    }

    /**
     * Subclasses override this to draw relative to the target shape; the base version always
     * throws.
     */
    public void drawTo(Graphics g, GShape targetShape){
        //--- implemented by subclasses --//
        throw new NotImplementedException("not implemented by GShape");
    }

    /**
     * Grows the overlay 5 pixels beyond each side. Example: top-left (10,20) with bound 30x40
     * gives an overlay at (5,15) sized 40x50; a missing point or bound leaves that part of the
     * overlay unset.
     */
    protected void setUpHighlightedShape(GShape hshape){
        int gap=5;
        Dimension b=getBound();
        java.awt.Point p=getPoint();
        if(p!=null){
            double x=p.getX();
            double y=p.getY();
            double nx=x-gap;
            double ny=y-gap;
            hshape.setTLPoint(new Point((int)nx, (int)ny));
        }
        if(b!=null){
            double w=b.getWidth();
            double h=b.getHeight();
            double nw=w+2*gap;
            double nh=h+2*gap;
            hshape.setBound(new Dimension((int)nw,(int)nh));
        }
    }

    /**
     * Falls back to the origin when there is no top-left point, paints nothing without a bound,
     * and restores the caller's colour afterwards.
     */
    protected void paintBlank(Graphics g){
        Color cc=g.getColor();
        g.setColor(Color.WHITE);
        int x=0;
        int y=0;
        if(tlPoint!=null){
            x=(int)tlPoint.getX();
            y=(int)tlPoint.getY();
        }
        if(bound!=null){
            g.fillRect(x, y, (int)bound.getWidth(), (int)bound.getHeight());
        }
        g.setColor(cc);
    }

    /**
     * Hidden shapes are skipped entirely. A pending refresh repaints through clear and draw;
     * otherwise the optional alternative drawer runs first and then the three incremental redraw
     * steps.
     */
    public void redraw(Graphics g) {
        if(!getIsVisible())
            return;
        if(isChanged()) update();// update bottom right point and other associated shapes
        if(isRefresh()){
            clear(g);
            draw(g);
        } else{
            if(isAltDrawing()&&altDrawer!=null){
                altDrawer.drawTo(g, this);
            }
            redrawBefore(g);
            redrawMain(g);
            redrawAfter(g);            
        }
        if(isChanged()) setIsChanged(false);
    }

    /**
     * The label frame is drawn only on the highlight path, and only once the highlight overlay
     * exists.
     */
    protected void redrawBefore(Graphics g){
        if(isHighlighted()&&hshape!=null){
            highlightLabel(g);
            hshape.redraw(g);
        }
        if(isOnClick()&&cshape!=null){
            cshape.redraw(g);
        }
    }

    /**
     * By default the main step repaints exactly as draw does; subclasses may override it to update
     * incrementally.
     */
    protected void redrawMain(Graphics g){
        drawMain(g);
    }

    protected void redrawAfter(Graphics g){
        // do nothing
    }

    protected double[] getLabelBounds(Graphics g){
        return getStringBounds(g, label);
    }

    /**
     * Returns width and half the font height, so a string 40 pixels wide and 16 pixels high yields
     * {40, 8}.
     */
    protected double[] getStringBounds(Graphics g, String str){
        Rectangle2D strb=g.getFontMetrics().getStringBounds(str, g);
        double th=0.5*strb.getHeight();
        double tw=strb.getWidth();
        return new double[]{tw,th};
    }

    public void setIsVisible(boolean visible){
        this.visible=visible;
    }

    public void setVisibleOnHighlighted(boolean tf){
        this.visibleOnHighlighted=tf;
    }

    public boolean getIsVisibleOnHighlighted(){
        return visibleOnHighlighted;
    }

    public boolean getIsVisible(){
        return visible;
    }

    public synchronized boolean isChanged(){
        return changed;
    }

    public synchronized void setIsChanged(boolean changed){
        this.changed=changed;
    }

    public boolean isHighlighted(){
        return highlighted;
    }

    public void setIsHighlighted(boolean tf){
        highlighted=tf;
    }

    public boolean isOnClick(){
        return onClick;
    }

    public void setIsOnClick(boolean tf){
        onClick=tf;
    }

    /**
     * True when either the highlight or the click state is set.
     */
    public boolean isActive(){
        return isHighlighted()||isOnClick();
    }

    /**
     * Switching off also drops the drawer. Switching on with no drawer set makes redraw skip the
     * alternative step.
     */
    public void setIsAltDrawing(boolean altDrawing){
        this.altDrawing=altDrawing;
        if(!altDrawing)
            altDrawer=null;
    }

    public boolean isAltDrawing(){
        return altDrawing;
    }

    public void refresh(){
        setIsRefresh(true);
    }

    protected boolean isRefresh(){
        return refresh;
    }

    protected void setIsRefresh(boolean refresh){
        this.refresh=refresh;
    }

    /**
     * HighlightLabel defaults to false. When it is true and the label is non-empty,
     * HighlightedColor must hold hex digits and HighlightedStrokeWidth a number, truncated so
     * "2.5" gives 2; props must be non-null.
     */
    protected void highlightLabel(Graphics g){
        String hlstr=props.getProperty("HighlightLabel");
        boolean hl=hlstr!=null?Boolean.parseBoolean(hlstr):false;
        if(label!=null&&!label.equals("")&&hl){
            Color hc=Color.decode(ZEROX+props.getProperty("HighlightedColor"));
            int sw=(int)Double.parseDouble(props.getProperty("HighlightedStrokeWidth"));
            highlightLabel(g,hc,sw);
        }
    }

    /**
     * Places the label anchor 5 pixels up and left of the top-left corner, so (10,20) gives
     * (5,15); a top-left point must exist.
     */
    protected java.awt.Point getLabelPoint(){
        java.awt.Point tlp=getPoint();
        double x=tlp.getX();
        double y=tlp.getY();
        double gap=5.0d;
        double x1=x-gap;
        double y1=y-gap;
        if(lblPoint==null){
            lblPoint=new java.awt.Point((int)x1,(int)y1);
        }else{
            lblPoint.setLocation((int)x1, (int)y1);
        }
        return lblPoint;
    }

    /**
     * Requires a Graphics2D. The frame is as wide as the label text and offset from the anchor as
     * traced below; the caller's colour and stroke are restored afterwards.
     */
    protected void highlightLabel(Graphics g, Color c, int strokeWidth){
        java.awt.Point p=getLabelPoint();
        int x=(int)p.getX();
        int y=(int)p.getY();
        int width=SwingUtilities.computeStringWidth(g.getFontMetrics(), label);
        Color oc=g.getColor();
        Graphics2D g2=(Graphics2D)g;
        Stroke os=g2.getStroke();
        Stroke ns=new BasicStroke(strokeWidth);
        g.setColor(c);
        g2.setStroke(ns);
        // Example: anchor (5,15) and a 40-pixel label give a frame at (5,3) sized 40x22.
        g.drawRect(x, y-12, width, 22);
        g2.setStroke(os);
        g.setColor(oc);
    }

    /**
     * Both tlPoint and bound must be set; the values are copied into the Rectangle, so it does not
     * follow later moves.
     */
    public java.awt.Rectangle getBounds() {
        return new java.awt.Rectangle(tlPoint,bound);
  }
    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Double(tlPoint.getX(),tlPoint.getY(),bound.getWidth(),bound.getHeight());
    }
    /**
     * A negative width or height means the box extends left or up from the top-left point, and
     * then the edge at that point is excluded. Example: top-left (10,10), width -4 and height 6
     * cover x in [6,10) and y in [10,16]. A shape with no point or bound contains nothing.
     */
    public boolean contains(double px, double py) {
        Point p=getPoint();
        Dimension b=getBound();
        if(p!=null&&b!=null){
            double tlx=p.getX();
            double tly=p.getY();
            double w=b.getWidth();
            double h=b.getHeight();
            if(w<0){
                if(h>=0){
                    return (px>=(tlx+w)&&px<tlx)&&(py>=tly&&py<=tly+h);
                }else{
                    return (px>=(tlx+w)&&px<tlx)&&(py>=(tly+h)&&py<tly);
                }
            }else{
                if(h<0){
                    return (px>=tlx&&px<=(tlx+w))&&(py<tly&&py>=(tly+h));
                }else{
                    return (px>=tlx&&px<=(tlx+w))&&(py>=tly&&py<=(tly+h));
                }
            }
        }
        return false;
    }
    public boolean contains(Point2D p) {
        double px=p.getX();
        double py=p.getY();
        return contains(px,py);
    }

    /**
     * Recomputed while the changed flag is set or on first use; it stays null while point or bound
     * is missing.
     */
    public Point getCenter(){
        if(centrePoint==null||isChanged()){
            if(tlPoint!=null&&bound!=null)
                updateCenter();
        }
        return centrePoint;
    }

    /**
     * Callers must check that tlPoint and bound are non-null. Odd sizes differ by path: a width of
     * 5 from x = 0 gives 2 when the point is created, by truncation, and 3 on later moves, because
     * setLocation rounds.
     */
    private Point updateCenter(){
        double x=tlPoint.getX()+0.5d*bound.getWidth();
        double y=tlPoint.getY()+0.5d*bound.getHeight();
        if(centrePoint==null)
            centrePoint=new Point((int)x,(int)y);
        else
            centrePoint.setLocation(x, y);
        return centrePoint;
    }
    @Override
    public Collection getPropertyObjects() {
        if(propertyObjects==null){
            propertyObjects=new TreeSet<PropertyObject>();
            PropertyObject[] pos=new PropertyObject[]{
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="label";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getLabel();
                    }
                },new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="data";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getData();
                    }
                },
	        	new SimplePropertyObject() {
                    public boolean isEditable() {
                        return true;
                    }

                    public Object getValue() {
                        return value;
                    }

                    public String getName() {
                        if(name==null) name="range";
                        return name;
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="top-left X";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getPoint().getX()+"";
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="top-left Y";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getPoint().getY()+"";
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="width";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getBound().getWidth()+"";
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="height";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getBound().getHeight()+"";
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="type";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.getClass().getSimpleName();
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="background";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.color.getBgColor();
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="foreground";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.color.getFgColor();
                    }
                },
                new SimplePropertyObject(){
                    public String getName() {
                        if(name==null) name="stroke color";
                        return name;
                    }
                    public Object getValue() {
                        return GShape.this.color.getBoundColor();
                    }
                }};
            Collections.addAll(propertyObjects, pos);
        }
        return propertyObjects;
    }

    /**
     * Linear search by name that returns the entry's value, not the entry, and gives null both for
     * an unknown name and for a null value.
     */
    public Object getPropertyObject(String name){
        if(propertyObjects==null)
            getPropertyObjects();
        Iterator pit=propertyObjects.iterator();
        while(pit.hasNext()){
            PropertyObject pobj=(PropertyObject)pit.next();
            if(pobj.getName().equals(name)) return pobj.getValue();
        }
        return null;
    }

    /**
     * Only the first entry with the name is updated and an unknown name is ignored. Apart from
     * range, each entry's getValue reads the shape directly, so a value set on it is not what
     * getValue later reports.
     */
    public void setPropertyObject(String name, Object val){
        if(propertyObjects==null)
            getPropertyObjects();
        Iterator pit=propertyObjects.iterator();
        while(pit.hasNext()){
            PropertyObject pobj=(PropertyObject)pit.next();
            if(pobj.getName().equals(name)){
                pobj.setValue(val);
                break;
            }
        }
    }

    /* -- Not implemented -- */

    public boolean intersects(double x, double y, double w, double h) {
        throw new NotImplementedException("Not implemented yet!");
    }

    public boolean intersects(Rectangle2D r) {
        throw new NotImplementedException("Not implemented yet!");
    }

    public boolean contains(double x, double y, double w, double h) {
        throw new NotImplementedException("Not implemented yet!");
    }

    public boolean contains(Rectangle2D r) {
        throw new NotImplementedException("Not implemented yet!");
    }

    public PathIterator getPathIterator(AffineTransform at) {
        throw new NotImplementedException("Not implemented yet!");
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        throw new NotImplementedException("Not implemented yet!");
    }

    /**
     * Calculates the tangent of a given angle denoted in degree. Notice that Math.tan(double a) calculates the tangent of a given angle in radians.
     * @param degree the given angle in degree.
     * @return the tangent of an angle.
     */
    protected double tan(double degree){
        return Math.tan(Math.toRadians(degree));
    }

    /**
     * Calculates the sine of a given angle denoted in degree. Notice that Math.sin(double a) calculates the sine of a given angle in radians.
     * @param degree the given angle in degree.
     * @return the sine of an angle.
     */
    protected double sin(double degree){
        return Math.sin(Math.toRadians(degree));
    }

    /**
     * Calculates the cosine of a given angle denoted in degree. Notice that Math.cos(double a) calculates the cosine of a given angle in radians.
     * @param degree the given angle in degree.
     * @return the cosine of an angle.
     */
    protected double cos(double degree){
        return Math.cos(Math.toRadians(degree));
    }  

    /**
     * Calculates the arc tangent of a given value. Notice that Math.atan(double a) returns the angle in radians.
     * @param radiant the given value.
     * @return the arc tangent of the value (in degree).
     */
    protected double dtan(double radiant){
        return Math.toDegrees(Math.atan(radiant));
    }

    /**
     * Calculates the arc sine of a given value. Notice that Math.asin(double a) returns the angle in radians.
     * @param radiant the given value.
     * @return the arc sine of the value (in degree).
     */
    protected double dsin(double radiant){
        return Math.toDegrees(Math.asin(radiant));
    }

    /**
     * Calculates the arc cosine of a given value. Notice that Math.acos(double a) returns the angle in radians.
     * @param radiant the given value.
     * @return the arc cosine of the value (in degree).
     */
    protected double dcos(double radiant){
        return Math.toDegrees(Math.acos(radiant));
    }

    /**
     * Style "2" gives long dashes (16 on, 20 off), "3" short ones (2 on, 10 off), and anything
     * else a solid line; the string must be non-null. The new stroke is installed on g2 and
     * returned without restoring the previous one, so callers that need it back must save it
     * first.
     */
    protected Stroke setStrokeStyle(Graphics2D g2, float strokeWidth, String strokeStyleStr){
        BasicStroke stroke=null;
        float[] dash={16.0f,20.0f};
        if(strokeStyleStr.equals("2")){
            stroke=new BasicStroke(strokeWidth,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
        }else if(strokeStyleStr.equals("3")){
            dash=new float[]{2.0f,10.0f};
            stroke=new BasicStroke(strokeWidth,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
        }else
            stroke=new BasicStroke(strokeWidth);
        g2.setStroke(stroke);
        return stroke;
    }
}
