/*
 * Declares the backend's HTTP endpoints as suspend functions that Retrofit implements.
 * RetrofitClient.api builds that implementation with a Gson converter, which maps request bodies
 * and replies to the model types named here. Most calls send the caller's token verbatim as the
 * Authorization header, so any prefix the server expects must already be in it. Packages,
 * settings, login and the EPG call send no header. Each call returns a Response, so a non-2xx
 * status does not throw and callers must check it before reading body().
 */
package tv.talratec.app.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.talratec.app.models.ActorContentResponse
import tv.talratec.app.models.CastMember
import tv.talratec.app.models.Content
import tv.talratec.app.models.EpgResponse
import tv.talratec.app.models.HomeRowResponse
import tv.talratec.app.models.LoginRequest
import tv.talratec.app.models.LoginResponse
import tv.talratec.app.models.Network
import tv.talratec.app.models.NetworkContentResponse
import tv.talratec.app.models.Package
import tv.talratec.app.models.Profile
import tv.talratec.app.models.Review
import tv.talratec.app.models.SignedUrlResponse
import tv.talratec.app.models.UserProfile
import tv.talratec.app.models.WatchedContent

/**
 * Emits the generic types without wildcards, so Retrofit and Gson see exactly List<Content> or
 * Map<String, Any> rather than a wildcard type.
 */
@JvmSuppressWildcards
interface ApiService {

    @GET("packages")
    suspend fun getPackages(): Response<List<Package>>

    /**
     * Gson decodes an untyped Map's JSON numbers as Double, so a setting of 5 reads back as 5.0.
     */
    @GET("settings")
    suspend fun getSettings(): Response<Map<String, Any>>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("profiles")
    suspend fun getProfiles(
        @Header("Authorization") token: String
    ): Response<List<Profile>>

    /**
     * Retrofit leaves out null query values, while light is sent unless a caller passes null:
     * getContent(token, category = "movies") requests content?category=movies&light=true.
     */
    @GET("content")
    suspend fun getContent(
        @Header("Authorization") token: String,
        @Query("category") category: String? = null,
        @Query("genre") genre: String? = null,
        @Query("platform") platform: String? = null,
        @Query("light") light: String? = "true",
        @Query("limit") limit: Int? = null
    ): Response<List<Content>>

    /**
     * Because limit is non-null, limit=20 is always sent when callers omit it.
     */
    @GET("content/latest-episodes")
    suspend fun getLatestEpisodes(
        @Header("Authorization") token: String,
        @Query("category") category: String? = null,
        @Query("limit") limit: Int = 20
    ): Response<List<Content>>

