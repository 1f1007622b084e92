/*
 * Full-screen player for one video whose path or URL arrives in the intent. init checks the path,
 * attaches the system controller and starts playback. The prepared and error callbacks both hide
 * the loading mark. onPause keeps the position in mPosition and onResume seeks back to it, so
 * playback goes on where it stopped.
 */
package cn.pelbeno.sahuan.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

/**
 * Plays the video named by the "path" extra, a URL or a local file path, full screen with the
 * system play controls. A loading mark shows until the video is ready.
 */
public class VideoPlayActivity extends BaseActivity {

	private ImageButton vBack = null;
	private VideoView vVideo = null;
	private ProgressBar vProgress = null;

	/**
	 * Position in milliseconds taken at the last pause; 0 means there is nothing to restore.
	 */
	private int mPosition = 0;

	public VideoPlayActivity() {
		super(R.layout.activity_video_play);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hides the status bar for the whole window before the base class does its creation work.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vVideo = (VideoView) findViewById(R.id.video_view);
		vProgress = (ProgressBar) findViewById(R.id.video_progress);
	}

	@Override
	protected void init() {
		String path = getIntent().getStringExtra("path");
		// With no path there is nothing to play, so a short message is shown and the screen
		// closes; the return is needed because finish does not stop this method.
		if (StringUtil.isEmpty(path)) {
			UIUtil.showShortMessage("视频地址无效");
			finish();
			return;
		}
		vVideo.setMediaController(new MediaController(this));
		// setVideoPath takes both forms: a URL keeps its scheme, a bare path is read as a file.
		vVideo.setVideoPath(path);
		vVideo.start();
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		vVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				vProgress.setVisibility(View.GONE);
			}
		});
		vVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				vProgress.setVisibility(View.GONE);
				UIUtil.showShortMessage("视频无法播放");
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		mPosition = vVideo.getCurrentPosition();
		vVideo.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the position is still 0 and init has already started playback; after
		// a pause at 42000 ms, this seeks to 42000 and plays on.
		if (mPosition > 0) {
			vVideo.seekTo(mPosition);
			vVideo.start();
		}
	}
}
