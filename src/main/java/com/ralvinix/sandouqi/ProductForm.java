/*
 * Builds and shows a sheet that creates a new product or edits an existing one, covering name,
 * price, optional image, a list of barcodes and the quick-item flag. The constructor lays out the
 * views and wires the buttons. Codes and image state live in fields, and renderCodes and
 * renderImage rebuild their rows from those fields after every change. Saving validates the
 * inputs, folds any pending code from the code field into the list and writes through
 * Db.saveProduct; only after that does it delete a replaced original image. Image files picked in
 * this session are tracked apart from the saved one, so cancelling, replacing or deleting removes
 * only those.
 */
package com.ralvinix.sandouqi;

import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * شاشة إضافة/تعديل منتج (اسم، سعر، صورة، كودات داخلية أو كودبار عالمي، صنف سريع).
 */
public final class ProductForm {

    private final MainActivity activity;
    private final Db db;
    /**
     * Besides the title, this decides whether a delete button appears, whether the name field gets
     * focus and which id is saved, with 0 used for a new product.
     */
    private final Db.Product orig;      // null = منتج جديد
    private final Runnable onSaved;

    private final Sheet sheet;
    private final UI.Field fName, fPrice, fCode;
    private final LinearLayout imgBox, codesBox;

    /**
     * Working copy of the product's codes, seeded from orig.codes; it reaches the database only
     * when save succeeds.
     */
    private final List<String> codes = new ArrayList<>();
    private boolean quick;
    private String image;        // الصورة المعروضة حالياً (اسم ملف داخلي)
    private String oldImage;     // صورة الحفظ الأصلي — تُحذف عند الاستبدال بعد الحفظ فقط
    private String newImage;     // صورة متّخذة في هذه الجلسة — تُحذف عند الإلغاء
    /**
     * Set after a successful save or delete so the dismiss handler keeps the session image file
     * instead of deleting it.
     */
    private boolean saved;

