package uk.ac.evmerel.dcs.automed.wrappers;

import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.log.MLevel;
import com.mchange.v2.log.MLogger;
import com.mchange.v2.log.jdk14logging.Jdk14MLog;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import uk.ac.evmerel.dcs.automed.modelmanagement.BBKSQLModelDef;
import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.sql.IQLForSQLQueryParser;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Implements Wrapper interface for basic SQL datasources 
 * without stored procedures.
 * 
 * @see Wrapper
 * 
 */

public class BBKSQLWrapper extends AutoMedWrapper {

	
	/**
	 * Logger for this class. Same Logger used by other QProc classes.
	 */
	protected static Logger _logger = QProcLogger.getLogger();

	/**
	 * <p>
	 * Boolean value that is set to true if bag semantics is enabled and allowed.
	 * Default is <code>false</code>.
	 * </p>
	 */
	protected boolean bagSemantics = false;

	
	
	/**
	 * Pooled data sources, keyed by connection URL, so that wrappers
	 * connecting to the same URL share the same data source object.
	 */
	protected static Map poolMap = new HashMap();

	/**
	 * This static map can be used to remember partial results across calls
	 * to a wrapper. The key is the data source URL followed by the string form of the query and the value is
	 * the open <code>ResultSet</code> from which further packets are read.
	 */
	protected static Map resultSetMap = new HashMap();
	
	/**
	 * This map stores translators for the different wrapper calls
	 * used in a session. The key is the data source URL followed by the string form of the query and the value
	 * is the corresponding IQL2SQL translator. This avoids retranslating the same
	 * query multiple times over an incremental execution mechanism.
	 */
	private static Map translatorMap = new HashMap();
	
	/**
	 * Maps table names in the schema associated with this wrapper to
	 * a list of columns part of the table's primary key.
	 */
	protected Map pkMap;
	/**
	 * Name of the product, as extracted by a JDBC API call to get the product
	 * name. For example, postgresql.
	 * 
	 */
	protected String productName;
	
	/**
	 * Version of the product, as extracted by a JDBC API call to get the version.
	 * For example, 8.1.8 (sic).
	 */
	protected String productVersion;
	
	/**
	 * Major version of the product, as extracted by a JDBC API call to get the major
	 * version. For example, 8.
	 */
	protected int productMajorVersion;
	
	/**
	 * Minor version of the product, as extracted by a JDBC API call to get the minor
	 * version. For instance, 0.
	 */
	protected int productMinorVersion;
	
	/**
	 * Index of the next result set column whose value is inserted into
	 * the head pattern.
	 */
	int patternValuesIndex;

	
	
	/**
	 * Makes sure the logger is not <code>null</code>.
	 */
	public BBKSQLWrapper()
	{
		// _logger is static, so a null value is replaced for all instances.
		if ( _logger == null)
			_logger = QProcLogger.getLogger();
	}
	
	/**
	 * Creates a wrapper from the settings of an access method, connects to the
	 * data source and extracts the primary key information of the schema.
	 * @param am access method passed by HDM constructing this wrapper
	 */
	public BBKSQLWrapper( AccessMethod am, String password) throws DataSourceException {
		this();
    this.am = am;
		this.password = am.getPassword();
		username = am.getUsername();
		url = am.getURL();
		driver = am.getDBDriver();
		s = am.getSchema();
		awf = getDefaultWrapperFactory();
		connect();
		cacheWrapper();
		// set the features of the wrapper...
		try
		{
			// Features must be set before getPKInfoInWrapper, which throws unless feature 2 of the
			// model definition is in use.
			ModelDef model = awf.getModelDefinition();
			model.setFeatures(am.getAutoMedWrapperFactoryFeatures());
		}
		catch( Exception ex) 
		{
			throw InconsistentException.newInconsistentException("Unable to set features of brand new WrapperFactory! ", ex);
		}
		// Reads s, taken from the access method above.
		getPKInfoInWrapper();
	}
	
