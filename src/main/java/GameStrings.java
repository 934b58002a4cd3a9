/**
 * Holds the game's on-screen text as static tables with no methods, so callers read the fields
 * directly. The multi-language tables are indexed first by language, in the row order their
 * comments give (English 0, French 1, German 2, Czech 3, Polish 4, Turkish 5). The two-dimensional
 * tables are then indexed by item position, and each position has the same meaning in every row.
 * The fields after the tables have no initializer, so they are null until assigned. Every field is
 * public, static and non-final, so any code can replace a field or edit an array element, and
 * every reader sees the change.
 */
public final class GameStrings
{
    /**
     * Six language rows of six help texts each. Column i gives the same mode's instructions in
     * every language; for example, column 1 is the fire-ball game and column 5 the three-round
     * attack game. A language index and a mode index together pick one text. No string contains a
     * line break, so fitting the text to the screen has to happen when it is drawn.
     */
    static public String[][] helpTextTable = {
        {
        //English
        "Let your mind forget your weight, leap forward and spring on the air particles. Press number keys to leap, press directional keys to save your physical strength.",

        "Defeat your opponent using his own powers! Move to regain strength, and bounce the fire-balls back to the Fire Demon. One important note: lava balls will not bounce back. Press 4/left key to move left. Press 6/right key to move right. Press 5/ok key to bounce fire-balls back.",

        "Balance your body on only two fingers. Press 4/left key to lean left. Press 6/right key to lean right. Press 5/ok key to avoid lightning (when countdown is over)",

        "Strike the appearing opponents by pressing the corresponding number keys",

        "Memorize the sequence of Kung Fu moves, press directional keys to choose. Press 5/ok key to select.",

        "Attack the opponent's weakest point with all your power. First, find the best attack point and press 5/ok key when chosen, then press 5/ok key to strike when your power reaches maximum level. Total score is after 3 rounds."},
        //French
        {
        "LAISSE TON ESPRIT OUBLIER TON POIDS, SAUTE EN AVANT ET REBONDIS SUR LES PARTICULES D'AIR. APPUIE SUR LES TOUCHES NUM\ufffdRIQUES POUR SAUTER, APPUIE SUR LES TOUCHES DIRECTIONNELLES POUR PR\ufffdSERVER TA FORCE PHYSIQUE.",

        "VAINCS TON ADVERSAIRE EN UTILISANT SES PROPRES POUVOIRS! D\ufffdPLACE-TOI POUR REGAGNER DE LA FORCE, ET  RENVOIE LES BOULES DE FEU SUR LE D\ufffdMON ENFLAMM\ufffd. UNE CHOSE IMPORTANTE: LES BOULES DE LAVE NE REBONDISSENT PAS. APPUIE SUR 4/GAUCHE POUR BOUGER \ufffd GAUCHE. APPUIE SUR 6/DROITE POUR BOUGER \ufffd DROITE. APPUIE SUR 5/OK POUR FAIRE REBONDIR LA BOULE DE FEU.",

        "TROUVE L'\ufffdQUILIBRE SUR SEULEMENT DEUX DOIGTS. APPUIE SUR 4/GAUCHE POUR TE PENCHER \ufffd GAUCHE. APPUIE SUR 6/DROITE POUR TE PENCHER \ufffd DROITE. APPUIE SUR  5/OK POUR \ufffdVITER L'\ufffdCLAIR (QUAND LE COMPTE \ufffd REBOURS ATTEINT 0)",

        "FRAPPE TON ADVERSAIRE LORSQU'IL APPARAIT EN APPUYANT SUR LES TOUCHES NUM\ufffdRIQUES CORRESPONDANTES",

        "M\ufffdMORISE LES  S\ufffdQUENCES DE FIGURES DE KUNG FU, APPUIE SUR LES TOUCHES DIRECTIONNELLES POUR CHOISIR UNE FIGURE. APPUIE SUR 5/OK POUR VALIDER.",

        "ATTAQUE TON ADVERSAIRE DE TOUTES TES FORCES, \ufffd SON POINT LE PLUS FAIBLE . D'ABORD, TROUVE LE MEILLEUR ANGLE D'ATTAQUE ET APPUIE SUR 5/OK QUAND TU L'AS CHOISI, PUIS APPUIE SUR 5/OK POUR FRAPPER D\ufffdS QUE TA PUISSANCE ATTEINT LE NIVEAU MAXIMUM. LE SCORE TOTAL EST COMPTABILIS\ufffd APR\ufffdS 3 TOURS."},
        //German
        {
        "LASSE DEINEN GEIST DEIN GEWICHT VERGESSEN UND SPRINGE NACH VORNE AUF DIE LUFTTEILCHEN. MIT DEN ZIFFERNTASTEN SPRINGST DU. MIT DEN RICHTUNGSTASTEN BEWAHRST DU DIR DEINE K\ufffdRPERLICHE ST\ufffdRKE.",

        "SCHLAGE DEINEN GEGNER MIT SEINEN EIGENEN KR\ufffdFTEN! BEWEGE DICH, UM AN ST\ufffdRKE ZU GEWINNEN, UND WIRF DIE FEUERKUGELN ZUR\ufffdCK AUF DEN FEUERD\ufffdMONEN. WICHTIG: LAVAKUGELN PRALLEN NICHT AB. MIT 4/LINKS BEWEGST DU DICH NACH LINKS. MIT 6/RECHTS BEWEGST DU DICH NACH RECHTS. MIT 5/OK SCHIE\ufffdT DU DIE FEUERKUGELN ZUR\ufffdCK.",

        "BALANCIERE DEINEN K\ufffdRPER AUF NUR ZWEI FINGERN. MIT 4/LINKS LEHNST DU DICH NACH LINKS. MIT 6/RECHTS LEHNST DU DICH NACH RECHTS. MIT 5/OK WEICHST DU DEM BLITZ AUS, WENN DER COUNTDOWN ABGELAUFEN IST.",

        "GREIFE DIE AUFTAUCHENDEN GEGNER MIT DEN ENTSPRECHENDEN ZIFFERNTASTEN AN.",

        "MERKE DIR DIE REIHENFOLGE DER KUNG-FU-MOVES. SUCHE SIE MIT DEN RICHTUNGSTASTEN AUS. ZUM AUSW\ufffdHLEN DR\ufffdCKST DU 5/OK.",

        "GREIFE DEN SCHWACHPUNKT DEINES GEGNERS MIT ALLER MACHT AN. FINDE ZUN\ufffdCHST DEN G\ufffdNSTIGSTEN ANGRIFFSPUNKT UND DR\ufffdCKE 5/OK. DR\ufffdCKE ERNEUT 5/OK, UM ZUZUSCHLAGEN, SOBALD DEINE KRAFT DEN MAXIMALEN WERT ERREICHT HAT. NACH 3 RUNDEN WERDEN DEINE GESAMTPUNKTE ERRECHNET."},

        //Czech
        {
        "ZAPOME& NA SVOU V\ufffdHU, SKO# DOP}EDU A P}ESKAKUJ PO VZDU*N)CH #\ufffdSTIC\ufffdCH. SKO# #\ufffdSELN)MI TLA#\ufffdTKY. STISKNUT\ufffdM SM%ROV)CH TLA#\ufffdTEK SI U*ET}\ufffd* FYZICKOU S\ufffdLU.",

        "PORAZ SOUPE}E JEHO VLASTN\ufffd SILOU! POHYBEM NABER S\ufffdLU A ODR\ufffd+EJ OHNIV\ufffd KOULE ZP%T NA OHNIV\ufffdHO D\ufffdMONA. D(LE+IT\ufffd POZN\ufffdMKA: L\ufffdVOV\ufffd KOULE SE NEODR\ufffd+\ufffd. DOLEVA SE POHNE* STISKNUT\ufffdM TLA#\ufffdTKA 4/DOLEVA. DOPRAVA SE POHNE* STISKNUT\ufffdM TLA#\ufffdTKA 6/DOPRAVA. OHNIV\ufffd KOULE ODRAZ\ufffd* STISKNUT\ufffdM TLA#\ufffdTKA 5/OK.",

        "BALANCUJ NA DVOU PRSTECH. DOLEVA SE NAKLON\ufffd* STISKNUT\ufffdM TLA#\ufffdTKA 4/DOLEVA. DOPRAVA SE NAKLON\ufffd* STISKNUT\ufffdM TLA#\ufffdTKA 6/DOPRAVA. STISKNUT\ufffdM TLA#\ufffdTKA 5/OK SE VYHNE* BLESKU [PO SKON#EN\ufffd ODPO#\ufffdT\ufffdV\ufffdN\ufffd]",

        "ZAS\ufffdHNI SOUPE}E, KTE}\ufffd SE OBJEV\ufffd, STISKNUT\ufffdM P}\ufffdSLU*N)CH #\ufffdSELN)CH TLA#\ufffdTEK.",

        "ZAPAMATUJ SI SEKVENCI KUNG FU POHYB(. VYB\ufffdREJ SM%ROV)MI TLA#\ufffdTKY. PO+ADOVANOU POLO+KU VYBERE* STISKNUT\ufffdM TLA#\ufffdTKA 5/OK.",

        "ZA{TO# NA NEJSLAB*\ufffd M\ufffdSTO SOUPE}E VE*KEROU SVOU SILOU. NEJD}\ufffdVE NAJDI NEJLEP*\ufffd {TO#N) BOD A STISKNI NA N%M TLA#\ufffdTKO 5/OK. POTOM, A+ TV\ufffd S\ufffdLA DOS\ufffdHNE MAXIM\ufffdLN\ufffd {ROVN%, UDE} STISKNUT\ufffdM TLA#\ufffdTKA 5/OK. CELKOV\ufffd SK^RE JE PO 3 KOLECH."},

        //Polish
        {
        "ZAPOMNIJ O SWYM CI#+ARZE, SKOCZ NAPRZ}D I SKACZ PO CZ%STECZKACH POWIETRZA. NACISKAJ KLAWISZE CYFROWE, BY SKAKA@, NACISKAJ KLAWISZE KIERUNKOWE, BY OSZCZ#DZA@ SW% SI^# FIZYCZN%.",

        "POKONAJ SWEGO PRZECIWNIKA, KORZYSTAJ%C Z JEGO MOCY! RUSZAJ, BY ODZYSKA@ SI^#, I ODBIJAJ KULE OGNISTE DO DEMONA OGNIA. JEDNA WA+NA UWAGA: KULE LAWY SI# NIE ODBIJAJ%. NACISKAJ KLAWISZ 4/W LEWO, BY RUSZY@ W LEWO. NACISKAJ KLAWISZ 6/W PRAWO, BY RUSZY@ W PRAWO. NACISKAJ KLAWISZ 5/OK, BY ODBIJA@ KULE OGNISTE.",

        "BALANSUJ CIA^EM NA TYLKO DW}CH PALCACH. NACISKAJ KLAWISZ 4/W LEWO, BY PRZECHYLI@ SI# W LEWO. NACISKAJ KLAWISZ 6/W PRAWO, BY PRZECHYLI@ SI# W PRAWO. NACISKAJ KLAWISZ 5/OK, BY UNIKN%@ B^YSKAWICY [KIEDY ZAKO{CZY SI# ODLICZANIE]",

        "UDERZAJ POJAWIAJ%CYCH SI# PRZECIWNIK}W, NACISKAJ%C ODPOWIADAJ%CE IM KLAWISZE CYFROWE",

        "ZAPAMI#TAJ CI%G RUCH}W KUNG FU, NACISKAJ KLAWISZE KIERUNKOWE, BY WYBRA@. NACI(NIJ KLAWISZ 5/OK, BY WYBRA@.",

        "ATAKUJ NAJS^ABSZY PUNKT PRZECIWNIKA CA^% SW% SI^%. NAJPIERW ZNAJD) NAJLEPSZY PUNKT ATAKU I NACI(NIJ KLAWISZ 5/OK, KIEDY WYBIERZESZ, POTEM NACI(NIJ KLAWISZ 5/OK, ABY UDERZY@ KIEDY TWA SI^A OSI%GNIE NAJWY+SZY POZIOM. WYNIK ^%CZNY JEST PO 3 RUNDACH."},

        //Turkish
        {
        "AKLININ V}CUT A@IRLI@INI UNUTMASINA #Z#N VER, #LER#YE DO@RU SI%RA VE HAVA PAR%ACIKLARI }ZER#NDE YAYLAN. SI%RAMAK #%#N SAYI TU{LARINA BASIN, F#Z#K G}C}N}Z} KAYDETMEK #%#N Y^N TU{LARINA BASIN.",

        "RAK#B#N#Z# KEND# G}%LER#N# KULLANARAK YEN#N! G}C} GER# KAZANMAK #%#N HAMLE YAPIN VE ATE{ TOPLARINI ATE{ {EYTANINA GER# FIRLATIN. ^NEML# NOT: LAV TOPLARI GER# FIRLATILAMAZ. SOLA HAMLE #%#N 4/SOL TU{UNA BASIN. SA@A HAMLE #%#N 6/SA@ TU{UNA BASIN. ATE{ TOPLARINI GER# FIRLATMAK #%#N 5/OK TU{UNA BASIN.",

        "V}CUDUNUZU SADECE #K# PARMAK }ZER#NDE DENGELEY#N. SOLA E@#LMEK #%#N 4/SOL TU{UNA BASIN. SA@A E@#LMEK #%#N 6/SA@ TU{UNA BASIN. YILDIRIMDAN KORUNMAK #%#N 5/OK TU{UNA BASIN (GER# SAYIM B#TT#@#NDE)",

        "#LG#L# SAYI TU{LARINA BASARAK G^R}NEN RAK#PLERE VURUN.",

        "KUNG FU HAMLELER#N#N SIRASINI EZBERLEY#N, SE%MEK #%#N Y^N TU{LARINA BASIN. SE%MEK #%#N 5/OK TU{UNA BASIN",

        "B}T}N G}C}N}ZLE RAK#B#N EN ZAYIF NOKTASINA SALDIRIN. #LK OLARAK, EN #Y# SALDIRI NOKTASINI BULUN VE SE%#LD#@#NDE 5/OK TU{UNA BASIN, DAHA SONRA G}C}N}Z MAKS#MUM SEV#YEYE ULA{TI@INDA VURMAK #%#N 5/OK TU{UNA BASIN. TOPLAM SKOR 3 RAUNT SONUNDA BELL# OLUR."}
    };
    
