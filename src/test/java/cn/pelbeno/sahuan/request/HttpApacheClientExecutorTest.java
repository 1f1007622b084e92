/*
 * Runs HttpApacheClientExecutor against a local TLS server from Tls.open. The server's handler
 * stores the path, the Content-Type, X-Session and User-Agent headers, and the raw body of the
 * last request in fields. It answers with a JSON envelope that echoes the body size, or with a 404
 * for paths ending in "/missing". setUp uses reflection to swap ConfigManager's static mUser for a
 * test user and replaces TazuApplication.USER_AGENT; tearDown restores both so later tests see the
 * old values. Each test sends one request through a listener from response() and then asserts on
 * what the server recorded and what the listener heard.
 */
package cn.pelbeno.sahuan.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sahuan.server.Tls;

/**
 * The executor against a local server that stands where IRequestConst's host is, reached over TLS
 * through the JVM's proxy setting as the app reaches its server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApacheClientExecutorTest {

    /**
     * Opened fresh in setUp and closed in tearDown, so each test gets its own server.
     */
    private Tls tls;
    /**
     * Written by the server's handler thread and read by the test after the call has finished.
     */
    private String path, contentType, xSession, userAgent;
    private byte[] body;
    /**
     * Collects one "success:msg" or "error:code" entry per listener callback, so toString shows
     * the exact order and number of calls.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Wrapped in a synchronized list because the upload test sends its request from a separate
     * worker thread.
     */
    private final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
    private ServiceInfo result;
    private String oldAgent;
    /**
     * Holds whatever mUser was before setUp replaced it; tearDown writes it back.
     */
    private Object oldUser;
    private Field userField;

    @Before
    public void setUp() throws Exception {
        tls = Tls.open(new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                path = ex.getRequestURI().getPath();
                contentType = ex.getRequestHeaders().getFirst("Content-Type");
                xSession = ex.getRequestHeaders().getFirst("X-Session");
                userAgent = ex.getRequestHeaders().getFirst("User-Agent");
                // The whole body is read before the answer is sent, so its length can be echoed in
                // "size".
                body = readAll(ex.getRequestBody());
                boolean missing = path.endsWith("/missing");
                // A normal answer carries status 1, code "0", message "done" and data.size equal
                // to the bytes received. For example, a 300-byte form yields {"size":300}.
                byte[] out = (missing ? "no such method"
                        : "{\"status\":1,\"code\":\"0\",\"message\":\"done\",\"data\":{\"size\":" + body.length + "}}")
                        .getBytes("UTF-8");
                // The exact content length is sent with the status, and the 404 for "/missing"
                // drives the client's error path.
                ex.sendResponseHeaders(missing ? 404 : 200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        }, null);
        User me = new User(new JSONObject("{\"uid\":\"u7\",\"session_code\":\"c9\"}"));
        // mUser is private and static, so it is made accessible and then read and written with a
        // null target.
        userField = ConfigManager.class.getDeclaredField("mUser");
        userField.setAccessible(true);
        oldUser = userField.get(null);
        userField.set(null, me);
        oldAgent = TazuApplication.USER_AGENT;
        TazuApplication.USER_AGENT = "sahuan-test-ua";
    }

    @After
    public void tearDown() throws Exception {
        userField.set(null, oldUser);
        TazuApplication.USER_AGENT = oldAgent;
        tls.close();
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns -1. The > 0 test ends the loop only at
     * end of stream, because the buffer is never empty.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Each call builds a new listener that records into this test's fields; onPreExecute records
     * nothing.
     */
    private HttpResponse response() {
        return new HttpResponse(new BaseHttpManager.IUploadFileListener() {
            @Override public void onSuccess(ServiceInfo info) { result = info; events.add("success:" + info.getMsg()); }
            @Override public void onError(String code, String msg) { events.add("error:" + code); }
            @Override public void onPreExecute() { }
            @Override public void OnUploadProgress(int p) { progress.add(p); }
        });
    }

    @Test
    public void formPostCarriesSessionToTheServerAndReportsSuccess() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", "小明");
        // A POST to the relative method name "passport/login", carrying a single form parameter
        // with a non-ASCII value.
        HttpParam param = new HttpParam(HttpMothed.POST, "passport/login", params, false, null, false);
        new HttpApacheClientExecutor().post(param, response());

        // The executor is expected to put "/y/" in front of the method name.
        assertEquals("/y/passport/login", path);
        assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
        // The body is URL-decoded first so the Chinese value can be compared as text.
        String form = URLDecoder.decode(new String(body, "UTF-8"), "UTF-8");
        // Besides the caller's parameter, the form must carry sessionUid and sessionCode taken
        // from the user set in setUp (u7 and c9).
        assertTrue(form, form.contains("account=小明") && form.contains("sessionUid=u7") && form.contains("sessionCode=c9"));
        // The same session is also sent in the X-Session header, as uid:code.
        assertEquals("u7:c9", xSession);
        assertEquals("sahuan-test-ua", userAgent);
        assertEquals("[success:done]", events.toString());
        // data arrives as a JSONObject, and its size must equal what the server actually received,
        // which proves the body was sent whole.
        assertEquals(body.length, ((JSONObject) result.getDataResponse()).getInt("size"));
    }

    @Test
    public void uploadIsMultipartWithProgressOnTheMainThread() throws Exception {
        // 200 KiB of zero bytes, large enough for the upload to report several progress steps.
        File file = File.createTempFile("upload", ".jpg");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[200 * 1024]);
        out.close();
        UploadFile upload = new UploadFile();
        upload.setType("liveimg");
        upload.setFilePath(file.getPath());
        List<UploadFile> files = new ArrayList<UploadFile>();
        files.add(upload);
        Map<String, String> params = new HashMap<String, String>();
        params.put("project", "activityimg");
        // UPLOAD mode with one file whose type is "liveimg", plus one ordinary parameter.
        final HttpParam param = new HttpParam(HttpMothed.UPLOAD, "common/uploadImage", params, false, files, false);
        final HttpResponse response = response();
        // uploadFile runs on its own thread and the listener calls are expected to arrive through
        // the main looper. After the join, the test idles that looper so success and progress get
        // delivered.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                new HttpApacheClientExecutor().uploadFile(param, response);
            }
        });
        worker.start();
        // The 20-second cap keeps a hung upload from blocking the run; it fails the assertions
        // below instead.
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("/y/common/uploadImage", path);
        assertTrue(contentType, contentType.startsWith("multipart/form-data"));
        // ISO-8859-1 maps every byte to one character, so the binary file bytes cannot disturb the
        // search for part headers.
        String text = new String(body, "ISO-8859-1");
        // The file part is named by the UploadFile type and carries the temp file's own name as
        // its filename.
        assertTrue(text.contains("name=\"liveimg\"; filename=\"" + file.getName() + "\""));
        assertTrue(text.contains("name=\"project\"") && text.contains("name=\"sessionCode\""));
        // The body holds the whole file plus the part headers, so it must be larger than 204800
        // bytes.
        assertTrue(body.length > 200 * 1024);
        assertEquals("[success:done]", events.toString());
        // More than one progress value must arrive, and the last one must be 100.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(progress.size() - 1) == 100);
    }

    @Test
    public void non2xxAnswerGoesToOnErrorWithTheHttpStatus() throws Exception {
        // null parameters are accepted, and the request still reaches the server.
        HttpParam param = new HttpParam(HttpMothed.POST, "missing", null, false, null, false);
        new HttpApacheClientExecutor().post(param, response());
        assertEquals("/y/missing", path);
        // The HTTP status becomes the error code "404", and onSuccess is never called for the
        // plain-text body.
        assertEquals("[error:404]", events.toString());
    }
}
