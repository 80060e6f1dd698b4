/*
 * Builds a scrollable settings page once, in the constructor, with sections for shop details,
 * appearance, scan behaviour, PIN protection, backup, and a footer badge. Text fields and switches
 * write straight to Prefs on every change, so the page has no save step. The PIN card is cleared
 * and redrawn in place by renderPin after a PIN is set, changed or removed. Backup and restore
 * open the system document picker through activity.launch, show a progress sheet, pass the chosen
 * URI to Backup, and report either the returned error string or success. After a successful
 * restore, build runs again so every field shows the restored values.
 */
package com.ralvinix.sandouqi;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** الإعدادات: بيانات المحل + المظهر + السلوك + الرمز الشخصي + النسخ الاحتياطي. */
public final class SettingsScreen implements Screen {

    /**
     * The host activity supplies the launcher, toasts, progress sheets and the recreate and
     * restore hooks used below.
     */
    private final MainActivity activity;
    /**
     * The root returned by view(); it holds col, the single column that every section is added to.
     */
    private final ScrollView scroll;
    private final LinearLayout col;
    /**
     * The PIN card is kept as a field because renderPin empties and refills it without rebuilding
     * the rest of the page.
     */
    private LinearLayout pinBox;
    /**
     * Created in build and read in onShow, so onShow skips it while it is still null.
     */
    private ZexBadge badge;

