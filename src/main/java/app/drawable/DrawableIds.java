/*
 * Declares a fixed table of named int identifiers, one public static final field per name, with no
 * methods and no mutable state. Callers read a field by name and pass the int on; nothing here
 * maps a value back to a name. Values strictly increase in declaration order, so every value is
 * distinct, though the sequence has gaps between naming groups. Nearly all fields are compile-time
 * constants, but two get their values in the static initializer at the end, which changes how
 * other classes see them.
 */
package app.drawable;

/**
 * Being final, the class cannot be extended; it declares no constructor, so Java supplies a public
 * no-argument one, yet an instance carries nothing because every field is static. Keep the
 * strictly rising order when adding a name: neighbours that differ by one, such as 2131230726 and
 * 2131230727, leave no room, so a new value must go into one of the gaps or shift every later
 * value.
 */
public final class DrawableIds {
  /**
   * With a constant initializer this field is a compile-time constant: classes compiled against it
   * copy 2131230726 into their own code, so changing the value here has no effect on them until
   * they are recompiled. The same holds for every field in the class except the two assigned in
   * the static block.
   */
  public final static int abc_ab_share_pack_mtrl_alpha = 2131230726;

  public final static int abc_action_bar_item_background_material = 2131230727;

  public final static int abc_btn_borderless_material = 2131230728;

  public final static int abc_btn_check_material = 2131230729;

  /**
   * The suffixes 000 and 015 do not set the spacing: these two frames take adjacent values
   * 2131230730 and 2131230731, so the value of a frame cannot be computed from its suffix.
   */
  public final static int abc_btn_check_to_on_mtrl_000 = 2131230730;

  public final static int abc_btn_check_to_on_mtrl_015 = 2131230731;

  public final static int abc_btn_colored_material = 2131230732;

  public final static int abc_btn_default_mtrl_shape = 2131230733;

  public final static int abc_btn_radio_material = 2131230734;

  public final static int abc_btn_radio_to_on_mtrl_000 = 2131230735;

  public final static int abc_btn_radio_to_on_mtrl_015 = 2131230736;

  /**
   * Suffixes 00001 and 00012 likewise map to adjacent values 2131230737 and 2131230738.
   */
  public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230737;

  public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230738;

  public final static int abc_cab_background_internal_bg = 2131230739;

  public final static int abc_cab_background_top_material = 2131230740;

  public final static int abc_cab_background_top_mtrl_alpha = 2131230741;

  public final static int abc_control_background_material = 2131230742;

  public final static int abc_dialog_material_background = 2131230743;

  public final static int abc_edit_text_material = 2131230744;

  public final static int abc_ic_ab_back_material = 2131230745;

  public final static int abc_ic_arrow_drop_right_black_24dp = 2131230746;

  public final static int abc_ic_clear_material = 2131230747;

  public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230748;

  public final static int abc_ic_go_search_api_material = 2131230749;

  public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;

  public final static int abc_ic_menu_cut_mtrl_alpha = 2131230751;

  public final static int abc_ic_menu_overflow_material = 2131230752;

  public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;

  public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230754;

  public final static int abc_ic_menu_share_mtrl_alpha = 2131230755;

  public final static int abc_ic_search_api_material = 2131230756;

  /**
   * Full stars in 16dp, 36dp and 48dp take 2131230757 to 2131230759 and the half-star set follows
   * at 2131230760 to 2131230762, so full and half variants of one size are three apart, e.g. 36dp
   * is 2131230758 versus 2131230761.
   */
  public final static int abc_ic_star_black_16dp = 2131230757;

  public final static int abc_ic_star_black_36dp = 2131230758;

  public final static int abc_ic_star_black_48dp = 2131230759;

  public final static int abc_ic_star_half_black_16dp = 2131230760;

  public final static int abc_ic_star_half_black_36dp = 2131230761;

  public final static int abc_ic_star_half_black_48dp = 2131230762;

  public final static int abc_ic_voice_search_api_material = 2131230763;

  public final static int abc_item_background_holo_dark = 2131230764;

  public final static int abc_item_background_holo_light = 2131230765;

  public final static int abc_list_divider_material = 2131230766;

