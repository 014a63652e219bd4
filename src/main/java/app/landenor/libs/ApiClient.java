package app.landenor.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.landenor.landenor_denki_club.AppConfig;

import g.b0;
import g.c0;
import g.d0;
import g.u;
import g.v;
import g.w;
import g.x;

import j.q.p;
import j.q.q;
import j.q.s;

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
 * Each request method builds its own client and service, so the key and timeouts apply to that one
 * call only. Results always come back through a ResponseCallback.
 */
public class ApiClient {
    private final v pngType;
    /**
     * Holds the form last built by uploadFiles. The interceptor reads this field when the request
     * runs, not when it is built.
     */
    b0 formBody;

    /**
     * Exactly one method fires per call. onSuccess gets the parsed JSON as text. onBody gets the
     * raw error body, which may be null if reading it failed. onEmpty means neither was present.
     * onError means the call itself failed.
     */
    public interface ResponseCallback {
        void onSuccess(String response);
        void onBody(String response);
        void onError(Throwable error);
        void onEmpty();
    }

    /**
     * Every path is declared encoded, so the relative path from the caller goes in unescaped.
     * Callers must pass it already encoded, query string included.
     */
    public interface ApiService {
        @j.q.o("{url}")
        j.b_2<e.d.c.o> post(@s(value = "url", encoded = true) final String url);

        @j.q.l
        @j.q.o("{url}")
        j.b_2<e.d.c.o> postMultipart(@s(value = "url", encoded = true) final String url, @q w.b_2 imagePart);

        @j.q.o("{url}")
        j.b_2<e.d.c.o> postJson(@s(value = "url", encoded = true) final String url, @j.q.a e.d.c.i_2 jsonBody);

        @p("{url}")
        j.b_2<e.d.c.o> putJson(@s(value = "url", encoded = true) final String url, @j.q.a e.d.c.o template);

        @p("{url}")
        j.b_2<e.d.c.o> put(@s(value = "url", encoded = true) final String url);

        @j.q.f_2("{url}")
        j.b_2<e.d.c.o> get(@s(value = "url", encoded = true) final String url);

        @j.q.b_2("{url}")
        j.b_2<e.d.c.o> delete(@s(value = "url", encoded = true) final String url);
    }

    public ApiClient() {
        pngType = v.c("image/png");
        formBody = null;
    }

