/*
 * Builds a chat screen from fixed JSON and connects it to the live socket. onCreate decodes
 * MESSAGE with Gson into Block objects, runs MessageParserUtils over them and prints the plain
 * text, gives the same blocks to a TextMessageView styled by attributes built in code, and stacks
 * that view above a video player for ATTACHMENT. It then sets the JWT, starts the SocketManager
 * singleton and polls until the socket is ready before joining CHAT_ID once. onDestroy undoes this
 * in reverse order, leaving the chat under the same hashCode key.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.model.etc.BlockParseResult;
import com.dordavel.channel.plugin.android.model.rest.Block;
import com.dordavel.channel.plugin.android.model.rest.File;
import com.dordavel.channel.plugin.android.view.layout.message.TextMessageView;
import com.dordavel.channel.plugin.android.view.video_player.AttachmentVideoPlayerView;
import com.google.gson.Gson;

import io.channel.plugin.android.global.ChannelFrontJWT;
import io.channel.plugin.android.socket.SocketManager;
import io.channel.plugin.android.util.MessageParserUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import rx.Observable;
import rx.Subscription;

/**
 * An app's chat screen: a message's text, its video attachment, and the live socket of its chat.
 */
public class ChatExampleActivity extends Activity {

  static final String CHAT_ID = "example-chat";
  /**
   * Three top blocks: a text with inline HTML and a link, a code line, and bullets nested two
   * levels deep.
   */
  private static final String MESSAGE = "["
    + "{\"type\": \"text\", \"value\": \"Welcome, <b>Ada</b>! See <a href=\\\"https://example.com/help\\\">help</a>.\"},"
    + "{\"type\": \"code\", \"value\": \"npm start\"},"
    + "{\"type\": \"bullets\", \"blocks\": [{\"type\": \"text\", \"value\": \"Chats\"},"
    + "  {\"type\": \"bullets\", \"blocks\": [{\"type\": \"text\", \"value\": \"Files\"}]}]}]";
  private static final String ATTACHMENT = "{\"id\": \"video-1\", \"url\": \"https://cdn.example.com/video-1.mp4\"}";

  TextMessageView textMessageView;
  AttachmentVideoPlayerView videoPlayerView;
  private Subscription joinSubscription;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Gson gson = new Gson();

    // An app inflates its layout; under Robolectric the same attributes are built here.
    final AttributeSet layoutAttributes = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.ch_tmv_renderMode, "normal")
      .addAttribute(R.attr.ch_tmv_textColor, "@color/ch_txt_black_darkest")
      .addAttribute(R.attr.ch_tmv_textLinkColor, "@android:color/holo_blue_dark")
      .addAttribute(R.attr.ch_tmv_textSize, "16sp")
      .build();
    textMessageView = new TextMessageView(this, layoutAttributes);
    final List<Block> blocks = Arrays.asList(gson.fromJson(MESSAGE, Block[].class));
    // parseBlocks stores each block's lines on the Block objects themselves, as MessageTextTest
    // checks, and it runs here on the same list that setBlocks gets next.
    final BlockParseResult parsed = MessageParserUtils.parseBlocks(blocks);
    textMessageView.setBlocks(blocks);
    System.out.print("Parsed message:\n" + parsed.getPlainText());

    videoPlayerView = new AttachmentVideoPlayerView(this);
    videoPlayerView.setUrl("message-1", gson.fromJson(ATTACHMENT, File.class), null, false);

    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.addView(textMessageView);
    // The player fills the parent's width and is a fixed 400 pixels tall.
    root.addView(videoPlayerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
    setContentView(root);

    // Sign-in gives the token; the socket asks the gateway where to connect, then joins the chat.
    ChannelFrontJWT.setJwt("example-jwt");
    SocketManager.initialize(getApplication());
    SocketManager.get().connect();
    // Checks isReady every 100 ms, and first() stops the polling at the first ready tick, so the
    // join happens once; if the socket never gets ready, polling goes on until onDestroy
    // unsubscribes.
    joinSubscription = Observable.interval(100, TimeUnit.MILLISECONDS)
      .filter(tick -> SocketManager.get().isReady())
      .first()
      .doOnNext(tick -> System.out.println("Socket: READY"))
      .flatMap(tick -> SocketManager.get().join(CHAT_ID, hashCode()))
      .subscribe(chatId -> System.out.println("Socket: joined chat " + chatId));
  }

  @Override
  protected void onDestroy() {
    // Unsubscribing first keeps a pending poll from joining after the leave; leave passes
    // hashCode() as the join did, so the two calls match.
    joinSubscription.unsubscribe();
    SocketManager.get().leave(CHAT_ID, hashCode());
    SocketManager.get().disconnect();
    videoPlayerView.clear();
    super.onDestroy();
  }
}
