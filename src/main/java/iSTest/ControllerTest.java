/*
 * Base class for test units: runTest does nothing, and assertEquals compares two strings with
 * String.equals.
 */
package iSTest;

public class ControllerTest {

	public void runTest(){
	}
	
	public boolean assertEquals(String value1, String value2){
		return value1.equals(value2);
	}
}
