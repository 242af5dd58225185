package com.dy.tiktokinstaller;

public final class R {
  private R() {}

  public static final class style {
    public static int AppTheme = 0x7f010000;

    private style() {}
  }
}
