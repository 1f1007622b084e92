/*
 * Sends account and profile requests to the server and turns the replies into callbacks on a
 * ContentListener. Each request method follows the same path: build a String parameter map, create
 * an HttpManager with a method type and endpoint path, attach a BaseHttpManager listener, then
 * call request(). The attached listener forwards onPreExecute and onError unchanged. On success it
 * casts getDataResponse() to a JSONObject and wraps it in a User, passes the raw JSONObject on, or
 * passes the server message from getMsg(). Most methods first ask NetworkManager whether data is
 * up. The six account methods show a shared error message when it is not, the three profile
 * methods call listener.onNetWorkError() instead, and the upload method does no check.
 */
package cn.pelbeno.sahuan.cotroller;

import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.BaseHttpManager;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.request.HttpManager;
import cn.pelbeno.sahuan.request.HttpMothed;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserManager {

    private static final String TAG = "UserManager";

    /**
     * The single shared instance, created lazily by instance() and reused after that.
     */
    private static UserManager instance;

    public static UserManager instance() {
        if (null == instance) {
            instance = new UserManager();
        }
        return instance;
    }

    // =================================================================
    //						request
    // =================================================================

    public void login(String account, String password, final ContentListener<User> listener){
        // When offline, only the shared network error message appears; the listener gets no
        // callback at all, not even onPreExecute.
        if(NetworkManager.instance().isDataUp()){
            Map<String, String> parmars = new HashMap<String, String>();
            parmars.put("account", account);
            parmars.put("password", password);
            // Posts account and password to the login endpoint as plain map values.
            HttpManager httpManager = new HttpManager(HttpMothed.POST, "passport/login", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    // The server's data payload is cast to a JSONObject and wrapped in a User
                    // before it is handed to the caller.
                    User user = new User((JSONObject)result.getDataResponse());
                    listener.onSuccess(user);
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            // The listener is attached before request() is called, so the callbacks are in place
            // once the call starts.
            httpManager.request();
        }else{
            UIUtil.showNetErrorMessage();
        }
    }

    public void register(String mobile, String password, String authCode, final ContentListener<User> listener){
        if(NetworkManager.instance().isDataUp()){
            Map<String, String> parmars = new HashMap<String, String>();
            parmars.put("mobile", mobile);
            // The password key is left out entirely when the password is null or empty, while
            // mobile and verificaCode are always put, even if null, because HashMap accepts null
            // values.
            if(!StringUtil.isEmpty(password)) {
                parmars.put("password", password);
            }
            parmars.put("verificaCode", authCode);
            HttpManager httpManager = new HttpManager(HttpMothed.POST, "passport/register", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    User user = new User((JSONObject)result.getDataResponse());
                    listener.onSuccess(user);
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            UIUtil.showNetErrorMessage();
        }
    }

    public void resetPwd(String mobile, String password, String authCode, final ContentListener<User> listener){
        if(NetworkManager.instance().isDataUp()){
            Map<String, String> parmars = new HashMap<String, String>();
            parmars.put("mobile", mobile);
            // Unlike register, the password is put here even when it is empty.
            parmars.put("password", password);
            parmars.put("verificaCode", authCode);
            HttpManager httpManager = new HttpManager(HttpMothed.POST, "passport/resetPassword", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    User user = new User((JSONObject)result.getDataResponse());
                    listener.onSuccess(user);
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            UIUtil.showNetErrorMessage();
        }
    }

    public void associateLogin(String type, String token, String uid, String tokenExpire, final ContentListener<User> listener){
        if(NetworkManager.instance().isDataUp()){
            // All four values are sent exactly as given, tokenExpire included, which the caller
            // passes already formatted as a String.
            Map<String, String> parmars = new HashMap<String, String>();
            parmars.put("type", type);
            parmars.put("token", token);
            parmars.put("uid", uid);
            parmars.put("tokenExpire", tokenExpire);
            HttpManager httpManager = new HttpManager(HttpMothed.POST, "passport/associateLogin", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    User user = new User((JSONObject)result.getDataResponse());
                    listener.onSuccess(user);
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            UIUtil.showNetErrorMessage();
        }
    }

    /**
     * Looks the user up by uid, or by nickname when no uid is given.
     */
    public void getUserInfo(String uid, String nickname, final ContentListener<User> listener){
        if(NetworkManager.instance().isDataUp()){
            Map<String, String> parmars = new HashMap<String, String>();
            String type = "uid";

            // The lookup value always travels under the "uid" key, and only "type" tells the
            // server what it is. For example, uid "" with nickname "tom" sends uid="tom",
            // type="nickname", while uid "42" sends uid="42", type="uid" and ignores the nickname.
            if(StringUtil.isEmpty(uid)) {
                uid = nickname;
                type = "nickname";
            }

            parmars.put("uid", uid);
            parmars.put("type", type);
            HttpManager httpManager = new HttpManager(HttpMothed.POST, "userinfo/getInfo", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    User user = new User((JSONObject)result.getDataResponse());
                    listener.onSuccess(user);
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            UIUtil.showNetErrorMessage();
        }
    }

    /**
     * Times are given in milliseconds and sent in seconds.
     */
    public void captainService(String captainUid, String mobile, String remark, long startTime, long endTime, final ContentListener<String> listener){
        if(NetworkManager.instance().isDataUp()){
            Map<String, String> parmars = new HashMap<String, String>();
            parmars.put("captain_uid", captainUid);
            parmars.put("mobile", mobile);
            // The remark is URL-encoded as UTF-8 before it goes into the map, so it must not be
            // null. If the encoding were rejected, "content" would be missing from the request and
            // the call would still go out.
            try {
                String content = URLEncoder.encode(remark, "utf-8");
                parmars.put("content", content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Integer division drops the fractional second. For example, 90500 ms is sent as "90".
            parmars.put("start_time", startTime / 1000 + "");
            parmars.put("end_time", endTime / 1000 + "");

            HttpManager httpManager = new HttpManager(HttpMothed.POST, "captain/service", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    // On success the caller receives the server's message text, not a data
                    // payload.
                    listener.onSuccess(result.getMsg());
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            UIUtil.showNetErrorMessage();
        }
    }

    public void initUserInfo(final ContentListener<JSONObject> listener) {
        if(NetworkManager.instance().isDataUp()) {
            // This endpoint needs no parameters, so the constructor without a map is used.
            HttpManager httpManager = new HttpManager(HttpMothed.POST, "userinfo/initUser");
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    // The payload is passed to the listener as a raw JSONObject, without being
                    // parsed into a model.
                    JSONObject jo = (JSONObject)result.getDataResponse();
                    listener.onSuccess(jo);
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            // Here being offline is reported to the listener rather than shown directly, so the
            // caller decides how to present it.
            listener.onNetWorkError();
        }
    }

    public void updateUserInfo(String nickname, String sex, String birthday, String city, String desc, final ContentListener<String> listener) {
        if(NetworkManager.instance().isDataUp()) {
            Map<String, String> parmars = new HashMap<String, String>();
            // Only non-empty fields are sent, so passing null or "" leaves that field out of the
            // update. The birthday goes under the key "birth". If every argument is empty, the
            // request is still sent with an empty map.
            if(!StringUtil.isEmpty(nickname)) {
                parmars.put("nickname", nickname);
            }
            if(!StringUtil.isEmpty(sex)) {
                parmars.put("sex", sex);
            }
            if(!StringUtil.isEmpty(birthday)) {
                parmars.put("birth", birthday);
            }
            if(!StringUtil.isEmpty(city)) {
                parmars.put("city", city);
            }
            if(!StringUtil.isEmpty(desc)) {
                parmars.put("desc", desc);
            }

            HttpManager httpManager = new HttpManager(HttpMothed.POST, "userinfo/update", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    listener.onSuccess(result.getMsg());
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            listener.onNetWorkError();
        }
    }

    public void updateUserMobile(String mobile, String authCode, final ContentListener<String> listener) {
        if(NetworkManager.instance().isDataUp()) {
            Map<String, String> parmars = new HashMap<String, String>();
            // Empty values are left out, so a call with an empty mobile or code sends the request
            // without that key.
            if(!StringUtil.isEmpty(mobile)) {
                parmars.put("mobile", mobile);
            }
            if(!StringUtil.isEmpty(authCode)) {
                parmars.put("verificaCode", authCode);
            }

            HttpManager httpManager = new HttpManager(HttpMothed.POST, "userinfo/bindMobile", parmars);
            httpManager.setRequestListener(new BaseHttpManager.IPreRequestListener() {

                @Override
                public void onSuccess(ServiceInfo result) {
                    listener.onSuccess(result.getMsg());
                }

                @Override
                public void onError(String code, String msg) {
                    listener.onError(code, msg);
                }

                @Override
                public void onPreExecute() {
                    listener.onPreExecute();
                }
            });
            httpManager.request();
        }else{
            listener.onNetWorkError();
        }
    }

    /**
     * upload userbg
     */
    public void uploadUserBG(List<UploadFile> fileList, final ContentListener<String> listener){
        // No connectivity check is made here; the request is always created and started. The
        // parameter map is passed as null, and only the file list is sent, using the UPLOAD
        // method.
        String method = "userinfo/bg";
        Map<String, String> parmars = null;
        HttpManager httpManager = new HttpManager(HttpMothed.UPLOAD, method, parmars, null, fileList);
        // The upload listener type adds a progress callback on top of success, error and
        // pre-execute.
        httpManager.setRequestListener(new BaseHttpManager.IUploadFileListener() {

            @Override
            public void onSuccess(ServiceInfo result) {

                JSONObject data = (JSONObject)result.getDataResponse();
                // When the payload is null the listener hears onError with the server's message.
                // optString gives "" when "space_bg" is missing.
                if(null != data) {
                    listener.onSuccess(data.optString("space_bg"));
                } else {
                    listener.onError("0", result.getMsg());
                }
            }

            @Override
            public void onError(String code, String msg) {

                listener.onError(code, msg);
            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void OnUploadProgress(int progress) {

                // Progress values are passed through to the caller unchanged.
                listener.OnUploadProgress(progress);
            }
        });
        httpManager.request();
    }
}
