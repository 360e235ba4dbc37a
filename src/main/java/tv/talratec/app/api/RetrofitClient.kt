package tv.talratec.app.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One shared client and API instance for the whole app, created on first access to this object.
 */
object RetrofitClient {
    /**
     * Retrofit requires the base URL to end with "/" for relative paths to resolve beneath it. The
     * "api.base" system property (no trailing slash) points the app at another backend.
     */
    private val BASE_URL = System.getProperty("api.base")?.let { "$it/" } ?: "https://api.streaming.example/api/"

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
