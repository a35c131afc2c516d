package com.elvoria.gate;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int gate_launcher_v2 = 0x7f040000;
    public static int gate_preset_1 = 0x7f040001;
    public static int gate_preset_2 = 0x7f040002;
    public static int gate_preset_3 = 0x7f040003;
    public static int gate_preset_4 = 0x7f040004;
    public static int gate_scene_photo = 0x7f040005;
    public static int widget_bg = 0x7f040019;
    public static int widget_button_amber = 0x7f04001a;
    public static int widget_button_blue = 0x7f04001b;
    public static int widget_button_green = 0x7f04001c;
    public static int widget_button_purple = 0x7f04001d;
    public static int widget_button_red = 0x7f04001e;
  }

  public static final class id {
    private id() {}
    public static int widgetClose = 0x7f05007d;
    public static int widgetLargeState = 0x7f05007e;
    public static int widgetLargeSub = 0x7f05007f;
    public static int widgetLight = 0x7f050080;
    public static int widgetMainButton = 0x7f050081;
    public static int widgetOpen = 0x7f050082;
    public static int widgetState = 0x7f050083;
    public static int widgetStop = 0x7f050084;
    public static int widgetTitle = 0x7f050085;
    public static int widgetWicket = 0x7f050086;
  }

  public static final class layout {
    private layout() {}
    public static int gate_widget_large = 0x7f070001;
    public static int gate_widget_small = 0x7f070002;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0c0000;
    public static int gate_widget_large_info = 0x7f0c0001;
    public static int gate_widget_small_info = 0x7f0c0002;
  }

  public static final class style {
    private style() {}
    public static int Theme_GateController = 0x7f0a0009;
  }
}
