/*
 * Runs an accessibility service that floats a draggable round button over other apps while a text
 * field has input. Tapping the button records 16 kHz mono 16-bit PCM from the microphone and saves
 * each take to app storage and shared preferences as a recoverable Recording. After the user
 * confirms cloud processing, the service streams the dictionary and audio over a WebSocket and
 * inserts the returned text into the focused editor, or copies it when no editor is connected. The
 * microphone thread, the send thread and OkHttp's socket callbacks hand their results to the main
 * looper through a Handler. There, the bubble moves from READY to RECORDING to WAITING, and then
 * back to READY or to ERROR. Failed or interrupted takes stay in the recoveries list with a notice
 * that offers retry or later, and a received result erases the take's audio and keys.
 */
package app.ixvelia;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.InputMethod;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;

public final class DictationService extends AccessibilityService {
    /**
     * Shown instead of the socket failure text when the server answers 403 with an update-required
     * error header.
     */
    static final String UPDATE_REQUIRED = "Версия устарела — обновите Реплику.\nНастройки → Обновить приложение";
    /**
     * Name of the preferences file used by the service, by Recording and by transcribe.
     * Per-recording keys are stored in it as the recording id, a dot and the field name.
     */
    static final String STORE = "ixvelia";
    private static final String PROTOCOL_HEADER = "Ixvelia-Protocol-Version";
    private static final String PROTOCOL_VERSION = "1";
    private static final String APP_VERSION_HEADER = "Ixvelia-App-Version";
    private static final String PLATFORM_HEADER = "Ixvelia-Platform";
    private static final String PLATFORM = "android";
    /**
     * Recovery ids start with this prefix. savedRecordings finds them through the dictionary key
     * that every saved Recording writes.
     */
    private static final String RECOVERY_PREFIX = "recovery.";
    private static final String RECOVERY_SUFFIX = ".dictionary";

    /**
     * Drives the button's spoken label, enabled state, keep-screen-on flag, animation and the
     * badge drawn in its corner.
     */
    private enum BubbleState {
        READY,
        RECORDING,
        WAITING,
        ERROR
    }

    /**
     * A single saved take. Its dictionary, status, stoppedAt and received fields persist under its
     * own keys. The fields attemptStarted, busy, deleted and socket exist only in memory for the
     * current process.
     */
    static final class Recording {
        final String id;
        final File audioFile;
        final SharedPreferences store;
        String dictionary;
        String status;
        long stoppedAt;
        long attemptStarted;
        boolean received;
        boolean busy;
        boolean deleted;
        WebSocket socket;

        /**
         * Reads back any values already saved under this id, so a Recording rebuilt from keys
         * after a restart keeps its earlier status. A missing key falls back to the default shown.
         */
        Recording(Context context, String id) {
            this.id = id;
            audioFile = new File(context.getFilesDir(), id + ".pcm");
            store = context.getSharedPreferences(STORE, MODE_PRIVATE);
            dictionary = store.getString(id + ".dictionary", "");
            status = store.getString(id + ".status", "Аудиозапись сохранена");
            stoppedAt = store.getLong(id + ".stoppedAt", 0);
            received = store.getBoolean(id + ".received", false);
        }

        /**
         * Returns the editor without committing it, so callers can add more puts before
         * committing. send adds usage counters to the same file this way.
         */
        SharedPreferences.Editor save() {
            return store.edit()
                    .putString(id + ".dictionary", dictionary)
                    .putString(id + ".status", status)
                    .putLong(id + ".stoppedAt", stoppedAt)
                    .putBoolean(id + ".received", received);
        }

        /**
         * The audio file is deleted first. If that throws, deleted stays false and the keys
         * remain, so the take can still be found. The deleted flag lets pending callbacks for this
         * take return early. commit writes the removal synchronously.
         */
        void erase() throws IOException {
            Files.deleteIfExists(audioFile.toPath());
            deleted = true;
            store.edit()
                    .remove(id + ".dictionary")
                    .remove(id + ".status")
                    .remove(id + ".stoppedAt")
                    .remove(id + ".received")
                    .commit();
        }
    }