  public final static int abc_list_divider_mtrl_alpha = 2131230767;

  public final static int abc_list_focused_holo = 2131230768;

  public final static int abc_list_longpressed_holo = 2131230769;

  public final static int abc_list_pressed_holo_dark = 2131230770;

  public final static int abc_list_pressed_holo_light = 2131230771;

  public final static int abc_list_selector_background_transition_holo_dark = 2131230772;

  public final static int abc_list_selector_background_transition_holo_light = 2131230773;

  public final static int abc_list_selector_disabled_holo_dark = 2131230774;

  public final static int abc_list_selector_disabled_holo_light = 2131230775;

  public final static int abc_list_selector_holo_dark = 2131230776;

  public final static int abc_list_selector_holo_light = 2131230777;

  public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230778;

  public final static int abc_popup_background_mtrl_mult = 2131230779;

  public final static int abc_ratingbar_indicator_material = 2131230780;

  public final static int abc_ratingbar_material = 2131230781;

  public final static int abc_ratingbar_small_material = 2131230782;

  public final static int abc_scrubber_control_off_mtrl_alpha = 2131230783;

  /**
   * Frames 000 and 005 again sit at adjacent values, 2131230784 and 2131230785, another case where
   * the numeric suffix says nothing about the gap between values.
   */
  public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;

  public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;

  public final static int abc_scrubber_primary_mtrl_alpha = 2131230786;

  public final static int abc_scrubber_track_mtrl_alpha = 2131230787;

  public final static int abc_seekbar_thumb_material = 2131230788;

  public final static int abc_seekbar_tick_mark_material = 2131230789;

  public final static int abc_seekbar_track_material = 2131230790;

  public final static int abc_spinner_mtrl_am_alpha = 2131230791;

  public final static int abc_spinner_textfield_background_material = 2131230792;

  public final static int abc_switch_thumb_material = 2131230793;

  public final static int abc_switch_track_mtrl_alpha = 2131230794;

  public final static int abc_tab_indicator_material = 2131230795;

  public final static int abc_tab_indicator_mtrl_alpha = 2131230796;

  public final static int abc_text_cursor_material = 2131230797;

  /**
   * Each handle position has dark then light at consecutive values: left 2131230798 and
   * 2131230799, middle 2131230800 and 2131230801, right 2131230802 and 2131230803, in the order
   * the names sort.
   */
  public final static int abc_text_select_handle_left_mtrl_dark = 2131230798;

  public final static int abc_text_select_handle_left_mtrl_light = 2131230799;

  public final static int abc_text_select_handle_middle_mtrl_dark = 2131230800;

  public final static int abc_text_select_handle_middle_mtrl_light = 2131230801;

  public final static int abc_text_select_handle_right_mtrl_dark = 2131230802;

  public final static int abc_text_select_handle_right_mtrl_light = 2131230803;

  public final static int abc_textfield_activated_mtrl_alpha = 2131230804;

  public final static int abc_textfield_default_mtrl_alpha = 2131230805;

  public final static int abc_textfield_search_activated_mtrl_alpha = 2131230806;

  public final static int abc_textfield_search_default_mtrl_alpha = 2131230807;

  public final static int abc_textfield_search_material = 2131230808;

  /**
   * Ends the first unbroken run: from 2131230726 to 2131230809 it spans 84 consecutive values for
   * the 84 fields declared so far, so each field in the run equals 2131230726 plus its position
   * counted from zero.
   */
  public final static int abc_vector_test = 2131230809;

  /**
   * The value jumps from 2131230809 to 2131230954, leaving 144 integers between them unassigned in
   * this class; a new field taking one of them keeps the order only if declared between these two
   * fields.
   */
  public final static int ic_audiotrack_dark = 2131230954;

  public final static int ic_audiotrack_light = 2131230955;

  public final static int ic_dialog_close_dark = 2131230956;

  public final static int ic_dialog_close_light = 2131230957;

  /**
   * Collapse frames 00 to 15 are 2131230958 plus the frame number, so frame 15 is 2131230958 + 15
   * = 2131230973; adding an index to frame 00 gives the right field only while this run stays
   * unbroken.
   */
  public final static int ic_group_collapse_00 = 2131230958;

