/*
 * Lets the user pick a start and an end point on an audio waveform, play parts of it, and trim and
 * share the selected range. The source info arrives in the launching intent or in saved state. The
 * view model loads it and reports TransformState changes, which the observer in onCreate turns
 * into progress UI, a player and the waveform. Positions are kept in waveform pixels (startPos,
 * endPos, offset, maxPos) and are converted to milliseconds only for playback and trimming.
 * updateDisplay is where scroll, fling, easing, the play cursor and marker layout are all
 * advanced, and gestures, buttons and the waveform's draw callback all end up there.
 */
package com.ixvevex.asr.mediatransformer.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.view.MenuProvider
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Lifecycle
import com.ixvevex.asr.common.activityresult.ActivityRequestHandler
import com.ixvevex.asr.mediatransformer.widget.MarkerView
import com.ixvevex.asr.mediatransformer.widget.WaveformView2
import com.ixvevex.asr.preferences.AppPreferences
import com.ixvevex.asr.ui.INavigationBarColorChangerHelper
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import com.ixvevex.asr.databinding.ActivityAudioTrimmerBinding
import com.ixvevex.asr.common.activityresult.ActivityRequest as ActivityRequestType
import com.ixvevex.asr.common.activityresult.ActivityRequestResult as ActivityResultResponse
import com.ixvevex.asr.R.attr as AppAttrs
import com.ixvevex.asr.R.color as AppColors
import com.ixvevex.asr.R.id as AppIds
import com.ixvevex.asr.R.menu as AppMenus
import com.ixvevex.asr.R.string as AppStrings
import com.ixvevex.asr.commons.AudioFormatText
import com.ixvevex.asr.mediatransformer.transformer.AudioPlayer
import com.ixvevex.asr.activity.BaseActivity
import com.ixvevex.asr.commons.TimeFormatter as DurationText
import com.ixvevex.asr.commons.FileSizeText
import com.ixvevex.asr.debug.Logger
import com.ixvevex.asr.ui.NavigationBarColorHost
import com.ixvevex.asr.commons.NotificationPermissionHelper
import com.ixvevex.asr.paywall.PaywallLimit
import com.ixvevex.asr.paywall.PaywallManager
import com.ixvevex.asr.commons.PermissionSettingsOpener
import com.ixvevex.asr.showcase.ShowcaseDialog
import com.ixvevex.asr.showcase.ShowcasePackage
import com.ixvevex.asr.mediatransformer.transformer.SoundFile
import com.ixvevex.asr.mediatransformer.SourceAudioInfo
import com.ixvevex.asr.commons.ThemeColors
import com.ixvevex.asr.mediatransformer.TransformState
import com.ixvevex.asr.mediatransformer.transformer.TrimInfo

/**
 * Implements NavigationBarColorHost by handing out itself, its lifecycle, its window and the
 * controls bar elevation; showTrimControls passes this activity to
 * INavigationBarColorChangerHelper.
 */
class AudioTrimmerActivity : BaseActivity(), NavigationBarColorHost {

    companion object {
        /**
         * The info is written into the intent here and read back by SourceAudioInfo.fromIntent in
         * onCreate, which throws if neither the intent nor saved state carries it.
         */
        fun start(context: Context, sourceAudioInfo: SourceAudioInfo) {
            val intent = Intent(context, AudioTrimmerActivity::class.java)
            sourceAudioInfo.saveToIntent(intent)
            context.startActivity(intent)
        }
    }