    /**
     * Holds the running instance for other code to reach. onDestroy clears it only if it still
     * points at this instance.
     */
    static DictationService connected;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A write timeout of zero disables it, so sending a large audio frame is not cut off by
     * OkHttp's default timeout.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .writeTimeout(0, TimeUnit.SECONDS)
            .build();
    private WindowManager windows;
    private SharedPreferences preferences;
    private BubbleButton bubble;
    private Dialog cloudDialog;
    private View notice;
    /**
     * Raw touch point at ACTION_DOWN. It is paired with originX and originY, the bubble position
     * at that moment, to compute the drag offset.
     */
    private float downX;
    private float downY;
    private int originX;
    private int originY;
    private boolean dragging;
    /**
     * Volatile because the microphone thread polls it in its read loop while the main thread
     * clears it to stop.
     */
    private volatile boolean recording;
    /**
     * Set in onDestroy. Posted callbacks check it, so nothing touches removed windows or shows
     * toasts afterwards.
     */
    private boolean destroyed;
    /**
     * Elapsed-realtime clock value at the moment of the last stop or retry. send copies it into
     * attemptStarted as the origin for every timing log.
     */
    private long stoppedAt;
    /**
     * The take whose notice is on screen, or null when the copied-text notice is showing.
     */
    private Recording noticeRecording;
    private final ArrayList<Recording> recoveries = new ArrayList<>();
    /**
     * Does nothing when no notice is shown, so callers can run it directly after removing any
     * pending delayed post of it.
     */
    private final Runnable dismissNotice = () -> {
        if (notice != null) {
            windows.removeView(notice);
            notice = null;
            noticeRecording = null;
            updateBubbleVisibility();
        }
    };

