package example;

import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.plugin.activerecord.ActiveRecordPlugin;
import com.jfinal.plugin.c3p0.C3p0Plugin;

import entry.Config;
import flyway.DBMigration;

/**
 * The example connector: its database (created, migrated from classpath:sql and mapped to the
 * classes of package model), m2pdb, its APGW route and its module name.
 */
public class ExampleConfig extends Config {
	public static final String DB_NAME = "example_connector";

	public void startDBMigration() throws Exception {
		createDB(runTestCase ? DB_NAME + "_test" : DB_NAME, "jdbc:mysql://localhost/");
		new DBMigration().init("jdbc:mysql://localhost/" + DB_NAME, "root", getDBRootPassword()).migrate();
	}

	public void configPlugin(Plugins me) {
		super.configPlugin(me);
		C3p0Plugin dataSource = loadApgwDB(DB_NAME);
		ActiveRecordPlugin records = new ActiveRecordPlugin(dataSource);
		loadModel(records);
		C3p0Plugin m2pSource = loadApgwDB("m2pdb");
		me.add(dataSource).add(records).add(m2pSource).add(new ActiveRecordPlugin("m2pdb", m2pSource));
		registerModulename("example");
	}

	public void configRoute(Routes me) {
		super.configRoute(me);
		me.add("/apgw", ApgwController.class);
	}
}
