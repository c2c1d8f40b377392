/*
 * Builds a single-screen VPN client entirely in code. It loads the saved access profile from
 * ConfigStore, starts and stops DrugVpnService with intents, and learns each outcome from the
 * service's status broadcasts. The profile, connecting, connected and connectAttempt fields are
 * the shared state, and updateUi rebuilds every label, visibility and button text from them after
 * each change. Import and manual reports run on worker threads and hand their results back through
 * runOnUiThread. onCreate must load the profile and build the views before updateUi runs, and must
 * register the receiver before a possible auto-connect.
 */
package ru.elrivex.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * onActivityResult matches this request code to pick out the result of the VPN consent screen.
     */
    private static final int VPN_REQUEST = 1201;
    private static final long UPDATE_INTERVAL_MS = 60L * 60L * 1000L;

    private LinearLayout root;
    private TextView statusText;
    private TextView vidText;
    private TextView expiresText;
    private TextView trafficText;
    private EditText input;
    private TextView inputLabel;
    private TextView serverLabel;
    private Button importButton;
    private Button connectButton;
    private Button reportButton;
    private Button diagnosticsButton;
    private Button updateButton;
    private Button cabinetButton;
    private Button siteButton;
    private Button resetButton;
    private Spinner serverSpinner;
    private CheckBox autoConnect;
    private AccessProfile profile;
    private boolean connecting;
    private boolean connected;
    private int connectAttempt;
    private Runnable updateCheck;
    /**
     * Any status broadcast ends the pending phase, so the 45-second timeout check in
     * startConnection finds connecting false and does nothing. If the broadcast carries no
     * "connected" extra, it counts as disconnected.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DrugVpnService.ACTION_STATUS.equals(intent.getAction())) return;
            connecting = false;
            connected = intent.getBooleanExtra("connected", false);
            String error = intent.getStringExtra("error");
            String traffic = intent.getStringExtra("traffic");
            // Traffic text is replaced only when the broadcast carries a non-empty value, so the
            // last counters stay on screen otherwise.
            if (traffic != null && !traffic.isEmpty()) trafficText.setText(traffic);
            updateUi();
            // The error dialog opens after updateUi, so the status line already shows the
            // disconnected state behind it.
            if (error != null && !error.isEmpty()) {
                showError("Не удалось подключиться.\n\nПричина: " + error + "\n\nОтчёт об ошибке отправлен разработчику.");
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first, so a crash in any later onCreate step is still reported.
        installCrashHandler();
        profile = ConfigStore.loadProfile(this);
        buildUi();
        // Registered before the auto-connect below, so the first status broadcast of that
        // connection is received.
        registerStatusReceiver();
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 25);
        updateUi();
        // Uses the same false flag as the hourly check, while the manual update button passes
        // true.
        AndroidUpdater.checkForUpdates(this, false);
        scheduleUpdateCheck();
        // Auto-connect runs only when both a saved profile and the stored setting are present.
        if (profile != null && ConfigStore.autoConnect(this)) startConnection();
    }

    @Override protected void onResume() {
        super.onResume();
        AndroidUpdater.resumePendingInstall(this);
    }

    /**
     * Reschedules itself every UPDATE_INTERVAL_MS (3,600,000 ms = 1 hour) on root's handler.
     * onDestroy removes the pending check, so none runs after the activity is gone.
     */
    private void scheduleUpdateCheck() {
        updateCheck = () -> {
            AndroidUpdater.checkForUpdates(MainActivity.this, false);
            scheduleUpdateCheck();
        };
        root.postDelayed(updateCheck, UPDATE_INTERVAL_MS);
    }

    @Override protected void onDestroy() {
        // Each run of scheduleUpdateCheck stores a fresh lambda in updateCheck before posting it,
        // so the field always holds the one still pending, and removing it stops the chain.
        root.removeCallbacks(updateCheck);
        AndroidUpdater.dismissPrompts();
        // Paired with registerStatusReceiver in onCreate. Each activity instance registers exactly
        // once.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter(DrugVpnService.ACTION_STATUS);
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the
        // app. Older versions have no such flag, so they use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiModelHelper.registerReceiverCompat(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // root also serves as the handler for postDelayed in scheduleUpdateCheck and
        // startConnection, so buildUi must run before either one.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(22), dp(22), dp(22));
        root.setBackgroundColor(0xFF0E1318);
        scroll.addView(root);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(this);
        // The drawable is looked up by name at run time rather than through a generated R
        // constant.
        avatar.setImageResource(getResources().getIdentifier("drugvpn_avatar", "drawable", getPackageName()));
        header.addView(avatar, new LinearLayout.LayoutParams(dp(74), dp(74)));
        LinearLayout brand = new LinearLayout(this); brand.setOrientation(LinearLayout.VERTICAL); brand.setPadding(dp(16), 0, 0, 0);
        brand.addView(text("Drug VPN", 30, true, 0xFFFFFFFF));
        brand.addView(text("личный доступ к VPN · v1.0.30", 14, false, 0xFF9FB3C8));
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        statusText = text("• Статус: Отключено", 20, true, 0xFFFFFFFF);
        vidText = text("VID: —", 15, true, 0xFFDCE8F8);
        expiresText = text("Доступ: —", 14, false, 0xFF9FB3C8);
        trafficText = text("↑ 0 Б   ↓ 0 Б", 14, false, 0xFF9FB3C8);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setBackgroundColor(0xFF151C24);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cardLp.setMargins(0, dp(22), 0, dp(18));
        card.addView(statusText); card.addView(space(8)); card.addView(vidText); card.addView(space(6)); card.addView(expiresText); card.addView(space(6)); card.addView(trafficText);
        root.addView(card, cardLp);

        inputLabel = text("Вставьте код доступа или личную ссылку:", 16, true, 0xFFFFFFFF);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); labelLp.setMargins(0, 0, 0, dp(8));
        root.addView(inputLabel, labelLp);
        input = new EditText(this);
        input.setHint("Код доступа или личная ссылка");
        input.setHintTextColor(0xFF718096);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(15);
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackgroundColor(0xFF101820);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The fixed 84dp height holds the two minimum lines set above. Longer pasted links scroll
        // inside the field.
        root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));

        importButton = primaryButton("Подключиться и сохранить доступ");
        importButton.setOnClickListener(v -> importAccess());
        root.addView(importButton);

        autoConnect = new CheckBox(this);
        autoConnect.setText("Подключаться автоматически");
        autoConnect.setTextColor(0xFFE8F2FF);
        autoConnect.setTextSize(15);
        autoConnect.setChecked(ConfigStore.autoConnect(this));
        // Each toggle writes straight to ConfigStore, with no separate save step.
        autoConnect.setOnCheckedChangeListener((button, checked) -> ConfigStore.setAutoConnect(this, checked));
        root.addView(autoConnect);

        serverLabel = text("Сервер:", 16, true, 0xFFFFFFFF);
        LinearLayout.LayoutParams serverLabelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); serverLabelLp.setMargins(0, dp(4), 0, dp(8));
        root.addView(serverLabel, serverLabelLp);
        serverSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"Авто · рекомендуется", "Германия", "Финляндия"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(adapter);
        // Spinner position 0 is the automatic mode (-1), the others map to server indexes.
        int selected = ConfigStore.serverMode(this);
        // Worked example: a stored mode of 1 selects position 2 ("Финляндия"), and a stored -1
        // selects position 0.
        serverSpinner.setSelection(selected < 0 ? 0 : selected + 1);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The inverse of the mapping above. For example, position 1 stores mode 0. A
                // Spinner also reports its initial selection once laid out, which writes back the
                // same mode.
                ConfigStore.setServerMode(MainActivity.this, position == 0 ? -1 : position - 1);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        LinearLayout.LayoutParams serverLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        serverLp.setMargins(0, 0, 0, dp(12));
        root.addView(serverSpinner, serverLp);

        connectButton = primaryButton("Подключить");
        // One button both connects and cancels: while connecting or connected, a tap stops the
        // service instead of starting it.
        connectButton.setOnClickListener(v -> { if (connected || connecting) stopConnection(); else startConnection(); });
        root.addView(connectButton);

        reportButton = secondaryButton("Отправить отчёт разработчику");
        reportButton.setOnClickListener(v -> sendManualReport());
        LinearLayout.LayoutParams reportLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        reportLp.setMargins(0, 0, 0, dp(8));
        root.addView(reportButton, reportLp);

        diagnosticsButton = secondaryButton("Диагностика подключения");
        // The diagnostics text is built synchronously on the UI thread when the button is tapped.
        diagnosticsButton.setOnClickListener(v -> showMessage(DrugVpnService.diagnosticsText()));
        LinearLayout.LayoutParams diagnosticsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        diagnosticsLp.setMargins(0, 0, 0, dp(8));
        root.addView(diagnosticsButton, diagnosticsLp);

        updateButton = secondaryButton("Проверить обновление");
        updateButton.setOnClickListener(v -> AndroidUpdater.checkForUpdates(MainActivity.this, true));
        LinearLayout.LayoutParams updateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        updateLp.setMargins(0, 0, 0, dp(8));
        root.addView(updateButton, updateLp);

        LinearLayout two = new LinearLayout(this); two.setOrientation(LinearLayout.HORIZONTAL);
        cabinetButton = secondaryButton("Личный кабинет");
        // The profile is read at click time, so a later import applies. Without a profile the
        // empty string makes openUrl do nothing, and updateUi also disables the button.
        cabinetButton.setOnClickListener(v -> openUrl(profile == null ? "" : profile.cabinetUrl));
        siteButton = secondaryButton("Сайт");
        siteButton.setOnClickListener(v -> openUrl("https://vpn-portal.example/"));
        two.addView(cabinetButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        two.addView(siteButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        root.addView(two);

        resetButton = secondaryButton("Сбросить конфигурацию");
        resetButton.setOnClickListener(v -> resetProfile());
        root.addView(resetButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        setContentView(scroll);
    }

    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to any earlier handler, so the platform's normal crash handling still follows the
        // report. The profile is reloaded from ConfigStore instead of read from the field.
        // Failures while reporting are swallowed, so the earlier handler is always reached.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try { ApiClient.sendReport("android_crash", ConfigStore.loadProfile(this), error, readLogTailSafe()); } catch (Exception ignored) {}
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private void importAccess() {
        // Disabling the button stops repeated taps from starting a second import thread.
        importButton.setEnabled(false); importButton.setText("Проверяю...");
        new Thread(() -> {
            try {
                // Network access and parsing happen on this worker thread. Any Throwable,
                // including a bad code, goes to the catch below.
                final AccessProfile loaded = ApiClient.importInput(input.getText().toString());
                // The profile is persisted before the field is set. The field is then read by
                // updateUi on the UI thread.
                ConfigStore.saveProfile(this, loaded); profile = loaded;
                runOnUiThread(() -> { input.setText(""); updateUi(); showMessage("Доступ сохранён. Теперь можно подключаться."); });
            } catch (Throwable error) {
                // No profile is attached, because the import produced none.
                ApiClient.sendReport("android_import", null, error, "");
                // Falls back to toString when the exception has no message, so the dialog never
                // shows an empty reason.
                runOnUiThread(() -> showError(error.getMessage() == null ? error.toString() : error.getMessage()));
            } finally {
                // Runs after success and after failure. It is posted after the other runnables, so
                // the button text is restored last.
                runOnUiThread(() -> { importButton.setEnabled(true); importButton.setText("Подключиться и сохранить доступ"); });
            }
        }).start();
    }

    private void startConnection() {
        if (profile == null) { showError("Сначала сохраните код доступа или личную ссылку."); return; }
        // Set before VpnService.prepare, so the pending state also shows while the consent screen
        // is open.
        connecting = true;
        updateUi();
        // Give up if the service has not reported a status within 45 seconds.
        final int attempt = ++connectAttempt;
        root.postDelayed(() -> {
            // The service's STATUS broadcast or a user stop clears connecting first. Only an
            // unanswered attempt reaches the forced stop; a newer attempt has its own check.
            if (!connecting || attempt != connectAttempt) return;
            connecting = false;
            // Sends ACTION_STOP so a service that is still trying gets shut down. updateUi then
            // runs again after connecting was cleared.
            stopConnection();
            updateUi();
            showError("Подключение заняло слишком много времени. VPN остановлен, попробуйте позже.");
        }, 45_000);
        // prepare returns null once consent is already granted. Otherwise the consent screen runs
        // first, and the service is started from onActivityResult.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) startActivityForResult(prepare, VPN_REQUEST); else startVpnService();
    }

    private void startVpnService() {
        Intent intent = new Intent(this, DrugVpnService.class); intent.setAction(DrugVpnService.ACTION_START);
        // From API 26 on, the helper's startForegroundService is used. Earlier versions take a
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiModelHelper.startForegroundService(this, intent);
        else startService(intent);
    }

    private void stopConnection() {
        connecting = false;
        connected = false;
        updateUi();
        // The stop intent is sent even when the service is not running. Local state is cleared
        // first, so the UI changes at once.
        Intent intent = new Intent(this, DrugVpnService.class); intent.setAction(DrugVpnService.ACTION_STOP); startService(intent);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent ends the pending state at once.
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) startVpnService();
        else if (requestCode == VPN_REQUEST) { connecting = false; updateUi(); }
    }

    private void resetProfile() {
        // The confirm action stops the connection before clearing stored data. After that, profile
        // is null and updateUi shows the import form again.
        new AlertDialog.Builder(this)
                .setTitle("Сбросить доступ?")
                .setMessage("Сохранённый код будет удалён из приложения.")
                .setPositiveButton("Сбросить", (dialog, which) -> { stopConnection(); connected = false; ConfigStore.reset(this); profile = null; updateUi(); })
                .setNegativeButton("Отмена", null).show();
    }

    private void sendManualReport() {
        reportButton.setEnabled(false); reportButton.setText("Отправляю...");
        new Thread(() -> {
            // The log tail is read first. The probe result or its error is then appended, so a
            // report is sent either way.
            String diagnostics = readLogTailSafe();
            try { diagnostics += "\nmanual_probe_ip=" + ApiClient.get("https://api.ipify.org"); } catch (Throwable probe) { diagnostics += "\nmanual_probe_error=" + probe; }
            // The boolean result only picks which confirmation message the user sees.
            boolean ok = ApiClient.sendReport("android_manual", profile, null, diagnostics);
            runOnUiThread(() -> {
                reportButton.setEnabled(true); reportButton.setText("Отправить отчёт разработчику");
                showMessage(ok ? "Отчёт отправлен разработчику." : "Не удалось отправить отчёт. Проверьте интернет.");
            });
        }, "drugvpn-manual-report").start();
    }

    private void updateUi() {
        // Whether a profile is saved decides the layout: the import form and the connection
        // controls are never visible together.
        boolean saved = profile != null;
        // connecting is checked before connected, so a pending attempt always shows as
        // "Подключение...".
        statusText.setText(connecting ? "• Статус: Подключение..." : connected ? "● Статус: Подключено" : "• Статус: Отключено");
        statusText.setTextColor(connected ? 0xFF51D36A : (connecting ? 0xFFFFCC66 : 0xFFFFFFFF));
        vidText.setText("VID: " + (saved ? profile.localId : "—"));
        // A saved profile with an empty expiry still shows the not-saved text.
        expiresText.setText(saved && !profile.expiresAt.isEmpty() ? "Доступ до: " + profile.expiresAt : "Доступ: не сохранён");
        inputLabel.setVisibility(saved ? View.GONE : View.VISIBLE);
        input.setVisibility(saved ? View.GONE : View.VISIBLE);
        importButton.setVisibility(saved ? View.GONE : View.VISIBLE);
        connectButton.setVisibility(saved ? View.VISIBLE : View.GONE);
        autoConnect.setVisibility(saved ? View.VISIBLE : View.GONE);
        serverLabel.setVisibility(saved ? View.VISIBLE : View.GONE);
        serverSpinner.setVisibility(saved ? View.VISIBLE : View.GONE);
        resetButton.setVisibility(saved ? View.VISIBLE : View.GONE);
        reportButton.setVisibility(saved ? View.VISIBLE : View.GONE);
        diagnosticsButton.setVisibility(saved ? View.VISIBLE : View.GONE);
        // The update button stays visible both with and without a saved profile.
        updateButton.setVisibility(View.VISIBLE);
        // The cabinet button is enabled only when a saved profile has a non-empty cabinet URL.
        cabinetButton.setEnabled(saved && profile.cabinetUrl != null && !profile.cabinetUrl.isEmpty());
        connectButton.setText(connected ? "Отключить" : (connecting ? "Отменить" : "Подключить"));
    }

    private String readLogTailSafe() {
        try {
            String logs = ConfigStore.readFile(ConfigStore.logFile(this));
            // Keeps only the last 12000 characters. For example, a 15000-character log becomes
            // substring(3000).
            return logs.length() <= 12000 ? logs : logs.substring(logs.length() - 12000);
        } catch (Exception ignored) {
            // Any read failure yields an empty string, so crash and manual reports still go out
            // without logs.
            return "";
        }
    }

    /**
     * Null or empty URLs are ignored, so the cabinet button does nothing without a profile.
     */
    private void openUrl(String url) { if (url != null && !url.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    /**
     * A null or empty message falls back to a generic failure text, so the dialog is never blank.
     */
    private void showError(String message) { new AlertDialog.Builder(this).setTitle("Ошибка").setMessage(message == null || message.isEmpty() ? "Не удалось выполнить действие." : message).setPositiveButton("OK", null).show(); }
    private void showMessage(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show(); }
    private TextView text(String value, int sp, boolean bold, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT_BOLD); return view; }
    private Button primaryButton(String value) { Button button = new Button(this); button.setText(value); button.setTextColor(0xFFFFFFFF); button.setTextSize(16); button.setTypeface(Typeface.DEFAULT_BOLD); button.setBackgroundColor(0xFF2F81F7); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)); lp.setMargins(0, dp(14), 0, dp(10)); button.setLayoutParams(lp); return button; }
    private Button secondaryButton(String value) { Button button = new Button(this); button.setText(value); button.setTextColor(0xFFE8F2FF); button.setTextSize(14); button.setBackgroundColor(0xFF19222C); return button; }
    private View space(int height) { View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height))); return view; }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 22dp at density 2.75
     * gives 60.5 + 0.5 = 61.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