    /**
     * Sends jsonBody as a JSON POST. The key is sent verbatim as the Authorization header, with no
     * scheme prefix added.
     */
    public void post(String base, String key, e.d.c.i_2 jsonBody, ResponseCallback callback) {

        final String authorization = key;

        x.b_2 okHttpClient = new x.b_2();

        // Both limits are 20000 ms, which is 20 s each.
        okHttpClient.c(20000, TimeUnit.MILLISECONDS);
        okHttpClient.d(20000, TimeUnit.MILLISECONDS);

        // Every request made by this client gets the Authorization header, replacing any value
        // already set.
        okHttpClient.a(new u() {
            @Override
            public c0 a(u.a chain) throws IOException {

                return chain.d(chain.e().g()
                        .c("Authorization", authorization).b());
            }
        });

        j.m retrofit = new j.m.b_2()
                .b(AppConfig.baseUrl)
                .f(okHttpClient.b())
                .a(j.p.a.a.d())
                .d();

        ApiService client = retrofit.d(ApiService.class);

        j.b_2<e.d.c.o> call = client.postJson(base, jsonBody);

        call.E(new j.d_2<e.d.c.o>() {
            @Override
            public void a(final j.b_2<e.d.c.o> call, final j.l<e.d.c.o> response) {

                // A missing body is not an error in itself. The error body is tried next, and
                // onEmpty fires only when that is absent too.
                e.d.c.o body = response.a();

                if (body == null) {

                    d0 bodyError = response.c();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            // On a read failure bodyMessage stays null, and onBody still fires
                            // with null.
                            bodyMessage = bodyError.u();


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
            public void b(final j.b_2<e.d.c.o> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * Plain GET with the key as the Authorization header.
     */
    public void get(String base, String key, ResponseCallback callback) {

        final String authorization = key;

        x.b_2 okHttpClient = new x.b_2();

        // This method uses 10000 ms limits, half the 20000 ms used by the others.
        okHttpClient.c(10000, TimeUnit.MILLISECONDS);
        okHttpClient.d(10000, TimeUnit.MILLISECONDS);

        okHttpClient.a(new u() {
            @Override
            public c0 a(u.a chain) throws IOException {

                return chain.d(chain.e().g()
                        .c("Authorization", authorization).b());
            }
        });

        j.m retrofit = new j.m.b_2()
                .b(AppConfig.baseUrl)
                .f(okHttpClient.b())
                .a(j.p.a.a.d())
                .d();

        ApiService client = retrofit.d(ApiService.class);

        j.b_2<e.d.c.o> call = client.get(base);

        call.E(new j.d_2<e.d.c.o>() {
            @Override
            public void a(final j.b_2<e.d.c.o> call, final j.l<e.d.c.o> response) {


                e.d.c.o body = response.a();

                if (body == null) {

                    d0 bodyError = response.c();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.u();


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
            public void b(final j.b_2<e.d.c.o> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * Passing null files routes this through the plain form branch below.
     */
    public void postForm(String base, String key, Map<String, String> formData, ResponseCallback callback) {
        postFormWithFiles(base, key, null, formData, callback);
    }

    /**
     * A non-null imageFiles sends the call through uploadFiles, which also takes formData.
     * Otherwise formData must be non-null, because it is iterated without a check.
     */
    public void postFormWithFiles(String base, String key, Map<String, File> imageFiles, Map<String, String> formData, ResponseCallback callback) {

        if(imageFiles != null) {
            uploadFiles(base, key, imageFiles, formData, callback);
        } else {

            w.a bodyBuilder = new w.a().e(w.e);

            // Each entry becomes one text part, in the map's iteration order.
            Iterator<String> iterator = formData.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldKey = iterator.next();

                bodyBuilder.a(fieldKey, formData.get(fieldKey));
            }

            b0 body = bodyBuilder.d();

            final String authorization = key;

            x.b_2 okHttpClient = new x.b_2();

            okHttpClient.c(20000, TimeUnit.MILLISECONDS);
            okHttpClient.d(20000, TimeUnit.MILLISECONDS);

            // The form body is attached to the request by the interceptor
            okHttpClient.a(new u() {
                @Override
                public c0 a(u.a chain) throws IOException {

                    return chain.d(chain.e().g()
                            .c("Authorization", authorization)
                            .f(body).b());
                }
            });

            j.m retrofit = new j.m.b_2()
                    .b(AppConfig.baseUrl)
                    .f(okHttpClient.b())
                    .a(j.p.a.a.d())
                    .d();

            ApiService apiService = retrofit.d(ApiService.class);

            // The service method declares no body, so the form reaches the server only through the
            // interceptor above.
            j.b_2<e.d.c.o> call = apiService.post(base);

            call.E(new j.d_2<e.d.c.o>() {
                @Override
                public void a(final j.b_2<e.d.c.o> call, final j.l<e.d.c.o> response) {

                    Log.i("NetworkConnect", "onResponse");
                    e.d.c.o body = response.a();

                    if (body == null) {

                        d0 bodyError = response.c();
                        String bodyMessage = null;
                        if(bodyError != null) {
                            try {

                                bodyMessage = bodyError.u();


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
                public void b(final j.b_2<e.d.c.o> call, final Throwable t) {

                    Log.i("NetworkConnect", "onFailure = " + t);

                    callback.onError(t);
                }
            });
        }
    }

    /**
     * DELETE with no body. The response is handled the same way as in the other methods.
     */
    public void delete(String base, String key, ResponseCallback callback) {

        final String authorization = key;

        x.b_2 okHttpClient = new x.b_2();

        okHttpClient.c(20000, TimeUnit.MILLISECONDS);
        okHttpClient.d(20000, TimeUnit.MILLISECONDS);

        okHttpClient.a(new u() {
            @Override
            public c0 a(u.a chain) throws IOException {

                return chain.d(chain.e().g()
                        .c("Authorization", authorization).b());
            }
        });

        j.m retrofit = new j.m.b_2()
                .b(AppConfig.baseUrl)
                .f(okHttpClient.b())
                .a( j.p.a.a.d())
                .d();

        ApiService client = retrofit.d(ApiService.class);
        j.b_2<e.d.c.o> call = client.delete(base);

        call.E(new j.d_2<e.d.c.o>() {
            @Override
            public void a(final j.b_2<e.d.c.o> call, final j.l<e.d.c.o> response) {

                e.d.c.o body = response.a();
                if(body == null) {

                    d0 bodyError = response.c();

                    if (bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.u();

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
            public void b(final j.b_2<e.d.c.o> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * A null jsonBody sends a PUT with no body instead of a JSON one.
     */
    public void put(String base, String key, e.d.c.o jsonBody, ResponseCallback callback) {

        final String authorization = key;

        x.b_2 okHttpClient = new x.b_2();

        okHttpClient.c(20000, TimeUnit.MILLISECONDS);
        okHttpClient.d(20000, TimeUnit.MILLISECONDS);

        okHttpClient.a(new u() {
            @Override
            public c0 a(u.a chain) throws IOException {

                return chain.d(chain.e().g()
                        .c("Authorization", authorization).b());
            }
        });

        j.m retrofit = new j.m.b_2()
                .b(AppConfig.baseUrl)
                .f(okHttpClient.b())
                .a(j.p.a.a.d())
                .d();

        ApiService client = retrofit.d(ApiService.class);

        j.b_2<e.d.c.o> call;

        // Choosing the service method here decides whether any body is sent at all.
        if( jsonBody != null) {
            call = client.putJson(base, jsonBody);
        } else {
            call = client.put(base);
        }

        call.E(new j.d_2<e.d.c.o>() {
            @Override
            public void a(final j.b_2<e.d.c.o> call, final j.l<e.d.c.o> response) {


                e.d.c.o body = response.a();

                if (body == null) {

                    d0 bodyError = response.c();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.u();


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
            public void b(final j.b_2<e.d.c.o> call, final Throwable t) {

                callback.onError(t);
            }
        });
    }

    /**
     * Posts one image part, optionally with form fields. imageFiles must be non-null. If it is
     * empty, filePart stays null.
     */
    public void uploadFiles(String base, String key, Map<String, File> imageFiles, Map<String, String> formData, ResponseCallback callback) {

        w.b_2 filePart = null;
        Iterator<String> iterator = imageFiles.keySet().iterator();
        Bitmap bitmap = null;

        // Each image is re-encoded as PNG in place; only the last file's part is sent
        while (iterator.hasNext()) {
            String fieldKey = iterator.next();

            File imageFile = imageFiles.get(fieldKey);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps the alpha channel, so transparency survives the PNG re-encode.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                bitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile), null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] bitmapdata = stream.toByteArray();

            try {
                // This overwrites the caller's file, so the upload reads the PNG bytes and not the
                // original format.
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The part is built from the file after it has been rewritten, so its content matches
            // the image/png type.
            b0 requestBody = b0.c(v.c("image/png"), imageFile);

            filePart = w.b_2.c(fieldKey, imageFile.getName(), requestBody);
        }

        // Form fields are optional here. When they are absent, the second interceptor below adds
        // only the header.
        if(formData != null) {
            w.a bodyBuilder = new w.a().e(w.e);

            iterator = formData.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldKey = iterator.next();

                bodyBuilder.a(fieldKey, formData.get(fieldKey));
            }

            // The form is kept in a field so the interceptor, which runs later, can reach it.
            formBody = bodyBuilder.d();
        }

        final String authorization = key;

        x.b_2 okHttpClient = new x.b_2();

        okHttpClient.c(20000, TimeUnit.MILLISECONDS);
        okHttpClient.d(20000, TimeUnit.MILLISECONDS);

        // Which interceptor is used depends on formData, so the same method serves uploads with
        // and without fields.
        okHttpClient.a((formData!= null)? new u() {
            @Override
            public c0 a(u.a chain) throws IOException {

                return chain.d(chain.e().g()
                        .c("Authorization", authorization)
                        .f(formBody).b());
            }
        } : new u() {
            @Override
            public c0 a(u.a chain) throws IOException {

                return chain.d(chain.e().g()
                        .c("Authorization", authorization).b());
            }
        });

        e.d.c.f_2 gson = new e.d.c.g_2()
                .d()
                .b();

        j.m retrofit = new j.m.b_2()
                .b(AppConfig.baseUrl)
                .f(okHttpClient.b())
                .a( j.p.a.a.e(gson))
                .d();

        ApiService client = retrofit.d(ApiService.class);
        j.b_2<e.d.c.o> call = client.postMultipart(base,filePart);

        final ResponseCallback onCall = callback;

        call.E(new j.d_2<e.d.c.o>() {
            @Override
            public void a(final j.b_2<e.d.c.o> call, final j.l<e.d.c.o> response) {

                Log.i("NetworkConnect", "onResponse " + response);
                e.d.c.o body = response.a();

                Log.i("NetworkConnect", "onResponse = " + body);
                if (body == null) {

                    d0 bodyError = response.c();

                    if(bodyError != null) {

                        String bodyMessage = null;
                        try {

                            bodyMessage = bodyError.u();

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
            public void b(final j.b_2<e.d.c.o> call, final Throwable t) {

                Log.i("NetworkConnect", "onFailure = " + t);
                onCall.onError(t);
            }
        });
    }
}
