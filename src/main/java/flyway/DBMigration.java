/*
 * Flyway subclass that builds a configured migration instance, switching to a test database when
 * test cases run, and retries a failed migration after repair and baseline.
 */
package flyway;

import entry.Config;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;

public class DBMigration extends Flyway
{
	public DBMigration init(String url, String user, String password) {
		return init(url, user, password, "sql");
	}
	
	public DBMigration init(String url, String user, String password, String locations) {
		if(Config.runTestCase){
			// point at the "<dbName>_test" database on the same host
			String host = url.split("/")[2];
			String dbName = url.split("/")[3].split("\\?")[0];
			url = "jdbc:mysql://" + host + "/" + dbName;
			url += "_test";
			url += "?useUnicode=true&characterEncoding=utf-8";
		}
		
		// A new instance is configured and returned, not this one, so callers must migrate the
		// returned object.
		DBMigration db = new DBMigration();
		db.setDataSource(url, user, password);
		db.setLocations(locations);
		db.setEncoding("UTF-8");
		return db;
	}

	@Override
	public int migrate() {
		int result = 9;
		try {
			result = super.migrate();
		} catch (FlywayException e) {
			super.repair();
			super.baseline();
			result = super.migrate();
			e.printStackTrace();
		}
		return result;
	}
	
}