    /**
     * Eight labels per language. Position k names the same menu action in every row, from 0 for
     * continue through 7 for exit, so one menu cursor index works on any row. Only the English row
     * mixes upper and lower case.
     */
    public static String[][] menuLabels = 
    {
        //English        
        {"continue", "Game Start", "High Scores", "Sound",
        "Language", "About", "Get More Games", "Exit"},
          
        //French        
        {"CONTINUER", "COMMENCER", "MEILLEURS SCORES",
        "SON", "LANGUE", "A PROPOS", "PLUS DE JEUX", "QUITTER"},
     
        //German
        {"WEITER", "SPIEL STARTEN", "HIGHSCORES", "SOUND",
        "SPRACHE", "INFO", "MEHR SPIELE HOLEN", "BEENDEN"},
        
        //Czech
        {"POKRA#OVAT", "ZA#\ufffdTEK HRY", "NEJVY**\ufffd SK^RE", "ZVUK",
        "JAZYK", "O APLIKACI", "Z\ufffdSKAT DAL*\ufffd HRY", "KONEC"},
        
        //Polish        
        {"KONTYNUUJ", "START GRY", "NAJLEPSZE WYNIKI", "D)WI#K",
        "J#ZYK","O GRZE", "WE) WI#CEJ GIER", "WYJ(CIE"},
        
        //Turkish
        {"DEVAM", "OYUNU BA{LAT", "Y}KSEK SKORLAR", "SES",
        "DIL", "HAKKINDA", "BA{KA OYUNLAR","%IKI{"}
        

    };
    /**
     * Four labels per language for the in-game menu: resume, high scores, sound and main menu, in
     * that order in every row. The order differs from menuLabels, so an index into one table is
     * not valid for the other; high scores is 1 here and 2 there.
     */
    public static String[][] resumeMenuLabels = 
    {
        //English        
        {"Resume", "High Scores", "Sound","Main menu"},

        //French        
        {"CONTINUER", "MEILLEURS SCORES", "SON", "MENU"},
     
        //German
        {"FORTSETZEN", "HIGHSCORES", "SOUND", "HAUPTMEN\ufffd"},
        
        //Czech
        {"POKRA#OVAT", "NEJVY**\ufffd SK^RE", "ZVUK", "HLAVN\ufffd NAB\ufffdDKA"},
        
        //Polish        
        {"WZN}W", "NAJLEPSZE WYNIKI", "D)WI#K", "MENU G^}WNE"},
        
        //Turkish
        {"S}RD}R", "Y}KSEK SKORLAR", "SES", " ANA MEN}"}   
    };
    /**
     * One string per language, indexed by the same language number as the tables above; there are
     * six entries, so valid indexes are 0 to 5.
     */
    public static String[] loadingMessages =
    {

        //English
        "Loading...",

        //French        
        "EN CHARGEMENT...",
      
        //German
        "LADEVORGANG...",
        
        //Czech
        "NA#\ufffdT\ufffdN\ufffd...",
        
        //Polish
        "WCZYTYWANIE",
               
        //Turkish
        "Y}KL}YOR"
    };
    
