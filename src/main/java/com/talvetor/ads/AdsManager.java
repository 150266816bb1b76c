/*
 * Keeps one shared list of AdInfo entries and hands it to a single AdsListener. The list comes
 * from memory first, then from an ads.json file under the app's folder on external storage, and
 * last from the ads server. loadAds is the entry point: it passes on a non-empty list at once,
 * parses a file younger than seven days, and otherwise calls fetchAds, which downloads fresh JSON,
 * saves it to that file and parses it. Both parsers keep only entries that have package, name,
 * description and a date in yyyy-MM-dd HH:mm:ss form, and whose package differs from this app's
 * own. Downloaded results are swapped into the list on the main thread before the listener is
 * called.
 */
package com.talvetor.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvetor.utils.MediaUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    /**
     * Created by the first getInstance call, and that call's Context is the one every later caller
     * shares.
     */
    private static AdsManager instance;

    public interface AdsListener {
        public void onAdsLoaded(List<AdInfo> ads);
    }

    private Context context;
    public static int maxAdCount = 30;
    /**
     * 3 * 60 * 1000 gives 180000 milliseconds, which is three minutes.
     */
    public static int refreshIntervalMillis = 3 * 60 * 1000;
    /**
     * The listener always receives this same list object, so later clear and addAll calls change
     * any reference the listener kept.
     */
    List<AdInfo> ads = new LinkedList<AdInfo>();
    private AdsListener listener;

    public AdsManager(Context context) {
        this.context = context;
    }

    public void setListener(AdsListener listener) {
        this.listener = listener;
    }

    /**
     * Later calls return the existing instance and ignore their Context argument.
     */
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }


    /**
     * SimpleDateFormat keeps internal state while parsing, so the network callback thread and the
     * thread calling loadAds both lock on it before use.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Clears the list at once, so the list stays empty until the response is handled. The
     * AsyncTask only builds and enqueues an OkHttp call. The real work runs in OkHttp's callback,
     * and doInBackground returns null right after enqueueing.
     */
    private void fetchAds() {
        ads.clear();

        // Do downloading on other thread
        new AsyncTask<Void, Void, File>() {

            @Override
            protected File doInBackground(Void ... args) {
                URL url = null;
                try {
                    // The language code selects localized ads, and the current time in
                    // milliseconds makes each request URL different, for example
                    // ...?lang=en&<millis>.
                    url = new URL("http://ads-server.example/ads/ads.php?lang="+ Locale.getDefault().getLanguage()+"&"+System.currentTimeMillis());
                    Log.d("AdsManager", "url="+url);
                    try {
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder().url(url).build();

                        client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                Log.d("AdsManager", "onFailure ", e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String jsonStr = response.body().string();
                                Log.d("AdsManager", "jsonStr="+jsonStr);
                                // The raw body is saved before parsing so a later loadAds can use
                                // it. A write failure is logged and parsing goes on. If the body
                                // is not a valid JSON array, loadAds later fails to parse the
                                // saved file and calls fetchAds again.
                                if (MediaUtils.isExternalStorageAvailable()) {
                                    File targetDir = new File(Environment.getExternalStorageDirectory()
                                        + File.separator + "Android" + File.separator + "data"
                                        + File.separator + context.getPackageName());
                                    targetDir.mkdirs();
                                    File file = new File(targetDir, "ads.json");
                                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                                        bw.write(jsonStr);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                try {
                                    // Entries are collected into a local list on the callback
                                    // thread, so the shared list is only changed on the main
                                    // thread.
                                    final List<AdInfo> fetched = new LinkedList<AdInfo>();
                                    JSONArray adArray = new JSONArray(jsonStr);
                                    if (adArray != null) {
                                        for (int i = 0; i < adArray.length(); i++) {
                                            try {
                                                JSONObject adValue = adArray.getJSONObject(i);
                                                String packageName = adValue.getString("package");
                                                String name = adValue.getString("name");
                                                String description = adValue.getString("description");
                                                String date = adValue.getString("date");
                                                // The parsed Date is discarded: parse acts as a
                                                // check, and a ParseException, like a missing key,
                                                // drops only this entry through the catch below.
                                                synchronized (dateFormat) {
                                                    dateFormat.parse(date);
                                                }
                                                // The app's own package is left out, so it never
                                                // appears among its ads.
                                                if (!packageName.equals(context.getPackageName())) {
                                                    AdInfo adInfo = new AdInfo();
                                                    adInfo.packageName = packageName;
                                                    adInfo.name = name;
                                                    adInfo.description = description;
                                                    // The banner URL is built from the package name, one
                                                    // banner.png under a folder named after each
                                                    // package.
                                                    adInfo.bannerUrl = "http://ads-server.example/ads/" + packageName + "/banner.png";
                                                    fetched.add(adInfo);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        // The list and the listener belong to the main thread
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ads.clear();
                                                ads.addAll(fetched);
                                                if (listener != null) listener.onAdsLoaded(ads);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("AdsManager", "Error converting result " + e.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("AdsManager", "url="+url, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
            }
        }.execute();

    }

    /**
     * Calls the listener synchronously when ads come from memory or the file, and later on the
     * main thread when fetchAds is needed. Call setListener first; with a null listener, results
     * are stored but nobody is told.
     */
    public void loadAds() {
        // Check if in cache
        if (ads != null && !ads.isEmpty()) {

            if (listener != null) listener.onAdsLoaded(ads);
        }

        // Check if saved in file
        else if (MediaUtils.isExternalStorageAvailable()) {
            File sourceDir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Android" + File.separator + "data"
                    + File.separator + context.getPackageName());
            File file = new File(sourceDir, "ads.json");
            // The saved file is used while it is less than a week old
            Log.d("AdsManager", "adsFile="+file+","+file.exists()+":"+file.lastModified()+":"+(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L));
            // 7 * 24 * 60 * 60 * 1000L is 604800000 ms, seven days. A file last modified at or
            // before that cutoff goes to fetchAds instead.
            if (file.exists() && file.lastModified() > System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L) {
                Log.d("AdsManager", "Load from file");
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    try {
                        FileChannel fc = fis.getChannel();
                        // Maps the whole file read-only and decodes it with the platform default
                        // charset on the calling thread.
                        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                        String jsonStr = Charset.defaultCharset().decode(bb).toString();
                        JSONArray adArray = new JSONArray(jsonStr);
                        if (adArray != null) {
                            for (int i = 0; i < adArray.length(); i++) {
                                try {
                                    JSONObject adValue = adArray.getJSONObject(i);
                                    String packageName = adValue.getString("package");
                                    String name = adValue.getString("name");
                                    String description = adValue.getString("description");
                                    String date = adValue.getString("date");
                                    synchronized (dateFormat) {
                                        dateFormat.parse(date);
                                    }
                                    if (!packageName.equals(context.getPackageName())) {
                                        AdInfo adInfo = new AdInfo();
                                        adInfo.packageName = packageName;
                                        adInfo.name = name;
                                        adInfo.description = description;
                                        adInfo.bannerUrl = "http://ads-server.example/ads/" + packageName + "/banner.png";
                                        // Entries are appended without clearing the list, because
                                        // this branch is reached only when the list is empty.
                                        ads.add(adInfo);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // If every entry was skipped, the listener still gets the empty list,
                            // and no fetch follows.
                            if (listener != null) listener.onAdsLoaded(ads);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fetchAds();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the file whether parsing succeeded or not; the
                    // channel from getChannel belongs to this stream.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Fetch from server
                fetchAds();
            }

        }
        // Fetch from server
        else {
            // Without external storage nothing can be saved, so every load goes to the server
            // until the in-memory list holds ads.
            fetchAds();
        }



    }
}
