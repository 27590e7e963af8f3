/*
 * Runs the app's own screen: four pages chosen from a button row, showing statistics, dictation
 * history, a user dictionary, saved recordings and update details, all read from the preference
 * file that DictationService writes. onCreate wires the buttons once. refresh rebuilds every count
 * and list from the preferences on each resume and each page switch, so anything the service
 * stored while the screen was away appears on return. Saved recordings are retried or deleted
 * through the connected service when there is one, so its state and notice stay in step. The
 * static helpers take a Context, so they also work where no activity window exists.
 */
package app.ixvelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public final class MainActivity extends Activity {
    /**
     * Flavor name of the store build. When installChannel returns it, the update hint and button
     * lead to the app's store listing instead of the website.
     */
    private static final String RUSTORE = "rustore";

    /**
     * Set in onCreate, before any click listener or refresh can read it.
     */
    private SharedPreferences preferences;

    /**
     * Puts the text on the clipboard as a plain-text clip with a fixed label. History rows use it
     * here.
     */
    static void copyText(Context context, String text) {
        context.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Реплика", text));
    }

    /**
     * Asks before any audio leaves the phone. Exactly one of the two runs, once: "yes" runs
     * accepted, while "no", back and a tap outside all end in the dismiss listener.
     */
    static Dialog confirmCloudProcessing(Context context, Runnable accepted, Runnable cancelled) {
        // A one-element array, so the lambdas can change it. The dialog is dismissed after the
        // positive click too, so without this flag cancelled would run right after accepted.
        boolean[] answered = {false};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.cloud_processing)
                .setPositiveButton("Отправить", (view, which) -> {
                    answered[0] = true;
                    accepted.run();
                })
                .setNegativeButton("Не отправлять", null)
                .setOnDismissListener(view -> {
                    if (!answered[0]) {
                        answered[0] = true;
                        cancelled.run();
                    }
                })
                .create();
        // The service has no activity window, so the dialog goes over the app being dictated into.
        if (!(context instanceof Activity)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        }
        dialog.show();
        // Returned already shown, so a caller can close it. A dismiss from code also counts as a
        // refusal and runs cancelled, unless yes was pressed first.
        return dialog;
    }

    /**
     * The Gradle product flavor this build was made from. The test build reports site, as the
     * request-header check shows.
     */
    static String installChannel() {
        return BuildConfig.FLAVOR;
    }

    /**
     * History is a JSON array of strings under the key history, and a missing key reads as an
     * empty array. Malformed JSON is rethrown unchecked, so callers need no try block.
     */
    static JSONArray readHistory(SharedPreferences preferences) {
        try {
            return new JSONArray(preferences.getString("history", "[]"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        // The service's preference file: history, counters, dictionary and saved recordings.
        preferences = getSharedPreferences(DictationService.STORE, MODE_PRIVATE);
        // Pages and buttons are paired by index, so the two arrays must keep the same order and
        // length.
        int[] pages = {R.id.home_page, R.id.history_page, R.id.dictionary_page, R.id.settings_page};
        int[] buttons = {R.id.nav_home, R.id.nav_history, R.id.nav_dictionary, R.id.nav_settings};
        for (int index = 0; index < buttons.length; index++) {
            // Copied into a local, so each lambda captures its own button's page rather than the
            // changing loop index.
            int page = pages[index];
            findViewById(buttons[index]).setOnClickListener(view -> {
                for (int other : pages) {
                    findViewById(other).setVisibility(other == page ? View.VISIBLE : View.GONE);
                }
                // Refreshed on every switch, so the page that opens shows data the service may
                // have written since the last resume.
                refresh();
            });
        }

        findViewById(R.id.accessibility).setOnClickListener(view ->
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        // The activity does not read the result back. The service checks the permission itself
        // when the bubble is tapped.
        findViewById(R.id.microphone).setOnClickListener(view ->
                requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, 1));

        EditText dictionary = findViewById(R.id.dictionary);
        // Loaded only here and not in refresh, so unsaved typing survives page switches and
        // resumes. The text is stored only when Save is pressed.
        dictionary.setText(preferences.getString("dictionary", ""));
        findViewById(R.id.save).setOnClickListener(view -> {
            preferences.edit().putString("dictionary", dictionary.getText().toString()).apply();
            Toast.makeText(this, "Словарь сохранён", Toast.LENGTH_SHORT).show();
        });

        // Decided once per build, from the flavor.
        boolean rustore = RUSTORE.equals(installChannel());
        TextView updateStatus = findViewById(R.id.update_status);
        updateStatus.setText(rustore ? R.string.update_rustore_hint : R.string.update_site_hint);
        findViewById(R.id.update).setOnClickListener(view -> startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse(rustore
                ? "https://www.rustore.ru/catalog/app/" + BuildConfig.APPLICATION_ID
                : "https://ixvelia.app/"))));
        TextView version = findViewById(R.id.version);
        version.setText("Версия " + BuildConfig.VERSION_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        long count = preferences.getLong("count", 0);
        TextView statCount = findViewById(R.id.stat_count);
        statCount.setText("Текстов получено: " + count);
        // 16 kHz of 2-byte samples: 32,000 bytes a second.
        TextView statMinutes = findViewById(R.id.stat_minutes);
        // Locale.ROOT keeps the decimal point a dot on every device. For example, 2,880,000 bytes
        // / 32,000 = 90 s, and 90 s / 60 gives 1.5 minutes.
        statMinutes.setText(String.format(Locale.ROOT, "Минут записано: %.1f",
                preferences.getLong("audioBytes", 0) / 32_000.0 / 60));
        TextView statWait = findViewById(R.id.stat_wait);
        // With no texts, the average would divide by zero, so a dash is shown instead. For
        // example, 6,000 ms / 1000 / 4 texts gives 1.5 s.
        statWait.setText(count == 0 ? "Среднее ожидание: —" : String.format(Locale.ROOT,
                "Среднее ожидание: %.1f с", preferences.getLong("waitMillis", 0) / 1000.0 / count));

        JSONArray history = readHistory(preferences);
        TextView historyCount = findViewById(R.id.history_count);
        historyCount.setText("Текстов в истории: " + history.length());
        findViewById(R.id.history_empty).setVisibility(
                history.length() == 0 ? View.VISIBLE : View.GONE);
        ViewGroup historyList = findViewById(R.id.history_list);
        // Both lists are cleared before being rebuilt, so repeated refreshes do not stack
        // duplicate rows.
        historyList.removeAllViews();
        // History is stored oldest first; the newest is shown on top.
        for (int index = history.length() - 1; index >= 0; index--) {
            // optString returns the entry as text, and an empty string if the index has no value.
            String text = history.optString(index);
            TextView row = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.history_row, historyList, false);
            row.setText(text);
            // Each row captures its own text, so a tap copies that entry and no other.
            row.setOnClickListener(view -> {
                copyText(this, text);
                Toast.makeText(this, "Текст скопирован", Toast.LENGTH_SHORT).show();
            });
            historyList.addView(row);
        }

        ViewGroup recoveryList = findViewById(R.id.recovery_list);
        recoveryList.removeAllViews();
        // Short date and time in the device's default locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Read from storage with this activity's context, so the list fills even when the service
        // is not connected.
        for (DictationService.Recording saved : DictationService.savedRecordings(this)) {
            View item = LayoutInflater.from(this).inflate(R.layout.recovery_item, recoveryList, false);
            TextView date = item.findViewById(R.id.recovery_date);
            date.setText(format.format(new Date(saved.stoppedAt)));
            TextView status = item.findViewById(R.id.recovery_status);
            status.setText(saved.status);
            item.findViewById(R.id.recovery_retry).setOnClickListener(view -> retry(saved));
            item.findViewById(R.id.recovery_delete).setOnClickListener(view -> delete(saved));
            recoveryList.addView(item);
        }
        // Decided from the rows actually added, after the loop.
        findViewById(R.id.recovery_empty).setVisibility(
                recoveryList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Retrying needs the running service and an idle bubble. Otherwise the user is told which of
     * the two is missing, and nothing is sent.
     */
    private void retry(DictationService.Recording saved) {
        DictationService service = DictationService.connected;
        if (service == null) {
            Toast.makeText(this, "Включите службу «Реплика» в настройках специальных возможностей",
                    Toast.LENGTH_LONG).show();
        } else if (service.busy()) {
            Toast.makeText(this, "Дождитесь окончания текущей диктовки", Toast.LENGTH_LONG).show();
        } else {
            // The service's own entry is sent, so its state and notice follow the retry.
            DictationService.Recording selected = service.recovery(saved.id);
            // Null means the service no longer holds an entry with this id, so nothing is sent.
            if (selected != null) {
                service.retry(selected);
            }
        }
        // Refreshed in all three cases, so the entry's status on screen follows the service.
        refresh();
    }

    /**
     * Falls back to erasing the stored entry directly when no service is connected or the service
     * has no entry with this id.
     */
    private void delete(DictationService.Recording saved) {
        DictationService service = DictationService.connected;
        // Through the connected service, so a notice about this entry closes with it.
        DictationService.Recording selected = service == null ? null : service.recovery(saved.id);
        try {
            if (selected != null) {
                service.delete(selected);
            } else {
                saved.erase();
            }
        } catch (IOException error) {
            Toast.makeText(this, "Не удалось удалить аудио: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        refresh();
    }
}
