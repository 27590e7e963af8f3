/*
 * Exercises the main screen under Robolectric against the preference file the service shares: page
 * switching, the accessibility and microphone shortcuts, the dictionary, history order and
 * copying, statistics formatting, the saved-recording list and the update link. Most tests seed
 * preferences before launch, so onCreate and the first refresh read them. The saved-recording test
 * also connects the real service through Host, to show that retry and delete go through it once it
 * is running and that its notice and consent dialog follow.
 */
package app.ixvelia;

import static app.ixvelia.Host.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Set only by the saved-recording test, so tearDown destroys the service only when it exists.
     */
    private DictationService service;

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    private void launch() {
        // setup runs create, start and resume, so refresh has already filled the screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setupOpensAccessibilitySettingsAndAsksForTheMicrophone() {
        launch();
        activity.findViewById(R.id.accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.microphone).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void dictionaryIsSavedAsThePreference() {
        preferences().edit().putString("dictionary", "Казань").commit();
        launch();
        activity.findViewById(R.id.nav_dictionary).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dictionary_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_page).getVisibility());
        EditText dictionary = activity.findViewById(R.id.dictionary);
        assertEquals("Казань", dictionary.getText().toString());

        dictionary.setText("Казань Реплика");
        activity.findViewById(R.id.save).performClick();
        assertEquals("Казань Реплика", preferences().getString("dictionary", null));
    }

    @Test
    public void historyShowsNewestFirstAndCopiesOnTap() {
        launch();
        activity.findViewById(R.id.nav_history).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());

        preferences().edit().putString("history", "[\"первый\",\"второй\"]").commit();
        // After the commit, a second tap on the page button refreshes the lists without
        // relaunching the activity.
        activity.findViewById(R.id.nav_history).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.history_empty).getVisibility());
        assertEquals("Текстов в истории: 2", text(R.id.history_count));
        ViewGroup list = activity.findViewById(R.id.history_list);
        // The newest entry, stored last, is shown on top.
        assertEquals("второй", ((TextView) list.getChildAt(0)).getText().toString());
        // Row 1 is the older entry, so its tap must copy that text.
        list.getChildAt(1).performClick();
        assertEquals("первый", activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void statisticsShowTextsMinutesAndAverageWait() {
        // 90 s of audio gives 1.5 minutes, and 6,000 ms over 4 texts gives 1.5 s on average.
        preferences().edit().putLong("count", 4).putLong("audioBytes", 32_000 * 90)
                .putLong("waitMillis", 6_000).commit();
        launch();
        assertEquals("Текстов получено: 4", text(R.id.stat_count));
        assertEquals("Минут записано: 1.5", text(R.id.stat_minutes));
        assertEquals("Среднее ожидание: 1.5 с", text(R.id.stat_wait));
    }

    @Test
    public void savedRecordingsRetryThroughTheServiceAndDelete() throws Exception {
        for (String id : new String[] {"recovery.older", "recovery.newer"}) {
            DictationService.Recording saved =
                    new DictationService.Recording(RuntimeEnvironment.getApplication(), id);
            saved.stoppedAt = id.endsWith("older") ? 1_000 : 2_000;
            saved.save().commit();
            // One second of audio, with every second byte set so the samples are not all zero.
            byte[] speech = new byte[32_000];
            for (int index = 1; index < speech.length; index += 2) {
                speech[index] = (byte) (index % 40);
            }
            Files.write(saved.audioFile.toPath(), speech);
        }
        launch();
        activity.findViewById(R.id.nav_settings).performClick();
        ViewGroup list = activity.findViewById(R.id.recovery_list);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.recovery_empty).getVisibility());
        // Row 0 is the older entry, because saved recordings come back oldest first.
        assertEquals("Аудиозапись сохранена",
                ((TextView) list.getChildAt(0).findViewById(R.id.recovery_status)).getText().toString());
        assertFalse(((TextView) list.getChildAt(0).findViewById(R.id.recovery_date)).getText().toString().isEmpty());

        // No service is connected yet, so the tap only shows the toast.
        list.getChildAt(0).findViewById(R.id.recovery_retry).performClick();
        assertEquals("Включите службу «Реплика» в настройках специальных возможностей",
                ShadowToast.getTextOfLatestToast());

        // The stand-in is down: the retry fails and the service shows its notice for the entry,
        // which Delete then closes.
        service = Host.connect();
        list.getChildAt(0).findViewById(R.id.recovery_retry).performClick();
        // Consent is given, so the retry reaches the failed upload and its notice.
        Host.consent().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.notice(service) != null);
        list.getChildAt(0).findViewById(R.id.recovery_delete).performClick();
        assertNull(Host.notice(service));
        assertEquals(1, list.getChildCount());
        // Only the other entry's audio file is left.
        assertEquals(1, activity.getFilesDir().list().length);

        // try-with-resources closes this server before the final check.
        try (TranscriptionServer server = new TranscriptionServer().start()) {
            list.getChildAt(0).findViewById(R.id.recovery_retry).performClick();
            AlertDialog consent = Host.consent();
            // Deleted while its consent dialog is open: the dialog closes, nothing is sent and
            // the bubble is free for the next dictation.
            list.getChildAt(0).findViewById(R.id.recovery_delete).performClick();
            // The delete closes the consent dialog, which counts as a refusal, and no audio
            // reaches the server.
            assertFalse(consent.isShowing());
            assertTrue(Host.bubble(service).isEnabled());
            assertEquals(0, server.audio.size());
        }
        // Both entries are gone, so the empty label is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recovery_empty).getVisibility());
    }

    @Test
    public void updateOpensTheSiteForThisBuildAndShowsTheVersion() {
        launch();
        activity.findViewById(R.id.nav_settings).performClick();
        // The test build is the site flavor, so the website hint and address apply.
        assertEquals(activity.getString(R.string.update_site_hint), text(R.id.update_status));
        assertEquals("Версия 1.27-beta", text(R.id.version));
        activity.findViewById(R.id.update).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://ixvelia.app/", update.getDataString());
    }
}
