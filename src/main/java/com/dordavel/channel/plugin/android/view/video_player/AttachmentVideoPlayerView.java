/*
 * Plays a chat attachment video inline, with volume and fullscreen buttons inflated from a layout.
 * setUrl must run before playback. It builds an ExoPlayer, streams the attachment URL with an
 * x-session header, resumes at the position the base class last recorded, and applies the volume
 * state. A player listener runs a one-second position ticker while playing and stops it on pause,
 * reporting whole seconds to the base class. clear drops the attachment and listener, cancels
 * subscriptions and releases the player; handlers that touch the player then skip it because the
 * field is null.
 */
package com.dordavel.channel.plugin.android.view.video_player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.activity.chat.listener.contentview.OnAttachmentContentActionListener;
import com.dordavel.channel.plugin.android.extension.Views;
import com.dordavel.channel.plugin.android.model.rest.File;
import com.annimon.stream.Optional;
import com.dordavel.com.google.android.exoplayer2.DefaultRenderersFactory;
import com.dordavel.com.google.android.exoplayer2.ExoPlayerFactory;
import com.dordavel.com.google.android.exoplayer2.Player;
import com.dordavel.com.google.android.exoplayer2.SimpleExoPlayer;
import com.dordavel.com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.dordavel.com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.dordavel.com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.dordavel.com.google.android.exoplayer2.ui.PlayerView;
import com.dordavel.com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.dordavel.com.google.android.exoplayer2.util.Util;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import io.channel.plugin.android.global.ChannelFrontJWT;
import io.channel.plugin.android.view.base.ChFrameLayout;

import java.util.concurrent.TimeUnit;

public class AttachmentVideoPlayerView extends AbsVideoPlayerView {

  private Context context;
  private PlayerView playerAttachment;
  private ChFrameLayout buttonVideoVolumeOn;
  private ChFrameLayout buttonVideoVolumeOff;
  private ChFrameLayout buttonVideoFullscreen;

  /**
   * Null before setUrl and after clear; every use checks for null.
   */
  @Nullable private SimpleExoPlayer exoPlayer;
  @Nullable private Subscription hideControllerSubscription;
  @Nullable private Subscription videoProgressSubscription;
  @Nullable private File attachment;
  @Nullable private OnAttachmentContentActionListener listener;

  public AttachmentVideoPlayerView(@NonNull Context context) {
    super(context);
    init(context);
  }

