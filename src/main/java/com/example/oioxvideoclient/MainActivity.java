/*
 * Reports the device's HEVC decoding support and snapshots of the on-screen video to Flutter over
 * the "flutter.native/oio" method channel. configureFlutterEngine registers plugins and the
 * channel, and handleMethodCall sends each call to getHevcCapabilities or captureVideoFrame. The
 * capability check scans the platform codec list for a hardware HEVC decoder and returns a
 * three-key map. A frame capture first finds the largest visible non-Flutter SurfaceView with a
 * recursive walk of the view tree. It then copies that view's pixels with PixelCopy and replies
 * later with PNG bytes or null. Window focus changes are logged and passed on to NativePlugin.
 */
package com.example.oioxvideoclient;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import almefen.LiveSdkPlugin;

import kotlin.text.StringsKt;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.ChangeIconPlugin;
import io.flutter.plugins.NativePlugin;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;

public final class MainActivity extends FlutterActivity {
    public static final Companion companion = new Companion(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Runs only after super.onCreate succeeds. It looks up a static no-argument method by
            // name through reflection and calls it with a null receiver, so a missing class or
            // method, or an exception it raises, reaches the catch below.
            Class.forName("j$.time.h").getDeclaredMethod("convertCharset").invoke(null);
        } catch (Throwable th) {
            // rethrowUnchecked always throws, so this throw statement only satisfies the compiler.
            // Checked exceptions from the reflective lookup pass through unchanged.
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so it never fails, and the compiler
        // does not require T to be declared by the caller.
        throw (T) thrown;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new ChangeIconPlugin());
        NativePlugin.registerWith(this, flutterEngine);
        LiveSdkPlugin.INSTANCE.registerChannel(this, flutterEngine);
        // The channel is registered after the plugins. The lambda captures this activity and
        // passes every incoming call to the static dispatcher.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "flutter.native/oio").setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    /**
     * Each call receives exactly one reply: the capability map, a later frame result, or
     * notImplemented. areEqual also tolerates a null method name.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "getHevcCaps")) {
            result.success(activity.getHevcCapabilities());
        } else if (Intrinsics.areEqual(call.method, "captureVideoFrame"))
            activity.captureVideoFrame(result);
        else {
            result.notImplemented();
        }
    }

    /**
     * hardware is true only when a hardware HEVC decoder was found. main10 is true only when that
     * decoder lists the Main10 profile, and codecName is that decoder's name or null. For example,
     * if the only HEVC decoder on API 28 has a name starting with "OMX.google.", the result is
     * hardware=false, main10=false, codecName=null.
     */
    public final Map<String, Object> getHevcCapabilities() {
        boolean hardware = false;
        boolean main10 = false;
        String codec = null;
        MediaCodecInfo hevcDecoder = null;
        try {
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            Iterator<MediaCodecInfo> it = ArrayIteratorKt.iterator(codecInfos);
            // Stop at the first hardware decoder that supports HEVC.
            search:
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                MediaCodecInfo info = it.next();
                // Encoders are skipped because only decoding ability is reported.
                if (!info.isEncoder()) {
                    String[] types = info.getSupportedTypes();
                    int length = types.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        String t = types[i];
                        // The MIME comparison ignores case.
                        if (!StringsKt.equals(t, "video/hevc", true)) {
                            i++;
                        } else {
                            // From API 29 the platform flags decide, and a codec must be
                            // hardware-accelerated and also not software-only.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (info.isHardwareAccelerated() && !info.isSoftwareOnly()) {
                                    hevcDecoder = info;
                                    break search;
                                }
                            } else {
                                // Below API 29 no such flags exist, so codecs whose names start
                                // with either software prefix are treated as software.
                                String name = info.getName();
                                if (!StringsKt.startsWith(name, "OMX.google.", true)) {
                                    if (!StringsKt.startsWith(name, "c2.android.", true)) {
                                        hevcDecoder = info;
                                        break search;
                                    }
                                }
                            }
                            // Software decoder: try the next codec.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e2) {
        }
        // Any failure during the scan is swallowed above, so hevcDecoder stays null and all three
        // values keep their defaults.
        if (hevcDecoder != null) {
            // hardware is set before the capability query, so if that query throws, hardware stays
            // true and codecName may already hold the name.
            hardware = true;
            try {
                codec = hevcDecoder.getName();
                MediaCodecInfo.CodecCapabilities caps = hevcDecoder.getCapabilitiesForType("video/hevc");
                MediaCodecInfo.CodecProfileLevel[] profileLevels = caps.profileLevels;
                int length2 = profileLevels.length;
                int i2 = 0;
                while (true) {
                    if (i2 >= length2) {
                        break;
                    }
                    MediaCodecInfo.CodecProfileLevel pl = profileLevels[i2];
                    // An empty profileLevels array leaves main10 false.
                    if (pl.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10) {
                        main10 = true;
                        break;
                    }
                    i2++;
                }
            } catch (Exception e) {
            }
        }
        return MapsKt.mapOf(TuplesKt.to("hardware", Boolean.valueOf(hardware)), TuplesKt.to("main10", Boolean.valueOf(main10)), TuplesKt.to("codecName", codec));
    }

    public final void captureVideoFrame(final MethodChannel.Result result) {
        SurfaceView sv = findSurfaceView(getWindow().getDecorView());
        // Replies null when there is nothing to capture. This also avoids createBitmap, which
        // throws on a zero width or height.
        if (sv == null || sv.getWidth() <= 0 || sv.getHeight() <= 0 || !sv.getHolder().getSurface().isValid()) {
            result.success(null);
            return;
        }
        // ARGB_8888 uses four bytes per pixel, so a 1920x1080 view needs about 8.3 MB.
        final Bitmap bitmap = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.OnPixelCopyFinishedListener onPixelCopyFinishedListener = new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public final void onPixelCopyFinished(int i) {
                    MainActivity.handlePixelCopyResult(bitmap, result, i);
                }
            };
            // The listener runs on the main looper and takes ownership of the bitmap, which it
            // frees and then replies.
            PixelCopy.request(sv, bitmap, onPixelCopyFinishedListener, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            bitmap.recycle();
            Log.w("VideoSnapshot", "captureVideoFrame error", e);
            result.success(null);
        }
    }

    public static final void handlePixelCopyResult(Bitmap bitmap, MethodChannel.Result result, int copyResult) {
        // Any other code replies null after freeing the bitmap.
        if (copyResult == PixelCopy.SUCCESS) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality value. The bitmap can be recycled straight
            // after, because the bytes are already in the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bitmap.recycle();
            result.success(baos.toByteArray());
            return;
        }
        bitmap.recycle();
        Log.w("VideoSnapshot", "PixelCopy failed: " + copyResult);
        result.success(null);
    }

    public final SurfaceView findSurfaceView(View root) {
        // The mutable holder lets every level of the recursion update one shared best match.
        Ref.ObjectRef<SurfaceView> best = new Ref.ObjectRef<>();
        findVisibleSurface(best, root);
        return best.element;
    }

    // Picks the largest visible SurfaceView that is not Flutter's own surface.
    public static final void findVisibleSurface(Ref.ObjectRef<SurfaceView> best, View v) {
        // isShown also requires every ancestor to be visible and the view to be attached.
        if ((v instanceof SurfaceView) && !(v instanceof FlutterSurfaceView) && v.isShown()) {
            // The strict comparison keeps the first match in depth-first pre-order when areas tie.
            // For example, 100x50 then 50x100 are both 5000, so the first one stays.
            if (best.element == null || (v.getWidth() * v.getHeight() > best.element.getWidth() * best.element.getHeight())) {
                best.element = (SurfaceView) v;
            }
        }
        // Recursion visits every child, so SurfaceViews nested at any depth are found.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int N = vg.getChildCount();
            for (int i = 0; i < N; i++) {
                View child = vg.getChildAt(i);
                findVisibleSurface(best, child);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("WindowFocus", "onWindowFocusChanged: " + hasFocus);
        // The focus state is passed on after the superclass handles it.
        NativePlugin.notifyWindowFocusChanged(hasFocus);
    }

    /**
     * Holds no members other than its two constructors. The marker overload only delegates to the
     * no-argument one.
     */
    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