    private val viewModel: AudioTrimmerViewModel by viewModels {
        AudioTrimmerViewModel.Factory(application)
    }
    internal val tag = "AudioTrimmerActivity"
    /**
     * Set in onCreate before any view is touched; reading it earlier throws.
     */
    internal lateinit var binding: ActivityAudioTrimmerBinding
    /**
     * Built with this activity. The fields and methods marked internal below are reachable from
     * other code in the same module, such as this listener's class, while the private ones are
     * not.
     */
    private val markerEventListener = MarkerEventListener(this)
    /**
     * Registered at construction, so it exists before the activity starts. The response is cast to
     * a permission result, and on Granted shareClip is rerun from the top.
     */
    private val notificationPermissionHandler: ActivityRequestHandler = ActivityRequestHandler(ActivityRequestType.PostNotificationPermission, this) { response ->
        if (Logger.isEnabled()) Logger.log(tag, "postNotificationPermissionRequestHandler -> activityResultResponse: $response")
        when (response as ActivityResultResponse.Permission) {
            ActivityResultResponse.Permission.Granted -> {
                if (Logger.isEnabled()) Logger.log(tag, "postNotificationPermissionRequestHandler -> Post notification permission granted. Calling shareClipClick()")
                shareClip()
            }

            ActivityResultResponse.Permission.Denied -> {
                Toast.makeText(this, AppStrings.post_notification_permission_denied, Toast.LENGTH_SHORT).show()
            }

            // The system dialog can no longer be shown after a permanent denial, so the app's
            // settings screen is opened instead.
            ActivityResultResponse.Permission.PermanentlyDenied -> {
                Toast.makeText(
                    this, AppStrings.post_notification_permission_denied_permanently, Toast.LENGTH_SHORT
                ).show()
                PermissionSettingsOpener.open(this)
            }
        }
    }
    /**
     * Runs on the main looper every 100 ms from onCreate until onDestroy removes it. It only
     * copies the marker positions into lastStartPos and lastEndPos, which loadSoundFile and
     * initViews set to -1 so the next tick copies both.
     */
    private val playbackTicker = object : Runnable {
        override fun run() {
            if (startPos != lastStartPos) {
                lastStartPos = startPos
            }
            if (endPos != lastEndPos) {
                lastEndPos = endPos
            }
            // Reposts itself, so removing the callback once stops the loop.
            handler?.postDelayed(this, 100)
        }
    }
    internal var handler: Handler? = null
    internal var keyDown = false
    private var playing = false
    private var player: AudioPlayer? = null
    internal var touchDragging = false
    internal var touchStartX = 0f
    private var touchInitialOffset: Int = 0
    private var touchInitialStartPos: Int = 0
    private var touchInitialEndPos: Int = 0
    /**
     * Last state seen by the observer; canUseLastTrimInfo reads it to decide whether a finished
     * trim can be shared again.
     */
    private var lastTransformState: TransformState? = null
    private var touchStartTime: Long = 0
    private var density = 0f         // screen density
    private var viewWidth: Int = 0
    private var playStartPos: Int = 0 //playback start position in milliseconds
    private var playEndPos: Int = 0 //playback end position in milliseconds
    internal var startPos: Int = 0  // current start of trim marker in pixels
    internal var endPos: Int = 0 //current end of trim marker in pixels
    internal var maxPos: Int = 0 //current max pos of waveform view in pixels
    private var lastStartPos: Int = 0
    private var lastEndPos: Int = 0
    private var offset: Int = 0 //current offset of waveform view in pixels
    private var offsetGoal: Int = 0 //Where the waveform view scroll should land
    private var flingVelocity: Int = 0 //Some velocity to move  waveform view scroll
    /**
     * Range of the most recent share request, compared by equality in canUseLastTrimInfo.
     */
    private var lastTrimInfo: TrimInfo? = null
    internal var pendingStartPos: Int = 0 // start marker's pixel position when a marker drag began
    internal var pendingZoom: Int = 0 // end marker's pixel position when a marker drag began
    /**
     * Every assignment, even of the same value, invalidates the options menu, so onPrepareMenu
     * re-reads this flag to show or hide the share item.
     */
    private var showShareSelectedClipMenu: Boolean by Delegates.observable(false) { _, _, _ ->
        invalidateOptionsMenu()
    }

    private var startMarkerWidth: Int = 0 //horizontal inset of the start marker in pixels
    private var startMarkerVisible: Boolean = false  //is start marker hidden or visible
    private var startMarkerTopMargin: Int = 0 //top margin of the start marker
    private var endMarkerWidth: Int = 0 //horizontal inset of the end marker in pixels
    private var endMarkerVisible: Boolean = false //is end marker hidden or visible
    private var endMarkerBottomMargin: Int = 0 //bottom margin of the end marker

    /**
     * Filled in onCreate from the intent or the saved bundle, and written back in
     * onSaveInstanceState.
     */
    private lateinit var sourceAudioInfo: SourceAudioInfo

