package dssl.client.screens.setup;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.Screen;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Reads a QR code with the camera (a camera sticker holds the device's MAC). Every preview frame
 * is searched for a QR code; the first one found is left as text in MainActivity.qr_answer and the
 * screen goes back to the add-camera screen, which fills it in. When the camera cannot be used,
 * the answer is "badqr".
 */
public class ScreenQrScanner extends Screen implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String BAD_QR = "badqr";

    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private Camera camera = null;
    private SurfaceHolder surfaceHolder = null;
    private boolean finished = false;

    public ScreenQrScanner() {
        setSectionId(R.layout.fragment_main);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The preview fills the screen, with the hint over its bottom.
        FrameLayout root = new FrameLayout(inflater.getContext());
        SurfaceView preview = new SurfaceView(inflater.getContext());
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(inflater.getContext());
        hint.setText(R.string.airlink_qr_hint_title);
        hint.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        hint.setPadding(padding, padding, padding, padding);
        hint.setBackgroundColor(0x80000000);
        hint.setTextColor(0xFFFFFFFF);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        dsslScreenContentView = root;
        return root;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.airlink_qr_hint_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finished)
            return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Timber.e(e, "QR scanner: camera failed to open");
            camera = null;
        }
        if (camera == null) {
            finish(BAD_QR);
            return;
        }
        camera.setPreviewCallback(this);
        if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
            attachPreview(surfaceHolder);
        camera.startPreview();
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void attachPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Timber.e(e, "QR scanner: no preview display");
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (camera != null) {
            attachPreview(holder);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) { }

    /**
     * A preview frame in the camera's default NV21 format: its first width*height bytes are the
     * luminance the QR code is searched in.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (finished || data == null || frameCamera == null)
            return;
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        if (size == null || data.length < size.width * size.height)
            return;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            finish(result.getText());
        } catch (ReaderException e) {
            // no QR code in this frame; the next one is tried
        } finally {
            reader.reset();
        }
    }

    /** Leaves the answer for the add-camera screen and returns to it. */
    private void finish(String answer) {
        if (finished)
            return;
        finished = true;
        releaseCamera();
        ((MainActivity) MainActivity.context).qr_answer = answer;
        // Posted, so that the back stack is not changed from inside a lifecycle call.
        new Handler(Looper.getMainLooper()).post(() -> openFromBackStackOrPlace(ScreenAddManually.class));
    }
}
