package com.qualarel.unity;

public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int native_share_app_icon=0x7f080075;

        public static int native_share_app_name=0x7f080076;

        public static int native_share_grid_view_holder=0x7f080077;
    }

    public static final class layout {

        private layout() {
        }

        public static int native_share_custom_dialog_holder=0x7f0b001f;

        public static int native_share_grid_element=0x7f0b0020;

        public static int native_share_grid_view=0x7f0b0021;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_NativeShareTransparent=0x7f0f0110;
    }

}
