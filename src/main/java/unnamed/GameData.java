/*
 * Holds the game's shared tables as interface constants, reached by implementing GameData, as
 * MainClass and Camera do. They cover menu layout, font widths and the character map, resource
 * file names, palette lists for ImageUtil loads, per-track values, points and physics curves.
 * Tables used together must keep matching lengths: menuPalettes with menuTransparency, and the
 * nine amrSoundFiles with the nine effectPlayers slots MainClass allocates. Two fields get their
 * values from static methods, which run when the interface is initialized.
 */
package unnamed;

/**
 * Shared constants. The arrays stay mutable, and tutorialFlags is overwritten when settings load.
 */
public interface GameData {
    byte[] MENU_ITEM_ARGS = {0, 0, 0, 0, 0};
    byte[] MENU_ITEM_COUNTS = {7, 6, 6, 3, 2};
    int[] PAGE_ROW_COUNTS = {7, 4, 6, 8, 4};
    boolean[] OPAQUE = {false};
    boolean[] TRANSPARENT = {true};
    short[] gridSizes = {8, 16};
    short[] LINE_SPACING = {7, 12};
    byte[] FONT_WIDTHS = {4, 3, 6, 8, 7, 7, 9, 3, 4, 4, 6, 6, 3, 6, 3, 7, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 5, 6, 5, 8, 9, 8, 8, 8, 8, 8, 8, 8, 8, 3, 8, 8, 7, 9, 8, 8, 8, 8, 8, 8, 7, 8, 8, 8, 8, 7, 8, 4, 7, 4, 7, 7, 3, 8, 8, 8, 8, 8, 6, 8, 8, 3, 5, 8, 5, 9, 8, 8, 8, 8, 6, 8, 7, 8, 8, 9, 8, 8, 8, 3, 7, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 3, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 3, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7};
    byte[] FONT_WIDTHS_SMALL = {3, 3, 4, 6, 6, 5, 8, 2, 4, 4, 4, 4, 2, 4, 2, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 4, 4, 4, 6, 8, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 8, 7, 6, 6, 6, 6, 6, 5, 6, 6, 8, 6, 6, 6, 4, 5, 4, 6, 6, 2, 6, 6, 6, 6, 6, 5, 6, 6, 3, 4, 6, 4, 8, 6, 6, 6, 6, 5, 6, 5, 6, 6, 8, 6, 6, 6, 3, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 3, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7};
    short[] CHAR_MAP = {91, 0, 92, 0, 93, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 94, 95, 96, 97, 98, 99, 100, 0, 101, 102, 103, 104, 105, 106, 107, 108, 109, 0, 110, 111, 112, 113, 114, 115, 0, 116, 117, 118, 119, 120, 121, 0, 122, 123, 124, 125, 126, 127, 128, 0, 129, 130, 131, 132, 133, 134, 135, 136, 137, 0, 138, 139, 140, 141, 142, 143, 0, 144, 145, 146, 147, 148, 149, 0};
    short[] BAR_SIZE = {100, 8};
    byte[][] WIPE_TABLE = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
    int[][] TRACK_SOUND_IDS = {{-1}, {4, -5}, {2, -3}, {6, 2, -3}, {7, 0, 2, -3}, {0, 2, -3}};
    /**
     * Loaded in this order into effectPlayers slots 0 to 8 by loadAmrSound, so reordering them
     * moves every effect to another slot.
     */
    String[] amrSoundFiles = {"salidaShort.amr", "Acelerones.amr", "aceleraOne.amr", "Bucle_Agudo.amr", "frena.amr", "rectaLow.amr", "DerrapeShort.amr", "ChoqueShort.amr", "arrastron.amr"};
    byte[] NUM_IMAGES_A_PALETTE = {15};
    byte[] NUM_IMAGES_B_PALETTE = {16};
    /**
     * Three entries, as many as MESH_RESOURCE_NAMES and defaultRecords.
     */
    int[] TRACK_LENGTHS = {5245, 4424, 4020};
    /**
     * Its 18 bytes hold nine saved slots at even indices, each 0 by default, which MainClass
     * writes and reads as its nine flag bytes.
     */
    byte[] tutorialFlags = {0, 1, 0, 2, 0, 4, 0, 3, 0, 4, 0, 3, 0, 3, 0, 3, 0, 3};
    int[] PROMO_ROW_COUNTS = {4, 4, 4, 4};
    byte[] titlePalettes = initTitlePalettes();
    byte[] CIRCUITS_SMALL_A = {17};
    byte[] CIRCUITS_SMALL_B = {18};
    /**
     * One entry for each of the eight menu.bin images that MainClass places in buttonImages slots
     * 0 to 7.
     */
    byte[] menuPalettes = {5, 5, 11, 11, 7, 10, 10, 10};
    byte[] highlightPalette = {6};
    byte[] leftPressedPalette = {8};
    byte[] rightPressedPalette = {9};
    boolean[] menuTransparency = initMenuTransparency();
    /**
     * Pairs with MENU_BUTTON_Y, which has the same three-entry length.
     */
    short[] MENU_BUTTON_X = {80, 85, 93};
    short[] MENU_BUTTON_Y = {202, 207, 215};
    byte[][] orderPermutations = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
    byte[] sectorIndexMap = {0, 1, 8, 5, 6, 9, 11, 12, 10};
    byte[] driverSlots = {0, 1, 2, 0, 1, 2};
    byte[] pitStopFlags = {0, 1, 1, 1, 1, 1};
    String[] driverNames = {"D. Pedrosa", "V. Rossy", "C. Steiner", "N. Heiden", "C. Eduars", "L. Capirey"};
    int[] CHAMP_POINT_INIT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 54 floats, read as 18 x, y, z triples in three runs of six with close values.
     */
    float[] trackCoordinates = {-651.0F, -961.0F, 809.0F, -706.0F, -961.0F, 675.0F, -753.0F, -961.0F, 545.0F, -843.0F, -961.0F, 809.0F, -893.0F, -961.0F, 675.0F, -936.0F, -961.0F, 545.0F, 5619.0F, -105.0F, 3559.0F, 5727.0F, -100.0F, 3466.0F, 5842.0F, -95.0F, 3383.0F, 5563.0F, -93.0F, 3362.0F, 5679.0F, -88.0F, 3279.0F, 5790.0F, -80.0F, 3191.0F, -15708.0F, -222.0F, -3523.0F, -15639.0F, -222.0F, -3396.0F, -15585.0F, -222.0F, -3276.0F, -15514.0F, -222.0F, -3549.0F, -15453.0F, -222.0F, -3422.0F, -15386.0F, -222.0F, -3299.0F};
    String[] MESH_RESOURCE_NAMES = {"mugello.bin", "jerez.bin", "donington.bin"};
    /**
     * Copied into trackRecords only when the store has no record yet.
     */
    int[] defaultRecords = {120000, 120000, 120000};
    byte[] modelIdsA = {18, 3, 19};
    byte[] modelIdsB = {20, 4, 21};
    float[] cameraOffsets = {13.414F, 31.998F, 14.837F, -30.575F};
    byte[] trackFlags = {1, 1, 1, 1, 1, 0};
    byte[] gridPositions = {0, 1, 0, 1, 2, 2};
    byte[] RANKING_POINTS = {25, 20, 16, 13, 11, 10};
    short[] SPEED_VALUE_TABLE = {30, 40, 50, 70, 90, 120};
    /**
     * Camera uses entry 3 (49) and entry 5 (99) as the progress breakpoints for its chase
     * distance.
     */
    float[] SPEED_GAUGE_TABLE = {10.0F, 20.0F, 33.0F, 49.0F, 69.0F, 99.0F};
    float[] gripFactors = {0.6F, 0.52F, 0.45F, 0.45F, 0.45F, 0.3F};
    float[] weightSplits = {0.10F, 0.7F, 0.15F};
    float[] gearRatioValues = {0.2F, 0.3F, 0.5F, 0.8F, 1.2F, 1.6F, 2.0F, 2.0F, 2.0F};
    float[] steerLimits = {0.3F, 0.3F, 0.8F, 1.4F, 2.1F, 3.0F};
    byte[] layoutIds = {4, 7, 9, 11, 13, 15, 16, 17, 18, 14, 18, 14};
    /**
     * Worked out when the interface is initialized: layoutIds has 12 entries, so this is 11, its
     * last index.
     */
    byte targetIndex = (byte) (layoutIds.length - 1);
    int[] whiteColor = {16777215};
    int[] zeroColors = {0, 0, 0};
    int[] ambientColors = {0, 0, 4096};
    byte[] hudIds = {2, 16, 15};
    byte[] frameSequence = {0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 2, 3, 2, 3, 0, 3, 0, 3, 0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 0, 3, 1, 4, 1, 4, 0, 3, 0, 3, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 17};
    short[] IMAGE_DATA_SIZES = {0, 256, 256, 251, 507, 240, 747, 256, 1003, 1043, 2046, 1043, 3089, 1108, 4197, 1432, 5629, 1443, 7072, 4711};
    byte[] LIGHT_FRAMES = {4, 1, 4, 0, 5, 1, 5, 0, 6, 1, 6, 0};

    /**
     * Supplies titlePalettes. Its two entries match the count of 2 that MainClass passes with it.
     */
    static byte[] initTitlePalettes() {
        return new byte[]{0, 1};
    }

    /**
     * Supplies menuTransparency: eight flags, the same length as menuPalettes.
     */
    static boolean[] initMenuTransparency() {
        return new boolean[]{false, false, true, true, false, true, true, true};
    }
}
