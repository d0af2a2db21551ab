/*
 * Routes each request by HTTP method to the overridable BaseController hooks: GET goes to list or
 * to show by path id, POST goes to create, PUT and PATCH go to update with the JSON body, and
 * DELETE goes to destroy by id.
 */
package controller;

public class ApiController extends BaseController {
	public void index() {
		String method = this.getRequest().getMethod();
		try{
			switch (method) {
			case "GET":
				String id = this.getPara(0);
				if (id == null) {
					this.list();
				} else {
					this.show(id);
				}
				break;
			case "POST":
				this.create(getBody());
				break;
			case "PUT":
				this.update(getPara(0),getBody());
				break;
			case "PATCH":
				this.update(getPara(0),getBody());
				break;
			case "OPTIONS":
				this.renderApiSuccess();
				break;
			case "DELETE":
				this.destroy(getPara(0));
				break;
			default:
				this.renderApiResult("4040");
				break;
			}
			
		}catch( Exception e){
			e.printStackTrace();
			this.renderApiResult("9999",e.toString());
		}
	} 

}
