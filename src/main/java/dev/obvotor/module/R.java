package dev.obvotor.module;

/** 模块 UI 资源 id。 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int module_desc = 0x7f020001;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Obvotor = 0x7f030000;
        private style() {}
    }
}
