/**
 * Label tables of the title menu and the in-game system menu.
 */
public final class MenuText {
    /** Title menu items, in the order the menu selects them. */
    static String[] menuItems = {"新游戏", "继续游戏", "声音", "帮助", "关于", "退出", "更多游戏"};

    /** System menu options, in the order the menu selects them. */
    static String[] options = {"即时存档", "读取进度", "双倍经验", "双倍金钱", "购买金钱", "音乐", "返回标题"};

    /** settings[0]: the music label, shown followed by 开 or 关. */
    static String[] settings = {"音乐"};

    /**
     * Holds only static tables, so it is never instantiated.
     */
    private MenuText() {
    }
}