  public final static int ic_group_collapse_01 = 2131230959;

  public final static int ic_group_collapse_02 = 2131230960;

  public final static int ic_group_collapse_03 = 2131230961;

  public final static int ic_group_collapse_04 = 2131230962;

  public final static int ic_group_collapse_05 = 2131230963;

  public final static int ic_group_collapse_06 = 2131230964;

  public final static int ic_group_collapse_07 = 2131230965;

  public final static int ic_group_collapse_08 = 2131230966;

  public final static int ic_group_collapse_09 = 2131230967;

  public final static int ic_group_collapse_10 = 2131230968;

  public final static int ic_group_collapse_11 = 2131230969;

  public final static int ic_group_collapse_12 = 2131230970;

  public final static int ic_group_collapse_13 = 2131230971;

  public final static int ic_group_collapse_14 = 2131230972;

  public final static int ic_group_collapse_15 = 2131230973;

  /**
   * Expand frames start right after the last collapse frame, at 2131230974, under the same rule:
   * frame 07 is 2131230974 + 7 = 2131230981.
   */
  public final static int ic_group_expand_00 = 2131230974;

  public final static int ic_group_expand_01 = 2131230975;

  public final static int ic_group_expand_02 = 2131230976;

  public final static int ic_group_expand_03 = 2131230977;

  public final static int ic_group_expand_04 = 2131230978;

  public final static int ic_group_expand_05 = 2131230979;

  public final static int ic_group_expand_06 = 2131230980;

  public final static int ic_group_expand_07 = 2131230981;

  public final static int ic_group_expand_08 = 2131230982;

  public final static int ic_group_expand_09 = 2131230983;

  public final static int ic_group_expand_10 = 2131230984;

  public final static int ic_group_expand_11 = 2131230985;

  public final static int ic_group_expand_12 = 2131230986;

  public final static int ic_group_expand_13 = 2131230987;

  public final static int ic_group_expand_14 = 2131230988;

  public final static int ic_group_expand_15 = 2131230989;

  /**
   * Dark and light variants alternate from here, dark first and light one higher, e.g. pause is
   * 2131230990 and 2131230991.
   */
  public final static int ic_media_pause_dark = 2131230990;

  public final static int ic_media_pause_light = 2131230991;

  public final static int ic_media_play_dark = 2131230992;

  public final static int ic_media_play_light = 2131230993;

  public final static int ic_media_stop_dark = 2131230994;

  public final static int ic_media_stop_light = 2131230995;

  /**
   * Connected frames 00 to 30 interleave dark and light, giving 31 × 2 = 62 values from 2131230996
   * to 2131231057. Dark frame NN is 2131230996 + 2 × NN and its light partner is one higher; for
   * NN = 12 that gives 2131231020 and 2131231021, as declared below.
   */
  public final static int ic_mr_button_connected_00_dark = 2131230996;

  public final static int ic_mr_button_connected_00_light = 2131230997;

  public final static int ic_mr_button_connected_01_dark = 2131230998;

  public final static int ic_mr_button_connected_01_light = 2131230999;

  public final static int ic_mr_button_connected_02_dark = 2131231000;

  public final static int ic_mr_button_connected_02_light = 2131231001;

  public final static int ic_mr_button_connected_03_dark = 2131231002;

  public final static int ic_mr_button_connected_03_light = 2131231003;

  public final static int ic_mr_button_connected_04_dark = 2131231004;

  public final static int ic_mr_button_connected_04_light = 2131231005;

  public final static int ic_mr_button_connected_05_dark = 2131231006;

  public final static int ic_mr_button_connected_05_light = 2131231007;

  public final static int ic_mr_button_connected_06_dark = 2131231008;

  public final static int ic_mr_button_connected_06_light = 2131231009;

  public final static int ic_mr_button_connected_07_dark = 2131231010;

  public final static int ic_mr_button_connected_07_light = 2131231011;

  public final static int ic_mr_button_connected_08_dark = 2131231012;

  public final static int ic_mr_button_connected_08_light = 2131231013;

  public final static int ic_mr_button_connected_09_dark = 2131231014;

  public final static int ic_mr_button_connected_09_light = 2131231015;

