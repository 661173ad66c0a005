/*
 * Defines int constants that name resources, grouped into nested classes by kind: dimensions, view
 * ids and layouts. Each field is a static final int set from a literal, so it is a compile-time
 * constant that the Java compiler copies into every class that reads it. A class built against an
 * older value keeps that old number until it is recompiled too. No code runs here and nothing
 * holds state, so the classes serve only as namespaces for these keys.
 */
package com.valrario.android.multipicker;

/**
 * Declared final and has no members of its own, so it cannot be extended and adds nothing beyond
 * the three nested namespaces.
 */
public final class Resources {
    /**
     * Dimension keys. The numbers do not follow name order, as the first three entries show, so
     * code must not derive ranges, order or neighbours from them. All values in this class are
     * distinct. Each one must match the id that the packaged resources give the same name, or a
     * lookup returns a different resource or fails.
     */
    public static final class DimenRes
     {
        public static final int abc_action_bar_default_height_material = 2131296257;
        public static final int abc_action_bar_icon_vertical_padding_material = 2131296281;
        public static final int abc_action_bar_progress_bar_size = 2131296258;
        public static final int abc_action_bar_stacked_max_height = 2131296284;
        public static final int abc_action_bar_stacked_tab_max_width = 2131296285;
        public static final int abc_action_bar_subtitle_bottom_margin_material = 2131296286;
        public static final int abc_action_bar_subtitle_top_margin_material = 2131296287;
        public static final int abc_action_button_min_height_material = 2131296288;
        public static final int abc_action_button_min_width_material = 2131296289;
        public static final int abc_action_button_min_width_overflow_material = 2131296290;
        public static final int abc_config_prefDialogWidth = 2131296261;
        public static final int abc_control_inset_material = 2131296296;
        public static final int abc_control_padding_material = 2131296297;
        public static final int abc_dropdownitem_icon_width = 2131296303;
        public static final int abc_dropdownitem_text_padding_left = 2131296304;
        public static final int abc_dropdownitem_text_padding_right = 2131296305;
        public static final int abc_panel_menu_list_width = 2131296311;
        public static final int abc_search_view_preferred_width = 2131296312;
        public static final int abc_search_view_text_min_width = 2131296268;
        public static final int abc_text_size_body_1_material = 2131296316;
        public static final int abc_text_size_body_2_material = 2131296317;
        public static final int abc_text_size_button_material = 2131296318;
        public static final int abc_text_size_caption_material = 2131296319;
        public static final int abc_text_size_display_1_material = 2131296320;
        public static final int abc_text_size_display_2_material = 2131296321;
        public static final int abc_text_size_display_3_material = 2131296322;
        public static final int abc_text_size_display_4_material = 2131296323;
        public static final int abc_text_size_headline_material = 2131296324;
        public static final int abc_text_size_large_material = 2131296325;
        public static final int abc_text_size_medium_material = 2131296326;
        public static final int abc_text_size_menu_material = 2131296327;
        public static final int abc_text_size_small_material = 2131296328;
        public static final int abc_text_size_subhead_material = 2131296329;
        public static final int abc_text_size_subtitle_material_toolbar = 2131296259;
        public static final int abc_text_size_title_material = 2131296330;
        public static final int abc_text_size_title_material_toolbar = 2131296260;
        public static final int disabled_alpha_material_dark = 2131296372;
        public static final int disabled_alpha_material_light = 2131296373;
        /**
         * item_image_gallery and item_image_margin_gallery are the only entries here without the
         * abc_ or disabled_alpha prefixes. Like the others, they are plain keys and hold no size
         * themselves.
         */
        public static final int item_image_gallery = 2131296378;
        public static final int item_image_margin_gallery = 2131296379;
    }
	/**
	 * View id keys. All sixty-six values here are distinct, so they can serve together as case
	 * labels in one switch or as keys in one map. An added entry that repeats a number would make
	 * such a switch fail to compile and would give two names the same view id.
	 */
	public static final class IdRes
	{
        public static final int action_bar = 2131558503;
        public static final int action_bar_activity_content = 2131558400;
        public static final int action_bar_container = 2131558502;
        public static final int action_bar_root = 2131558498;
        public static final int action_bar_spinner = 2131558401;
        public static final int action_bar_subtitle = 2131558472;
        public static final int action_bar_title = 2131558471;
        public static final int action_context_bar = 2131558504;
        public static final int action_menu_divider = 2131558402;
        public static final int action_menu_presenter = 2131558403;
        public static final int action_mode_bar = 2131558500;
        public static final int action_mode_bar_stub = 2131558499;
        public static final int action_mode_close_button = 2131558473;
        public static final int activity_chooser_view_content = 2131558474;
        public static final int always = 2131558459;
        public static final int beginning = 2131558449;
        public static final int checkbox = 2131558495;
        public static final int collapseActionView = 2131558460;
        public static final int decor_content_parent = 2131558501;
        public static final int default_activity_button = 2131558477;
        public static final int disableHome = 2131558417;
        public static final int edit_query = 2131558505;
        public static final int end = 2131558412;
        public static final int expand_activities_button = 2131558475;
        public static final int expanded_menu = 2131558494;
        /**
         * gridGallery, image_checkbox, image_on_device and the two page_multipicker ids are
         * compared by value like every other key here. A lookup by one of them finds a view only
         * inside a layout that assigns that id.
         */
        public static final int gridGallery = 2131558717;
        public static final int home = 2131558404;
        public static final int homeAsUp = 2131558418;
        public static final int icon = 2131558479;
        public static final int ifRoom = 2131558461;
        public static final int image = 2131558476;
        public static final int image_checkbox = 2131558623;
        public static final int image_on_device = 2131558622;
        public static final int listMode = 2131558414;
        public static final int list_item = 2131558478;
        public static final int middle = 2131558450;
        public static final int never = 2131558462;
        public static final int none = 2131558419;
        public static final int normal = 2131558415;
        public static final int page_multipicker_caption = 2131558718;
        public static final int page_multipicker_ok_button = 2131558719;
        public static final int progress_circular = 2131558406;
        public static final int progress_horizontal = 2131558407;
        public static final int radio = 2131558497;
        public static final int search_badge = 2131558507;
        public static final int search_bar = 2131558506;
        public static final int search_button = 2131558508;
        public static final int search_close_btn = 2131558513;
        public static final int search_edit_frame = 2131558509;
        public static final int search_go_btn = 2131558515;
        public static final int search_mag_icon = 2131558510;
        public static final int search_plate = 2131558511;
        public static final int search_src_text = 2131558512;
        public static final int search_voice_btn = 2131558516;
        public static final int shortcut = 2131558496;
        public static final int showCustom = 2131558420;
        public static final int showHome = 2131558421;
        public static final int showTitle = 2131558422;
        public static final int split_action_bar = 2131558408;
        public static final int submit_area = 2131558514;
        public static final int tabMode = 2131558416;
        public static final int title = 2131558480;
        public static final int up = 2131558409;
        public static final int useLogo = 2131558423;
        public static final int withText = 2131558463;
        public static final int wrap_content = 2131558429;
	}
	/**
	 * Layout keys, also all distinct. Each must equal the id the build assigns to the layout of
	 * that name. All three classes use plain int, so passing a DimenRes or IdRes value where a
	 * layout id is expected still compiles, but it finds a different resource or none.
	 */
	public static final class LayoutRes
	{
	    public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_item_layout = 2130903057;
        public static final int abc_screen_content_include = 2130903058;
        public static final int abc_screen_simple = 2130903059;
        public static final int abc_screen_simple_overlay_action_mode = 2130903060;
        public static final int abc_screen_toolbar = 2130903061;
        public static final int abc_search_dropdown_item_icons_2line = 2130903062;
        public static final int abc_search_view = 2130903063;
        /**
         * item_gallery and page_multipicker follow the same rule and must stay in step with the
         * layout files of those names when either is renamed.
         */
        public static final int item_gallery = 2130903108;
        public static final int page_multipicker = 2130903155;
        public static final int support_simple_spinner_dropdown_item = 2130903165;
	}
}