    private val waveformListener = object : WaveformView2.WaveformListener {
        // Remembers where the press started and the scroll offset at that moment, since
        // waveformTouchMove measures from these. Zeroing the fling lets a touch stop a moving
        // waveform.
        override fun waveformTouchStart(x: Float) {
            if (Logger.isEnabled()) Logger.log(tag, "waveformTouchStart(x: $x)")
            touchDragging = true
            touchStartX = x
            touchInitialOffset = offset
            flingVelocity = 0
            touchStartTime = System.currentTimeMillis()
        }

        // A press shorter than 300 ms counts as a tap. Its waveform pixel is touchStartX plus the
        // current offset, so x 120 with offset 300 gives pixel 420. While playing, the player
        // seeks there if the pixel falls inside the playing range; otherwise playback stops and
        // the cursor is cleared. While stopped, playback starts from there.
        override fun waveformTouchEnd() {
            if (Logger.isEnabled()) Logger.log(tag, "waveformTouchEnd()")
            touchDragging = false
            // Matching the goal to the current offset keeps updateDisplay's easing from moving the
            // view after release.
            offsetGoal = offset
            if (System.currentTimeMillis() - touchStartTime < 300) {
                if (playing) {
                    val seekMsec = binding.waveformView.pixelsToMillisecs((touchStartX + offset).toInt())
                    if (seekMsec in playStartPos until playEndPos) {
                        player?.seekTo(seekMsec)
                    } else {
                        stopPlayback(true)
                    }
                } else {
                    val startPosition = (touchStartX + offset).toInt()
                    if (Logger.isEnabled()) Logger.log(tag, "waveformTouchEnd() -> mIsPlaying was false. Call onPlay(mStartPos: $startPosition)")
                    startPlayback(startPosition)
                }
            }
        }

        // The velocity is negated, so a leftward swipe (negative vx) becomes a positive value.
        // updateDisplay adds it to the offset, which scrolls later audio into view.
        override fun waveformFling(vx: Float) {
            if (Logger.isEnabled()) Logger.log(tag, "waveformFling(vx: $vx)")
            touchDragging = false
            offsetGoal = offset
            flingVelocity = (-vx).toInt()
            updateDisplay()
        }

        // Records the view's measured width, which the centring math needs. Each branch calls
        // updateDisplay, which invalidates the waveform again, so easing toward offsetGoal,
        // dragging and flinging keep stepping while their condition holds. Easing waits while
        // keyDown is set.
        override fun waveformDraw() {
            viewWidth = binding.waveformView.measuredWidth
            if (Logger.isEnabled()) Logger.log(tag, "waveformDraw() -> mWidth: $viewWidth, mOffsetGoal: $offsetGoal, mOffset: $offset, mKeyDown: $keyDown, mFlingVelocity: $flingVelocity")
            if (offsetGoal != offset && !keyDown) {
                updateDisplay()
            } else if (touchDragging) {
                updateDisplay()
            } else if (flingVelocity != 0) {
                updateDisplay()
            }
        }

        // Zooming changes pixels per second, so the markers, maxPos and offset are re-read from
        // the view rather than kept. offsetGoal is matched to the new offset so easing does not
        // slide from a position on the old scale.
        override fun waveformZoomIn() {
            binding.waveformView.zoomIn()
            startPos = binding.waveformView.getStart()
            endPos = binding.waveformView.getEnd()
            maxPos = binding.waveformView.maxPos()
            offset = binding.waveformView.getOffset()
            offsetGoal = offset
            updateDisplay()
            handleZoomLevel(binding.waveformView.getZoomLevel())
        }

        // The offset is the start offset plus how far the finger moved left, clamped to 0..maxPos.
        // For example, a start offset of 200, a press at 300 and the finger now at 250 give 250.
        override fun waveformTouchMove(x: Float) {
            offset = clampPosition((touchInitialOffset + (touchStartX - x)).toInt())
            if (Logger.isEnabled()) Logger.log(tag, "waveformTouchMove(x: $x) -> mOffset: $offset")
            updateDisplay()
        }

        // Same re-sync as waveformZoomIn, after zooming out.
        override fun waveformZoomOut() {
            binding.waveformView.zoomOut()
            startPos = binding.waveformView.getStart()
            endPos = binding.waveformView.getEnd()
            maxPos = binding.waveformView.maxPos()
            offset = binding.waveformView.getOffset()
            offsetGoal = offset
            updateDisplay()
            handleZoomLevel(binding.waveformView.getZoomLevel())
        }
    }
    private val markerListener = object : MarkerView.MarkerListener {
        // Clears keyDown, which would block easing in waveformDraw, then sets a scroll goal that
        // centres the focused marker; updateDisplay starts moving toward it.
        override fun markerFocus(marker: MarkerView) {
            keyDown = false
            if (marker == binding.startMarker) {
                scrollToStart()
            } else {
                scrollToEndMarker()
            }
            updateDisplay()
        }
    }


    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Keeps the screen awake for as long as this screen is shown, including during playback
        // and trimming.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityAudioTrimmerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The intent wins over saved state; with neither, the activity fails with
        // IllegalArgumentException.
        sourceAudioInfo = (SourceAudioInfo.fromIntent(intent) ?: SourceAudioInfo.fromBundle(icicle)) ?: throw IllegalArgumentException("audioTrimInfo cannot be NULL here!")
        if (Logger.isEnabled()) Logger.log(tag, "onCreate() -> audioTrimInfo: $sourceAudioInfo")

        addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(AppMenus.audio_trimmer, menu)
            }

            // Runs again after each invalidateOptionsMenu, so the share item follows
            // showShareSelectedClipMenu.
            override fun onPrepareMenu(menu: Menu) {
                val item = menu.findItem(AppIds.share_clip)
                item.isVisible = showShareSelectedClipMenu
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return if (menuItem.itemId == android.R.id.home) {
                    finish()
                    true
                } else if (menuItem.itemId == AppIds.share_clip) {
                    shareClip()
                    true
                } else {
                    false
                }

            }

        })

        // The ticker starts before any sound is loaded and only compares positions, which stay 0
        // until loadSoundFile.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(playbackTicker, 100)
        this.handler = handler
        // initViews reads density and attaches listeners before the observer can deliver
        // Load.Finished, and loadSoundFile then uses that density.
        initViews()
        viewModel.getState().observe(this) { state ->
            if (Logger.isEnabled()) Logger.log(tag, "observeState() -> state: $state")
            // Recorded for canUseLastTrimInfo, which only reuses a result when this is a finished
            // trim.
            lastTransformState = state
            when (state) {
                is TransformState.Invalid -> {
                    Toast.makeText(this, AppStrings.unsupported_file, Toast.LENGTH_SHORT).show()
                    finish()
                }

                is TransformState.Transform.Finished -> {
                    // The controls come back and the trimmed file is shared straight away.
                    binding.progressWrapper.visibility = View.INVISIBLE
                    afterTrimmed()
                    sourceAudioInfo.share(this, state.trimmedFile)
                }

                is TransformState.Transform.Failed -> {
                    val text = String.format("%s (%s)", getString(AppStrings.error), state.exception.message)
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                    afterTrimmed()
                }

                is TransformState.Load.Started -> {
                    binding.progressText.text = getString(AppStrings.loading)
                    binding.progressWrapper.visibility = View.VISIBLE
                }

                is TransformState.Progress -> {
                    // The same progress bar serves both loading and trimming.
                    binding.progressBar.progress = state.progress
                }

                is TransformState.Transform.Started -> {
                    binding.progressText.text = getString(AppStrings.trimming)
                    binding.progressWrapper.visibility = View.VISIBLE
                    afterTrimStarted()
                }

                is TransformState.Cancelled -> {
                    Toast.makeText(this, AppStrings.cancelled, Toast.LENGTH_SHORT).show()
                }

                is TransformState.Load.Finished -> {
                    binding.progressWrapper.visibility = View.INVISIBLE
                    showTrimControls()
                    // The player is created only here, so startPlayback does nothing until loading
                    // has finished.
                    player = AudioPlayer(state.soundFile)
                    loadSoundFile(state.soundFile)
                    // The showcase points at the share item, which showTrimControls has just made
                    // visible.
                    showCaseAudioTrimmer()

                }


                is TransformState.Load.Failed -> {
                    val text = String.format("%s (%s)", getString(AppStrings.error), state.exception.message)
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        // Loading starts after the observer is registered, so its states are handled.
        viewModel.loadAudio(sourceAudioInfo)
        //Set text views
        binding.fileName.text = sourceAudioInfo.displayName
        // These labels come from the source info alone and show before the waveform loads.
        binding.audioFormat.text = String.format("%s @ %s", AudioFormatText.getName(sourceAudioInfo.audioFormat), AudioFormatText.getDescription(this, sourceAudioInfo.audioFormat))
        binding.duration.text = DurationText.format(sourceAudioInfo.duration, false)
        binding.fileSize.text = FileSizeText.format(sourceAudioInfo.fileSize, true)

    }

    /**
     * The flag is set as soon as the dialog is shown, so showCaseAudioTrimmer skips it on later
     * loads whatever way it is closed.
     */
    private fun showShowcaseDialog(showCasePackage: ShowcasePackage) {
        ShowcaseDialog(this, null, listOf(showCasePackage)) { }.show()
        AppPreferences.audioTrimmerShowcaseShown = true
    }


    /**
     * Stops the ticker so it no longer reposts itself, and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacks(playbackTicker)
        player?.release()
    }

    /**
     * Space toggles playback from the start marker, because startPlayback stops instead when
     * already playing.
     */
    override fun onKeyDown(keyCode: Int, msg: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            if (Logger.isEnabled()) Logger.log(tag, "onKeyDown() -> KEYCODE_SPACE. Call onPlay(mStartPos: $startPos)")
            startPlayback(startPos)
            return true
        }
        return super.onKeyDown(keyCode, msg)
    }

    /**
     * Lets onCreate rebuild from the bundle when the intent does not carry the source info.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sourceAudioInfo.saveToBundle(outState)
    }

    /**
     * The activity instance stays, so the zoom level is read before initViews re-applies density,
     * listeners and marker state. The restoring steps are posted 500 ms later: they focus and
     * centre the start marker, re-apply zoom and density, and redraw.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val zoom = binding.waveformView.getZoomLevel()
        initViews()
        handler?.postDelayed({
            binding.startMarker.requestFocus()
            markerListener.markerFocus(binding.startMarker)
            binding.waveformView.setZoomLevel(zoom)
            binding.waveformView.applyDensity(density)
            updateDisplay()
            handleZoomLevel(zoom)
        }, 500)
    }

    /**
     * These four overrides give navigation bar colour code this activity, its lifecycle, its
     * window and the controls bar's elevation.
     */
    override fun getHostActivity(): AudioTrimmerActivity {
        return this
    }

    override fun getHostLifecycle(): Lifecycle {
        return lifecycle
    }

    override fun getHostWindow(): Window {
        return window
    }

    override fun getNavigationBarElevation(): Float {
        return binding.controllers.elevation
    }

    /**
     * Called through runnables that updateDisplay posts when a hidden marker comes back on screen.
     */
    private fun revealStartMarker() {
        startMarkerVisible = true
        binding.startMarker.alpha = 1f
    }

    private fun revealEndMarker() {
        endMarkerVisible = true
        binding.endMarker.alpha = 1f
    }

    /**
     * The default selection is the first 15 seconds, converted at the current zoom; loadSoundFile
     * lowers endPos to maxPos when the audio is shorter.
     */
    private fun resetSelectionDefaults() {
        startPos = binding.waveformView.secondsToPixels(0.0)
        endPos = binding.waveformView.secondsToPixels(15.0)
    }

    /**
     * Minutes are a total, so the long format needs % 60. For example, 3,725,000 ms gives 1 h, 62
     * min and 3725 s and prints 01:02:05, while 65,000 ms prints 01:05.
     */
    private fun formatTime(mills: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(mills)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(mills)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(mills)

        return if (hours == 0L) {
            String.format(
                Locale.getDefault(),
                "%02d:%02d",
                minutes,
                seconds % 60
            )
        } else {
            String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d",
                hours,
                minutes % 60,
                seconds % 60
            )
        }
    }

    /**
     * Returns an empty label until the waveform has a sound file, so the time labels stay blank
     * before loading.
     */
    private fun formatPixelsAsTime(pixels: Int): String {
        return if (!binding.waveformView.isInitialized()) {
            ""
        } else formatTime(binding.waveformView.pixelsToMillisecs(pixels).toLong())
    }

    /**
     * Bounds a pixel position to 0..maxPos. maxPos is 0 until loadSoundFile, so every position
     * clamps to 0 before then.
     */
    internal fun clampPosition(position: Int): Int {
        return when {
            position < 0 -> 0
            position > maxPos -> maxPos
            else -> position
        }
    }

    /**
     * Callers pass true after playback stops and false once it starts; true sets the play content
     * description.
     */
    private fun setPlayPauseIcon(isPlaying: Boolean) {
        binding.playPauseButton.setPlaying(isPlaying)
        binding.playPauseButton.contentDescription = (if (isPlaying) getString(AppStrings.play) else getString(AppStrings.pause))
    }


    /**
     * Resets scroll, fling and drag state for the new sound, takes maxPos from the view after
     * density is applied, and puts the selection at its defaults.
     */
    private fun loadSoundFile(soundFile: SoundFile) {
        binding.waveformView.setSoundFile(soundFile)
        binding.waveformView.applyDensity(density) //Set density
        maxPos = binding.waveformView.maxPos()
        // -1 never equals a marker position, so the ticker's next run copies both.
        lastStartPos = -1
        lastEndPos = -1
        touchDragging = false
        offset = 0
        offsetGoal = 0
        flingVelocity = 0
        resetSelectionDefaults()
        if (endPos > maxPos) {
            endPos = maxPos
        }

        // Once the markers are laid out: a marker without its size yet would count as off-screen.
        binding.startMarker.doOnPreDraw { updateDisplay() }

        handleZoomLevel(binding.waveformView.getZoomLevel())
    }

    /**
     * stopPlayback, updateDisplay and startPlayback all lock on the activity. The lock is
     * reentrant, so updateDisplay can call this while holding it. Pausing is skipped when the
     * player is not playing, and -1 removes the playback cursor from the waveform.
     */
    @Synchronized
    private fun stopPlayback(resetPlaybackView: Boolean) {
        if (player?.isPlaying() == true) {
            player?.pause()
        }
        if (resetPlaybackView) {
            binding.waveformView.setPlayback(-1)
        }
        playing = false
        setPlayPauseIcon(true)
    }

    /**
     * Marker insets are 36 dp in pixels, for example 72 at density 2.0. maxPos drops to 0 until a
     * sound is loaded, so clamps and scroll goals collapse to 0. Also rerun from
     * onConfigurationChanged.
     */
    private fun initViews() {
        val metrics = resources.displayMetrics
        density = metrics.density
        startMarkerWidth = (36 * density).toInt()
        endMarkerWidth = (36 * density).toInt()
        startMarkerTopMargin = 0
        endMarkerBottomMargin = 0

        binding.forwardButton.setOnClickListener { onForwardButtonClick(it) }
        binding.zoomInButton.setOnClickListener { onZoomInButtonClick(it) }
        binding.zoomOutButton.setOnClickListener { onZoomOutButtonClick(it) }
        binding.playPauseButton.setOnClickListener { onPlayButtonClick(it) }
        binding.rewindButton.setOnClickListener { onRewindButtonClick(it) }

        binding.waveformView.setListener(waveformListener)
        maxPos = 0
        lastStartPos = -1
        lastEndPos = -1
        binding.startMarker.setListener(markerEventListener)
        binding.startMarker.alpha = 1f
        binding.startMarker.isFocusable = true
        binding.startMarker.isFocusableInTouchMode = true
        startMarkerVisible = true

        binding.endMarker.setListener(markerEventListener)
        binding.endMarker.alpha = 1f
        binding.endMarker.isFocusable = true
        binding.endMarker.isFocusableInTouchMode = true
        endMarkerVisible = true
        updateDisplay()
    }


    /**
     * Only sets the goal; updateDisplay eases offset toward it. It is ignored while a finger
     * drags. The goal is capped so the view centre stays inside the audio: with maxPos 2000 and
     * width 1080 the largest goal is 1460. A goal below 0 becomes 0, which also happens when
     * maxPos is under half the width.
     */
    private fun scrollOffsetTo(newOffset: Int) {
        if (touchDragging) {
            return
        }
        offsetGoal = newOffset
        if (offsetGoal + viewWidth / 2 > maxPos) {
            offsetGoal = maxPos - viewWidth / 2
        }
        if (offsetGoal < 0) {
            offsetGoal = 0
        }
    }

    /**
     * Sets the goal and runs one update step at once, unlike scrollToStart and scrollToEndMarker,
     * whose callers run updateDisplay themselves.
     */
    private fun setOffsetAndUpdate(newOffset: Int) {
        scrollOffsetTo(newOffset)
        updateDisplay()
    }

    internal fun centerOnStart() {
        setOffsetAndUpdate(startPos - viewWidth / 2)
    }

    internal fun scrollToStart() {
        scrollOffsetTo(startPos - viewWidth / 2)
    }

    internal fun scrollToEndMarker() {
        scrollOffsetTo(endPos - viewWidth / 2)
    }

    internal fun centerOnEnd() {
        setOffsetAndUpdate(endPos - viewWidth / 2)
    }

    /**
     * Hides the waveform, controls, indicators and share item while the view model trims.
     */
    private fun afterTrimStarted() {
        if (Logger.isEnabled()) Logger.log(tag, "afterTrimStarted()")
        //During trimming, only show progress. No trim controls
        binding.audioWaveformTrimWrapper.visibility = View.INVISIBLE
        binding.controllers.visibility = View.INVISIBLE
        binding.selectionIndicatorsWrapper.visibility = View.INVISIBLE
        showShareSelectedClipMenu = false
    }

    /**
     * Runs once loading finishes, and also hands this activity to
     * INavigationBarColorChangerHelper.
     */
    private fun showTrimControls() {

        //displays trim controls
        binding.audioWaveformTrimWrapper.visibility = View.VISIBLE
        binding.controllers.visibility = View.VISIBLE
        binding.selectionIndicatorsWrapper.visibility = View.VISIBLE
        showShareSelectedClipMenu = true
        INavigationBarColorChangerHelper(this)
    }

    /**
     * Restores what afterTrimStarted hid, after a trim finishes or fails.
     */
    private fun afterTrimmed() {
        if (Logger.isEnabled()) Logger.log(tag, "afterTrimmed()")
        //After trimming, enable trim controls
        binding.audioWaveformTrimWrapper.visibility = View.VISIBLE
        binding.controllers.visibility = View.VISIBLE
        binding.selectionIndicatorsWrapper.visibility = View.VISIBLE
        showShareSelectedClipMenu = true
    }


    /**
     * Internal entry point to updateDisplay for other code in the module.
     */
    internal fun refreshActivity() = updateDisplay()

    /**
     * One animation step: follows playback, moves offset by fling or easing, pushes start, end and
     * offset to the waveform, updates the time labels and positions both markers. Repeated calls
     * from waveformDraw keep the motion going.
     */
    @Synchronized
    private fun updateDisplay() {

        if (Logger.isEnabled()) Logger.log(tag, "updateDisplay() -> mIsPlaying: $playing, mTouchDragging: $touchDragging")
        // While playing, the cursor pixel becomes the scroll goal so the view keeps it centred;
        // reaching playEndPos stops playback and clears the cursor.
        if (playing) {
            val now = player?.getCurrentPosition() ?: 0
            val frames: Int = binding.waveformView.millisecsToPixels(now)
            binding.waveformView.setPlayback(frames)
            scrollOffsetTo(frames - viewWidth / 2)
            if (now >= playEndPos) {
                stopPlayback(true)
            }
        }
        // Dragging sets offset directly in waveformTouchMove, so neither fling nor easing runs
        // then.
        if (!touchDragging) {
            if (flingVelocity != 0) {
                // Each step moves velocity/30 px and decays the velocity by 80 toward 0; for
                // example, 1000 moves 33 px and leaves 920, and any value within ±80 ends the
                // fling. Hitting either end stops it at once, and offsetGoal follows offset so
                // easing does not pull back afterward.
                val offsetDelta = flingVelocity / 30
                flingVelocity = if (flingVelocity > 80) {
                    flingVelocity - 80
                } else if (flingVelocity < -80) {
                    flingVelocity + 80
                } else {
                    0
                }
                offset += offsetDelta
                if ((offset + (viewWidth / 2)) > maxPos) {
                    offset = maxPos - (viewWidth / 2)
                    flingVelocity = 0
                }
                if (offset < 0) {
                    offset = 0
                    flingVelocity = 0
                }
                offsetGoal = offset
            } else {
                // Easing covers a tenth of the distance to offsetGoal, or 1 px when 10 or less
                // remains. For example, a goal of 500 from 300 moves 20 px to 320, then 18, and so
                // on.
                val offsetDelta: Int = offsetGoal - offset
                offset += if (offsetDelta > 10) offsetDelta / 10 else if (offsetDelta > 0) 1 else
                    if (offsetDelta < -10) offsetDelta / 10 else if (offsetDelta < 0) -1 else 0
            }
        }
        if (Logger.isEnabled()) Logger.log(tag, "updateDisplay() -> update waveformView")
        // invalidate lets the waveform redraw, which leads back to waveformDraw and the next step.
        binding.waveformView.setParameters(startPos, endPos, offset)
        binding.waveformView.invalidate()

        val startTimeLabel = formatPixelsAsTime(startPos)
        // Labels are set only when their text actually changes.
        if (startTimeLabel != binding.startTime.text) {
            if (Logger.isEnabled()) Logger.log(tag, "updateDisplay() -> update startTime time")
            binding.startTime.text = startTimeLabel
        }

        val endTimeLabel = formatPixelsAsTime(endPos)
        if (endTimeLabel != binding.endTime.text) {
            if (Logger.isEnabled()) Logger.log(tag, "updateDisplay() -> update endTime time")
            binding.endTime.text = endTimeLabel
        }

        // The marker's screen x is its waveform pixel minus the scroll offset minus its inset;
        // startPos 100, offset 300 and inset 72 give -272. While its right edge is at or past 0 it
        // counts as on screen, and a hidden marker is revealed on a later handler message.
        // Otherwise it is made transparent and pinned at x 0.
        var startXPos = startPos - offset - startMarkerWidth
        if (startXPos + binding.startMarker.width >= 0) {
            if (!startMarkerVisible) {
                handler?.postDelayed(
                    {
                        revealStartMarker()
                    }, 0
                )
            }
        } else {
            if (startMarkerVisible) {
                binding.startMarker.alpha = 0f
                startMarkerVisible = false
            }
            startXPos = 0
        }
        // The end marker is placed by its right side: endPos minus offset minus its own width plus
        // its inset, with the same visibility rule.
        var endXPos = (endPos - offset) - binding.endMarker.width + endMarkerWidth
        if (endXPos + binding.endMarker.width >= 0) {
            if (!endMarkerVisible) {
                handler?.postDelayed(
                    {
                        revealEndMarker()
                    }, 0
                )
            }
        } else {
            if (endMarkerVisible) {
                binding.endMarker.alpha = 0f
                endMarkerVisible = false
            }
            endXPos = 0
        }

        if (Logger.isEnabled()) Logger.log(tag, "updateDisplay() -> update start marker")
        // New layout params are built on every call, and the left margin places the marker
        // horizontally.
        val sparams: ViewGroup.MarginLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        sparams.setMargins(
            startXPos,
            startMarkerTopMargin,
            -binding.startMarker.width,
            -binding.startMarker.height
        )

        binding.startMarker.layoutParams = sparams
        if (Logger.isEnabled()) Logger.log(tag, "updateDisplay() -> update end marker")
        val eparams: ViewGroup.MarginLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Puts the end marker along the bottom of the waveform: waveform height minus marker
        // height minus its bottom margin.
        val topMargin = (binding.waveformView.measuredHeight - binding.endMarker.height - endMarkerBottomMargin)
        eparams.setMargins(endXPos, topMargin, -binding.startMarker.width, -binding.startMarker.height)
        binding.endMarker.layoutParams = eparams
    }

    /**
     * Toggles: when already playing, it pauses and keeps the cursor. Does nothing before the
     * player exists.
     */
    @Synchronized
    private fun startPlayback(startPosition: Int) {
        if (Logger.isEnabled()) Logger.log(tag, "onPlay() -> startPosition: $startPosition")
        if (playing) {
            stopPlayback(false)
            return
        }

        if (player == null) return // wasn't ready, don't bother

        try {
            playStartPos = binding.waveformView.pixelsToMillisecs(startPosition)
            // The stop point depends on where playback starts: before the start marker it plays up
            // to the start marker, past the end marker it plays to the end of the audio, and
            // inside the selection it stops at the end marker. With markers at 200 and 800 px,
            // starting at 100 stops at 200, and starting at 900 runs to maxPos.
            playEndPos = when {
                startPosition < startPos -> binding.waveformView.pixelsToMillisecs(startPos)
                startPosition > endPos -> binding.waveformView.pixelsToMillisecs(maxPos)
                else -> binding.waveformView.pixelsToMillisecs(endPos)
            }
            // A natural end of the audio also stops playback and clears the cursor.
            player?.setOnCompletionListener { stopPlayback(true) }
            // Set before updateDisplay, so that call already tracks the cursor.
            playing = true

            player?.seekTo(playStartPos)

            player?.start()

            updateDisplay()
            setPlayPauseIcon(isPlaying = false)
        } catch (e: Exception) {
            Logger.logException(e)
            return
        }
    }

    /**
     * Leaves the cursor where the player paused and shows the play icon.
     */
    private fun syncWaveformPlayback() {
        val frames =
            binding.waveformView.millisecsToPixels(player?.getCurrentPosition() ?: 0)
        binding.waveformView.setPlayback(frames)
        setPlayPauseIcon(true)
    }

    private fun handleZoomLevel(zoomLevel: Int) {
    }

    /**
     * Pauses playback but keeps the cursor, then turns the marker pixels into a millisecond range
     * for the trim.
     */
    private fun shareClip() {
        if (player?.isPlaying() == true) {
            syncWaveformPlayback()
            playing = false
            player?.pause()
        }

        val startTimeMs = binding.waveformView.pixelsToMillisecs(startPos).toLong()
        val endTimeMs = binding.waveformView.pixelsToMillisecs(endPos).toLong()

        val trimInfo = TrimInfo(startTimeMs, endTimeMs)

        // The limit and the clip's duration go to PaywallManager, and a paywalled clip stops here.
        val paywallLimitInMin = 20
        val paywallLimit = PaywallLimit(trimInfo.duration, paywallLimitInMin)
        val isPayWalled = PaywallManager.get(this).isPaywalled(paywallLimit, true)

        if (Logger.isEnabled()) Logger.log(tag, "shareAClip.setOnClickListener() -> isPayWalled: $isPayWalled, paywallLimit: $paywallLimit")

        // Reuse is tried first: an identical earlier request whose trimmed file still exists is
        // shared again without trimming.
        if (canUseLastTrimInfo(trimInfo) || isPayWalled) {
            return
        }

        if (Logger.isEnabled()) Logger.log(tag, "shareAClip.setOnClickListener() -> startTimeMs: ${trimInfo.startTimeMs}, endTimeMs: ${trimInfo.endTimeMs}, duration: ${trimInfo.duration}, difference: ${trimInfo.difference}")
        // Recorded before the length and permission checks, so the next identical request is
        // compared against it.
        lastTrimInfo = trimInfo

        // A range that TrimInfo does not judge long enough only gets a toast, with 5 filled into
        // the message.
        if (trimInfo.isLongEnough) {
            val hasNotificationPermission = NotificationPermissionHelper.hasPostNotificationPermission(this)
            if (Logger.isEnabled()) Logger.log(tag, "shareAClip.setOnClickListener() -> hasPostNotificationPermission: $hasNotificationPermission")
            // Without notification permission, the request is launched, and if it is granted the
            // handler runs shareClip again.
            if (hasNotificationPermission) {
                viewModel.trim(sourceAudioInfo, trimInfo)
            } else {
                notificationPermissionHandler.launch()
            }
        } else {
            Toast.makeText(this, getString(AppStrings.minimum_trim_duration, "5"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns true only when the range equals lastTrimInfo, the last state is a finished trim and
     * its file still exists; in that case it also shares that file.
     */
    private fun canUseLastTrimInfo(trimInfo: TrimInfo): Boolean {
        if (lastTrimInfo == trimInfo) {
            val lastState = lastTransformState
            if (lastState is TransformState.Transform.Finished) {
                if (Logger.isEnabled()) Logger.log(tag, "canUseLastTrimInfo() -> safeState: $lastState")
                //If file was not deleted, we can share it
                if (lastState.trimmedFile.file.exists()) {
                    if (Logger.isEnabled()) Logger.log(tag, "canUseLastTrimInfo() -> safeState.trimmedFile.file.exists() was True")
                    sourceAudioInfo.share(this, lastState.trimmedFile)
                    return true
                } else {
                    if (Logger.isEnabled()) Logger.log(tag, "canUseLastTrimInfo() -> safeState.trimmedFile.file.exists() was False")
                    return false
                }
            }
        }
        if (Logger.isEnabled()) Logger.log(tag, "canUseLastTrimInfo() -> lastTransformState: $lastTransformState")
        return false
    }

    // Seeks 10 seconds ahead while playing, otherwise focuses the end marker
    private fun onForwardButtonClick(view: View) {
        // The jump is clamped to playEndPos: at 55,000 ms with playEndPos 60,000, it lands on
        // 60,000.
        if (playing) {
            var position = player?.getCurrentPosition() ?: 0
            position += 10000
            if (position > playEndPos) {
                position = playEndPos
            }
            player?.seekTo(position)
        } else {
            // Through markerFocus, focusing the end marker scrolls it to the centre.
            binding.endMarker.requestFocus()
            markerListener.markerFocus(binding.endMarker)
        }
    }

    // Seeks 10 seconds back while playing, otherwise focuses the start marker
    private fun onRewindButtonClick(view: View) {
        // The jump is clamped to playStartPos: at 12,000 ms with playStartPos 5,000, it lands on
        // 5,000.
        if (playing) {
            var position = player?.getCurrentPosition() ?: 0
            position -= 10000
            if (position < playStartPos) {
                position = playStartPos
            }
            player?.seekTo(position)
        } else {
            binding.startMarker.requestFocus()
            markerListener.markerFocus(binding.startMarker)
        }
    }

    /**
     * Goes through the waveform listener, so markers, maxPos and offset are re-synced the same way
     * as after a zoom gesture.
     */
    private fun onZoomInButtonClick(view: View) {
        if (binding.waveformView.canZoomIn()) {
            waveformListener.waveformZoomIn()
        }
    }

    private fun onZoomOutButtonClick(view: View) {
        if (binding.waveformView.canZoomOut()) {
            waveformListener.waveformZoomOut()
        }
    }

    /**
     * Plays from the start marker, or pauses if already playing.
     */
    private fun onPlayButtonClick(view: View) {
        startPlayback(startPos)
    }

    /**
     * Skipped once the preference says it was shown. The dialog is posted 500 ms later on the main
     * looper, after showTrimControls has made the share item visible and invalidated the menu.
     */
    private fun showCaseAudioTrimmer() {
        if (!AppPreferences.audioTrimmerShowcaseShown) {
            if (Logger.isEnabled()) Logger.log(tag, "showCaseAudioTrimmer()")
            val showCasePackage = ShowcasePackage(
                false,
                AppIds.share_clip,
                -1,
                ThemeColors.get(this, AppAttrs.showcase_background),
                ThemeColors.get(this, AppColors.showcase_text),
                getString(AppStrings.showcase_share_clip),
                null
            )
            Handler(Looper.getMainLooper()).postDelayed({ showShowcaseDialog(showCasePackage) }, 500)
        }
    }
}
