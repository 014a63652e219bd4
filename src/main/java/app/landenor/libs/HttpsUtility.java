/*
 * Posts form fields, URL-encoded or multipart, and returns the response body as one string.
 * createHttpClient registers plain http on port 80 and https on port 443 through
 * CustomSSLSocketFactory under a thread-safe connection manager, and falls back to a default
 * client if any setup step throws. Both post methods build an entity, execute it on a new client
 * and read the body only on status 200. Any exception appends "NOT_CONNECT_SERVER" to the result.
 */
package app.landenor.libs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpsUtility {

    public static HttpClient createHttpClient() {

        try {
            KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty store, which must be initialized before it is
            // passed to the factory.
            truststore.load(null, null);
            SSLSocketFactory sf = new CustomSSLSocketFactory(truststore);
            // CustomSSLSocketFactory checks hosts with this verifier when it layers a socket.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe manager lets one client run requests from several threads; each call
            // here builds a new client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // The fallback client is built with library defaults, so its https connections do not
            // use CustomSSLSocketFactory.
            return new DefaultHttpClient();
        }
    }

    public static String postForm(String url, Map<String, String> form_data) {

        // Perform network access
        StringBuilder response = new StringBuilder();
        try {
            // フォームデータ編集
            List<NameValuePair> data = new ArrayList<>();
            // Field order follows the map's iteration order.
            Set<String> keys = form_data.keySet();
            for (String key : keys) {
                String value = form_data.get(key);

                BasicNameValuePair nameValuePair = new BasicNameValuePair(key, value);
                data.add(nameValuePair);

            }

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 1);

            // A key absent from form_data is logged as null.
            Log.i("HttpsUtility", "serial=" + form_data.get("cus_fb_id") + ",air_command=" + form_data.get("cus_fb_token"));

            HttpClient httpClient = createHttpClient();
            HttpPost post = new HttpPost(url);

            // UTF-8 form encoding percent-encodes reserved characters and writes a space as "+".
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, "UTF-8");
            post.setEntity(entity);

            // POSTリクエスト実行
            HttpResponse execute = httpClient.execute(post);

            int stat = execute.getStatusLine().getStatusCode();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String format_date = sdf.format(Calendar.getInstance().getTime());
            Log.i("HttpsUtility", "statusCode=" + stat + " Date:" + format_date);
            // Only status 200 is read; any other status, 201 or 204 included, leaves the result
            // empty.
            if (stat == HttpStatus.SC_OK) {
                InputStream is = execute.getEntity().getContent();
                // The reader decodes with the platform charset, and readLine drops line breaks, so
                // a body "a\nb" returns as "ab".
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } else {
                Log.e("HttpsUtility", "Failed=" + url);
            }

        } catch (Exception e) {
            Log.e("HttpsUtility", "Exception=" + e.getMessage());
            // Text appended before the failure is kept, so a read that breaks midway returns the
            // partial body followed by this marker.
            response.append("NOT_CONNECT_SERVER");
        }

        return response.toString();
    }

    //ポストでバイナリを送信
    public static String postMultipart(String url, Map<String, String> form_data, Map<String, File> form_files) {
        StringBuilder response = new StringBuilder();
        try {
            //マルチパートエンティティの作成
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            //キーで渡されたテキスト部分を追加
            Set<String> keys1 = form_data.keySet();
            for( String key : keys1 ) {
                String value = form_data.get(key);
                // DEFAULT_BINARY labels each text part application/octet-stream rather than
                // text/plain.
                multipartEntityBuilder.addTextBody(key, value, ContentType.DEFAULT_BINARY);
            }

            //キーで渡された添付ファイル追加
            Set<String> keys2 = form_files.keySet();
            for( String key : keys2 ) {
                File file = form_files.get(key);
                // A null file fails at getName and a missing file fails while the body is sent;
                // either lands in the catch below.
                multipartEntityBuilder.addBinaryBody(key, file, ContentType.DEFAULT_BINARY, file.getName());
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 1);

            Log.i("HttpsUtility", "serial=" + form_data.get("cus_fb_id") + ",air_command=" + form_data.get("cus_fb_token"));

            // Parts appear in the order they were added: text parts first, then files, each in its
            // map's iteration order.
            HttpEntity entity = multipartEntityBuilder.build();

            HttpClient httpClient = createHttpClient();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);

            int stat = httpResponse.getStatusLine().getStatusCode();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String format_date = sdf.format(Calendar.getInstance().getTime());
            Log.i("HttpsUtility", "statusCode=" + stat + " Date:" + format_date);
            if (stat == HttpStatus.SC_OK) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } else {
                Log.e("HttpsUtility", "Failed=" + url);
            }
        } catch (Exception e) {
            Log.e("HttpsUtility", "Exception=" + e.getMessage());
            response.append("NOT_CONNECT_SERVER");
        }

        return response.toString();
    }

}
