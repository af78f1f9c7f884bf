// Stand-in for the Bukkit API, which Maven Central does not serve: the colour codes the plug-in uses.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final String code;

    ChatColor(char code) {
        this.code = "\u00A7" + code;
    }

    /** Turns altColorChar followed by a colour or format character into a section-sign code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orA-FK-OR])", "\u00A7");
    }

    @Override
    public String toString() {
        return code;
    }
}
