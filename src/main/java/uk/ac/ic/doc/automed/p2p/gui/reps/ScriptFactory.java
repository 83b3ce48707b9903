package uk.ac.ic.doc.automed.p2p.gui.reps;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Properties;

import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;
import uk.ac.ic.doc.automed.p2p.gui.graph.script.ShapeDescriptor;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

//*********************************************************************
//
// This is a script factory that dynamically arranges components (e.g. rectangles, 
// lines) together to form a GUI representation of a peer, a schema, etc.
//
public class ScriptFactory
{
    /**
     * Only static factory methods are provided, so the class is never instantiated.
     */
    private ScriptFactory(){}
      
    /**
     * getScript compares its scriptType argument against these two values with equals, so any
     * equal string selects the script, not only these constants.
     */
    public final static String SCHEMA_SCRIPT = "schema";
    public final static String PEER_SCRIPT = "peer";

      
    //*********************************************************************
    //
    // get a GUI script for the given parameters
    //
    // 'scriptType' specifying which script to be generated. Currently the 
    //       following types of scripts are supported:
    //           SCHEMA_SCRIPT 
    //           PEER_SCRIPT 
    // g              reference to the Graphics object used for font metrix
    // origin         global coordinate of the script's origin
    // label          text to be used as label of this script
    // defProps       properties specifying the color and sizes to be used
    //
    public static Script getScript(String scriptType, 
                Graphics g, Point origin, String label, Properties defProps)
    {
        Script script = null;

        // A null scriptType throws NullPointerException here, because equals is called on the
        // argument.
        if (scriptType.equals(SCHEMA_SCRIPT))
        {
            script = ScriptFactory.getSchemaScript(g, origin, label, defProps);
        }
        else if (scriptType.equals(PEER_SCRIPT))
        {
            script = ScriptFactory.getPeerScript(g, origin, label, defProps);
        }
        // Null is returned for any type other than SCHEMA_SCRIPT or PEER_SCRIPT; the data source
        // and KRange scripts are reachable only through their own methods.
        return script;
    }


