/*
 * Turns one invoice into a plain-text receipt and a white bitmap receipt, and shares either one
 * through a chooser. text() and bitmap() read the same invoice fields and the same shop details
 * from Prefs, and both use statusNote, so a cancelled invoice is marked the same way in each.
 * show() puts the text() output in a selectable sheet with two buttons: one calls shareText, the
 * other calls shareImage. The image path runs bitmap, then sharePng, which writes a PNG into
 * ShareProvider.dir and passes it to shareFile for an ACTION_SEND that grants read access.
 */
package com.ralvinix.sandouqi;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds, renders, and shares a receipt — as text and as an image.
 *  The image is drawn on a plain white page. */
public final class Receipt {
    private Receipt() {}

    // ── text ──
    private static String statusNote(Db.Invoice iv) {
        // Only a cancelled invoice gets the note; every other status adds nothing. The text and
        // image receipts share this note.
        return iv.status == Db.CANCELLED ? "  (ملغاة)" : "";
    }

    /**
     * Builds the receipt line by line. Each shop line appears only when its pref is non-empty.
     * Then come the header, one two-line block per item (the name, then qty × unit price = line
     * total) and the totals. The result has no trailing newline after the thank-you line.
     */
    public static String text(Db.Invoice iv) {
        StringBuilder sb = new StringBuilder();
        if (!Prefs.shopName().isEmpty()) sb.append(Prefs.shopName()).append('\n');
        if (!Prefs.shopPhone().isEmpty()) sb.append(Prefs.shopPhone()).append('\n');
        if (!Prefs.shopAddr().isEmpty()) sb.append(Prefs.shopAddr()).append('\n');
        sb.append("--------------------------------\n");
        sb.append("وصل غير رسمي\n");
        sb.append("فاتورة رقم: ").append(iv.seq).append(statusNote(iv)).append('\n');
        sb.append("التاريخ: ").append(Money.dateTime(iv.createdAt)).append('\n');
        sb.append("--------------------------------\n");
        for (Db.Line ln : iv.lines) {
            sb.append(ln.name).append('\n');
            sb.append("  ").append(Money.qty(ln.qtyM)).append(" × ")
              .append(Money.num(ln.priceC)).append(" = ")
              .append(Money.cur(ln.total())).append('\n');
        }
        sb.append("--------------------------------\n");
        // Subtotal and discount are written only for a positive discount, so a zero discount shows
        // just the total.
        if (iv.discountC > 0L) {
            sb.append("المجموع الفرعي: ").append(Money.cur(iv.subtotalC)).append('\n');
            sb.append("الخصم: ").append(Money.cur(iv.discountC)).append('\n');
        }
        sb.append("المجموع: ").append(Money.cur(iv.totalC)).append('\n');
        sb.append("المدفوع: ").append(Money.cur(iv.paidC)).append('\n');
        sb.append("الباقي: ").append(Money.cur(iv.changeC)).append('\n');
        sb.append("شكراً لزيارتكم");
        return sb.toString();
    }

    // ── image ──
    // Left = label drawn at its natural width · Right = value/name, possibly
    // long. The right text is ellipsized to whatever width the left column
    // leaves free. Either text may be null and is then skipped.
    private static void row(Canvas c, Paint right, Paint left, float y, int w, int pad,
                            String rightTxt, String leftTxt) {
        // setTextAlign changes the shared Paint, and callers pass the same Paint for both sides,
        // so each branch sets its own alignment before drawing.
        if (leftTxt != null) { left.setTextAlign(Paint.Align.LEFT); c.drawText(leftTxt, pad, y, left); }
        if (rightTxt != null) {
            // Worked example: w=576, pad=28, and a left label measuring 100 px leaves 576-56-116 =
            // 404 px for the right text. With no left label, the right text gets the full 520 px.
            float maxW = w - pad * 2
                    - (leftTxt == null ? 0f : left.measureText(leftTxt) + 16);
            CharSequence fit = TextUtils.ellipsize(
                    rightTxt, new TextPaint(right), maxW,
                    TextUtils.TruncateAt.END);
            // Right-aligned text anchored at w-pad grows leftwards from the right margin, so the
            // label column stays on the left.
            right.setTextAlign(Paint.Align.RIGHT);
            c.drawText(fit.toString(), w - pad, y, right);
        }
    }

