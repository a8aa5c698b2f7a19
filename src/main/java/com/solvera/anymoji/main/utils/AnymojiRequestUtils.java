/*
 * Both public requests go through request. It adds the device's ANDROID_ID as did, runs the GET on
 * OkHttp's background threads, and passes the envelope's data to a DataHandler only when code is
 * 200. The handlers write to KeyValueUtil on that background thread; only the task-finished
 * callback moves to the main thread through mHandler. One instance is shared by the whole process,
 * so there is a single listener slot, and each setAddCallBlack call overwrites it.
 */
package com.solvera.anymoji.main.utils;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvera.anymoji.R;
import com.solvera.anymoji.app.AnymojiApplication;
import com.solvera.anymoji.utils.KeyValueUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Invite-link requests to the app server (string resource server_url). Both run in the
 * background and store their answer: the link under "anymoji_create_url", the number of times it
 * was opened under "anymoji_link_count". Five opens finish the task: the callback then hears
 * finishSucess on the main thread.
 */
public class AnymojiRequestUtils {

    /** Opens of the link that finish the invite task. */
    private static final int TASK_COUNT = 5;

    private static AnymojiRequestUtils sInstance;

    /**
     * One client serves every call. Each attempt waits at most 30 seconds to connect and 30
     * seconds between reads.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ActionCallBlack mCallBlack;

    private AnymojiRequestUtils() {
    }

    public static synchronized AnymojiRequestUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AnymojiRequestUtils();
        }
        return sInstance;
    }

    public void setAddCallBlack(ActionCallBlack callBlack) {
        mCallBlack = callBlack;
    }

    /** GET api/create_link → {"code":200,"data":"<url>"}. */
    public void getCreateLink() {
        request("api/create_link", new DataHandler() {
            @Override
            public void onData(JsonElement data) {
                // If data is not a JSON primitive, getAsString throws, and request catches and
                // logs it. An empty string leaves the previously stored link in place.
                String url = data.getAsString();
                if (!url.isEmpty()) {
                    KeyValueUtil.INSTANCE.put("anymoji_create_url", url);
                }
            }
        });
    }

    /** GET api/link_count → {"code":200,"data":<count>}. */
    public void getOpenLinkCount() {
        request("api/link_count", new DataHandler() {
            @Override
            public void onData(JsonElement data) {
                final int count = data.getAsInt();
                KeyValueUtil.INSTANCE.put("anymoji_link_count", count);
                // The count is stored every time, but the listener hears only from five opens up,
                // and again on every later answer of five or more. For example, 4 is stored
                // silently, while 5 and 7 each trigger finishSucess.
                if (count >= TASK_COUNT) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mCallBlack is read when the posted task runs on the main thread, not
                            // when the answer arrives.
                            if (mCallBlack != null) {
                                mCallBlack.finishSucess(count);
                            }
                        }
                    });
                }
            }
        });
    }

    private interface DataHandler {
        void onData(JsonElement data);
    }

    /** Calls path?did=<android id> and hands "data" over when "code" is 200; failures are logged only. */
    private void request(final String path, final DataHandler handler) {
        AnymojiApplication app = AnymojiApplication.Companion.getInstance();
        String did = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        HttpUrl base = HttpUrl.parse(app.getString(R.string.server_url));
        // resolve follows relative-URL rules. A server_url ending in a slash gets the path
        // appended, while one without it has its last path segment replaced. An unparsable
        // server_url stops here with a log line.
        HttpUrl resolved = base == null ? null : base.resolve(path);
        if (resolved == null) {
            LogUtil.d("AnymojiRequestUtils: bad server_url");
            return;
        }
        HttpUrl url = resolved.newBuilder().addQueryParameter("did", did == null ? "" : did).build();
        mClient.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("AnymojiRequestUtils " + path + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the early return.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        LogUtil.d("AnymojiRequestUtils " + path + " answered " + response.code());
                        return;
                    }
                    // These all end in the catch below: a body that is not a JSON object, a
                    // non-numeric code, or an exception inside handler.onData. An envelope without
                    // code 200, or with null data, is dropped without a log line.
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    if (json.has("code") && json.get("code").getAsInt() == 200
                            && json.has("data") && !json.get("data").isJsonNull()) {
                        handler.onData(json.get("data"));
                    }
                } catch (Exception e) {
                    LogUtil.d("AnymojiRequestUtils " + path + " bad answer: " + e);
                }
            }
        });
    }

    public interface ActionCallBlack {
        void finishSucess(int count);
    }
}