    /**
     * Paired by language index with yesLabels and noLabels below, so one index gives a question
     * and its two answers in the same language.
     */
    public static String[] confirmQuestions = 
    {
        
        //English
        "Are you sure?",

        //French        
        "ES TU SUR?",
      
        //German
        "BIST DU SICHER?",
        
        //Czech
        "UR#IT%?",
        
        //Polish
        "JESTE( PEWIEN?",
               
        //Turkish
        "EM#N M#S#N?"
    };
        
    /**
     * Positive answer for the confirmation question; entry i belongs to the language of
     * confirmQuestions[i].
     */
    public static String[] yesLabels =
    {

        //English
        "Yes",

        //French        
        "OUI",
      
        //German
        "JA",
        
        //Czech
        "ANO",
        
        //Polish
        "TAK",
               
        //Turkish
        "EVET"        
    };
 
    /**
     * Negative answer, indexed the same way as yesLabels.
     */
    static public String[] noLabels =
    {
        
        //English
        "No",

        //French        
        "NON",
      
        //German
        "NEIN",
        
        //Czech
        "NE",
        
        //Polish
        "NIE",
               
        //Turkish
        "HAYIR"        
    };
    
    /**
     * Closing message, one per language, in the same index order as the other single-string
     * tables.
     */
    public static String[] farewellMessages = 
    {
        
        //English
        "Thanks for playing",

        //French        
        "MERCI D'AVOIR JOU\ufffd",
      
        //German
        "DANKE F\ufffdRS SPIELEN",
        
        //Czech
        "D%KUJEME ZA HRU",
        
        //Polish
        "DZI#KI ZA GRANIE",
               
        //Turkish
        "OYNADI@IN #%#N TE{EKK}RLER"
    };
    
