package com.quareto.crossharp;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int alternatingcurrent_black = 2130968576;
    public static int alternatingcurrent_gray = 2130968577;
    public static int alternatingcurrent_white = 2130968578;
    public static int ic_arrow_back = 2130968579;
    public static int ic_launcher_background = 2130968586;
    public static int ic_launcher_foreground = 2130968587;
    public static int ic_settings = 2130968588;
    public static int ic_share = 2130968589;
    public static int microphone_fill_black = 2130968590;
    public static int microphone_fill_gray = 2130968591;
    public static int microphone_fill_white = 2130968592;
    public static int microphone_slash_fill_black = 2130968593;
    public static int microphone_slash_fill_gray = 2130968594;
    public static int microphone_slash_fill_white = 2130968595;
    public static int music_note_house_black = 2130968596;
    public static int music_note_house_gray = 2130968597;
    public static int music_note_house_white = 2130968598;
    public static int music_note_list_black = 2130968599;
    public static int music_note_list_gray = 2130968600;
    public static int music_note_list_white = 2130968601;
    public static int pianokeys_black = 2130968615;
    public static int pianokeys_gray = 2130968616;
    public static int pianokeys_white = 2130968617;
    public static int questionmark_message_fill_black = 2130968618;
    public static int questionmark_message_fill_gray = 2130968619;
    public static int questionmark_message_fill_white = 2130968620;
    public static int rectangle_landscape_rotate_black = 2130968621;
    public static int rectangle_landscape_rotate_gray = 2130968622;
    public static int rectangle_landscape_rotate_white = 2130968623;
    public static int ring_dashed_black = 2130968624;
    public static int ring_dashed_gray = 2130968625;
    public static int ring_dashed_white = 2130968626;
    public static int square_grid_3x2_black = 2130968627;
    public static int square_grid_3x2_gray = 2130968628;
    public static int square_grid_3x2_white = 2130968629;
    public static int waveform_badge_microphone_black = 2130968630;
    public static int waveform_badge_microphone_gray = 2130968631;
    public static int waveform_badge_microphone_white = 2130968632;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131361793;
  }

  public static final class style {
    private style() {}
    public static int Theme_CrossHarp = 2131427336;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 2131558400;
    public static int data_extraction_rules = 2131558401;
    public static int file_paths = 2131558402;
  }

  public static final class raw {
    private raw() {}
    public static int open_source_licenses = 2131296256;
  }

  public static final class color {
    private color() {}
    public static int black = 2130837506;
    public static int white = 2130837518;
    public static int purple_200 = 2130837511;
    public static int purple_500 = 2130837512;
    public static int purple_700 = 2130837513;
    public static int teal_200 = 2130837514;
    public static int teal_700 = 2130837515;
  }
}
