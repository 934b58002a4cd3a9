/**
 * Language and name-entry settings. Every per-language table uses the row order of GameStrings:
 * 0 English, 1 French, 2 German, 3 Czech, 4 Polish, 5 Turkish.
 */
public final class GameConfig
{
    /**
     * Resource base name of each language: its texts text/<code>.txt, its font strip <code> and its
     * row in the language choice <code>LAN.
     */
    public static String[] languageCodes = {"EN", "FR", "DE", "CZ", "PL", "TR"};

    /**
     * The symbols of each language's font strip, in the order of their cells after the letters
     * (cells 0 to 25) and the digits (26 to 35).
     */
    public static char[][] languageSymbols =
    {
        //English
        {'!', '\'', '(', ')', ',', '-', '.', '/', ':', '?'},

        //French
        {'!', '\'', '(', ')', ',', '-', '.', '/', ':', '?', '\ufffd'},

        //German
        {'!', ',', '-', '.', '/', ':', '?', '\ufffd'},

        //Czech
        {'!', '#', '%', '&', '(', ')', '*', '+', ',', '.', '/', ':', '?', '[', ']', '^', '_', '{', '}', '\ufffd'},

        //Polish
        {'!', '#', '%', '(', ')', '+', ',', '.', '/', ':', '?', '@', '[', ']', '^', '{', '}'},

        //Turkish
        {'!', '#', '%', '(', ')', ',', '.', '/', ':', '?', '@', '^', '{', '}'}
    };

    /**
     * The letters a name is entered with.
     */
    public static String[] nameChars =
    {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };
}
