/*
 * Holds fixed Chinese interface text: two-entry labels for sound and yes/no with the on or yes
 * entry at index 0, an empty label list, and five item descriptions.
 */
package app.data;

/**
 * UI文本常量类
 * 包含界面显示的各种文本字符串
 */
public final class UiStrings {
    public static final String[] soundToggleLabels = {"音乐开", "音乐关"};

    public static final String[] yesNoLabels = {"是", "否"};

    public static final String[] noLabels = {};

    public static final String[] itemDescriptions = {"当你抓到较重而且钱不多的物品时，即可将它炸毁，以便节省时间",
            "它将增强你在下一关中，从彩蛋中取得好东西的几率",
            "使用它会有三次机会将鸟巢或者蛋壳变成相当有价值的物品",
            "买了它以后，在下一关中你的力气将会增加，即抓东西的速度会增加",
            "在下一关中金色鸟蛋将变的相当值钱"};
}
