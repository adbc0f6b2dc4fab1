package com.zennelin.tv;

/**
 * 资源类：包含应用所有资源的ID
 * 该类为自动生成，请勿手动修改
 */
public final class R {
    private R() {
    }


    /**
     * 尺寸资源定义类
     */
    public static final class dimen {
        private dimen() {
        }

        public static int action_button_height = 2130968576;
        public static int action_button_margin_end = 2130968577;
        public static int action_button_min_height = 2130968578;
        public static int action_button_pad_h = 2130968579;
        public static int action_button_pad_v = 2130968580;
        public static int brand_logo_size = 2130968581;
        public static int brand_margin_end = 2130968582;
        public static int catalog_rail_btn_height = 2130968583;
        public static int catalog_rail_btn_text = 2130968584;
        public static int catalog_rail_gap = 2130968585;
        public static int catalog_rail_label_text = 2130968586;
        public static int catalog_rail_pad = 2130968587;
        public static int catalog_rail_width = 2130968588;
        public static int category_tag_gap = 2130968589;
        public static int category_tag_group_padding = 2130968590;
        public static int common_button_min_height = 2130968591;
        public static int common_circle_button_size = 2130968592;
        public static int common_pill_button_min_height = 2130968593;
        public static int detail_cover_corner_radius = 2130968601;
        public static int detail_cover_height = 2130968602;
        public static int detail_cover_margin_end = 2130968603;
        public static int detail_cover_width = 2130968604;
        public static int detail_desc_pad_v = 2130968605;
        public static int detail_grid_btn_height = 2130968606;
        public static int detail_grid_btn_margin = 2130968607;
        public static int detail_group_btn_height = 2130968608;
        public static int detail_group_btn_margin_end = 2130968609;
        public static int detail_group_btn_min_height = 2130968610;
        public static int detail_group_btn_pad_h = 2130968611;
        public static int detail_group_btn_pad_v = 2130968612;
        public static int detail_group_pad_bottom = 2130968613;
        public static int episode_drawer_detail_btn_height = 2130968614;
        public static int episode_drawer_detail_btn_min_height = 2130968615;
        public static int episode_drawer_detail_btn_pad_h = 2130968616;
        public static int episode_drawer_detail_btn_pad_v = 2130968617;
        public static int episode_drawer_margin_bottom = 2130968618;
        public static int episode_drawer_margin_h = 2130968619;
        public static int episode_drawer_pad_h = 2130968620;
        public static int episode_drawer_pad_v = 2130968621;
        public static int episode_drawer_scroll_offset = 2130968622;
        public static int episode_drawer_tabs_pad_top = 2130968623;
        public static int episode_drawer_title_margin_end = 2130968624;
        public static int episode_group_btn_height = 2130968625;
        public static int episode_group_btn_margin_end = 2130968626;
        public static int episode_group_btn_min_height = 2130968627;
        public static int episode_group_btn_pad_h = 2130968628;
        public static int episode_group_btn_pad_v = 2130968629;
        public static int episode_item_btn_height = 2130968630;
        public static int episode_item_btn_margin_end = 2130968631;
        public static int episode_item_btn_min_height = 2130968632;
        public static int episode_item_btn_pad_h = 2130968633;
        public static int episode_item_btn_pad_v = 2130968634;
        public static int header_height = 2130968673;
        public static int header_padding_h = 2130968674;
        public static int header_padding_v = 2130968675;
        public static int hero_desc_line_spacing = 2130968676;
        public static int hero_desc_pad_top = 2130968677;
        public static int hero_margin_start = 2130968678;
        public static int hero_meta_pad_bottom = 2130968679;
        public static int hero_tag_pad_h = 2130968680;
        public static int hero_tag_pad_v = 2130968681;
        public static int hero_title_pad_v = 2130968682;
        public static int hero_top_margin = 2130968683;
        public static int indicator_icon_margin_end = 2130968684;
        public static int indicator_icon_size = 2130968685;
        public static int indicator_margin_bottom = 2130968686;
        public static int indicator_margin_h = 2130968687;
        public static int indicator_pad_h_end = 2130968688;
        public static int indicator_pad_h_start = 2130968689;
        public static int indicator_pad_v = 2130968690;
        public static int nav_button_height = 2130968694;
        public static int nav_button_margin_end = 2130968695;
        public static int nav_button_min_height = 2130968696;
        public static int nav_button_pad_h = 2130968697;
        public static int nav_button_pad_v = 2130968698;
        public static int progress_bar_height = 2130968714;
        public static int progress_bar_margin_top = 2130968715;
        public static int progress_box_margin_bottom = 2130968716;
        public static int progress_box_margin_start = 2130968717;
        public static int rank_tab_margin_end = 2130968718;
        public static int rank_tab_pad_bottom = 2130968719;
        public static int scrim_bottom_height = 2130968720;
        public static int scrim_top_height = 2130968721;
        public static int search_btn_height = 2130968722;
        public static int search_btn_width = 2130968723;
        public static int search_input_height = 2130968724;
        public static int search_input_margin_bottom = 2130968725;
        public static int search_input_pad_h = 2130968726;
        public static int search_input_pad_v = 2130968727;
        public static int search_page_pad_h = 2130968728;
        public static int search_page_pad_v = 2130968729;
        public static int seek_hud_delta_margin_end = 2130968730;
        public static int seek_hud_delta_pad_h = 2130968731;
        public static int seek_hud_delta_pad_v = 2130968732;
        public static int seek_hud_pad_h_end = 2130968733;
        public static int seek_hud_pad_h_start = 2130968734;
        public static int seek_hud_pad_v = 2130968735;
        public static int series_card_badge_pad_bottom = 2130968736;
        public static int series_card_badge_pad_h = 2130968737;
        public static int series_card_image_height = 2130968738;
        public static int series_card_margin = 2130968739;
        public static int series_card_progress_height = 2130968740;
        public static int series_card_progress_margin_top = 2130968741;
        public static int series_card_title_pad_bottom = 2130968742;
        public static int series_card_title_pad_h = 2130968743;
        public static int series_card_title_pad_top = 2130968744;
        public static int series_rank_badge_radius = 2130968745;
        public static int settings_input_height = 2130968746;
        public static int settings_input_margin_bottom = 2130968747;
        public static int settings_input_margin_top = 2130968748;
        public static int settings_input_pad_h = 2130968749;
        public static int settings_input_pad_v = 2130968750;
        public static int switch_hint_badge_pad_h = 2130968751;
        public static int switch_hint_badge_pad_v = 2130968752;
        public static int switch_hint_margin_bottom = 2130968753;
        public static int switch_hint_min_width = 2130968754;
        public static int switch_hint_pad_h = 2130968755;
        public static int switch_hint_pad_v = 2130968756;
    }

    /**
     * 可绘制资源定义类
     */
    public static final class drawable {
        private drawable() {
        }

        public static int tv_launcher_banner = 2131034212;
    }

    /**
     * Mipmap资源定义类
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
    }

    /**
     * 样式资源定义类
     */
    public static final class style {
        private style() {
        }

        public static int TvTheme = 2131558437;
    }
}
