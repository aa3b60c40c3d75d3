/*
 * Robolectric tests of AttachmentVideoPlayerView, driven on the paused main looper. The first test
 * covers setUrl loading the file's url with the session token and playing at once, muted unless
 * told otherwise. It then checks that the volume buttons swap, that a second playing view pauses
 * the first, and that full screen hands the position in ms to the listener. The second test checks
 * that clear stops the player and that a rebuilt view for the same message and file resumes at the
 * saved whole second with sound on. The listener records each callback as a string in calls so
 * their order can be asserted.
 */
package com.dordavel.channel.plugin.android.view.video_player

import android.app.Activity
import android.os.Looper
import android.view.View
import com.dordavel.channel.plugin.android.R
import com.dordavel.channel.plugin.android.activity.chat.listener.contentview.OnAttachmentContentActionListener
import com.dordavel.channel.plugin.android.model.rest.File
import com.dordavel.com.google.android.exoplayer2.Player
import com.dordavel.com.google.android.exoplayer2.SimpleExoPlayer
import com.dordavel.com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import io.channel.plugin.android.global.ChannelFrontJWT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AttachmentVideoPlayerViewTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and an empty
     * calls.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val listener = object : OnAttachmentContentActionListener {
        override fun onAttachmentActionClick() {
            calls += "action"
        }

        override fun onOpenVideoClick(file: File, positionMs: Long) {
            calls += "open ${file.id} $positionMs"
        }

        override fun onVideoPlaybackStateChanged() {
            calls += "state"
        }
    }

    /**
     * Gson fills File's private fields directly, so no setters are needed; the url ends in the id
     * plus .mp4.
     */
    private fun file(id: String) = Gson().fromJson("""{"id": "$id", "url": "https://cdn.test/$id.mp4"}""", File::class.java)

    /**
     * The attribute set makes the view go through its two-argument constructor, the one layout
     * inflation uses.
     */
    private fun inflatedView() = AttachmentVideoPlayerView(activity, Robolectric.buildAttributeSet().build())

    /**
     * Reads the ExoPlayer from the PlayerView in the view's layout; the !! fails the test at once
     * if the id is missing.
     */
    private val AttachmentVideoPlayerView.player: SimpleExoPlayer
        get() = findViewById<PlayerView>(R.id.ch_playerAttachment)!!.player

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun AttachmentVideoPlayerView.isShown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Runs the tasks already due on the paused main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the view's once-a-second save has stored [seconds]. */
    private fun awaitSavedSeconds(view: AttachmentVideoPlayerView, seconds: Long) {
        // Saving runs on a timer, so the loop sleeps 50 ms and idles the looper, for up to 5 s of
        // wall time, before the assert reports the last value.
        val deadline = System.currentTimeMillis() + 5_000
        while (view.latestSeconds != seconds && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertEquals(seconds, view.latestSeconds)
    }

    @Test
    fun playsInlineMutesAndHandsOffToFullScreen() {
        // Set before setUrl, since the data source is expected to carry this token.
        ChannelFrontJWT.setJwt("jwt-video")
        // A null last argument falls back to the saved sound, which is off for a new id, hence
        // volume 0.
        val first = inflatedView().setUrl("m1", file("f1"), listener, null)
        // This view has no id yet, so it is not in liveViews and the first view's start does not
        // touch it.
        val second = inflatedView()
        idle()

        val player = first.player
        assertEquals("https://cdn.test/f1.mp4", player.mediaSource.uri.toString())
        // The token travels as the x-session request property of the media data source.
        assertEquals("jwt-video", player.mediaSource.dataSourceFactory.defaultRequestProperties.snapshot["x-session"])
        assertTrue(player.playWhenReady)
        assertEquals(0f, player.volume)
        assertTrue(first.isShown(R.id.ch_buttonVideoVolumeOff))

        first.findViewById<View>(R.id.ch_buttonVideoVolumeOff)!!.performClick()
        assertEquals(1f, player.volume)
        assertTrue(first.isShown(R.id.ch_buttonVideoVolumeOn))
        assertFalse(first.isShown(R.id.ch_buttonVideoVolumeOff))
        // Moves the looper clock 3 s ahead, so playback and the once-a-second save reach 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitSavedSeconds(first, 3)

        // Same message with a different file gives a separate saved state; true asks for sound on.
        second.setUrl("m1", file("f2"), listener, true)
        idle()
        assertTrue(second.player.playWhenReady)
        // Only one view plays at a time, so the second one starting paused the first.
        assertFalse(player.playWhenReady)
        assertTrue(second.isShown(R.id.ch_buttonVideoVolumeOn))

        // By now calls holds exactly "action" then "open f1 3000": the 3 saved seconds times 1000.
        first.findViewById<View>(R.id.ch_buttonVideoFullscreen)!!.performClick()
        assertEquals(listOf("action", "open f1 3000"), calls)
    }

    @Test
    fun savedPositionAndSoundComeBackForTheSameVideoAfterClear() {
        val first = inflatedView().setUrl("m2", file("f3"), listener, true)
        idle()
        // 5.4 s of looper time; only the whole second 5 is saved, so the rebuilt view resumes at
        // 5000 ms, not 5400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_400))
        first.findViewById<View>(R.id.ch_buttonVideoFullscreen)!!.performClick()
        idle()
        val player = first.player

        // clear leaves this player idle but keeps the saved second and sound under the id "m2:f3".
        first.clear()
        assertEquals(Player.STATE_IDLE, player.playbackState)

        // A null sound falls back to the saved state, which is on because the first view was given
        // true.
        val rebuilt = inflatedView().setUrl("m2", file("f3"), listener, null)
        // The saved 5 s is applied during setUrl, before any idle.
        assertEquals(5_000L, rebuilt.player.currentPosition)
        assertEquals(1f, rebuilt.player.volume)
        assertTrue(rebuilt.isShown(R.id.ch_buttonVideoVolumeOn))
    }
}
