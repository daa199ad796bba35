package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130903042;

    public static int purple_200 = 2130903058;

    public static int purple_500 = 2130903059;

    public static int purple_700 = 2130903060;

    public static int teal_200 = 2130903061;

    public static int teal_700 = 2130903062;

    public static int white = 2130903065;

    public static int widget_bg = 2130903066;

    public static int widget_exam_badge_bg = 2130903067;

    public static int widget_exam_badge_text = 2130903068;

    public static int widget_exam_bg = 2130903069;

    public static int widget_exam_icon_color = 2130903070;

    public static int widget_exam_stroke = 2130903071;

    public static int widget_streak_accent = 2130903072;

    public static int widget_streak_bg = 2130903073;

    public static int widget_streak_icon_color = 2130903074;

    public static int widget_streak_stroke = 2130903075;

    public static int widget_stroke = 2130903076;

    public static int widget_text_primary = 2130903077;

    public static int widget_text_secondary = 2130903078;

    public static int widget_text_tertiary = 2130903079;

    private color() {}
  }

  public static final class drawable {
    public static int bg_widget_exam = 2131034114;

    public static int bg_widget_exam_badge = 2131034115;

    public static int bg_widget_streak = 2131034116;

    public static int ic_arynotes_logo = 2131034138;

    public static int ic_launcher_background = 2131034145;

    public static int ic_launcher_foreground = 2131034146;

    public static int ic_widget_calendar = 2131034147;

    public static int ic_widget_flame = 2131034148;

    private drawable() {}
  }

  public static final class id {
    public static int widget_btn_new_note = 2131099748;

    public static int widget_exam_countdown = 2131099749;

    public static int widget_exam_icon = 2131099750;

    public static int widget_exam_name = 2131099751;

    public static int widget_exam_root = 2131099752;

    public static int widget_exam_subject = 2131099753;

    public static int widget_pomo_btn_toggle = 2131099754;

    public static int widget_pomo_subject = 2131099755;

    public static int widget_pomo_time = 2131099756;

    public static int widget_pomo_title = 2131099757;

    public static int widget_pomodoro_root = 2131099758;

    public static int widget_quick_note_root = 2131099759;

    public static int widget_reminders_content = 2131099760;

    public static int widget_reminders_header = 2131099761;

    public static int widget_reminders_root = 2131099762;

    public static int widget_streak_count = 2131099763;

    public static int widget_streak_icon = 2131099764;

    public static int widget_streak_root = 2131099765;

    public static int widget_streak_title = 2131099766;

    public static int widget_task_1 = 2131099767;

    public static int widget_task_2 = 2131099768;

    public static int widget_task_3 = 2131099769;

    public static int widget_today_minutes = 2131099770;

    private id() {}
  }

  public static final class layout {
    public static int widget_exam = 2131230729;

    public static int widget_pomodoro = 2131230730;

    public static int widget_quick_note = 2131230731;

    public static int widget_reminders = 2131230732;

    public static int widget_streak = 2131230733;

    public static int widget_tasks = 2131230734;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131427329;

    public static int gcm_defaultSenderId = 2131427360;

    public static int google_api_key = 2131427361;

    public static int google_app_id = 2131427362;

    public static int google_crash_reporting_api_key = 2131427363;

    public static int google_storage_bucket = 2131427364;

    public static int project_id = 2131427426;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 2131492874;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131623936;

    public static int data_extraction_rules = 2131623937;

    public static int exam_widget_info = 2131623938;

    public static int pomodoro_widget_info = 2131623939;

    public static int quick_note_widget_info = 2131623940;

    public static int reminders_widget_info = 2131623941;

    public static int streak_widget_info = 2131623942;

    public static int tasks_widget_info = 2131623943;

    private xml() {}
  }
}
