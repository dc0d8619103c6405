/*
 * Gates the game's Unity activity behind a one-time privacy consent screen, with the launcher
 * locked to landscape. On creation it reads a boolean from the PrivacyPrefs shared preferences. If
 * it is true, it starts UnityPlayerActivity by class name and finishes. Otherwise it builds a
 * full-screen dialog in code with a title, scrolling policy text loaded from assets and a
 * two-button row, then finds the buttons again by fixed view ids. Agreeing stores the flag and
 * launches the game; refusing opens a confirmation that either ends the process or rebuilds the
 * consent dialog, and the static reset method clears the flag so the next launch asks again.
 */
package com.drataren.gyf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyLauncherActivity extends Activity {

    // 强制锁定横屏
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before either branch, so the consent dialog is laid out in landscape from its
        // first frame.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // A missing key reads as false, so a first run, or a run after resetPrivacyStatus, shows
        // the dialog.
        if (hasAcceptedPrivacy()) {
            launchUnityActivity();
        } else {
            showPrivacyDialog();
        }
    }

    // 检查是否已经同意隐私政策
    private boolean hasAcceptedPrivacy() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return preferences.getBoolean(PRIVACY_ACCEPTED_KEY, false);
    }

    // 保存用户同意状态
    private void savePrivacyAccepted(boolean accepted) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PRIVACY_ACCEPTED_KEY, accepted);
        // apply writes to disk asynchronously, but later getBoolean calls in this process see the
        // new value at once.
        editor.apply();
    }

    // 显示隐私政策弹窗
    private void showPrivacyDialog() {
        final View dialogView = createPrivacyDialogView();
        // The full-screen theme makes the dialog cover the whole display, and setCancelable(false)
        // stops Back or an outside tap from dismissing it, so one of the two buttons must be used.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // These ids must match the setId values in createButtonContainer (1001 agree, 1002
        // reject); with a mismatch findViewById returns null and setOnClickListener throws a
        // NullPointerException.
        Button agreeButton = dialogView.findViewById(1001);
        Button rejectButton = dialogView.findViewById(1002);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before launching, so the next start skips the dialog even if
                // launchUnityActivity fails and only shows a toast.
                savePrivacyAccepted(true);
                dialog.dismiss();
                launchUnityActivity();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The consent dialog stays visible under the confirmation and is passed along so
                // the "reconsider" path can dismiss it.
                showRejectConfirmation(dialog);
            }
        });
    }

    /**
     * Builds the whole consent layout without XML: a black vertical column of title, scrollable
     * policy text and button row, padded by 16dp on every side.
     */
    private View createPrivacyDialogView() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        mainLayout.setBackgroundColor(0xFF000000);

        // 16dp 边距
        int padding16 = dpToPx(16);
        mainLayout.setPadding(padding16, padding16, padding16, padding16);

        // 创建标题
        TextView titleTextView = new TextView(this);
        titleTextView.setText("用户隐私政策");
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTextColor(0xFFFFFFFF);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setPadding(0, 0, 0, padding16);
        mainLayout.addView(titleTextView);

        // ScrollView 使用 weight=1.0f 填满剩余所有空间
        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 1 keeps the button row on screen however long the policy text is;
        // the text scrolls instead of pushing the buttons off.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        ));
        scrollView.setBackgroundColor(0xFF000000);

        TextView contentTextView = new TextView(this);
        contentTextView.setText(getPrivacyPolicyText());
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentTextView.setTextColor(0xFFFFFFFF);
        // Line spacing adds 4 px and multiplies the line height by 1.2.
        contentTextView.setLineSpacing(4, 1.2f);

        // 内边距
        int privacyPadding = dpToPx(8);
        contentTextView.setPadding(privacyPadding, privacyPadding, privacyPadding, privacyPadding);

        scrollView.addView(contentTextView);
        mainLayout.addView(scrollView);

        // 添加按钮容器
        mainLayout.addView(createButtonContainer());

        return mainLayout;
    }

    /**
     * Width 0 with weight 1.0 on each button splits the row evenly between them; reject is added
     * first, so it sits at the start of the row.
     */
    private View createButtonContainer() {
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // 基础距离 16dp
        int paddingTop16 = dpToPx(16);

        // 自动适配底部导航栏
        int bottomSafeArea = getBottomSafeAreaPadding();

        // 应用上距离和下距离
        buttonLayout.setPadding(0, paddingTop16, 0, bottomSafeArea);

        // 创建不同意按钮
        Button rejectButton = new Button(this);
        rejectButton.setId(1002);
        rejectButton.setText("不同意");
        rejectButton.setBackgroundColor(0xFFFF4444);
        rejectButton.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        rejectButton.setLayoutParams(rejectParams);

        // 创建同意按钮
        Button agreeButton = new Button(this);
        agreeButton.setId(1001);
        agreeButton.setText("同意");
        agreeButton.setBackgroundColor(0xFF4CAF50);
        agreeButton.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        agreeButton.setLayoutParams(agreeParams);

        buttonLayout.addView(rejectButton);
        buttonLayout.addView(agreeButton);

        return buttonLayout;
    }

    // 获取底部安全区域 padding
    private int getBottomSafeAreaPadding() {
        // Bottom padding is the screen height minus the visible window frame height, plus 8dp. For
        // example, at density 2.0 with heightPixels 1080 and a frame from 0 to 960, the gap is
        // 120, returned as 120 + 16 = 136. If the hide-navigation flag is set, the gap is 0 or
        // less, or any call throws, only 8dp is returned. This runs while the view is built,
        // before the dialog is shown.
        try {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            boolean hasNavBar = (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

            if (hasNavBar) {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int navBarHeight = getResources().getDisplayMetrics().heightPixels - (r.bottom - r.top);
                if (navBarHeight > 0) {
                    return navBarHeight + dpToPx(8);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return dpToPx(8);
    }

    /**
     * Scales by screen density and rounds to the nearest pixel: at density 2.75, 16dp is 44 px and
     * 8dp is 22 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // 从 assets 中读取隐私政策文本
    private String getPrivacyPolicyText() {
        // Reads the asset as UTF-8 line by line and re-adds "\n" after each line, so a non-empty
        // result always ends in a newline and an empty file yields an empty string. Any exception,
        // such as a missing asset, returns the built-in short notice instead.
        try {
            InputStream is = getAssets().open("privacy_policy.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            reader.close();
            is.close();

            return sb.toString();
        } catch (Exception e) {
            return "隐私政策\n\n欢迎使用我们的游戏！我们非常重视您的隐私权。\n请您仔细阅读并同意我们的隐私政策后继续使用。\n\n继续使用本游戏即表示您同意本隐私政策。";
        }
    }

    private void showRejectConfirmation(final AlertDialog privacyDialog) {
        // A second, non-cancelable dialog shown on top of the consent dialog; it can be closed
        // only by one of its two buttons.
        new AlertDialog.Builder(this)
                .setTitle("确认退出")
                .setMessage("您拒绝了隐私政策，无法继续使用本应用。是否确定要退出？")
                .setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish closes this activity, then System.exit(0) ends the whole process.
                        finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton("重新考虑", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses the old dialog and builds a fresh one, which recreates every
                        // view and reads the policy asset again; the stored flag is left
                        // untouched.
                        privacyDialog.dismiss();
                        showPrivacyDialog();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void launchUnityActivity() {
        try {
            // The Unity activity is resolved from its class name at run time; if it is not on the
            // class path, the first catch shows a toast.
            Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            Intent intent = new Intent(this, unityClass);
            startActivity(intent);
            // Reached only when startActivity returns normally, so on any failure this activity
            // stays open with just the toast.
            finish();
        } catch (ClassNotFoundException e) {
            Toast.makeText(this, "未找到 Unity Activity: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(this, "启动游戏失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Static, so any activity can call it; it removes the key rather than writing false, and
     * either way hasAcceptedPrivacy reads false on the next launch.
     */
    public static void resetPrivacyStatus(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PRIVACY_ACCEPTED_KEY);
        editor.apply();
    }

    /**
     * File name and key for the consent flag; the instance methods and resetPrivacyStatus must all
     * use this same pair.
     */
    private static final String PREFS_NAME = "PrivacyPrefs";
    private static final String PRIVACY_ACCEPTED_KEY = "privacy_accepted";
}
