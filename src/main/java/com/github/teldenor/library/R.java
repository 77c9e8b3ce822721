package com.github.teldenor.library;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int check_base_color = 2130968689;

    public static final int check_tick_color = 2130968690;

    public static final int clickable = 2130968718;

    public static final int radius = 2130969023;

    public static final int rate = 2130969024;

    public static final int uncheck_base_color = 2130969176;
  }

  public static final class color {
    private color() {}

    public static final int tick_gray = 2131099812;

    public static final int tick_white = 2131099813;

    public static final int tick_yellow = 2131099814;
  }

  public static final class id {
    private id() {}

    public static final int fast = 2131296386;

    public static final int normal = 2131296476;

    public static final int slow = 2131296555;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 2131689532;
  }

  public static final class styleable {
    private styleable() {}

    public static final int TickView_check_base_color = 0;

    public static final int TickView_check_tick_color = 1;

    public static final int TickView_clickable = 2;

    public static final int TickView_radius = 3;

    public static final int TickView_rate = 4;

    public static final int TickView_uncheck_base_color = 5;

    public static final int[] TickView = { 2130968689, 2130968690, 2130968718, 2130969023, 2130969024, 2130969176 };
  }
}
