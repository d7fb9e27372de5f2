package dev.dorvivik.delta;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050068;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f060051;

    public static int activity_vertical_margin = 0x7f060052;

    private dimen() {}
  }

  public static final class drawable {
    public static int baseline_home_24 = 0x7f070076;

    public static int baseline_person_24 = 0x7f070077;

    public static int baseline_search_24 = 0x7f070078;

    public static int baseline_text_snippet_24 = 0x7f070079;

    public static int defaultuser = 0x7f070095;

    public static int ic_launcher_foreground = 0x7f07009f;

    public static int ic_stat_name = 0x7f0700a7;

    public static int outline_home_24 = 0x7f0700ec;

    public static int outline_person_24 = 0x7f0700ed;

    public static int outline_search_24 = 0x7f0700ee;

    public static int outline_text_snippet_24 = 0x7f0700ef;

    private drawable() {}
  }

  public static final class id {
    public static int btn_about = 0x7f080065;

    public static int btn_forward = 0x7f080066;

    public static int btn_reload = 0x7f080067;

    public static int btn_user_logout = 0x7f080068;

    public static int button = 0x7f080069;

    public static int container = 0x7f080084;

    public static int navigationBar = 0x7f080136;

    public static int navigation_content = 0x7f08013d;

    public static int navigation_dashboard = 0x7f08013e;

    public static int navigation_profile = 0x7f080140;

    public static int navigation_search = 0x7f080141;

    public static int progressBar = 0x7f080162;

    public static int textView = 0x7f0801c4;

    public static int user = 0x7f0801e3;

    public static int webView = 0x7f0801ed;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class menu {
    public static int action_bar = 0x7f0d0000;

    public static int navigation_bar = 0x7f0d0001;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int about_close = 0x7f11001b;

    public static int about_copy = 0x7f11001c;

    public static int about_copy_done = 0x7f11001d;

    public static int about_message = 0x7f11001e;

    public static int about_title = 0x7f11001f;

    public static int app_launch_name = 0x7f110021;

    public static int app_name = 0x7f110022;

    public static int channel_description = 0x7f11002a;

    public static int channel_name = 0x7f11002b;

    public static int default_web_client_id = 0x7f110042;

    public static int delta_root = 0x7f110043;

    public static int gcm_defaultSenderId = 0x7f11004a;

    public static int google_api_key = 0x7f11004b;

    public static int google_app_id = 0x7f11004c;

    public static int google_crash_reporting_api_key = 0x7f11004d;

    public static int google_storage_bucket = 0x7f11004e;

    public static int navigation_forward = 0x7f1100ab;

    public static int navigation_profile = 0x7f1100ac;

    public static int navigation_reload = 0x7f1100ad;

    public static int navigation_search = 0x7f1100ae;

    public static int navigation_user_about = 0x7f1100af;

    public static int navigation_user_logout = 0x7f1100b0;

    public static int navigation_user_profile = 0x7f1100b1;

    public static int offline_close = 0x7f1100b2;

    public static int offline_message = 0x7f1100b3;

    public static int offline_retry = 0x7f1100b4;

    public static int offline_status = 0x7f1100b5;

    public static int offline_title = 0x7f1100b6;

    public static int pages_alerts = 0x7f1100b7;

    public static int pages_content = 0x7f1100b8;

    public static int pages_dashboard = 0x7f1100b9;

    public static int pages_profile = 0x7f1100ba;

    public static int pages_search = 0x7f1100bb;

    public static int project_id = 0x7f1100c1;

    private string() {}
  }

  public static final class style {
    public static int Theme_Delta = 0x7f1201fb;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int locales_config = 0x7f140002;

    private xml() {}
  }
}
