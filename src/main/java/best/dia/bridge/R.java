package best.dia.bridge;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int dia_t1 = 2131165318;
  }

  public static final class id {
    private id() {}

    public static int etCode = 2131230887;
    public static int btnCheckNow = 2131230809;

    public static int bridgeBottomSpacer = 2131230808;

    public static int btnOpenBattery = 2131230810;
    public static int btnOpenCabinet = 2131230811;
    public static int btnOpenHealthConnect = 2131230812;
    public static int btnOpenNotifications = 2131230813;

    public static int btnRequestCode = 2131230814;
    public static int btnStartSync = 2131230815;
    public static int btnVerifyCode = 2131230816;

    public static int etBaseUrl = 2131230886;
    public static int etEmail = 2131230888;

    public static int tvLastData = 2131231170;
    public static int tvNotificationHint = 2131231171;
    public static int tvStatus = 2131231172;
    public static int tvSub = 2131231173;
    public static int tvTitle = 2131231174;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
  }

  public static final class style {
    private style() {}

    public static int Theme_JugglucoSyncHelper = 2131690023;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131820544;
  }
}