    /**
     * Quit confirmation per language; as in every single-string table here, English is index 0 and
     * Turkish index 5.
     */
    public static String[] quitPrompts = 
    {
        
        //English
        "Really quit?",

        //French        
        "VEUX TU VRAIMENT QUITTER?",
      
        //German
        "WIRKLICH BEENDEN?",
        
        //Czech
        "OPRAVDU CHCE* ODEJ\ufffdT?",
        
        //Polish
        "NAPRAWD# ZAKO{CZY@?",
               
        //Turkish
        "GER%EKTEN %IKMAK #ST#YOR MUSUN?"
    };
     
    /**
     * Prompt that waits for any key, one entry per language index.
     */
    public static String[] pressAnyKeyMessages = 
    {

        //English
        "Press Any Key",

        //French        
        "APPUIE SUR N'IMPORTE QUELLE TOUCHE",
    
        //German
        "TASTE DR\ufffdCKEN",
   
        //Czech
        "STISKNI LIBOVOLN\ufffd TLA#\ufffdTKO",

        //Polish
        "NACI(NIJ KLAWISZ",

        //Turkish
        "HERHANG# B#R TU{A BAS"
    };
       
    /**
     * Tells the player which soft key to press, one entry per language index.
     */
    public static String[] softkeyHints = 
    {

        //English
        "Press Left Softkey to Continue!",

        //French        
        "APPUIE SUR LA SOFTKEY GAUCHE POUR CONTINUER!",
    
        //German
        "ZUM FORTSETZEN LINKEN SOFTKEY DR\ufffdCKEN!",
   
        //Czech
        "POKRA#UJ STISKNUT\ufffdM LEV\ufffdHO KONTEXTOV\ufffdHO TLA#\ufffdTKA!",

        //Polish
        "NACI(NIJ LEWY PRZYCISK PROGRAMOWALNY, ABY KONTYNUOWA@!",

        //Turkish
        "DEVAM ETMEK #%#N SOL TU{A BAS!"
    };
    
