package app.ixvelia;

/** Resource identifier catalogue. */
public final class R {
  private R() {
  }

  /** Integer identifiers assigned to colour resources by the Android plugin. */
  public static final class color {
    public static int accent = 0x7F010000;
    public static int accent_soft = 0x7F010001;
    public static int action_text = 0x7F010002;
    public static int ink = 0x7F010003;
    public static int muted = 0x7F010004;
    public static int nav_text = 0x7F010005;
    public static int paper = 0x7F010006;
    public static int rule = 0x7F010007;
    public static int surface = 0x7F010008;
    private color() {
    }
  }

  /** Integer identifiers assigned to the visual drawable resources by the Android plugin. */
  public static final class drawable {
    public static int action_background = 0x7F020000;
    public static int editor_background = 0x7F020001;
    public static int nav_background = 0x7F020002;
    public static int primary_background = 0x7F020003;
    public static int ixvelia_android_foreground = 0x7F020004;
    public static int ixvelia_icon = 0x7F020005;
    public static int row_background = 0x7F020006;
    private drawable() {
    }
  }

  /** Integer identifiers assigned to view resources by the Android plugin. */
  public static final class id {
    public static int accessibility = 0x7F030000;
    public static int cloud_revoke = 0x7F030001;
    public static int cloud_status = 0x7F030002;
    public static int dictionary = 0x7F030003;
    public static int dictionary_hint = 0x7F030004;
    public static int dictionary_page = 0x7F030005;
    public static int document_consent = 0x7F030006;
    public static int document_privacy = 0x7F030007;
    public static int document_terms = 0x7F030008;
    public static int documents_hint = 0x7F030009;
    public static int guide = 0x7F03000A;
    public static int guide_access = 0x7F03000B;
    public static int guide_action = 0x7F03000C;
    public static int guide_app_settings = 0x7F03000D;
    public static int guide_back = 0x7F03000E;
    public static int guide_chat = 0x7F03000F;
    public static int guide_close = 0x7F030010;
    public static int guide_content = 0x7F030011;
    public static int guide_editor = 0x7F030012;
    public static int guide_exercise = 0x7F030013;
    public static int guide_finish = 0x7F030014;
    public static int guide_help = 0x7F030015;
    public static int guide_help_content = 0x7F030016;
    public static int guide_help_motion = 0x7F030017;
    public static int guide_hint = 0x7F030018;
    public static int guide_microphone_help = 0x7F030019;
    public static int guide_motion = 0x7F03001A;
    public static int guide_next = 0x7F03001B;
    public static int guide_restricted_help = 0x7F03001C;
    public static int guide_retry = 0x7F03001D;
    public static int guide_setup = 0x7F03001E;
    public static int guide_title = 0x7F03001F;
    public static int history_count = 0x7F030020;
    public static int history_empty = 0x7F030021;
    public static int history_list = 0x7F030022;
    public static int history_page = 0x7F030023;
    public static int home_brand = 0x7F030024;
    public static int home_hint = 0x7F030025;
    public static int home_intro = 0x7F030026;
    public static int home_page = 0x7F030027;
    public static int home_stats = 0x7F030028;
    public static int home_title = 0x7F030029;
    public static int legal_documents = 0x7F03002A;
    public static int microphone = 0x7F03002B;
    public static int motion_replay = 0x7F03002C;
    public static int motion_stage = 0x7F03002D;
    public static int nav_dictionary = 0x7F03002E;
    public static int nav_history = 0x7F03002F;
    public static int nav_home = 0x7F030030;
    public static int nav_settings = 0x7F030031;
    public static int navigation = 0x7F030032;
    public static int notice_actions = 0x7F030033;
    public static int notice_later = 0x7F030034;
    public static int notice_retry = 0x7F030035;
    public static int notice_text = 0x7F030036;
    public static int permission_content = 0x7F030037;
    public static int permission_help = 0x7F030038;
    public static int ready_beta = 0x7F030039;
    public static int recovery_date = 0x7F03003A;
    public static int recovery_delete = 0x7F03003B;
    public static int recovery_empty = 0x7F03003C;
    public static int recovery_list = 0x7F03003D;
    public static int recovery_retry = 0x7F03003E;
    public static int recovery_section = 0x7F03003F;
    public static int recovery_status = 0x7F030040;
    public static int root = 0x7F030041;
    public static int save = 0x7F030042;
    public static int settings_guide = 0x7F030043;
    public static int settings_page = 0x7F030044;
    public static int setup = 0x7F030045;
    public static int setup_beta = 0x7F030046;
    public static int shared_close = 0x7F030047;
    public static int shared_copy = 0x7F030048;
    public static int shared_progress = 0x7F030049;
    public static int shared_status = 0x7F03004A;
    public static int shared_text = 0x7F03004B;
    public static int shared_title = 0x7F03004C;
    public static int stat_count = 0x7F03004D;
    public static int stat_minutes = 0x7F03004E;
    public static int stat_wait = 0x7F03004F;
    public static int update = 0x7F030050;
    public static int update_status = 0x7F030051;
    public static int version = 0x7F030052;
    private id() {
    }
  }

