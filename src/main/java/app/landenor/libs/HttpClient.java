/*
 * Sends authenticated JSON and multipart requests to relative paths under AppConfig.baseUrl and
 * reports each outcome through ResponseCallback. Each request method except postForm builds its
 * own OkHttp client, with an interceptor that puts the caller's key into the Authorization header.
 * It wraps that client in Retrofit with a Gson converter, creates ApiService and enqueues one
 * asynchronous call. Replies are sorted the same way everywhere: a parsed JSON object goes to
 * onSuccess as text, an error reply's raw body goes to onBody, a reply with neither goes to
 * onEmpty, and a transport or parse failure goes to onError. For form and file uploads the
 * multipart body is built first and then swapped into the request inside the interceptor;
 * uploadFiles keeps that body in the formBody field.
 */
package app.landenor.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.landenor.landenor_denki_club.AppConfig;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * No connection or Retrofit instance outlives a call, so each request's timeouts and key apply to
 * that request alone; the only mutable field is formBody.
 */
public class HttpClient {
    private final MediaType pngType;
    /**
     * Written by uploadFiles when form data is given, and read by that call's interceptor when
     * OkHttp actually runs the request, not when the interceptor is created.
     */
    RequestBody formBody;

    /**
     * Exactly one of these methods runs per request. On Android, Retrofit delivers them on the
     * main thread by default. onBody can receive null when the error body cannot be read.
     */
    public interface ResponseCallback {
        void onSuccess(String response);
        void onBody(String response);
        void onError(Throwable error);
        void onEmpty();
    }

    /**
     * Every endpoint takes the whole relative path as {url} with encoded = true, so slashes in it
     * stay unescaped: "orders/7" resolves to AppConfig.baseUrl followed by orders/7. Every reply
     * is parsed as a single JSON object.
     */
    public interface ApiService {
        /**
         * Retrofit sends this POST without a body; postFormWithFiles supplies the body in its
         * interceptor.
         */
        @retrofit2.http.POST("{url}")
        Call<JsonObject> post(@Path(value = "url", encoded = true) final String url);

        /**
         * Retrofit leaves a null imagePart out of the multipart body. When uploadFiles has form
         * data, its interceptor replaces this whole body.
         */
        @retrofit2.http.Multipart
        @retrofit2.http.POST("{url}")
        Call<JsonObject> postMultipart(@Path(value = "url", encoded = true) final String url, @Part MultipartBody.Part imagePart);

        /**
         * Gson serializes the array as the request body with a JSON content type.
         */
        @retrofit2.http.POST("{url}")
        Call<JsonObject> postJson(@Path(value = "url", encoded = true) final String url, @retrofit2.http.Body com.google.gson.JsonArray jsonBody);

        /**
         * Chosen by put() only when its jsonBody is non-null; the bodiless variant below covers
         * null.
         */
        @PUT("{url}")
        Call<JsonObject> putJson(@Path(value = "url", encoded = true) final String url, @retrofit2.http.Body JsonObject template);

        @PUT("{url}")
        Call<JsonObject> put(@Path(value = "url", encoded = true) final String url);

        @retrofit2.http.GET("{url}")
        Call<JsonObject> get(@Path(value = "url", encoded = true) final String url);

        @retrofit2.http.DELETE("{url}")
        Call<JsonObject> delete(@Path(value = "url", encoded = true) final String url);
    }

    public HttpClient() {
        pngType = MediaType.get("image/png");
        formBody = null;
    }

