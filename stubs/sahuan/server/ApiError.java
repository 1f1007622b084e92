/*
 * Stand-in for the app's backend server: a refused call. The server answers it with status 0 and
 * this code and message, which the app shows.
 */
package sahuan.server;

public class ApiError extends Exception {

	private static final long serialVersionUID = 1L;

	public static final String BAD_PARAM = "400";
	public static final String NOT_LOGGED_IN = "401";
	public static final String FORBIDDEN = "403";
	public static final String NOT_FOUND = "404";

	public final String code;

	public ApiError(String code, String message) {
		super(message);
		this.code = code;
	}
}
