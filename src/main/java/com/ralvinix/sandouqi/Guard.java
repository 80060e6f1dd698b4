/*
 * Gates actions behind the stored PIN. A correct entry opens a two-minute grace window, and five
 * consecutive wrong entries block further checks for 30 seconds. require either runs the action at
 * once or opens the PIN sheet built by ask, whose check runs the action only after a match. All
 * timing and counter state sits in static fields shared by every caller in the process.
 */
package com.ralvinix.sandouqi;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Guard {

    /**
     * Epoch milliseconds until which needed() returns false; 0 means no grace window is open.
     */
    private static long unlockedUntil = 0L; // نافذة فتح مؤقتة بعد الإدخال الناجح
    /**
     * Consecutive wrong entries. It is reset to 0 on a correct entry and when it reaches 5.
     */
    private static int fails = 0;
    /**
     * While the current time is below this value, check reports the wait and never compares the
     * PIN.
     */
    private static long lockedUntil = 0L;

    private Guard() {
    }

    /** هل يلزم إدخال الرمز الآن؟ */
    public static boolean needed() {
        // The comparison is strict, so the exact instant of unlockedUntil still counts as
        // unlocked. Without a stored PIN this is always false.
        return Prefs.hasPin() && System.currentTimeMillis() > unlockedUntil;
    }

    /** يمسح نافذة الفتح المؤقتة. */
    public static void lock() {
        unlockedUntil = 0L;
    }

    /** يفتح نافذة فتح قصيرة (دقيقتان) دون طلب الرمز. */
    public static void unlockNow() {
        // 120,000 ms is two minutes, the same window a correct entry opens in check.
        unlockedUntil = System.currentTimeMillis() + 120_000L;
    }

    /** يدير البوابة: لا قفل ⇒ نفّذ فوراً، غير ذلك نافذة تحقق ثم نفّذ. */
    public static void require(final MainActivity a, final Runnable onOk) {
        if (!needed()) {
            onOk.run();
            return;
        }
        ask(a, "أدخل رمز الحماية", onOk);
    }

    /**
     * نافذة رمز عامة (تُستخدم للبوابة).
     * تقفل 30 ثانية بعد 5 محاولات خاطئة متتالية.
     */
    public static void ask(final MainActivity a, String title, final Runnable onOk) {
        final Sheet s = new Sheet(a, title);
        final UI.Field f = UI.field(a, null, "الرمز", UI.IN_PIN);
        s.add(f.root);

        LinearLayout ok = UI.primary(a, "ic_check", "تأكيد", 56);
        s.add(ok, 16);

        // The button and the keyboard action both run this one Runnable, so both paths count
        // attempts and apply the lockout the same way.
        final Runnable check = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (now < lockedUntil) {
                    // Rounds the wait up: 12,400 ms left gives 12 + 1 = 13 seconds, and an exact
                    // 12,000 ms also shows 13.
                    long sec = (lockedUntil - now) / 1000 + 1;
                    f.error("محاولات كثيرة. انتظر " + sec + " ثانية.");
                    return;
                }
                if (Prefs.checkPin(f.value())) {
                    fails = 0;
                    unlockedUntil = now + 120_000L;
                    s.dismiss();
                    onOk.run();
                } else {
                    fails++;
                    if (fails >= 5) {
                        // On the fifth failure the counter is cleared, so five more tries are
                        // allowed once the 30 seconds pass.
                        lockedUntil = now + 30_000L;
                        fails = 0;
                    }
                    f.error("الرمز غير صحيح");
                    f.et.setText("");
                    a.buzz();
                }
            }
        };

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                check.run();
            }
        });
        f.et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                check.run();
                // Any editor action id triggers the check, and returning true consumes the event.
                return true;
            }
        });

        s.show();
        s.focus(f);
    }
}