  /** Integer identifiers assigned to layouts by the Android plugin. */
  public static final class layout {
    public static int dictation_notice = 0x7F040000;
    public static int guide_motion = 0x7F040001;
    public static int history_row = 0x7F040002;
    public static int legal_documents = 0x7F040003;
    public static int main = 0x7F040004;
    public static int recovery_item = 0x7F040005;
    public static int shared_audio = 0x7F040006;
    private layout() {
    }
  }

  /** Integer identifiers assigned to launcher images by the Android plugin. */
  public static final class mipmap {
    public static int ic_launcher = 0x7F050000;
    private mipmap() {
    }
  }

  /** Integer identifiers assigned to text resources by the Android plugin. */
  public static final class string {
    public static int accessibility_description = 0x7F060000;
    public static int app_name = 0x7F060001;
    public static int cloud_processing = 0x7F060002;
    public static int cloud_processing_shared = 0x7F060003;
    public static int onboarding_button_hint = 0x7F060004;
    public static int onboarding_button_movement = 0x7F060005;
    public static int onboarding_button_title = 0x7F060006;
    public static int onboarding_first_text_open = 0x7F060007;
    public static int onboarding_first_text_record = 0x7F060008;
    public static int onboarding_first_text_send = 0x7F060009;
    public static int onboarding_first_text_title = 0x7F06000A;
    public static int onboarding_first_text_wait = 0x7F06000B;
    public static int onboarding_intro = 0x7F06000C;
    public static int onboarding_microphone_hint = 0x7F06000D;
    public static int onboarding_microphone_title = 0x7F06000E;
    public static int onboarding_restricted_hint = 0x7F06000F;
    public static int onboarding_restricted_title = 0x7F060010;
    public static int onboarding_service_path = 0x7F060011;
    public static int shared_close = 0x7F060012;
    public static int shared_copy = 0x7F060013;
    public static int shared_title = 0x7F060014;
    public static int update_rustore_hint = 0x7F060015;
    public static int update_site_hint = 0x7F060016;
    private string() {
    }
  }

  /** Integer identifiers assigned by the Android plugin to style resources. */
  public static final class style {
    public static int Action = 0x7F070000;
    public static int AppTheme = 0x7F070001;
    public static int Body = 0x7F070002;
    public static int Display = 0x7F070003;
    public static int Navigation = 0x7F070004;
    public static int Page = 0x7F070005;
    public static int Primary = 0x7F070006;
    public static int Row = 0x7F070007;
    public static int Rule = 0x7F070008;
    public static int Section = 0x7F070009;
    public static int SharedAudioTheme = 0x7F07000A;
    private style() {
    }
  }

  /** Integer identifiers assigned by the Android plugin to XML resources. */
  public static final class xml {
    public static int accessibility_service = 0x7F080000;
    public static int data_extraction_rules = 0x7F080001;
    private xml() {
    }
  }
}