  public final static int ic_mr_button_connected_10_dark = 2131231016;

  public final static int ic_mr_button_connected_10_light = 2131231017;

  public final static int ic_mr_button_connected_11_dark = 2131231018;

  public final static int ic_mr_button_connected_11_light = 2131231019;

  public final static int ic_mr_button_connected_12_dark = 2131231020;

  public final static int ic_mr_button_connected_12_light = 2131231021;

  public final static int ic_mr_button_connected_13_dark = 2131231022;

  public final static int ic_mr_button_connected_13_light = 2131231023;

  public final static int ic_mr_button_connected_14_dark = 2131231024;

  public final static int ic_mr_button_connected_14_light = 2131231025;

  public final static int ic_mr_button_connected_15_dark = 2131231026;

  public final static int ic_mr_button_connected_15_light = 2131231027;

  public final static int ic_mr_button_connected_16_dark = 2131231028;

  public final static int ic_mr_button_connected_16_light = 2131231029;

  public final static int ic_mr_button_connected_17_dark = 2131231030;

  public final static int ic_mr_button_connected_17_light = 2131231031;

  public final static int ic_mr_button_connected_18_dark = 2131231032;

  public final static int ic_mr_button_connected_18_light = 2131231033;

  public final static int ic_mr_button_connected_19_dark = 2131231034;

  public final static int ic_mr_button_connected_19_light = 2131231035;

  public final static int ic_mr_button_connected_20_dark = 2131231036;

  public final static int ic_mr_button_connected_20_light = 2131231037;

  public final static int ic_mr_button_connected_21_dark = 2131231038;

  public final static int ic_mr_button_connected_21_light = 2131231039;

  public final static int ic_mr_button_connected_22_dark = 2131231040;

  public final static int ic_mr_button_connected_22_light = 2131231041;

  public final static int ic_mr_button_connected_23_dark = 2131231042;

  public final static int ic_mr_button_connected_23_light = 2131231043;

  public final static int ic_mr_button_connected_24_dark = 2131231044;

  public final static int ic_mr_button_connected_24_light = 2131231045;

  public final static int ic_mr_button_connected_25_dark = 2131231046;

  public final static int ic_mr_button_connected_25_light = 2131231047;

  public final static int ic_mr_button_connected_26_dark = 2131231048;

  public final static int ic_mr_button_connected_26_light = 2131231049;

  public final static int ic_mr_button_connected_27_dark = 2131231050;

  public final static int ic_mr_button_connected_27_light = 2131231051;

  public final static int ic_mr_button_connected_28_dark = 2131231052;

  public final static int ic_mr_button_connected_28_light = 2131231053;

  public final static int ic_mr_button_connected_29_dark = 2131231054;

  public final static int ic_mr_button_connected_29_light = 2131231055;

  public final static int ic_mr_button_connected_30_dark = 2131231056;

  public final static int ic_mr_button_connected_30_light = 2131231057;

  /**
   * Connecting frames repeat that layout from 2131231058: dark frame NN is 2131231058 + 2 × NN, so
   * frame 30 dark is 2131231058 + 60 = 2131231118 with its light partner at 2131231119, again 62
   * values in all.
   */
  public final static int ic_mr_button_connecting_00_dark = 2131231058;

  public final static int ic_mr_button_connecting_00_light = 2131231059;

  public final static int ic_mr_button_connecting_01_dark = 2131231060;

  public final static int ic_mr_button_connecting_01_light = 2131231061;

  public final static int ic_mr_button_connecting_02_dark = 2131231062;

  public final static int ic_mr_button_connecting_02_light = 2131231063;

  public final static int ic_mr_button_connecting_03_dark = 2131231064;

  public final static int ic_mr_button_connecting_03_light = 2131231065;

  public final static int ic_mr_button_connecting_04_dark = 2131231066;

  public final static int ic_mr_button_connecting_04_light = 2131231067;

  public final static int ic_mr_button_connecting_05_dark = 2131231068;

  public final static int ic_mr_button_connecting_05_light = 2131231069;

  public final static int ic_mr_button_connecting_06_dark = 2131231070;

  public final static int ic_mr_button_connecting_06_light = 2131231071;

