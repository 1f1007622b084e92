/*
 * Stand-in for the app's backend server: the passport/ endpoints. SMS codes are made here and
 * printed on the console in place of an SMS (type 1 register or bind a mobile, 2 reset the
 * password, 3 log in by SMS); they are used up when checked and last 10 minutes. Login and
 * register answer the user with a new session code.
 */
package sahuan.server;

import sahuan.server.State.User;

public class PassportApi implements SahuanServer.Handler {

	public void register(SahuanServer server) {
		for (String path : new String[] { "passport/getMobileCode", "passport/login", "passport/register",
				"passport/resetPassword" }) {
			server.handle(path, this);
		}
	}

	@Override
	public Object handle(Call c) throws ApiError {
		State s = c.state;
		if (c.path.equals("passport/getMobileCode")) {
			String mobile = mobile(c);
			String type = c.require("type");
			User owner = s.userByMobile(mobile);
			if (!type.matches("[123]")) {
				throw new ApiError(ApiError.BAD_PARAM, "参数错误：type");
			} else if (type.equals("1") && owner != null) {
				throw new ApiError(ApiError.BAD_PARAM, "该手机号已注册");
			} else if (type.equals("2") && owner == null) {
				throw new ApiError(ApiError.BAD_PARAM, "该手机号未注册");
			}
			s.sendSms(mobile, type);
			c.message = "验证码已发送";
			return null;
		} else if (c.path.equals("passport/login")) {
			User u = s.userByAccount(c.require("account"));
			if (u == null || !s.checkPassword(u, c.require("password"))) {
				throw new ApiError(ApiError.BAD_PARAM, "账号或密码错误");
			}
			s.startSession(u);
			c.message = "登录成功";
			return s.sessionJson(u);
		} else if (c.path.equals("passport/register")) {
			String mobile = mobile(c);
			String code = c.require("verificaCode");
			String password = c.param("password");
			User u = s.userByMobile(mobile);
			if (!password.isEmpty()) {
				if (u != null) {
					throw new ApiError(ApiError.BAD_PARAM, "该手机号已注册");
				}
				s.useSms(mobile, code, "1");
				u = s.newUser(mobile);
				s.setPassword(u, password);
				c.message = "注册成功";
			} else {
				// Log in by SMS code, making the account on first use.
				s.useSms(mobile, code, "3", "1");
				if (u == null) {
					u = s.newUser(mobile);
				}
				c.message = "登录成功";
			}
			s.startSession(u);
			return s.sessionJson(u);
		} else {
			String mobile = mobile(c);
			String password = c.require("password");
			String code = c.require("verificaCode");
			User u = s.userByMobile(mobile);
			if (u == null) {
				throw new ApiError(ApiError.BAD_PARAM, "该手机号未注册");
			}
			s.useSms(mobile, code, "2");
			s.setPassword(u, password);
			c.message = "密码已重置，请用新密码登录";
			return s.userJson(u, u);
		}
	}

	static String mobile(Call c) throws ApiError {
		String mobile = c.require("mobile");
		if (!mobile.matches("1\\d{10}")) {
			throw new ApiError(ApiError.BAD_PARAM, "手机号格式不正确");
		}
		return mobile;
	}
}