    /**
     * Asks whether to delete the current data and restart, one entry per language index.
     */
    public static String[] deleteDataPrompts = 
    {

        //English
        "Do you want to delete the present data and restart?",

        //French        
        "VEUX TU EFFACER TES DONN\ufffdES ET RECOMMENCER?",
    
        //German
        "VORHANDENE DATEN L\ufffdSCHEN UND NEU STARTEN?",
   
        //Czech
        "CHCE* ODSTRANIT AKTU\ufffdLN\ufffd DATA A RESTARTOVAT HRU?",

        //Polish
        "CZY CHCESZ SKASOWA@ OBECNE DANE I ZRESTARTOWA@?",

        //Turkish
        "MEVCUT VER#LER# S#L#P YEN#DEN BA{LAMAK #STER M#S#N?"
    };
    
    /**
     * A single space, shared by spaceTriple, spaceNamesA and spaceNamesB below.
     */
    public static String spaceText = " ";
    
    /**
     * The array stores the value spaceText held when this line ran. Static fields initialize in
     * textual order, so spaceText is already set here; moving this line above spaceText would fill
     * the array with null. Reassigning spaceText later does not change these entries.
     */
    public static String[] spaceTriple = {spaceText, spaceText, spaceText};
    
    /**
     * Empty text used by emptyNames. It is declared before that array for the same
     * initialization-order reason as spaceText.
     */
    public static String emptyTextA = "";
    
