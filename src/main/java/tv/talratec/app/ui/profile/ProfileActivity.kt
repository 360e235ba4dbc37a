/*
 * Shows the signed-in user's profile header and three horizontal rows: watched titles, saved list
 * and reviews. All four requests run one after another in a single coroutine on the activity's
 * lifecycle scope, each sending the session's bearer token. The header is filled only when the
 * profile call succeeds with a body. Each row's section is made visible, with its count, only when
 * its request returns a non-empty list. Tapping a content card opens the detail screen, passing
 * the card's fields as intent extras.
 */
package tv.talratec.app.ui.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.launch

import tv.talratec.app.R
import tv.talratec.app.api.RetrofitClient
import tv.talratec.app.models.Content
import tv.talratec.app.ui.detail.DetailActivity
import tv.talratec.app.ui.detail.ReviewAdapter
import tv.talratec.app.ui.home.ContentCardAdapter
import tv.talratec.app.ui.settings.SettingsActivity
import tv.talratec.app.utils.SessionManager

class ProfileActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadProfile runs, so it is ready when the coroutine reads it.
     */
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        session = SessionManager(this)

        findViewById<ImageView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Must come after setContentView because the coroutine looks up views by id.
        loadProfile()
    }

    private fun loadProfile() {
        // The lifecycle scope cancels this work when the activity is destroyed.
        lifecycleScope.launch {
            try {
                // One header value is reused for all four requests.
                val authHeader = session.getBearerToken()
                val response = RetrofitClient.api.getProfile(authHeader)
                // If this call fails or has no body, the header views keep their layout values,
                // but the stat rows below still load.
                if (response.isSuccessful && response.body() != null) {
                    val profile = response.body()!!
                    Glide.with(this@ProfileActivity).load(profile.avatar).circleCrop()
                        .placeholder(android.R.drawable.ic_menu_myplaces).into(findViewById<ImageView>(R.id.profileAvatar))
                    Glide.with(this@ProfileActivity).load(profile.avatar).centerCrop()
                        .into(findViewById<ImageView>(R.id.profileBackdrop))
                    findViewById<TextView>(R.id.profileName).text = profile.name
                    findViewById<TextView>(R.id.profileEmail).text = profile.email
                    // A plan of "premium" shows "⭐ PREMIUM"; a null plan shows "⭐ FREE".
                    findViewById<TextView>(R.id.profilePlan).text = "⭐ ${profile.plan?.uppercase() ?: "FREE"}"
                    profile.plan_expires_at?.let {
                        // Keeps the first ten characters, which is the YYYY-MM-DD part of an ISO
                        // timestamp; shorter strings are kept whole. When the expiry is null, the
                        // view is left untouched.
                        findViewById<TextView>(R.id.profileExpires).text = "Expira: ${it.take(10)}"
                    }
                    // The friend count comes from the profile body, unlike the other counts, which
                    // come from their own requests.
                    findViewById<TextView>(R.id.statFriends).text = "${profile.friends.size}"
                }

                // Load stats
                val user = session.getUser() ?: return@launch
                val userId = user.id ?: return@launch

                // Watched
                try {
                    // Each row has its own try, so a failure here does not stop the My List and
                    // Reviews requests.
                    val watchedResp = RetrofitClient.api.getUserWatched(authHeader, userId)
                    // A null or empty list leaves both the count and the section at their layout
                    // defaults.
                    if (watchedResp.isSuccessful && !watchedResp.body().isNullOrEmpty()) {
                        val items = watchedResp.body()!!
                        findViewById<TextView>(R.id.statWatched).text = "${items.size}"
                        findViewById<LinearLayout>(R.id.watchedSection).visibility = View.VISIBLE
                        val adapter = ContentCardAdapter(items) { openDetail(it) }
                        val row = findViewById<RecyclerView>(R.id.watchedList)
                        row.layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
                        row.adapter = adapter
                    }
                } catch (_: Exception) {}

                // My List
                try {
                    // Unlike the other two rows, this request is sent with the token only, without
                    // the user id.
                    val listResp = RetrofitClient.api.getMyList(authHeader)
                    if (listResp.isSuccessful && !listResp.body().isNullOrEmpty()) {
                        val items = listResp.body()!!
                        findViewById<TextView>(R.id.statMyList).text = "${items.size}"
                        findViewById<LinearLayout>(R.id.myListSection).visibility = View.VISIBLE
                        val adapter = ContentCardAdapter(items) { openDetail(it) }
                        val row = findViewById<RecyclerView>(R.id.myListRecycler)
                        row.layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
                        row.adapter = adapter
                    }
                } catch (_: Exception) {}

                // Reviews
                try {
                    val revResp = RetrofitClient.api.getUserReviews(authHeader, userId)
                    if (revResp.isSuccessful && !revResp.body().isNullOrEmpty()) {
                        val items = revResp.body()!!
                        findViewById<TextView>(R.id.statReviews).text = "${items.size}"
                        findViewById<LinearLayout>(R.id.myReviewsSection).visibility = View.VISIBLE
                        // Review cards get no click handler, unlike the content rows.
                        val adapter = ReviewAdapter(items)
                        val row = findViewById<RecyclerView>(R.id.myReviewsList)
                        row.layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
                        row.adapter = adapter
                    }
                } catch (_: Exception) {}

            } catch (e: Exception) {
                // Only failures that escape the outer try land here, such as an error from the
                // profile request or from filling the header. Errors in the three rows are caught
                // by their own blocks.
                Log.e("PROFILE", "Error: ${e.message}")
            }
        }
    }

    private fun openDetail(content: Content) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("content_id", content.id)
        intent.putExtra("content_title", content.title)
        intent.putExtra("content_poster", content.poster)
        intent.putExtra("content_backdrop", content.backdrop)
        intent.putExtra("content_description", content.description)
        intent.putExtra("content_genre", content.genre)
        // A null year is sent as 0.
        intent.putExtra("content_year", content.year ?: 0)
        intent.putExtra("content_category", content.category)
        startActivity(intent)
    }
}
