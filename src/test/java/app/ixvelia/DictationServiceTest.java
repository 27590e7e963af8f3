/*
 * Drives the dictation accessibility service end to end under Robolectric. Host starts the
 * service, opens or closes a text field, feeds a synthetic microphone and taps the bubble, while
 * TranscriptionServer answers uploads locally. Each test then checks what reached the field,
 * clipboard, notice window, preferences, history and saved-recording store. setUp starts the
 * server, clears the shared list of committed text, grants the microphone and plays a tone, so
 * every test begins with audible speech. tearDown destroys whichever service a test connected, so
 * the next test connects afresh.
 */
package app.ixvelia;

import static app.ixvelia.Host.bubble;
import static app.ixvelia.Host.consent;
import static app.ixvelia.Host.dictate;
import static app.ixvelia.Host.notice;
import static app.ixvelia.Host.noticeView;
import static app.ixvelia.Host.preferences;
import static app.ixvelia.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictationServiceTest {
    /**
     * Not final, because failedSendOffersRetry replaces it with a new server; tearDown closes
     * whichever one is current.
     */
    private TranscriptionServer server = new TranscriptionServer();
    private DictationService service;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The committed list is static, so text from an earlier test would otherwise satisfy the
        // waits below.
        ShadowFieldConnection.committed.clear();
        Host.allowMicrophone(true);
        // An amplitude of 4,000 counts as speech. The silence test overrides it with 0.
        Host.speak(4_000);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before connecting.
        if (service != null) {
            service.onDestroy();
        }
        server.close();
    }

    private DictationService connectWithField() {
        service = Host.connect();
        Host.openField(service);
        return service;
    }

    @Test
    public void dictatesIntoTheOpenField() {
        // commit rather than apply, so the dictionary is on disk before the service reads it for
        // the upload.
        preferences().edit().putString("dictionary", "Реплика Казань").commit();
        connectWithField();
        dictate(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowFieldConnection.committed.isEmpty());

        String text = ShadowFieldConnection.committed.get(0);
        // The reply starts with a fixed prefix and ends with the dictionary the server received,
        // which proves the preference reached the request.
        assertTrue(text, text.startsWith("Речь ") && text.endsWith("словарь: Реплика Казань"));
        assertEquals("Текст передан редактору", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Реплика Казань"), server.dictionaries);
        RecordedRequest request = server.requests.get(0);
        // Version 28 and the site channel describe the test build. The installation id must equal
        // the one the service stored.
        assertEquals("28", request.getHeader("Ixvelia-App-Version"));
        assertEquals("site", request.getHeader("Ixvelia-Install-Channel"));
        assertEquals("android", request.getHeader("Ixvelia-Platform"));
        assertEquals(preferences().getString("installation_id", null),
                request.getHeader("Ixvelia-Installation-Id"));
        // The audioBytes counter grows by exactly the bytes uploaded.
        assertEquals(server.audio.get(0).size(), preferences().getLong("audioBytes", 0));
        assertEquals(text, MainActivity.readHistory(preferences()).optString(0));
        assertEquals(1, preferences().getLong("count", 0));
        assertTrue(preferences().getLong("waitMillis", 0) > 0);
        // After a text is received, no recovery entry or audio file is kept.
        assertTrue(DictationService.savedRecordings(service).isEmpty());
        assertEquals(0, service.getFilesDir().list().length);
    }

    @Test
    public void copiesWhenTheFieldClosedBeforeTheText() {
        connectWithField();
        AlertDialog dialog = dictate(service);
        // The field closes while the consent dialog is still open, so the text has nowhere to go
        // and must fall back to the clipboard.
        Host.closeField(service);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notice(service) != null);

        assertTrue(notice(service).startsWith("Текст скопирован"));
        ClipboardManager clipboard = service.getSystemService(ClipboardManager.class);
        assertEquals(MainActivity.readHistory(preferences()).optString(0),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowFieldConnection.committed.isEmpty());
        // Advances the main looper's clock by 7 seconds. By then the notice has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(notice(service));
    }

    @Test
    public void failedSendOffersRetry() throws Exception {
        // The server is closed before dictating, so the upload fails and the recording is kept for
        // retry.
        server.close();
        connectWithField();
        dictate(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notice(service) != null);
        assertTrue(notice(service).startsWith("Не удалось получить текст."));
        assertEquals("Реплика. Ошибка. Начать новую диктовку", bubble(service).getContentDescription());

        // A fresh server lets the retry succeed. The retry asks for consent again before sending.
        server = new TranscriptionServer().start();
        noticeView(service, R.id.notice_retry).performClick();
        consent().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowFieldConnection.committed.isEmpty());
        assertEquals(1, server.audio.size());
        // A successful retry removes the saved entry.
        assertTrue(DictationService.savedRecordings(service).isEmpty());
    }

    @Test
    public void silenceIsNoSpeechAndLaterKeepsTheEntry() {
        // Amplitude 0 produces silence: the server replies with no text, and the notice says so.
        Host.speak(0);
        connectWithField();
        dictate(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notice(service) != null);
        assertTrue(notice(service).startsWith("Речь не распознана."));

        // Later closes the notice but keeps the entry, with its status and audio, and adds nothing
        // to history.
        noticeView(service, R.id.notice_later).performClick();
        assertNull(notice(service));
        List<DictationService.Recording> saved = DictationService.savedRecordings(service);
        assertTrue(saved.get(0).status.startsWith("Речь не распознана."));
        assertTrue(saved.get(0).audioFile.exists());
        assertEquals(0, MainActivity.readHistory(preferences()).length());
    }

    @Test
    public void refusedConsentSendsNothing() {
        connectWithField();
        // Refusing consent uploads nothing and keeps exactly one saved entry.
        dictate(service).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> notice(service) != null);

        assertTrue(notice(service).startsWith("Облачная обработка отменена."));
        assertTrue(server.requests.isEmpty());
        assertEquals(1, DictationService.savedRecordings(service).size());
    }

    @Test
    public void outdatedAppIsToldToUpdate() {
        // 29 is above this build's version 28, so the server refuses the request and no audio body
        // is accepted.
        server.minimumVersion = 29;
        connectWithField();
        dictate(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> notice(service) != null);

        assertTrue(notice(service).startsWith(DictationService.UPDATE_REQUIRED));
        assertTrue(server.audio.isEmpty());
    }

    @Test
    public void guardsAgainstNoFieldNoMicrophoneAndEmptyRecording() {
        // No field is opened yet, so the first tap must only show a toast.
        service = Host.connect();
        bubble(service).performClick();
        assertEquals("Сначала откройте поле ввода", ShadowToast.getTextOfLatestToast());

        Host.openField(service);
        Host.allowMicrophone(false);
        bubble(service).performClick();
        assertEquals("Разрешите микрофон в приложении «Реплика»", ShadowToast.getTextOfLatestToast());

        Host.allowMicrophone(true);
        // Every read returns zero samples after 20 ms, so the recording stays empty without the
        // loop spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] frame, int offset, int size, boolean blocking) {
                Host.sleep(20);
                return 0;
            }
        });
        // Starts recording, waits 100 ms and stops. Nothing is saved, and no consent dialog is
        // opened.
        bubble(service).performClick();
        Host.sleep(100);
        bubble(service).performClick();
        waitFor(() -> "Запись пуста".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DictationService.savedRecordings(service).isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oneSendAtATimeAndNeverTwiceForReceivedText() throws Exception {
        DictationService.Recording received = new DictationService.Recording(
                RuntimeEnvironment.getApplication(), "recovery.received");
        // Marks the entry as already answered by the server, so retrying it must not send it
        // again.
        received.received = true;
        received.save().commit();
        // 3,200 bytes is 0.1 s at the 32,000 bytes per second used for the statistics.
        Files.write(received.audioFile.toPath(), new byte[3_200]);
        connectWithField();
        service.retry(service.recovery("recovery.received"));
        // The bubble stays idle, which shows the retry of a received entry did nothing.
        assertEquals("Реплика. Начать диктовку", bubble(service).getContentDescription());

        AlertDialog waiting = dictate(service);
        // A tap while waiting for consent must not start anything new.
        bubble(service).performClick();
        // The new recording, after the received one (stopped at 0): it is waiting already.
        service.retry(service.recovery(DictationService.savedRecordings(service).get(1).id));
        Host.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Реплика. Ожидание распознавания", bubble(service).getContentDescription());
        // Still the same dialog, so neither the tap nor the second retry opened another consent.
        assertEquals(waiting, ShadowDialog.getLatestDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bubbleShowsWhileNeededAndItsNoticeFollowsTheDrag() {
        connectWithField();
        View bubble = bubble(service);
        // Robolectric reports no keyboard, so an open field alone leaves the bubble hidden.
        assertEquals(View.GONE, bubble.getVisibility());
        // Collects one rendering per state: hidden idle, recording, waiting and error. Every pair
        // must differ.
        List<Bitmap> states = new ArrayList<>(List.of(drawn(bubble)));
        bubble.performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Реплика. Идёт запись. Остановить", bubble.getContentDescription());
        states.add(drawn(bubble));
        // Five reads of about 20 ms each give roughly a tenth of a second of tone.
        waitFor(() -> Host.heard.get() >= 5);
        bubble.performClick();
        AlertDialog dialog = consent();
        assertEquals("Реплика. Ожидание распознавания", bubble.getContentDescription());
        states.add(drawn(bubble));
        // Refusing here leads to the error state and its notice, the last state drawn.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> notice(service) != null);
        states.add(drawn(bubble));
        // Four states give six pairs to compare.
        for (int first = 0; first < states.size(); first++) {
            for (int second = first + 1; second < states.size(); second++) {
                assertFalse(states.get(first).sameAs(states.get(second)));
            }
        }

        WindowManager.LayoutParams bubbleAt = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // Index 1 is the notice, which Host lists after the bubble.
        View notice = Host.windows(service).get(1);
        WindowManager.LayoutParams noticeAt = (WindowManager.LayoutParams) notice.getLayoutParams();
        int x = bubbleAt.x;
        int y = bubbleAt.y;
        int noticeY = noticeAt.y;
        long now = SystemClock.uptimeMillis();
        // A drag from (100, 100) to (60, 200): dx is -40 and dy is +100, both applied to the
        // bubble's window position.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 200, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 200, 0));
        assertEquals(x - 40, bubbleAt.x);
        assertEquals(y + 100, bubbleAt.y);
        // The notice moves with the bubble and stays 8 px above it.
        assertEquals(noticeY + 100, noticeAt.y);
        assertEquals(bubbleAt.y - notice.getMeasuredHeight() - 8, noticeAt.y);
        // A drag is no tap: the error state and its notice stay.
        assertEquals("Реплика. Ошибка. Начать новую диктовку", bubble.getContentDescription());

        // Later clears the error. The bubble returns to idle and hides again, because no keyboard
        // is reported.
        noticeView(service, R.id.notice_later).performClick();
        assertEquals("Реплика. Начать диктовку", bubble.getContentDescription());
        assertEquals(View.GONE, bubble.getVisibility());
    }

    private static Bitmap drawn(View bubble) {
        // Every capture is measured and laid out at the same 48 by 48 px, so sameAs compares like
        // with like.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        bubble.layout(0, 0, 48, 48);
        Bitmap picture = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(picture));
        return picture;
    }

    @Test
    public void savedEntriesComeBackOnConnectOldestFirst() {
        // Written newest first, so the oldest-first order checked below must come from stoppedAt,
        // not from insertion order.
        for (String id : new String[] {"recovery.newer", "recovery.older"}) {
            DictationService.Recording saved =
                    new DictationService.Recording(RuntimeEnvironment.getApplication(), id);
            saved.stoppedAt = id.endsWith("newer") ? 2_000 : 1_000;
            saved.save().commit();
        }
        connectWithField();

        // Both entries stored before connecting are known to the service after it connects.
        assertNotNull(service.recovery("recovery.older"));
        assertNotNull(service.recovery("recovery.newer"));
        List<DictationService.Recording> saved = DictationService.savedRecordings(service);
        assertEquals("recovery.older", saved.get(0).id);
        assertEquals("recovery.newer", saved.get(1).id);
    }

    @Test
    public void historyKeepsTheNewestHundred() {
        JSONArray full = new JSONArray();
        // Fills history to 100 entries. The next text must push out the oldest one, text 0.
        for (int index = 0; index < 100; index++) {
            full.put("текст " + index);
        }
        preferences().edit().putString("history", full.toString()).commit();
        connectWithField();
        dictate(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ShadowFieldConnection.committed.isEmpty());

        JSONArray history = MainActivity.readHistory(preferences());
        assertEquals(100, history.length());
        // The oldest entry left is now text 1, and the new text sits at the end, index 99.
        assertEquals("текст 1", history.optString(0));
        assertEquals(ShadowFieldConnection.committed.get(0), history.optString(99));
    }
}