  public final static int ic_mr_button_connecting_07_dark = 2131231072;

  public final static int ic_mr_button_connecting_07_light = 2131231073;

  public final static int ic_mr_button_connecting_08_dark = 2131231074;

  public final static int ic_mr_button_connecting_08_light = 2131231075;

  public final static int ic_mr_button_connecting_09_dark = 2131231076;

  public final static int ic_mr_button_connecting_09_light = 2131231077;

  public final static int ic_mr_button_connecting_10_dark = 2131231078;

  public final static int ic_mr_button_connecting_10_light = 2131231079;

  public final static int ic_mr_button_connecting_11_dark = 2131231080;

  public final static int ic_mr_button_connecting_11_light = 2131231081;

  public final static int ic_mr_button_connecting_12_dark = 2131231082;

  public final static int ic_mr_button_connecting_12_light = 2131231083;

  public final static int ic_mr_button_connecting_13_dark = 2131231084;

  public final static int ic_mr_button_connecting_13_light = 2131231085;

  public final static int ic_mr_button_connecting_14_dark = 2131231086;

  public final static int ic_mr_button_connecting_14_light = 2131231087;

  public final static int ic_mr_button_connecting_15_dark = 2131231088;

  public final static int ic_mr_button_connecting_15_light = 2131231089;

  public final static int ic_mr_button_connecting_16_dark = 2131231090;

  public final static int ic_mr_button_connecting_16_light = 2131231091;

  public final static int ic_mr_button_connecting_17_dark = 2131231092;

  public final static int ic_mr_button_connecting_17_light = 2131231093;

  public final static int ic_mr_button_connecting_18_dark = 2131231094;

  public final static int ic_mr_button_connecting_18_light = 2131231095;

  public final static int ic_mr_button_connecting_19_dark = 2131231096;

  public final static int ic_mr_button_connecting_19_light = 2131231097;

  public final static int ic_mr_button_connecting_20_dark = 2131231098;

  public final static int ic_mr_button_connecting_20_light = 2131231099;

  public final static int ic_mr_button_connecting_21_dark = 2131231100;

  public final static int ic_mr_button_connecting_21_light = 2131231101;

  public final static int ic_mr_button_connecting_22_dark = 2131231102;

  public final static int ic_mr_button_connecting_22_light = 2131231103;

  public final static int ic_mr_button_connecting_23_dark = 2131231104;

  public final static int ic_mr_button_connecting_23_light = 2131231105;

  public final static int ic_mr_button_connecting_24_dark = 2131231106;

  public final static int ic_mr_button_connecting_24_light = 2131231107;

  public final static int ic_mr_button_connecting_25_dark = 2131231108;

  public final static int ic_mr_button_connecting_25_light = 2131231109;

  public final static int ic_mr_button_connecting_26_dark = 2131231110;

  public final static int ic_mr_button_connecting_26_light = 2131231111;

  public final static int ic_mr_button_connecting_27_dark = 2131231112;

  public final static int ic_mr_button_connecting_27_light = 2131231113;

  public final static int ic_mr_button_connecting_28_dark = 2131231114;

  public final static int ic_mr_button_connecting_28_light = 2131231115;

  public final static int ic_mr_button_connecting_29_dark = 2131231116;

  public final static int ic_mr_button_connecting_29_light = 2131231117;

  public final static int ic_mr_button_connecting_30_dark = 2131231118;

  public final static int ic_mr_button_connecting_30_light = 2131231119;

  /**
   * The button states continue without a gap after the last connecting frame, dark before light
   * for each state, while the grey entry at 2131231124 stands alone with no dark or light partner.
   */
  public final static int ic_mr_button_disabled_dark = 2131231120;

  public final static int ic_mr_button_disabled_light = 2131231121;

  public final static int ic_mr_button_disconnected_dark = 2131231122;

  public final static int ic_mr_button_disconnected_light = 2131231123;

  public final static int ic_mr_button_grey = 2131231124;

  /**
   * Values skip 2131231125 to 2131231127 here. Within this group the order follows the names
   * rather than dark/light pairs: speaker_dark, speaker_group_dark, speaker_group_light, then
   * speaker_light take 2131231128 to 2131231131, so the speaker dark and light values are three
   * apart, not one.
   */
  public final static int ic_vol_type_speaker_dark = 2131231128;

