/*
 * The activity takes its StreamModel from ViewModelProvider, so the model outlives configuration
 * changes, and observes the model's post list. Each new list replaces the adapter's and redraws
 * every row. Rows rebuild their vote buttons on each bind, and the adapter asks the model for a
 * post's vote counts the first time that post is bound.
 */
package dralalio.launcher.stream

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * The stream screen (launcher event 33): the posts of [StreamModel], newest first, each with its
 * text, time and vote options; a tap on an option votes for it.
 */
class NiagaraStreamActivity : AppCompatActivity() {
    private lateinit var model: StreamModel
    private val adapter = PostAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream)
        model = ViewModelProvider(this).get(StreamModel::class.java)
        val list = findViewById<RecyclerView>(R.id.stream_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Updates arrive only while this activity is at least started, as LiveData observation is
        // tied to its lifecycle.
        model.database.posts.observe(this) { posts ->
            adapter.posts = posts
            adapter.notifyDataSetChanged()
        }
        // Shows the cached posts at once; with a connection the model refreshes them from the backend.
        model.refreshPostIds()
    }

    private class PostHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.post_title)
        val time: TextView = view.findViewById(R.id.post_time)
        val content: TextView = view.findViewById(R.id.post_content)
        val options: LinearLayout = view.findViewById(R.id.post_options)
    }

    private inner class PostAdapter : RecyclerView.Adapter<PostHolder>() {
        var posts: List<StreamPost> = emptyList()
        private val votesRequested = HashSet<Int>()

        override fun getItemCount() = posts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PostHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stream_post, parent, false))

        override fun onBindViewHolder(holder: PostHolder, position: Int) {
            val post = posts[position]
            holder.title.text = post.title
            holder.time.text = DateUtils.getRelativeTimeSpanString(post.timestamp)
            holder.content.text = post.content
            holder.content.visibility = if (post.content.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Holders are reused, so buttons from the post shown before are removed first.
            holder.options.removeAllViews()
            for ((id, label) in post.options) {
                val button = Button(holder.options.context)
                // SparseIntArray gives 0 for an option with no count yet.
                button.text = getString(R.string.stream_vote_option, label, post.votes.get(id))
                button.setOnClickListener { model.vote(post.postId, id) }
                holder.options.addView(button)
            }
            // add returns false for an id already in the set, so each post asks once per adapter.
            // Posts with no options, such as those from StreamPost.create, never ask.
            if (post.options.isNotEmpty() && votesRequested.add(post.postId)) model.requestVotesForPost(post.postId)
        }
    }
}
