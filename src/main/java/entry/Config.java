/*
 * JFinal configuration for JSON-only rendering, the REST handler, a transaction interceptor for
 * write methods, the utility route and a startDBMigration hook that runs during plugin setup.
 * Helper methods build local MySQL URLs and c3p0 pools, create databases, read the root database
 * password from a dump script, map model classes to tables and register a module name with APGW.
 * setEmmaDefaultValue loads optional debug properties into the static EMMA fields and writes the
 * host into the front end's XML config.
 */
package entry;

import com.jfinal.config.Constants;
import com.jfinal.config.Handlers;
import com.jfinal.config.Interceptors;
import com.jfinal.config.JFinalConfig;
import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.kit.PathKit;
import com.jfinal.plugin.activerecord.ActiveRecordPlugin;
import com.jfinal.plugin.c3p0.C3p0Plugin;
import com.jfinal.render.IMainRenderFactory;
import com.jfinal.render.JsonRender;
import com.jfinal.render.Render;

import common.ApgwAPIList;
import common.ConnectionSetting;
import common.ConnectorModelFactory;

import controller.UtilityController;

import exception.ErrorCodedException;

import interceptor.GlobalTransactionInterceptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import model.BaseModel;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.flywaydb.core.Flyway;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import rest.ClassScanner;
import rest.RestKit;

import router.APIRouter;

public class Config extends JFinalConfig {
	Flyway db = null;
	
	/**
	 * When true, getDbUrl appends _test to every database name except m2pdb.
	 */
	public static Boolean runTestCase = false;

	public static String EMMA = "";
	public static String EMMA_HOST = "";
	public static String EMMA_SSH_IP = "";
	public static String EMMA_DB_PASSWORD = "";
	
	public static String SSH_USER = "";
	public static String SSH_PASSWOED = "";
	/**
	 * for Debuging use...
	 */
	public static boolean DEBUG_MODE = false;
	/**
	 * Name of the classpath resource whose presence turns on DEBUG_MODE in setEmmaDefaultValue.
	 */
	public static String DEBUG_PROPERTIES = "debug.properties";
	