  public final static int ic_vol_type_speaker_group_dark = 2131231129;

  public final static int ic_vol_type_speaker_group_light = 2131231130;

  public final static int ic_vol_type_speaker_light = 2131231131;

  public final static int ic_vol_type_tv_dark = 2131231132;

  public final static int ic_vol_type_tv_light = 2131231133;

  /**
   * After 2131231133 the next value is 2131231166, skipping 32 integers; this block then runs
   * without a break through 2131231185, including the two fields set in the static initializer.
   */
  public final static int mr_button_connected_dark = 2131231166;

  public final static int mr_button_connected_light = 2131231167;

  public final static int mr_button_connecting_dark = 2131231168;

  public final static int mr_button_connecting_light = 2131231169;

  public final static int mr_button_dark = 2131231170;

  public final static int mr_button_light = 2131231171;

  public final static int mr_dialog_close_dark = 2131231172;

  public final static int mr_dialog_close_light = 2131231173;

  public final static int mr_dialog_material_background_dark = 2131231174;

  public final static int mr_dialog_material_background_light = 2131231175;

  /**
   * Declared blank, final without an initializer, so Java requires exactly one assignment in the
   * static initializer below, which supplies 2131231176. It is therefore not a compile-time
   * constant: other classes read it from this class at run time instead of copying it, it cannot
   * serve as a switch case label, and reading it causes this class to be initialized first.
   */
  public final static int mr_group_collapse;

  /**
   * Also blank final and set below to 2131231177, one above the collapse entry, which keeps the
   * run from 2131231166 to 2131231185 free of gaps. Deleting its assignment in the static block,
   * or adding an initializer here as well, would stop the class from compiling.
   */
  public final static int mr_group_expand;

  /**
   * Resumes at 2131231178 directly after the two values assigned in the static block, so those two
   * fields still slot into the ascending sequence even though their declarations carry no
   * initializer.
   */
  public final static int mr_media_pause_dark = 2131231178;

  public final static int mr_media_pause_light = 2131231179;

  public final static int mr_media_play_dark = 2131231180;

  public final static int mr_media_play_light = 2131231181;

  public final static int mr_media_stop_dark = 2131231182;

  public final static int mr_media_stop_light = 2131231183;

  public final static int mr_vol_type_audiotrack_dark = 2131231184;

  public final static int mr_vol_type_audiotrack_light = 2131231185;

  /**
   * The value jumps from 2131231185 to 2131231191, leaving 2131231186 to 2131231190 unassigned in
   * this class; the notification group then runs unbroken to 2131231202, twelve values for twelve
   * fields.
   */
  public final static int notification_action_background = 2131231191;

  public final static int notification_bg = 2131231192;

  public final static int notification_bg_low = 2131231193;

  public final static int notification_bg_low_normal = 2131231194;

  public final static int notification_bg_low_pressed = 2131231195;

  public final static int notification_bg_normal = 2131231196;

  public final static int notification_bg_normal_pressed = 2131231197;

  public final static int notification_icon_background = 2131231198;

  public final static int notification_template_icon_bg = 2131231199;

  public final static int notification_template_icon_low_bg = 2131231200;

  public final static int notification_tile_bg = 2131231201;

  public final static int notify_panel_notification_icon_bg = 2131231202;

  /**
   * The widest jump in the class, from 2131231202 to 2131231305, leaves 102 integers unassigned
   * here; the tooltip pair ends the sequence at 2131231306, the largest value declared.
   */
  public final static int tooltip_frame_dark = 2131231305;

  public final static int tooltip_frame_light = 2131231306;

  static {
    // Runs once, when the class is initialized, and is the only place the two blank finals get
    // values; code that read them during this class's initialization before this line would see
    // the default 0. The value 2131231176 fits between 2131231175 and 2131231178 declared above.
    mr_group_collapse = 2131231176;
    // Neither statement reads the other, so their order does not matter, but each must run exactly
    // once for the blank final to be definitely assigned and the class to compile.
    mr_group_expand = 2131231177;
  }
}