    /**
     * The column is attached with match-parent width and wrap-content height, so the ScrollView
     * scrolls once the sections are taller than the screen.
     */
    public SettingsScreen(MainActivity activity) {
        this.activity = activity;
        scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Theme.BG);
        col = UI.vbox(activity);
        col.setPadding(UI.dp(activity, 12), UI.dp(activity, 8), UI.dp(activity, 12), UI.dp(activity, 24));
        scroll.addView(col, new FrameLayout.LayoutParams(UI.MATCH, UI.WRAP));
        build();
    }

    @Override public View view() { return scroll; }
    /**
     * Each time the screen is shown it jumps back to the top and replays the badge animation,
     * starting it after 300 ms.
     */
    @Override public void onShow() {
        scroll.scrollTo(0, 0);
        if (badge != null) badge.play(300L);
    }
    @Override public void onHide() {}

    /**
     * Section headers use 13sp bold accent text, with extra top padding to separate them from the
     * card above.
     */
    private TextView sectionTitle(String s) {
        TextView t = UI.text(activity, s, 13, Theme.ACCENT_TEXT, true);
        t.setPadding(UI.dp(activity, 8), UI.dp(activity, 16), UI.dp(activity, 8), UI.dp(activity, 6));
        return t;
    }

    /** حفظ قيمة الحقل فور الكتابة. */
    private interface Setter { void set(String v); }

    /**
     * Each text change is trimmed and passed to the setter. A value like "  Shop " is stored as
     * "Shop", and erasing a field stores an empty string.
     */
    private void bind(UI.Field f, final Setter setter) {
        f.et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                setter.set(s.toString().trim());
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Builds one row with a title, an optional description when desc is non-null, and a SwitchView
     * that starts at initial and reports changes to setter.
     */
    private LinearLayout toggle(String title, String desc, boolean initial, final SwitchView.OnChange setter) {
        LinearLayout row = UI.hbox(activity);
        row.setMinimumHeight(UI.dp(activity, 56));
        LinearLayout labels = UI.vbox(activity);
        labels.addView(UI.text(activity, title, 15, Theme.TEXT, true));
        if (desc != null)
            labels.addView(UI.text(activity, desc, 12, Theme.TEXT_DIM, false));
        // The labels take weight 1, which pushes the switch to the end of the row.
        row.addView(labels, UI.hw(UI.WRAP, 1f));
        row.addView(new SwitchView(activity, initial, setter));
        return row;
    }

    /**
     * Can run more than once, after a restore, so it first removes every child of col and then
     * recreates all sections from the current Prefs values.
     */
    private void build() {
        col.removeAllViews();

        // بيانات المحل
        col.addView(sectionTitle("بيانات المحل (تظهر على الوصل)"));
        LinearLayout shop = UI.card(activity);
        final UI.Field fName = UI.field(activity, "اسم المحل", "مثال: بقالة الأمل", InputType.TYPE_CLASS_TEXT);
        // Each field is filled from Prefs before bind attaches its watcher, so loading the stored
        // value does not write it straight back.
        fName.set(Prefs.shopName());
        bind(fName, new Setter() { public void set(String v) { Prefs.setShopName(v); } });
        final UI.Field fPhone = UI.field(activity, "الهاتف", "اختياري", InputType.TYPE_CLASS_PHONE);
        fPhone.set(Prefs.shopPhone());
        bind(fPhone, new Setter() { public void set(String v) { Prefs.setShopPhone(v); } });
        final UI.Field fAddr = UI.field(activity, "العنوان", "اختياري", InputType.TYPE_CLASS_TEXT);
        fAddr.set(Prefs.shopAddr());
        bind(fAddr, new Setter() { public void set(String v) { Prefs.setShopAddr(v); } });
        final UI.Field fCur = UI.field(activity, "رمز العملة", "دج", InputType.TYPE_CLASS_TEXT);
        fCur.set(Prefs.currency());
        bind(fCur, new Setter() { public void set(String v) { Prefs.setCurrency(v); } });
        shop.addView(fName.root);
        shop.addView(fPhone.root, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
        shop.addView(fAddr.root, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
        shop.addView(fCur.root, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
        col.addView(shop);

        // المظهر
        col.addView(sectionTitle("المظهر"));
        LinearLayout thCard = UI.card(activity);
        LinearLayout chips = UI.hbox(activity);
        String[] labels = {"النظام", "فاتح", "داكن"};
        // The chip index 0, 1 or 2 is the theme value itself. A chip shows as selected when
        // Prefs.theme() equals its index, and a tap stores that index.
        for (int i = 0; i < 3; i++) {
            final int mode = i;
            TextView chip = UI.chip(activity, labels[i], Prefs.theme() == mode);
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the chip that is already active does nothing, which avoids a
                    // needless recreate.
                    if (Prefs.theme() == mode) return;
                    // The theme is stored first so the recreated UI reads the new value when it
                    // rebuilds.
                    Prefs.setTheme(mode);
                    // أعِد الغلاف مع الحفاظ على تبويب الإعدادات.
                    activity.recreateInSettings();
                }
            });
            // Each chip gets zero width and weight 1 on the next line, so the three chips share
            // the row equally with 3dp side margins.
            chips.addView(chip, UI.lpm(activity, 0, UI.WRAP, 3, 0, 3, 0));
            ((LinearLayout.LayoutParams) chip.getLayoutParams()).weight = 1f;
        }
        thCard.addView(chips);
        col.addView(thCard);

        // السلوك
        col.addView(sectionTitle("السلوك"));
        LinearLayout beh = UI.card(activity);
        beh.addView(toggle("صوت عند المسح", null, Prefs.sound(), new SwitchView.OnChange() {
            public void onChange(boolean on) { Prefs.setSound(on); }
        }));
        beh.addView(UI.divider(activity));
        beh.addView(toggle("اهتزاز عند المسح", null, Prefs.vibrate(), new SwitchView.OnChange() {
            public void onChange(boolean on) { Prefs.setVibrate(on); }
        }));
        beh.addView(UI.divider(activity));
        beh.addView(toggle("السماح بتعديل سعر السطر",
                "في الفاتورة الجارية عند الضغط على السطر", Prefs.priceEdit(), new SwitchView.OnChange() {
            public void onChange(boolean on) { Prefs.setPriceEdit(on); }
        }));
        col.addView(beh);

        // الحماية بالرمز
        col.addView(sectionTitle("الحماية"));
        // The card is added to col before it is filled, so it keeps its place between the
        // behaviour and data sections even when renderPin redraws it later.
        pinBox = UI.card(activity);
        col.addView(pinBox);
        renderPin();

        // النسخ الاحتياطي
        col.addView(sectionTitle("البيانات"));
        LinearLayout bk = UI.card(activity);
        bk.addView(UI.text(activity, "البيانات محفوظة على هذا الهاتف فقط. خذ نسخة احتياطية دورياً "
                + "(كتالوج + فواتير + صور) واحفظها خارج الهاتف.", 13, Theme.TEXT_DIM, false));
        LinearLayout bkBtn = UI.primary(activity, "ic_backup", "إنشاء نسخة احتياطية", 48);
        LinearLayout rsBtn = UI.secondary(activity, "ic_download", "استعادة من نسخة احتياطية");
        bk.addView(bkBtn, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
        bk.addView(rsBtn, UI.lpt(activity, UI.MATCH, UI.WRAP, 8));
        bkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { makeBackup(); }
        });
        rsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restoring replaces all current data, so the file picker opens only after the
                // user accepts this confirmation.
                Sheet.confirm(activity, "استعادة نسخة احتياطية",
                        "ستُستبدل كل بيانات التطبيق الحالية (المنتجات والفواتير والصور) بمحتوى الملف. هل تريد المتابعة؟",
                        "اختيار الملف", true, new Runnable() {
                            public void run() { restoreBackup(); }
                        });
            }
        });
        col.addView(bk);

        // تذييل
        LinearLayout foot = UI.vbox(activity);
        foot.setGravity(Gravity.CENTER_HORIZONTAL);
        foot.setPadding(0, UI.dp(activity, 32), 0, UI.dp(activity, 8));
        foot.addView(UI.text(activity, "صندوقي · الإصدار 1.0", 13, Theme.TEXT_DIM, false));
        // The badge colours depend on Theme.dark at build time. A theme change recreates the
        // activity, which builds the page again with the new colours.
        badge = new ZexBadge(activity, 30, ZexBadge.STYLE_WIPE,
                Theme.dark ? 0xB3FFFFFF : 0xFF6B7280,
                Theme.dark ? 0xFFFFFFFF : 0xFF111827,
                Theme.LOGO_LIGHT,
                Theme.LOGO_DARK);
        foot.addView(badge, UI.lpt(activity, UI.WRAP, UI.WRAP, 12));
        col.addView(foot);
    }

    /** يرسم قسم الرمز تبعاً لحالة الحماية (تعيين/تبديل/إزالة). */
    private void renderPin() {
        // Clears the card first so that each call shows exactly one state: no PIN, or PIN active.
        pinBox.removeAllViews();
        if (!Prefs.hasPin()) {
            pinBox.addView(UI.text(activity, "لا يوجد رمز. عيّن رمزاً (4 إلى 8 أرقام) لمنع تعديل الأسعار "
                    + "والمنتجات والإعدادات؛ يبقى المسح والبيع مفتوحَين.", 13, Theme.TEXT_DIM, false));
            LinearLayout setBtn = UI.primary(activity, "ic_lock", "تعيين رمز", 48);
            setBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { newPin(); }
            });
            pinBox.addView(setBtn, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
        } else {
            pinBox.addView(UI.text(activity, "الحماية مفعّلة.", 15, Theme.SUCCESS, true));
            LinearLayout change = UI.secondary(activity, "ic_edit", "تغيير الرمز");
            LinearLayout remove = UI.danger(activity, "ic_close", "إزالة الرمز");
            change.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Changing the PIN first requires the current PIN through Guard.ask, and only
                    // then opens the same newPin sheet that is used for setting a first PIN.
                    Guard.ask(activity, "أدخل الرمز الحالي", new Runnable() {
                        public void run() { newPin(); }
                    });
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Guard.ask(activity, "أدخل الرمز لإزالته", new Runnable() {
                        public void run() {
                            // Removal clears the stored PIN, confirms it with a toast, and redraws
                            // the card so it returns to the no-PIN state.
                            Prefs.clearPin();
                            activity.toast("أُزيل الرمز");
                            renderPin();
                        }
                    });
                }
            });
            pinBox.addView(change, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
            pinBox.addView(remove, UI.lpt(activity, UI.MATCH, UI.WRAP, 8));
        }
    }

    /** نافذة تعيين/تغيير الرمز مع تأكيد. */
    private void newPin() {
        // The sheet asks for the PIN twice, in numeric password fields.
        final Sheet s = new Sheet(activity, "رمز جديد");
        final UI.Field f1 = UI.field(activity, "الرمز (4 إلى 8 أرقام)", "••••",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        final UI.Field f2 = UI.field(activity, "أعد كتابة الرمز", "••••",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        s.add(f1.root);
        s.add(f2.root, 12);
        LinearLayout save = UI.primary(activity, "ic_check", "حفظ الرمز", 52);
        s.add(save, 16);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String a = f1.value();
                // Earlier errors are cleared so that only the problem found in this attempt is
                // shown.
                f1.error(null);
                f2.error(null);
                // The PIN must be 4 to 8 digits. For example, "123" and "12a4" fail here, while
                // "12345" passes.
                if (!a.matches("\\d{4,8}")) { f1.error("الرمز من 4 إلى 8 أرقام"); return; }
                // A PIN that is valid but not repeated exactly in the second field is rejected,
                // and the error is shown on that second field.
                if (!a.equals(f2.value())) { f2.error("الرمزان غير متطابقين"); return; }
                Prefs.setPin(a);
                // The new PIN is stored first, then Guard.unlockNow runs, then the sheet closes
                // and the card is redrawn to the active state.
                Guard.unlockNow();
                s.dismiss();
                activity.toast("حُفظ الرمز");
                renderPin();
            }
        });
        s.show();
        // Focus goes to the first field after show(), so the sheet is on screen when the focus
        // request is made.
        s.focus(f1);
    }

    private void makeBackup() {
        // The suggested file name carries a timestamp; for example, a backup started at 14:05 gets
        // "-1405" at its end. Locale.US keeps the digits ASCII whatever the device language is.
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_TITLE, "sandouqi-backup-"
                + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".zip");
        activity.launch(i, new MainActivity.ResultCb() {
            public void onResult(int code, Intent data) {
                // A cancelled picker, or a result without a URI, ends the flow silently with no
                // message.
                if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
                final Sheet prog = activity.progress("جارٍ إنشاء النسخة الاحتياطية…");
                Backup.export(activity, data.getData(), new Backup.Done() {
                    public void done(String error) {
                        // The progress sheet is closed before either outcome message is shown.
                        prog.dismiss();
                        if (error != null)
                            Sheet.message(activity, "تعذّر إنشاء النسخة", error);
                        else
                            Sheet.message(activity, "تمت النسخة الاحتياطية",
                                    "حُفظ الملف. احتفظ به خارج الهاتف (بريدك أو حاسوبك).");
                    }
                });
            }
        });
    }

    private void restoreBackup() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // The type stays broad and EXTRA_MIME_TYPES narrows it to ZIP-like types, so files that
        // providers label as octet-stream can still be chosen.
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/octet-stream"
        });
        activity.launch(i, new MainActivity.ResultCb() {
            public void onResult(int code, Intent data) {
                // As with backup, the flow stops silently if the user cancels or no URI comes
                // back.
                if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
                final Sheet prog = activity.progress("جارٍ استعادة البيانات…");
                Backup.restore(activity, data.getData(), new Backup.Done() {
                    public void done(String error) {
                        prog.dismiss();
                        if (error != null) {
                            Sheet.message(activity, "تعذّرت الاستعادة", error
                                    + "\nلم يتغيّر شيء في بياناتك الحالية.");
                        } else {
                            // On success the activity is told the data changed, and the page is
                            // rebuilt afterwards so the shop fields, switches and PIN card reflect
                            // the restored preferences.
                            activity.onDataRestored();
                            Sheet.message(activity, "تمت الاستعادة",
                                    "استُعيدت المنتجات والفواتير والصور.");
                            build();
                        }
                    }
                });
            }
        });
    }
}
