/*
 * Receives the outcome of an EasyCard transaction as an error or success string.
 */
package dalteren;

public interface ICallback {

	public void error(String message);

	public void success(String data);
}