	private void setFrontEndXmlHostInfo() {
		SAXReader reader = new SAXReader();
		try {
			// do not resolve external entities while reading the config file
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			System.out.println("setFrontEndXmlHostInfo error: " + e.getMessage());
		}
		try {
			// Rewrites config/connectorInfo.xml under the web root in place, changing only the
			// text of the emma_host element to EMMA_HOST.
			Document document = reader.read(PathKit.getWebRootPath() + "/config/connectorInfo.xml");
			Element root = document.getRootElement();
			
			Element emma_host= root.element("emma_host");

			emma_host.setText(Config.EMMA_HOST);

			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(new FileWriter(PathKit.getWebRootPath() + "/config/connectorInfo.xml"), format);
			writer.write(document);
			writer.close();

		} catch (DocumentException e) {
			System.out.println("setFrontEndXmlHostInfo error: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("setFrontEndXmlHostInfo error: " + e.getMessage());
		}
	}
	
	public void setEmmaDefaultValue(){
		Properties debugProp = new Properties();
    	try (InputStream debugPropInput = this.getClass().getClassLoader().getResourceAsStream(DEBUG_PROPERTIES)) {
			// Without the resource nothing changes, and the static fields keep their empty
			// defaults.
			if(debugPropInput!=null){
	    		debugProp.load(debugPropInput);
		    	DEBUG_MODE = true;
		    	// Per-target keys start with the CURRENT_TARGET value; for example, target X reads
		    	// X_HOST, X_SSH_IP and X_DB_PASSWORD.
		    	EMMA = debugProp.getProperty("CURRENT_TARGET");
		    	EMMA_HOST = debugProp.getProperty(EMMA + "_HOST");
		    	EMMA_SSH_IP = debugProp.getProperty(EMMA + "_SSH_IP");
		    	EMMA_DB_PASSWORD = debugProp.getProperty(EMMA + "_DB_PASSWORD");
		    	SSH_USER = debugProp.getProperty("SSH_USER");
		    	SSH_PASSWOED = debugProp.getProperty("SSH_PASSWOED");
		    	// The XML host is written only in debug mode, after EMMA_HOST has been set.
		    	setFrontEndXmlHostInfo();
	    	}
    	} catch(IOException e) {
    		System.out.println("APGW_URL not detected in debug.propertie, not changing defalut value");
    	}
	}

	public void configConstant(Constants me) {
		setEmmaDefaultValue();
		me.setDevMode(true);
		// Every view name renders as JSON, so controllers never resolve template files.
		me.setMainRenderFactory(new IMainRenderFactory() {
			public Render getRender(String view) {
				return new JsonRender();
			}

			public String getViewExtension() {
				return null;
			}
		});
	}

	public void configHandler(Handlers me) {
		System.out.println("configHandler");
		RestKit.buildHandler(me);
	}

	public void configInterceptor(Interceptors me) {
		// The interceptor receives the write methods post, patch, put and delete.
		me.add(new GlobalTransactionInterceptor("post","patch","put","delete"));
	}

	public void configPlugin(Plugins me) {
		try {
			// A migration failure is printed and swallowed, so startup continues.
			this.startDBMigration();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DB migration Error!!");
		}
	}

	protected void loadModel(ActiveRecordPlugin plugin) {
		// Each class in the model package is instantiated only to ask for its table name; a class
		// that cannot be instantiated is printed and skipped.
		List<Class<?>> list = ClassScanner.scan("model");

		for (Class<?> clazz : list) {
			Class<? extends BaseModel<?>> modelClass = (Class<? extends BaseModel<?>>) clazz;
			try {
				plugin.addMapping(modelClass.newInstance().getTableName(),
						modelClass);
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	protected String getDBRootPassword(){
		String path = "/usr/local/m2p/bin/dbdump.sh";
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line = "";
			while((line = br.readLine())!=null) {
				line = line.trim();
				if(line.startsWith("mysqldump")){
					 // Takes the token starting with -p on the first mysqldump line and drops
					 // those two characters; for example, "mysqldump -uroot -pabc db" gives "abc".
					 return line.substring(line.indexOf("-p")).split(" ")[0].trim().substring(2);
				}
		    }
		} catch(IOException e) {
			System.out.println("can't read config file ,using defalut password (" + path +")");
		}
		// Reached when the file cannot be read or has no mysqldump line, in which case a fixed
		// default string is returned.
		return "DB_ROOT_PASSWORD_PLACEHOLDER";
	}
	
	public String getDbUrl(String dbName, int port) {
		// For example, dbName app with runTestCase true and port 3307 gives a URL for app_test on
		// localhost port 3307 with the Unicode and reconnect options; port 0 leaves the port out.
		if (runTestCase && !"m2pdb".equals(dbName))
			dbName += "_test";
		String host = "jdbc:mysql://localhost/";
		if (port != 0)
			host = "jdbc:mysql://localhost:" + port + "/";
		String dbUnicode = "?useUnicode=true&characterEncoding=utf-8&autoReconnect=true";
		return host + dbName + dbUnicode;
	}

	public C3p0Plugin loadApgwDB(String dbName, int port) {
		String DBUrl = getDbUrl(dbName, port);
		// Pools connect as root with the password from getDBRootPassword.
		String DBUser = "root";

		String DBPassword = getDBRootPassword();

		return new C3p0Plugin(DBUrl, DBUser, DBPassword);
	}

	public C3p0Plugin loadApgwDB(String dbName) {
		return this.loadApgwDB(dbName, 0);
	}
	
	public void startDBMigration() throws Exception{
	}

	public void configRoute(Routes me) {
		me.add("/utility", UtilityController.class);
		me.add(new APIRouter());
	}
	
	protected void createDB(String dbName, String dbUrl) throws ErrorCodedException {
		String USER = "root";
		String PASS = getDBRootPassword();
		Connection conn = null;
		Statement stmt = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");

			System.out.println("Connecting to database...");
			conn = DriverManager.getConnection(dbUrl, USER, PASS);
			System.out.println("Creating database...");
			stmt = conn.createStatement();

			// IF NOT EXISTS lets a call for an existing database succeed without changing it.
			String sql = "CREATE DATABASE IF NOT EXISTS " + dbName;
			stmt.executeUpdate(sql);
			System.out.println("Database created successfully...");
		} catch (Exception e) {
			// Any failure, including a missing driver or wrong credentials, is rethrown as
			// ErrorCodedException 2002 naming the database, and the cause is not kept.
			throw new ErrorCodedException("2002", " create db " + dbName + " failed.");
		} finally {
			// The statement and the connection are closed in separate try blocks, so a failure
			// closing one still lets the other close.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException se2) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
	}
	
	protected boolean registerModulename(String moduleName){
		JSONObject params = new JSONObject();
		try {
			params.put("modulename",moduleName);
			// The URL is APGW's base for ConnectorModelFactory.connectorURL plus /v1/module_name,
			// and the module name is sent in a JSON body.
			URL apgwUrl = new URL(ApgwAPIList.getAPGWUrl(ConnectorModelFactory.connectorURL) + "/v1/module_name");
			ConnectionSetting.connectToURL(apgwUrl,null,null,"post",params);
			// True means only that no JSON or URL error occurred; the result of connectToURL is
			// not checked.
			return true;
		} catch (JSONException e) {
			return false;
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
