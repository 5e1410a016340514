/*
 * A media tile bound to one MediaController that keeps the session's artwork, title, subtitle and
 * play state in fields, draws them in bindHeader and turns taps into transport commands or app
 * launches. The init block reads the controller's current metadata and playback state, then
 * registers a MediaController.Callback that keeps those fields current and asks the home screen to
 * refresh its widget state. It also observes the wallpaper colour scheme forever, so unregister is
 * needed to detach both the callback and the observer.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.LauncherNotification
import dralalio.launcher.sesame.ImageCircleDrawable
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import unnamed.TileAdapter.TileViewHolder

class MediaNotificationHsi(
    mainViewModel: MainViewModel,
    private val mediaController: MediaController
) : IconItem(mainViewModel, 6), Ranked, Observer<ColorScheme> {
    private val transportControls: MediaController.TransportControls = mediaController.transportControls
    private var artwork: Drawable? = null
    private var title: CharSequence? = null
    private var subtitle: CharSequence? = null
    /**
     * Only an exact true counts as playing; null is treated like paused in clicks and binding.
     */
    private var isPlaying: Boolean? = null
    private val callback: MediaController.Callback
    /**
     * Both values are negative multiples of the minimum fling velocity, used as spring start
     * velocities rather than lengths.
     */
    private val swipeDistance: Float
    private val flingDistance: Float
    private val playPauseSpring: SpringForce
    private val skipSpring: SpringForce

    override fun onItemClick(viewHolder: TileViewHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // This only sends a command; the field changes later, when the session reports a
                // new PlaybackState.
                if (isPlaying == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }
                // Both axes start at scale 1 with the small negative flingDistance velocity, so
                // the button dips slightly and the spring settles it back at 1.
                SpringAnimation(
                    view, DynamicAnimation.SCALE_X
                ).apply {
                    spring = playPauseSpring
                    setStartVelocity(flingDistance)
                    setStartValue(1f)
                    start()
                }
                SpringAnimation(
                    view, DynamicAnimation.SCALE_Y
                ).apply {
                    spring = playPauseSpring
                    setStartVelocity(flingDistance)
                    setStartValue(1f)
                    start()
                }
                return
            }
            R.id.action_skip_next -> {
                skipTrack(true, viewHolder.itemView)
                return
            }
            R.id.action_skip_prev -> {
                skipTrack(false, viewHolder.itemView)
                return
            }
        }
        // Other taps try three ways to open something, in order: the session's activity
        // PendingIntent, the preview notification's content click, then the app's launcher
        // activity. The first one that succeeds ends the method.
        if (LauncherUtils.sendPendingIntent(
                mainViewModel.context,
                mediaController.sessionActivity,
                null,
                view
            )
        ) {
            return
        }
        val notification =
            mainViewModel.notificationManager.preview
        if (notification != null && notification.onContentClick(view)) {
            return
        }
        // The launcher intent is limited to the controller's package, clears that app's task and
        // scales up from the tapped view's bounds.
        val packageName = mediaController.packageName
        val launchIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
        launchIntent.sourceBounds = LauncherUtils2.getScreenBounds(view)
        try {
            context.startActivity(launchIntent, LauncherUtils2.getScaleUpOptions(view))
        } catch (ae: ActivityNotFoundException) {
            ErrorReporter.showActivityNotAvailable(context)
        }
    }

    override fun onChanged(o: ColorScheme) {
        screenManager.homeScreen
            .updateWidgetState(true)
    }

    override fun bindHeader(viewHolder: TileViewHolder) {
        val holder = viewHolder as MediaViewHolder
        // A null or empty subtitle hides the content line entirely.
        val hasSubtitle = !subtitle.isNullOrEmpty()
        LauncherUtils2.setVisibleOrGone(holder.contentTextView, hasSubtitle)
        holder.headerTextView.text = title
        if (hasSubtitle) {
            holder.contentTextView.text = subtitle
        }
        holder.iconImageView.setImageDrawable(artwork)
        holder.playButton.setImageDrawable(
            if (isPlaying == true) holder.pauseIcon else holder.playIcon
        )

        // With no bitmap and no colour scheme for the placeholder, the icon is INVISIBLE, which
        // keeps its layout space.
        holder.iconImageView.visibility =
            if (artwork == null) View.INVISIBLE else View.VISIBLE
    }

    override fun rank(): Int {
        return 4
    }

    override fun weight(): Int {
        return 0
    }

    fun getPriority(): Int {
        val media = mainViewModel.notificationManager.preview
        // Returns 3 while the preview notification is dismissible, and 0 when it is not
        // dismissible or there is no preview.
        return if (media != null && media.isDismissible()) 3 else 0
    }

    private fun updateMetadata(metadata: MediaMetadata?) {
        if (metadata == null) {
            artwork = null
            title = null
            subtitle = null
            return
        }
        var art: Bitmap? = null
        // Keys are tried as display icon, then art, then album art, and the first non-null bitmap
        // wins; an OutOfMemoryError leads to the placeholder.
        try {
            art = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
            if (art == null) {
                art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
            }
            if (art == null) {
                @Suppress("DEPRECATION")
                art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            }
        } catch (e: OutOfMemoryError) {
            art = null
        }
        artwork = if (art != null) {
            BitmapDrawable(context.resources, art)
        } else {
            // The note placeholder is circled in the current scheme's title and primary colours;
            // with no scheme yet, artwork stays null.
            context.getDrawable(R.drawable.ic_outline_music_note_24px)?.let { placeholder ->
                val colors =
                    mainViewModel.wallpaper.colorSchemeLiveData.value
                if (colors != null) {
                    ImageCircleDrawable(
                        placeholder,
                        colors.primaryTitleTextColor,
                        colors.primaryColor,
                        0.5f
                    )
                } else {
                    null
                }
            }
        }
        title = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        if (title.isNullOrEmpty()) {
            title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
        }
        // Takes the first non-empty value among display subtitle, artist, album artist, album,
        // author, writer and composer; a track with only an album set shows the album.
        subtitle = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
        if (subtitle.isNullOrEmpty()) {
            subtitle = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
            if (subtitle.isNullOrEmpty()) {
                subtitle = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                if (subtitle.isNullOrEmpty()) {
                    subtitle = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM)
                    if (subtitle.isNullOrEmpty()) {
                        subtitle = metadata.getString(MediaMetadata.METADATA_KEY_AUTHOR)
                        if (subtitle.isNullOrEmpty()) {
                            subtitle = metadata.getString(MediaMetadata.METADATA_KEY_WRITER)
                            if (subtitle.isNullOrEmpty()) {
                                subtitle =
                                    metadata.getString(MediaMetadata.METADATA_KEY_COMPOSER)
                            }
                        }
                    }
                }
            }
        }

        // With no usable title, the subtitle moves up and is cleared, so a track with only an
        // artist shows it as the header on a single line.
        if (title.isNullOrEmpty()) {
            title = subtitle
            subtitle = null
        }
    }

    /**
     * STATE_PLAYING maps to true and every other non-buffering state, such as paused or stopped,
     * maps to false.
     */
    private fun updatePlaybackState(state: PlaybackState, updateScreen: Boolean) {
        when (state.state) {
            // Buffering keeps the current play state.
            PlaybackState.STATE_BUFFERING -> {
            }
            PlaybackState.STATE_PLAYING -> setPlaying(true, updateScreen)
            else -> setPlaying(false, updateScreen)
        }
    }

    private fun skipTrack(next: Boolean, view: View) {
        // In right-to-left layouts the next button sends skipToPrevious and the previous button
        // sends skipToNext.
        val skipSeek = next xor LauncherUtils2.isRtl
        if (skipSeek) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }
        SpringAnimation(view, DynamicAnimation.TRANSLATION_X)
            .apply {
                spring = skipSpring
                // Because swipeDistance is negative, a forward skip starts with a positive
                // velocity and a backward skip with a negative one, and the spring pulls the
                // translation back to 0.
                setStartVelocity(if (skipSeek) -swipeDistance else swipeDistance)
                setStartValue(0f)
                start()
            }
    }

    private fun setPlaying(playing: Boolean, updateScreen: Boolean) {
        // Only a real change is stored, and it requests a home screen refresh only when
        // updateScreen is true.
        if (isPlaying != playing) {
            isPlaying = playing
            if (updateScreen) {
                screenManager.homeScreen
                    .updateWidgetState(true)
            }
        }
    }

    fun unregister() {
        mediaController.unregisterCallback(callback)
        mainViewModel.wallpaper.colorSchemeLiveData
            .removeObserver(this)
    }

    fun onScroll(scroll: Int, scrollTo: Int) {
        var notification =
            mainViewModel.notificationManager.preview
        if (notification?.cancel(false) == true) {
        } else {
            Unit
        }
    }

    fun onMediaNotification(mediaNotification: LauncherNotification) {
    }

    override fun toString(): String {
        return "MediaNotificationHSI"
    }

    companion object {}

    init {
        val configuration = ViewConfiguration.get(mainViewModel.context)
        // With a scaled minimum fling velocity of 50, swipeDistance is -250 and flingDistance is
        // -2.5.
        swipeDistance = -configuration.scaledMinimumFlingVelocity.times(5.0f)
        flingDistance = -configuration.scaledMinimumFlingVelocity.times(0.05f)
        // The play/pause spring rests at scale 1 with damping 0.6; the skip spring rests at
        // translation 0, is softer (stiffness 200) and damps more (0.75).
        val playPauseSpring = SpringForce(1f)
        playPauseSpring.dampingRatio = 0.6f
        playPauseSpring.stiffness = 400f
        this.playPauseSpring = playPauseSpring
        val skipSpring = SpringForce(0f)
        skipSpring.dampingRatio = 0.75f
        skipSpring.stiffness = 200f
        this.skipSpring = skipSpring
        // Metadata changes refresh with updateWidgetState(false). Playback changes refresh only
        // when setPlaying sees a real change, and a null PlaybackState is ignored.
        callback = object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) {
                super.onMetadataChanged(metadata)
                updateMetadata(metadata)
                screenManager.homeScreen
                    .updateWidgetState(false)
            }

            override fun onPlaybackStateChanged(state: PlaybackState?) {
                super.onPlaybackStateChanged(state)
                state?.let {
                    updatePlaybackState(it, true)
                }
            }
        }
        val metadata = mediaController.metadata
        updateMetadata(metadata)
        val playbackState = mediaController.playbackState
        // When the session has no playback state or is buffering, true stays in place and the
        // pause icon shows; the initial read passes updateScreen false.
        isPlaying = true
        if (playbackState != null) {
            updatePlaybackState(playbackState, false)
        }
        mediaController.registerCallback(callback)
        mainViewModel.notificationManager.preview?.let {
            onMediaNotification(it)
        }
        val colors = mainViewModel.wallpaper.colorSchemeLiveData
        // If the scheme already holds a value, LiveData calls onChanged at once, so registering
        // here already requests a home screen refresh.
        colors.observeForever(this)
    }
}
