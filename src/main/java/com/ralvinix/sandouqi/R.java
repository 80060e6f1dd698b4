package com.ralvinix.sandouqi;

public final class R {
    public static final class string { public static final int app_name = 2130837504; }
    public static final class drawable {
        public static final int ic_add = 2130771968, ic_apps = 2130771969, ic_back = 2130771970,
                ic_backspace = 2130771971, ic_backup = 2130771972, ic_barcode = 2130771973,
                ic_camera = 2130771974, ic_camera_off = 2130771975, ic_cart = 2130771976,
                ic_check = 2130771977, ic_close = 2130771978, ic_delete = 2130771979,
                ic_download = 2130771980, ic_edit = 2130771981, ic_flash = 2130771982,
                ic_flash_off = 2130771983, ic_image = 2130771984, ic_inventory = 2130771985,
                ic_keyboard = 2130771986, ic_launcher = 2130771987, ic_list = 2130771988,
                ic_lock = 2130771989, ic_pause = 2130771990, ic_pay = 2130771991,
                ic_percent = 2130771992, ic_receipt = 2130771993, ic_refresh = 2130771994,
                ic_remove = 2130771995, ic_search = 2130771996, ic_settings = 2130771997,
                ic_share = 2130771998, ic_shuffle = 2130771999, ic_star = 2130772000,
                ic_store = 2130772001, ic_upload = 2130772002, ic_warning = 2130772003;
        public static final int zex_built = 2130772004, zex_div = 2130772005, zex_mark = 2130772006,
                zex_studio = 2130772007, zex_zex = 2130772008;
    }
}