    private ProductForm(MainActivity a, Db.Product orig, Runnable onSaved) {
        this.activity = a; this.db = Db.get(a); this.orig = orig; this.onSaved = onSaved;
        sheet = new Sheet(a, orig == null
                ? "منتج جديد" : "تعديل المنتج");

        if (orig != null) {
            codes.addAll(orig.codes);
            quick = orig.quick;
            image = orig.image; oldImage = orig.image;
        }

        fName = UI.field(a, "اسم المنتج", "مثال: حليب 1 لتر", InputType.TYPE_CLASS_TEXT);
        fPrice = UI.field(a, "السعر (" + Prefs.currency() + ")", "0",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (orig != null) { fName.set(orig.name); fPrice.set(Money.input(orig.priceC)); }
        sheet.add(fName.root);
        sheet.add(fPrice.root, 12);

        // صورة
        sheet.add(UI.text(a, "صورة المنتج (اختياري)", 12, Theme.TEXT_DIM, false), 16);
        imgBox = UI.hbox(a);
        sheet.add(imgBox, 6);
        renderImage();

        // الكودات
        sheet.add(UI.text(a, "الكودبار (يمكن أكثر من كود للمنتج نفسه)", 12, Theme.TEXT_DIM, false), 16);
        codesBox = UI.vbox(a);
        sheet.add(codesBox, 4);
        LinearLayout crow = UI.hbox(a);
        fCode = UI.field(a, null, "اكتب الكود أو امسحه", InputType.TYPE_CLASS_TEXT);
        crow.addView(fCode.root, UI.hw(UI.WRAP, 1));
        FrameLayout addCode = UI.iconBtn(a, "ic_add", Theme.ON_ACCENT, Theme.ACCENT,
                "إضافة الكود", 48, 24);
        FrameLayout scanCode = UI.iconBtn(a, "ic_barcode", Theme.ACCENT_TEXT, Theme.SURFACE_ALT,
                "مسح الكودبار بالكاميرا", 48, 24);
        FrameLayout genCode = UI.iconBtn(a, "ic_shuffle", Theme.ACCENT_TEXT, Theme.SURFACE_ALT,
                "توليد كودبار عشوائي داخلي", 48, 24);
        crow.addView(addCode, UI.lpm(a, UI.dp(a, 48), UI.dp(a, 48), 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) addCode.getLayoutParams()).setMarginStart(UI.dp(a, 8));
        crow.addView(scanCode, UI.lpm(a, UI.dp(a, 48), UI.dp(a, 48), 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) scanCode.getLayoutParams()).setMarginStart(UI.dp(a, 8));
        crow.addView(genCode, UI.lpm(a, UI.dp(a, 48), UI.dp(a, 48), 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) genCode.getLayoutParams()).setMarginStart(UI.dp(a, 8));
        sheet.add(crow, 4);
        addCode.setOnClickListener(v -> tryAddCode());
        // A scanned code goes into the field and through the same tryAddCode checks as a typed
        // one, so any rejection shows on the field.
        scanCode.setOnClickListener(v -> ScanSheet.open(activity, code -> {
            fCode.set(code);
            tryAddCode();
        }));
        genCode.setOnClickListener(v -> generate());
        renderCodes();

        // صنف سريع
        LinearLayout qrow = UI.hbox(a);
        qrow.setMinimumHeight(UI.dp(a, 56));
        LinearLayout qtext = UI.vbox(a);
        qtext.addView(UI.text(a, "صنف سريع", 15, Theme.TEXT, true));
        qtext.addView(UI.text(a, "يظهر في شبكة الأزرار الكبيرة بالكاشير", 12, Theme.TEXT_DIM, false));
        qrow.addView(qtext, UI.hw(UI.WRAP, 1));
        qrow.addView(new SwitchView(a, quick, on -> quick = on));
        sheet.add(qrow, 12);

        // إجراءات
        LinearLayout brow = UI.hbox(a);
        if (orig != null) {
            LinearLayout del = UI.danger(a, "ic_delete", "حذف");
            del.setOnClickListener(v -> confirmDelete());
            brow.addView(del, UI.lpm(a, 0, UI.WRAP, 0, 0, 8, 0));
            ((LinearLayout.LayoutParams) del.getLayoutParams()).weight = 1;
        }
        LinearLayout save = UI.primary(a, "ic_check", "حفظ", 52);
        save.setOnClickListener(v -> save());
        brow.addView(save, UI.hw(UI.WRAP, 2));
        sheet.add(brow, 20);

        sheet.onDismiss(() -> {   // الإلغاء لا يترك ملف صورة يتيماً
            if (!saved && newImage != null)
                new File(UI.imgDir(activity), newImage).delete();
        });
        sheet.show();
        // Only a new product gets initial focus on the name field.
        if (orig == null) sheet.focus(fName);
    }

    public static void open(MainActivity a, Db.Product product, Runnable onSaved) {
        new ProductForm(a, product, onSaved);
    }

    // ======================== الكودات ============================
    private void renderCodes() {
        codesBox.removeAllViews();
        // Every call rebuilds all rows from the codes list, so any edit to the list must be
        // followed by renderCodes.
        for (int i = 0; i < codes.size(); i++) {
            String c = codes.get(i);
            LinearLayout row = UI.hbox(activity);
            row.setBackground(Theme.fill(Theme.SURFACE_ALT, UI.dp(activity, 12)));
            row.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 4), 0);
            row.setMinimumHeight(UI.dp(activity, 48));
            row.addView(UI.text(activity, c, 16, Theme.TEXT, true), UI.hw(UI.WRAP, 1));
            // Only codes passing the EAN-13 check get a share button; every row gets a delete
            // button.
            if (Money.isValidEan13(c)) {
                // كودبار EAN-13 صالح: عرض صورة الكودبار ومشاركتها
                FrameLayout show = UI.iconBtn(activity, "ic_share", Theme.ACCENT_TEXT, 0,
                        "عرض صورة الكودبار ومشاركتها");
                show.setOnClickListener(v -> BarcodeSheet.show(activity, c, fName.value()));
                row.addView(show);
            }
            FrameLayout x = UI.iconBtn(activity, "ic_close", Theme.TEXT_DIM, 0, "حذف الكود");
            // Removes the code by value, then redraws the whole list.
            x.setOnClickListener(v -> { codes.remove(c); renderCodes(); });
            row.addView(x);
            // Every row except the first gets a 6dp top margin.
            codesBox.addView(row, UI.lpt(activity, UI.MATCH, UI.WRAP, i == 0 ? 0 : 6));
        }
    }

    /** يضيف كود الحقل لقائمة الكودات بعد التحقق. يُرجع false عند الخطأ (يُعرض على الحقل). */
    private boolean tryAddCode() {
        // Spaces are stripped after Money.digits, so a code typed with gaps is checked and stored
        // without them.
        String code = Money.digits(fCode.value()).replace(" ", "");
        fCode.error(null);
        if (code.isEmpty()) return true;   // لا شيء مكتوب: لا خطأ، يكمل الحفظ بالكودات الحالية
        if (code.length() > 64) { fCode.error("الكود طويل جداً (الحد 64 خانة)"); return false; }
        if (codes.contains(code)) { fCode.error("هذا الكود مضاف أصلاً لهذا المنتج"); return false; }
        Db.Product used = db.findByCode(code);
        // A code already in the database is only rejected when it belongs to another product. When
        // editing, a code removed from the list in this session and then entered again matches
        // orig.id and is accepted.
        if (used != null && (orig == null || used.id != orig.id)) {
            fCode.error("الكود مستعمل في المنتج: " + used.name);
            return false;
        }
        codes.add(code);
        fCode.set("");
        renderCodes();
        return true;
    }

    /** يولّد كوداً داخلياً ويضيفه للقائمة، ويعيد المحاولة حتى 50 مرة إن كان مستعملاً. */
    private void generate() {
        String code; int guard = 0;
        // Each attempt takes a fresh sequence number, so a clash moves on to a new code. At most
        // 50 codes are generated, and the last one generated is added.
        do { code = Money.genInternal(Prefs.nextInternalSeq()); }
        while ((db.codeExists(code) || codes.contains(code)) && ++guard < 50);
        codes.add(code);
        renderCodes();
        activity.toast("وُلّد الكودبار: " + code);
    }

    // ======================== الصورة =============================
    private final ImagePicker.Result picked = name -> {
        // A null name means nothing was picked, and the current image stays.
        if (name == null) return;
        // Any earlier session pick is deleted first, so at most one unsaved file exists. The
        // original stays in oldImage until save.
        dropNewImage();
        newImage = name; image = name;
        renderImage();
    };

    private void renderImage() {
        imgBox.removeAllViews();
        // A throwaway product carrying just the current name and image lets the thumbnail show
        // unsaved state.
        Db.Product preview = new Db.Product();
        preview.name = fName.value(); preview.image = image;
        imgBox.addView(UI.productThumb(activity, preview, 72, true));
        FrameLayout gal = UI.iconBtn(activity, "ic_image", Theme.ACCENT_TEXT, Theme.SURFACE_ALT,
                "اختيار صورة من المعرض", 52, 26);
        FrameLayout cam = UI.iconBtn(activity, "ic_camera", Theme.ACCENT_TEXT, Theme.SURFACE_ALT,
                "التقاط صورة بالكاميرا", 52, 26);
        imgBox.addView(gal, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) gal.getLayoutParams()).setMarginStart(UI.dp(activity, 16));
        imgBox.addView(cam, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) cam.getLayoutParams()).setMarginStart(UI.dp(activity, 12));
        gal.setOnClickListener(v -> ImagePicker.gallery(activity, picked));
        cam.setOnClickListener(v -> ImagePicker.camera(activity, picked));
        // The remove button appears only when an image is shown. Confirming deletes a session file
        // if there is one and clears image; the original file is deleted only later, by save.
        if (image != null) {
            FrameLayout rm = UI.iconBtn(activity, "ic_close", Theme.ERROR,
                    Theme.alpha(Theme.ERROR, 0x22), "إزالة الصورة", 52, 26);
            imgBox.addView(rm, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 0, 0, 0, 0));
            ((LinearLayout.LayoutParams) rm.getLayoutParams()).setMarginStart(UI.dp(activity, 12));
            rm.setOnClickListener(v -> Sheet.confirm(activity, "حذف الصورة",
                    "هل تريد حذف صورة المنتج؟", "حذف", true,
                    () -> { dropNewImage(); image = null; renderImage(); }));
        }
    }

    /** يحذف الصورة المتّخذة في هذه الجلسة فقط — صورة الحفظ الأصلي لا تُمسّ. */
    private void dropNewImage() {
        if (newImage != null) {
            new File(UI.imgDir(activity), newImage).delete();
            // Clears image only when it shows the session file; an original image being displayed
            // is left alone.
            if (newImage.equals(image)) image = null;
            newImage = null;
        }
    }

    // ======================== الحفظ ==============================
    private void save() {
        fName.error(null); fPrice.error(null);
        String name = fName.value();
        if (name.isEmpty()) { fName.error("اكتب اسم المنتج"); return; }
        if (name.length() > 200) { fName.error("الاسم طويل جداً"); return; }
        // The parsed amount must fall between zero and Money.MAX_PRICE_C, or the price field shows
        // an error.
        long pc = Money.parseAmount(fPrice.value());
        // Values below zero or above MAX_PRICE_C are rejected.
        if (pc < 0 || pc > Money.MAX_PRICE_C) { fPrice.error("اكتب سعراً صالحاً (حتى خانتين عشريتين)"); return; }

        // حقل الكود قد يحتوي كوداً مكتوباً أو ممسوحاً لم يُضَف بعد: يُضمَّن إن كان صالحاً،
        // وإلا يُعرض الخطأ ولا يُحفظ المنتج.
        if (!tryAddCode()) return;

        Db.Product p = new Db.Product();
        // Id 0 marks a new product; an edit keeps orig.id so the existing record is written.
        p.id = orig != null ? orig.id : 0;
        p.name = name; p.priceC = pc; p.quick = quick; p.image = image;
        p.codes.addAll(codes);
        String err = db.saveProduct(p);
        // A database error is shown on the code field, and the sheet stays open with nothing
        // marked saved.
        if (err != null) { fCode.error(err); return; }

        // Set before dismiss so the dismiss handler does not delete the session image that was
        // just saved.
        saved = true;
        // With original "a.jpg" replaced by "b.jpg", a.jpg is deleted; with image cleared, the
        // original is deleted too; an unchanged image deletes nothing.
        if (oldImage != null && !oldImage.equals(image)) {   // استبدال/حذف الصورة الأصلية
            new File(UI.imgDir(activity), oldImage).delete();
            UI.dropImage(oldImage);
        }
        sheet.dismiss();
        activity.toast("حُفظ المنتج");
        if (onSaved != null) onSaved.run();
        activity.onCatalogChanged();
    }

    private void confirmDelete() {
        // orig is non-null here because the delete button is only built when editing.
        Sheet.confirm(activity, "حذف المنتج",
                "سيُحذف «" + orig.name + "» وأكواده. الفواتير القديمة لا تتأثر.",
                "حذف", true, () -> {
                    // deleteProduct returns the name of an image file to remove, or null when
                    // there is none.
                    String img = db.deleteProduct(orig.id);
                    if (img != null) {
                        new File(UI.imgDir(activity), img).delete();
                        UI.dropImage(img);
                    }
                    // An image picked in this session belongs to no product now.
                    dropNewImage();
                    // Marked saved so dismissing after the delete skips the image cleanup already
                    // done by dropNewImage.
                    saved = true;
                    sheet.dismiss();
                    activity.toast("حُذف المنتج");
                    if (onSaved != null) onSaved.run();
                    activity.onCatalogChanged();
                });
    }
}
