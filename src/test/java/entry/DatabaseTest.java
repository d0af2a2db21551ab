package entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jfinal.plugin.activerecord.Db;

import exception.ErrorCodedException;

import org.junit.BeforeClass;
import org.junit.Test;

import support.App;

/** Database URLs, the root password, createDB and the migration of the test database. */
public class DatabaseTest {

	@BeforeClass
	public static void start() throws Exception {
		App.start();
	}

	@Test
	public void testUrlsAddTestSuffixButNotToM2pdb() {
		Config config = new Config();
		assertEquals("jdbc:mysql://localhost:3307/app_test?useUnicode=true&characterEncoding=utf-8&autoReconnect=true",
				config.getDbUrl("app", 3307));
		assertEquals("jdbc:mysql://localhost/m2pdb?useUnicode=true&characterEncoding=utf-8&autoReconnect=true",
				config.getDbUrl("m2pdb", 0));
	}

	@Test
	public void rootPasswordComesFromTheDumpScript() {
		// .ci/run writes "mysqldump -uroot -p ..." for the local MariaDB, whose root password is empty
		assertEquals("", new Config().getDBRootPassword());
	}

	@Test
	public void migrationBuiltTheTestDatabaseAndCreateDbFailureIs2002() {
		assertEquals(1, Db.queryLong("select count(*) from example_connector_test.schema_version where success = 1").intValue());
		try {
			new Config().createDB("unreachable", "jdbc:mysql://localhost:1/");
			fail();
		} catch (ErrorCodedException e) {
			assertEquals("2002", e.returnCode);
		}
	}
}