    /**
     * Second empty text, used in this file only by emptyNamesB.
     */
    public static String emptyTextB = "";
               
    /**
     * Six entries, as many as there are language rows, all referring to emptyTextA. The trailing
     * comma after the last element is allowed by Java and adds no element.
     */
    public static String[] emptyNames =
    {
        emptyTextA, emptyTextA, emptyTextA, 
        emptyTextA, emptyTextA, emptyTextA,
    };
    
    /**
     * Same shape as emptyNames but a separate array built from emptyTextB, so replacing an element
     * in one array leaves the other unchanged.
     */
    public static String[] emptyNamesB = 
    {
        emptyTextB, emptyTextB, emptyTextB,
        emptyTextB, emptyTextB, emptyTextB,
    };
    
    /**
     * Six single-space entries in their own array, so edits here do not show in spaceNamesB or
     * spaceTriple.
     */
    public static String[] spaceNamesA =
    {
        spaceText, spaceText, spaceText, 
        spaceText, spaceText, spaceText,
    };
    
    /**
     * Second six-entry array of single spaces, distinct from spaceNamesA and spaceTriple.
     */
    public static String[] spaceNamesB =
    {
        spaceText, spaceText, spaceText, 
        spaceText, spaceText, spaceText,
  };
    
    /**
     * Lines are separated by the two-character sequence "/n" (a slash and the letter n), not a
     * newline escape, so any code that breaks this into lines must look for that literal pair. The
     * string also starts with the separator. Splitting it with String.split("/n") therefore keeps
     * an empty first element and gives five parts in all.
     */
    public static String creditsText = "/nPUBLISHED BY NORTHWIND GAMES/nDEVELOPED BY BLUEPEAK STUDIO/nBLUEPEAK STUDIO LIMITED/nWWW.BLUEPEAK.EXAMPLE";
        
