/*
 * Runs the camera preview on a surface and hands frames one at a time to the QR reader, stopping
 * at the first text found. The camera is opened in onResume and released in onPause, while the
 * surface arrives through its own callbacks, so the preview starts from whichever of openCamera or
 * surfaceCreated comes second. mDecoded keeps a late frame from being handled twice. The found
 * text then leads to a new screen, and this one finishes.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.NetworkManager;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Scans a QR code from the camera preview. Each preview frame (NV21, whose first width*height
 * bytes are the luminance plane) is decoded with zxing; until a code is found the next frame is
 * asked for. The text is then resolved like a tapped web link (util/TazuWebViewClient): common/qr
 * and the link router, and when that gives no screen, BarCodeResultActivity shows the text.
 */
public class BarCodeActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private ImageButton vBack = null;
	private TextView vTitle = null;
	private SurfaceView vPreview = null;

	private Camera mCamera = null;
	private SurfaceHolder mHolder = null;
	/**
	 * True between startPreview and stopPreview; keeps the preview from being started twice when
	 * both the camera path and the surface callback reach startPreview.
	 */
	private boolean mPreviewing = false;
	/**
	 * Set once a code has been read, so later frames are not decoded again.
	 */
	private boolean mDecoded = false;

	private final QRCodeReader mReader = new QRCodeReader();

	public BarCodeActivity() {
		super(R.layout.activity_barcode);
	}

	@Override
	protected void findViews() {
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vPreview = (SurfaceView) findViewById(R.id.barcode_preview);
	}

	@Override
	protected void init() {
		vTitle.setText("扫一扫");
		vPreview.getHolder().addCallback(this);
	}

	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared each time the screen comes to the front, so coming back from another screen
		// scans afresh.
		mDecoded = false;
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			UIUtil.showShortMessage("无法打开相机");
			return;
		}
		mCamera.setDisplayOrientation(90);
		// Asked for before the preview runs, so the first frame is decoded however the surface
		// comes.
		mCamera.setOneShotPreviewCallback(this);
		if (mHolder != null) {
			startPreview();
		}
	}

	private void startPreview() {
		// Returns quietly when the camera failed to open or the preview already runs.
		if (mCamera == null || mPreviewing) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mPreviewing = true;
		} catch (IOException e) {
			UIUtil.showShortMessage("无法打开相机");
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// Clears the frame callback before release, so no frame reaches onPreviewFrame for a
			// released camera.
			mCamera.setPreviewCallback(null);
			if (mPreviewing) {
				mCamera.stopPreview();
			}
			mCamera.release();
			mCamera = null;
		}
		mPreviewing = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dropped so a later openCamera waits for surfaceCreated instead of using a surface that
		// is gone.
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDecoded || data == null || camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text == null) {
			// No code in this frame: one more one-shot callback asks for the next frame only, so
			// frames are decoded one at a time rather than queued.
			camera.setOneShotPreviewCallback(this);
			return;
		}
		mDecoded = true;
		if (mPreviewing) {
			camera.stopPreview();
			mPreviewing = false;
		}
		getQRInfo(text);
	}

	/**
	 * The QR text in the frame's luminance plane, or null when none is found.
	 */
	private String decode(byte[] data, int width, int height) {
		// The luminance plane alone must be present: a 640x480 preview needs at least 307200
		// bytes, of the 460800 an NV21 frame holds.
		if (data.length < width * height) {
			return null;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = mReader.decode(bitmap);
			return result.getText();
		} catch (ReaderException e) {
			// ReaderException covers both no code found and a code that could not be read; either
			// way the caller waits for the next frame.
			return null;
		} finally {
			mReader.reset();
		}
	}

	/**
	 * Offline, the text is shown as it is; otherwise common/qr says what it links to.
	 */
	private void getQRInfo(final String content) {
		if (!NetworkManager.instance().isDataUp()) {
			showResult(content);
			return;
		}
		MainManager.instance().qrInfo(content, new ContentListener<String>() {
			@Override
			public void onSuccess(String result) {
				qrCodeGoto(content, result);
			}

			@Override
			public void onError(String code, String msg) {
				showResult(content);
			}

			@Override
			public void onPreExecute() {
			}
		});
	}

	/**
	 * qrStr is common/qr's answer as JSON, read as a BannerInfo; bad JSON or a type with no screen
	 * leaves intent null and falls back to showing the text.
	 */
	private void qrCodeGoto(String content, String qrStr) {
		Intent intent = null;
		try {
			BannerInfo bannerInfo = new BannerInfo(new JSONObject(qrStr));
			intent = TazuPublicFunction.getIntentByPushInfo(getApplicationContext(),
					bannerInfo.getBannerType(), bannerInfo.getBannerValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (intent == null) {
			showResult(content);
		} else {
			startActivity(intent);
			finish();
		}
	}

	private void showResult(String content) {
		// The text travels through the shared TazuApplication.mHashMap rather than the intent,
		// under BARCODE_RESULT.
		TazuApplication.mHashMap.put(BarCodeResultActivity.BARCODE_RESULT, content);
		Intent intent = new Intent(getApplicationContext(), BarCodeResultActivity.class);
		startActivity(intent);
		finish();
	}
}
