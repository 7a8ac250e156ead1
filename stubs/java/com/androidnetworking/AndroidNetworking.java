// Stand-in for the Fast Android Networking client (not served by Maven Central): only the calls the
// app makes. A request really goes over HTTP on a background thread; the parsed JSON answer, or an
// ANError for a network failure, an HTTP error or a body that is not that JSON, reaches the listener
// on the main thread.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNetworking {

    public static Request get(String url) {
        return new Request("GET", url);
    }

    public static Request post(String url) {
        return new Request("POST", url);
    }

    public static class Request {
        private final String method;
        private final String url;
        private final Map<String, String> body = new LinkedHashMap<>();

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Request addBodyParameter(String key, String value) {
            body.put(key, value);
            return this;
        }

        public Request addBodyParameter(Map<String, String> parameters) {
            body.putAll(parameters);
            return this;
        }

        public Request build() {
            return this;
        }

        public void getAsJSONArray(JSONArrayRequestListener listener) {
            execute(text -> {
                JSONArray array = new JSONArray(text);
                return () -> listener.onResponse(array);
            }, listener::onError);
        }

        public void getAsJSONObject(JSONObjectRequestListener listener) {
            execute(text -> {
                JSONObject object = new JSONObject(text);
                return () -> listener.onResponse(object);
            }, listener::onError);
        }

        private interface Parser {
            Runnable parse(String text) throws JSONException;
        }

        private void execute(Parser parser, Consumer<ANError> onError) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Runnable delivery;
                try {
                    delivery = parser.parse(fetch());
                } catch (Exception e) {
                    ANError error = new ANError(e);
                    delivery = () -> onError.accept(error);
                }
                main.post(delivery);
            }).start();
        }

        private String fetch() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Body parameters are sent only on POST, and a GET quietly drops them; the library's
            // GET builder has no addBodyParameter at all.
            if (method.equals("POST")) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : body.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            // An HTTP error reaches the listener only as an ANError around this plain message,
            // while the library's ANError also reports the status code and the error body.
            if (code >= 400) throw new Exception("HTTP " + code + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
                return text.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }
}