    /**
     * Draws the page top to bottom by advancing y, then crops the unused bottom. The width is
     * fixed at 576 px.
     */
    public static Bitmap bitmap(Context ctx, Db.Invoice iv) {
        int w = 576;
        // This height is an upper bound: 92 px per item plus 560 px for the header and totals, so
        // 3 items give 836 px. Each item actually uses 72 px of y.
        int h = iv.lines.size() * 92 + 560;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        int pad = 28;
        Paint thin = new Paint(Paint.ANTI_ALIAS_FLAG);
        thin.setTypeface(Fonts.regular()); thin.setTextSize(26); thin.setColor(0xFF111111);
        Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
        bold.setTypeface(Fonts.bold()); bold.setTextSize(28); bold.setColor(0xFF111111);
        Paint gray = new Paint(Paint.ANTI_ALIAS_FLAG);
        gray.setTypeface(Fonts.regular()); gray.setTextSize(23); gray.setColor(0xFF555555);
        Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
        big.setTypeface(Fonts.bold()); big.setTextSize(40); big.setColor(0xFF007A57);
        Paint tick = new Paint(); tick.setColor(0xFFBBBBBB); tick.setStrokeWidth(2);

        float y = 50;
        // cb and cg are copies, so changing their size and alignment leaves bold and gray
        // untouched for the rows drawn later. cg is reused for the centred thank-you line.
        Paint cb = new Paint(bold); cb.setTextAlign(Paint.Align.CENTER);
        // A missing shop line takes no vertical space, because y advances only inside each branch.
        if (!Prefs.shopName().isEmpty()) { cb.setTextSize(34); c.drawText(Prefs.shopName(), w / 2f, y, cb); y += 40; }
        Paint cg = new Paint(gray); cg.setTextAlign(Paint.Align.CENTER);
        if (!Prefs.shopPhone().isEmpty()) { c.drawText(Prefs.shopPhone(), w / 2f, y, cg); y += 32; }
        if (!Prefs.shopAddr().isEmpty()) { c.drawText(Prefs.shopAddr(), w / 2f, y, cg); y += 32; }
        y += 8; c.drawLine(pad, y, w - pad, y, tick); y += 40;

        // The invoice number and status sit on the right and the time on the left. The next row
        // pairs the "informal receipt" label with the date.
        row(c, bold, thin, y, w, pad, "فاتورة رقم " + iv.seq + statusNote(iv), Money.time(iv.createdAt));
        y += 34; row(c, gray, gray, y, w, pad, "وصل غير رسمي", Money.date(iv.createdAt));
        y += 22; c.drawLine(pad, y, w - pad, y, tick); y += 40;

        for (Db.Line ln : iv.lines) {
            row(c, thin, bold, y, w, pad, ln.name, Money.num(ln.total()));
            y += 32; row(c, gray, gray, y, w, pad,
                    Money.qty(ln.qtyM) + " × " + Money.num(ln.priceC), null);
            y += 40;
        }
        // Pulling y back 12 px puts the divider closer to the last item than the 40 px item step
        // would.
        y -= 12; c.drawLine(pad, y, w - pad, y, tick); y += 40;

        if (iv.discountC > 0L) {
            row(c, thin, thin, y, w, pad, "المجموع الفرعي", Money.num(iv.subtotalC)); y += 36;
            row(c, thin, thin, y, w, pad, "الخصم", "-" + Money.num(iv.discountC)); y += 40;
        }
        // The total uses the 40 px green paint and is drawn 6 px below y so the larger glyphs
        // clear the divider.
        row(c, big, big, y + 6, w, pad, "المجموع", Money.cur(iv.totalC)); y += 54;
        row(c, thin, thin, y, w, pad, "المدفوع", Money.cur(iv.paidC)); y += 36;
        row(c, thin, thin, y, w, pad, "الباقي", Money.cur(iv.changeC)); y += 50;
        // The divider sits 20 px above y and the thank-you text 14 px below it.
        c.drawLine(pad, y - 20, w - pad, y - 20, tick);
        c.drawText("شكراً لزيارتكم", w / 2f, y + 14, cg);
        // Worked example (no shop prefs, no discount, 1 item): y ends at 434, so finalH = min(652,
        // 484) = 484.
        int finalH = (int) Math.min(h, y + 50);
        // Returns a cropped sub-bitmap covering the top finalH rows of the full page.
        return Bitmap.createBitmap(bmp, 0, 0, w, finalH);
    }

