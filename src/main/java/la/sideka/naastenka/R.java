package la.sideka.naastenka;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int clay = 0x7f040004;
    public static int clay_lift = 0x7f040005;
    public static int ink = 0x7f04002e;
    public static int moss = 0x7f04002f;
    public static int moss_deep = 0x7f040030;
    public static int moss_top = 0x7f040031;
    public static int paper = 0x7f040034;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f060026;
    public static int ic_launcher_foreground = 0x7f060027;
    public static int ic_refresh = 0x7f060028;
    public static int moss = 0x7f060029;
    public static int refresh_bg = 0x7f060037;
    public static int widget_preview = 0x7f060038;
    public static int widget_preview_feed = 0x7f060039;
    public static int widget_preview_split = 0x7f06003a;
  }
  public static final class id {
    private id() {}
    public static int note = 0x7f07009c;
  }
  public static final class layout {
    private layout() {}
    public static int widget_note = 0x7f0a0492;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d0001;
    public static int widget_description = 0x7f0d0058;
    public static int widget_feed_description = 0x7f0d0059;
    public static int widget_feed_label = 0x7f0d005a;
    public static int widget_label = 0x7f0d005b;
    public static int widget_split_description = 0x7f0d005c;
    public static int widget_split_label = 0x7f0d005d;
  }
  public static final class style {
    private style() {}
    public static int Theme_Naastenka = 0x7f0e0028;
  }
  public static final class xml {
    private xml() {}
    public static int board_widget_feed_info = 0x7f100000;
    public static int board_widget_info = 0x7f100001;
    public static int board_widget_split_info = 0x7f100002;
    public static int data_extraction_rules = 0x7f100003;
    public static int network_security_config = 0x7f100004;
  }
}