    @GET("content/actor/{id}")
    suspend fun getActorContent(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<ActorContentResponse>

    /**
     * Uses the same content endpoint as getContent, narrowing it with the search parameter instead
     * of category or genre.
     */
    @GET("content")
    suspend fun search(
        @Header("Authorization") token: String,
        @Query("search") query: String,
        @Query("light") light: String? = "true",
        @Query("limit") limit: Int? = null
    ): Response<List<Content>>

    @GET("content/for-you")
    suspend fun getForYou(
        @Header("Authorization") token: String
    ): Response<List<Content>>

    @GET("content/{id}/cast")
    suspend fun getCast(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<List<CastMember>>

    /**
     * An absolute URL in the annotation overrides the base URL, so this request goes to a separate
     * host with no Authorization header, passing secret as a query parameter.
     */
    @GET("https://203.0.113.10:3000/epg/{id}")
    suspend fun getChannelEpg(
        @Path("id") streamId: String,
        @Query("secret") secret: String = "YOUR_PROXY_SECRET"
    ): Response<EpgResponse>


    /**
     * Retrofit URL-encodes the query value, so characters such as & or ? inside url stay part of
     * one parameter.
     */
    @GET("content/sign-url")
    suspend fun signUrl(
        @Header("Authorization") token: String,
        @Query("url") url: String
    ): Response<SignedUrlResponse>

    @GET("content/{id}")
    suspend fun getContentById(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<Content>

    @GET("auth/profile")
    suspend fun getProfile(
        @Header("Authorization") token: String
    ): Response<UserProfile>

    /**
     * The reply is an untyped map; any numbers in it arrive as Double.
     */
    @GET("auth/watched/{contentId}")
    suspend fun checkWatched(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String
    ): Response<Map<String, Any>>

    /**
     * Shares its path with checkWatched and unmarkWatched; only the HTTP verb selects the action.
     */
    @POST("auth/watched/{contentId}")
    suspend fun markWatched(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String
    ): Response<Any>

    /**
     * The content reference travels in the JSON body here, whereas removeFromMyList puts it in the
     * path.
     */
    @POST("auth/mylist")
    suspend fun addToMyList(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<Any>

    @DELETE("auth/mylist/{contentId}")
    suspend fun removeFromMyList(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String
    ): Response<Any>

    @GET("auth/mylist")
    suspend fun getMyList(
        @Header("Authorization") token: String
    ): Response<List<Content>>

    @GET("auth/tv-access")
    suspend fun checkTvAccess(
        @Header("Authorization") token: String
    ): Response<TvAccessResponse>

    /**
     * Same path as getUserWatched but decoded as WatchedContent, with profile_id omitted when
     * null.
     */
    @GET("auth/profile/{userId}/watched")
    suspend fun getContinueWatching(
        @Header("Authorization") token: String,
        @Path("userId") userId: String,
        @Query("profile_id") profileId: String? = null
    ): Response<List<WatchedContent>>

    /**
     * Gson serializes the map as a JSON object, so its keys become the field names the server
     * reads.
     */
    @POST("auth/progress")
    suspend fun saveProgress(
        @Header("Authorization") token: String,
        @Body body: Map<String, Any>
    ): Response<Any>

    @GET("content/demo-rows")
    suspend fun getDemoRows(
        @Header("Authorization") token: String
    ): Response<List<HomeRowResponse>>

    @GET("content/networks")
    suspend fun getNetworks(
        @Header("Authorization") token: String
    ): Response<List<Network>>

    /**
     * The Int id is converted to its string form for the path segment.
     */
    @GET("content/networks/{id}/content")
    suspend fun getNetworkContent(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<NetworkContentResponse>

    /**
     * Either id is dropped from the query string when null.
     */
    @GET("content/home-rows")
    suspend fun getHomeRows(
        @Header("Authorization") token: String,
        @Query("userId") userId: String? = null,
        @Query("profileId") profileId: String? = null
    ): Response<List<HomeRowResponse>>

    /**
     * kids=1 is always sent when callers omit it; genre is added only when non-null.
     */
    @GET("content")
    suspend fun getKidsContent(
        @Header("Authorization") token: String,
        @Query("kids") kids: Int = 1,
        @Query("genre") genre: String? = null
    ): Response<List<Content>>

    @DELETE("auth/watched/{contentId}")
    suspend fun unmarkWatched(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String
    ): Response<Any>

    /**
     * Both parameters are non-null, so category and genre are always sent.
     */
    @GET("content")
    suspend fun getContentByGenre(
        @Header("Authorization") token: String,
        @Query("category") category: String,
        @Query("genre") genre: String
    ): Response<List<Content>>

    // ── RESEÑAS ──────────────────────────────────────────

    @GET("auth/reviews/{contentId}")
    suspend fun getReviews(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String
    ): Response<List<Review>>

    /**
     * The body map becomes the review's JSON fields.
     */
    @POST("auth/reviews/{contentId}")
    suspend fun submitReview(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String,
        @Body body: Map<String, Any>
    ): Response<Any>

    // ── PIN ───────────────────────────────────────────────

    @POST("profiles/{id}/verify-pin")
    suspend fun verifyPin(
        @Header("Authorization") token: String,
        @Path("id") profileId: String,
        @Body body: Map<String, String>
    ): Response<Any>

    @GET("auth/profile/{userId}/reviews")
    suspend fun getUserReviews(
        @Header("Authorization") token: String,
        @Path("userId") userId: String
    ): Response<List<Review>>

    /**
     * Same request as getContinueWatching without profile_id, but the reply is decoded into
     * Content.
     */
    @GET("auth/profile/{userId}/watched")
    suspend fun getUserWatched(
        @Header("Authorization") token: String,
        @Path("userId") userId: String
    ): Response<List<Content>>

    /**
     * Returned as an untyped map, so numeric positions arrive as Double, for example 120 as 120.0.
     */
    @GET("content/{id}/progress")
    suspend fun getContentProgress(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<Map<String, Any>>

    /**
     * Deletes under a history path, separate from the auth/watched path that unmarkWatched uses.
     */
    @DELETE("auth/mi-talratec/history/{contentId}")
    suspend fun removeFromContinueWatching(
        @Header("Authorization") token: String,
        @Path("contentId") contentId: String
    ): Response<Any>
}
