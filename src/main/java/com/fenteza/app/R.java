package com.fenteza.app;

public final class R {
  private R() {}

  public static final class color {
    public static int amber_bg = 0x7f020000;
    public static int amber_dot = 0x7f020001;
    public static int border_strong = 0x7f020002;
    public static int brand = 0x7f020003;
    public static int fill = 0x7f02000f;
    public static int green_bg = 0x7f020010;
    public static int green_dot = 0x7f020011;
    public static int ios_background = 0x7f020012;
    public static int ios_bar = 0x7f020013;
    public static int ios_blue = 0x7f020014;
    public static int ios_card = 0x7f020015;
    public static int ios_green = 0x7f020016;
    public static int ios_label = 0x7f020017;
    public static int ios_orange = 0x7f020018;
    public static int ios_red = 0x7f020019;
    public static int ios_secondary_label = 0x7f02001a;
    public static int ios_separator = 0x7f02001b;
    public static int ios_switch_off = 0x7f02001c;
    public static int ios_tertiary_label = 0x7f02001d;
    public static int primary_bg = 0x7f020020;
    public static int primary_fg = 0x7f020021;
    public static int red_bg = 0x7f020022;
    public static int switch_on = 0x7f020025;

    private color() {}
  }

  public static final class drawable {
    public static int badge_bg = 0x7f040000;
    public static int button_secondary = 0x7f040001;
    public static int dialog_bg = 0x7f040015;
    public static int ic_launcher_foreground = 0x7f040018;
    public static int ic_shield = 0x7f040019;
    public static int ios_app_tile = 0x7f04001a;
    public static int ios_app_tile_small = 0x7f04001b;
    public static int ios_button = 0x7f04001c;
    public static int ios_card = 0x7f04001d;
    public static int ios_switch_thumb = 0x7f04001e;
    public static int ios_switch_track = 0x7f04001f;
    public static int popup_bg = 0x7f04002c;
    public static int segment_bg = 0x7f04002d;
    public static int segment_selected = 0x7f04002e;
    public static int status_dot = 0x7f04002f;
    public static int warning_bg = 0x7f040030;

    private drawable() {}
  }

  public static final class font {
    public static int geist = 0x7f050000;
    public static int geist_400 = 0x7f050001;
    public static int geist_500 = 0x7f050002;
    public static int geist_600 = 0x7f050003;
    public static int geist_700 = 0x7f050004;
    public static int geist_mono = 0x7f050005;
    public static int geist_mono_400 = 0x7f050006;
    public static int geist_mono_500 = 0x7f050007;

    private font() {}
  }