    /**
     * Five entries per language: the enable-sound question, the volume label, the sound label, and
     * then the on and off words at indexes 3 and 4. The numbered comments give each row's language
     * index.
     */
    static public String[][] soundOptions = 
    {
        //00 English
        {"Enable Sound?", "Volume", "Sound", "On", "Off"},

        //01 French        
        {"ACTIVER LE SON?", "VOLUME", "SON", "ALLUM\ufffd", "ETEINT"},
    
        //02 German
        {"SOUND AKTIVIEREN?", "LAUTST\ufffdRKE", "SOUND", "EIN", "AUS"},
        
        //03 Czech
        {"ZAPNOUT ZVUK?", "HLASITOST", "ZVUK", "ZAPNOUT", "VYPNOUT"},
               
        //04 Polish        
        {"W^%CZY@ D)WI#K?", "G^O(NO(@", "D)WI#K", "W^.", "WY^."},
     
        //05 Turkish
        {"SES A%IK?", "SES", "SES", "A%IK", "KAPALI"}
     
    };
    
    /**
     * One prompt per language with no per-row comments; the entries still follow the same order,
     * English first and Turkish last.
     */
    static public String[] nameInputPrompts  =
    {
        "Input your name",
        "ENTRE TON NOM",
        "NAMEN EINGEBEN",
        "ZADEJ SV\ufffd JM\ufffdNO", 
        "WPISZ SWOJE IMI#", 
        "ADINI G#R"        
    };

    /**
     * Not split by language. It has five entries, indexes 0 to 4, all in English text, so a
     * language index such as 5 would be out of range and throw ArrayIndexOutOfBoundsException.
     */
    static public String[] stageMessages =
    {
        "READY",
        "GO",
        "LEVEL UP",
        "SECOND",
        "FINAL"
    };    
        
    /**
     * Three entries per language: the high-score title, then restart and exit.
     */
    static public String[][] highScoreMenus =
    {
        //English
        {"High Score", "restart", "Exit"},
        
        //French
        {"MEILLEUR SCORE", "RECOMMENCER", "QUITTER"},
        
        //German
        {"HIGHSCORE", "NEU STARTEN", "BEENDEN"},
        
        //Czech
        {"NEJVY**\ufffd SK^RE", "RESTARTOVAT", "KONEC"},
        
        //Polish
        {"NAJLEPSZY WYNIK", "RESTART", "WYJ(CIE"},
        
        //Turkish
        {"Y}KSEK SKOR", "TEKRAR BA{LAT", "%IKI{"}        
    };

    /**
     * Six entries per language. Indexes 0 to 4 are ratings from worst (Oops) to best (Perfect),
     * and index 5 is the combo word, so a rating index of 0 to 4 never lands on the combo label.
     */
    static public String[][] comboFeedback = 
    {
        //English
        {"Oops!", "So-so...", "Good", "Cool", "Perfect", "Combo"},
        
        //French
        {"OUPS!", "PAS TERRIBLE...", "SUPER", "COOL", "PARFAIT", "COMBO"},
        
        //German
        {"UPPS!", "SOSO LALA...", "GUT", "COOL", "PERFEKT", "KOMBO"},
        
        //Czech
        {"JEJDA!", "JEN TAK TAK... ", "DOBR\ufffd", "SKV%L\ufffd", "PERFEKTN\ufffd", "KOMBINACE"},
        
        //Polish
        {"OJEJ!", "JAKO TAKO... ", "DOBRZE", "FAJNIE", "DOSKONALE", "COMBO"},
        
        //Turkish
        {"HOP!", "FENA DE@#L... ", "#Y#", "HAR#KA", "M}KEMMEL", "COMBO"}
    };

