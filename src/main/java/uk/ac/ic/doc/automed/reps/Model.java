/*
 * Keeps an in-memory cache of the models and their constructs held in the MDR repository, indexed
 * by name and by numeric id, and filled when the class loads. Each Model wraps one repository
 * model: persistent creation, renaming, removal and position or colour changes are written to MDR
 * first and only then applied to the cached fields and maps. Models can be parsed from and written
 * to a text form through Syntax.Tokenizer, and expose their layout through Positionable. Listeners
 * on the whole collection and on each model are notified by event type, and a model's own listener
 * set is dropped once a MODEL_REMOVED event has been fired on it.
 */
package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.DSRException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.MDR;
import uk.ac.ic.doc.automed.MDRException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class Model implements uk.ac.ic.doc.automed.editor.Positionable,uk.ac.ic.doc.automed.reps.PersistentObject{
	/**
	 * addModelToMap puts a model in both maps; remove() takes it out of both, and setName re-keys
	 * this one.
	 */
	private static HashMap modelMap=new HashMap(); //Map from model name to model
	/**
	 * Keys are Integer objects built from the mid, and remove() and the lookups build equal
	 * Integer keys.
	 */
	private static HashMap midMap=new HashMap();   //Map from model id to model
	/**
	 * Set at the start of loadModels so later calls do nothing; only reloadModels clears it.
	 */
	private static boolean modelsLoaded;
	
	private String name;
	
	/**
	 * Registered as the DSR reload hook in the static initializer; it clears the Construct cache
	 * and both model maps and resets the flag so loadModels reads everything again from MDR.
	 */
	public static void reloadModels(){
		Construct.clearConstructs();
		modelMap.clear();
		midMap.clear();
		modelsLoaded=false;
		loadModels();
	}

	static void loadModels(){
		if (!modelsLoaded){
			// The flag is set before loading, so a failure partway leaves the cache partly filled
			// and a later loadModels call will not retry.
			modelsLoaded=true;
			
			int[] mids;
			try{
				//load models
				mids=MDR.getModels();
				for(int i=0;i<mids.length;i++){
					String mName=MDR.getModelName(mids[i]);
					// The constructor registers the model in both maps itself.
					Model model=new Model(mids[i],mName);
					
					//load constructs
					int[] cids=MDR.getConstructs(mids[i]);
					for(int j=0;j<cids.length;j++){
						String cName=MDR.getConstructName(cids[j]);
						int cClass=MDR.getConstructClass(cids[j]);
						boolean isRoot=MDR.isConstructRoot(cids[j]);
						Construct construct=new Construct(model,cids[j],cName,cClass,isRoot);
						model.constructs.put(cName,construct);
						
						//load constructSchemes
						int sz=MDR.getConstructSchemeCount(cids[j]);
						// Scheme positions in MDR run from 1 to sz, not from 0.
						for(int k=1;k<=sz;k++){
							int type=MDR.getConstructSchemeType(cids[j],k);
							boolean isKey=MDR.isConstructSchemeKey(cids[j],k);
							int HDMType=MDR.getConstructSchemeHDMType(cids[j],k);
							int lowerBound=MDR.getConstructSchemeLowerBound(cids[j],k);
							int upperBound=MDR.getConstructSchemeUpperBound(cids[j],k);
							ConstructScheme cs=new ConstructScheme(cids[j], k, type, (String)null, isKey, HDMType, lowerBound, upperBound);
							construct.conScheme.add(cs);
						}
					}
				}
				//For every construct scheme, set the corresponding argument construct
				Model[] models=getModels();
				for (int i=0; i<models.length; i++)
				{
					Construct[] constructs=models[i].getConstructs();
					for (int j=0; j<constructs.length; j++)
					{
						ConstructScheme[] schemes=constructs[j].getScheme();
						// k is the 1-based MDR position, so the matching array entry is
						// schemes[k-1]; for three schemes k runs 1..3 and fills indices 0..2.
						for (int k=1; k<=schemes.length; k++)
						{
							int argCID=MDR.getConstructSchemeArgCID(constructs[j].getCID(),k);
							if (argCID!=0) //There is an arg construct
							{
								schemes[k-1].setArgConstruct(Construct.getConstruct(argCID)); 
								schemes[k-1].setArgCID(argCID+"");
							}
						}
					}
				}
			}catch(Exception e){
				System.out.println("*******************************************************************************\nError Intializing Model data in "+(Model.class).getClass().getName()+":-\n"+e.toString());
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Keyed by construct name.
	 */
	private HashMap constructs=new HashMap();
	/**
	 * Stays null if the type hierarchy lookup in the constructor throws NotFoundException.
	 */
	private TypeHierarchy th;

	private int mid;
	private Color foregroundColor=Color.BLACK;
	private Color backgroundColor=Color.WHITE;
	private Color textColor=Color.BLACK;
	/**
	 * Stay 0 when the repository holds no stored position.
	 */
	private int xpos,ypos;
	private int lblxpos,lblypos;
	/**
	 * Shared by all models; created in the static initializer after loadModels has run.
	 */
	static private Set modelsListeners;

	/**
	 * Registers the model in both maps before reading its display properties, then reads each
	 * stored colour and coordinate in its own try block, so a missing or unreadable property
	 * leaves only that field at its default. Properties are looked up under the model's mid with
	 * construct id 0. Colours are built with hasalpha true, so the stored int is read as ARGB, the
	 * same form getRGB writes in the colour setters.
	 */
	private Model(int mid,String modelName){
		this.mid=mid;
		this.name=modelName;
		try{
			th=TypeHierarchy.getTypeHierarchy(mid);
		} catch (uk.ac.ic.doc.automed.NotFoundException nfe) {
			System.out.println("Unable to find type hierarchy for model "+modelName+"\n"+nfe.getMessage());
			nfe.printStackTrace();
		}
		addModelToMap();
		
		//Get the model's position and colours
	    try {foregroundColor=new Color(
	    	   ((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"fgColor"))).intValue(),true);}
	    catch(Exception e1) {}
		
	    try {backgroundColor=new Color(
	    	   ((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"bgColor"))).intValue(),true);}
	    catch(Exception e1) {}
		
	    try {textColor=new Color(
	    	   ((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"txtColor"))).intValue(),true);}
	    catch(Exception e1) {}
		
	    try {xpos=((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"xpos"))).intValue();}
	    catch(Exception e1) {}
		
	    try {ypos=((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"ypos"))).intValue();}
	    catch(Exception e1) {}
		
	    try {lblxpos=((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"lblxpos"))).intValue();}
	    catch(Exception e1) {}
		
	    try {lblypos=((Integer)(MDR.getIntegerConstructProperty(mid,(int)0,"lblypos"))).intValue();}
	    catch(Exception e1) {}
	}
		
	
	/**
	 * Rejects a name already in modelMap with IntegrityException; otherwise MDR.createModel
	 * allocates the mid and the constructor registers the model. Any other failure is wrapped in
	 * InconsistentException.
	 */
	public static Model createModel(String modelName) throws IntegrityException{
		if(modelMap.containsKey(modelName)){
			throw new IntegrityException("Model "+modelName+" already exists","Model",0,-1);
		}
		Model result;
		try{
			result=new Model(MDR.createModel(modelName), modelName);
			return result;
		} catch (Exception e) {
			throw new InconsistentException("Failed to remove "+modelName+" from repository",e);
		}
	}
	
	/**
	 * Builds a model for a caller-supplied mid without creating it in MDR, though the constructor
	 * still reads its type hierarchy and display properties from MDR.
	 */
	public static Model createTransientModel(int mid,String modelName) throws IntegrityException{
		if(modelMap.containsKey(modelName)){
			throw new IntegrityException("Model "+modelName+" already exists","Model",0,-1);
		}
		Model result;
		try{
			result=new Model(mid, modelName);
			modelMap.put(modelName,result);
			return result;
		} catch (Exception e) {
			throw new InconsistentException("Failed to remove "+modelName+" from repository",e);
		}
	}
	
	/**
	 * Looks the model up by name and delegates to remove(), so it fails the same way if the model
	 * still holds constructs.
	 */
	public static void removeModel(String modelName) throws IntegrityException{
		if(modelMap.containsKey(modelName)){
			((Model)modelMap.get(modelName)).remove();
		}else{
			throw new IntegrityException("Reposity does not contain "+modelName,"Model",1,-1);
		}
	}
	
	/**
	 * Only an empty model can be removed: one holding, say, two constructs throws
	 * IntegrityException and nothing changes. MDR is updated before the maps, so if
	 * MDR.removeModel fails both maps still hold the model. On success the object is left with mid
	 * -1 and a null name and construct map.
	 */
	public void remove() throws IntegrityException{
		if(Debugger.atSectionDebugLevel(0,1))
			Logger.debug(this.getClass(),"remove()", "Removing  model "+mid+name);
		int size=constructs.size();
		if(size>0){
			throw new IntegrityException("Can not remove Model, since it contains "+size+" construct(s)","Model",1,mid);
		}
		try{
			MDR.removeModel(mid);
			modelMap.remove(name);
			midMap.remove(new Integer(mid));
		} catch (Exception e) {
			throw new InconsistentException("Failed to remove Model mid="+mid,e);
		}
		
		mid=-1;
		name=null;
		constructs=null;
	}

	/**
	 * Retracts every construct and then removes the model; constructs are sorted with the first
	 * construct as the Comparator and retracted from the end of that order backwards. The length
	 * check is needed because c[0] supplies the comparator. An IntegrityException from remove(),
	 * such as constructs still remaining, becomes an InconsistentException.
	 */
	public void retract(){
		if(Debugger.atSectionDebugLevel(0,1))
			 Logger.debug(this.getClass(), "retract()", "Retracting model "+mid+":"+name+"");
		Construct c[]=getConstructs();
		if(c.length>0){
			Arrays.sort(c,c[0]);
			for(int i=c.length-1;i>=0;i--)
				c[i].retract();
		}
		try {
			remove();
		} catch (IntegrityException e) {
			throw InconsistentException.newInconsistentException("Failed to remove Model mid="+mid,e);
		}
	}
	
	private void addModelToMap(){
		modelMap.put(name,this);
		midMap.put(new Integer(mid),this);
	}
	
	/**
	 * Order follows HashMap iteration and is not sorted.
	 */
	public static Model[] getModels(){
		return (Model[])modelMap.values().toArray(new Model[0]);
	}
	
	
	public static boolean exists(String modelName){
		return modelMap.containsKey(modelName);
	}
	
	
	public static boolean exists(int MID){
		return midMap.containsKey(new Integer(MID));
	}
	
	/**
	 * Searches the cache only; nothing is fetched from MDR, so only models loaded or created
	 * through this class are found.
	 */
	public static Model getModel(String name) throws NotFoundException{
		if(modelMap.containsKey(name)){
			return (Model)modelMap.get(name);
		}

		throw new NotFoundException("No model with name \""+name+"\" found");
	}
	
	/**
	 * Same cache-only lookup as by name, using the mid map.
	 */
	public static Model getModel(int MID) throws NotFoundException{
		Object key=new Integer(MID);
		if (midMap.containsKey(key)){
			return (Model)midMap.get(key);
		}
		throw new NotFoundException("No model with mid \""+MID+"\" found");
	}
	
	public TypeHierarchy getTypeHierarchy(){
		return th;
	}
	
	/**
	 * Creates the construct in MDR first to get its cid, then caches it under cName; a construct
	 * with a name already in the map replaces that entry. Failures are wrapped in
	 * InconsistentException.
	 */
	public Construct createConstruct(String cName, int cClass, boolean isRoot){
		try{
			int cid=MDR.createConstruct(mid,cName,cClass,isRoot);
			Construct con=new Construct(this,cid,cName,cClass,isRoot);
			constructs.put(cName,con);
			return con;
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException("Unable to create Construct",e);
		}
	}
	/**
	 * Same as createConstruct but uses the given cid and writes nothing to MDR.
	 */
	public Construct createTransientConstruct(int cid,String cName, int cClass, boolean isRoot){
		try{
			Construct con=new Construct(this,cid,cName,cClass,isRoot);
			constructs.put(cName,con);
			return con;
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException("Unable to create Construct",e);
		}
	}	
	
	public String getName(){
		return name;
	}

	public int getMID(){
		return mid;
	}

	/**
	 * Looks only in this model's construct map, so a construct of another model is not found.
	 */
	public Construct getConstruct(String name) throws NotFoundException{
		Construct c;
		if((c = (Construct)constructs.get(name)) == null)
			throw new NotFoundException("No construct \""+name+"\" found in "+"model \""+this.name+"\"");
		return c;
	}
	
	public Construct[] getConstructs(){
		return (Construct[])constructs.values().toArray(new Construct[0]);
	}
	
	// With full set, each construct's scheme is loaded before it is returned
	public Construct[] getConstructs(boolean full){
		if(!full)
			return getConstructs();
		Construct[] constructArr=new Construct[constructs.size()];
		int i=0;
		Iterator cIt=constructs.keySet().iterator();
		while(cIt.hasNext()){
			String consName=(String)cIt.next();
			Construct cons=(Construct)constructs.get(consName);
			cons.getScheme();
			constructArr[i++]=cons;
		}
		return constructArr;
	}

	
	/**
	 * Delegates to the type hierarchy found when the model was built.
	 */
	public List getTypeObjects() throws AutoMedException{
		return th.getTypeObjects();
	}
	
	/**
	 * Renames in MDR first; each checked failure becomes IntegrityException and leaves the cache
	 * untouched. On success only modelMap is re-keyed, since midMap is keyed by the unchanged mid.
	 */
	public void setName(String modelName)throws IntegrityException{
		try {
			MDR.setModelName(mid,modelName);
		}
		catch(SQLException sqle){throw new IntegrityException("Failed to set model name",getClass().getName(),1,-1);}
		catch(IOException ioe){throw new IntegrityException("Failed to set model name",getClass().getName(),1,-1);}
    	catch(MDRException mdre){throw new IntegrityException("Failed to set model name",getClass().getName(),1,-1);}
    	catch(DSRException dsre){throw new IntegrityException("Failed to set model name",getClass().getName(),1,-1);}
		modelMap.remove(name);
		name=modelName;
		modelMap.put(name,this);
	}
	
	
	/**
	 * Drops the cached entry only; MDR is not touched here.
	 */
	protected void removeConstructFromMap(String name) throws IntegrityException{
		constructs.remove(name);
	}

	public String getModelDescription() { return getModelDescription(false); }
	/**
	 * Builds text such as "3 er {\n" followed by each construct's description indented by two
	 * spaces and a closing brace, in HashMap order; full is passed on to each construct.
	 */
	public String getModelDescription(boolean full){	
		String s=""+mid+" "+name+" {\n";
		Construct[] cons=getConstructs();
		for(int i=0;i<cons.length;i++)
			s+=cons[i].getConstructDescription("  ",full);
		s+="}";
		return s;
	}
	
	/**
	 * The tokenizer overload expects its current token already read, so the first token is fetched
	 * before calling it.
	 */
	public void importConstructs(InputStream is) throws IOException, AutoRepException, AutoMedException, SQLException{
		Syntax.Tokenizer st=new Syntax.Tokenizer(new InputStreamReader(is));
		st.getNextToken();
		importConstructs(st);
		st.getCurrentToken(4);
	}

	void importConstructs(Syntax.Tokenizer in) throws IOException, AutoRepException, AutoMedException, SQLException{
		// Construct.read must advance the tokenizer past each construct it reads, otherwise this
		// condition stays true and the loop does not end.
		while(in.getCurrentToken().type==21){
			Construct.read(this,in);
		}
	}

	/**
	 * Flushes but does not close the stream, so the caller keeps ownership of it.
	 */
	public void exportConstructs(OutputStream os){
		PrintWriter pw=new PrintWriter(os);
		exportConstructs(pw);
		pw.flush();
	}

	public void exportConstructs(PrintWriter pw){exportConstructs(pw,"");}
	/**
	 * Constructs are sorted with the first construct as the Comparator, so output follows that
	 * ordering rather than HashMap order; prefix indents each written construct.
	 */
	void exportConstructs(PrintWriter pw,String prefix){
		Construct c[]=getConstructs();
		if(c.length>0) Arrays.sort(c,c[0]);
		for(int i=0;i<c.length;i++) c[i].write(pw,prefix);
	}

	public static Model read(InputStream is) throws IOException,AutoRepException,AutoMedException,SQLException {return read(is,null);}
	/**
	 * Primes the tokenizer with the first token, reads one model, then checks the final token, as
	 * importConstructs does.
	 */
	public static Model read(InputStream is, String name) throws IOException,AutoRepException,AutoMedException,SQLException{
		Syntax.Tokenizer st=new Syntax.Tokenizer(new InputStreamReader(is));
		st.getNextToken();
		Model model=read(st,name);
		st.getCurrentToken(4);
		return model;
	}

	static Model read(Syntax.Tokenizer in) throws IOException,AutoRepException,AutoMedException,SQLException {return read(in,null);}
	/**
	 * Reads the header, creates the model under the given name or, when name is null, under the
	 * name from the stream, then imports its constructs and checks the closing token. Passing
	 * another name avoids the IntegrityException createModel throws when the stream's name already
	 * exists. The last getNextToken leaves the tokenizer on the token after the model for the
	 * caller.
	 */
	static Model read(Syntax.Tokenizer in,String name) throws IOException,AutoRepException,AutoMedException,SQLException {
		in.getCurrentToken(29);
		String oldName=in.getNextToken(1,2).sval;
		if(name==null) name=oldName;
		in.getNextToken(6);
		in.getNextToken();
		Model model=createModel(name);
		model.importConstructs(in);
		in.getCurrentToken(7);
		in.getNextToken();
		return model;
	}

	public void write(OutputStream os){
		PrintWriter pw=new PrintWriter(os);
		write(pw);
		pw.flush();
	}

	public void write(PrintWriter pw){write(pw,"");}
	/**
	 * Writes the model line, the sorted constructs indented two spaces deeper than prefix, and a
	 * closing brace; the name goes through Syntax.makeIdentifierSafe.
	 */
	private void write(PrintWriter pw,String prefix){
		pw.println(prefix+"model "+Syntax.makeIdentifierSafe(name)+" {");
		exportConstructs(pw,prefix+"  ");
		pw.println(prefix+"}");
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getXPos()
	 */
	public int getXPos() {
		return xpos;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getYPos()
	 */
	public int getYPos() {
		return ypos;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setXPos(int)
	 */
	public void setXPos(int x) {
		setPosition(x,ypos);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setYPos(int)
	 */
	public void setYPos(int y) {
    	setPosition(xpos,y);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setPosition(int, int)
	 */
	public void setPosition(int x, int y) {
    	// -1 is stored as 0, so setPosition(-1, 5) records xpos 0 and ypos 5. Both MDR writes come
    	// before the fields change, so on failure the fields keep their old values and
    	// InconsistentException is thrown; MODEL_CHANGED is fired only after a successful update.
    	try{
    	  if (x==-1) x=0;
    	  if (y==-1) y=0;
		  MDR.setConstructProperty(mid,(int)0,"xpos",new Integer(x),"");
		  MDR.setConstructProperty(mid,(int)0,"ypos",new Integer(y),"");
		  xpos=x;
		  ypos=y;
		} catch (Exception e) {
			throw new InconsistentException("Unable to update model "+mid+":"+name+"'s position",e);
		}
		fireModelChangeEvent(ModelChangeEvent.MODEL_CHANGED,this);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setAbsolutePosition(int, int)
	 */
	public void setAbsolutePosition(int x, int y) {
		// A model is not positioned relative to anything, so absolute and relative positions are
		// the same.
		setPosition(x, y);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getPosition()
	 */
	public Point getPosition() {
		return new Point(xpos,ypos);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getAbsolutePosition()
	 */
	public Point getAbsolutePosition() {
		return getPosition();
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getPositionedRelativeTo()
	 */
	public uk.ac.ic.doc.automed.editor.Positionable getPositionedRelativeTo() {
		// null means the model's position is absolute.
		return null;
	}


	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getLabelXPos()
	 */
	public int getLabelXPos() {
		return lblxpos;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getLabelYPos()
	 */
	public int getLabelYPos() {
		return lblypos;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getLabelPosition()
	 */
	public Point getLabelPosition() {
		return new Point(lblxpos,lblypos);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setLabelXPos(int)
	 */
	public void setLabelXPos(int x) {
		setLabelPosition(x,lblypos);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setLabelYPos(int)
	 */
	public void setLabelYPos(int y) {
		setLabelPosition(lblxpos,y);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setLabelPosition(int, int)
	 */
	public void setLabelPosition(int x, int y) {
    	// Same rules as setPosition: -1 becomes 0, MDR is written first, and MODEL_CHANGED is
    	// fired only after success.
    	try{
      	  if (x==-1) x=0;
      	  if (y==-1) y=0;
		  MDR.setConstructProperty(mid,(int)0,"lblxpos",new Integer(x),"");
		  MDR.setConstructProperty(mid,(int)0,"lblypos",new Integer(y),"");
		  lblxpos=x;
		  lblypos=y;
		} catch (Exception e) {
			throw new InconsistentException("Unable to update model "+mid+":"+name+"'s label's position");
		}
		fireModelChangeEvent(ModelChangeEvent.MODEL_CHANGED,this);
	}



	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getForegroundColor()
	 */
	public Color getForegroundColor() {
		return foregroundColor;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setForegroundColor(java.awt.Color)
	 */
	public void setForegroundColor(Color c) {
		// Stores getRGB, which includes alpha, matching the hasalpha colour built in the
		// constructor; unlike the position setters, the colour setters fire no change event.
		try {
			MDR.setConstructProperty(mid,(int)0,"fgColor",new Integer(c.getRGB()),"");
			foregroundColor=c;
		} catch (Exception e) {
			throw new InconsistentException("Problem setting construct color",e);
		}		
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getBackgroundColor()
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setBackgroundColor(java.awt.Color)
	 */
	public void setBackgroundColor(Color c) {
		try {
			MDR.setConstructProperty(mid,(int)0,"bgColor",new Integer(c.getRGB()),"");
			backgroundColor=c;
		} catch (Exception e) {
			throw new InconsistentException("Problem setting construct color",e);
		}
		
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#getTextColor()
	 */
	public Color getTextColor() {
		return textColor;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.editor.Positionable#setTextColor(java.awt.Color)
	 */
	public void setTextColor(Color c) {
		try {
			MDR.setConstructProperty(mid,(int)0,"txtColor",new Integer(c.getRGB()),"");
			textColor=c;
		} catch (Exception e) {
			throw new InconsistentException("Problem setting construct color",e);
		}
	}

	public String toString(){
		return "model:"+name;
	}

	public PersistentKey getKey(){
		// Identifies the model by its mid and class.
		return new PersistentKey(mid,Model.class);
	}

	public Map getPersistentAttributes(){
		Map map=new HashMap();
		// Holds name, the fully loaded constructs and the type objects; if an AutoMedException is
		// thrown, it is logged and the entries put so far are returned.
		try{
			map.put("name",getName());
			if (Debugger.atSectionDebugLevel(3,8)) Logger.debug(this.getClass(),"getPersistentAttributes()","Model description \n" + getModelDescription(true) + "\n");
			map.put("constructs",Arrays.asList(getConstructs(true)));
			map.put("types",getTypeObjects());
		}catch(AutoMedException ame){
			Logger.error("Failed to get persistent attributes for model "+getName()+": "+ame.getMessage(),ame);
		}
		return map;
	}

	/**
	 * Returns the label of this model.
	 * @return model label
	 */
	public String getLabel(){
		return Syntax.escapeString(this.getName());
	}

	/**
	 * Does nothing; the label of a model is its name.
	 */
	public void setLabel(String label){
	}

	/**
	 * Returns a reference to the object this Positionable represents in the repository
	 * @return - underlying repository object
	 */
	public Object getRepObject(){
		return this;
	}
		

	/**
	 *  Add a ModelsListener to the collection of observers interested in watching
	 * events in the Models collection.
	 *
	 * @param nl
	 */
	static public boolean addModelsListener(ModelsListener nl){
		// Set semantics: adding a listener already registered returns false and adds nothing.
		return modelsListeners.add(nl);
	}
	/**
	 * Remove a ModelsListener from the collection of observers interested in watching
	 * events in the Models collection.
	 *
	 * @param nl
	 */
	static public boolean removeModelsListener(ModelsListener nl){
		return modelsListeners.remove(nl);
	}
	/**
	 * Fire an event on the collection of ModelsListeners
	 * currently watching Models for changes (addition or deletion
	 * of models).
	 *
	 * @param type
	 * @param delta
	 * @throws InconsistentException
	 */
	static void fireModelsEvent(int type, Positionable delta){
		// The event is built first, so its constructor rejects a delta of the wrong class even
		// with no listeners. The switch runs inside the loop, so an unsupported type such as
		// CONSTRUCT_ADDED is reported only if at least one listener exists; listeners are called
		// in HashSet order.
		ModelChangeEvent nce=new ModelChangeEvent(type,delta);
		Iterator i=modelsListeners.iterator();
		while(i.hasNext()){
			switch(type){
			case ModelChangeEvent.MODEL_ADDED:
				((ModelsListener)i.next()).modelAdded(nce);
				Model s=(Model) delta;
				break;
			case ModelChangeEvent.MODEL_REMOVED:
				((ModelsListener)i.next()).modelRemoved(nce);
				break;
			default:
				throw new InconsistentException("Can't fire ModelsEvent type="+type+" on object "+delta);
			} // switch
		} // while
	} // fireModelsEvent

	static{
		// Runs once when the class is first used: loads all models, then registers reloadModels by
		// reflection as a DSR reload hook; a failure to register is printed and the loaded models
		// stay.
		loadModels();
		try{
			DSR.addReloadHook(Model.class.getMethod("reloadModels",new Class[]{}));
		}catch(Throwable t){
			System.err.println(t.toString());
			t.printStackTrace(System.err);
		}
		// Created after loadModels, so nothing during the initial load can use modelsListeners.
		modelsListeners=new HashSet();
	}

	/**
	 * Listeners for changes to this model
     */
	Set modelChangeListeners=new HashSet();

	public boolean addModelChangeListener(ModelChangeListener scl){
		// null marks a model whose MODEL_REMOVED event has already been fired.
		if (modelChangeListeners==null) return false;  //model has been removed
		return modelChangeListeners.add(scl);
	}
	public boolean removeModelChangeListener(ModelChangeListener scl){
		if (modelChangeListeners==null) return false;  //model has been removed
		return modelChangeListeners.remove(scl);
	}
	/**
	 * Listeners are called in HashSet order; MODEL_ADDED has no case here, so firing it with any
	 * listener registered throws. After MODEL_REMOVED reaches every listener the set is dropped,
	 * later adds and removes return false and later fires throw.
	 */
	void fireModelChangeEvent(int type, Positionable delta){
		if (modelChangeListeners==null)
			throw new InconsistentException("Attempt to fire an event on deleted model ");
		ModelChangeEvent sce=new ModelChangeEvent(type,delta);
		Iterator i=modelChangeListeners.iterator();
		while(i.hasNext()){
			switch(type){
			case ModelChangeEvent.CONSTRUCT_ADDED:
				((ModelChangeListener)i.next()).constructAdded(sce);
				break;
			case ModelChangeEvent.CONSTRUCT_REMOVED:
				((ModelChangeListener)i.next()).constructRemoved(sce);
				break;
			case ModelChangeEvent.CONSTRUCT_CHANGED:
				((ModelChangeListener)i.next()).constructChanged(sce);
				break;
			case ModelChangeEvent.MODEL_REMOVED:
				((ModelChangeListener)i.next()).modelRemoved(sce);
				break;
			case ModelChangeEvent.MODEL_CHANGED:
				((ModelChangeListener)i.next()).modelChanged(sce);
				break;
			default:
				throw new InconsistentException("Can't fire ModelChangeEvent type="+type+" on construct "+delta);
			} // switch
		} // while
		if (type==ModelChangeEvent.MODEL_REMOVED)
			modelChangeListeners=null;
	} // fireModelChangeEvent
}