    /**
     * POSTs jsonBody as a JSON array to base with key as the Authorization value, allowing 20
     * seconds each to connect and to read.
     */
    public void post(String base, String key, com.google.gson.JsonArray jsonBody, ResponseCallback callback) {

        final String authorization = key;

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

        okHttpClient.connectTimeout(20000, TimeUnit.MILLISECONDS);
        okHttpClient.readTimeout(20000, TimeUnit.MILLISECONDS);

        // header() replaces any Authorization value already on the request instead of adding a
        // second header line.
        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build());
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl)
                .client(okHttpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService client = retrofit.create(ApiService.class);

        Call<JsonObject> call = client.postJson(base, jsonBody);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {

                // Retrofit leaves body null for non-2xx replies, whose bytes sit in errorBody, and
                // for 204 or 205 replies, which have no errorBody and so reach onEmpty.
                JsonObject body = response.body();

                if (body == null) {

                    ResponseBody bodyError = response.errorBody();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            // string() reads the whole error stream and closes it. If reading
                            // throws, bodyMessage stays null and onBody is still called with null.
                            bodyMessage = bodyError.string();


                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        callback.onBody(bodyMessage);
                    } else {
                        callback.onEmpty();
                    }

                } else {
                    callback.onSuccess(body.toString());
                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {

                // Connection errors, timeouts, and Gson failing to parse a 2xx reply as a JSON
                // object all arrive here instead of in onResponse.
                callback.onError(t);
            }
        });
    }

    /**
     * Same flow as post, but sends a GET with no body and allows only 10 seconds to connect and 10
     * to read.
     */
    public void get(String base, String key, ResponseCallback callback) {

        final String authorization = key;

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

        okHttpClient.connectTimeout(10000, TimeUnit.MILLISECONDS);
        okHttpClient.readTimeout(10000, TimeUnit.MILLISECONDS);

        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build());
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl)
                .client(okHttpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService client = retrofit.create(ApiService.class);

        Call<JsonObject> call = client.get(base);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {


                JsonObject body = response.body();

                if (body == null) {

                    ResponseBody bodyError = response.errorBody();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.string();


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        callback.onBody(bodyMessage);
                    } else {
                        callback.onEmpty();
                    }

                } else {
                    callback.onSuccess(body.toString());
                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * Passing null for imageFiles sends only the text fields, through the else branch of
     * postFormWithFiles.
     */
    public void postForm(String base, String key, Map<String, String> formData, ResponseCallback callback) {
        postFormWithFiles(base, key, null, formData, callback);
    }

    /**
     * With files, all work goes to uploadFiles. Without files, formData is iterated directly, so
     * it must be non-null on that branch.
     */
    public void postFormWithFiles(String base, String key, Map<String, File> imageFiles, Map<String, String> formData, ResponseCallback callback) {

        if(imageFiles != null) {
            uploadFiles(base, key, imageFiles, formData, callback);
        } else {

            // FORM gives the body the multipart/form-data type; each map entry becomes one text
            // part, in the map's iteration order.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            Iterator<String> iterator = formData.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldKey = iterator.next();

                bodyBuilder.addFormDataPart(fieldKey, formData.get(fieldKey));
            }

            // Built once before the call and captured by the interceptor below, so the same body
            // object is sent however the request is dispatched.
            RequestBody body = bodyBuilder.build();

            final String authorization = key;

            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

            okHttpClient.connectTimeout(20000, TimeUnit.MILLISECONDS);
            okHttpClient.readTimeout(20000, TimeUnit.MILLISECONDS);

            // The form body is attached to the request by the interceptor
            okHttpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {

                    // post(body) swaps the empty POST from ApiService.post for this multipart
                    // body, and OkHttp takes the Content-Type, including the boundary, from that
                    // body.
                    return chain.proceed(chain.request().newBuilder()
                            .header("Authorization", authorization)
                            .post(body).build());
                }
            });

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.baseUrl)
                    .client(okHttpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            ApiService apiService = retrofit.create(ApiService.class);

            // The bodiless endpoint only fixes the method and path; the interceptor supplies the
            // real body.
            Call<JsonObject> call = apiService.post(base);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(final Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {

                    Log.i("NetworkConnect", "onResponse");
                    JsonObject body = response.body();

                    if (body == null) {

                        ResponseBody bodyError = response.errorBody();
                        String bodyMessage = null;
                        if(bodyError != null) {
                            try {

                                bodyMessage = bodyError.string();


                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            callback.onBody(bodyMessage);
                        } else {
                            callback.onEmpty();
                        }

                    } else {
                        callback.onSuccess(body.toString());
                    }
                }

                @Override
                public void onFailure(final Call<JsonObject> call, final Throwable t) {

                    Log.i("NetworkConnect", "onFailure = " + t);

                    callback.onError(t);
                }
            });
        }
    }

    /**
     * Sends a DELETE with no body, 20-second timeouts and the same reply handling as the other
     * methods.
     */
    public void delete(String base, String key, ResponseCallback callback) {

        final String authorization = key;

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

        okHttpClient.connectTimeout(20000, TimeUnit.MILLISECONDS);
        okHttpClient.readTimeout(20000, TimeUnit.MILLISECONDS);

        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build());
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl)
                .client(okHttpClient.build())
                .addConverterFactory( GsonConverterFactory.create())
                .build();

        ApiService client = retrofit.create(ApiService.class);
        Call<JsonObject> call = client.delete(base);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {

                JsonObject body = response.body();
                if(body == null) {

                    ResponseBody bodyError = response.errorBody();

                    if (bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.string();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        callback.onBody(bodyMessage);
                    } else {
                        callback.onEmpty();
                    }

                } else {
                    callback.onSuccess(body.toString());
                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * A null jsonBody selects the bodiless put endpoint; otherwise the object is serialized as the
     * JSON request body.
     */
    public void put(String base, String key, JsonObject jsonBody, ResponseCallback callback) {

        final String authorization = key;

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

        okHttpClient.connectTimeout(20000, TimeUnit.MILLISECONDS);
        okHttpClient.readTimeout(20000, TimeUnit.MILLISECONDS);

        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build());
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl)
                .client(okHttpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService client = retrofit.create(ApiService.class);

        Call<JsonObject> call;

        if( jsonBody != null) {
            call = client.putJson(base, jsonBody);
        } else {
            call = client.put(base);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {


                JsonObject body = response.body();

                if (body == null) {

                    ResponseBody bodyError = response.errorBody();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.string();


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        callback.onBody(bodyMessage);
                    } else {
                        callback.onEmpty();
                    }

                } else {
                    callback.onSuccess(body.toString());
                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * Decodes each image, writes it back as PNG and wraps it as a multipart file part named after
     * its map key. When formData is non-null, the text fields join the file part in one multipart
     * body. imageFiles is iterated directly, so it must not be null.
     */
    public void uploadFiles(String base, String key, Map<String, File> imageFiles, Map<String, String> formData, ResponseCallback callback) {

        MultipartBody.Part filePart = null;
        Iterator<String> iterator = imageFiles.keySet().iterator();
        Bitmap bitmap = null;

        // Each image is re-encoded as PNG in place; only the last file's part is sent
        while (iterator.hasNext()) {
            String fieldKey = iterator.next();

            File imageFile = imageFiles.get(fieldKey);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps full color and alpha, so the PNG written below loses nothing from
            // the decoded pixels.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                bitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile), null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // A null result from decodeStream ends the method with onError before any request is
            // built or sent.
            if (bitmap == null) {
                callback.onError(new IOException("Image could not be decoded: " + fieldKey));
                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] bitmapdata = stream.toByteArray();

            try {
                // Overwriting the source file means the RequestBody below, which reads from
                // imageFile, uploads the PNG bytes; the caller's file is changed on disk.
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A File-based RequestBody reads the file when OkHttp writes the request, not at this
            // point.
            RequestBody requestBody = RequestBody.create(MediaType.get("image/png"), imageFile);

            // createFormData sets Content-Disposition with the map key as the field name and the
            // file's own name as the filename.
            filePart = MultipartBody.Part.createFormData(fieldKey, imageFile.getName(), requestBody);
        }

        // With formData, a full multipart body containing the file part and the text fields is
        // stored in formBody for the interceptor. Without it, Retrofit's own multipart body from
        // postMultipart is sent unchanged.
        if(formData != null) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            if (filePart != null) {
                bodyBuilder.addPart(filePart);
            }

            iterator = formData.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldKey = iterator.next();

                bodyBuilder.addFormDataPart(fieldKey, formData.get(fieldKey));
            }

            formBody = bodyBuilder.build();
        }

        final String authorization = key;

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

        okHttpClient.connectTimeout(20000, TimeUnit.MILLISECONDS);
        okHttpClient.readTimeout(20000, TimeUnit.MILLISECONDS);

        // formData is tested once here: the first interceptor replaces the request body with
        // formBody, and the second only adds the header.
        okHttpClient.addInterceptor((formData!= null)? new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization)
                        .post(formBody).build());
            }
        } : new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authorization).build());
            }
        });

        // Lenient parsing accepts replies that strict JSON reading refuses, such as unquoted names
        // or single-quoted strings.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl)
                .client(okHttpClient.build())
                .addConverterFactory( GsonConverterFactory.create(gson))
                .build();

        ApiService client = retrofit.create(ApiService.class);
        // filePart is null when imageFiles is empty, and postMultipart then carries no file part.
        Call<JsonObject> call = client.postMultipart(base,filePart);

        final ResponseCallback onCall = callback;

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(final Call<JsonObject> call, final retrofit2.Response<JsonObject> response) {

                Log.i("NetworkConnect", "onResponse " + response);
                JsonObject body = response.body();

                Log.i("NetworkConnect", "onResponse = " + body);
                if (body == null) {

                    ResponseBody bodyError = response.errorBody();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.string();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Log.i("NetworkConnect", "onBodyError = " + bodyMessage);

                        onCall.onBody(bodyMessage);
                    } else {
                        onCall.onEmpty();
                    }

                } else {
                    onCall.onSuccess(body.toString());
                }
            }

            @Override
            public void onFailure(final Call<JsonObject> call, final Throwable t) {

                Log.i("NetworkConnect", "onFailure = " + t);
                onCall.onError(t);
            }
        });
    }
}
