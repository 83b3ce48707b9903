package uk.ac.ic.doc.automed.p2p.protocol.model;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryRepository;
import uk.ac.ic.doc.automed.util.DateUtil;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Represents a schema description saved in directory repository. A schema description
 * contains a name, brief description and the schema itself.
 */
public class SchemaDescription implements P2PDirectoryObject
{
	private String name;
	private String description;
	private String structure;
	private String status;
	private String lastUpdate;
	/**
	 * Leaves status and lastUpdate null, so getAgeTime reports a zero age for objects built this
	 * way.
	 */
	public SchemaDescription(String name,String description,String structure)
	{
		this.name=name;
		this.description=description;
		this.structure=structure;
	}
	
	public SchemaDescription(String name,String description, String structure, String status, String lastUpdate)
	{
		this.name=name;
		this.description=description;
		this.structure=structure;
		this.status = status;
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Keys are the directory row column names, including "last_update". A missing key gives a null
	 * field, not the text "null".
	 */
	public SchemaDescription(Map values)
	{
		this.name=toString(values.get("name"));
		this.description= toString(values.get("description"));
		this.structure = toString(values.get("structure"));
		this.status = toString(values.get("status"));
		this.lastUpdate = toString(values.get("last_update"));
	}

	/** 
	 * Returns the SHDM structure of the Schema Object.
	 * @return schema structure 
	 */
	public String getStructure()
	{
		return structure;
	}
	
	/**
	 * Returns the schema name or Schema ID.
	 * @return schema name or ID 
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the schema description.
	 * @return schema description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Returns the schema status. For example, active, inactive or garbage collect.
	 * 
	 * @return schema status
	 */
	public String getStatus()
	{
		
		try
		{
			// status holds the directory's own code. It is matched against the codes configured
			// under psActive, psInactive and psFlush, and any other code gives null.
			if(status==null)
				return null;
			if(status.equals(AppToolKit.getProperty("psActive", null)))
				return "active";
			else
				if(status.equals(AppToolKit.getProperty("psInactive", null)))
					return "inactive";
				else
					if(status.equals(AppToolKit.getProperty("psFlush", null)))
						return "garbage collect";
					
		}catch(AutoMedException ame)
		{
			ame.printStackTrace();
			return null;
		}
			
		
		return null;
	}
	
	/**
	 * Returns the time information in HH : MM : SS format. Response time indicates
	 * the last update time. This update time is recorded in milli seconds on the
	 * directory server. The schema age is calculated from the current client to the 
	 * most recent last update time from the directory server.
	 *
	 * @return  the total time information to indicate the last update time
	 */
	public String getAgeTime()
	{
		if(lastUpdate!=null && !lastUpdate.equals("null"))
		{
			// lastUpdate is a millisecond count held as decimal text. Text that is not a number
			// makes new Long throw NumberFormatException.
			Date lastUpdateDate = DateUtil.getDate(new Long(lastUpdate).longValue());
			Date currentDate = new Date();
			long []ageItems = DateUtil.subtractDate(lastUpdateDate, currentDate);
			// A null result means the server's update time is ahead of this client's clock. The
			// age is then shown as zero rather than negative.
			if (ageItems == null){//should not be negative age, report an error otherwise
				Logger.error("Schema last update date recorded on directory server "+lastUpdateDate.toString()+" is later than current date on this client " + currentDate.toString());
				return DateUtil.getClockRepresentation(new long[] {0,0,0});				
			}
		
			return DateUtil.getClockRepresentation(ageItems);
		}
		else 
			return DateUtil.getClockRepresentation(new long[] {0,0,0});
	}
	public String toString(Object o)
	{
		if(o==null)
			return null;
		
		return o.toString();
			
	}
	public boolean persist() throws SQLException
	{
		// Only name, description and structure are written, and status and last update are left to
		// the repository.
		if(name!=null && description!=null && structure!=null)
			return P2PDirectoryRepository.getRepository().addSchema(name,description,structure);
		else
			return false;
	}

	public static List convertIntoObjects(List rows) throws SQLException
	{
		List objects= new LinkedList();
		Map row;
		for(Iterator it=rows.iterator();it.hasNext();)
		{
			row = (Map) it.next();
			SchemaDescription so = new SchemaDescription(row);
			objects.add(so);
		}
		return objects;
   }

	/**
	 * The element order must match getMetaData. Null fields become the literal "null", which
	 * isValid rejects as a structure.
	 */
	public List getAsList()
	{
		List result = new Vector();
		if(name!=null)
			result.add(name);
		else
			result.add("null");
		
		if(description!=null)
			result.add(description);
		else
			result.add("null");
	
		
		if(structure!=null)
			result.add(structure);
		else
			result.add("null");	
		
		if(status!=null)
			result.add(status);
		else
			result.add("null");	
		
		if(lastUpdate!=null)
			result.add(lastUpdate);
		else
			result.add("null");	
	
		return result;
	}
		
	
	public List getMetaData()
	{
		List result = new Vector();
		result.add("name");
		result.add("description");
		// The structure travels under the column "automed_objects", and createFrom looks it up by
		// the same name.
		result.add("automed_objects");
		result.add("status");
		result.add("last_update");
		return result;
	}
	
	public boolean isValid()
	{
		boolean valid = false;
		// "null" is rejected because getAsList writes that literal when the structure is missing.
		if(name!=null && structure!=null && !structure.equals("") && !structure.equals("null"))
			valid = true;
		
		return valid;
	}
	
	/**
	 * Columns are found by name, so metadata may list them in any order. Missing columns default
	 * to "", except lastUpdate, which stays null so that getAgeTime gives a zero age.
	 */
	public static SchemaDescription createFrom(List data, List metadata) 
	{
		
		int namePos = metadata.indexOf(new String("name"));
		int descPos = metadata.indexOf(new String("description"));
		int strucPos = metadata.indexOf(new String("automed_objects"));
		int statusPos = metadata.indexOf(new String("status"));
		int lastUpdatePos = metadata.indexOf(new String("last_update"));
		
		String name = namePos==-1? "" : (String) data.get(namePos);
		String description = descPos==-1? "" : (String) data.get(descPos);
		String structure = strucPos==-1? "" : (String) data.get(strucPos);
		String status = statusPos==-1? "" : (String) data.get(statusPos);
		String lastUpdate = lastUpdatePos==-1? null : (String) data.get(lastUpdatePos);
		
		return new SchemaDescription(name,description,structure,status,lastUpdate);
	}
	
	/**
	 * Hashing and equality look only at the name. Description, structure and status play no part.
	 */
	public int hashCode()
	{
		return name.hashCode();
	}
	
	public String toString ()
	{
		return name; 
	}
	
	public boolean equals(Object o)
	{
		return ((o instanceof SchemaDescription) && (this.hashCode()==o.hashCode()));
	}
}