  public static final class id {
    public static int about = 0x7f060000;
    public static int account_action = 0x7f060022;
    public static int account_dot = 0x7f060023;
    public static int account_hint = 0x7f060024;
    public static int account_status = 0x7f060025;
    public static int activate = 0x7f06002b;
    public static int back = 0x7f060031;
    public static int idle = 0x7f060044;
    public static int idle_status = 0x7f060045;
    public static int log = 0x7f06004c;
    public static int manual = 0x7f06004d;
    public static int mode_hint = 0x7f06004e;
    public static int mode_named = 0x7f06004f;
    public static int mode_quick = 0x7f060050;
    public static int named_box = 0x7f060051;
    public static int remote_dot = 0x7f060057;
    public static int remote_status = 0x7f060058;
    public static int remote_toggle = 0x7f060059;
    public static int remote_url = 0x7f06005a;
    public static int remote_warning = 0x7f06005b;
    public static int revoke_all = 0x7f06005c;
    public static int scan = 0x7f060060;
    public static int service_url = 0x7f060061;
    public static int sessions = 0x7f060062;
    public static int status = 0x7f060065;
    public static int status_dot = 0x7f060066;
    public static int toggle = 0x7f060073;
    public static int token_clear = 0x7f060074;
    public static int token_set = 0x7f060075;
    public static int token_status = 0x7f060076;
    public static int tunnel_log = 0x7f060078;
    public static int url_actions = 0x7f060079;
    public static int url_copy = 0x7f06007a;
    public static int url_share = 0x7f06007b;
    public static int webview = 0x7f06007f;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f080000;
    public static int activity_remote = 0x7f080001;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int about_text = 0x7f0a0000;
    public static int action_about = 0x7f0a0001;
    public static int action_back = 0x7f0a0002;
    public static int action_copy = 0x7f0a0003;
    public static int action_log = 0x7f0a0004;
    public static int action_manual_code = 0x7f0a0005;
    public static int action_retry = 0x7f0a0006;
    public static int action_revoke = 0x7f0a0007;
    public static int action_revoke_all = 0x7f0a0008;
    public static int action_scan = 0x7f0a0009;
    public static int action_share = 0x7f0a000a;
    public static int action_start = 0x7f0a000b;
    public static int action_stop = 0x7f0a000c;
    public static int action_tunnel_log = 0x7f0a000d;
    public static int app_name = 0x7f0a000e;
    public static int channel_name = 0x7f0a000f;
    public static int cloudflare_account = 0x7f0a0010;
    public static int cloudflare_account_footer = 0x7f0a0011;
    public static int cloudflare_authorize = 0x7f0a0012;
    public static int cloudflare_authorize_hint = 0x7f0a0013;
    public static int cloudflare_logged_in = 0x7f0a0014;
    public static int cloudflare_logged_out = 0x7f0a0015;
    public static int cloudflare_login = 0x7f0a0016;
    public static int cloudflare_logout = 0x7f0a0017;
    public static int cloudflare_waiting = 0x7f0a0018;
    public static int copied = 0x7f0a002b;
    public static int err_token_format = 0x7f0a002c;
    public static int err_token_rejected = 0x7f0a002d;
    public static int err_tunnel_id_needs_login = 0x7f0a002e;
    public static int err_tunnel_id_rejected = 0x7f0a002f;
    public static int error_agh_exited = 0x7f0a0030;
    public static int error_no_vpn_permission = 0x7f0a0031;
    public static int job_cloudflare_login = 0x7f0a0032;
    public static int job_configuring_tunnel = 0x7f0a0033;
    public static int log_empty = 0x7f0a0034;
    public static int log_title = 0x7f0a0035;
    public static int manual_hint = 0x7f0a0036;
    public static int manual_title = 0x7f0a0037;
    public static int menu_log_agh = 0x7f0a0038;
    public static int menu_log_tunnel = 0x7f0a0039;
    public static int menu_remote = 0x7f0a003a;
    public static int mode_named = 0x7f0a003b;
    public static int mode_named_hint = 0x7f0a003c;
    public static int mode_quick = 0x7f0a003d;
    public static int mode_quick_hint = 0x7f0a003e;
    public static int notification_text = 0x7f0a003f;
    public static int notification_text_remote = 0x7f0a0040;
    public static int notification_title = 0x7f0a0041;
    public static int pair_allow = 0x7f0a0042;
    public static int pair_confirm_text = 0x7f0a0043;
    public static int pair_confirm_title = 0x7f0a0044;
    public static int pair_deny = 0x7f0a0045;
    public static int pair_done = 0x7f0a0046;
    public static int pair_header = 0x7f0a0047;
    public static int pair_hint = 0x7f0a0048;
    public static int pair_not_found = 0x7f0a0049;
    public static int pair_not_running = 0x7f0a004a;
    public static int pair_scan_failed = 0x7f0a004b;
    public static int remote_bad_service = 0x7f0a004c;
    public static int remote_gateway_error = 0x7f0a004d;
    public static int remote_status_connected_nohost = 0x7f0a004e;
    public static int remote_status_error = 0x7f0a004f;
    public static int remote_status_filter_off = 0x7f0a0050;
    public static int remote_status_no_token = 0x7f0a0051;
    public static int remote_status_off = 0x7f0a0052;
    public static int remote_switch = 0x7f0a0053;
    public static int remote_switch_hint = 0x7f0a0054;
    public static int remote_title = 0x7f0a0055;
    public static int remote_tunnel_header = 0x7f0a0056;
    public static int revoke_all_confirm = 0x7f0a0057;
    public static int session_line = 0x7f0a0058;
    public static int sessions_empty = 0x7f0a0059;
    public static int sessions_header = 0x7f0a005a;
    public static int status_error = 0x7f0a005c;
    public static int status_running = 0x7f0a005d;
    public static int status_starting = 0x7f0a005e;
    public static int status_stopped = 0x7f0a005f;
    public static int status_waiting_panel = 0x7f0a0060;
    public static int title = 0x7f0a0061;
    public static int token = 0x7f0a0062;
    public static int token_none = 0x7f0a0063;
    public static int token_present = 0x7f0a0064;
    public static int tunnel_change_token = 0x7f0a0065;
    public static int tunnel_connected = 0x7f0a0066;
    public static int tunnel_connecting = 0x7f0a0067;
    public static int tunnel_log_title = 0x7f0a0068;
    public static int tunnel_paste_token = 0x7f0a0069;
    public static int tunnel_remove_body = 0x7f0a006a;
    public static int tunnel_remove_token = 0x7f0a006b;
    public static int tunnel_service_label = 0x7f0a006c;
    public static int tunnel_steps = 0x7f0a006d;
    public static int tunnel_token_hint = 0x7f0a006e;
    public static int tunnel_token_hint_login = 0x7f0a006f;
    public static int tunnel_token_title = 0x7f0a0070;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;
    public static int AppTheme_Base = 0x7f0b0001;
    public static int Body = 0x7f0b0002;
    public static int ButtonPrimary = 0x7f0b0003;
    public static int ButtonSecondary = 0x7f0b0004;
    public static int DialogTheme = 0x7f0b0005;
    public static int Hint = 0x7f0b0006;
    public static int LinkText = 0x7f0b0007;
    public static int Mono = 0x7f0b0008;
    public static int PopupMenu = 0x7f0b0009;
    public static int PopupMenuText = 0x7f0b000a;
    public static int SectionHeader = 0x7f0b000b;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0d0000;

    private xml() {}
  }
}