	/**
	 * Outputs a new AutoMedWrapper instance created by the given wrapper factory,
	 * connected with the given settings. If a schema name is given, the schema
	 * is attached and its primary key information extracted.
	 * 
	 * @return an AutoMedWrapper instance.
	 */
	public static AutoMedWrapper newAutoMedWrapper( String username, String password, String driver, 
			String url, 
			String schemaName, 
			AutoMedWrapperFactory awf)
			throws IntegrityException, DataSourceException
		{
			// assume no-arg constructor.
			 BBKSQLWrapper wrapper = (BBKSQLWrapper) ((BBKSQLWrapperFactory) awf).newAutoMedWrapper();
			 wrapper.password = password;
			 wrapper.username = username;
			 wrapper.url = url;
			 wrapper.driver = driver;
			 wrapper.awf = awf;
			 wrapper.connect();
			 wrapper.cacheWrapper();
			 // Without a schema name no primary key information is read, and getPKMap returns
			 // null.
			 if( schemaName != null) {
				 wrapper.getSchema(schemaName);
				 // Runs after getSchema because getPKInfoInWrapper reads s.
				 wrapper.getPKInfoInWrapper();
			 }
				 
			 return wrapper;
		}
	
	

	/**
	 * This method creates and registers a pooled data source for the URL of
	 * this wrapper. These database connections will be used by this wrapper instance 
	 * to run queries.
	 * It also extracts some pieces of metadata about this Data Source
	 * via JDBC calls.
	 */
	@Override
	protected void connect() throws DataSourceException {
		try {
			MLogger ml = Jdk14MLog
	        		.getLogger();
			// Sets the c3p0 logger to WARNING, so only warnings and errors from the pool appear.
			ml.setLevel(MLevel.WARNING);
			
			// Pooled:
			DataSource unpooled = DataSources
			.unpooledDataSource(url, username,
					password);
			DataSource pooled = DataSources
					.pooledDataSource(unpooled);
			// A later connect to the same URL replaces this entry. All wrappers for that URL then
			// get connections from the newer pool.
			poolMap.put(url, pooled);
			// Three connections are held at once, so the pool has to supply three distinct
			// connections before any query runs.
			Connection con1 = pooled
					.getConnection();
			Connection con2 = pooled
					.getConnection();
			Connection con3 = pooled
			.getConnection();

			// assign a number of variables the purpose of
			// which is explained above in field definitions.
			getProductDetails(con1);
						
			// Closing a pooled connection returns it to the pool. Product details are read from
			// con1 before it is closed.
			con1.close();
			con2.close();
			con3.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataSourceException("Error trying to connect to data source at "
					+ url);
		}

	}
	
	/**
	 * Returns the wrapper factory of this wrapper, instantiating
	 * a BBKSQLWrapperFactory if necessary.
	 * @return an AutoMedWrapperFactory for this wrapper type
	 * 
	 */
	@Override
	protected AutoMedWrapperFactory getDefaultWrapperFactory()
	{
		if ( awf == null)
			awf = new BBKSQLWrapperFactory();
		return awf;
	}
	
