/**
 * Names the packaged data as parallel arrays matched by index: archive file names, each with a
 * flag, and resource names, each with a size. The class only declares the tables and has no code
 * that reads them, so their order is the contract for whatever indexes into them.
 */
public class ResourceTable {
    /**
     * Archive names by index. The fighter ids in GameMidlet carry the archive index in the bits
     * from 24 up, so 0x3000000 names pcr_000.mbf at index 3 and 0xa000000 names pcr_007.mbf at
     * index 10, one archive per character.
     */
    public static final String[] fileNames = new String[]{
        "/", "b.mbf", "f.mbf", "pcr_000.mbf",
        "pcr_001.mbf", "pcr_002.mbf", "pcr_003.mbf", "pcr_004.mbf",
        "pcr_005.mbf", "pcr_006.mbf", "pcr_007.mbf"};
    /**
     * One flag per fileNames entry: 0 for the "/" entry at index 0 and 1 for each of the ten .mbf
     * archives.
     */
    public static final int[] fileFlags = new int[]{
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Resource names by index, with images, sounds, binary data and text files in one index space;
     * each name pairs with the resourceSizes entry at the same index, and a null name goes with a
     * size of -1.
     */
    public static final String[] resourceNames = new String[]{"OrangeWorld.png", "Warning.png", null, null, "atlantissky_icon.png", null,
        "b_Fxs_training.png", null, "b_bg_000.png", null, "b_bg_001.png", null, "b_bg_002.png", null,
        "b_char_selection_characters.png", null, "b_char_selection_tiles.png", null, "b_fnt_000.png", null,
        "b_fnt_001.png", null, "b_fnt_002.png", null, "b_fnt_003.png", null, "b_fx_blows.png", null,
        "b_fx_flame.png", null, "b_fx_impact.png", null, "b_fx_lightning_01.png", null, "b_game_over_table.png",
        null, "b_grind.png", null, "b_hud.png", null, "b_hud_txt_green.png", null, "b_hud_txt_red.png", null,
        "b_menu_bg.png", null, "b_menu_bg_ling.png", null, "b_menu_logo.png", null, "b_mesh.png", null,
        "b_out_splash_table.png", null, "b_pcr_000.png", null, "b_pcr_001.png", null, "b_pcr_002.png", null,
        "b_pcr_003.png", null, "b_pcr_004.png", null, "b_pcr_005.png", null, "b_pcr_006.png", null, "b_pcr_007.png",
        null, "b_pcr_cmn.png", null, "b_sfk.png", null, "b_table.png", null, "b_thunder.png", null,
        "b_ts_bg_01.png", null, "b_ts_bg_ling.png", null, "b_ts_buttons.png", null, "b_ts_cross_dpad.png", null,
        "b_ts_gold_line.png", null, "b_ts_key.png", null, "b_ts_pad.png", null, "b_ts_sfk.png", null,
        "b_ts_surface_bg.png", null, "b_ts_table_scores.png", "braincoach_icon.png", "braincoach_image.png",
        "galaga_icon.png", "galaga_image.png", "golf_icon.png", "gs_moregames.bin", "gs_resources.bin",
        "gs_resources_de.bin", "gs_resources_en.bin", "gs_resources_es.bin", "gs_resources_fr.bin",
        "gs_resources_it.bin", "gs_resources_pt.bin", "gs_resources_ru.bin", "hgs_resources.bin",
        "hgs_resources_de.bin", "hgs_resources_es.bin", "hgs_resources_fr.bin", "hgs_resources_it.bin",
        "hgs_resources_pt.bin", "hgs_resources_ru.bin", "ico.png", "insp_gadget_icon.png", null,
        "mspacman_icon.png", "mspacman_image.png", "namco.png", "namco_02.png", "pacman_pinball2_icon.png",
        "pacmania3d_icon.png", "pacmania3d_image.png", "popeye_icon.png", "popeye_image.png", "splash.png",
        "splash_2.png", "splash_bk.png", "tamagotchiangel_icon.png", "tekken6.png", "confirmation.wav", "fight.wav",
        "hit.wav", "hit_guard.wav", "music_confirmation.mid", "tekken_select.mid", "tekken_stage_01.mid",
        "tekken_stage_02.mid", "tekken_stage_03.mid", "tekken_stage_04.mid", "you_lose.wav", "you_win.wav",
        "TRAD_english.loc", "TRAD_french.loc", "TRAD_german.loc", "TRAD_italian.loc", "TRAD_spanish.loc",
        "TRAD_portuguese.loc", "TRAD_russian.loc", "TRAD.lang"};
    /**
     * One size per resourceNames entry, -1 where the name is null. Inserting or removing an entry
     * in only one of the two arrays pairs every later name with the wrong size.
     */
    public static final int[] resourceSizes = new int[]{585, 24048, -1, -1,
        394, -1, 2599, -1, 22319, -1, 28145, -1, 24819, -1, 18323, -1, 1248, -1, 4448, -1, 4588, -1, 2279, -1,
        4673, -1, 1193, -1, 1489, -1, 957, -1, 7485, -1, 346, -1, 118, -1, 6105, -1, 2155, -1, 2125, -1, 2270,
        -1, 4917, -1, 2253, -1, 186, -1, 516, -1, 10410, -1, 11950, -1, 8645, -1, 9815, -1, 8283, -1, 8704,
        -1, 7760, -1, 17457, -1, 450, -1, 790, -1, 2180, -1, 1213, -1, 2270, -1, 4917, -1, 1226, -1, 2678, -1,
        203, -1, 1855, -1, 3028, -1, 1732, -1, 262, -1, 463, 361, 6727, 330, 2212, 255, 17277, 10756, 2611,
        1021, 2859, 3996, 3008, 3751, 5909, 257, 184, 169, 198, 194, 185, 299, 681, 310, -1, 288, 5105, 3057,
        266, 396, 314, 4292, 336, 8105, 33210, 3103, 35445, 236, 3194, 6768, 6788, 5732, 5806, 2024, 33211,
        18158, 18497, 13538, 17777, 8408, 8404, 38959, 47563, 46542, 43130, 49812, 43248, 64706, 94};
}
