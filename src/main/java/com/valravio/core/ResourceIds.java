/*
 * Holds fixed integer resource ids as named constants in two groups, view ids and layout ids. Each
 * value is a literal, so it must match the id the resource actually gets.
 */
package com.valravio.core;

public final class ResourceIds {

    public static final class ViewIds {
        public static final int text = 2131558668;
        public static final int fragment_addon = 2131558587;
        public static final int datetext = 2131558608;
        public static final int timer = 2131558605;
        public static final int progressBar1 = 2131558543;
    }

    public static final class LayoutIds {
        public static final int inc_message_date_separator = 2130903097;
        public static final int inc_message_blank = 2130903096;
        public static final int xiph_copyright = 2130903172;
        public static final int fragment_timer = 2130903093;
    }

}