    //*********************************************************************
    //
    // get a GUI script for a schema
    //
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getSchemaScript
        (Graphics g, Point origin, String label, Properties defProps)
    {
        // Label widths below are measured with the Graphics object's current font, so the same
        // label gives different box widths under different fonts.
        FontMetrics fm = g.getFontMetrics(g.getFont());
        String name = label;
        
        //---------------------------------
        // get properties
        //
        Properties props = GuiToolKit.getScriptProperties(defProps);
        
        // Colours are read from defProps itself, not from the props returned above; a missing key
        // gives null.
        String  fillClor0 = defProps.getProperty("FillColor");    
        String  foreClor0 = defProps.getProperty("ForeColor");       
        // The lines are filled with the foreground colour, because fillClor1 is read from
        // "ForeColor".
        String  fillClor1 = defProps.getProperty("ForeColor");          
        // foreClor1 stays null and is passed as the ForeColor of both lines and the text box.
        String  foreClor1 = null;       
        
        // The two small rectangles use "Color.White" and are marked Mutable.Color false, so they
        // keep this fill while the outer rectangle does not.
        String  fillClor2 = defProps.getProperty("Color.White");          
        String  foreClor2 = defProps.getProperty("ForeColor");    
        
        //---------------------------------
        // dimension parameters
        //
        final double origX = origin.getX();
        final double origY = origin.getY();
        
        double  bndW = 30.0;  // bounding box
        double  bndH = 30.0;  
        double  bigR =  2.0;  // space between large and medium rectangles
        double  smlR = 10.0;  // small rectangle size
        
        double  u1W = 6.00;   // upper 1st line
        double  u1H = 0.00;   
        double  u2W = 6.50;   
        double  u2H = 10.0;
        double  u3W = 10.00;   
        
        // The text box is the measured label width plus 10; an empty label gives a width of 10.
        final double  tw = SwingUtilities.computeStringWidth(fm, label)+10.0;    // text width
        final double  th = 20.0;                                                  // text height
        
        //---------------------------------
        // reset some parameters
        //
        final double  recTx = origX + bigR + 0.5*smlR;
        // With bigR = 2 and smlR = 10, the recTx above is origX + 7 and this is origY + 12.
        final double  recTy = origY + bigR + smlR;
        
        final double  txPx = origX;
        // The text box starts at origY + 30, the bottom edge of the 30 x 30 bound, so the label
        // lies below the bound set at the end.
        final double  txPy = origY + bndH;
        
        //-----------------------------------
        // create the script object
        //
        Script script = new Script(name, props);
        
        // Only the first, second, fifth and last descriptors give both X and Y; the others omit
        // one or both and leave that coordinate to Script.
        script.add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "X", "" + (origX),  "Y", "" + (origY), 
                            "BoundW", "" + bndW, "BoundH", "" + bndH,
                            "FillColor", fillClor0, "ForeColor", foreClor0, 
                            "Filled", "true",
                            "Label",  "")
                 )
                 
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "true",
                            "X", "" + (origX + bigR),  
                            "Y", "" + (origY + bigR),
                            "BoundW", "" + smlR, "BoundH", "" + smlR,
                            "FillColor", fillClor2, "ForeColor", foreClor2,
                            "Filled", "true",
                            "Mutable.Color", "false",  // stop the program from changing the color
                            "Label",  "")
                 )
                    
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "BoundW", "" + u1W + "", "BoundH", "" + u1H + "",
                            "FillColor", fillClor1, "ForeColor", foreClor1,
                            "Label",  "")
                 )
                            
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "Y", "" + -5.0,  
                            "BoundW", "" + smlR, "BoundH", "" + smlR,
                            "FillColor", fillClor2, "ForeColor", foreClor2,
                            "Filled", "true",
                            "Mutable.Color", "false",  // stop the program from changing the color
                            "Label",  "")
                 )
                    
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "X", "" + recTx, "Y", "" + recTy, 
                            "BoundW", "" + u2W + "", "BoundH", "" + u2H + "",
                            "FillColor", fillClor1, "ForeColor", foreClor1, 
                            "Label",  "")
                 )
                    
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "Y", "" + -5.0,  
                            "BoundW", "" + smlR,  
                            "BoundH", "" + smlR, 
                            "FillColor", fillClor2, "ForeColor", foreClor2, 
                            "Filled", "true",
                            "Mutable.Color", "false",
                            "Label",  "")
                 )
                    
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.TextBox.class,
                            "X", "" + (txPx),  "Y", "" + (txPy), 
                            "BoundW", "" + tw,  "BoundH", "" + th, 
                            "FillColor", null, "ForeColor", foreClor1,
                            "Label",  label )
                            
                 );
        
        // The bound covers only the 30 x 30 box; the text box below it is not included.
        script.setBound(new Dimension((int)bndW, (int)bndH)); 

        return script;
    }
  
  
    //*********************************************************************
    //
    // get a GUI script for a generic data source
    //
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getDataSourceScript
        (Graphics g, Point origin, String label, Properties defProps)
    {
        // The script is named after the label text.
        String name = label;
        FontMetrics fm = g.getFontMetrics(g.getFont());
        
        //---------------------------------
        // get properties
        //
        Properties props = GuiToolKit.getScriptProperties(defProps);
        
        // Fill and outline both come from "Color.Blue1", so the shapes are drawn in a single
        // colour.
        String  bgColor0 = defProps.getProperty("Color.Blue1");
        String  fgColor0 = defProps.getProperty("Color.Blue1");
        
        //---------------------------------
        // dimension parameters
        //
        final double  eH  = 5.0;   // height of the eclipse
        // tg is negative (-10), so the text box is 10 narrower than the measured label.
        final double tg =-eH * 2;  // gapped space
        final double  th = 20.0;   // height of the text box
        
        final double origX = origin.getX();
        final double origY = origin.getY();
        
        final double  recX = origX;
        // The rectangle starts half an ellipse height below origY (origY + 2.5). Its top edge
        // therefore runs through the middle of the 5-high ellipse drawn at origY.
        final double  recY = origY + 0.5*eH;
        
        final double recW = eH*2.5;
        final double recH = eH*2.5;
        
        final double  eW = recW;    // eclipse width
        
        final double bndW = eW;
        // bndH = 0.5*5 + 12.5 = 15, and bndW = 12.5.
        final double bndH = 0.5*eH + recH;
        
        // text width: width of the label string plus the (negative) gap tg
        final double  tw = SwingUtilities.computeStringWidth(fm, label) + tg;
        
        final double  txPx = origX;
        // The text box starts at origY + 15, the bottom edge of the bound.
        final double  txPy = origY + bndH;
        
        //-----------------------------------
        // create the script object
        //
        Script script = new Script(name, props);
        
        script.add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "X", "" + recX, "Y", "" + recY,
                            "BoundW", "" + recW,  "BoundH", "" + recH,
                            "FillColor", bgColor0,  "ForeColor", fgColor0,
                            "Label",  "")
                 )
                    
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Eclipse.class,
                            "UseBound", "true",
                            "X", "" + origX, "Y", "" + origY,
                            "BoundW", "" + eW, "BoundH", "" + eH,
                            "FillColor", bgColor0, "ForeColor", fgColor0, 
                            "Filled", "true", "Label",  null)
                 )
                            
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.TextBox.class,
                            "X", "" + (txPx),  "Y", "" + (txPy), 
                            "BoundW", "" + tw,  "BoundH", "" + th, 
                            "FillColor", null, "ForeColor", fgColor0, 
                            "Label",  label )
                 );

        // The int casts truncate, so the 12.5 x 15 bound becomes 12 x 15.
        script.setBound(new Dimension((int)bndW, (int)bndH)); 

        return script;
    }
    
  
    //*********************************************************************
    //
    // get a GUI script for a generic peer
    //
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getPeerScript
        (Graphics g, Point origin, String label, Properties defProps)
    {
        // The script is named after the label text.
        String name = label;
        FontMetrics fm = g.getFontMetrics(g.getFont());
        
        //---------------------------------
        // get properties
        //
        Properties props = GuiToolKit.getScriptProperties(defProps);
        
        // The head rectangle and body ellipse are both filled with "Color.White"; only the outer
        // rectangle uses "FillColor". A missing key gives null.
        final String  fillClor0 = defProps.getProperty("FillColor");
        final String  fillClor1 = defProps.getProperty("Color.White");
        final String  fillClor2 = defProps.getProperty("Color.White");
        final String  foreClor0 = defProps.getProperty("ForeColor");
        
        //---------------------------------
        // dimension parameters
        //
        final double  eH  = 5.0;     // height of the eclipse
        // ig is the margin between the outer rectangle and the head and body.
        final double  ig = eH;       // inter-gaped space between the head and body
        // tg is the padding added to the label width.
        final double tg = eH;        // gapped space
        final double  th = 20.0;     // height of the text box
        
        final double  recW = eH*2.5;    // recatnge size
        final double  recH = eH*2.5;
        
        final double  eW = recW;     // eclipse size
        
        // bndW = 12.5 + 2*5 = 22.5.
        final double bndW = eW + 2*ig;
        // bndH = 5 + 5 + 12.5 + 2.5 = 25, which is also the height given to the outer rectangle.
        final double bndH = eH + ig + recH + 0.5*eH;
        
        // The text box is 5 wider than the label.
        final double tw = SwingUtilities.computeStringWidth(fm, label)+tg;  // text width
        
        //---------------------------------
        // dimension parameters
        //
        final double origX = origin.getX();
        final double origY = origin.getY();
        
        final double  bodyX = origX + ig;
        // With ig = 5, the ellipse is placed at (origX + 5, origY + 5).
        final double  bodyY = origY + ig;

        final double headX  = bodyX;
        // The head rectangle starts half an ellipse height lower, at origY + 7.5.
        final double headY  = bodyY + 0.5*eH;
        
        final double  txPx = origX;
        // The text box starts at origY + 25, the bottom edge of the bound.
        final double  txPy = origY + bndH;  
        
        //-----------------------------------
        // create the script object
        //
        Script script = new Script(name, props);
        
        script.add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "X", "" + origX, "Y", "" + origY, 
                            "BoundW", "" + bndW,  "BoundH", "" + bndH,
                            "FillColor", fillClor0, "ForeColor", foreClor0, 
                            "Filled", "true", "Mutable.Color", "true",  // cntrlled by the GUI controller
                            "Label", "")
                 )
                    
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "X", "" + headX, "Y", "" + headY,
                            "BoundW", "" + recW,  "BoundH", "" + recH,
                            "FillColor", fillClor1, "ForeColor", foreClor0,
                            "Filled", "true", "Mutable.Color", "false",
                            "Label", "")
                 )
                            
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Eclipse.class,
                            "UseBound", "true",
                            "X", "" + bodyX, "Y", "" + bodyY,
                            "BoundW", "" + eW, "BoundH", "" + eH,
                            "FillColor", fillClor2, "ForeColor", foreClor0, 
                            "Filled", "true", "Mutable.Color", "false",
                            "Label",  null)
                 )
                    

                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.TextBox.class,
                            "X", "" + (txPx),  "Y", "" + (txPy), 
                            "BoundW", "" + tw,  "BoundH", "" + th, 
                            "FillColor", null, "ForeColor", foreClor0,
                            "Label",  label )
                 );
        
        // The int casts truncate, so the 22.5 x 25 bound becomes 22 x 25.
        script.setBound(new Dimension((int)bndW, (int)bndH)); 

        return script;
    }
  
  
    //*********************************************************************
    //
    // get a GUI script for a logical binary Range query constraint, e.g. 
    //   tutor < 5 & tutor >= 7
    //
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'rangeID'     identifier of the range
    // 'krange'      the KRange object representing the underlining predicate
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getKRangeBinaryScript
        (Graphics g, Point origin, String label, 
         String rangeID, KRange krange, Properties defProps)
    {
        // The script is named after the label text.
        String name = label;
        FontMetrics fm = g.getFontMetrics(g.getFont());
        
        //---------------------------------
        // get properties
        //
        Properties props = GuiToolKit.getScriptProperties(defProps);
        
        // Fill and outline both come from "Color.LightGray50", so the shapes are drawn in a single
        // colour.
        String  fillClor  = defProps.getProperty("Color.LightGray50");
        String  foreClor  = defProps.getProperty("Color.LightGray50");
        
        //---------------------------------
        // dimension parameters
        //
        final double  tg = 7D;          // horizontal gap of the text
        final double  th = 20.0;      // text height
        
        final double l1W = 50.0;      // 1st line
        final double l1H = 1*0.0;     
        
        final double cW = 20.0;       // combo width
        final double cH = 1*20.0;      
        
        final double lu1W = 25.0;      // upper 1st line
        final double lu1H = 1*20.0;   
        
        final double lrW = 18.0;      // range
        final double lrH = 1*18.0; 
        
        final double lu2W = 20.0;     // upper 2nd line
        final double lu2H = 1*0.0;    
        
        final double ll1W = 25.0;     // lower 1st line
        final double ll1H = 1*20.0;   
        
        final double llrW = 18.0;     // range
        final double llrH = 1*18.0; 
        
        final double ll2W = 20.0;     // upper 2nd line
        final double ll2H = 1*0.0;    
        
        // symbols 
        
        Object[][] range = krange.getRangeAsArr();
        // Only the first tuple of the range is drawn. It must hold [lower operator, lower value,
        // upper operator, upper value] as read below. A shorter array throws
        // ArrayIndexOutOfBoundsException, a non-token operator throws ClassCastException, and a
        // null value throws NullPointerException on toString.
        Object[] range_tpl = range[0];
        
        AutoMedQueryToken sign_L = null;    // lower bound operator
        String str_L = null;                // lower bound value
        AutoMedQueryToken sign_U = null;    // upper bound operator
        String str_U = null;                // upper bound value
      
        Class lcls = null;                  // symbol class
        Class ucls = null;                  // symbol class
      
        // get lower and upper limit of the range
        sign_L = (AutoMedQueryToken)range_tpl[0];
        // Values are shown through their toString form.
        str_L = range_tpl[1].toString();
        sign_U = (AutoMedQueryToken)range_tpl[2];
        str_U = range_tpl[3].toString();
        
        // Any lower operator other than SQLQuery.GREATERTHANEQUAL is drawn as GreaterThan.
        if (sign_L.equals(SQLQuery.GREATERTHANEQUAL))
        {
            lcls = uk.ac.ic.doc.automed.p2p.gui.symbols.GreaterThanEqual.class;
        }
        else
        {
            lcls = uk.ac.ic.doc.automed.p2p.gui.symbols.GreaterThan.class;
        }
        
        // upper
        if (sign_U.equals(SQLQuery.LESSTHANEQUAL))
        {
            // Any upper operator other than SQLQuery.LESSTHANEQUAL is drawn as LessThan.
            ucls = uk.ac.ic.doc.automed.p2p.gui.symbols.LessThanEqual.class;
        }
        else
        {
            ucls = uk.ac.ic.doc.automed.p2p.gui.symbols.LessThan.class;
        }
        
        // The lower and upper value boxes are each sized to their own text plus 7. A value 30 px
        // wide gives a 37-wide box.
        final double  llw = SwingUtilities.computeStringWidth(fm, str_L)+tg;  // text width
        
        final double  luw = SwingUtilities.computeStringWidth(fm, str_U)+tg;
      
        final double xW = 0.55 * lrW;                   // width of the symbol
        final double xH = 0.55 * lrH;                   // height of the symbol
        // With lrW = 18: xW = 9.9 and iwg = 4.05, and 4.05 + 9.9 + 4.05 = 18. The symbol X is
        // written as "-" + (xW+iwg), that is "-13.95". The parentheses are needed; without them
        // string concatenation would yield "-9.94.05".
        final double iwg = 0.5 * (lrW - xW);            // inter-gaped
        
        // Only the wider of the two value boxes counts: 50 + 25 + 18 + 20 = 113, plus max(llw,
        // luw). Values of 30 and 50 px give 113 + 57 = 170.
        final double bndW = l1W + lu1W + lrW + lu2W 
                            + Math.max(llw, luw);
                            
        // bndH = 20 + 20 + 9 + 9 = 58, covering the upper branch, the lower branch and half of
        // each range box.
        final double bndH = lu1H + ll1H + 0.5*lrH + 0.5*llrH;
        
        //---------------------------------
        // dimension parameters
        //
        final double origX = origin.getX();
        final double origY = origin.getY();
        

        //-----------------------------------
        // create the script object
        //
        Script script = new Script(name, props);
        
        // 1st line
        script.add(
                new ShapeDescriptor(  // mi-x line
                        uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                        "X", "" + origX, "Y", "" + origY,
                        "BoundW", "" + l1W,  "BoundH", "" + l1H,
                        "FillColor", fillClor,  "ForeColor", foreClor,
                        "Label",  "")
                 )

                 // line from the left edge 
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "BoundW", "" + lu1W,  "BoundH", "-" + lu1H,
                            "FillColor", fillClor,  "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 // smalllest range
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "true",
                            "Y", "-" + 0.5*lrH,
                            "BoundW", "" + lrW, "BoundH", "" + lrH,
                            "FillColor", fillClor,  "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 .add(
                new ShapeDescriptor(  
                            ucls,  // the upper bound symbol
                            "UseBound", "false", 
                            "X",  "-" + (xW+iwg), "Y", "-" + 0.5*xH, 
                            "BoundW", "" + xW,  "BoundH", "" +  xH, 
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 // from the range to the upper bound value 
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "BoundW", "" + lu2W,  "BoundH", "" + lu2H,
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "Y", "-" + 0.5*th,  
                            "BoundW", "" + luw,  "BoundH", "" + th, 
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label", str_U, 
                            "ShowLabel", "True")
                 )
                 
                 // 2nd line
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "X", "-" + (lu2W + lrW + lu1W), "Y", "+" + lu1H, 
                            "BoundW", "" + ll1W,  "BoundH", "" + ll1H,
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "true",
                            "Y", "-" + 0.5*llrH,
                            "BoundW", "" + llrW, "BoundH", "" + llrH,
                            "FillColor", fillClor,  "ForeColor", foreClor,
                            "Label",  "")
                 )

                 .add(
                new ShapeDescriptor(  
                            lcls, 
                            "UseBound", "false",
                            "X", "-" + (xW+iwg), "Y", "-" + 0.5*xH, 
                            "BoundW", "" + xW, "BoundH", "" + xH,
                            "FillColor", fillClor,  "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 // from the range to the lower bound value 
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "BoundW", "" + ll2W, "BoundH", "" + ll2H, 
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "UseBound", "false",
                            "Y", "-" + 0.5*th,  
                            "BoundW", "" + llw, "BoundH", "" + th, 
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label", str_L,
                            "ShowLabel", "true")
                 );
                            
        // The int casts truncate any fractional bound, for example 170.5 becomes 170.
        script.setBound(new Dimension((int)bndW, (int)bndH)); 
   
        return script;
    }

    //*********************************************************************
    //
    // get a GUI script for a 'contains' constraint KRange, e.g.
    //    tutor .contains. (tutor3, tutor4, tutor5)   
    // 
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'rangeID'     identifier of the range
    // 'krange'      the KRange object representing the underlining predicate
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getKRangeContainsScript
        (Graphics g, Point origin, String label, 
         String rangeID, KRange krange, Properties defProps)
    {
        // The contains, arithmetic, containsAll and member scripts all use the Symbol class and
        // differ only in the sign text.
        final Class cls = uk.ac.ic.doc.automed.p2p.gui.symbols.Symbol.class;
        // The whole constraint is shown as one string in the text box.
        final String txt = krange.getRangeAsString();  // the constraint string representation
        // The sign is the Unicode tilde operator character, passed as the symbol's label.
        final String sign = "\u223c"; // contains
        
        Script script = getSingleExpScript(
                g, origin, label, cls, sign, txt, defProps);
        
        return script;
    }
    
    
    //*********************************************************************
    //
    // get a GUI script for an arithmetic constraint KRange; the function
    // name of the KRange is used as the sign symbol
    // 
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'rangeID'     identifier of the range
    // 'krange'      the KRange object representing the underlining predicate
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getKRangeArithmeticScript
        (Graphics g, Point origin, String label,
         String rangeID, KRange krange, Properties defProps)
    {
        final Class   cls = uk.ac.ic.doc.automed.p2p.gui.symbols.Symbol.class;
        // The KRange's function name becomes the sign label; a null name is shown as an empty
        // label.
        final String sym = krange.getFunctionName();
        final String txt = krange.getRangeAsString();  // the constraint string representation
        
        Script script = getSingleExpScript(g, origin, label, cls, sym, txt, defProps);
        
        return script;
    }
    
    
    //*********************************************************************
    //
    // get a GUI script for a 'containsAll' constraint KRange, e.g.
    //    tutor .containsAll. (tutor3, tutor4, tutor5)   
    // 
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'rangeID'     identifier of the range
    // 'krange'      the KRange object representing the underlining predicate
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getKRangeContainsAllScript
        (Graphics g, Point origin, String label,
         String rangeID, KRange krange, Properties defProps)
    {
        final Class cls = uk.ac.ic.doc.automed.p2p.gui.symbols.Symbol.class;
        final String txt = krange.getRangeAsString();  // the constraint string representation
        // The sign is the Unicode almost-equal-to character.
        final String sym = "\u2248"; // containsAll
        
        Script script = getSingleExpScript(g, origin, label, cls, sym, txt, defProps);
        
        return script;
    }
    
    
    //*********************************************************************
    //
    // get a GUI script for a membership constraint KRange
    // 
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'rangeID'     identifier of the range
    // 'krange'      the KRange object representing the underlining predicate
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getKRangeMemberScript
        (Graphics g, Point origin, String label,
         String rangeID, KRange krange, Properties defProps)
    {
        final Class cls = uk.ac.ic.doc.automed.p2p.gui.symbols.Symbol.class;
        final String txt = krange.getRangeAsString();  // the constraint string representation
        // The sign is the Unicode element-of character.
        final String sym = "\u2208"; // member
        
        Script script = getSingleExpScript(g, origin, label, cls, sym, txt, defProps);
        
        return script;
    }

    
    
    //*********************************************************************
    //
    // get a GUI script for a Range with a single expression as text representation
    //
    // 'g'           reference to the Graphics object used for font metrix
    // 'origin'      global coordinate of the script's origin
    // 'label'       name of the script
    // 'signCls'     class of the symbol as infomation
    // 'signSymbol'  optional sign symbol
    // 'txt'         the text to be displayed
    // 'defProps'    properties specifying the color and sizes to be used
    //
    public static Script getSingleExpScript
        (Graphics g, Point origin, String label, 
         Class signCls, String signSymbol, String txt, Properties defProps)
    {
        // The script is named after the label text.
        String name = label;
        FontMetrics fm = g.getFontMetrics(g.getFont());
        
        //---------------------------------
        // get properties
        //
        Properties props = GuiToolKit.getScriptProperties(defProps);
        
        // Fill and outline both come from "Color.LightGray50". A missing key gives null for both.
        String  fillClor  = defProps.getProperty("Color.LightGray50");
        String  foreClor  = defProps.getProperty("Color.LightGray50");
        
        //---------------------------------
        // dimension parameters
        //
        final double  tg = 7D;        // horizontal gap of the text
        final double  th = 20.0;      // text height
        
        final double l1W = 50.0;      // 1st line
        final double l1H = 1*0.0;     
        
        final double  cW = 20.0;      // combo width
        final double  cH = 1*20.0;      
        
        final double lu1W = 25.0;     // overlapping line
        final double lu1H = 1*0.0;   
        
        final double lrW = 18.0;      // range
        final double lrH = 1*18.0; 
        
        final double lu2W = 20.0;     // overlapping line
        final double lu2H = 1*0.0;    
        
        // The text box is the width of txt plus 7.
        final double  tw = SwingUtilities.computeStringWidth(fm, txt)+tg;  // text width
      
        final double xW  = 0.80 * lrW;                  // width of the sign symbol
        final double xH  = 0.5 * lrH;                   // height of the sign symbol
        // With lrW = 18, xW = 14.4 and 0.5*(18 - 14.4) = 1.8, so iwg is clamped to 0.3. The symbol
        // X then becomes "-14.7". The parentheses in "-" + (xW+iwg) keep this an arithmetic sum
        // rather than string concatenation.
        final double iwg = Math.min(0.3, 0.5 * (lrW - xW)); // inter-gaped
        
        // bndW = 50 + 25 + 18 + 20 + tw = 113 + tw. A txt 80 px wide gives tw = 87 and bndW = 200.
        final double bndW = l1W + lu1W + lrW + lu2W + tw;
        // bndH = max(20, 18, 20) = 20. The height does not depend on txt.
        final double bndH = Math.max(Math.max(cH, lrH), th);
        
        //---------------------------------
        // dimension parameters
        //
        final double origX = origin.getX();
        final double origY = origin.getY();

        
        //-----------------------------------
        // create the script object
        //
        Script script = new Script(name, props);
        
        // 1st line
        script.add(
                new ShapeDescriptor(  // mi-x line
                        uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                        "X", "" + origX, "Y", "" + origY,
                        "BoundW", "" + l1W,  "BoundH", "" + l1H,
                        "FillColor", fillClor,  "ForeColor", foreClor,
                        "Label",  "")
                 )

                 // line from the left edge 
                 .add(
                new ShapeDescriptor(
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "BoundW", "" + lu1W,  "BoundH", "" + lu1H,
                            "FillColor", fillClor,  "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 // Range
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "Y", "-" + 0.5*lrH,
                            "BoundW", "" + lrW, "BoundH", "" + lrH,
                            "FillColor", fillClor,  "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 // the signClass
                 .add(
                new ShapeDescriptor(  
                            signCls, 
                            "UseBound", "false", 
                            "X", "-" + (xW+iwg), "Y", "-" + 0.5*xH,    // position combo
                            "BoundW", "" + xW,  "BoundH", "" +  xH,  
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label", signSymbol!=null?signSymbol:"" ) // no sign
                 )
                 
                 // line from the sign to the string representation
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Line.class,
                            "UseBound", "true",
                            "BoundW", "" + lu2W,  "BoundH", "" + lu2H,
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label",  "")
                 )
                 
                 .add(
                new ShapeDescriptor(  
                            uk.ac.ic.doc.automed.p2p.gui.graph.Rectangle.class,
                            "Y", "-" + 0.5*th,  
                            "BoundW", "" + tw,  "BoundH", "" + th, 
                            "FillColor", fillClor, "ForeColor", foreClor,
                            "Label", txt, 
                            "ShowLabel", "true")
                 );
                            
        // The int casts truncate any fractional width.
        script.setBound(new Dimension((int)bndW, (int)bndH)); 
        
        return script;
    }
  
}