  public AttachmentVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public AttachmentVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr){
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.ch_view_attachment_video_player, this);

    playerAttachment = findViewById(R.id.ch_playerAttachment);
    buttonVideoVolumeOn = findViewById(R.id.ch_buttonVideoVolumeOn);
    buttonVideoVolumeOff = findViewById(R.id.ch_buttonVideoVolumeOff);
    buttonVideoFullscreen = findViewById(R.id.ch_buttonVideoFullscreen);

    // The "volume on" button is shown while sound is on, so clicking it mutes; the off button
    // below does the reverse. Both notify the listener after the change.
    buttonVideoVolumeOn.setOnClickListener(v -> {
      applyVolumeButton(false);
      if (listener != null) {
        listener.onAttachmentActionClick();
      }
    });

    buttonVideoVolumeOff.setOnClickListener(v -> {
      applyVolumeButton(true);
      if (listener != null) {
        listener.onAttachmentActionClick();
      }
    });

    // Pauses inline playback first, then passes the start position in milliseconds, e.g. 12 latest
    // seconds become 12000 ms.
    buttonVideoFullscreen.setOnClickListener(v -> {
      if (exoPlayer != null) {
        exoPlayer.setPlayWhenReady(false);
      }
      if (listener != null && attachment != null) {
        listener.onOpenVideoClick(attachment, getLatestSeconds() * TimeUnit.SECONDS.toMillis(1));
      }
    });
  }

  public AttachmentVideoPlayerView setUrl(
    @Nullable String messageId,
    File attachment,
    @Nullable OnAttachmentContentActionListener listener,
    @Nullable Boolean isVolumeOn
  ) {
    // The id joins message id and attachment id; a null messageId is formatted as "null", giving
    // "null:" followed by the attachment id.
    setId(String.format("%s:%s", messageId, attachment.getId()));

    this.attachment = attachment;
    this.listener = listener;

    // 1. Create a default TrackSelector
    final AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
    final DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

    // 2. Create the player
    isVolumeOn = Optional.ofNullable(isVolumeOn).orElse(getLatestVolumeState());
    exoPlayer = ExoPlayerFactory.newSimpleInstance(
      context,
      new DefaultRenderersFactory(context),
      trackSelector
    );

    exoPlayer.addListener(new SimplePlayerEventListener() {

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ready while playing starts the progress ticks; ready while paused stops them and reports
        // the current position once.
        switch (playbackState) {
          case Player.STATE_READY:
            if (playWhenReady) {
              bindVideoProgress();
            } else {
              unbindVideoProgress();
            }
            changeVideoState(playWhenReady);
            break;
          // At the end, the video rewinds to the start and pauses rather than staying on the last
          // frame.
          case Player.STATE_ENDED:
            if (exoPlayer != null) {
              exoPlayer.seekTo(0L);
              exoPlayer.setPlayWhenReady(false);
            }
            break;
          // Other states, such as idle or buffering, are only forwarded to the listener.
          default:
            if (listener != null) {
              listener.onVideoPlaybackStateChanged();
            }
            break;
        }
      }
    });
    playerAttachment.setPlayer(exoPlayer);

    // 세션 헤더를 붙인 data source
    DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ChannelTalkSDK"));
    // Each HTTP request for the video carries the session JWT in the x-session header, read once
    // when setUrl runs.
    dataSourceFactory.getDefaultRequestProperties().set("x-session", ChannelFrontJWT.getJwt());
    final ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(
      dataSourceFactory
    ).createMediaSource(Uri.parse(attachment.getUrl()));

    exoPlayer.prepare(videoSource);
    exoPlayer.setPlayWhenReady(true);
    // Playback starts from the last recorded whole second, converted to milliseconds.
    exoPlayer.seekTo(getLatestSeconds() * TimeUnit.SECONDS.toMillis(1));

    // A null isVolumeOn argument was replaced above by the base class's last saved volume state;
    // it is applied only after the player exists so the volume reaches the player.
    applyVolumeButton(isVolumeOn);
    return this;
  }

  /**
   * The volume is either full or muted; buttons and the base state are updated even without a
   * player.
   */
  private void applyVolumeButton(boolean isVolumeOn) {
    if (exoPlayer != null) {
      exoPlayer.setVolume(isVolumeOn ? 1f : 0f);
    }
    Views.setVisibility(buttonVideoVolumeOn, isVolumeOn);
    Views.setVisibility(buttonVideoVolumeOff, !isVolumeOn);
    changeVideoVolumeState(isVolumeOn);
  }

  /**
   * Pauses without releasing, so the prepared player can resume from the same position.
   */
  @Override
  void onVideoPaused() {
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(false);
    }
  }

  private void bindVideoProgress() {
    // Starts a ticker only if none is running, so repeated ready events do not stack timers.
    if (videoProgressSubscription == null || videoProgressSubscription.isUnsubscribed()) {
      unbindVideoProgress();

      // Ticks are produced on the computation scheduler but handled on the main thread, where the
      // player is read; onBackpressureLatest keeps only the newest tick if the main thread falls
      // behind. Positions are truncated to whole seconds, e.g. 65400 ms becomes 65.
      videoProgressSubscription = Observable
        .interval(1000, TimeUnit.MILLISECONDS)
        .onBackpressureLatest()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(tick -> Optional.ofNullable(exoPlayer)
          .map(SimpleExoPlayer::getCurrentPosition)
          .map(position -> position / TimeUnit.SECONDS.toMillis(1))
          .ifPresent(this::changeVideoPosition));
    }
  }

  /**
   * The ticker is stopped first, then the final position is reported so the base class holds the
   * pause point.
   */
  private void unbindVideoProgress() {
    dispose(videoProgressSubscription);

    Optional.ofNullable(exoPlayer)
      .map(SimpleExoPlayer::getCurrentPosition)
      .map(position -> position / TimeUnit.SECONDS.toMillis(1))
      .ifPresent(this::changeVideoPosition);
  }

  /**
   * Does nothing for null or already-cancelled subscriptions.
   */
  private void dispose(@Nullable Subscription subscription) {
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
  }

  /**
   * super.clear runs first; the player is released last and its field nulled, so later
   * onVideoPaused calls or volume clicks find no player.
   */
  @Override
  public void clear() {
    super.clear();
    this.attachment = null;
    this.listener = null;

    dispose(hideControllerSubscription);
    dispose(videoProgressSubscription);
    hideControllerSubscription = null;
    videoProgressSubscription = null;

    if (exoPlayer != null) {
      exoPlayer.release();
      exoPlayer = null;
    }
  }
}