    // ── sharing ──
    public static void shareText(MainActivity act, Db.Invoice iv) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text(iv));
        act.startActivity(Intent.createChooser(i, "مشاركة الوصل"));
    }

    /**
     * Any Throwable, whether from drawing, writing the file or starting the chooser, becomes a
     * toast, so nothing escapes to the click handler.
     */
    public static void shareImage(MainActivity act, Db.Invoice iv) {
        try {
            sharePng(act, bitmap(act, iv), "receipt_" + iv.seq + ".png", "مشاركة الوصل");
        } catch (Throwable t) { act.toast("تعذّر إنشاء صورة الوصل"); }
    }

    /** Writes a bitmap as a PNG file in the share folder and shares it. */
    static void sharePng(MainActivity act, Bitmap bmp, String name, String title)
            throws IOException {
        // The name comes from seq, so sharing the same invoice again overwrites the same file.
        File f = new File(ShareProvider.dir(act), name);
        FileOutputStream fos = new FileOutputStream(f);
        // PNG is lossless, so quality 100 has no effect. The finally block closes the stream even
        // if compress throws, and shareFile only runs after a successful write and close.
        try { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        finally { fos.close(); }
        shareFile(act, f, "image/png", title);
    }

    /** Shares a file through ShareProvider, granting read access to the receiver. */
    public static void shareFile(MainActivity act, File f, String mime, String title) {
        Uri uri = ShareProvider.uriFor(f);
        Intent i = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Grant flags cover the URIs in an intent's data and ClipData, so copying the stream URI
        // into ClipData lets FLAG_GRANT_READ_URI_PERMISSION reach it.
        i.setClipData(ClipData.newRawUri("", uri));
        act.startActivity(Intent.createChooser(i, title));
    }

    // ── view ──
    public static void show(final MainActivity act, final Db.Invoice iv) {
        final Sheet s = new Sheet(act, "وصل رقم " + iv.seq);
        LinearLayout box = UI.card(act);
        TextView tv = UI.text(act, text(iv), 14, Theme.TEXT, false);
        tv.setLineSpacing(0, 1.15f);
        // Selectable text lets the user copy parts of the receipt without sharing it.
        tv.setTextIsSelectable(true);
        box.addView(tv);
        box.setBackground(Theme.fill(Theme.SURFACE_ALT, Theme.dp(act, 16)));
        s.add(box);

        LinearLayout row = UI.hbox(act);
        LinearLayout btnText = UI.secondary(act, "ic_share", "نص");
        LinearLayout btnImg = UI.primary(act, "ic_image", "صورة", 48);
        btnText.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shareText(act, iv); } });
        btnImg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shareImage(act, iv); } });
        // The text button's weight is set through its layout params after addView. The image
        // button also gets weight 1f, so the two split the row.
        row.addView(btnText, UI.lpm(act, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
        ((LinearLayout.LayoutParams) btnText.getLayoutParams()).weight = 1f;
        row.addView(btnImg, UI.hw(LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        s.add(row, 16);
        s.show();
    }
}
