package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f050021;
    public static int purple_200=0x7f05005b;
    public static int purple_500=0x7f05005c;
    public static int purple_700=0x7f05005d;
    public static int teal_200=0x7f05006a;
    public static int teal_700=0x7f05006b;
    public static int white=0x7f050070;

    private color() {}
  }

  public static final class drawable {
    public static int app_call_icon_1784979903695=0x7f07004f;
    public static int ic_launcher_background=0x7f070073;
    public static int ic_launcher_foreground=0x7f070074;
    public static int ic_primegran_logo=0x7f070078;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001e;
    public static int gcm_defaultSenderId=0x7f0e0042;
    public static int google_api_key=0x7f0e0043;
    public static int google_app_id=0x7f0e0044;
    public static int google_crash_reporting_api_key=0x7f0e0045;
    public static int google_storage_bucket=0x7f0e0046;
    public static int project_id=0x7f0e0084;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication=0x7f0f0110;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f110000;
    public static int data_extraction_rules=0x7f110001;
    public static int file_paths=0x7f110002;

    private xml() {}
  }
}