    @Override
    public InputMethod onCreateInputMethod() {
        // Starting input re-checks visibility. Finishing input stops a running take and hides the
        // bubble, except while WAITING or while a notice is anchored to it.
        return new InputMethod(this) {
            @Override
            public void onStartInput(EditorInfo attribute, boolean restarting) {
                updateBubbleVisibility();
            }

            @Override
            public void onFinishInput() {
                if (recording) {
                    stopRecording();
                }
                if (bubble != null && bubble.state != BubbleState.WAITING && notice == null) {
                    bubble.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onServiceConnected() {
        // Preferences and the window manager must be set before the bubble is built, because
        // updateBubbleVisibility reads both.
        preferences = getSharedPreferences(STORE, MODE_PRIVATE);
        windows = getSystemService(WindowManager.class);
        connected = this;
        // Restores takes persisted by earlier runs, oldest first.
        recoveries.addAll(savedRecordings(this));
        bubble = new BubbleButton();
        updateBubbleVisibility();
        // Creates a 48 dp overlay window. FLAG_NOT_FOCUSABLE keeps input focus with the editor the
        // user is typing in.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(dp(48), dp(48),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Places the bubble 64 dp left of the right edge, one third of the way down the screen.
        params.x = getResources().getDisplayMetrics().widthPixels - dp(64);
        params.y = getResources().getDisplayMetrics().heightPixels / 3;
        windows.addView(bubble, params);
        setBubble(BubbleState.READY);

        // Clicks arrive only through performClick on ACTION_UP without a drag, because the touch
        // listener consumes every event.
        bubble.setOnClickListener(view -> {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Returning true for each handled action keeps the button's own click handling from also
        // firing.
        bubble.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    originX = params.x;
                    originY = params.y;
                    dragging = false;
                    view.setPressed(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - downX;
                    float deltaY = event.getRawY() - downY;
                    // Once the finger moves past the slop, dragging stays true until the next
                    // ACTION_DOWN, so moving back near the start point still does not count as a
                    // click.
                    if (Math.hypot(deltaX, deltaY) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        view.setPressed(false);
                        // The new position is the origin plus the finger offset. For example, an
                        // origin x of 900 and a move of -120 px gives x = 780. The notice is then
                        // repositioned to follow the bubble.
                        params.x = originX + (int) deltaX;
                        params.y = originY + (int) deltaY;
                        windows.updateViewLayout(bubble, params);
                        positionNotice();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    if (!dragging) {
                        view.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    return true;
                default:
                    return false;
            }
        });
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. For example, a density of 2.75
        // gives dp(48) = 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void updateBubbleVisibility() {
        if (bubble != null) {
            // The keyboard counts as visible only when an input connection exists and the current
            // window's IME insets are visible.
            InputMethod.AccessibilityInputConnection input = getInputMethod().getCurrentInputConnection();
            boolean keyboardVisible = input != null && windows.getCurrentWindowMetrics()
                    .getWindowInsets()
                    .isVisible(WindowInsets.Type.ime());
            // The bubble stays shown during recording, waiting or a notice, even with the keyboard
            // hidden.
            boolean visible = recording || bubble.state == BubbleState.WAITING || notice != null
                    || keyboardVisible;
            bubble.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates every state-dependent property of the bubble in one place.
     */
    private void setBubble(BubbleState state) {
        bubble.state = state;
        String message;
        switch (state) {
            case RECORDING:
                message = "Идёт запись. Остановить";
                break;
            case WAITING:
                message = "Ожидание распознавания";
                break;
            case ERROR:
                message = "Ошибка. Начать новую диктовку";
                break;
            case READY:
            default:
                message = "Начать диктовку";
                break;
        }
        bubble.setContentDescription("Реплика. " + message);
        // Disabled while WAITING, so taps are ignored until the send finishes.
        bubble.setEnabled(state != BubbleState.WAITING);
        bubble.setKeepScreenOn(state == BubbleState.RECORDING || state == BubbleState.WAITING);
        updateBubbleVisibility();
        // Called after the visibility update because updateMotion checks isShown.
        bubble.updateMotion();
        bubble.invalidate();
    }

    /**
     * Clearing the flag ends the microphone loop after its current blocking read. The bubble stays
     * WAITING until that thread posts its result.
     */
    private void stopRecording() {
        stoppedAt = SystemClock.elapsedRealtime();
        recording = false;
        setBubble(BubbleState.WAITING);
    }

    void startRecording() {
        // Refuses to start while a take is running or a send is pending.
        if (recording || bubble.state == BubbleState.WAITING) {
            return;
        }
        if (getInputMethod().getCurrentInputConnection() == null) {
            Toast.makeText(this, "Сначала откройте поле ввода", Toast.LENGTH_LONG).show();
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            finish("Разрешите микрофон в приложении «Реплика»", true);
            return;
        }
        main.removeCallbacks(dismissNotice);
        dismissNotice.run();
        recording = true;
        setBubble(BubbleState.RECORDING);
        // The dictionary is read on the main thread before the worker starts, then stored with the
        // take so a retry sends the same words.
        String dictionary = preferences.getString("dictionary", "");
        new Thread(() -> {
            AudioRecord audio = null;
            String recordingError = null;
            Recording recovery = null;
            String saveError = null;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            try {
                int minimum = AudioRecord.getMinBufferSize(
                        16_000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // A value of zero or below is one of AudioRecord's error codes rather than a size.
                if (minimum <= 0) {
                    throw new IllegalStateException("Микрофон не поддерживает PCM 16 кГц");
                }
                // Uses a buffer of at least 6400 bytes, which is 200 ms of audio: 16000 samples
                // per second times 2 bytes times 0.2 s.
                audio = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        16_000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum, 6_400));
                // Rejects a recorder that failed to initialize or that silently chose another
                // sample rate.
                if (audio.getState() != AudioRecord.STATE_INITIALIZED
                        || audio.getSampleRate() != 16_000) {
                    throw new IllegalStateException("Не удалось открыть микрофон в режиме 16 кГц");
                }
                audio.startRecording();
                if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("Android не разрешил начать запись");
                }
                // Each frame holds 1600 samples, or 100 ms, which encode to 3200 bytes.
                byte[] encoded = new byte[3_200];
                short[] frame = new short[1_600];
                while (recording) {
                    int read = audio.read(frame, 0, frame.length, AudioRecord.READ_BLOCKING);
                    if (read < 0) {
                        throw new IllegalStateException("Ошибка чтения микрофона: " + read);
                    }
                    // Writes each sample little-endian with the low byte first. For example, the
                    // sample 0x1234 becomes 0x34 followed by 0x12.
                    for (int index = 0; index < read; index++) {
                        encoded[index * 2] = (byte) frame[index];
                        encoded[index * 2 + 1] = (byte) (frame[index] >> 8);
                    }
                    pcm.write(encoded, 0, read * 2);
                }
            } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {
                recordingError = exception.getMessage();
            } finally {
                if (audio != null) {
                    audio.release();
                }
            }
            byte[] audioBytes = pcm.toByteArray();
            if (audioBytes.length != 0) {
                // The id is the recovery prefix plus a random UUID, which keeps ids from colliding
                // and lets savedRecordings match them.
                recovery = new Recording(DictationService.this,
                        RECOVERY_PREFIX + UUID.randomUUID());
                recovery.dictionary = dictionary;
                // Uses wall-clock time here because this value persists and is used for sorting
                // across reboots, when elapsed realtime restarts.
                recovery.stoppedAt = System.currentTimeMillis();
                recovery.status = recordingError == null
                        ? "Аудиозапись сохранена. Можно повторить."
                        : "Запись прервана. Накопленное аудио сохранено.";
                // The file is written before the keys are committed. If the write fails, the
                // partial file is removed and no keys are saved, so no stray entry is left.
                try {
                    Files.write(recovery.audioFile.toPath(), audioBytes);
                    recovery.save().commit();
                } catch (IOException exception) {
                    recovery.audioFile.delete();
                    saveError = "Не удалось сохранить аудио на телефоне: " + exception.getMessage();
                }
            }
            // Copies the values into effectively final locals so the main-thread lambda can
            // capture them.
            String message = saveError;
            Recording localRecovery = recovery;
            String localRecordingError = recordingError;
            main.post(() -> {
                // Adds to the lifetime audio byte counter even when the service has already been
                // destroyed.
                preferences.edit()
                        .putLong("audioBytes", preferences.getLong("audioBytes", 0) + audioBytes.length)
                        .apply();
                if (destroyed) {
                    return;
                }
                // Clears the flag again because the loop may have ended through an exception while
                // the flag was still true.
                recording = false;
                // The take is handled in one of four ways. A save failure or an empty take shows
                // an error toast. An interrupted take shows a recovery notice, and a clean take is
                // sent at once.
                if (message != null) {
                    finish(message, true);
                } else if (localRecovery == null) {
                    finish(localRecordingError == null
                            ? "Запись пуста"
                            : localRecordingError + ". Проверьте доступ к микрофону.", true);
                } else {
                    recoveries.add(localRecovery);
                    if (localRecordingError != null) {
                        showRecoveryNotice(localRecovery);
                    } else {
                        send(localRecovery, "microphone");
                    }
                }
            });
        }, "ixvelia-microphone").start();
    }

    /**
     * Scans every key in the store. For example, a key made of the recovery prefix, a UUID and the
     * dictionary suffix yields the id made of the prefix and the UUID. The result is sorted by the
     * saved wall-clock stoppedAt.
     */
    static ArrayList<Recording> savedRecordings(Context context) {
        ArrayList<Recording> recordings = new ArrayList<>();
        for (String key : context.getSharedPreferences(STORE, MODE_PRIVATE).getAll().keySet()) {
            if (key.startsWith(RECOVERY_PREFIX) && key.endsWith(RECOVERY_SUFFIX)) {
                recordings.add(new Recording(context, key.substring(
                        0, key.length() - RECOVERY_SUFFIX.length())));
            }
        }
        recordings.sort(Comparator.comparingLong(item -> item.stoppedAt));
        return recordings;
    }

    /**
     * Linear search by id. Returns null when the take is not in the list.
     */
    Recording recovery(String id) {
        for (Recording recording : recoveries) {
            if (recording.id.equals(id)) {
                return recording;
            }
        }
        return null;
    }

    boolean busy() {
        return recording || bubble.state == BubbleState.WAITING;
    }

    /**
     * Ignored while busy or once text has been received. stoppedAt is reset so the retry's timings
     * start now.
     */
    void retry(Recording selected) {
        if (busy() || selected.received) {
            return;
        }
        stoppedAt = SystemClock.elapsedRealtime();
        send(selected, "retry");
    }

    /**
     * If erase throws, the socket stays open and the take stays in the list.
     */
    void delete(Recording selected) throws IOException {
        selected.erase();
        if (selected.socket != null) {
            selected.socket.cancel();
        }
        recoveries.remove(selected);
        // Those callbacks can't end a send of this recording, so its consent dialog closes and the
        // bubble leaves the waiting state here.
        if (selected.busy) {
            if (cloudDialog != null) {
                cloudDialog.dismiss();
            }
            setBubble(BubbleState.READY);
        }
        // Closes a notice that belongs to the deleted take, since its retry button would refer to
        // a take that no longer exists.
        if (noticeRecording == selected) {
            main.removeCallbacks(dismissNotice);
            dismissNotice.run();
            setBubble(BubbleState.READY);
        }
    }

    /**
     * Marks the take busy, persists an in-progress status, reads the audio off the main thread,
     * then opens the consent dialog on the main thread. The local copy of attemptStarted keeps
     * this attempt's timings fixed even if another attempt starts.
     */
    private void send(Recording selected, String source) {
        main.removeCallbacks(dismissNotice);
        dismissNotice.run();
        selected.busy = true;
        selected.attemptStarted = stoppedAt;
        long attemptStarted = selected.attemptStarted;
        setBubble(BubbleState.WAITING);
        selected.status = "Отправка и распознавание…";
        selected.save().commit();
        new Thread(() -> {
            final ByteString audio;
            try {
                // Loads the whole audio file into memory as one binary WebSocket message.
                audio = ByteString.of(Files.readAllBytes(selected.audioFile.toPath()));
            } catch (IOException exception) {
                Log.i("Ixvelia",
                        "timing source=" + source + " stage=prepare_failed total_ms="
                                + (SystemClock.elapsedRealtime() - attemptStarted));
                main.post(() -> complete(selected, "Не удалось прочитать сохранённое аудио: "
                        + exception.getMessage()));
                return;
            }
            long pcmReady = SystemClock.elapsedRealtime();
            main.post(() -> {
                // The take may have been deleted, or the service destroyed, while the file was
                // being read.
                if (destroyed || selected.deleted) {
                    return;
                }
                // The dialog is stored so that delete and onDestroy can dismiss it.
                cloudDialog = transcribe(
                DictationService.this, http, selected.dictionary, audio, source,
                attemptStarted, pcmReady, socket -> selected.socket = socket,
                text -> {
                    // Empty text is ignored here. The socket's close then reports no recognized
                    // speech through complete, which shows the error notice because received is
                    // still false.
                    if (selected.deleted || text.isEmpty()) {
                        return;
                    }
                    // received is set before erase so that the complete call that follows the
                    // socket close returns early.
                    selected.received = true;
                    selected.busy = false;
                    selected.status = "Текст получен — он в Истории. Удалите оставшееся аудио.";
                    // Writes through the take's editor into the same store file as preferences,
                    // adding one to count and the elapsed wait since attemptStarted to waitMillis.
                    selected.save()
                            .putLong("count", preferences.getLong("count", 0) + 1)
                            .putLong("waitMillis", preferences.getLong("waitMillis", 0)
                            + (SystemClock.elapsedRealtime() - selected.attemptStarted))
                            .commit();
                    // If erase fails, the take stays in the list with received set, so retry
                    // refuses it.
                    try {
                        selected.erase();
                        recoveries.remove(selected);
                    } catch (IOException exception) {
                        if (!destroyed) {
                            Toast.makeText(this,
                                    "Текст сохранён. Не удалось удалить аудио.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (destroyed) {
                        return;
                    }
                    InputMethod.AccessibilityInputConnection input = getInputMethod().getCurrentInputConnection();
                    if (input == null) {
                        MainActivity.copyText(this, text);
                        showCopiedNotice();
                    } else {
                        // Commits the text with the cursor placed after it.
                        input.commitText(text, 1, null);
                        finish("Текст передан редактору", false);
                    }
                },
                (success, message) -> complete(selected, message));
            });
        }, "ixvelia-send").start();
    }

    /**
     * Clears the socket and busy flag even when returning early, so a later delete does not treat
     * the take as still sending.
     */
    private void complete(Recording selected, String message) {
        selected.socket = null;
        selected.busy = false;
        if (destroyed || selected.deleted || selected.received) {
            return;
        }
        setBubble(BubbleState.ERROR);
        selected.status = message;
        selected.save().commit();
        showRecoveryNotice(selected);
    }

    /**
     * Logs timings and asks for consent. On confirm it opens the socket, and on cancel it reports
     * failure. Text and close or failure results from the socket are posted to the main looper.
     * The return value is the consent dialog.
     */
    static Dialog transcribe(Context context, OkHttpClient http, String dictionary,
                             ByteString audio, String source, long attemptStarted,
                             long pcmReady, Consumer<WebSocket> socketListener,
                             Consumer<String> textListener,
                             BiConsumer<Boolean, String> completionListener) {
        long dialogOpened = SystemClock.elapsedRealtime();
        // For example, attemptStarted 1000 and pcmReady 1040 give prepareMs 40.
        long prepareMs = pcmReady - attemptStarted;
        long dialogDispatchMs = dialogOpened - pcmReady;
        Log.i("Ixvelia", "timing source=" + source
                + " stage=cloud_choice prepare_ms=" + prepareMs
                + " pcm_to_main_ms=" + dialogDispatchMs
                + " pcm_bytes=" + audio.size());
        return MainActivity.confirmCloudProcessing(context, () -> {
            Handler main = new Handler(Looper.getMainLooper());
            SharedPreferences preferences = context.getSharedPreferences(STORE, MODE_PRIVATE);
            // The installation id is generated once and reused for every later request.
            String installationId = preferences.getString("installation_id", null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                preferences.edit()
                        .putString("installation_id", installationId)
                        .apply();
            }
            long appVersion;
            try {
                // A missing own package is rethrown unchecked.
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                        .getLongVersionCode();
            } catch (PackageManager.NameNotFoundException error) {
                throw new IllegalStateException(error);
            }
            Request request = new Request.Builder()
                    .url("wss://dictation-service.example/transcribe")
                    .header(PROTOCOL_HEADER, PROTOCOL_VERSION)
                    .header(APP_VERSION_HEADER, Long.toString(appVersion))
                    .header(PLATFORM_HEADER, PLATFORM)
                    .header("Ixvelia-Installation-Id", installationId)
                    .header("Ixvelia-Install-Channel", MainActivity.installChannel())
                    .build();
            long websocketStarted = SystemClock.elapsedRealtime();
            long cloudChoiceMs = websocketStarted - dialogOpened;
            Log.i("Ixvelia", "timing source=" + source
                    + " stage=websocket_start cloud_choice_ms=" + cloudChoiceMs
                    + " total_ms=" + (websocketStarted - attemptStarted));
            // The caller receives the socket at once, so it can cancel it before any result
            // arrives.
            socketListener.accept(http.newWebSocket(request, new WebSocketListener() {
                private boolean received;
                private long opened;
                private String socketKey;
                private String sendFailure;
                private String peerClose;

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    opened = SystemClock.elapsedRealtime();
                    // The handshake key is used only as an id to correlate log lines for this
                    // connection.
                    socketKey = response.request().header("Sec-WebSocket-Key");
                    Log.i("Ixvelia", "timing source=" + source
                            + " ws_key=" + socketKey
                            + " stage=open open_ms=" + (opened - websocketStarted)
                            + " prepare_ms=" + prepareMs
                            + " pcm_to_main_ms=" + dialogDispatchMs
                            + " cloud_choice_ms=" + cloudChoiceMs
                            + " pcm_bytes=" + audio.size());
                    long enqueueStarted = SystemClock.elapsedRealtime();
                    // The dictionary is sent as a text message and then the audio as a binary
                    // message. Because of the &&, the audio is not queued if the dictionary was
                    // refused. OkHttp's send returns false when the socket is closing or its
                    // outgoing queue is full.
                    boolean accepted = webSocket.send(dictionary) && webSocket.send(audio);
                    Log.i("Ixvelia", "timing source=" + source
                            + " ws_key=" + socketKey
                            + " stage=enqueue enqueue_ms="
                            + (SystemClock.elapsedRealtime() - enqueueStarted)
                            + " accepted=" + accepted);
                    if (!accepted) {
                        sendFailure = "Сокет не принял запись к отправке. Возможны закрытие соединения или предел размера сообщения.";
                        // Closes normally. onClosed then reports sendFailure, and success is false
                        // because sendFailure is set.
                        webSocket.close(1000, null);
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    long result = SystemClock.elapsedRealtime();
                    Log.i("Ixvelia", "timing source=" + source
                            + " ws_key=" + socketKey
                            + " stage=result open_to_result_ms=" + (result - opened)
                            + " total_ms=" + (result - attemptStarted));
                    // Set on the socket thread so that onClosed can tell whether a result arrived
                    // before a normal close.
                    received = true;
                    String text = bytes.utf8();
                    main.post(() -> {
                        long callbackStarted = SystemClock.elapsedRealtime();
                        Log.i("Ixvelia", "timing source=" + source
                                + " ws_key=" + socketKey
                                + " stage=main_callback result_to_main_ms="
                                + (callbackStarted - result)
                                + " total_ms=" + (callbackStarted - attemptStarted));
                        if (!text.isEmpty()) {
                            JSONArray history = MainActivity.readHistory(preferences);
                            // Caps the history at 100 entries. When it is full, the oldest entry
                            // is dropped before the new one is appended.
                            if (history.length() == 100) {
                                history.remove(0);
                            }
                            history.put(text);
                            preferences.edit().putString("history", history.toString()).apply();
                        }
                        textListener.accept(text);
                    });
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Records the peer's close code and reason, then answers with the same code to
                    // complete the close handshake.
                    peerClose = "Сервер закрыл соединение (код " + code + ")"
                            + (reason.isEmpty() ? "." : ": " + reason);
                    webSocket.close(code, null);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.i("Ixvelia", "timing source=" + source
                            + " ws_key=" + socketKey
                            + " stage=closed code=" + code
                            + " received=" + received
                            + " total_ms=" + (SystemClock.elapsedRealtime() - attemptStarted));
                    // A normal close after a result is reported as no recognized speech. For
                    // example, a close with code 1011 and reason x gives the no-result line with
                    // "(код 1011): x". A send failure is listed first.
                    String details = (sendFailure == null ? "" : sendFailure + "\n")
                            + (code == 1000 && received
                            ? "Речь не распознана."
                            : "Соединение завершено без результата (код " + code + ")"
                            + (reason.isEmpty() ? "." : ": " + reason));
                    // Appends the peer's close text only when it is not already included.
                    if (peerClose != null && !details.contains(peerClose)) {
                        details += "\n" + peerClose;
                    }
                    String message = details;
                    // Success requires a normal close and no send failure. This service's complete
                    // ignores the flag and decides by received.
                    main.post(() -> completionListener.accept(
                            code == 1000 && sendFailure == null, message));
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable exception, Response response) {
                    long failed = SystemClock.elapsedRealtime();
                    Log.i("Ixvelia", "timing source=" + source
                            + " ws_key=" + socketKey
                            + " stage=failed websocket_ms=" + (failed - websocketStarted)
                            + " total_ms=" + (failed - attemptStarted));
                    String body = "Не удалось получить текст.\n"
                            + exception.getClass().getSimpleName() + ": " + exception.getMessage();
                    if (response != null) {
                        body += "\nHTTP " + response.code() + ".";
                    }
                    if (sendFailure != null) {
                        body += "\n" + sendFailure;
                    }
                    if (peerClose != null) {
                        body += "\n" + peerClose;
                    }
                    Log.w("Ixvelia", body, exception);
                    // A 403 that carries the update-required error header replaces the detailed
                    // text with UPDATE_REQUIRED.
                    String message = response != null && response.code() == 403
                            && "update-required".equals(response.header("Ixvelia-Error"))
                            ? UPDATE_REQUIRED
                            : body;
                    main.post(() -> completionListener.accept(false, message));
                }
            }));
        }, () -> {
            long cancelled = SystemClock.elapsedRealtime();
            Log.i("Ixvelia", "timing source=" + source
                    + " stage=cloud_canceled cloud_choice_ms="
                    + (cancelled - dialogOpened)
                    + " total_ms=" + (cancelled - attemptStarted));
            // Runs when the user declines in the consent dialog. Nothing has been sent at that
            // point.
            completionListener.accept(false,
                    "Облачная обработка отменена. Аудио и словарь не отправлены.");
        });
    }

    /**
     * This notice has no actions and lets touches pass through. It closes after the
     * accessibility-recommended timeout, based on 6 s.
     */
    private void showCopiedNotice() {
        showNotice("Текст скопирован\nВставьте в нужное поле", null);
        setBubble(BubbleState.READY);
        AccessibilityManager manager = getSystemService(AccessibilityManager.class);
        main.postDelayed(dismissNotice, manager.getRecommendedTimeoutMillis(6_000,
                AccessibilityManager.FLAG_CONTENT_TEXT));
    }

    /**
     * Stays open until the user retries, leaves the take for later, or the take is deleted.
     */
    private void showRecoveryNotice(Recording selected) {
        showNotice(selected.status + "\n\nАудиозапись сохранена на телефоне.", selected);
        setBubble(BubbleState.ERROR);
    }

    /**
     * Replaces any current notice. The action row shows only when there is a take. Without a take
     * the window is not touchable, so touches reach the app below. The width is 248 or 280 dp,
     * capped at the screen width minus 16 dp.
     */
    private void showNotice(String text, Recording selected) {
        main.removeCallbacks(dismissNotice);
        dismissNotice.run();
        notice = LayoutInflater.from(this).inflate(R.layout.dictation_notice, null);
        noticeRecording = selected;
        TextView message = notice.findViewById(R.id.notice_text);
        message.setText(text);
        notice.findViewById(R.id.notice_actions).setVisibility(
                selected == null ? View.GONE : View.VISIBLE);
        notice.findViewById(R.id.notice_retry).setOnClickListener(view -> retry(selected));
        notice.findViewById(R.id.notice_later).setOnClickListener(view -> leaveRecordingForLater());
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor(R.color.paper));
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), getColor(R.color.rule));
        notice.setBackground(background);
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                Math.min(dp(selected == null ? 248 : 280),
                        windows.getCurrentWindowMetrics().getBounds().width() - dp(16)),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                (selected == null ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0)
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        windows.addView(notice, layout);
        positionNotice();
        if (ValueAnimator.areAnimatorsEnabled()) {
            notice.setAlpha(0f);
            notice.animate().alpha(1f).setDuration(180).start();
        }
    }

    /**
     * Only the notice closes. The take stays in the list and in storage for a later retry.
     */
    void leaveRecordingForLater() {
        dismissNotice.run();
        setBubble(BubbleState.READY);
    }

    /**
     * Measures the notice to learn its height. The right edge of the notice lines up with the
     * bubble's right edge and stays within 8 dp of the screen edges. For example, with density 1,
     * a screen 1080 wide, a notice 280 wide and bubble x 1000, x = max(8, min(768, 792)) = 768.
     * The notice sits 8 dp above the bubble, or 56 dp below its top when that would leave less
     * than 8 dp.
     */
    private void positionNotice() {
        if (notice == null) {
            return;
        }
        WindowManager.LayoutParams bubbleLayout =
                (WindowManager.LayoutParams) bubble.getLayoutParams();
        WindowManager.LayoutParams noticeLayout =
                (WindowManager.LayoutParams) notice.getLayoutParams();
        notice.measure(
                View.MeasureSpec.makeMeasureSpec(noticeLayout.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = windows.getCurrentWindowMetrics().getBounds().width();
        noticeLayout.x = Math.max(dp(8), Math.min(
                bubbleLayout.x + dp(48) - noticeLayout.width,
                width - noticeLayout.width - dp(8)));
        int above = bubbleLayout.y - notice.getMeasuredHeight() - dp(8);
        noticeLayout.y = above >= dp(8) ? above : bubbleLayout.y + dp(56);
        windows.updateViewLayout(notice, noticeLayout);
    }

    /**
     * Shows a toast and sets ERROR or READY, unless the service is already destroyed.
     */
    private void finish(String message, boolean error) {
        if (destroyed) {
            return;
        }
        setBubble(error ? BubbleState.ERROR : BubbleState.READY);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Window changes include the keyboard appearing or hiding, so visibility is checked again.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            updateBubbleVisibility();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // destroyed is set before the cleanup below so that posted callbacks return early. Sockets
        // are cancelled, OkHttp's executor is shut down and the overlay windows are removed.
        if (connected == this) {
            connected = null;
        }
        destroyed = true;
        if (cloudDialog != null) {
            cloudDialog.dismiss();
        }
        recording = false;
        for (Recording selected : recoveries) {
            if (selected.socket != null) {
                selected.socket.cancel();
            }
        }
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
        main.removeCallbacks(dismissNotice);
        dismissNotice.run();
        if (bubble != null) {
            windows.removeView(bubble);
        }
        super.onDestroy();
    }

    /**
     * Draws everything in a 48-unit square scaled to the view size: a filled disc with the emblem,
     * a state ring and a corner badge.
     */
    private final class BubbleButton extends Button {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * mutate gives this tint its own drawable state, separate from other users of the same
         * resource.
         */
        private final Drawable emblem = getDrawable(R.drawable.ixvelia_icon).mutate();
        /**
         * Drives phase from 0 to 1 repeatedly, used for the recording pulse and the waiting
         * spinner.
         */
        private final ValueAnimator motion = ValueAnimator.ofFloat(0f, 1f);
        private BubbleState state = BubbleState.READY;
        private float phase;

        BubbleButton() {
            super(DictationService.this);
            setBackground(null);
            setStateListAnimator(null);
            setPadding(0, 0, 0, 0);
            emblem.setBounds(6, 13, 42, 33);
            emblem.setTint(0xFFFFFCF6);
            motion.setInterpolator(new LinearInterpolator());
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
        }

        /**
         * Restarts from phase 0. It animates only while recording or waiting, while the view is
         * shown and while system animations are on: a 1.6 s cycle when recording and 1.2 s when
         * waiting.
         */
        private void updateMotion() {
            motion.cancel();
            phase = 0f;
            boolean active = (state == BubbleState.RECORDING || state == BubbleState.WAITING)
                    && isShown()
                    && ValueAnimator.areAnimatorsEnabled();
            if (active) {
                motion.setDuration(state == BubbleState.RECORDING ? 1_600 : 1_200);
                motion.start();
            }
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                updateMotion();
            } else {
                motion.cancel();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            motion.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // After this scale, the 48-unit coordinates below fill the view at any size.
            canvas.scale(getWidth() / 48f, getHeight() / 48f);
            if (isPressed()) {
                // Slightly shrink the button while it is held down.
                canvas.scale(0.94f, 0.94f, 24, 24);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF8D1233);
            canvas.drawCircle(24, 24, 21, paint);
            emblem.draw(canvas);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(0.75f);
            paint.setColor(0xFF8D1233);
            canvas.drawCircle(24, 24, 21, paint);

            if (state == BubbleState.RECORDING) {
                paint.setStrokeWidth(1.5f);
                paint.setColor(0xFFE94318);
                // Pulses the ring's alpha between 90 at phase 0 and 240 at phase 0.5. When
                // animations are off, it uses a fixed 180.
                int alpha = ValueAnimator.areAnimatorsEnabled()
                        ? (int) (90 + 150
                        * (0.5 - Math.cos(phase * Math.PI * 2) * 0.5))
                        : 180;
                paint.setAlpha(alpha);
                canvas.drawCircle(24, 24, 23, paint);
            } else if (state == BubbleState.WAITING) {
                paint.setStrokeWidth(2);
                paint.setColor(0xFF8D1233);
                // The 100-degree arc starts at the top (-90 degrees) at phase 0 and turns
                // clockwise once per cycle.
                float start = phase * 360 - 90;
                canvas.drawArc(1, 1, 47, 47, start, 100, false, paint);
            }

            // The corner badge shows an exclamation mark for an error, three dots while waiting
            // and a stop square while recording.
            if (state != BubbleState.READY) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(state == BubbleState.ERROR ? 0xFFFFDA8A : 0xFFFFFCF6);
                canvas.drawCircle(37, 37, 7.5f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(0xFF8D1233);
                canvas.drawCircle(37, 37, 7.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                switch (state) {
                    case ERROR:
                        paint.setStrokeWidth(2);
                        canvas.drawLine(37, 33, 37, 37, paint);
                        canvas.drawCircle(37, 40.5f, 1, paint);
                        break;
                    case WAITING:
                        canvas.drawCircle(33.5f, 37, 1, paint);
                        canvas.drawCircle(37, 37, 1, paint);
                        canvas.drawCircle(40.5f, 37, 1, paint);
                        break;
                    case RECORDING:
                        canvas.drawRoundRect(33.5f, 33.5f, 40.5f, 40.5f, 1, 1, paint);
                        break;
                    case READY:
                    default:
                        break;
                }
            }
            canvas.restore();
        }
    }
}
