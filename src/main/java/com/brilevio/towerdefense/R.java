package com.brilevio.towerdefense;

/**
 * The Class R.
 * <p>
 * A fake class which has resource IDs.
 */
public final class R {

    private R() {
    }

    /**
     * The Class drawable.
     */
    public static final class drawable {
        /**
         * The ic_launcher resource ID.
         */
        public static int ic_launcher = 0x7f040006;


        private drawable() {
        }
    }

    /**
     * The Class string.
     */
    public static final class string {
        /**
         * The app_name resource ID.
         */
        public static int app_name = 0x7f080001;


        private string() {
        }
    }

    /**
     * The Class style.
     */
    public static final class style {
        /**
         * The Theme_TowerDefense resource ID.
         */
        public static int Theme_TowerDefense = 0x7f09000a;


        private style() {
        }
    }
}
