package it.valneno.nonet;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int stats_days_abbrev = 0x7f020000;

    public static int stats_months_abbrev = 0x7f020001;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;

    public static int purple_200 = 0x7f030012;

    public static int purple_500 = 0x7f030013;

    public static int purple_700 = 0x7f030014;

    public static int teal_200 = 0x7f030015;

    public static int teal_700 = 0x7f030016;

    public static int white = 0x7f030019;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f05001c;

    public static int ic_launcher_foreground = 0x7f05001d;

    public static int nonet_center = 0x7f05001e;

    public static int nonet_dragon = 0x7f05001f;

    public static int nonet_splash_icon = 0x7f050020;
  }

  public static final class id {
    private id() {}

    public static int widget_dial = 0x7f060061;

    public static int widget_root = 0x7f060062;
  }

  public static final class layout {
    private layout() {}

    public static int widget_nonet_status = 0x7f080009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;
  }

  public static final class string {
    private string() {}

    public static int accessibility_service_description = 0x7f0b0000;

    public static int app_name = 0x7f0b0002;

    public static int apps_create_preset_btn = 0x7f0b0003;

    public static int apps_no_preset_body = 0x7f0b0004;

    public static int apps_no_preset_title = 0x7f0b0005;

    public static int apps_screen_title = 0x7f0b0006;

    public static int back = 0x7f0b0007;

    public static int block_nfc_cd = 0x7f0b0008;

    public static int block_nfc_hint = 0x7f0b0009;

    public static int block_ok = 0x7f0b000a;

    public static int block_open_nonet = 0x7f0b000b;

    public static int block_strict_body = 0x7f0b000c;

    public static int block_strict_title = 0x7f0b000d;

    public static int block_subtitle = 0x7f0b000e;

    public static int cancel = 0x7f0b0016;

    public static int coming_soon = 0x7f0b0019;

    public static int delete = 0x7f0b002e;

    public static int device_admin_description = 0x7f0b002f;

    public static int disclosure_accept = 0x7f0b0030;

    public static int disclosure_decline = 0x7f0b0031;

    public static int disclosure_does_1 = 0x7f0b0032;

    public static int disclosure_does_2 = 0x7f0b0033;

    public static int disclosure_does_3 = 0x7f0b0034;

    public static int disclosure_does_body = 0x7f0b0140;

    public static int disclosure_does_not_1 = 0x7f0b0035;

    public static int disclosure_does_not_2 = 0x7f0b0036;

    public static int disclosure_does_not_3 = 0x7f0b0037;

    public static int disclosure_does_not_4 = 0x7f0b0038;

    public static int disclosure_does_not_title = 0x7f0b0039;

    public static int disclosure_does_note = 0x7f0b003a;

    public static int disclosure_does_title = 0x7f0b003b;

    public static int disclosure_doesnt_body = 0x7f0b0141;

    public static int disclosure_doesnt_title = 0x7f0b0142;

    public static int disclosure_footer = 0x7f0b003c;

    public static int disclosure_intro = 0x7f0b003d;

    public static int disclosure_privacy_body = 0x7f0b003e;

    public static int disclosure_privacy_link = 0x7f0b003f;

    public static int disclosure_privacy_title = 0x7f0b0040;

    public static int disclosure_title = 0x7f0b0041;

    public static int disclosure_what_is_body = 0x7f0b0143;

    public static int disclosure_what_is_points = 0x7f0b0144;

    public static int disclosure_what_is_title = 0x7f0b0145;

    public static int disclosure_why_body = 0x7f0b0146;

    public static int disclosure_why_title = 0x7f0b0147;

    public static int focus_active_title = 0x7f0b0044;

    public static int focus_badge_concentrated = 0x7f0b0045;

    public static int focus_scan_to_unlock = 0x7f0b0046;

    public static int focus_sos_button = 0x7f0b0047;

    public static int gcm_defaultSenderId = 0x7f0b0048;

    public static int google_api_key = 0x7f0b0049;

    public static int google_app_id = 0x7f0b004a;

    public static int google_crash_reporting_api_key = 0x7f0b004b;

    public static int google_storage_bucket = 0x7f0b004c;

    public static int home_default_mode_name = 0x7f0b004d;

    public static int home_no_schedule = 0x7f0b004e;

    public static int home_pair_pod_first = 0x7f0b004f;

    public static int home_promo_body = 0x7f0b0050;

    public static int home_promo_cta = 0x7f0b0051;

    public static int home_promo_title = 0x7f0b0052;

    public static int home_schedule_automatic = 0x7f0b0053;

    public static int home_schedule_today = 0x7f0b0054;

    public static int home_start = 0x7f0b0055;

    public static int home_tab = 0x7f0b0056;

    public static int home_tap_to_activate = 0x7f0b0057;

    public static int more_badge_coming_soon = 0x7f0b0093;

    public static int more_pod_connected = 0x7f0b0094;

    public static int more_pod_not_connected = 0x7f0b0095;

    public static int more_row_email = 0x7f0b0096;

    public static int more_row_language = 0x7f0b0097;

    public static int more_row_map = 0x7f0b0098;

    public static int more_row_notifications = 0x7f0b0099;

    public static int more_row_permissions = 0x7f0b009a;

    public static int more_row_pod = 0x7f0b009b;

    public static int more_row_pod_connect = 0x7f0b009c;

    public static int more_row_pod_disconnect = 0x7f0b009d;

    public static int more_row_privacy = 0x7f0b009e;

    public static int more_row_review = 0x7f0b009f;

    public static int more_row_whatsapp = 0x7f0b00a0;

    public static int more_screen_title = 0x7f0b00a1;

    public static int more_section_contact = 0x7f0b00a2;

    public static int more_section_info = 0x7f0b00a3;

    public static int more_section_settings = 0x7f0b00a4;

    public static int nfc_close = 0x7f0b00a6;

    public static int nfc_deactivate_focus_first = 0x7f0b00a7;

    public static int nfc_deactivate_focus_hint = 0x7f0b00a8;

    public static int nfc_focus_started = 0x7f0b00a9;

    public static int nfc_focus_stopped_new = 0x7f0b00aa;

    public static int nfc_hw_badge = 0x7f0b00ab;

    public static int nfc_hw_body = 0x7f0b00ac;

    public static int nfc_hw_close = 0x7f0b00ad;

    public static int nfc_hw_title = 0x7f0b00ae;

    public static int nfc_pod_already_paired = 0x7f0b00af;

    public static int nfc_pod_already_paired_hint = 0x7f0b00b0;

    public static int nfc_pod_not_authentic = 0x7f0b00b1;

    public static int nfc_pod_not_authentic_hint = 0x7f0b00b2;

    public static int nfc_pod_paired = 0x7f0b00b3;

    public static int nfc_pod_paired_hint = 0x7f0b00b4;

    public static int nfc_pod_paired_new_hint = 0x7f0b00b5;

    public static int nfc_pod_unrecognized = 0x7f0b00b6;

    public static int nfc_pod_unrecognized_hint = 0x7f0b00b7;

    public static int nfc_pod_valid = 0x7f0b00b8;

    public static int nfc_prompt_default = 0x7f0b00b9;

    public static int nfc_prompt_pair = 0x7f0b00ba;

    public static int nfc_prompt_start_focus = 0x7f0b00bb;

    public static int nfc_tag_id_missing = 0x7f0b00bc;

    public static int nfc_tag_invalid = 0x7f0b00bd;

    public static int nfc_unavailable = 0x7f0b00be;

    public static int nfc_unlocked = 0x7f0b00bf;

    public static int notif_focus_body = 0x7f0b00c1;

    public static int notif_focus_title = 0x7f0b00c2;

    public static int notif_scan_nfc = 0x7f0b00c3;

    public static int notif_settings_action_enable = 0x7f0b00c4;

    public static int notif_settings_action_manage = 0x7f0b00c5;

    public static int notif_settings_granted_desc = 0x7f0b00c6;

    public static int notif_settings_not_granted_desc = 0x7f0b00c7;

    public static int notif_settings_section_permission = 0x7f0b00c8;

    public static int notif_settings_section_reminders = 0x7f0b00c9;

    public static int notif_settings_title = 0x7f0b00ca;

    public static int notif_slot_evening_desc = 0x7f0b00cb;

    public static int notif_slot_evening_label = 0x7f0b00cc;

    public static int notif_slot_midday_desc = 0x7f0b00cd;

    public static int notif_slot_midday_label = 0x7f0b00ce;

    public static int notif_slot_morning_desc = 0x7f0b00cf;

    public static int notif_slot_morning_label = 0x7f0b00d0;

    public static int perm_accessibility_action_off = 0x7f0b00d1;

    public static int perm_accessibility_action_on = 0x7f0b00d2;

    public static int perm_accessibility_desc = 0x7f0b00d3;

    public static int perm_accessibility_title = 0x7f0b00d4;

    public static int perm_admin_action_off = 0x7f0b00d5;

    public static int perm_admin_action_on = 0x7f0b00d6;

    public static int perm_admin_desc_active = 0x7f0b00d7;

    public static int perm_admin_desc_requires = 0x7f0b00d8;

    public static int perm_admin_title = 0x7f0b00d9;

    public static int perm_alarms_action_off = 0x7f0b00da;

    public static int perm_alarms_action_on = 0x7f0b00db;

    public static int perm_alarms_desc = 0x7f0b00dc;

    public static int perm_alarms_title = 0x7f0b00dd;

    public static int perm_notif_listener_action_off = 0x7f0b00de;

    public static int perm_notif_listener_action_on = 0x7f0b00df;

    public static int perm_notif_listener_desc = 0x7f0b00e0;

    public static int perm_notif_listener_title = 0x7f0b00e1;

    public static int perm_overlay_action_off = 0x7f0b00e2;

    public static int perm_overlay_action_on = 0x7f0b00e3;

    public static int perm_overlay_desc = 0x7f0b00e4;

    public static int perm_overlay_title = 0x7f0b00e5;

    public static int perm_post_notif_action_off = 0x7f0b00e6;

    public static int perm_post_notif_action_on = 0x7f0b00e7;

    public static int perm_post_notif_desc = 0x7f0b00e8;

    public static int perm_post_notif_title = 0x7f0b00e9;

    public static int perm_required_badge = 0x7f0b00ea;

    public static int perm_strict_action_off = 0x7f0b00eb;

    public static int perm_strict_action_on = 0x7f0b00ec;

    public static int perm_strict_desc = 0x7f0b00ed;

    public static int perm_strict_title = 0x7f0b00ee;

    public static int perm_usage_action_off = 0x7f0b00ef;

    public static int perm_usage_action_on = 0x7f0b00f0;

    public static int perm_usage_desc = 0x7f0b00f1;

    public static int perm_usage_title = 0x7f0b00f2;

    public static int permissions_granted = 0x7f0b00f3;

    public static int permissions_intro = 0x7f0b00f4;

    public static int permissions_next_step = 0x7f0b00f5;

    public static int permissions_not_granted = 0x7f0b00f6;

    public static int permissions_title = 0x7f0b00f7;

    public static int preset_apps_count = 0x7f0b00f8;

    public static int preset_badge_active = 0x7f0b00f9;

    public static int preset_editor_apps_label = 0x7f0b00fa;

    public static int preset_editor_name_label = 0x7f0b00fb;

    public static int preset_editor_name_placeholder = 0x7f0b00fc;

    public static int preset_editor_save_btn = 0x7f0b00fd;

    public static int preset_editor_search_placeholder = 0x7f0b00fe;

    public static int preset_editor_select_all = 0x7f0b00ff;

    public static int preset_editor_title_create = 0x7f0b0100;

    public static int preset_editor_title_edit = 0x7f0b0101;

    public static int program_active_preset_label = 0x7f0b0102;

    public static int program_apps_linked = 0x7f0b0103;

    public static int program_new_schedule_btn = 0x7f0b0104;

    public static int program_no_preset_body = 0x7f0b0105;

    public static int program_no_preset_title = 0x7f0b0106;

    public static int program_no_schedule_body = 0x7f0b0107;

    public static int program_no_schedule_title = 0x7f0b0108;

    public static int program_open_apps_btn = 0x7f0b0109;

    public static int program_screen_title = 0x7f0b010a;

    public static int project_id = 0x7f0b010b;

    public static int save = 0x7f0b010e;

    public static int schedule_days_label = 0x7f0b010f;

    public static int schedule_delete_btn = 0x7f0b0110;

    public static int schedule_editor_title_create = 0x7f0b0111;

    public static int schedule_editor_title_edit = 0x7f0b0112;

    public static int schedule_end_time_label = 0x7f0b0113;

    public static int schedule_hint = 0x7f0b0114;

    public static int schedule_save_btn = 0x7f0b0115;

    public static int schedule_start_time_label = 0x7f0b0116;

    public static int sos_active_label = 0x7f0b0118;

    public static int sos_body = 0x7f0b0119;

    public static int sos_disabled_badge = 0x7f0b011a;

    public static int sos_disabled_home = 0x7f0b011b;

    public static int sos_disabled_timer_label = 0x7f0b011c;

    public static int sos_disabled_uses_label = 0x7f0b011d;

    public static int sos_end_button = 0x7f0b011e;

    public static int sos_title = 0x7f0b011f;

    public static int stats_date_today = 0x7f0b0123;

    public static int stats_date_yesterday = 0x7f0b0124;

    public static int stats_empty_body = 0x7f0b0125;

    public static int stats_empty_title = 0x7f0b0126;

    public static int stats_focus_time = 0x7f0b0127;

    public static int stats_offline_this_week = 0x7f0b0128;

    public static int stats_open_attempts = 0x7f0b0129;

    public static int stats_recent_sessions = 0x7f0b012a;

    public static int stats_sabotage_attempts = 0x7f0b012b;

    public static int stats_this_week = 0x7f0b012c;

    public static int stats_tile_active_days_label = 0x7f0b012d;

    public static int stats_tile_active_days_sub = 0x7f0b012e;

    public static int stats_tile_avg_label = 0x7f0b012f;

    public static int stats_tile_avg_sub = 0x7f0b0130;

    public static int stats_tile_sessions_label = 0x7f0b0131;

    public static int stats_tile_sessions_sub = 0x7f0b0132;

    public static int stats_tile_sos_label = 0x7f0b0133;

    public static int stats_tile_sos_sub_none = 0x7f0b0134;

    public static int stats_tile_sos_sub_week = 0x7f0b0135;

    public static int stats_title = 0x7f0b0136;

    public static int stats_vs_last_week = 0x7f0b0137;

    public static int tab_apps = 0x7f0b013b;

    public static int tab_home = 0x7f0b013c;

    public static int tab_more = 0x7f0b013d;

    public static int tab_program = 0x7f0b013e;

    public static int tab_stats = 0x7f0b013f;
  }

  public static final class style {
    private style() {}

    public static int Theme_NoNet = 0x7f0c000a;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f0e0000;

    public static int backup_rules = 0x7f0e0001;

    public static int data_extraction_rules = 0x7f0e0002;

    public static int device_admin_policies = 0x7f0e0003;

    public static int nfc_tech_filter = 0x7f0e0004;

    public static int nonet_status_widget = 0x7f0e0005;
  }
}
