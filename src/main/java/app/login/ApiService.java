/*
 * Declares the Retrofit form post for the technician LINE login and a singleton factory that
 * builds a client for it. LoginManager reaches the interface through FACTORY, calls createService
 * and enqueues loginLine with a LoginCallback.
 */
package app.login;

import app.landenor.line.LoginResponse;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * that is part of the base URL.
     */
    @POST("/v1/technician/login_line")
    @FormUrlEncoded
    Call<LoginResponse> loginLine(@Field("user_id") String userId,
                                  @Field("email") String email,
                                  @Field("profile_image") String profileImage,
                                  @Field("device_id") String deviceId);

    final class ApiServiceFactory {
        static final ApiServiceFactory INSTANCE = new ApiServiceFactory();

        private ApiServiceFactory() {
        }

        /**
         * Builds a fresh Retrofit instance with Gson conversion on every call.
         */
        public final ApiService createService() {
            Object create = new Retrofit.Builder()
                    .baseUrl(ApiConfig.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create()).build()
                    .create(ApiService.class);

            return (ApiService) create;
        }
    }

    ApiService.ApiServiceFactory FACTORY = ApiService.ApiServiceFactory.INSTANCE;
}
