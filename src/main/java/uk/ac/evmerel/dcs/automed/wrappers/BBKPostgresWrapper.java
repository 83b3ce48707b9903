/*
 * Adapts BBKSQLWrapper to PostgreSQL. A static initializer loads the PostgreSQL JDBC driver and
 * registers this class for the jdbc protocol with that driver name and the jdbc:postgresql: URL
 * prefix. Wrappers come from the constructors or from newAutoMedWrapperInstance, which fills in
 * connection settings, reads product details, caches the wrapper and binds it to an existing
 * AutoMed schema. getDefaultWrapperFactory picks between the stock Postgres factory and the BBK
 * factory based on the schema's models. escapedSQLID quotes mixed-case identifiers.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import java.sql.SQLException;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.SQLModelDef;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

public class BBKPostgresWrapper extends BBKSQLWrapper {
	
	  static {
		    try {
		      // If the driver class is missing, the stack trace is printed and the registration
		      // below still runs.
		      Class.forName("org.postgresql.Driver");
		    } catch (ClassNotFoundException e) {
		      e.printStackTrace();
		    }

		    AutoMedWrapper.registerWrapper(
		        BBKPostgresWrapper.class,
		        Protocol.assertProtocol("jdbc"),
		        "org.postgresql.Driver",
		        "jdbc:postgresql:");
		  }
	  public BBKPostgresWrapper() {
		    super();
		  }
		  public BBKPostgresWrapper(AccessMethod am, String password)
		      throws DataSourceException {
		    super(am, password);
		  }


		@Override
		protected AutoMedWrapperFactory getDefaultWrapperFactory() {
			// a schema that PostgresWrapperFactory wrapped is read through its sql model again
			if (s != null && am != null && s.getModels().containsKey(
					SQLModelDef.MODEL_NAME + "_" + am.getAutoMedWrapperFactoryFeatures()))
				return new PostgresWrapperFactory();
			// Any other case, including a wrapper with no schema or access method yet, uses the
			// BBK factory.
			return new BBKPostgresWrapperFactory();
		}


		@Override
		public String escapedSQLID(Object o) {
		    // For example, Name is returned wrapped in double quotes, while name is returned as
		    // is.
		    String res = o.toString();
		    // identifiers that are not all lower case must be quoted to keep their case
		   if (!res.toLowerCase().equals(res))
		      return "\"" + res + "\"";
		    return res;
		  }

		public static AutoMedWrapper newAutoMedWrapperInstance(String username, String password,
		      String driver, String url, String schemaName, AutoMedWrapperFactory awf)
		      throws IntegrityException, DataSourceException {
		    BBKPostgresWrapper wrapper = new BBKPostgresWrapper();
		    wrapper.password = password;
		    wrapper.username = username;
		    wrapper.url = url;
		    wrapper.driver = driver;
		    wrapper.awf = awf;
		    // A failed product-details lookup is only logged, and construction carries on.
		    try {
		      wrapper.getProductDetails(wrapper.getJDBCConnection());
		    } catch (SQLException e) {
		      System.err.println("[BBKPostgresWrapper] Unable to get product details");
		      _logger.warning("[BBKPostgresWrapper] Unable to get product details");
		    }
		    wrapper.cacheWrapper();
		    _logger.finest("[BBKPostgresWrapper] Cached wrapper.");

		    // The named schema must already exist, and primary key info is loaded only after s has
		    // been set.
		    if (Schema.exists(schemaName)) {
		      wrapper.s = Schema.getKnownSchema(schemaName);
		      _logger.finest("[BBKPostgresWrapper] Got schema.");
		      wrapper.getPKInfoInWrapper();// get PK info of this schema
		      _logger.finest("[BBKPostgresWrapper] Got PK info in wrapper.");
		    } else
		      throw new DataSourceException("Schema with name " + schemaName
		          + " does not exist.");
		    return wrapper;
		  }


}
