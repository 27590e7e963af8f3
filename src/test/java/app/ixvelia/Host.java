package app.ixvelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The system's part, done the way Robolectric offers it, and the user's hands. */
final class Host {
    private Host() {
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DictationService.STORE,
                Context.MODE_PRIVATE);
    }

    /** Starts and connects the service as the system does once it is turned on. */
    static DictationService connect() {
        DictationService service = Robolectric.setupService(DictationService.class);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // This flag makes the service an input method, which openField and closeField rely on.
        info.flags = AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR;
        // On API 35 this creates the service's InputMethod through onCreateInputMethod.
        service.setServiceInfo(info);
        service.onServiceConnected();
        return service;
    }

    static void openField(DictationService service) {
        shadowOf(service).startInput(new EditorInfo());
    }

    static void closeField(DictationService service) {
        // Called by reflection to end the input the way a closing field does.
        ReflectionHelpers.callInstanceMethod(service.getInputMethod(), "doFinishInput");
    }

    static void allowMicrophone(boolean allowed) {
        if (allowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
    }

    /** How many reads the microphone has answered since the last speak. */
    static final AtomicInteger heard = new AtomicInteger();

    /** The microphone hears a tone of this amplitude (0 is silence), in real time. */
    static void speak(int amplitude) {
        heard.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInShortArray(short[] frame, int offset, int size, boolean blocking) {
                for (int index = 0; index < size; index++, sample++) {
                    // A sine stepping 0.05 radians per sample repeats about every 126 samples;
                    // amplitude 0 makes every sample zero.
                    frame[offset + index] = (short) (amplitude * Math.sin(sample * 0.05));
                }
                // The sleep paces reads like a live microphone, so a recording's length follows
                // wall-clock time.
                sleep(20);
                // Counted only after the frame is filled, so waiting on heard sees completed
                // reads.
                heard.incrementAndGet();
                return size;
            }
        });
    }

    /** The overlay windows that the service added: the bubble first, then any notice. */
    static List<View> windows(DictationService service) {
        ShadowWindowManagerImpl manager = Shadow.extract(service.getSystemService(WindowManager.class));
        return manager.getViews();
    }

    static View bubble(DictationService service) {
        return windows(service).get(0);
    }

    /** The notice's text, or null when none is shown. */
    static String notice(DictationService service) {
        for (View view : windows(service)) {
            TextView text = view.findViewById(R.id.notice_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    static View noticeView(DictationService service, int id) {
        // Index 1 holds only while a notice window is shown.
        return windows(service).get(1).findViewById(id);
    }

    /** Two taps on the bubble around half a second of sound; returns the consent dialog. */
    static AlertDialog dictate(DictationService service) {
        int before = heard.get();
        bubble(service).performClick();
        // Five reads before stopping keep the recording from being empty.
        waitFor(() -> heard.get() >= before + 5);
        bubble(service).performClick();
        return consent();
    }

    static AlertDialog consent() {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing();
        });
        // The cast holds only while the latest dialog is the consent dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main thread, with its clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A ten-second wall-clock limit, so a condition that never holds fails as "timed out"
        // instead of hanging.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // Moves the main-thread clock by 10 ms so posted delays fire; the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new IllegalStateException(error);
        }
    }
}