	/**
	 * @return the IQL protocol name standard for this wrapper.
	 */
	@Override
	public String getProtocolName() { return "jdbc";}

	
	/**
	 * For efficiency reasons, we want to extract primary key information
	 * when the wrapper is first connected. Then the <code>getPKMap</code> information will
	 * be available.
	 *
	 */
	protected void getPKInfoInWrapper() throws DataSourceException
	{
		try {
			ModelDef model = awf.getModelDefinition();
			if (!model.isFeatureInUse(BBKSQLModelDef.PRIMARY_KEY)) {
				throw new DataSourceException(
						"Support for primary key is necessary.");
			}
			Construct automed_table = Model.getModel(
					model.getAutoMedModelName()).getConstruct(
					"table");
			Construct automed_primary_key = Model.getModel(
					model.getAutoMedModelName()).getConstruct(
					"primary_key");

			pkMap = new HashMap();
			SchemaObject[] sObjects = s.getSchemaObjects();
			int tableNum = 0;
			int keyNum = 0;
			for (int i = 0; i < sObjects.length; i++) {
				SchemaObject tempSO = sObjects[i];
				if (tempSO.getConstruct().getConstructClass() == automed_table
						.getConstructClass()) {
					tableNum++;
				} 
				else if (tempSO.getConstruct().getName().equals(automed_primary_key
						.getName())) {
					keyNum++;
					// Two prefix characters are dropped, then everything up to one character past
					// the first '<'. What remains to the first ',' is the table, and between that
					// ',' and the first '>' is the key column. For a string shaped like
					// "<<pk,<<t,c>>>>", the table is t and the column is c.
					String tempString = tempSO.getSchemeNamesString()
							.substring(2);
					tempString = tempString.substring(tempString.indexOf('<') + 2);
					String tempTable = tempString.substring(0, tempString
							.indexOf(','));
					List pkList;
					if (pkMap.containsKey(tempTable))
						pkList = (List) pkMap.get(tempTable);
					else
						pkList = new LinkedList();
					// Each key object appends one column, so a composite key gives one list with
					// its columns in schema object order.
					pkList.add(tempString.substring(tempString.indexOf(',') + 1,
							tempString.indexOf('>')));
					pkMap.put(tempTable, pkList);
				}
			}
			if (keyNum < tableNum) {
				throw new DataSourceException(
						"At least one table has no primary key: " + pkMap);
			}
		}
		catch( NotFoundException ex) {
			// A NotFoundException is printed and not rethrown. getPKMap may then return null or a
			// partly filled map.
			ex.printStackTrace();
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public QueryParser getQueryParser(ASG query)
	{
		// The parser reads the printed form of the query, not the ASG itself.
		Reader r = new BufferedReader(new StringReader( query.toString()));
		return new IQLForSQLQueryParser( r); 
	}
	
	
	/**
	 * This method is not implemented here and actually throws
	 * a NotImplementedException.
	 * 
	 * @param q
	 * @return ASG representing result of query
	 * @throws DataSourceException,
	 *             NotFoundException
	 */
	@Override
	public ASG executeIQL(ASG q) throws DataSourceException, NotFoundException
	{
		throw new NotImplementedException("Use executeIQL(ASG g, QueryProcessorConfiguration qpc) instead");
	}
	
	/*
	 * Translates the query to SQL and executes it, either returning the whole result
	 * or, with incremental processing, the packet with the given number.
	 */
	@Override
	public ASG executeSourceIQL(ASG g, QueryProcessorConfiguration qpc, int packetNumber) throws DataSourceException, NotFoundException
	{

		// bagSemantics is an instance field read by executeInstantly and executeIncrementally. It
		// is recomputed on every call and must be set before either runs.
		try {
			
			
			
		// bag semantics only if allowed by the configuration and supported by the model.
		if( qpc.getBagSemanticsAllowed() && awf.getModelDefinition().isFeatureInUse( BBKSQLModelDef.BAG_SEMANTICS)) {
			bagSemantics = true;
		}
		else
			bagSemantics = false;
		_logger.fine("yo1");
		// use incremental processing or not?
		if( qpc.getIncrementalProcessing() > 0) {
			_logger.fine("yo2");
			// the data source URL and the string form of the query serve as its ID
			String queryID = url + g.toString(); 
			
			// instantiate a translator or get one from the map
			IQL2SQLTranslator i2s;
			// The translator is also cached under the URL and printed query, so later packets skip
			// translation and read the same SQL and head pattern.
			if( translatorMap.containsKey( queryID))
				i2s = (IQL2SQLTranslator) translatorMap.get( queryID);
			else {
				i2s = IQL2SQLTranslator.getInstance( this, null, true);
				 i2s.translate( g);
					i2s.logMaps();
					translatorMap.put( queryID, i2s);
			}

			_logger.fine("yo3");
			String sql = i2s.getQuery();
			ResultSet result = executeLocalQuery( qpc, g, i2s); 
			_logger.fine("yo4");			
			ASG resASG = executeIncrementally( i2s, g, result, qpc, packetNumber);
			_logger.fine("yo5");
			return resASG;
		}
		
		// no incremental processing.
		else {
			IQL2SQLTranslator i2s = IQL2SQLTranslator.getInstance( this, null, true);
			i2s.translate( g);
			String sql = i2s.getQuery();
			i2s.logMaps();
			ResultSet result = executeLocalQuery( qpc, g, i2s); 
			ASG resASG = executeInstantly( i2s, result);
			
			// Only the non-incremental path closes here. With incremental processing,
			// executeIncrementally closes the stored result set once the rows run out.
			closeResultSet( result);
			return resASG;
		}
		}
		catch( Throwable t) {
			t.printStackTrace();
			throw new DataSourceException("Error while executing query on data source.");
		}
	}

		
	
	
	/*
	 * Executes the SQL query. With incremental processing, the result set is
	 * kept in resultSetMap and reused for later packets of the same query.
	 */
	protected ResultSet executeLocalQuery( QueryProcessorConfiguration qpc, ASG g, IQL2SQLTranslator i2s) throws DataSourceException
	{
		ResultSet rs;
		String sql = i2s.getQuery();
		try {
			if( qpc.getIncrementalProcessing() > 0) {
				String queryID = url + g.toString(); 
				if( !resultSetMap.containsKey( queryID)) {
					// The connection taken here is not closed in this method. It stays open with
					// the statement, and closeResultSet closes result set, statement and
					// connection together.
					PreparedStatement stmt = getJDBCConnection().prepareStatement( sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					if( productName.equals("MySQL")) {
						// For MySQL, the JDBC driver treats Integer.MIN_VALUE as a request to
						// stream rows one at a time. Other drivers get the packet size as the
						// fetch hint.
						stmt.setFetchSize( Integer.MIN_VALUE);
					}
					else stmt.setFetchSize( qpc.getIncrementalProcessing());
					_logger.fine("[BBKSQLWrapper] Executing query: " + sql);
					i2s.setParameters( stmt);
					rs = stmt.executeQuery();
					// The open result set is keyed by the URL and the printed query. Later packets of the same
					// query reuse this cursor and continue where the previous packet stopped. Two
					// requests on the same URL whose queries print the same share one cursor.
					resultSetMap.put( queryID, rs);
				}
				
				return (ResultSet) resultSetMap.get( queryID);
			}
			else {
				PreparedStatement stmt = getJDBCConnection().prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				// A fetch size of 0 leaves the choice to the driver.
				stmt.setFetchSize( 0);
				i2s.setParameters( stmt);
				rs = stmt.executeQuery();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DataSourceException("Unable to execute query "	+ sql, e);
		} 
		return rs;		
	}
	
	/**
	 * Utility method to convert the value of a column in the current row
	 * to a <code>Cell</code> in native IQL form.
	 * @param sqlType the type of the column, e.g. <code>java.sql.Types.BIGINT</code>
	 * @param colOffSet index of the column in the <code>ResultSet</code>
	 * @param rs result set
	 * @return a cell representing the converted value
	 */
	protected Cell sqlCellToIQLCell( int sqlType, int colOffSet, ResultSet rs) throws DataSourceException
	{
		// The SQL NULL check comes first because JDBC getters such as getInt and getDouble return
		// 0 for NULL, which would hide the null.
		try {
			// account for the null value.
			if( rs.getObject( colOffSet) == null)
				return new Cell(6, "Null");
			
			Cell c = null;
			switch( sqlType) {
			// any kind of arbitrary binary data
			case Types.ARRAY: // could be converted to a list
			case Types.BINARY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.DATALINK: // a URL to the data
			case Types.DISTINCT: // custom type
			case Types.JAVA_OBJECT: 
			case Types.LONGVARBINARY: 
			case Types.OTHER:
			case Types.REF:
			// binary
			case Types.VARBINARY:
			case Types.STRUCT: // a structure could be converted to tuple
				throw new NotImplementedException( "...");
			
			// floating point
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.REAL:
				c = new Cell( 12,rs.getDouble( colOffSet));
				break;
			
			// character strings
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				// String values are wrapped in single quotes. For example, the value abc becomes
				// the cell text 'abc'.
				c = new Cell( 13,"'" + rs.getString( colOffSet) + "'");
				break;
			
				
			// integral numeric
			case Types.BIT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				// All integral types, including BIGINT and BIT, are read through getLong.
				c = new Cell( 11,rs.getLong( colOffSet));
				break;
				
			// booleans
			case Types.BOOLEAN:
				boolean b = rs.getBoolean( colOffSet);
				if( b)
					c = new Cell( 6,"True");
				else
					c = new Cell( 6,"False");
				break;
			// 		dates
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				// Calendar.getInstance starts at the current instant, and only year, month and day
				// are overwritten below. Time parts are taken from that instant, not from the
				// column.
				Calendar cal = Calendar.getInstance();
				// only the date part of the value is kept.
				Date d = rs.getDate( colOffSet);
				// have to set the year, month and date...
				cal.set( Calendar.YEAR, d.getYear() + 1900);
				// java.sql.Date counts years from 1900, hence the +1900 above. Its months start at
				// 0 like Calendar.MONTH, so the month is copied unchanged.
				cal.set( Calendar.MONTH, d.getMonth());
				cal.set( Calendar.DATE, d.getDate());
				c = new Cell( 14,cal);
				break;
			}
			// SQL types not listed in the switch leave c null and end here. The binary and
			// structured types above throw NotImplementedException instead.
			if( c == null)
				throw new DataSourceException("Unsupported JDBC SQL data type: " + sqlType);
			return c;
		}
		catch( SQLException ex) {
			// getRow only adds the row number to the message. If reading it fails too, the message
			// names the column alone.
			try {
				// just to remind the real row value (as this method only takes column offset).
				int row = rs.getRow();
				throw new DataSourceException("Error retrieving SQL data for row " + row + ", column " + colOffSet, ex);
			}
			catch( SQLException ex1) {
				throw new DataSourceException("Error retrieving SQL data for column " + colOffSet, ex);
			}
		}
	}
	
	/**
	 * Used by <code>executeSourceIQL</code> to build the sub-result
	 * without incremental processing. Also used by subclasses overriding
	 * <code>executeSourceIQL</code>.
	 * @param i2s the translator this wrapper used to translate the IQL query
	 * @param result the result of the SQL query
	 * @return ASG representation of the list of constants or tuples; e.g. <code>[6, 2, 99]</code>
	 * @throws DataSourceException
	 */
	protected ASG executeInstantly( IQL2SQLTranslator i2s, ResultSet result) throws DataSourceException
	{
		_logger.finest("[BBKSQLWrapper] Beginning to handle result instantly.");
		String colCons;
		String colNil;
		// using bag semantics?
		if( this.bagSemantics) {
			colCons="BCons";
			colNil = "BNil";
		}
		else {
			colCons="Cons";
			colNil = "Nil";
		}
		try {
		ResultSetMetaData meta = result.getMetaData();
		boolean listOfTuples = (i2s.getHeadPattern().root().representsTuple() > 0);
		// or count which will return single value (TODO: other aggregations)
		boolean isCount =  i2s.getHeadPattern().root().representsFunction("count", 1);
		
		if( !listOfTuples) {
			// single value as result
			if( isCount) {
				_logger.finest("[BBKSQLWrapper] Count function query.");
				// A count query is expected to return one row whose first column holds the count.
				result.next();
				ASG g = new ASG( new Cell( 11,result.getInt(1)));				
				return g;
			}
			_logger.finest("[BBKSQLWrapper] Result is a list of constants.");
			// Skeleton (Cons ?) ?: the head slot is reached through l() and the tail through the
			// outer r(). For rows 6 and 2 the result is Cons 6 (Cons 2 Nil).
			Cell resCurrent = 
							new Cell( // Cons Unknown
						new Cell( //	Cons
							new Cell( 6,colCons),
					null), // Cons
					
				null); // Cons .. Unknown
			
			Cell resRoot = resCurrent;
			Cell resParentCurrent = null;
	
			while( result.next()) {
				resCurrent.l().set_r( sqlCellToIQLCell( meta.getColumnType( 1), 1, result));
				Cell resTemp = new Cell( // Cons Unknown
					new Cell( //	Cons
						new Cell( 6,colCons),
				null), // Cons
				
			null); // Cons .. Unknown
				resCurrent.set_r( resTemp);
				resParentCurrent = resCurrent;
				resCurrent = resCurrent.r();
			}
			// With no rows, resParentCurrent is still null and the whole result is Nil. Otherwise
			// the last unfilled tail cell is replaced by Nil.
			if( resParentCurrent == null)
				resRoot = new Cell( 6, colNil);
			else {
				resParentCurrent.set_r( new Cell( 6, colNil));
			}
			ASG res = new ASG( resRoot, false);
			_logger.finest("[BBKSQLWrapper] Finished handling result.");
			return res;
		}
		// list of tuples as result
		else {
			// Any failure while filling a tuple discards the rows gathered so far and yields an
			// empty list.
			try {
				_logger.finest("[BBKSQLWrapper] Result is a list of tuples.");
				ArrayList resList = new ArrayList();
				while( result.next()) {
					
					// TODO: make sure this works with group by clauses!!!
					resList.add( insertValuesInPattern( i2s.getHeadPattern(), meta, result));
				}
			ASG resASG = ASG.toASGList( resList);
			_logger.finest("[BBKSQLWrapper] Finished handling result.");
			return resASG;
			}
			catch( QProcException ex) {
				ex.printStackTrace();
				System.err.println("[BBKSQLWrapper] Exception creating result.");
				return ASG.emptyList();
			}
		}
		}
		catch( SQLException ex) {
			ex.printStackTrace();
			throw new DataSourceException("SQL-related exception", ex);			
		}
		
	}
	
	/**
	 * Used by <code>executeSourceIQL</code> to build the sub-result
	 * for the current packet. Also used by subclasses overriding
	 * <code>executeSourceIQL</code>. 
	 * 
	 * This code is partially redundant with 
	 * code in <code>executeInstantly</code>; the implementation
	 * is the same except the number of iterations is limited.
	 * @param i2s IQL2SQL translator this wrapper used to translate the IQL query
	 * @param result the result of the SQL query
	 * @param qpc configuration containing parameters necessary to handle incremental processing
	 * @return ASG representation of the list of constants or tuples; e.g. <code>[6, 2, 99]</code>
	 * @throws DataSourceException
	 */
	protected ASG executeIncrementally( IQL2SQLTranslator i2s, ASG g, ResultSet result, QueryProcessorConfiguration  qpc, int currentPacketNumber) throws DataSourceException
	{
		_logger.finest("[BBKSQLWrapper] Beginning to handle result incrementally. Packet number: " + currentPacketNumber);
		String colCons;
		String colNil;
		// using bag semantics?
		if( this.bagSemantics) {
			colCons="BCons";
			colNil = "BNil";
		}
		else {
			colCons="Cons";
			colNil = "Nil";
		}

		try {
			ResultSetMetaData meta = result.getMetaData();
			boolean listOfTuples = (i2s.getHeadPattern().root().representsTuple() > 0);
			boolean isCount =  i2s.getHeadPattern().root().representsFunction("count", 1);
			
			if( !listOfTuples) {
				// single value as result
				if( isCount) {
					_logger.finest("[BBKSQLWrapper] Count function query.");
					result.next();
					ASG countRes = new ASG( new Cell( 11,result.getInt(1)));
					closeResultSet( url + g.toString());
					return countRes;
				}
				
				_logger.finest("[BBKSQLWrapper] Result is a list of constants.");
				Cell resCurrent = 
								new Cell( // Cons Unknown
							new Cell( //	Cons
								new Cell( 6, colCons),
						null), // Cons
						
					null); // Cons .. Unknown
				
				Cell resRoot = resCurrent;
				Cell resParentCurrent = null;
				
				boolean endOfResult = false;
				int k = -1;
				// The loop condition is tested before each row, and k starts at -1, so the body
				// runs getIncrementalProcessing() times. With a packet size of 5 it runs for k
				// = 0 to 4 and reads at most five rows. When the packet size is positive, k equals
				// it once the loop ends.
				while( ++k != qpc.getIncrementalProcessing()) {
					endOfResult = !result.next();
					if( !endOfResult) {
						resCurrent.l().set_r( sqlCellToIQLCell( meta.getColumnType( 1), 1, result));
					Cell resTemp = new Cell( // Cons Unknown
						new Cell( //	Cons
							new Cell( 6, colCons),
					null), // Cons
					
				null
			); // Cons .. Unknown
					resCurrent.set_r( resTemp);
					resParentCurrent = resCurrent;
					resCurrent = resCurrent.r();
					}
				}
				if( resParentCurrent == null)
					resRoot = new Cell( 6, colNil);
				else {
					resParentCurrent.set_r( new Cell( 6, colNil));
				}
				ASG res = new ASG( resRoot, false);
				_logger.fine("[BBKSQLWrapper] Packet created: " + res + "\nMore results: " + !endOfResult);
				// endOfResult becomes true only after next() has returned false. A result that
				// ends exactly at the packet boundary still gets a continuation, and the following
				// packet is then empty and closes the result set.
				if( k == qpc.getIncrementalProcessing() && endOfResult) {
					closeResultSet( url + g.toString());
					return res;
				}
				else if( k == qpc.getIncrementalProcessing()) {
					// we reached the packet size, but there are still results unfetched.
					makePartialResult( res, g, currentPacketNumber + 1);
					return res;
				}
				else if( endOfResult) {
					closeResultSet( url + g.toString());
					return res;
				}
				else throw new DataSourceException("Unexpected case: it is not the end of the result and have not yet reached packet size.");
				
			}
			// list of tuples as result
			else {
				_logger.finest("[BBKSQLWrapper] Result is a list of tuples.");
						boolean endOfResult = false;
						int k = -1;
						ArrayList resList = new ArrayList();
						// Same counting as for constants: with a packet size of 5, at most five
						// tuples go into this packet.
						while( ++k != qpc.getIncrementalProcessing()) {
							endOfResult = !result.next();
							if( !endOfResult) {
								try {
									// TODO: this code may require "fine tuning" to make it work with joins/group by clauses.
								resList.add( insertValuesInPattern( i2s.getHeadPattern(), meta, result));
								}
								catch( QProcException ex) {
									ex.printStackTrace();
									System.err.println("[BBKSQLWrapper] Exception creating result.");
									return ASG.emptyList();
								}

							}
						}
						ASG res;
						// see if result must be mapped to list or bag
						if( resList.size() == 0) {
							if( this.bagSemantics) res = ASG.emptyBag();
							else res = ASG.emptyList();
						}
						else {
							if( this.bagSemantics)
							res = ASG.toASGCollection(resList, "Bag");
							else
								res = ASG.toASGCollection(resList, "List");
						}
						_logger.fine("[BBKSQLWrapper] Packet created: " + res + "\nMore results: " + !endOfResult);

						if( k == qpc.getIncrementalProcessing() && endOfResult) {
							closeResultSet( url + g.toString());
							return res;
						}
						else if( k == qpc.getIncrementalProcessing()) {
							// we reached the packet size, but there are still results unfetched.
							makePartialResult( res, g, currentPacketNumber + 1);
							return res;
						}
						else if( endOfResult) {
							closeResultSet( url + g.toString());
							return res;
						}
						else throw new DataSourceException("Unexpected case: it is not the end of the result and have not yet reached packet size.");

					}
			
		}
		catch( SQLException ex) {
			ex.printStackTrace();
			throw new DataSourceException("SQL-related exception", ex);			
		}
		
	}
	/**
	 * 
	 * Closes ResultSet, its statement and its connection.
	 */
	protected void closeResultSet( ResultSet rs) throws DataSourceException
	{
		try {
			Statement stmt = rs.getStatement();
			Connection con = stmt.getConnection();
			rs.close();
			stmt.close();
			con.close();	
		}
		catch( SQLException ex) {
			throw new DataSourceException("Unable to close result set.", ex);
		}
	}

	/**
	 * 
	 * Closes the ResultSet stored for the given query, its statement and its
	 * connection, and removes it from the map.
	 */
	protected void closeResultSet( String queryID) throws DataSourceException
	{
		try {
			ResultSet rs = (ResultSet) resultSetMap.get( queryID);
			Statement stmt = rs.getStatement();
			Connection con = stmt.getConnection();
			rs.close();
			stmt.close();
			con.close();
			resultSetMap.remove( queryID);
			_logger.fine("[BBKSQLWrapper] Closed result set for query with ID " + queryID);
		}
		catch( SQLException ex) {
			throw new DataSourceException("Unable to close result set.", ex);
		}
	}

	/**
	 * Replaces the Nil at the end of the packet with a <code>$wrapper</code> call
	 * holding this wrapper, the query and the number of the next packet, so that
	 * the rest of the result can be fetched later.
	 *
	 */
	protected void makePartialResult( ASG packetASG, ASG q, int newPacketNumber)
	{
		_logger.fine("[BBKSQLWrapper] packet before: " + packetASG);
		
		// The walk follows r() from the root and stops only at the collection Nil constructor that
		// ends the packet. The packet passed in must therefore end in one.
		Cell c;
		// find last Cell of packet
		for( c = packetASG.root(); !c.isCollectionNilConstructor(); c = c.r());
				
		// Curried application (($wrapper wrapper) query) packet. mimicThisCell overwrites the Nil
		// cell in place, so the packet's tail becomes the call that fetches packet newPacketNumber
		// from the same cursor.
		Cell wrapperFun = 
			new Cell( 
					new Cell( 
							new Cell(
									new Cell("$wrapper"), // $wrapper
									new Cell( 10, this)) , // wrapper
									q.root()), // query
									new Cell( 11, newPacketNumber)); // packet
					
		// overwrite Nil
		c.mimicThisCell( wrapperFun);
	}
	
	/**
	 * Sets <code>productName</code>, <code>productVersion</code>, 
	 * <code>productMajorVersion</code> and <code>productMinorVersion</code>.
	 * Note that some drivers do not come with meaningful values for this info
	 * and the default is 0. 
	 */
	protected void getProductDetails( Connection con)
	{
		try {
		DatabaseMetaData dm = con.getMetaData();
		productMajorVersion = dm.getDatabaseMajorVersion();
		productMinorVersion = dm.getDatabaseMinorVersion();
		productName = dm.getDatabaseProductName();
		productVersion = dm.getDatabaseProductVersion();
		}
		catch( SQLException ex) {
			System.err.println("[BBKSQLWrapper] Unable to get product details");
			_logger.warning("[BBKSQLWrapper] Unable to get product details");
		}
	}
	
	public Map getPKMap() {
		return pkMap;
	}
	
	/**
	 * Convenience method that returns the current DataSource object corresponding to this
	 * wrapper's connection context.
	 * @return the pooled data source for this wrapper's URL
	 */
	protected DataSource getJDBCDataSource() {
		return (DataSource) poolMap.get( url);
	}
	
	/**
	 * Utility method to get a fresh connection from the pool.
	 * @return connection
	 * @throws SQLException
	 */
	protected Connection getJDBCConnection() throws SQLException {
		// Each call checks out another pooled connection, and the caller is responsible for
		// closing it.
		return ((DataSource) poolMap.get( url)).getConnection();	
	}
	
	
	/**
	 * Builds a new cell (version of <code>pattern</code> with values extracted
	 * from the current row in <code>rs</code>.
	 * @param pattern ASG with free variables in place of values
	 * @param meta ResultSetMetaData from a ResultSet
	 * @param rs ResultSet to extract values from
	 * @return new instance of <code>Cell</code> with no free variable.
	 * @throws QProcException
	 */
	private Cell insertValuesInPattern( ASG pattern, ResultSetMetaData meta, ResultSet rs) throws QProcException, SQLException, DataSourceException 	
	{
		/*
		the order of columns here MUST match the order of columns in the head pattern,
		which is traversed depth-first; each free variable represents a column.
		*/
		
		patternValuesIndex = 1;
		// The head pattern is shared by all rows, so each row fills a copy. The column index
		// restarts at 1 for every row.
		ASG patCopy = pattern.copyOfASG();
		insertValuesInPattern( patCopy.root(), meta, rs);
		return patCopy.root();
	}
	
	private void insertValuesInPattern( Cell c, ResultSetMetaData meta, ResultSet rs) throws QProcException, SQLException, DataSourceException 	
	{
		if( c == null) return;
		// substitute!
		if( c.representsFunction( "concat", 1)) {
			// A one-argument concat is replaced whole by a single column value; its argument takes
			// no column of its own.
			Cell k = sqlCellToIQLCell( meta.getColumnType( patternValuesIndex), patternValuesIndex, rs);
			c.mimicThisCell( k);
			patternValuesIndex++;
		}
		else if( c.isVariable() || c.isSysVariable() || c.isConstant()) {
			// Every variable, system variable or constant in the head pattern takes the next
			// column. The SQL select list must list one column for each, in depth-first,
			// left-before-right order. For a pattern {x, y}, x takes column 1 and y takes column
			// 2.
			Cell k = sqlCellToIQLCell( meta.getColumnType( patternValuesIndex), patternValuesIndex, rs);
				c.mimicThisCell( k);
			patternValuesIndex++;
		}
		else if( c.isApply()) {
			// Left subtree before right subtree gives the depth-first order that the column
			// numbering relies on.
			insertValuesInPattern( c.l(), meta, rs);
			insertValuesInPattern( c.r(), meta, rs);
		}
	}

	/**
	 * Escapes SQL identifiers such as column and table names. For example, PostgreSQL
	 * and MySQL use case-sensitive column and table names mixed with lowercase.
	 * They can be escaped using double quotes. Same for other driver (SQL Server,...?)
	 * 
	 * I'm not entirely satisfied with this solution. Maybe there are nicer solutions
	 * that won't problematically overlap with SQL or that won't require a list
	 * of JDBC drivers.
	 * @param o column or table name (or other kind of SQL identifier)
	 * @return the same String in double quotes if it contains upper case characters
	 * (otherwise same String)
	 */
	public String escapedSQLID( Object o) 
	{
		
		String res = o.toString();
		// Only identifiers containing an upper case letter are quoted. For example, Name becomes
		// "Name" and name stays name.
		if( !res.toLowerCase().equals( res)) {
			return "\"" + res + "\"";
		}
		else return res;
	}
}
