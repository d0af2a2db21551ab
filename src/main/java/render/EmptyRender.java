package render;

import com.jfinal.render.Render;

/**
 * Render with nothing. Used in restful api design
 */
public class EmptyRender extends Render {

	@Override
	public void render() {
		//do nothing
	}

}