    /**
     * Level-up banner, one entry per language index.
     */
    static public String[] levelUpMessages =
    {
        //English
        "Level up",
        
        //French
        "NIVEAU FINI",
        
        //German
        "NEUE STUFE",
        
        //Czech
        "ZV)*EN\ufffd {ROVN%",
        
        //Polish
        "POZIOM RO(NIE",
        
        //Turkish
        "ZORLA{TIR"
    };
    
    /**
     * Six stage titles per language, the same count as the help texts per language. Entries 1 and
     * 3 are the numbered boss stages, 1 and 2.
     */
    static public String[][] bossNames =
    {
        //English
        {"Dance Of The Dragonfly", "The Big Boss 1", "Devil's Claw", "The Big Boss 2", "The Crane Longevity", "Fist of Fury"},
        
        //French
        {"LE VOL DE LA LIBELLULE", "LE BIG BOSS 1", "LA GRIFFE DU DIABLE", "LE BIG BOSS 2", "LA TECHNIQUE DE LA GRUE", "LE POING DE LA FUREUR"},
        
        //German
        {"LIBELLENTANZ", "DER GRO\ufffdE BOSS 1", "TEUFELSKLAUE", "DER GRO\ufffdE BOSS 2", "LANGLEBIGKEIT DES KRANS", "ZORNIGE FAUST"},
        
        //Czech
        {"TANEC V\ufffd+KY", "VELK) *\ufffdF 1", "_\ufffdBL(V PA}\ufffdT", "VELK) *\ufffdF 2", "DLOUH) +IVOT JE}\ufffdBA", "ZU}IV\ufffd P%ST"},
        
        //Polish
        {"TANIEC WA+KI", "WIELKI BOSS 1", "SZPON DIAB^A", "WIELKI BOSS 2", "D^UGOWIECZNO(@ +URAWIA", "PI#(@ FURII"},
        
        //Turkish
        {"YUSUF%U@UN DANSI", "B}Y}K PATRON 1", "{EYTAN PEN%ES#", "B}Y}K PATRON 2", "UZUN ^M}RL} TURNA", "YILAN SA%LI TANRI%A"}
    };

    /**
     * The chosen language's texts, set by GameCanvas.setLevelStrings from text/<code>.txt, one
     * group each in this order (group 10 is creditsText).
     */
    public static String[] labels;
    /**
     * Has no initializer, so it is null until assigned. As a String[] it can hold one language row
     * of a table above; assigning a row shares that array rather than copying it, so element edits
     * show in both places.
     */
    public static String[] resumeLabels;
    /**
     * A single String with no initializer, so it is null until assigned and a reader that runs
     * earlier gets null.
     */
    public static String loadingText;
    public static String confirmQuestion;
    public static String yesLabel;
    public static String noLabel;
    public static String farewellMessage;
    public static String quitPrompt;
    public static String pressAnyKeyMessage;
    public static String softkeyHint;
    public static String promptText;
    public static String[] softkeys;
    /**
     * Its type matches one row of helpTextTable. If such a row is stored here, the six texts are
     * read by mode index alone, and the array is shared with the table.
     */
    public static String[] helpTexts;
    public static String resultText;
    /**
     * A single String with no initializer, so it is null until code assigns it.
     */
    public static String versionSuffix;
    public static String[] settingLabels;
    public static String nameInputPrompt;
    public static String[] stageTitles;
    public static String[] scoreLabels;
    /**
     * A String[] with no initializer; indexing it before assignment throws NullPointerException
     * rather than ArrayIndexOutOfBoundsException.
     */
    public static String[] rankLabels;
    public static String[] bonusLabels;
    public static String playerLabel;
    public static String statusText;
    public static String[] levelTitles;
    public static String[] helpHeaders;
    public static String[] pauseText;
    /**
     * Last of the fields without an initializer. Like the others it stays null until assigned, so
     * any reader must run after that assignment.
     */
    public static String[] confirmText;
}
