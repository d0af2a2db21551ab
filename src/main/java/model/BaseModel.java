/*
 * Generic JFinal ActiveRecord model base. It copies JSON request bodies onto table columns, saves
 * or updates rows with timestamps and an optional unique-combination check, and cascades changes
 * into child tables. Subclasses register child tables in map from initAssociationMap, which the
 * constructor calls, and getLinkName names the column in those child tables that holds this row's
 * id. Nested JSON under a registered table name is then created, updated or deleted element by
 * element, and deletes and reads recurse through the same links. select and where calls build SQL
 * text that find and findFirst use and then clear.
 */
package model;

import com.jfinal.json.FastJson;
import com.jfinal.log.JdkLog;
import com.jfinal.log.Log;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.IBean;
import com.jfinal.plugin.activerecord.Model;
import com.jfinal.plugin.activerecord.Record;
import com.jfinal.plugin.activerecord.Table;
import com.jfinal.plugin.activerecord.TableMapping;

import common.JSONHelper;
import common.StringHelper;

import exception.ErrorCodedException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel<M extends BaseModel<M>> extends Model<M> implements IBean {

	/**
	 * Conditions joined with "and"; emptied by clearSQL after each find or findFirst, so a where
	 * chain is used once.
	 */
	private String whereQuery = "";
	/**
	 * When set, this replaces the default "select * from table", and the where clause is appended
	 * after it.
	 */
	private String selectPart = "";
	/**
	 * Maps a child table name to its model class; each key serves both as the SQL table name and
	 * as the JSON body key.
	 */
	public Map<String, Class<? extends BaseModel>> map = new HashMap<String, Class<? extends BaseModel>>();
	protected final Log logger = JdkLog.getLog("fet_connector.log");
	private boolean associationInited = false;
	
	/**
	 * Columns whose combined values must be unique in the table; an empty list turns off the
	 * conflict check.
	 */
	private List<String> uniqueRelationColumns = new ArrayList<String>();
	
	/**
	 * map is already initialized here, but fields declared in a subclass are not yet when its
	 * override of initAssociationMap runs.
	 */
	public BaseModel(){
		initAssociationMap();
	}
	
	/**
	 * Writes the row only when the body holds a real column other than id, deleteAll or a
	 * child-table key. Otherwise it only processes associations and returns true; for example
	 * {"id":5,"orders":[...]} with orders registered leaves the row itself untouched.
	 */
	public boolean update(JSONObject body) throws JSONException, ErrorCodedException {
		Iterator<?> keys = body.keys();
		Boolean needUpdate = false;
		
		Table table = TableMapping.me().getTable(getClass());
		while( keys.hasNext() ){
            String key = (String)keys.next();
            if(!map.containsKey(key) && !key.equalsIgnoreCase("deleteAll") && !key.equalsIgnoreCase("id") && table.hasColumnLabel(key)) {
            	needUpdate = true;
            	break;
            }
         
		}
		
		// The timestamp is set here, but it reaches the database only if the row update below
		// runs.
		if(table.hasColumnLabel("update_dt")) {
			set("update_dt", currentTime());
		}
		
		if(needUpdate){
			_setAttrs(getModelAttrFromBody(body));
			
			// false adds "id <> this id" to the conflict query, so the row does not clash with
			// itself.
			if(checkUniqueRelateConflict(false)) {
				throw getRelateConflictException();
			}
			handleAssociation(body);
			return update();
		}
		handleAssociation(body);
		return true;
	}
	
	private String currentTime(){
		SimpleDateFormat time_formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return time_formatter.format(System.currentTimeMillis());
	}
	
	public boolean create(JSONObject body) throws JSONException, ErrorCodedException {
		// Only body keys that are table columns are copied, each as a string or null.
		_setAttrs(getModelAttrFromBody(body));

		if(checkUniqueRelateConflict(true)) {
			throw getRelateConflictException();
		}

		Table table = TableMapping.me().getTable(getClass());
		// Timestamps supplied in the body are kept; only missing ones are filled in.
		if(table.hasColumnLabel("update_dt") && get("update_dt") == null) {
			set("update_dt", currentTime());
		}
		
		if(table.hasColumnLabel("create_dt") && get("create_dt") == null) {
			set("create_dt", currentTime());
		}
		
		Boolean result = save();
		// Children are handled after save(), so handleAssociationToDB can copy the id that save
		// gave this row into each new child's link column.
		handleAssociation(body);
		return result;
	}
	
	/**
	 * Deletes the children first, recursively, then this row; a failed delete of this row raises
	 * code 2003.
	 */
	public boolean deleteWithAssociation() throws ErrorCodedException {
		deleteAssociation();
		if(!super.delete()) {
			throw new ErrorCodedException("2003", "(" + get("id") + " , id = " + get("id") + ")");
		}
		return true;
	}
	
	public void deleteAssociation() throws ErrorCodedException {
		String linkName = getLinkName();
		if( linkName == null ) {
			logger.debug(getClass() + " has no association");
			return;
		}
		
		// For each child table it loads the rows linked to this id and deletes each with its own
		// children, so the cascade goes as deep as the child models define links; a class that
		// cannot be created is printed and its table skipped.
		for(String key: map.keySet()){
			Class<? extends BaseModel> modelClass = map.get(key);
			try {
				BaseModel baseModelInstance = modelClass.newInstance();
				String sql = "select * from " + key + " where " + linkName + " = ?";
				List<BaseModel> list = baseModelInstance.find(sql, get("id").toString());
				
				for(BaseModel baseModel: list){
					logger.info("link name=" + baseModel.getLinkName() + ",,,,, class=" + baseModel.getClass());
					baseModel.deleteWithAssociation();
				}
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies one child object. A delete key removes the child by id (2001 if missing, 2003 if the
	 * delete fails). An id updates that child through its own update (2004 on false). Anything
	 * else creates a new child linked to this row (2005 on false). Example: {"id":7,"name":"x"}
	 * under key orders updates order 7.
	 */
	protected void handleAssociationToDB(Class<? extends BaseModel> objectClass, JSONObject obj, String key) throws JSONException, ErrorCodedException{
		try {
			BaseModel baseModelInstance = objectClass.newInstance();
			
			// delete is checked first, so an object holding both delete and id is deleted, not
			// updated.
			if(obj.has("delete"))
			{
				String id = obj.optString("id");
				Model instance = baseModelInstance.findById(id);
				if(instance == null){
					throw new ErrorCodedException("2001", "(" + key + " , id = " + id + ")");
				}
				
				if(!instance.deleteById(id)) {
					throw new ErrorCodedException("2003", "(" + key + " , id = " + id + ")");
				}
				
			}
			else if( obj.has("id") ){
				Object id = obj.get("id");
				Model instance = baseModelInstance.findById(id);
				
				if(instance == null){
					throw new ErrorCodedException("2001", "(" + key + " , id = " + id + ")");
				}
				
				if(!((BaseModel) instance).update(obj)) {
					throw new ErrorCodedException("2004", "(" + key + " , id = " + id + ")");
				}
			}
			else{
				// Writes this row's id into the caller's JSON object under the link column, so the
				// new child points at this parent.
				obj.put(getLinkName(), get("id").toString());
				if(!baseModelInstance.create(obj)) {
					throw new ErrorCodedException("2005", "(" + key + " , content = " + obj.toString() + ")");
				}
			}
			
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	protected void initAssociationMap() {
		
	}
	
	/**
	 * Deletes every row of the given registered child table that links to this row, each together
	 * with its own children.
	 */
	public void deleteAll(String tableName) throws ErrorCodedException{
		String linkName = getLinkName();
		String id = get("id").toString();
		
		Class<? extends BaseModel> modelClass = map.get(tableName);
		try {
			BaseModel baseModelInstance = modelClass.newInstance();
			List<? extends BaseModel> items = baseModelInstance.find(
					"select * from " + tableName	+ " where " + linkName + " = ?", id);
			
			for(int i=0;i<items.size();i++) {
				items.get(i).deleteWithAssociation();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void handleAssociation(JSONObject body) throws ErrorCodedException{
		// deleteAll entries, a single object or an array each naming a table_name, run before the
		// per-table changes, so one body can clear a child table and then add new rows to it. A
		// JSON error stops the rest of the deleteAll list only.
		if(body.has("deleteAll")){
			try {
				Object jsonObject = body.get("deleteAll");
				if( jsonObject instanceof JSONObject ){
					JSONObject obj = (JSONObject) jsonObject;
					deleteAll(obj.getString("table_name"));
				}
				else if( jsonObject instanceof JSONArray ) {
					JSONArray objArray = (JSONArray) jsonObject;
					for(int i=0;i<objArray.length();i++) {
						JSONObject obj = objArray.getJSONObject(i);
						deleteAll(obj.getString("table_name"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		for(String key: map.keySet()){
			try {
				if( body.has(key) ){
					Class<? extends BaseModel> objectClass = map.get(key);
					Object jsonObject = body.get(key);
					
					// Values that are neither an object nor an array are ignored; a JSON error
					// skips only the current table.
					if( jsonObject instanceof JSONObject ){
						JSONObject obj = (JSONObject) jsonObject;
						handleAssociationToDB(objectClass, obj, key);
					}
					else if( jsonObject instanceof JSONArray ) {
						JSONArray objArray = (JSONArray) jsonObject;
						for(int i=0;i<objArray.length();i++) {
							JSONObject obj = objArray.getJSONObject(i);
							handleAssociationToDB(objectClass, obj, key);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The default of null means no children, and the association methods then do nothing or return
	 * early.
	 */
	public String getLinkName(){
		return null;
	}
	
	/**
	 * Loads the linked rows of each child table, fills in their own children recursively, and
	 * stores the list on this model under the table name through put.
	 */
	public void readAssociationValue(){
		
		String linkName = getLinkName();
		if( linkName == null ) {
			logger.debug(getClass() + " has no association");
			return;
		}
		
		for(String key: map.keySet()){
			Class<? extends BaseModel> modelClass = map.get(key);
			try {
				BaseModel baseModelInstance = modelClass.newInstance();
				String sql = "select * from " + key + " where " + linkName + " = ?";
				List<BaseModel> list = baseModelInstance.find(sql, new Object[]{ get("id") });
				
				for(BaseModel baseModel: list){
					logger.info("link name=" + baseModel.getLinkName() + ",,,,, class=" + baseModel.getClass());
					baseModel.readAssociationValue();
				}
				
				put(key, list);
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A JSON conversion error is swallowed, and then nothing is stored under name.
	 */
	public void putJsonObject(String name, JSONObject obj){
		try {
			put(name, JSONHelper.jsonToMap(obj));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Copies matching column values the way create does, without saving.
	 */
	public void setJSONAttrs(JSONObject attrs){
		try {
			_setAttrs( getModelAttrFromBody(attrs) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike setJSONAttrs, this copies every key, column or not, with the value types FastJson
	 * parses instead of strings.
	 */
	public void put(JSONObject attrs) {
		Map<String, Object> map = FastJson.getJson().parse(attrs.toString(), Map.class);
		put(map);
	}

	/**
	 * Walks the table's columns rather than the body's keys, so unknown keys are dropped; values
	 * become strings through optString and JSON null becomes null. Example: {"age":3,"x":1} gives
	 * {age:"3"}.
	 */
	private Map<String, Object> getModelAttrFromBody(JSONObject body) throws JSONException{
		Table table = TableMapping.me().getTable(getClass());
		Map<String, Class<?>> columnTypes = table.getColumnTypeMap();
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, Class<?>> entry : columnTypes.entrySet()) {
			logger.info(entry.getKey() + " ---> " + entry.getValue());
			String currentAttrName = entry.getKey();

			if(body.has(currentAttrName)) {
				if(body.isNull(currentAttrName)){
					map.put(currentAttrName, null);
				}
				else {
					map.put(currentAttrName, body.optString(currentAttrName));
				}
			}
		}
		return map;
	}

	
	/**
	 * HasOne search
	 */
	private String sqlforGetChild(String tableName){
		return "select * from " + tableName	+ " where " + getLinkName() + " = " + get("id").toString();
	}
	
	public Record getChild(String tableName){
		return Db.findFirst(sqlforGetChild(tableName));
	}
	
	/**
	 * Creates one instance to read the table name and another to run the query; if creation fails
	 * it returns null.
	 */
	public <T extends BaseModel<T>> T getChild(Class<T> modelClass){
		T result = null;
		try {
			String tableName = modelClass.newInstance().getTableName();
			result = modelClass.newInstance().findFirst(sqlforGetChild(tableName));
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * HasManys
	 */
	public List<Record> getChilds(String tableName){
		return Db.find(sqlforGetChild(tableName));
	}
	
	public <T extends BaseModel<T>> List<T> getChilds(Class<T> modelClass){
		List<T> result = null;
		try {
			String tableName = modelClass.newInstance().getTableName();
			// Same as getChild(Class) but returns every linked row; if creation fails it returns
			// null.
			result = modelClass.newInstance().find(sqlforGetChild(tableName));
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * For a class with no table mapping, the fallback is the class's simple name run through
	 * camelToSnake, with "s" appended.
	 */
	public String getTableName(){
		Table table = TableMapping.me().getTable(getClass());
		if( table == null ){
			String[] modelNameArray = getClass().getName().split(Pattern.quote("."));
			String modelName = modelNameArray[modelNameArray.length-1];
			return StringHelper.camelToSnake(modelName) + "s";
		}
		else{
			return table.getName();
		}
	}
	
	/**
	 * The value is bound as a parameter; key goes into the SQL text as given.
	 */
	public List<M> findBy(String key,String value){
		return find("select * from " + getTableName() + " where " + key + " = ?", value);
	}
	
	public M findFirstBy(String key,String value){
		return findFirst("select * from " + getTableName() + " where " + key + " = ?", value);
	}
	
	/*
	 * where with dynamic SQL: which can never check, but more convenient when coding
	 * ex: where("model_name", "!=", "dummy model name")
	 */
	public M where(String key, String condition, String value) throws ErrorCodedException {
		return where(key, condition, value, true);
	}
	
	/*
	 * @param with or without quote
	 * where with dynamic SQL: which can never check, but more convenient when coding
	 * ex: where("model_name", "!=", "dummy model name")
	 */
	public M where(String key, String condition, String value, boolean withQuote) throws ErrorCodedException {
		Table table = TableMapping.me().getTable(getClass());
		// Only mapped columns are accepted; an unknown key throws 2002, which where(queryString)
		// catches in order to skip that key.
		if(!table.hasColumnLabel(key)){
			throw new ErrorCodedException("2002");
		}

		if(whereQuery.length()>0){
			whereQuery += " and ";
		}
		// The quoted form escapes the value; the unquoted form inserts it as given, which the IN
		// list needs. Example: ("name","=","O'Brien") appends tbl.name = 'O''Brien'.
		if( withQuote ){
			whereQuery += table.getName() + "." + key + " " + condition + " '" + escapeSqlLiteral(value) + "'";
		}
		else{
			whereQuery += table.getName() + "." + key + " " + condition + " " + value;
		}
		return (M)this;
	}
	
	/**
	 * For a single value, Java chooses this overload over the varargs one, so it gives "=" instead
	 * of "in".
	 */
	public M where(String key, String value) throws ErrorCodedException {
		return where(key, "=", value);
	}
	
	/**
	 * Builds an IN list with each value quoted and escaped: ("a","b") gives ('a','b'), which is
	 * passed on unquoted; with no values the list is ().
	 */
	public M where(String key, String...values) throws ErrorCodedException {
		String valuesString = "(";
		boolean isFirst = true;
		for(String value: values){
			if(!isFirst) valuesString+= ",";
			valuesString += "'" + escapeSqlLiteral(value) + "'";
			isFirst = false;
		}
		valuesString +=")";
		return where(key, "in", valuesString, false);
	}
	
	/**
	 * Each key=value pair with a value is URL-decoded and split on commas into an IN condition, so
	 * a=1,2&b=x gives a in ('1','2') and b in ('x'). Pairs with no "=" or an empty value are
	 * ignored, and non-column keys are printed and skipped.
	 */
	public M where(String queryString) throws UnsupportedEncodingException {
		String[] pairs = queryString.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
			String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
			
			if( value != null ){
				try {
					String[] values = value.split(",");
					where(key, values);
				} catch (ErrorCodedException e) {
					System.out.println("doesn't have column for key " + key);
				}
			}
		}
		return (M)this;
	}
	
	/**
	 * Replaces the whole statement, table included; where conditions are appended after it.
	 */
	public M select(String query){
		selectPart = query;
		return (M)this;
	}
	
	public String gerCurrentSQL(){
		// Example: select("select id from users") and then where("age","3") on table users gives
		// select id from users where users.age = '3'.
		String sql = "select * from " + getTableName();
		if(selectPart.length()>0){
			sql = selectPart;
		}
		if( whereQuery.length()>0 ){
			sql += " where " + whereQuery;
		}
		return sql;
	}
	
	public void clearSQL(){
		selectPart = "";
		whereQuery = "";
	}
	
	public List<M> find() throws ErrorCodedException {
		String sql = gerCurrentSQL();
		// Clearing before the query keeps a throwing query from leaving stale conditions for the
		// next chain.
		clearSQL();
		return find(sql);
	}
	
	public M findFirst() throws ErrorCodedException {
		// limit 1 follows any custom select text as well.
		String sql = gerCurrentSQL() + " limit 1";
		clearSQL();
		return findFirst(sql);
	}
	
	public void setUniqueRelate(String column1, String... columns) {
		// Each call replaces the previous set of columns.
		uniqueRelationColumns = new ArrayList<String>();
		uniqueRelationColumns.add(column1);
		for(String column: columns){
			uniqueRelationColumns.add(column);
		}
	}

	/**
	 * Tests equality on each unique column that has a value, skipping unset ones, and reports a
	 * conflict when another row matches. Example: columns (a,b) with a=1 and b unset gives "where
	 * a = '1'", plus "and id <> 5" when updating row 5; if no column has a value, there is no
	 * conflict.
	 */
	public boolean checkUniqueRelateConflict(boolean isCreate) {
		if(uniqueRelationColumns.size() > 0) {
			String queryString = "";
			for(String column: uniqueRelationColumns){
				if( get(column) == null ) continue;
				
				queryString += queryString.length()>0?" and ":"";
				queryString += column + " = '" + escapeSqlLiteral(get(column).toString()) + "'";
			}
			// with every unique column unset there is nothing that can conflict
			if (queryString.length() == 0) return false;

			String sql = "select * from " + getTableName() + " where " + queryString;
			
			if( !isCreate ){
				// On update, id must be set, because toString is called on it.
				String id = get("id").toString();
				sql += " and id <> " + id;
			}
			
			try {
				// If the instance cannot be created, the exception is swallowed and the method
				// reports no conflict.
				BaseModel<M> instance = getClass().newInstance();
				instance = instance.findFirst(sql);

				if( instance != null ){
					return true;
				}
			} catch (InstantiationException | IllegalAccessException e) {
			}
		}
		return false;
	}

	protected ErrorCodedException getRelateConflictException() {
		return new ErrorCodedException("2007", getDuplicateDescription());
	}

	/**
	 * Lists each unique column as value(column), with unset ones shown as null, after the table
	 * name and ahead of a fixed message.
	 */
	protected String getDuplicateDescription() {
		String relationResult = "";
		for(String errorColumn: uniqueRelationColumns){
			relationResult += get(errorColumn) + "(" + errorColumn + "), ";
		}
		return "(" + getTableName() + ")" + "：" + relationResult + "已存在相同資料";
	}
	
	/**
	 * The " where " prefix is always present, even when there are no conditions.
	 */
	public String getWhereQuery() {
		return " where " + whereQuery;
	}

	private static String escapeSqlLiteral(String value) {
		// String.valueOf turns null into the text "null". Backslashes are doubled before the
		// quotes so the added escapes are not escaped again; a'b\c becomes a''b\\c.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}
}
