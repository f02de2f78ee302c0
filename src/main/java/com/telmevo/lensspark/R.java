package com.telmevo.lensspark;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f080000;
    public static int background = 0x7f080001;
    public static int failure = 0x7f080002;
    public static int line = 0x7f080003;
    public static int muted = 0x7f080004;
    public static int progress = 0x7f080005;
    public static int surface = 0x7f080006;
    public static int text = 0x7f080007;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f020000;
    public static int ic_launcher_foreground = 0x7f020001;
    public static int ic_launcher_monochrome = 0x7f020002;
    public static int ic_notification = 0x7f020003;
    public static int launcher_color = 0x7f020004;
    public static int launcher_monochrome = 0x7f020005;
    public static int status_logo = 0x7f020006;
    public static int tile_glasses = 0x7f020007;

    private drawable() {}
  }

  public static final class id {
    public static int dismiss_problem = 0x7f030000;
    public static int logo = 0x7f030001;
    public static int logo_label = 0x7f030002;
    public static int problem = 0x7f030003;
    public static int problem_row = 0x7f030004;
    public static int quality = 0x7f030005;
    public static int quality_label = 0x7f030006;
    public static int share = 0x7f030007;
    public static int stats = 0x7f030008;
    public static int status = 0x7f030009;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f040000;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f050000;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f060000;
    public static int Choice = 0x7f060001;
    public static int Heading = 0x7f060002;
    public static int Note = 0x7f060003;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f070000;
    public static int data_extraction_rules = 0x7f070001;

    private xml() {}
  }
}
