/*
 * Turns either one model or a page of models into a JSONObject under a root key taken from the
 * model class. Which constructor was used decides the shape getJson returns, and a page also gets
 * pagination fields. Before serialisation, subclasses attach related data to each model through
 * loadAssociations, which is told whether the model is the first one.
 */
package view;

import com.jfinal.kit.JsonKit;
import com.jfinal.plugin.activerecord.Page;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import model.BaseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonSerializer <M extends BaseModel<?>> {

    protected M model;
    protected Page<M> models;
    protected String rootName;

    /**
     * Root key is the lowercased simple name of the model's runtime class, e.g. Service gives
     * "service".
     */
    public JsonSerializer(M model) {
        this.model = model;
        this.rootName = model.getClass().getSimpleName().toLowerCase();
    }

    /**
     * The subclass must extend JsonSerializer directly with a concrete model type, because
     * getGenericSuperclass reads only the immediate superclass's type argument.
     */
    public JsonSerializer(Page<M> models) {
        this.models = models;
        // named after the listed model class, M of the subclass, as the single-model constructor is
        this.rootName = ((Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]).getSimpleName().toLowerCase()+"s";
    }


    /**
     * Returns null when both model and models are null.
     */
    public JSONObject getJson() throws Exception {
        if (model != null) {
            return getSingleObjectJson();
        } else if (models != null) {
            return getListObjectJson();
        }

        return null;

    }


    protected abstract void loadAssociations(M m, Boolean isFirst) throws Exception;


    /**
     * Removes the key from each model in the list in place.
     */
    protected void removeKey(List<? extends BaseModel> list, String key) {
        for (int i = 0; i< list.size(); i++) {
            list.get(i).remove(key);
        }
    }


    protected JSONObject getSingleObjectJson() throws Exception {

        // A fresh, empty instance of the model's class serves as the wrapper, so its toJson gives
        // {"service": {...}}. The class needs an accessible no-argument constructor.
        BaseModel response = model.getClass().newInstance();
        loadAssociations(model, true);

        response.put(rootName, model);
        return new JSONObject(response.toJson());


    }

    //not in use now. assume the additional data is already in the model
    protected void loadSingleAdditional(M response) {}



    /**
     * Associations are loaded into every model before the list is serialised, so they appear in
     * the output. isFirst is true only for the first model: three models get true, false, false.
     * An empty page yields an empty array plus pagination.
     */
    protected JSONObject getListObjectJson() throws Exception {
        Boolean isFirst = true;
        JSONObject response = new JSONObject();

        for (M m: models.getList()) {
            loadAssociations(m, isFirst);

            isFirst = false;
        }


        // The list is serialised with JsonKit and then parsed back into a JSONArray so it can sit
        // inside the org.json object.
        String jsonString = JsonKit.toJson(models.getList());


        response.put(rootName, new JSONArray(jsonString));


        setPaginationInfo(response);
        return response;
    }

    /**
     * Adds current_page, total_pages, page_size and total_count from the page beside the root
     * array.
     */
    protected void setPaginationInfo(JSONObject response) throws JSONException {

        response.put("current_page", models.getPageNumber());
        response.put("total_pages", models.getTotalPage());
        response.put("page_size", models.getPageSize());
        response.put("total_count", models.getTotalRow());
    }


}
