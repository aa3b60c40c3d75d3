/*
 * Builds the example activity and runs the main looper once. It then prints how many line views
 * the message view's first child holds, and the video's URI, play state and sound. Finally it
 * polls SocketManager until ready and takes the activity through pause, stop and destroy.
 */
package example;

import android.os.Looper;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.com.google.android.exoplayer2.SimpleExoPlayer;
import com.dordavel.com.google.android.exoplayer2.ui.PlayerView;

import io.channel.plugin.android.socket.SocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs {@link ChatExampleActivity} under Robolectric and prints what it shows; not a test (the
 * default test run leaves it out). Needs the socket server stand-in, which the build starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

  @Test
  public void run() throws InterruptedException {
    final ActivityController<ChatExampleActivity> controller = Robolectric.buildActivity(ChatExampleActivity.class).setup();
    final ChatExampleActivity activity = controller.get();
    // Runs the work posted during setup before the views are read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Text views: " + ((android.view.ViewGroup) activity.textMessageView.getChildAt(0)).getChildCount() + " lines");

    final SimpleExoPlayer player = ((PlayerView) activity.videoPlayerView.findViewById(R.id.ch_playerAttachment)).getPlayer();
    // Any volume above 0 prints as sound on.
    System.out.println("Video: " + player.getMediaSource().getUri() + (player.getPlayWhenReady() ? " playing" : " paused")
      + ", sound " + (player.getVolume() > 0 ? "on" : "off"));

    // Waits up to 15 s for the socket to be ready and to join the chat.
    for (int i = 0; i < 150 && !SocketManager.get().isReady(); i++) {
      // 150 polls of 100 ms make the 15 s limit; the loop ends early once ready.
      Thread.sleep(100);
    }
    // A further 500 ms after readiness, before teardown begins.
    Thread.sleep(500);
    // Teardown follows lifecycle order: pause, stop, then destroy.
    controller.pause().stop().destroy();
  }
}
